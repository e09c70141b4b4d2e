package com.ralverix.townextend.client.intro;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.ralverix.townextend.client.utils.PokemonPreview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Matrix4f;

/**
 * One on-screen Pokémon actor — a full Cobblemon entity ({@link PokemonEntity}), built
 * via {@link PokemonPreview} so it has the real model and {@link PoseType} animation.
 * This class positions it each frame, draws it, and adds the highlight pulse and
 * size-pop choreography the intro needs.
 *
 * <p>Client-only. When {@link PokemonPreview} can't build an entity, {@link #create}
 * yields {@code null}.</p>
 */
@Environment(EnvType.CLIENT)
final class IntroMon {

    /** Fake-id space far from vanilla entity ids. */
    private static int nextId = -5_300_000;

    final String id, species;
    final PokemonEntity entity;

    double x, y, z;
    float yaw;
    boolean visible = true;
    double scale = 1;
    boolean highlighted;

    /** Name of a scene point to face when idle, or null. */
    String look;

    /** Tilt of the drawn model in degrees and the height it pivots around, applied in {@link #render}. */
    double pitch, roll, pivot;

    /** Flying: no ground shadow is drawn. */
    boolean flying;

    /** Guided path (laid points) and the full loop version of it. */
    private final List<double[]> path = new ArrayList<>();
    private final List<double[]> loopPath = new ArrayList<>();
    private double speed = 1.2;

    /** One hop arc (from, to, duration, height), in scene seconds. */
    private double[] hopFrom, hopTo;
    private double hopAt = -1, hopDur, hopH;
    /** Whether the hop turns to face where it lands (false = keep the start heading). */
    private boolean hopTurn = true;
    /** Size animations, in scene seconds (negative = inactive). */
    private double shrinkAt = -1, shrinkDur = 0.35;
    private double popAt = -1;
    /** Eased highlight pulse 0..1. */
    private double pulse;
    private boolean moving;

    /** Animations queued to play once each, in the order given. */
    private final List<String> onceQueue = new ArrayList<>();
    private String loopAnim;

    /** The shine FX, or null. */
    IntroShine shine;
    /** The entity's position and body yaw at the last successful draw. */
    private boolean drawn;
    private double drawnX, drawnY, drawnZ, drawnYaw;
    /** How a looping animation is kept alive (see {@link #loop}). */
    private List<Object> loopHandle;
    /** Quick re-completions in a row — a loop that ends right after starting is given up after a few tries. */
    private int loopTries;
    private boolean loopReplace;
    private double loopAt = -1;

    /** The held display pose, or null; the move loop's walk/stand switch steps aside while it is set. */
    private PoseType held;

    final IntroShowMath.Clock clock = new IntroShowMath.Clock();

    private IntroMon(String id, String species, PokemonEntity entity) {
        this.id = id;
        this.species = species;
        this.entity = entity;
    }

    /** Build the actor for this species, or null when Cobblemon can't create the entity client-side. */
    static IntroMon create(String id, String species, boolean shiny, int level) {
        return create(id, species, shiny, level, List.of());
    }

    /** @param aspects aspects the actor must wear; entries may hold several names separated
     *  by commas or whitespace, and {@code shiny} makes the actor shiny. */
    static IntroMon create(String id, String species, boolean shiny, int level,
                           List<String> aspects) {
        class_310 mc = class_310.method_1551();
        // There is no actor without a world or with a blank species.
        if (mc.field_1687 == null || species == null || species.isBlank()) return null;
        try {
            // Collect and normalize the requested aspects; they are set both on the
            // creation properties and on the entity's ASPECTS tracker value.
            Set<String> all = new LinkedHashSet<>();
            if (aspects != null) for (String a : aspects) {
                if (a == null) continue;
                for (String one : a.split("[,\\s]+"))
                    if (!one.isBlank()) all.add(one.trim());
            }
            // A "shiny" aspect turns on the shiny flag. The flag in turn re-adds the aspect last,
            // so both the flag and the aspect set agree.
            if (all.remove("shiny")) shiny = true;
            if (shiny) all.add("shiny");

            var props = new PokemonProperties();
            props.setSpecies(species);
            // The level is raised to at least 1.
            props.setLevel(Math.max(1, level));
            if (shiny) props.setShiny(true);
            if (!all.isEmpty()) props.setAspects(new HashSet<>(all));

            PokemonEntity e = PokemonPreview.create(props, mc.field_1687);
            if (e == null) return null;
            if (!all.isEmpty())
                e.method_5841().method_12778(PokemonEntity.Companion.getASPECTS(), new HashSet<>(all));
            // Ids count down from -5,300,000, so each actor created in this run gets its own id.
            e.method_5838(nextId--);
            e.field_5960 = true;
            e.method_5875(true);
            e.method_5684(true);
            e.method_5880(false);
            e.method_5977(true);
            // With recalculation off, the pose tracker keeps only what this class writes. STAND
            // here matches moving = false.
            e.setEnablePoseTypeRecalculation(false);
            e.method_5841().method_12778(PokemonEntity.Companion.getPOSE_TYPE(), PoseType.STAND);
            e.method_18382();
            return new IntroMon(id, species, e);
        } catch (Throwable t) {
            IntroScene.LOG.warn("[Intro] couldn't create {}: {}", species, t.toString());
            return null;
        }
    }

    // ── placement ───────────────────────────────────────────────────────

    /** @param p explicit {@code [x, y, z, yaw?]}
     *  @param snap whether y is snapped onto the terrain */
    void place(double[] p, boolean snap) {
        if (p == null) return;
        x = p[0];
        y = snap ? ground(p[0], p[1], p[2]) : p[1];
        z = p[2];
        if (p.length > 3) yaw = (float) p[3];
        // Placement cancels any walk or hop, but not a running shrink or pop.
        path.clear(); loopPath.clear(); hopAt = -1;
        sync();
    }

    void walk(List<double[]> pts, double speed, boolean loop) {
        path.clear(); loopPath.clear();
        for (double[] p : pts) {
            // Each point's y is only the raycast start; the stored y is the ground found under it.
            double[] q = new double[] { p[0], ground(p[0], p[1], p[2]), p[2] };
            path.add(q);
            if (loop) loopPath.add(q);
        }
        // The ring's start is the current position as it stands, not snapped to the ground.
        if (loop && !path.isEmpty()) loopPath.add(0, new double[] { x, y, z }); // close the ring
        // Speed has a floor of 0.2 blocks per second.
        this.speed = Math.max(0.2, speed);
    }

    /** Arc there over {@code seconds}; {@code height} blocks up at the apex. */
    void hop(double[] to, double seconds, double height) { hop(to, seconds, height, true); }

    void hop(double[] to, double seconds, double height, boolean turn) {
        this.hopTurn = turn;
        hopFrom = new double[] { x, y, z };
        hopTo = new double[] { to[0], ground(to[0], to[1], to[2]), to[2] };
        hopAt = IntroScene.now();
        // The 0.2 s floor keeps the hop's progress division in frame finite.
        hopDur = Math.max(0.2, seconds);
        hopH = height;
        path.clear(); loopPath.clear(); // a hop replaces any walk in progress
    }

    /** True while the mon is mid-hop or walking the rest of its laid path. */
    boolean busy() { return hopAt >= 0 || !path.isEmpty(); }

    // ── size animations ─────────────────────────────────────────────────

    void shrink(double seconds) { shrinkAt = IntroScene.now(); shrinkDur = Math.max(0.1, seconds); }

    /** Pop back in at full size. */
    void pop() { popAt = IntroScene.now(); shrinkAt = -1; }

    /** Play the species' cry — the cry animation on the entity plus the species cry sound. */
    void cry() {
        try {
            if (entity.getDelegate() instanceof PokemonClientDelegate d)
                d.addFirstAnimation(new LinkedHashSet<>(List.of("cry")));
        } catch (Throwable ignored) {}
        // The sound id uses the species name in lower case.
        IntroScene.sound("cobblemon:pokemon." + species.toLowerCase(Locale.ROOT) + ".cry",
                0.8f, 1f);
    }

    /** Queue a Cobblemon/MoLang animation to play once. */
    void anim(String name) {
        if (name != null && !name.isBlank()) onceQueue.add(name.trim());
    }

    /** Hold the entity in a pose; {@code default} or an unknown name releases it. The move
     *  loop's walk/stand switch steps aside while a pose is held. */
    void pose(String name) {
        PoseType p = null;
        if (name != null && !name.isBlank() && !name.equalsIgnoreCase("default")) {
            try { p = PoseType.valueOf(name.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) {
                IntroScene.LOG.warn("[Intro] {}: there is no pose '{}'", id, name);
            }
        }
        // An unknown name still releases any held pose, since p stays null.
        held = p;
        try {
            entity.method_5841().method_12778(PokemonEntity.Companion.getPOSE_TYPE(),
                    p != null ? p : (moving ? PoseType.WALK : PoseType.STAND));
        } catch (Throwable ignored) {}
    }

    /** True while the sleep pose is held. */
    boolean asleep() { return held == PoseType.SLEEP; }

    /** Loop a Cobblemon/MoLang animation. */
    void loop(String anim) { loop(anim, false); }

    /** @param replace override the pose layer while it loops. The flag is part of the loop's
     *  identity: changing it restarts the loop. */
    void loop(String anim, boolean replace) {
        // A blank name counts as null, so a blank name and null both clear the loop.
        if (anim != null && anim.isBlank()) anim = null;
        // The same name with the same flag is a no-op; the running loop is not restarted.
        if (Objects.equals(anim, loopAnim) && replace == loopReplace) return;
        if (loopHandle != null) IntroAnim.stop(entity, loopHandle);
        loopHandle = null;
        loopAnim = anim;
        loopReplace = replace;
        // A new loop gets a fresh set of tries.
        loopTries = 0;
        loopAt = -1;
    }

    void discard() {
        // The loop is stopped before the entity is removed.
        loop(null);
        try { entity.method_31472(); } catch (Throwable ignored) {}
    }

    // ── frame work ──────────────────────────────────────────────────────

    /** Advance the entity's age + animation. */
    void tick() {
        try {
            // The clock may report zero or several ticks; each one advances age and animation
            // once.
            int n = clock.tick();
            for (int i = 0; i < n; i++) {
                entity.field_6012++;
                if (entity.getDelegate() instanceof PokemonClientDelegate d) d.incrementAge(entity);
            }
        } catch (Throwable ignored) {}
        if (shine != null) shine.tick();
        // A failing animation drops the once-queue and the loop so it doesn't throw every tick.
        try { animate(); }
        catch (Throwable t) {
            IntroScene.LOG.warn("[Intro] {} animation: {}", id, t.toString());
            // The loop's handle is stopped and dropped with the name, so keepLooping does nothing
            // more.
            onceQueue.clear();
            if (loopHandle != null) try { IntroAnim.stop(entity, loopHandle); } catch (Throwable ignored) {}
            loopHandle = null;
            loopAnim = null;
        }
    }

    /** Play queued/looped animations — retried every tick until the entity is ready. */
    private void animate() {
        if (onceQueue.isEmpty() && loopAnim == null) return;
        if (!IntroAnim.ready(entity)) return;
        for (String n : onceQueue) {
            if (!n.contains("|")) { IntroAnim.once(entity, n); continue; }
            // "a|b|c": plain names go to firstOf together; otherwise each is tried in
            // turn until one plays.
            List<String> names = new ArrayList<>();
            boolean plain = true;
            for (String one : n.split("\\|")) if (!one.isBlank()) {
                names.add(one.trim());
                // If any name resolves to a clip or MoLang, the whole group is tried name by name
                // instead of through firstOf.
                if (IntroAnim.clip(one) != null || IntroAnim.molang(one)) plain = false;
            }
            if (plain) IntroAnim.firstOf(entity, names);
            else for (String one : names) if (IntroAnim.once(entity, one)) break;
        }
        // The queue is cleared even when an entry did not play, so each queued name is tried on
        // one ready tick only.
        onceQueue.clear();
        keepLooping();
    }

    /** (Re)start the looping animation while it is not running. */
    private void keepLooping() {
        if (loopAnim == null || loopTries >= 6) return; // gave up on an unplayable loop
        if (loopHandle != null && IntroAnim.alive(entity, loopHandle)) return; // still looping
        if (!IntroAnim.ready(entity)) return;
        // A loop that ends within 0.3 s of starting, six times in a row, is dropped.
        double now = IntroScene.now();
        // Counts loops that end less than 0.3 s after starting, in a row. One that lasts longer
        // resets the count to 0.
        if (loopAt >= 0 && (now - loopAt) < 0.3) loopTries++; else loopTries = 0;
        if (loopTries >= 6) {
            IntroScene.LOG.warn("[Intro] {}: the animation '{}' stops as soon as it starts: left out", id, loopAnim);
            return;
        }
        loopAt = now;
        loopHandle = IntroAnim.loop(entity, loopAnim, loopReplace);
        // 99 is past the limit of 6, so this loop is not retried until loop() sets a different
        // animation or replace flag.
        if (loopHandle == null) loopTries = 99; // the loop couldn't be started
    }

    /** Advance placement/facing/pulse (called once per render frame). */
    void frame(double dt, IntroScene scene) {
        double now = IntroScene.now();
        // moving is worked out anew each frame. The pose below is written only when it changes.
        boolean wasMoving = moving;
        moving = false;

        if (hopAt >= 0) {
            double k = Math.min(1, (now - hopAt) / hopDur);
            // Smoothstep easing: the hop starts and lands at zero speed. For example k = 0.25
            // gives e = 0.15625 and k = 0.5 gives 0.5. The added sin(πk)·hopH is zero at both ends
            // and reaches the full height at k = 0.5.
            double e = k * k * (3 - 2 * k);
            x = hopFrom[0] + (hopTo[0] - hopFrom[0]) * e;
            z = hopFrom[2] + (hopTo[2] - hopFrom[2]) * e;
            y = hopFrom[1] + (hopTo[1] - hopFrom[1]) * e + Math.sin(Math.PI * k) * hopH;
            double hx = hopTo[0] - hopFrom[0], hz = hopTo[2] - hopFrom[2];
            float want = (float) Math.toDegrees(Math.atan2(-hx, hz));
            // Turning stops for the last 10% of the hop, at up to 720°/s. It also stops when the
            // horizontal distance is under 0.1 block (squared 0.01), where atan2 gives an unsteady
            // heading.
            if (k < 0.9 && hopTurn && hx * hx + hz * hz > 0.01)
                yaw = IntroActor.approach(yaw, want, (float) (720 * dt));
            // At k = 1, e is 1 and the sine is zero to within rounding, so the hop ends on hopTo.
            if (k >= 1) hopAt = -1;
        } else if (!path.isEmpty()) {
            // Distance budget for this frame. It may pass several laid points in one frame, e.g.
            // speed 1.2 at dt 0.05 covers 0.06 blocks.
            double left = speed * dt;
            while (left > 1e-6 && !path.isEmpty()) {
                double[] t = path.get(0);
                double dx = t[0] - x, dy = t[1] - y, dz = t[2] - z;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A point already reached is dropped without turning toward it. This also keeps
                // the division by d below away from zero.
                if (d < 1e-4) { path.remove(0); continue; }
                yaw = IntroActor.approach(yaw, (float) Math.toDegrees(Math.atan2(-dx, dz)), (float) (360 * dt));
                double step = Math.min(left, d);
                x += dx / d * step; y += dy / d * step; z += dz / d * step;
                left -= step;
                moving = true;
                // The point counts as reached within 1e-6, so rounding can't leave a tiny leftover
                // step.
                if (step >= d - 1e-6) path.remove(0);
            }
            // loopPath starts at the position held when walk() was called, so each lap returns
            // there. Entries are only removed from path, never changed, so loopPath keeps every
            // point.
            if (path.isEmpty() && loopPath.size() > 1) path.addAll(loopPath); // re-trace the ring
        } else if (look != null && held != PoseType.SLEEP) {
            // A sleeping mon doesn't turn to look.
            double[] p = scene.point(look);
            if (p != null) yaw = IntroActor.approach(yaw, (float) Math.toDegrees(Math.atan2(-(p[0] - x), p[2] - z)), (float) (200 * dt));
        }

        // A held pose is never overwritten by the walk/stand switch.
        if (moving != wasMoving && held == null) {
            try {
                entity.method_5841().method_12778(PokemonEntity.Companion.getPOSE_TYPE(), moving ? PoseType.WALK : PoseType.STAND);
            } catch (Throwable ignored) {}
        }

        double target = highlighted ? 1 : 0;
        // Exponential ease at rate 6/s: at dt = 1/60 it closes 10% of the gap. The min(1) stops
        // overshoot when dt is above 1/6.
        pulse += (target - pulse) * Math.min(1, dt * 6);
        sync();
    }

    /** Mirror position/yaw into the entity, including the previous-tick values. */
    private void sync() {
        entity.method_5814(x, y, z);
        entity.field_6014 = x; entity.field_6036 = y; entity.field_5969 = z;
        entity.method_36456(yaw);
        entity.field_5982 = yaw;
        entity.field_6283 = yaw;
        entity.field_6220 = yaw;
        entity.method_5847(yaw);
        entity.field_6259 = yaw;
    }

    /** World y of the figure's eye line — the entity's eye height scaled by the current scale. */
    double eyeY() {
        try { return y + entity.method_5751() * scale(); } catch (Throwable t) { return y + 0.6; }
    }

    /** Current render scale, folding in the pop / shrink size animations. */
    double scale() {
        double now = IntroScene.now();
        double s = scale;
        if (popAt >= 0) {
            // backOut rises from 0 to 1 over 0.35 s, overshooting to about 1.10 near k = 0.6.
            double k = Math.min(1, (now - popAt) / 0.35);
            s *= backOut(k);
            // scale() clears popAt once the pop is done, so calling it has a side effect.
            if (k >= 1) popAt = -1;
        }
        // Linear shrink to 0, held at 0 until pop() clears it. Below 0.01, render skips the
        // figure.
        if (shrinkAt >= 0) s *= Math.max(0, 1 - (now - shrinkAt) / shrinkDur);
        // With a full pulse, this swings between ×1.014 and ×1.07.
        return s * (1 + 0.07 * pulse * (0.6 + 0.4 * Math.sin(now * 5))); // highlight bump
    }

    /** Draw the figure plus a contact shadow, at {@code cam}-relative position. */
    void render(class_4587 ps, class_4597 buffers, class_243 cam, float partial) {
        if (!visible) return;
        double s = scale();
        // A fully shrunk figure is not drawn, and the drawn position is left as it was.
        if (s < 0.01) return;

        class_310 mc = class_310.method_1551();
        // A bob of up to 0.08 blocks, scaled by the pulse.
        double bob = pulse * 0.08 * Math.abs(Math.sin(IntroScene.now() * 4)); // bob while highlighted

        if (!flying) // a flying figure casts no ground shadow
                    IntroDraw.contactShadow(ps, buffers,
                    x - cam.field_1352, y - cam.field_1351, z - cam.field_1350,
                    (float) Math.max(0.25, Math.min(1.1, entity.method_17681() * 0.6 * s)));

        int light = IntroScene.light(x, y + 0.5, z);
        ps.method_22903();
        try {
            ps.method_22904(x - cam.field_1352, y - cam.field_1351 + bob, z - cam.field_1350);
            // Tilt around the pivot height, in the figure's own heading frame.
            if (Math.abs(pitch) > 0.01 || Math.abs(roll) > 0.01) {
                // The matrix turns into the figure's heading, tilts, then turns back. This way
                // pitch and roll follow the facing whatever the yaw.
                float a = 180f - yaw;
                // The pivot is applied before scaling, so it is in world blocks, not scaled ones.
                ps.method_22904(0, pivot, 0);
                ps.method_22907(class_7833.field_40716.rotationDegrees(a));
                ps.method_22907(class_7833.field_40714.rotationDegrees((float) -pitch));
                ps.method_22907(class_7833.field_40718.rotationDegrees((float) -roll));
                ps.method_22907(class_7833.field_40716.rotationDegrees(-a));
                ps.method_22904(0, -pivot, 0);
            }
            ps.method_22905((float) s, (float) s, (float) s);

            try {
                // Errors here are ignored so a loop failure can't stop the draw.
                keepLooping();
            } catch (Throwable ignored) {}

            class_897<? super PokemonEntity> renderer = mc.method_1561().method_3953(entity);
            class_243 off = renderer.method_23169(entity, partial);
            ps.method_22904(off.field_1352, off.field_1351, off.field_1350);
            float anim = clock.partial(partial);
            renderer.method_3936(entity, entity.method_36454(), anim, ps, buffers, light);
            // The shine re-renders the model into its own buffers.
            if (shine != null) shine.skin(this, buffers, cam,
                    subBuffers -> renderer.method_3936(entity, entity.method_36454(), anim, ps, subBuffers, light));
            // Recorded only after a successful draw; locator() falls back to these values.
            drawnX = entity.method_23317(); drawnY = entity.method_23318(); drawnZ = entity.method_23321(); drawnYaw = entity.field_6283;
            drawn = true;
        } catch (Throwable t) {
            IntroScene.LOG.warn("[Intro] {} couldn't render: {}", species, t.toString());
            // A failed draw hides the figure until something sets visible again, so it isn't
            // retried every frame.
            visible = false;
            return;
        } finally {
            // The pop always pairs with the push above, even on the early return.
            ps.method_22909();
        }
    }

    /** The species' first riding seat offset (form first, then species), scaled by the
     *  current scale, or null when none is found. */
    double[] speciesSeat() {
        try {
            Object pokemon = IntroAnim.call(entity, "getPokemon");
            for (Object holder : new Object[]{ IntroAnim.call(pokemon, "getForm"),
                    IntroAnim.call(pokemon, "getSpecies") }) {
                Object riding = IntroAnim.call(holder, "getRiding");
                Object seats = IntroAnim.call(riding, "getSeats");
                if (!(seats instanceof List<?> l) || l.isEmpty()) continue;
                Object off = IntroAnim.call(l.get(0), "getOffset");
                if (off instanceof class_243 v) {
                    double sc = scale();
                    // The x offset is negated; y and z are only scaled.
                    return new double[] { -v.field_1352 * sc, v.field_1351 * sc, v.field_1350 * sc };
                }
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    /** A named locator's offset from the drawn body, in its heading frame (right, up,
     *  forward) and scaled by the current scale. Null until the figure has drawn once, or
     *  when the locator is unknown or out of range. */
    double[] locator(String name) {
        if (!drawn || name == null) return null;
        try {
            Object map = IntroAnim.call(entity.getDelegate(), "getLocatorStates");
            if (!(map instanceof Map<?, ?> m)) return null;
            Object w = m.get(name);
            if (w == null) return null;
            double dx, dy, dz;
            Object origin = IntroAnim.call(w, "getOrigin"), pos = IntroAnim.call(w, "getPosition");
            if (origin instanceof class_243 o && pos instanceof class_243 p) {
                dx = o.field_1352 - p.field_1352; dy = o.field_1351 - p.field_1351; dz = o.field_1350 - p.field_1350;
            } else if (IntroAnim.call(w, "getMatrix") instanceof Matrix4f mat) {
                // Matrix4f m30–m32 hold the translation column.
                dx = mat.m30(); dy = mat.m31(); dz = mat.m32();      // translation part
            } else if (origin instanceof class_243 o) {
                dx = o.field_1352 - drawnX; dy = o.field_1351 - drawnY; dz = o.field_1350 - drawnZ;  // absolute -> relative
            } else return null;
            // Rejects NaN or infinite values and offsets more than 40 blocks away.
            if (!Double.isFinite(dx + dy + dz) || dx * dx + dy * dy + dz * dz > 40 * 40) return null;
            // World delta -> the drawn body's heading-relative frame; dy stays vertical.
            double a = Math.toRadians(drawnYaw);
            // The forward vector (-sin a, cos a) matches the atan2(-dx, dz) facing used elsewhere.
            // At yaw 0, forward is +z and right is -x.
            double fx = -Math.sin(a), fz = Math.cos(a), rx = -Math.cos(a), rz = -Math.sin(a);
            double sc = scale();
            return new double[] { (dx * rx + dz * rz) * sc, dy * sc, (dx * fx + dz * fz) * sc };
        } catch (Throwable t) { return null; }
    }

    /** Whether the figure has drawn at least once. */
    boolean drawnOnce() { return drawn; }

    // ── helpers ─────────────────────────────────────────────────────────

    /** The ground under a point: a block raycast from 1.2 above down to 2.5 below;
     *  keeps {@code y} on a miss, when starting inside a block, or without a world. */
    static double ground(double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return y;
        try {
            // The ground is found from up to 1.2 blocks above the given y down to 2.5 blocks below
            // it.
            class_3965 hit = mc.field_1687.method_17742(new class_3959(new class_243(x, y + 1.2, z), new class_243(x, y - 2.5, z),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, class_3726.method_16194()));
            if (hit.method_17783() == class_239.class_240.field_1333 || hit.method_17781()) return y;
            return hit.method_17784().field_1351;
        } catch (Throwable t) {
            return y;
        }
    }

    private static double backOut(double x) {
        double c1 = 1.70158, c3 = c1 + 1;
        return 1 + c3 * Math.pow(x - 1, 3) + c1 * Math.pow(x - 1, 2);
    }
}

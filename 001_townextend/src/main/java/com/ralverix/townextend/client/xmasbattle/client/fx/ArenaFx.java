/*
 * Runs the client side of the arena battles: ambient particles per theme, the rift, arrival and
 * K.O. effects, music hand-offs, and the HUD cards for the intro countdown and the result. play
 * receives arena events and routes phases 0, 1 and 3 to rift, arrive and ending, which write
 * shared static state: theme, centre, fighter ids, and the intro and end timers. tick runs every
 * client tick, re-derives theme and centre from the camera position, sounds the countdown and
 * spawns ambience through air. hud reads the same timers each frame, so the VS card appears only
 * after arrive has set introAt and introMs, and the result banner only after ending has set endAt
 * and endMs.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.arena.ArenaPlan.Theme;
import com.ralverix.townextend.client.xmasbattle.client.CamRig;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Feel;
import com.ralverix.townextend.client.xmasbattle.client.Music;
import com.ralverix.townextend.client.xmasbattle.client.hud.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * The arena's atmosphere + flashy bits on the client:
 * <ul>
 *   <li>environmental ambience per theme (volcanic embers + smoke + lava
 *       glow, glacier snow + aurora, storm rain + periodic lightning,
 *       forest leaves, crystal motes, reef sparkles and drops, clouds),</li>
 *   <li>spectacle effects (rift opening, arrival, K.O. sting),</li>
 *   <li>the flow: rift open → arrive → intro card + countdown → battle →
 *       victory/defeat/draw banner;</li>
 *   <li>picking up the theme's music and knowing the arena-local fog
 *       colour.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class ArenaFx {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private ArenaFx() {}

    /**
     * Compared against the current world's key string in tick; the camera-grid theme lookup only
     * runs inside this dimension.
     */
    private static final String DIM = "xmasbattle:arena";

    /**
     * Matches exactly the two ids that play branches on: "~cheer" goes to the crowd sound, and
     * "~arena" goes to the phase switch.
     */
    static boolean handles(String id) {
        return "~arena".equals(id) || "~cheer".equals(id);
    }

    @Nullable
    private static Theme theme;
    /**
     * Reference point for ring, stars, lightning and the railing sparks. arrive sets it to the
     * event position and tick sets it to the nearest platform's grid point.
     */
    private static class_243 centre = class_243.field_1353;
    /**
     * Client tick counter. It keeps counting outside the arena and drives every "ticks % n" spawn
     * cadence as well as the lightning schedule.
     */
    private static int ticks;

    // intro animation / countdown
    private static long introAt;
    private static int introMs;
    /**
     * Entity ids of the caster and target from the arrival event, resolved to display names by
     * name(); they stay -1 until an arrival.
     */
    private static int myId = -1, rivalId = -1;
    /**
     * Last countdown number already sounded. arrive resets it to 4 so that 3, 2 and 1 each play
     * once.
     */
    private static int lastCount;
    /**
     * Set from bit 0x100 of the arrival flags; it adds a subtitle on the VS card and is passed to
     * the battle music.
     */
    private static boolean pvp;
    /**
     * True from arrival until ending or until the camera leaves the arena; tick uses it to stop
     * battle music exactly once.
     */
    private static boolean fighting;

    // closing states
    private static long endAt;
    /**
     * Length of the result banner in milliseconds; hud keeps drawing it for 400 ms past this and
     * then zeroes it.
     */
    private static int endMs;
    private static int result;   // 1 win, 3 draw, otherwise defeat

    /**
     * Resets the theme, the fight flag and both timers so hud draws nothing, then clears music;
     * tick calls this when the world or renderer is missing.
     */
    public static void clear() {
        theme = null;
        fighting = false;
        endMs = 0;
        introMs = 0;
        Music.clear();
    }

    @Nullable public static Theme here() { return theme; }

    /** Packed 0xRRGGBB tone the world fog should take in the current arena,
     *  or a dark default when outside one. */
    public static int fogColor() {
        // Reads the field once into a local so the null check and the read of fog see the same
        // theme.
        Theme t = theme;
        return t == null ? 0x0B1020 : t.fog;
    }

    // -- FxEngine dispatch -------------------------------------------

    static void play(String id, MoveFx.E e) {
        // Crowd volume rises with the flags value: 0.5 plus 0.2 per unit, so flags 2 gives 0.9.
        // Pitch is 0.95 plus a small random spread.
        if ("~cheer".equals(id)) {
            Sfx.at("crowd", e.pos, 0.5f + 0.2f * e.flags,
                    0.95f + FxEngine.rf() * 0.1f);
            return;
        }
        // Phase 2 and any unknown phase fall to the default branch and only cancel the intro.
        switch (e.phase) {
            case 0 -> rift(e);
            case 1 -> arrive(e);
            case 3 -> ending(e);
            default -> { // any other phase just cancels the intro
                introMs = 0;
            }
        }
    }

    private static void rift(MoveFx.E e) {
        // The low byte of flags selects the theme ordinal, clamped to the valid range. For
        // example, flags 0x102 gives ordinal 2, and the pvp bit is ignored here.
        Theme t = Theme.values()[class_3532.method_15340(e.flags & 0xFF, 0, Theme.values().length - 1)];
        class_243 p = e.pos;
        int col = t.glow;
        Sfx.at("rift", p, 1f, 1f);
        // Expanding portal gateway: stacked rings + core flash + converging motes.
        for (int i = 0; i < 5; i++) {
            FxEngine.add(new Fx.Ring(Fx.Anchor.at(p.method_1031(0, -0.8 + i * 0.10, 0)),
                    6.0f - i, 0.4f, i % 2 == 0 ? 0xFFFFFF : col, e.dur - i).strength(0.8f));
        }
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(p), 0.6f, 7f, col, e.dur + 4).tex(Tex.FLARE));
        Kit.gather(p, 40, 7f, col, 0.16f, e.dur);
        // Rising streaks around the rift every tick while it is open
        Extra.every(e.dur, 1, age -> {
            // Three streaks per callback start one block below the rift at a random angle, 0.3 to
            // 0.8 from its axis, and shoot upward.
            for (int j = 0; j < 3; j++) {
                double a = FxEngine.R.nextDouble() * Math.PI * 2;
                double r = 0.3 + FxEngine.R.nextDouble() * 0.5;
                FxEngine.part(Tex.STREAK, true).at(p.field_1352 + Math.cos(a) * r, p.field_1351 - 1,
                                p.field_1350 + Math.sin(a) * r)
                        .vel(0, 0.9 + FxEngine.rf() * 0.6, 0).life(8)
                        .size(1.6f, 0.08f).col(0xFFFFFF, col).streak(3.0f).fadeIn(0);
            }
        });
        // Screen flash, shake, banner and punch are applied only when the locally controlled
        // entity is one of the two fighters.
        if (mineIn(e)) {
            Shake.flash(0xFFFFFF, 0.9f, e.dur + 6);
            Shake.at(p, 0.8f, e.dur);
            Feel.banner("FIGHT!", t.title, col, true);
            Feel.punch(-0.08f);
        }
    }

    private static boolean mineIn(MoveFx.E e) {
        // Compares the event's caster and target ids with the controlled entity id; this is false
        // whenever Ctrl is inactive.
        return Ctrl.active() && (e.p.caster() == Ctrl.entity || e.p.target() == Ctrl.entity);
    }

    private static void arrive(MoveFx.E e) {
        // Same low-byte theme selection as rift. This call also stores the fight state that tick
        // and hud read.
        theme = Theme.values()[class_3532.method_15340(e.flags & 0xFF, 0, Theme.values().length - 1)];
        centre = e.pos;
        pvp = (e.flags & 0x100) != 0;
        myId = e.p.caster();
        rivalId = e.p.target();
        introAt = System.currentTimeMillis();
        // Event duration is in ticks at 50 ms each, so dur 60 gives a 3000 ms intro.
        introMs = e.dur * 50;
        endMs = 0;
        lastCount = 4;
        fighting = true;
        // Camera sweep over the intro (CamRig).
        CamRig.intro(e.dur, 2.2f);
        Shake.flash(0xFFFFFF, 1.0f, 10);
        Sfx.ui("arrive", 0.9f, 1f);
        Music.jingle("music.intro");
        Music.battle(pvp, 56);
        // Floor plates flare at both spawn points.
        for (int i = 0; i < 2; i++) {
            class_243 p = centre.method_1031(0, 0.05, i == 0 ? 8 : -8);
            int col = i == 0 ? 0x5FB4FF : theme.glow;
            Kit.groundRing(p, 0.4f, 3.6f, col, 22).strength(0.9f);
            Kit.groundRing(p, 0.2f, 2.2f, 0xFFFFFF, 14);
            Kit.glowDots(p.method_1031(0, 1, 0), 22, 1.4f, col, 0.14f, 34, 0.05f);
        }
    }

    private static void ending(MoveFx.E e) {
        // Result codes: 1 is a win, 3 is a draw, and anything else is shown as a defeat by hud.
        result = e.flags;
        endAt = System.currentTimeMillis();
        endMs = e.dur * 50;
        // Clearing introMs here cuts off any VS card or countdown still running when the fight
        // ends.
        introMs = 0;
        fighting = false;
        Music.stopMusic();
        boolean win = result == 1;
        // A victory or defeat jingle plays only for end sequences of at least 40 ticks; shorter
        // endings stay silent after the music stops.
        if (e.dur >= 40) {
            Music.jingle(win ? "music.victory" : "music.defeat");
        }
        if (win) {
            // The camera sweep lasts the end duration but is capped at 60 ticks.
            CamRig.intro(Math.min(e.dur, 60), 1.6f);
            Shake.flash(0xFFF3C0, 0.5f, 10);
            class_1297 w = e.caster;
            if (w != null) {
                // The winner's position is captured once, so the pulses stay where the winner
                // stood even if they move.
                class_243 p = w.method_19538();
                for (int i = 0; i < 4; i++) {
                    int k = i;
                    // Each task lives k*6+1 ticks and acts only when its age equals k*6,
                    // staggering the four pulses six ticks apart. Each pulse's ring radius grows
                    // by one, and its colour alternates between gold and white.
                    Extra.every(i * 6 + 1, 1, age -> {
                        if (age != k * 6) return;
                        Kit.groundRing(p.method_1031(0, 0.05, 0), 0.4f, 4.5f + k, k % 2 == 0 ? 0xFFD54A : 0xFFFFFF, 16).strength(0.8f);
                        Kit.glowDots(p.method_1031(0, 1.2, 0), 18, 1.8f, 0xFFD54A, 0.15f, 40, 0.07f);
                    });
                }
            }
        }
    }

    /** K.O. sting played at the victim of a finishing blow. */
    static void finisher(class_1297 victim, @Nullable class_1297 by, int hold) {
        // Centre and size come from the victim, and every flash, ring and spark count below scales
        // with s.
        class_243 p = Kit.center(victim, 1f);
        float s = Kit.size(victim);
        Sfx.at("ko", p, 1.2f, 1f);
        Shake.flash(0xFFFFFF, 0.85f, hold + 2);
        Shake.at(p, 2.2f, hold + 10);
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(p), 1.5f * s, 7f * s, 0xFFFFFF, hold + 6).tex(Tex.IMPACT));
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(p), 0.5f * s, 5f * s, 0xFFD54A, hold + 10).tex(Tex.FLARE));
        // Three delayed bursts fire at hold, hold+3 and hold+6. At s = 1 the ring radii are 6, 9
        // and 12, and each burst gives 24 sparks.
        for (int i = 0; i < 3; i++) {
            int k = i;
            Extra.every(hold + i * 3 + 1, 1, age -> {
                if (age != hold + k * 3) return;
                FxEngine.add(new Fx.Ring(Fx.Anchor.at(p), 0.5f, (6f + k * 3f) * s,
                        k == 0 ? 0xFFFFFF : 0xFFD54A, 12 + k * 2).strength(0.9f));
                Kit.sparks(p, (int) (24f * s), 0.9f, 0xFFFFFF, 0xFFD54A, 0.10f, 14);
            });
        }
        // mine means the controlled entity landed the blow; the second test covers it being the
        // one knocked out. The attacker gets a backward punch, a camera shot and a 70-tick follow
        // of the victim, while the victim gets only a forward punch and a kick.
        boolean mine = by != null && Ctrl.active() && by.method_5628() == Ctrl.entity;
        if (mine || (Ctrl.active() && victim.method_5628() == Ctrl.entity)) {
            Feel.punch(mine ? -0.12f : 0.10f);
            Feel.kick(FxEngine.rs() * 2.5f, -2.2f, FxEngine.rs() * 3.0f);
            if (mine) {
                CamRig.shot(3, hold + 26);
                Feel.follow(victim.method_5628(), 70);
            }
        }
    }

    // -- Ambience ------------------------------------------------------

    public static void tick(class_310 mc) {
        ticks++;
        // Without a world or renderer there is no camera, so leftover arena state is cleared once
        // and nothing else runs.
        if (mc.field_1687 == null || mc.field_1773 == null) {
            if (theme != null || fighting) clear();
            return;
        }
        class_243 cam = mc.field_1773.method_19418().method_19326();

        // Are we inside the arena dimension, near a platform?
        Theme t = null;
        if (mc.field_1687.method_27983().method_29177().toString().equals(DIM)) {
            // Platforms sit on a 400-block grid, and the z row selects the theme ordinal. For
            // example, a camera at x -395, z 810 gives row 2 and col -1; both offsets are under
            // 110, so the theme is ordinal 2 with centre (-399.5, 65, 800.5).
            int row = (int) Math.round(cam.field_1350 / 400.0);
            int col = (int) Math.round(cam.field_1352 / 400.0);
            if (row >= 0 && row < Theme.values().length
                    && Math.abs(cam.field_1350 - row * 400) < 110 && Math.abs(cam.field_1352 - col * 400) < 110) {
                t = Theme.values()[row];
                centre = new class_243(col * 400 + 0.5, 65, row * 400 + 0.5);
            }
        }
        theme = t;
        // Ambience is re-announced every tick with the theme id, or null outside a platform.
        Music.ambience(t == null ? null : t.id);
        if (t == null) {
            // Leaving the platform area mid-fight stops the battle music once and drops any
            // pending intro.
            if (fighting) { fighting = false; Music.stopMusic(); }
            introMs = 0;
            Music.tick(mc);
            return;
        }
        Music.tick(mc);

        // Countdown ticks during the intro window.
        if (introMs > 0) {
            // n is the countdown digit, ceil(left / 600). With a 3000 ms intro, left 1500 gives n
            // 3 and left 1100 gives n 2, and each digit sounds once through lastCount.
            long left = introAt + introMs - System.currentTimeMillis();
            int n = (int) Math.ceil(left / 600.0);
            if (left <= 0) {
                // introMs is zeroed before the "go" effects, so this branch fires only once per
                // intro.
                introMs = 0;
                Sfx.ui("go", 0.9f, 1f);
                Shake.flash(0xFFFFFF, 0.45f, 6);
                Feel.banner("FIGHT!", "", t.glow, true);
            } else if (n <= 3 && n < lastCount) {
                lastCount = n;
                Sfx.ui("count", 0.8f, 1f);
            }
        }

        try { air(t, cam); } catch (Throwable ignored) { /* ambience must never break the tick */ }
    }

    /**
     * Returns a random point in a disc of radius r around the camera. The square root spreads
     * points evenly by area, and height is absolute (64 + y0 to 64 + y1), not relative to the
     * camera.
     */
    private static class_243 near(class_243 cam, double r, double y0, double y1) {
        double a = FxEngine.R.nextDouble() * Math.PI * 2;
        double d = Math.sqrt(FxEngine.R.nextDouble()) * r;
        return new class_243(cam.field_1352 + Math.cos(a) * d, 64 + y0 + FxEngine.R.nextDouble() * (y1 - y0),
                cam.field_1350 + Math.sin(a) * d);
    }

    /**
     * Returns a random point in a ring of radii r0 to r1 around centre, at absolute height 64 + y0
     * to 64 + y1. The radius is linear, so points crowd the inner edge.
     */
    private static class_243 ring(double r0, double r1, double y0, double y1) {
        double a = FxEngine.R.nextDouble() * Math.PI * 2;
        double d = r0 + FxEngine.R.nextDouble() * (r1 - r0);
        return new class_243(centre.field_1352 + Math.cos(a) * d, 64 + y0 + FxEngine.R.nextDouble() * (y1 - y0),
                centre.field_1350 + Math.sin(a) * d);
    }

    private static void stars(int tint) {
        // Two stars per call on a sphere of radius 78 about centre at height 64, with elevation
        // 0.3 to 1.4 radians; one star in four takes the tint.
        for (int i = 0; i < 2; i++) {
            double a = FxEngine.R.nextDouble() * Math.PI * 2, el = 0.3 + FxEngine.R.nextDouble() * 1.1;
            double d = 78;
            class_243 p = new class_243(centre.field_1352 + Math.cos(a) * Math.cos(el) * d, 64 + Math.sin(el) * d,
                    centre.field_1350 + Math.sin(a) * Math.cos(el) * d);
            FxEngine.part(Tex.STAR, true).at(p).life(150 + FxEngine.R.nextInt(60))
                    .size(0.5f + FxEngine.rf() * 0.7f, 0.5f).col(FxEngine.R.nextInt(4) == 0 ? tint : 0xFFFFFF)
                    .alpha(0.9f, 0.6f).fadeIn(0.25f);
        }
    }

    /**
     * Tick at or after which the next storm bolt fires. Each bolt reschedules 70 to 219 ticks
     * ahead.
     */
    private static long nextBolt;

    /**
     * Runs every tick while a theme is set, so the per-tick particle counts and the modulo
     * cadences below set each theme's density.
     */
    private static void air(Theme t, class_243 cam) {
        switch (t) {
            case VOLCANO -> {
                for (int i = 0; i < 3; i++) {
                    FxEngine.part(Tex.SPARK, true).at(near(cam, 26, 0, 6))
                            .vel(FxEngine.rs() * 0.03, 0.05 + FxEngine.rf() * 0.07, FxEngine.rs() * 0.03)
                            .life(50 + FxEngine.R.nextInt(40)).size(0.11f, 0.02f)
                            .col(0xFFC25A, 0xFF4A10).drag(0.995f).fadeIn(0.1f);
                }
                // Smoke spawns every 3rd tick and the lava glow every 8th, on top of three embers
                // each tick.
                if (ticks % 3 == 0) {
                    FxEngine.part(Tex.SMOKE, false).at(near(cam, 30, 2, 14))
                            .vel(0.02, 0.01, 0.01).life(90).size(0.5f, 1.4f)
                            .col(0x2A1A16).alpha(0.3f, 0).flip(4, FxEngine.R.nextInt(16), false).fadeIn(0.2f);
                }
                // Lava glow from below: low flares along the outer ring
                if (ticks % 8 == 0) {
                    FxEngine.part(Tex.GLOW, true).at(ring(48, 64, -2, 2)).life(70)
                            .size(16f, 22f).col(0xFF6A1E, 0xFF3A08).alpha(0.22f, 0).fadeIn(0.3f);
                }
            }
            case GLACIER -> {
                for (int i = 0; i < 3; i++) {
                    FxEngine.part(Tex.GLOW, true).at(near(cam, 24, 2, 16))
                            .vel(0.03 + FxEngine.rs() * 0.02, -0.05 - FxEngine.rf() * 0.03, FxEngine.rs() * 0.02)
                            .life(90).size(0.09f, 0.07f).col(0xFFFFFF, 0xCFE8FF).alpha(0.9f, 0.5f).fadeIn(0.1f);
                }
                stars(0xBFE0FF);
                // Slow aurora glow high on the horizon
                if (ticks % 14 == 0) {
                    // The aurora angle sways around 1.3π through a slow sine of ticks, plus
                    // jitter. It sits 62 blocks out, 98 to 112 high.
                    double a = Math.PI * 1.3 + Math.sin(ticks * 0.004) * 0.6 + FxEngine.rs() * 0.5;
                    class_243 p = new class_243(centre.field_1352 + Math.cos(a) * 62, 98 + FxEngine.rf() * 14, centre.field_1350 + Math.sin(a) * 62);
                    FxEngine.part(Tex.GLOW, true).at(p).vel(FxEngine.rs() * 0.03, 0.01, FxEngine.rs() * 0.03)
                            .life(170).size(14f, 20f).col(FxEngine.R.nextBoolean() ? 0x3CFFB0 : 0x58C8FF, 0x8A5CFF)
                            .alpha(0.2f, 0).fadeIn(0.35f);
                }
            }
            case FOREST -> {
                // Leaves fall on every other tick, one in three tinted gold; fireflies spawn each
                // tick.
                if (ticks % 2 == 0) {
                    FxEngine.part(Tex.LEAF, false).at(near(cam, 24, 5, 15))
                            .vel(0.03 + FxEngine.rs() * 0.02, -0.04 - FxEngine.rf() * 0.02, FxEngine.rs() * 0.03)
                            .life(110).size(0.16f, 0.16f)
                            .col(FxEngine.R.nextInt(3) == 0 ? 0xE0C060 : 0x6DB84A).alpha(0.9f, 0.6f)
                            .flip(2, FxEngine.R.nextInt(4), false).spin(FxEngine.rf() * 6.28f, FxEngine.rs() * 0.12f).fadeIn(0.1f);
                }
                FxEngine.part(Tex.GLOW, true).at(near(cam, 22, 0.5, 7))
                        .vel(FxEngine.rs() * 0.01, 0.005 + FxEngine.rf() * 0.01, FxEngine.rs() * 0.01).life(120)
                        .size(0.06f, 0.05f).col(0xFFF2A0, 0xC8FF90).alpha(0.8f, 0).fadeIn(0.3f);
            }
            case STORM -> {
                for (int i = 0; i < 7; i++) {
                    // Seven short-lived rain streaks per tick around the camera.
                    FxEngine.part(Tex.STREAK, true).at(near(cam, 18, 6, 16))
                            .vel(0.12, -1.25, 0.05).life(9).size(0.7f, 0.03f)
                            .col(0xB8C8FF, 0x8FA6E0).streak(2.2f).fadeIn(0);
                }
                // Lightning: a forked bolt at one of eight points around the ring.
                if (ticks >= nextBolt) {
                    nextBolt = ticks + 70 + FxEngine.R.nextInt(150);
                    int k = FxEngine.R.nextInt(8);
                    // Bolt points sit at 22.5° plus 45° steps, 31.4 out, rounded to whole blocks.
                    // For example, k 0 gives offsets (29, 12). Odd k strike 3 blocks higher, at 84
                    // instead of 81.
                    double a = Math.toRadians(k * 45 + 22.5);
                    class_243 top = new class_243(centre.field_1352 + Math.round(Math.cos(a) * 31.4),
                            64 + 17 + (k % 2) * 3, centre.field_1350 + Math.round(Math.sin(a) * 31.4));
                    // The bolt starts 42 blocks above its strike point with horizontal jitter. A
                    // second, thinner bolt runs from a slightly shifted start to the same point.
                    class_243 sky = top.method_1031(FxEngine.rs() * 8, 42, FxEngine.rs() * 8);
                    Kit.bolt(sky, top, 0.9f, 0xCFE0FF, 6);
                    Kit.bolt(sky.method_1031(FxEngine.rs() * 2, 0, FxEngine.rs() * 2), top, 0.4f, 0xFFFFFF, 4);
                    Kit.flash(top, 5f, 0xDCE8FF, 5);
                    Kit.boltBurst(top, 5, 3f, 0.25f, 0xCFE0FF, 6);
                    Shake.flash(0xDCE8FF, 0.22f, 4);
                    Sfx.at("elec_thunder", top, 1f, 0.9f + FxEngine.rf() * 0.2f);
                }
            }
            case CRYSTAL -> {
                FxEngine.part(Tex.GLOW, true).at(near(cam, 24, 0.5, 12))
                        .vel(FxEngine.rs() * 0.008, 0.012 + FxEngine.rf() * 0.012, FxEngine.rs() * 0.008)
                        .life(140).size(0.08f, 0.05f)
                        .col(FxEngine.R.nextBoolean() ? 0xD9A0FF : 0xFF9AD8, 0x8A5CFF)
                        .alpha(0.9f, 0).fadeIn(0.3f);
                // Every 5th tick a star sparkle appears in the 29 to 36 band, alongside one mote
                // and two stars per tick.
                if (ticks % 5 == 0) {
                    // Refracted light: a sparkle threading the spires
                    FxEngine.part(Tex.STAR, true).at(ring(29, 36, 2, 14)).life(24)
                            .size(0.1f, 0.7f).col(0xFFFFFF, 0xD9A0FF).spin(FxEngine.rf() * 6.28f, 0.1f).fadeIn(0.3f);
                }
                stars(0xE0B0FF);
            }
            case COLISEUM -> {
                if (ticks % 2 == 0) {
                    FxEngine.part(Tex.GLOW, true).at(near(cam, 22, 0.5, 9))
                            .vel(0.012, 0.004, 0.006).life(130).size(0.05f, 0.04f)
                            .col(0xFFE9B0, 0xFFC870).alpha(0.7f, 0).fadeIn(0.3f);
                }
                // Sparks rising from one of the sixteen posts along the railing.
                if (ticks % 3 == 0) {
                    // Sixteen railing posts at 11.25° plus 22.5° steps, 29.6 out and rounded;
                    // sparks rise from one random post every 3rd tick at height 77.4.
                    double a = Math.toRadians(FxEngine.R.nextInt(16) * 22.5 + 11.25);
                    FxEngine.part(Tex.SPARK, true).at(centre.field_1352 + Math.round(Math.cos(a) * 29.6), 77.4,
                            centre.field_1350 + Math.round(Math.sin(a) * 29.6)).vel(FxEngine.rs() * 0.03, 0.08 + FxEngine.rf() * 0.05,
                                    FxEngine.rs() * 0.03).life(30).size(0.10f, 0.02f).col(0xFFD070, 0xFF5A10).fadeIn(0);
                }
            }
            case REEF -> {
                // Sparkles glinting on the water around the arena
                for (int i = 0; i < 2; i++) {
                    // Water glints appear in a thin band from 62.8 to 63 high, 46 to 62 out from
                    // centre.
                    FxEngine.part(Tex.STAR, true).at(ring(46, 62, -1.2, -1))
                            .life(14 + FxEngine.R.nextInt(10)).size(0.15f, 0.6f).col(0xFFFFFF)
                            .alpha(0.9f, 0).fadeIn(0.4f);
                }
                if (ticks % 2 == 0) {
                    FxEngine.part(Tex.DROPLET, false).at(near(cam, 22, 1, 8))
                            .vel(0.05, -0.01, 0.02).life(50).size(0.05f, 0.03f)
                            .col(0xE8FBFF).alpha(0.6f, 0).fadeIn(0.2f);
                }
            }
            // Covers every theme not listed above.
            default -> {
                // Other themes: clouds drifting past, floating motes
                if (ticks % 6 == 0) {
                    FxEngine.part(Tex.CLOUD, false).at(ring(30, 64, -6, 26))
                            .vel(0.05 + FxEngine.rf() * 0.03, 0, 0.02).life(220)
                            .size(5f + FxEngine.rf() * 4, 8f).col(0xFFFFFF)
                            .alpha(0.3f, 0).fadeIn(0.3f);
                }
                FxEngine.part(Tex.GLOW, true).at(near(cam, 24, 1, 14))
                        .vel(0.03, 0.005, 0.01).life(100).size(0.06f, 0.04f)
                        .col(0xFFF6D0).alpha(0.8f, 0).fadeIn(0.3f);
                // A sun flare high over the stands
                if (ticks % 40 == 0) {
                    // A fixed sun flare, 52 along x and -30 along z from centre at height 110,
                    // refreshed every 40 ticks.
                    FxEngine.part(Tex.FLARE, true).at(centre.field_1352 + 52, 110, centre.field_1350 - 30)
                            .life(60).size(20f, 20f).col(0xFFF6D0).alpha(0.5f, 0.5f).fadeIn(0.3f);
                }
            }
        }
    }

    // -- HUD: VS intro + countdown, victory/defeat ---------------------

    private static String name(int id) {
        // Falls back to "???" when the entity is not found or its name lookup throws.
        class_1297 e = FxEngine.entity(id);
        if (e == null) return "???";
        try { return e.method_5476().getString(); } catch (Throwable t) { return "???"; }
    }

    /**
     * The VS card and the result banner are independent sections, each timed from its own
     * wall-clock start.
     */
    public static void hud(float w, float h, float pt) {
        long now = System.currentTimeMillis();

        // VS card — two slanted name plates sliding in from the sides.
        Theme t = theme;
        if (t != null && introMs > 0) {
            // Fades in over 350 ms and out over the last 300 ms; below 0.01 nothing is drawn. For
            // example, age 100 of 3000 gives out 1 and in = ease(0.29).
            float age = now - introAt;
            float left = introMs - age;
            float in = Ui.ease(age / 350f);
            float out = class_3532.method_15363(left / 300f, 0, 1);
            float a = in * out;
            if (a > 0.01f) {
                Ui.alpha = a;
                float cy = h * 0.30f;
                float bw = Math.min(w * 0.36f, 170), bh = 24;
                // Plates start 160 px outside their final spots and slide in as in reaches 1.
                float slide = (1 - in) * 160;
                Ui.skewRect(w / 2 - 14 - bw - slide, cy - bh / 2, bw, bh, 7,
                        0xE61B3F74, 0xE60F2548);
                // The rival plate uses the theme glow, darkened, with the same 0xE6 alpha as the
                // local player's blue plate.
                Ui.skewRect(w / 2 + 14 + slide, cy - bh / 2, bw, bh, 7,
                        0xE6000000 | Ui.shade(t.glow, 0.55f), 0xE6000000 | Ui.shade(t.glow, 0.3f));
                String myName = Ui.fit(name(myId), 8.5f, true, bw - 16);
                String rivalName = Ui.fit(name(rivalId), 8.5f, true, bw - 16);
                Ui.textCenter(myName, w / 2 - 14 - bw / 2 - slide, cy - 4.2f, 8.5f, 0xFFFFFFFF, true, 0x90000000);
                Ui.textCenter(rivalName, w / 2 + 14 + bw / 2 + slide, cy - 4.2f, 8.5f, 0xFFFFFFFF, true, 0x90000000);
                // The VS text starts 1.5 times its size and settles to 1 over 500 ms.
                float pop = 1 + 0.5f * (1 - Ui.ease(age / 500f));
                Ui.textCenter("VS", w / 2, cy - 7 * pop, 14 * pop, 0xFFFFD54A, true, 0xC0000000);
                Ui.textCenter(t.title.toUpperCase() + (pvp ? "  ·  DUELO DE ENTRENADORES" : ""),
                        w / 2, cy + bh / 2 + 5, 5f, 0xFFFFFFFF, true, 0x90000000);

                // Countdown numbers over the action.
                int n = (int) Math.ceil(left / 600.0);
                if (n >= 1 && n <= 3) {
                    // f is progress through the current 600 ms digit; left 1500 gives n 3 and f
                    // 0.5. The digit shrinks from 36.4 as it eases in and fades out over the last
                    // 30% of the digit.
                    float f = 1 - (left - (n - 1) * 600.0f) / 600f;
                    float sc = 26 * (1.4f - 0.4f * Ui.ease(f * 3));
                    Ui.alpha = a * (1 - Math.max(0, f - 0.7f) / 0.3f);
                    Ui.textCenter(String.valueOf(n), w / 2, h * 0.5f - sc * 0.5f, sc,
                            0xFFFFFFFF, true, 0xC0000000);
                }
                // Ui.alpha is shared drawing state, so it is restored so later HUD drawing is not
                // faded.
                Ui.alpha = 1;
            }
        }

        // Closing banner — gradient bars + result title.
        if (endMs > 0) {
            float age = now - endAt;
            // 400 ms after endMs the banner expires; endMs is zeroed so later frames skip this
            // block.
            if (age > endMs + 400) { endMs = 0; return; }
            // Fades in over 300 ms and out over the 400 ms past endMs. With endMs 3000, age 3200
            // gives 0.5.
            float a = Ui.ease(age / 300f) * class_3532.method_15363((endMs + 400 - age) / 400f, 0, 1);
            boolean win = result == 1;
            boolean draw = result == 3;
            // Gold for a win, pale blue for a draw, red for a defeat; the colour is made opaque
            // with 0xFF000000.
            String title = win ? "VICTORY!" : draw ? "DRAW" : "DEFEAT";
            int col = win ? 0xFFD54A : draw ? 0xD8E0F0 : 0xFF6A5A;
            float pop = 1 + 0.6f * (1 - Ui.ease(age / 420f));
            float cy = h * 0.30f;
            Ui.alpha = a;
            // Two gradient bars frame the title, darkest at the centre line.
            Ui.rect(0, cy - 20, w, 40, 0x00000000, 0x90000000);
            Ui.rect(0, cy + 20, w, 14, 0x90000000, 0x00000000);
            Ui.textCenter(title, w / 2, cy - 9 * pop, 18 * pop, 0xFF000000 | col, true, 0xD0000000);
            Ui.textCenter(win ? "Your foe can't go on" : draw ? "Nobody gave in"
                    : "Your Pokémon can't go on", w / 2, cy + 16, 5f, 0xFFFFFFFF, false, 0x90000000);
            Ui.alpha = 1;
        }
    }
}

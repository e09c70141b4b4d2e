package com.ralverix.townextend.client.xmasbattle.client;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.Items;
import com.ralverix.townextend.client.xmasbattle.client.fx.ComboFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.Sfx;
import com.ralverix.townextend.client.xmasbattle.client.fx.Shake;
import com.ralverix.townextend.client.xmasbattle.client.hud.Ui;
import com.ralverix.townextend.client.xmasbattle.client.hud.WorldHud;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;
import com.ralverix.townextend.client.xmasbattle.net.Packets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/** The battle's "game feel": camera spring kicks, FOV punch, speed lines, hurt vignette,
 *  damage-direction arcs, banners and the combat prompts. It owns no battle logic: it reads
 *  {@link Ctrl}'s state and {@link Packets.FxS2C} pulses and turns them into presentation.
 *
 *  <p>Events add angular velocity to damped springs that are integrated every frame; while a
 *  target is locked or followed, the aim is eased towards it once the mouse has been idle. */
@Environment(EnvType.CLIENT)
public final class Feel {
    private Feel() {}

    // === camera feel ===

    /** Spring state: position and velocity per axis. */
    private static float kx, ky, kz, vx, vy, vz;
    /** FOV punch spring (normalized, positive = wider). */
    private static float fp, fv;
    private static float fovBase;
    private static long lastNanos;

    /** Angular frequency of the camera springs (rad/s). */
    private static final float W = 17f;
    /** Damping ratio: below 1, so a kick overshoots slightly before settling. */
    private static final float Z = 0.48f;
    /** FOV spring frequency and damping ratio. */
    private static final float FW = 13f, FZ = 0.6f;

    /** Adds a view kick as spring velocity, scaled by the shake setting and screen effects. */
    public static void kick(float yaw, float pitch, float roll) {
        float amp = Shake.scale * screenEffects();
        // Multiplying by W turns the argument into a starting velocity. The peak offset is then a
        // fixed fraction of the argument whatever W is, and that fraction depends only on Z.
        vx += yaw * W * amp;
        vy += pitch * W * amp;
        vz += roll * W * amp;
    }

    /** Kicks the FOV spring (positive = wider), scaled by the shake setting. */
    public static void punch(float amount) {
        fv += amount * FW * Shake.scale;
    }

    /** Per-frame: integrates the springs in fixed substeps (stable at any FPS), runs the aim
     *  assist and eases the FOV. Call once per rendered frame. */
    public static void frame() {
        // Clamp the shake setting into the shared scale (0..1.5).
        Shake.scale = (float) class_3532.method_15350(CustomCobbleBattle.config.camera_shake, 0.0, 1.5);

        long now = System.nanoTime();
        // The first frame assumes 16 ms. Gaps longer than 100 ms (a pause or a hitch) are capped,
        // so the springs never take one huge step.
        float dt = lastNanos == 0 ? 0.016f : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        // Fixed 8ms substeps so the stiff springs stay stable at low FPS.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.008f));
        float h = dt / steps;
        for (int i = 0; i < steps; i++) {
            // The velocity is updated before the position, and the position then uses the new
            // velocity (semi-implicit Euler). Swapping the two halves makes these stiff springs
            // gain energy and diverge.
            vx += (-W * W * kx - 2f * Z * W * vx) * h; kx += vx * h;
            vy += (-W * W * ky - 2f * Z * W * vy) * h; ky += vy * h;
            vz += (-W * W * kz - 2f * Z * W * vz) * h; kz += vz * h;
            fv += (-FW * FW * fp - 2f * FZ * FW * fv) * h; fp += fv * h;
        }
        // Aim assist; a failure here must never break the frame.
        try { assist(dt); } catch (Throwable ignored) {}

        // FOV eases to the speed-line buff (snappy in, gradual out).
        float want = speedLeft() > 0 ? 0.075f : 0f;
        // The FOV widens at rate 10 per second and returns at rate 4. k is capped at 1 so a long
        // frame cannot overshoot.
        float k = Math.min(1f, dt * (want > fovBase ? 10f : 4f));
        fovBase += (want - fovBase) * k;

        // Settle to exact zero so the vanilla path comes back untouched.
        if (Math.abs(kx) + Math.abs(ky) + Math.abs(kz) + Math.abs(vx) + Math.abs(vy) + Math.abs(vz) < 0.001f) { kx = ky = kz = vx = vy = vz = 0f; }
    }

    /** Camera offsets {yaw, pitch, roll}: Shake's offsets plus the clamped springs and the
     *  shot's roll. Returns Shake's result unchanged (possibly null) when the springs rest. */
    public static float[] offsets(float tickDelta) {
        float[] shake = Shake.offsets(tickDelta);
        float roll = Ctrl.active() ? CamRig.shotRoll() : 0f; // the shot's canted roll
        if (kx == 0f && ky == 0f && kz == 0f && roll == 0f) return shake;
        // Stacked kicks are clamped to ±7 per axis. The shot roll is added after the clamp, so it
        // is never limited.
        final float LIM = 7f;
        float[] spring = { class_3532.method_15363(kx, -LIM, LIM),
                class_3532.method_15363(ky, -LIM, LIM),
                class_3532.method_15363(kz, -LIM, LIM) + roll };
        if (shake == null) return spring;
        return new float[] { shake[0] + spring[0], shake[1] + spring[1], shake[2] + spring[2] };
    }

    /** FOV multiplier: speed-line widening plus the clamped punch, scaled by the FOV effects
     *  setting, times the shot's lens. */
    public static float fovMul() {
        if (!Ctrl.active()) return 1f;
        // The punch is clamped to ±0.12. Example: with speed lines 0.075 + 0.12 gives 1.195 at
        // full FOV effects, before the lens.
        float punched = fovBase + class_3532.method_15363(fp, -0.12f, 0.12f);
        return (1f + punched * fovEffects()) * CamRig.shotFov();
    }

    /** Vanilla screen effect scale; 1 if it can't be read. */
    private static float screenEffects() {
        // Any failure reading the option, including an unexpected value type, falls back to 1.
        try { return class_310.method_1551().field_1690.method_42453().method_41753().floatValue(); }
        catch (Throwable ignored) { return 1f; }
    }

    /** Vanilla FOV effect scale; 1 if it can't be read. */
    private static float fovEffects() {
        try { return class_310.method_1551().field_1690.method_42454().method_41753().floatValue(); }
        catch (Throwable ignored) { return 1f; }
    }

    // === battle juice: reactions, banners, overlays ===

    @Environment(EnvType.CLIENT)
    private record Banner(String text, String sub, int hex, boolean big, long t0) {}
    private static final ArrayDeque<Banner> Q = new ArrayDeque<>();
    private static float hurtPower;
    private static final Random RND = new Random();
    private static long lastHitSfx; // hit confirm throttle (client ticks)
    private static Banner cur;
    private static long hurtAt, speedUntil, speedFrom, hitConfirmAt, myFaintAt;

    /** The local battler fainted within the last four seconds. */
    public static boolean faintedRecently() { return System.currentTimeMillis() - myFaintAt < 4000; }
    /** World yaw a hit came from, and when. */
    @Environment(EnvType.CLIENT)
    private record Arc(float yaw, long at) {}
    private static final List<Arc> ARCS = new ArrayList<>();
    /** Battle entities already greeted this fight. */
    private static final Set<Integer> GREETED = new HashSet<>();
    private static int chainStage;
    private static long chainAt, chainUntilMs, chainTotalMs, chainSeenAt, chainPressedAt;
    /** Time of the last hit confirm. */
    public static long hitConfirmAt() { return hitConfirmAt; }
    /** Last hit YOU took: the hurt overlay reacts on this clock. */
    public static long hurtAt() { return hurtAt; }
    /** Extends the speed-line window; it never shortens. */
    private static void speed(long ms) { long now = System.currentTimeMillis(); if (speedUntil < now) speedFrom = now; speedUntil = Math.max(speedUntil, now + ms); }
    /** Speed lines only, no shake; ignored outside battle control. */
    public static void rush(long ms) { if (Ctrl.active()) speed(ms); }
    private static int chainFor = -1, followId = -1;
    private static long followUntil;
    private static int comboHits; private static long comboAt, comboPopAt;

    /** The chain prompt: stage 1-3, window length, and the foe to chase. stage 0 closes it. */
    public static void chain(int stage, int ticks, int target) {
        long now = System.currentTimeMillis();
        if (stage != chainStage) chainAt = now; // pop-in restarts
        boolean popNow = stage != 0 && stage != chainStage;
        chainStage = stage;
        // Ticks are 50 ms each, and a zero or negative count still gives a 50 ms window.
        chainTotalMs = Math.max(1, ticks) * 50L;
        chainUntilMs = stage == 0 ? 0 : now + chainTotalMs;
        // Closing with stage 0 keeps chainFor, so chainTarget() still reports the foe for 4 s
        // after the last open.
        if (stage != 0) { chainFor = target; chainSeenAt = now; }
        if (popNow) Sfx.ui("ui_lock", 0.30f, 1.4f + stage * 0.18f); // the prompt pops IN
    }
    public static boolean chainOpen() { return Ctrl.active() && chainStage != 0 && System.currentTimeMillis() < chainUntilMs; }
    public static int chainTarget() { return System.currentTimeMillis() - chainSeenAt < 4000 ? chainFor : -1; }
    public static void chainPressed() { chainPressedAt = System.currentTimeMillis(); }
    /** The aim assist follows this entity for a few ticks. */
    public static void follow(int ec, int ticks) { followId = ec; followUntil = System.currentTimeMillis() + ticks * 50L; }
    /** Keeps a running combo alive and re-pops its counter. */
    public static void crashed(int ec) {
        long now = System.currentTimeMillis();
        // This only refreshes a combo that is still alive; it never adds a hit.
        if (comboHits > 0 && now - comboAt <= 3000) { comboAt = now; comboPopAt = now; } // the chain keeps counting
    }
    /** One of your hits landed: count it in the combo. */
    private static void comboHit() {
        long now = System.currentTimeMillis();
        // A combo older than 3 s starts over from 1.
        if (now - comboAt > 3000) comboHits = 0;
        comboHits++; comboAt = now; comboPopAt = now;
    }

    private static long speedLeft() { return speedUntil - System.currentTimeMillis(); }

    /** Does this move id hurt its target? Generic tags ("~g:style:kind...") hurt unless their
     *  kind is 2; other "~" tags never do; real moves do when they have power. */
    private static boolean harms(String move) {
        // "~g:a:2" splits into ["~g", "a", "2"] and does not harm. A tag with no kind field
        // ("~g:a") does not harm either.
        if (move.startsWith("~g:")) {
            String[] q = move.split(":");
            return q.length > 2 && !q[2].equals(String.valueOf(2));
        }
        if (move.startsWith("~")) return false;
        Move m = MoveBook.get(move);
        return m != null && m.power > 0;
    }

    /** One fx pulse: cast kicks and speed lines, hit confirms, impact shakes and damage arcs. */
    public static void fx(Packets.FxS2C p) { if (Ctrl.active()) onFx(p); }
    private static void onFx(Packets.FxS2C p) {
        class_310 c = class_310.method_1551();
        // Pulses that arrive before a world is loaded are dropped.
        if (c.field_1687 == null) return;
        int me = Ctrl.entity;
        String mv = p.move();
        long now = System.currentTimeMillis();
        // A harmful move starting on you raises the dodge warning.
        if (p.phase() == 0 && p.target() == me && p.caster() != me && mv != null && harms(mv)) incoming(p.dur());
        if ("~faint".equals(mv)) { fainted(p.caster()); return; }
        // Your own dodge: a short rush and a roll to a random side.
        if ("~dodge".equals(mv)) {
            if (p.caster() == me) { speed(260); kick(0f, 0f, (RND.nextBoolean() ? 1 : -1) * 0.45f); }
            return;
        }
        if (mv.startsWith("~") && !mv.startsWith("~g:")) return; // other tagged events have no feel here
        Move m = mv.startsWith("~g:") ? null : MoveBook.get(mv);
        // Generic tags have no Move, so they count as power 60 and take their category from the
        // tag.
        int power = m != null ? m.power : 60;
        int cat = m != null ? m.cat : genericCat(mv);
        // Your cast: movement shapes bring speed lines, other non-status moves a recoil kick.
        if (p.phase() == 1 && p.caster() == me) {
            Move.Shape shape = m != null ? m.shape : null;
            if (shape == Move.Shape.DASH || shape == Move.Shape.LEAP || shape == Move.Shape.WAVE
                    || shape == Move.Shape.SWITCH || shape == Move.Shape.RUSH) {
                speed(class_3532.method_15340(p.dur(), 6, 30) * 50L);
                kick(0, -0.6f, 0);
            } else if (cat != 2 && (p.cast() <= 0 || firstImpact(p.cast(), -7))) {
                kick(0, -0.35f - power / 400f, 0); // recoil kick, once per cast
            }
        }
        // Phase 8 on your own cast cuts its speed lines.
        if (p.phase() == 8 && p.caster() == me) speedUntil = Math.min(speedUntil, now);
        if (p.phase() != 2) return;
        int flags = p.flags();
        // Any of the bits 0x08, 0x20 or 0x40, or a negative target, means the hit did not connect.
        boolean connected = (flags & 0x68) == 0 && p.target() >= 0;
        if (!connected || cat == 2) return; // misses and status moves leave no impact feel
        if (p.caster() == me && p.target() != me) comboHit();
        // Hit confirm sound for your own hits, at most once every 2 ticks.
        if (p.caster() == me && p.target() != me && Ctrl.ticks - lastHitSfx >= 2) {
            lastHitSfx = Ctrl.ticks;
            boolean big = (flags & 1) != 0; // crit: higher pitch and more gain
            // A crit plays a fixed 1.55 pitch. A normal hit plays 1.25 with ±0.04 of random
            // jitter.
            Sfx.ui("hit_confirm", big ? 0.60f : 0.45f, big ? 1.55f : 1.25f + (RND.nextFloat() - 0.5f) * 0.08f);
            hitConfirmAt = now;
        }
        // Flag 0x10 silences the hurt sound.
        if (p.target() == me && (flags & 0x10) == 0) {
            Sfx.ui("hurt_me", 0.40f, 1.30f);
        }
        // A cast with several impacts shakes only on its first one.
        if (p.cast() > 0 && !firstImpact(p.cast(), p.caster() == me ? -1 : p.target())) return;
        // Strength comes from power / 90, clamped to 0.35..1.5. Example: power 90 gives 1.0, and
        // power 200 clamps to 1.5. Flag 1 multiplies by 1.45 and flag 2 by 1.25, so the top is
        // about 2.72.
        float str = class_3532.method_15363(power / 90f, 0.35f, 1.5f) * ((flags & 1) != 0 ? 1.45f : 1f) * ((flags & 2) != 0 ? 1.25f : 1f);
        if (p.caster() == me && p.target() != me) {
            hitConfirmAt = now;
            kick((RND.nextFloat() - 0.5f) * 0.8f * str, -0.7f * str, (RND.nextFloat() - 0.5f) * 1.2f * str);
            punch(-0.022f * str); // narrower pop while you land a hit
        } else if (p.target() == me) {
            class_1297 myMob = c.field_1687.method_8469(me); class_1297 atk = c.field_1687.method_8469(p.caster());
            if (myMob != null && atk != null) {
                class_243 d = atk.method_19538().method_1020(myMob.method_19538());
                // In degrees, atan2(-dx, dz) follows Minecraft's yaw convention, so the result is
                // directly comparable with the player's yaw.
                float arc = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
                ARCS.add(new Arc(arc, now));
                // Only the four most recent damage arcs are kept.
                if (ARCS.size() > 4) ARCS.remove(0);
                // Wrapped to -180..180 relative to where you face. Its sign picks the side the
                // flinch rolls towards.
                float relv = class_3532.method_15393(arc - c.field_1724.method_36454());
                kick(-Math.signum(relv) * 1.1f * str, 0.9f * str, Math.signum(relv) * 1.4f * str);
            } else {
                kick(0, 0.9f * str, 0); // attacker not loaded: a plain flinch
            }
            punch(0.018f * str);
        }
    }

    /** (cast, who) pairs that have already had their impact. */
    private static final ArrayDeque<Long> SEEN = new ArrayDeque<>();
    /** True the first time a (cast, who) pair is seen; the last 96 pairs are remembered. */
    public static boolean firstImpact(int cast, int who) {
        // The cast goes in the high 32 bits and who in the low 32. The mask stops a negative who
        // such as -1 from sign-extending over the cast bits.
        long k = ((long) cast << 32) ^ (who & 0xffffffffL);
        if (SEEN.contains(k)) return false;
        // Pairs are evicted first in, first out once more than 96 are held, so a very old cast can
        // count as first again.
        SEEN.add(k); if (SEEN.size() > 96) SEEN.poll();
        return true;
    }

    public static int genericCat(String move) {
        // generic tags carry their kind as the third field: ~g:style:kind -> kind
        if (move != null && move.startsWith("~g:")) {
            String[] q = move.split(":");
            // A missing kind gives 1. A non-numeric kind falls through to the 1 below.
            try { return q.length > 2 ? Integer.parseInt(q[2]) : 1; } catch (NumberFormatException ignored) {}
        }
        return 1;
    }

    /** Damage to your own battler drives the hurt vignette; hits flagged 0x4000 are ignored. */
    public static void hit(Packets.HitS2C p) {
        if (!Ctrl.active() || p.entity() != Ctrl.entity) return;
        if (p.amount() <= 0) return;
        if ((p.flags() & 0x4000) != 0) return;
        hurtAt = System.currentTimeMillis();
        // Damage as a share of max HP, times 3.5, clamped to 0.35..1. Example: 10 of 100 HP gives
        // 0.35, 20 of 100 gives 0.7, and about 29% or more gives 1. Math.max guards a zero max HP.
        hurtPower = class_3532.method_15363((float) p.amount() / Math.max(1, p.maxHp()) * 3.5f, 0.35f, 1.0f);
    }

    /** ~faint: your own is recorded; a foe you locked or last hit gives a small kick. */
    private static void fainted(int ent) {
        class_310 c = class_310.method_1551();
        class_1297 ge = c.field_1687.method_8469(ent);
        String fe = ge != null ? ge.method_5476().getString() : (ent == Ctrl.entity && Ctrl.state != null) ? Ctrl.state.name() : WorldHud.bar(ent) != null ? WorldHud.bar(ent).name.split("\\n")[0] : "The foe";
        if (ent == Ctrl.entity) { myFaintAt = System.currentTimeMillis(); return; }
        // Only a foe you had locked or last hit gets the KO kick.
        boolean mine = ent == Ctrl.lock || ent == WorldHud.lastHit();
        if (!mine) return; // other fighters' KOs are not ours
        // any other engaged, standing foe within 32 blocks
        boolean more = false;
        class_1297 p = Ctrl.mob();
        for (int fid : WorldHud.ids()) { if (fid == ent || fid == Ctrl.entity) continue;
            WorldHud.Bar b = WorldHud.bar(fid); class_1297 fo = c.field_1687.method_8469(fid);
            if (b != null && fo != null && (b.status & 0x800) != 0 && (b.status & 0x200) == 0 && b.hp > 0 && (p == null || p.method_5739(fo) < 32.0f)) more = true;
        }
        kick(0, -0.5f, 0);
    }

    /** An engaged battle entity within 26 blocks is greeted once per fight. */
    public static void engaged(int ent, int status) {
        if (!Ctrl.active() || ent == Ctrl.entity || (status & 0x800) == 0 || GREETED.contains(ent)) return;
        if ((status & 0x200) != 0) return; // already fainted
        class_310 c = class_310.method_1551();
        class_1297 en = c.field_1687 == null ? null : c.field_1687.method_8469(ent); class_1297 p = Ctrl.mob();
        // The entity is not added to GREETED here, so a later call from within range can still
        // greet it.
        if (en == null || p == null || p.method_5739(en) > 26.0f) return; // out of range: greeted by a later call
        GREETED.add(ent);
        String name = en.method_5476().getString();
        boolean wild = (status & 0x2000) != 0;
    }

    public static void started(String name, int hex) {
        // A new battle forgets greetings and stale damage arcs.
        GREETED.clear(); ARCS.clear();
        banner("Go, " + name + "!", null, hex, true);
    }

    /** No send-back banner when the battler fainted. */
    public static void ended(String name, boolean fainted) {
        if (!fainted) banner("Come back, " + name + "!", null, 0x7FB2FF, true);
        // Zeroing the end time puts it far in the past, so the speed lines vanish with no fade.
        speedUntil = 0;
    }

    // === the aim assist ===
    /** The aim we last wrote; a difference from it means the mouse moved. */
    private static float setYaw = Float.NaN, setPitch = Float.NaN;
    private static long mouseAt;

    public static void tick(class_310 mc) {
        // Forgetting the last written aim means the first assisted frame after a pause is not read
        // as a mouse move.
        if (mc.field_1724 == null || !Ctrl.active()) { setYaw = setPitch = Float.NaN; }
    }

    /** Eases the aim towards the locked (or followed) target once the mouse has been idle for 500 ms. */
    private static void assist(float dt) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null || !Ctrl.active() || mc.field_1755 != null) {
            setYaw = setPitch = Float.NaN;
            return;
        }
        float yaw = mc.field_1724.method_36454();
        float pitch = mc.field_1724.method_36455();
        long now = System.currentTimeMillis();
        // Any change of more than 0.25° that this code did not write counts as mouse input. Yaw is
        // wrapped so crossing ±180 is not mistaken for movement.
        if (!Float.isNaN(setYaw)
                && (Math.abs(class_3532.method_15393(yaw - setYaw)) > 0.25f || Math.abs(pitch - setPitch) > 0.25f)) {
            mouseAt = now;
        }
        setYaw = yaw;
        setPitch = pitch;
        // A lock wins over a follow, and a follow only lasts until followUntil.
        int id = Ctrl.lock >= 0 ? Ctrl.lock : now < followUntil ? followId : -1;
        if (id < 0 || now - mouseAt < 500) return;
        class_1297 t = mc.field_1687.method_8469(id);
        if (t == null) return;
        class_243 cam = CamRig.aimPos(mc.field_1773.method_19418());
        class_243 d = t.method_19538().method_1031(0.0, t.method_17682() * 0.5, 0.0).method_1020(cam);
        double flat = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        if (flat < 0.5) return; // too close to aim at
        boolean flying = ComboFx.flying(id);
        // This exponential ease is frame-rate independent. Example: at 16 ms and rate 3.5, k is
        // about 0.054 of the remaining angle per frame.
        float k = 1f - (float) Math.exp(-dt * (flying ? 8.0 : 3.5));
        float dy = class_3532.method_15393((float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350)) - yaw) * k;
        // Aims 4° below the target's middle; positive pitch looks down. Pitch is clamped to
        // -10..40, or -55..40 when the target is flying.
        float wantP = class_3532.method_15363((float) Math.toDegrees(Math.atan2(-d.field_1351, flat)) + 4f,
                flying ? -55f : -10f, 40f);
        float dp = (wantP - pitch) * k * 0.6f;
        if (Math.abs(dy) > 0.002f) {
            mc.field_1724.method_36456(yaw + dy);
            // The previous-frame yaw moves by the same amount, so render interpolation does not
            // sweep across the correction.
            mc.field_1724.field_5982 += dy;
        }
        if (Math.abs(dp) > 0.002f) {
            mc.field_1724.method_36457(pitch + dp);
            mc.field_1724.field_6004 += dp;
        }
        // Store what was actually set, so next frame's comparison sees only mouse input.
        setYaw = mc.field_1724.method_36454();
        setPitch = mc.field_1724.method_36455();
    }

    // === banners and HUD ===
    private static long dangerAt;
    private static int dangerMs;
    private static int itemCount;

    /** Big banners replace everything; small ones queue up (at most 3 waiting). */
    public static void banner(String title, String sub, int color, boolean big) {
        long now = System.currentTimeMillis();
        Banner b = new Banner(title, sub, color, big, now);
        // A big banner drops the queue and shows at once. Small banners beyond three waiting are
        // discarded.
        if (big) { Q.clear(); cur = b; }
        else if (cur == null) cur = b;
        else if (Q.size() < 3) Q.add(b);
    }

    public static boolean hasBanner() { return cur != null; }

    public static void clear() {
        Q.clear(); cur = null;
        ARCS.clear(); GREETED.clear(); SEEN.clear();
        speedUntil = 0;
        setYaw = setPitch = Float.NaN;
        fovBase = 0f; fv = 0f; fp = 0f;
        kx = ky = kz = vx = vy = vz = 0f;
        chainStage = 0; followId = -1; chainFor = -1;
        followUntil = 0; chainUntilMs = 0;
        comboHits = 0;
    }

    /** Under-HUD layer: cinematic bars, speed lines, hurt/low-HP vignette and damage arcs. */
    public static void under(float w, float h, float hpFrac, float pt) {
        long now = System.currentTimeMillis();
        float shot = CamRig.shotKind() == 1 ? CamRig.shotWeight() : 0f;
        if (shot > 0.01f) {
            float bar = h * 0.085f * shot;
            Ui.rect(0f, 0f, w, bar, 0xff000000);
            Ui.rect(0f, h - bar, w, bar, 0xff000000);
        }
        long sl = speedLeft();
        // Lines fade in over 120 ms from speedFrom and out over the 220 ms after the window ends.
        // Example: 110 ms past the end gives alpha 0.5.
        if (sl > -220) {
            float a = Math.min((now - speedFrom) / 120f, sl > 0 ? 1f : 1f + sl / 220f);
            a = class_3532.method_15363(a, 0f, 1f);
            float size = Math.max(w, h) * 1.35f;
            // The lines turn 47° per client tick.
            float rot = Ctrl.ticks * 47L % 360L;
            Ui.spriteRot("speedlines", w / 2f, h / 2f, size, size, rot, Ui.a(0xFFFFFF, 0.22f * a));
        }
        // The hurt flash decays linearly over 450 ms from hurtAt, scaled by the last hurtPower.
        float hurt = Math.max(0f, 1f - (now - hurtAt) / 450f) * hurtPower;
        // The low-HP pulse runs only between 0 and 20% HP, so a fainted battler at 0 shows none.
        float low = hpFrac > 0f && hpFrac < 0.2f ? 0.1f + 0.06f * (float) Math.sin((Ctrl.ticks + pt) * 0.3) : 0f;
        float v = Math.max(hurt * 0.38f, low);
        if (v > 0.01f) {
            Ui.sprite("vignette", -4f, -4f, w + 8f, h + 8f, Ui.a(12852252, v));
        }
        if (!ARCS.isEmpty()) {
            class_310 mc = class_310.method_1551();
            float camYaw = mc.field_1724 != null ? mc.field_1724.method_36454() : mc.field_1773.method_19418().method_19330();
            float size = Math.min(w, h) * 0.78f;
            // Arcs older than 1100 ms are pruned before drawing.
            ARCS.removeIf(arc -> now - arc.at() > 1100);
            for (Arc a : ARCS) {
                float t = (now - a.at()) / 1100f;
                // Alpha rises over the first 110 ms (10% of the 1100 ms life) and falls over the
                // rest.
                float al = t < 0.1f ? t / 0.1f : 1f - (t - 0.1f) / 0.9f;
                float rel = class_3532.method_15393(a.yaw() - camYaw);
                Ui.spriteRot("hitarc", w / 2f, h / 2f, size, size, rel, Ui.a(16726832, 0.9f * al));
            }
        }
    }

    public static void combat(float w, float h, float pt) {
        long now = System.currentTimeMillis();
        chargeMeter(w, h, pt);
        chainPrompt(w, h, now, pt);
        hitCounter(w, h, now);
        danger(w, h, now);
        itemChip(w, h, now);
    }

    /** A harmful move is coming at you: starts the dodge warning unless one is still showing. */
    public static void incoming(int ticks) {
        long now = System.currentTimeMillis();
        // Warnings shorter than 5 ticks are ignored. A new one starts only within the last 150 ms
        // of the current one, or after it ends.
        if (ticks >= 5 && now >= dangerAt + dangerMs - 150) {
            dangerAt = now;
            dangerMs = ticks * 50;
            Sfx.ui("ui_lock", 0.55f, 1.7f);
        }
    }

    private static void danger(float w, float h, long now) {
        if (dangerMs <= 0) return;
        // f runs 0..1 over the warning and lingers to 1.15. Alpha fades in over the first sixth
        // and out over the extra 0.15.
        float f = (float) (now - dangerAt) / dangerMs;
        if (f >= 1.15f) { dangerMs = 0; return; }
        float k = class_3532.method_15363(f, 0f, 1f);
        float r = 34f - 24f * k;
        float a = f < 1f ? Math.min(1f, f * 6f) : Math.max(0f, 1f - (f - 1f) / 0.15f);
        int col = f > 0.7f ? 16726832 : 16751165;
        Ui.alpha = a;
        if (f > 0.45f) {
            Ui.textCenter("DODGE", w / 2f, h / 2f + 14f, 3.2f, 0xff000000 | col, true, -1879048192);
        }
        Ui.alpha = 1f;
    }

    private static long itemSeenAt = -100L;
    private static long itemUsedAt;
    private static long combatAt = -1000L;

    /** Recounts battle items every 10 ticks; a drop in count starts the item cooldown. */
    private static void itemChip(float w, float h, long now) {
        if (!CustomCobbleBattle.config.battle_items) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // itemSeenAt starts at -100, so the first call counts at once. After that, items are
        // recounted every 10 ticks.
        if (Ctrl.ticks - itemSeenAt >= 10) {
            int n = Items.count(mc.field_1724.method_31548());
            // Only a drop in count starts the cooldown; picking items up never does.
            if (n < itemCount) itemUsedAt = now;
            itemCount = n;
            itemSeenAt = Ctrl.ticks;
        }
        // This stamps the last HUD draw that healCount() checks against.
        combatAt = now;
    }

    /** Battle items on hand, 0 when the combat HUD hasn't drawn in the last 300 ms. */
    public static int healCount() {
        if (!CustomCobbleBattle.config.battle_items) return 0;
        return System.currentTimeMillis() - combatAt > 300 ? 0 : itemCount;
    }

    /** Remaining item cooldown as a fraction 0..1. */
    public static float healWait() {
        float total = CustomCobbleBattle.config.item_cooldown_seconds * 1000f;
        return total <= 0f ? 0f
                : class_3532.method_15363((total - (System.currentTimeMillis() - itemUsedAt)) / total, 0f, 1f);
    }

    public static int healWaitSeconds() {
        float total = CustomCobbleBattle.config.item_cooldown_seconds * 1000f;
        // Rounds up. Example: 1200 ms left shows 2 seconds.
        return (int) Math.ceil(Math.max(0f, total - (System.currentTimeMillis() - itemUsedAt)) / 1000f);
    }

    /** Name of the heal key, falling back to the vanilla key when it's unbound. */
    public static String healKey() {
        class_310 mc = class_310.method_1551();
        return Ctrl.healKey != null && !Ctrl.healKey.method_1415() ? Ctrl.keyName(Ctrl.healKey, "F")
                : Ctrl.keyName(mc.field_1690.field_1831, "F");
    }

    /** Charge bar under the crosshair while a chargeable move is held. */
    private static void chargeMeter(float w, float h, float pt) {
        int slot = Ctrl.heldSlot;
        // Only slots 0..3 exist; any other value means nothing is held.
        Ctrl.Slot sl = slot >= 0 && slot < 4 ? Ctrl.slots[slot] : null;
        if (sl == null || sl.hold() <= 0) return;
        float t = Ctrl.ticks - Ctrl.holdFrom + pt;
        // The bar fills only after the windup. Example: windup 5, hold 20, t = 15 gives 0.5.
        float f = class_3532.method_15363((t - sl.windup()) / Math.max(1, sl.hold()), 0f, 1f);
        int col = Ui.typeColor(sl.type());
        boolean full = f >= 1f;
        float beat = full ? 0.6f + 0.4f * (float) Math.sin((Ctrl.ticks + pt) * 0.8) : 0f;
        float bw = 72f;
        float bh = 5.5f;
        float x = w / 2f - bw / 2f;
        float y = h / 2f + 14f;
        // The meter fades in over its first three ticks.
        Ui.alpha = Ui.ease(t / 3f);
        if (full) Ui.pill("pill_glow", x - 9f, y - 9f, bw + 18f, bh + 18f, Ui.a(col, 0.55f * beat));
        Ui.pill("pill_flat", x - 1f, y - 1f, bw + 2f, bh + 2f, -804977144);
        if (f > 0f) {
            Ui.pill("pill", x, y, Math.max(bh, bw * f), bh, 0xff000000 | Ui.shade(col, 1.15f),
                    0xff000000 | Ui.shade(col, 0.8f));
        }
        if (full) Ui.pill("pill_flat", x, y, bw, bh, Ui.a(0xFFFFFF, 0.4f * beat));
        Ui.pill("pill_line", x - 1f, y - 1f, bw + 2f, bh + 2f, full ? -1 : 1442840575);
        String text = full ? "MAX CHARGE!  Release"
                : t < sl.windup() ? sl.name() : (int) (f * 100f) + " %  \u00b7  " + sl.name();
        Ui.textCenter(text, w / 2f, y + bh + 3f, 4.2f, full ? -1 : -419430401, true, -1879048192);
        Ui.alpha = 1f;
    }

    /** The chain prompt: label, key cap, time-left bar and a hint line. */
    private static void chainPrompt(float w, float h, long now, float pt) {
        if (!chainOpen()) return;
        String label = chainStage == 1 ? "LAUNCH!" : chainStage == 2 ? "CHASE!" : "SLAM!";
        int col = chainStage == 1 ? 16766282 : chainStage == 2 ? 7132927 : 16734781;
        // The prompt pops in over 110 ms. A press shrinks it by up to 10% for 140 ms.
        float in = Ui.ease((now - chainAt) / 110f);
        float press = Math.max(0f, 1f - (now - chainPressedAt) / 140f);
        float beat = 1f + 0.05f * (float) Math.sin((Ctrl.ticks + pt) * 0.9);
        float ts = 6.2f;
        float kw = 11f;
        float bh = 15f;
        float tw = Ui.width(label, ts, true);
        float bw = 4f + kw + 4f + tw + 8f;
        float cx = w / 2f;
        float cy = h / 2f + 42f;
        float sc = (0.7f + 0.3f * in) * beat * (1f - 0.1f * press);
        float x = cx - bw / 2f;
        float y = cy - bh / 2f;
        // The matrix pop and alpha reset are in finally, so a throw while drawing never leaves the
        // pose stack unbalanced.
        Ui.g().method_51448().method_22903();
        try {
            Ui.g().method_51448().method_46416(cx, cy, 0f);
            Ui.g().method_51448().method_22905(sc, sc, 1f);
            Ui.g().method_51448().method_46416(-cx, -cy, 0f);
            Ui.alpha = in;
            Ui.pill("pill_glow", x - 10f, y - 10f, bw + 20f, bh + 20f, Ui.a(col, 0.5f));
            Ui.pill("pill_flat", x + 0.5f, y + 1.5f, bw, bh, 1879048192);
            Ui.pill("pill_flat", x, y, bw, bh, -233367006, -233959402);
            Ui.pill("pill_line", x, y, bw, bh, 0xff000000 | col);
            Ui.panel("panel", x + 4f, y + bh / 2f - 5f, kw, 10f, 3f, -13025201, -13880768);
            Ui.text("F", x + 4f + kw / 2f - Ui.width("F", 5f, true) / 2f, y + bh / 2f - 2.5f, 5f, -1, true);
            Ui.text(label, x + 4f + kw + 4f, y + bh / 2f - ts / 2f - 0.3f, ts, 0xff000000 | col, true);
            // The time-left bar is the remaining share of the window. Math.max guards a zero
            // total.
            float left = class_3532.method_15363((float) (chainUntilMs - now) / Math.max(1L, chainTotalMs), 0f, 1f);
            if (left > 0.02f) {
                Ui.pill("pill_flat", x + 6f, y + bh - 2.6f, Math.max(1.6f, (bw - 12f) * left), 1.6f, 0xff000000 | col);
            }
            boolean clicks = CustomCobbleBattle.config.basic_attacks;
            String hint = !clicks ? "or left click"
                    : chainStage == 1 ? "or the 3rd click"
                    : chainStage == 2 ? "or click: jump and strike"
                    : "click: another hit  \u00b7  1-4: finish with a move";
            Ui.textCenter(hint, cx, y + bh + 2.5f, 3.4f, -1325400065, false, 1879048192);
        } finally {
            Ui.g().method_51448().method_22909();
            Ui.alpha = 1f;
        }
    }

    /** Combo counter from the second hit on; fades out over the last 600 ms of its 3 s life. */
    private static void hitCounter(float w, float h, long now) {
        if (comboHits < 2) return;
        float age = now - comboAt;
        // The counter clears itself after 3 s without a hit.
        if (age > 3000f) { comboHits = 0; return; }
        float fade = age > 2400f ? 1f - (age - 2400f) / 600f : 1f;
        float pop = Math.max(0f, 1f - (now - comboPopAt) / 160f);
        float cx = w - 62f;
        float cy = h * 0.36f;
        String n = String.valueOf(comboHits);
        float ns = 15f * (1f + 0.25f * pop);
        int col = comboHits >= 8 ? 16734781 : comboHits >= 5 ? 16756768 : 16769658;
        Ui.alpha = fade;
        Ui.text(n, cx - Ui.width(n, ns, true), cy - ns / 2f, ns, 0xff000000 | col, true, -1073741824);
        Ui.text("GOLPES", cx + 3f, cy - 2.6f, 5.2f, -1, true, -1073741824);
        Ui.alpha = 1f;
    }

    /** Over-HUD layer: the current banner sliding in and out, then the next queued one. */
    public static void over(float w, float h) {
        long now = System.currentTimeMillis();
        if (cur != null) {
            long life = cur.big() ? 2300 : 1900;
            if (now - cur.t0() > life) {
                // An expired banner gives way to the next queued one, which is restamped so it
                // gets its full life.
                cur = Q.poll();
                // a queued banner starts its own clock when it is shown
                if (cur != null) cur = new Banner(cur.text(), cur.sub(), cur.hex(), cur.big(), now);
            }
        }
        if (cur == null) return;
        Banner b = cur;
        long life = b.big() ? 2300 : 1900;
        float age = now - b.t0();
        float in = Ui.ease(age / 260f);
        // The slide-out takes the last 320 ms of a banner's life.
        float out = age > life - 320 ? Ui.ease((age - (life - 320)) / 320f) : 0f;
        float ts = b.big() ? 8.6f : 5.6f;
        float ss = 4.4f;
        float tw = Ui.width(b.text(), ts, true);
        float bw = Math.max(tw + (b.big() ? 90 : 60), b.big() ? 230f : 160f);
        float bh = b.big() ? b.sub() != null ? 32 : 24 : 16f;
        float cy = b.big() ? h * 0.3f : 34f;
        // The banner enters from the left by 60% of the screen width and leaves to the right.
        float x = w / 2f - bw / 2f + (1f - in) * -w * 0.6f + out * w * 0.6f;
        float y = cy - bh / 2f;
        float sk = bh * 0.35f;
        float a = Math.min(in, 1f - out);
        Ui.alpha = a;
        Ui.skew("band", x + 2f, y + 3f, bw, bh, sk, 1879048192, 1879048192);
        Ui.skew("band", x, y, bw, bh, sk, -267052766, -267645421);
        Ui.skew("band", x + 10f, y + bh - 2.2f, bw - 20f, 2.2f, 0.8f, 0xff000000 | b.hex(),
                0xff000000 | Ui.shade(b.hex(), 0.85f));
        float slide = (1f - in) * -w * 0.6f + out * w * 0.6f;
        float tx = w / 2f - tw / 2f + slide;
        Ui.text(b.text(), tx, y + (b.sub() != null ? 6f : bh / 2f - ts / 2f - 0.4f), ts, -1, true);
        if (b.sub() != null) {
            Ui.textCenter(b.sub(), w / 2f + slide, y + 6f + ts + 5f, ss, -4669751, false, 0);
        }
        float chx = w / 2f - tw / 2f - 16f + slide;
        float cs = b.big() ? 8f : 6f;
        Ui.skewRect(chx, y + bh / 2f - cs / 2f, 4f, cs, cs * 0.35f, 0xff000000 | b.hex(),
                0xff000000 | Ui.shade(b.hex(), 0.8f));
        Ui.skewRect(w / 2f + tw / 2f + 11f + slide, y + bh / 2f - cs / 2f, 4f, cs, cs * 0.35f,
                0xff000000 | b.hex(), 0xff000000 | Ui.shade(b.hex(), 0.8f));
        Ui.alpha = 1f;
    }
}

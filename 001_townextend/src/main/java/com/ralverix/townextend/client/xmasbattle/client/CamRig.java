package com.ralverix.townextend.client.xmasbattle.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

// Lock-on boom camera for the battle, plus short cinematic shots blended on
// top of it with smooth weights instead of hard switches.
@Environment(EnvType.CLIENT)
public final class CamRig {
    /**
     * All state is static and shared by every caller. reset() returns it to its start values.
     */
    private CamRig() {
    }

    // Camera pose: position, yaw and pitch.
    @Environment(EnvType.CLIENT)
    public record View(net.minecraft.class_243 pos, float yaw, float pitch) {
    }

    /**
     * -1 means there is no boom length yet, so the next compute() takes the allowed length at once
     * instead of easing toward it.
     */
    private static float dist = -1;
    private static net.minecraft.class_243 lastBase = net.minecraft.class_243.field_1353;
    private static float speedS = 0; // smoothed horizontal speed b/s
    /**
     * 0 marks the first frame, which then assumes a 16 ms step.
     */
    private static long lastNanos = 0;
    // Damped copy of the pivot goal, so the camera follows with a short lag.
    private static net.minecraft.class_243 pivotS = null;
    private static int introLen = 0;
    private static long introStart = 0;
    // Multiplier on the boom distance.
    public static float zoom = 1f;
    // Scales the intro sweep; reset to 1 by reset().
    private static float introWide = 1f;
    // Timed dolly-in: pulls the boom in, holds, then eases back out.
    // 0 = idle.
    private static int focusLen = 0;
    private static long focusStart = 0;

    public static void reset() {
        dist = -1;
        lastBase = net.minecraft.class_243.field_1353;
        speedS = 0;
        lastNanos = 0;
        pivotS = null;
        introLen = 0;
        introStart = 0;
        introWide = 1f;
        zoom = 1f;
        focusLen = 0;
        focusStart = 0;
        shotKind = 0;
        shotStart = 0;
        cutFrom = -1f;
        cutAt = 0;
        game = null;
    }

    public static void intro(int ticks) {
        intro(ticks, 1f);
    }

    // Like intro(ticks) but with a multiplier on how big the opening flyaround
    // is.
    public static void intro(int ticks, float wide) {
        // Each tick counts as 50 ms. A value of 0 or less leaves no intro, because compute() only
        // runs it while introLen > 0.
        introLen = ticks;
        introWide = wide;
        introStart = System.currentTimeMillis();
    }

    // Short dolly-in with a slight pitch rise that eases back out on its own.
    public static void focus(int ticks) {
        // The 4-tick floor keeps the focus at 200 ms or more. The run spans 1.25 × its length: 20
        // ticks ramp in for 350 ms, hold to 1000 ms and ease out by 1250 ms.
        focusLen = Math.max(4, ticks);
        focusStart = System.currentTimeMillis();
    }

    // Skips the rest of the hold so the dolly-in starts easing out now.
    // No-op when no focus is active or it is already easing out.
    public static void unfocus() {
        if (focusLen <= 0)
            return;
        long now = System.currentTimeMillis();
        // Moving focusStart back by the hold still left makes the timeline reach 1.0 now, so the
        // 0.25 ease-out starts at once.
        long outAt = focusStart + (long) focusLen * 50L;
        if (now < outAt)
            focusStart -= (outAt - now);
    }

    // --- cinematic shots --------------------------------------------------
    // Timed by clock time: weight ramps 0→1 in, holds, eases back out; while
    // weighted the rig blends toward the shot pose.
    //   1 FACE   — close up on the character's face.
    //   2 GLANCE — a quick turn away, pulled in closer.
    //   3 SIDE   — swing around to the side and pull back.
    public static final int SHOT_FACE = 1, SHOT_GLANCE = 2, SHOT_SIDE = 3;
    /**
     * 0 means no shot. Any kind other than FACE or GLANCE is framed as SIDE.
     */
    private static int shotKind = 0;
    private static long shotStart = 0;
    private static float shotIn, shotHeld, shotOut; // ms
    // When a shot is cut, remember how much weight it still had and settle it
    // out over a short beat rather than blinking out.
    private static float cutFrom = -1f;
    private static long cutAt = 0;
    /**
     * Holds the last boom view from compute(), taken before any shot blend. It is null whenever
     * the battle camera isn't driving.
     */
    @Nullable
    private static View game;

    public static void shot(int kind, int ticks) {
        // Ticks count as 50 ms with a 5-tick floor, so 20 ticks makes a 1000 ms beat and anything
        // under 5 ticks makes 250 ms.
        float totalMs = Math.max(5, ticks) * 50f;
        // Ramp-in and ramp-out lengths; the rest of the beat is the hold.
        float bIn, bOut;
        if (kind == SHOT_FACE) {
            bIn = net.minecraft.class_3532.method_15363(totalMs * 0.34f, 170f, 400f);
            bOut = net.minecraft.class_3532.method_15363(totalMs * 0.24f, 140f, 280f);
        } else {
            bIn = net.minecraft.class_3532.method_15363(totalMs * 0.4f, 120f, 260f);
            bOut = net.minecraft.class_3532.method_15363(totalMs * 0.35f, 120f, 240f);
        }
        if (bIn + bOut > totalMs) {          // very short beat: scale down
            // The scaling keeps the in/out ratio: 170 and 140 ms in a 250 ms beat scale by about
            // 0.81 to roughly 137 and 113 ms, which leaves no hold.
            float k = totalMs / (bIn + bOut);
            bIn *= k;
            bOut *= k;
        }
        // Re-trigger: start from the current weight so back-to-back shots
        // crossfade instead of popping.
        float w = shotWeight();
        long now = System.currentTimeMillis();
        shotKind = kind;
        shotIn = bIn;
        shotHeld = Math.max(0f, totalMs - bIn - bOut); // carry the rest in real ms
        shotOut = bOut;
        // Rewind the start-time so the ramp-in already shows part of the build-up.
        shotStart = now - (long) (w * bIn * 0.6f);
        // Drops any cut in progress so the new shot isn't settled out along with the old one.
        cutFrom = -1f;
    }

    /**
     * Polling this can end the shot: once the ramp-out or a cut finishes it sets shotKind to 0.
     * Every getter below calls it.
     */
    public static float shotWeight() {
        if (shotKind == 0)
            return 0;
        long now = System.currentTimeMillis();
        // A cut settles out fast from the weight it had rather than dropping.
        if (cutFrom >= 0f) {
            // A cut settles over 170 ms, easing from cutFrom down to 0.
            float t = (now - cutAt) / 170f;
            if (t >= 1f) {
                shotKind = 0;
                cutFrom = -1f;
                return 0f;
            }
            return cutFrom * (1f - smooth(t));
        }
        float s = now - shotStart;
        // The max(1, …) keeps a ramp scaled near zero from dividing by zero.
        if (s < shotIn)
            return smooth(s / Math.max(1f, shotIn));
        if (s < shotIn + shotHeld)
            return 1f;
        float t = (s - shotIn - shotHeld) / Math.max(1f, shotOut);
        if (t >= 1f) {
            shotKind = 0;
            return 0f;
        }
        return 1f - smooth(t);
    }

    // Settle the current shot out over a short beat instead of letting it run
    // its full hold. No-op if nothing is active, and never interrupts a cut
    // already settling.
    public static void cut() {
        if (shotKind == 0 || cutFrom >= 0f)
            return;
        float w = shotWeight();
        if (w <= 0.001f) {       // weight already ~0 — nothing to cut
            shotKind = 0;        // clear any residual so nothing lingers
            return;
        }
        float s = System.currentTimeMillis() - shotStart;
        // A cut only starts during ramp-in or hold. In the ramp-out, the normal ease finishes the
        // shot.
        if (s >= shotIn + shotHeld)
            return;              // already ramping out — let it finish
        cutFrom = w;
        cutAt = System.currentTimeMillis();
    }

    /**
     * This is smoothstep 3t² − 2t³, flat at both ends: 0.25 gives about 0.156 and 0.5 gives 0.5.
     */
    private static float smooth(float t) {
        t = net.minecraft.class_3532.method_15363(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    public static int shotKind() {
        // Reports 0 once the shot has ended, not a stale kind.
        return shotWeight() > 0f ? shotKind : 0;
    }

    public static float shotRoll() {
        float w = shotWeight();
        if (w <= 0f)
            return 0f;
        // The roll is scaled by weight: FACE -3.5, GLANCE -1.5, others 2.0. At weight 0.5, FACE
        // gives -1.75.
        return (shotKind == SHOT_FACE ? -3.5f : shotKind == SHOT_GLANCE ? -1.5f : 2.0f) * w;
    }

    public static float shotFov() {
        float w = shotWeight();
        if (w <= 0f)
            return 1f;
        // Returns a factor that is 1 when idle. At full weight FACE gives 0.84, GLANCE 0.93 and
        // SIDE 1.04, so only SIDE widens.
        return 1f - (shotKind == SHOT_FACE ? 0.16f : shotKind == SHOT_GLANCE ? 0.07f : -0.04f) * w;
    }

    // Aim origin and direction: the battle camera's game view while it is
    // active, otherwise the given camera.
    public static net.minecraft.class_243 aimPos(net.minecraft.class_4184 cam) {
        View g = game;
        // Also falls back to the given camera before the first rig frame, while game is still
        // null.
        return (g != null && Ctrl.active()) ? g.pos() : cam.method_19326();
    }

    public static net.minecraft.class_243 aimLook(net.minecraft.class_4184 cam) {
        View g = game;
        return (g != null && Ctrl.active())
                ? net.minecraft.class_243.method_1030(g.pitch(), g.yaw())
                : new net.minecraft.class_243(cam.method_19335());
    }

    /**
     * w is the shot weight: 0 gives the base boom pose and 1 gives the full shot pose. Any throw
     * is caught by compute().
     */
    private static View shotView(net.minecraft.class_1297 me, float pt, net.minecraft.class_243 basePivot,
            float baseYaw, float basePitch, float baseDist, float w) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        float h = me.method_17682(), bw = me.method_17681();
        net.minecraft.class_243 base = me.method_30950(pt);
        float body = me instanceof net.minecraft.class_1309 lv
                ? net.minecraft.class_3532.method_16439(pt, lv.field_6220, lv.field_6283)
                : me.method_36454();
        // The face sits at 74% of the height, so a 2.0-tall entity puts it 1.48 above the base.
        net.minecraft.class_243 face = base.method_1031(0, h * 0.74, 0);

        // Progress through the hold, 0..1.
        float held = net.minecraft.class_3532.method_15363(
                (System.currentTimeMillis() - shotStart - shotIn) / Math.max(1f, shotHeld), 0f, 1f);
        // Target pose of the shot, blended in by weight below.
        float turn;
        net.minecraft.class_243 pivot;
        float pitch;
        float dist;
        switch (shotKind) {
            case SHOT_FACE -> {
                // Swing around toward the front of the face, close and
                // nearly level.
                float off = net.minecraft.class_3532.method_15393(body + 180f - baseYaw);
                // Offsets above 150 are taken as off − 360, which swings the camera round the
                // other way.
                if (off > 150f)
                    off -= 360f;
                // The turn stops 26 short of straight-on: off 120 gives 94 and off -40 gives -14.
                // Off 0 stays 0, because signum is 0.
                turn = off - Math.signum(off) * 26f;
                pivot = face;
                pitch = -7f;
                // Close, scaled to body size, creeping in a little over the hold.
                dist = net.minecraft.class_3532.method_15363(0.8f + h * 0.55f + bw * 0.95f, 1.3f, 7.5f)
                        * (1f - 0.10f * held);
            }
            case SHOT_GLANCE -> {
                // Quick turn away, pivot pulled toward the face, closer in.
                turn = -76f;
                pivot = new net.minecraft.class_243(
                        net.minecraft.class_3532.method_16436(0.6, basePivot.field_1352, face.field_1352),
                        net.minecraft.class_3532.method_16436(0.6, basePivot.field_1351, face.field_1351),
                        net.minecraft.class_3532.method_16436(0.6, basePivot.field_1350, face.field_1350));
                pitch = basePitch * 0.4f - 2f;
                dist = baseDist * 0.72f;
            }
            default -> {
                // 3 SIDE: swing around to the side and pull back.
                turn = 62f;
                pivot = basePivot;
                pitch = basePitch - 6f;
                dist = baseDist * 1.30f;
            }
        }
        // The turn grows linearly with weight, so SIDE at w 0.5 adds 31. Pitch, length and pivot
        // are also blended by w.
        float yaw = baseYaw + turn * w;
        pitch = net.minecraft.class_3532.method_16439(w, basePitch, pitch);
        dist = net.minecraft.class_3532.method_16439(w, baseDist, dist);
        pivot = new net.minecraft.class_243(
                net.minecraft.class_3532.method_16436(w, basePivot.field_1352, pivot.field_1352),
                net.minecraft.class_3532.method_16436(w, basePivot.field_1351, pivot.field_1351),
                net.minecraft.class_3532.method_16436(w, basePivot.field_1350, pivot.field_1350));

        net.minecraft.class_243 look = net.minecraft.class_243.method_1030(pitch, yaw);
        net.minecraft.class_243 want = pivot.method_1020(look.method_1021(dist));
        net.minecraft.class_3965 hit = mc.field_1687.method_17742(new net.minecraft.class_3959(pivot, want,
                net.minecraft.class_3959.class_3960.field_17558, net.minecraft.class_3959.class_242.field_1348, me));
        if (hit.method_17783() != net.minecraft.class_239.class_240.field_1333 && !hit.method_17781())
            dist = (float) Math.max(0.6, hit.method_17784().method_1022(pivot) - 0.3);
        return new View(pivot.method_1020(look.method_1021(dist)), yaw, pitch);
    }

    // Dolly-in weight: 0 idle → 1 held → 0.
    private static float focusAmount() {
        if (focusLen <= 0)
            return 0f;
        // t runs in units of focusLen × 50 ms, and the focus ends at t 1.25.
        float t = (System.currentTimeMillis() - focusStart) / (focusLen * 50f);
        if (t >= 1.25f) {
            focusLen = 0;
            return 0f;
        }
        // ramp in, hold, ramp back out
        if (t < 0.35f)
            return t / 0.35f;
        if (t < 1.0f)
            return 1f;
        return 1f - (t - 1f) / 0.25f;
    }

    // Boom-camera pose, or null when the battle camera isn't driving (normal
    // camera applies).
    @Nullable
    public static View compute(net.minecraft.class_1297 camEntity, float pt) {
        // Leaving the battle clears the boom, pivot, aim view and any shot. The intro and focus
        // timers keep running.
        if (!Ctrl.active() || camEntity == null || camEntity.method_5628() != Ctrl.entity) {
            dist = -1;
            pivotS = null; // re-snap the boom on the next battle
            game = null;
            // Also drop any shot or cut in flight.
            shotKind = 0;
            cutFrom = -1f;
            return null;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Returns without clearing any state, so the boom carries on from its last length.
        if (mc.field_1724 == null || mc.field_1687 == null)
            return null;

        float yaw = mc.field_1724.method_5705(pt);
        float pitch = net.minecraft.class_3532.method_15363(mc.field_1724.method_5695(pt), -60f, 75f);
        float h = camEntity.method_17682();
        float w = camEntity.method_17681();
        net.minecraft.class_243 base = camEntity.method_30950(pt);
        long now = System.nanoTime();
        // The first frame assumes 16 ms. Later steps are capped at 0.1 s so a stall can't yank the
        // smoothing.
        float dt = lastNanos == 0 ? 0.016f : Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;

        // Desired pivot above the head; pulled down under a ceiling so the
        // pivot is never buried.
        net.minecraft.class_243 goal = base.method_1031(0, h + 0.35 + h * 0.15, 0);
        net.minecraft.class_243 mid = base.method_1031(0, h * 0.5, 0);
        net.minecraft.class_3965 up = mc.field_1687.method_17742(new net.minecraft.class_3959(mid,
                goal.method_1031(0, 0.3, 0), net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348, camEntity));
        if (up.method_17783() != net.minecraft.class_239.class_240.field_1333 && !up.method_17781())
            goal = new net.minecraft.class_243(goal.field_1352,
                    Math.max(mid.field_1351, up.method_17784().field_1351 - 0.35), goal.field_1350);

        // The pivot follows the goal with a short lag. Big jumps (over 6
        // blocks) re-seat instantly.
        if (pivotS == null || pivotS.method_1022(goal) > 6.0) {
            pivotS = goal;
        } else {
            // feel 0 = tight, 1 = loose — from the config's camera_smooth.
            float feel = (float) net.minecraft.class_3532.method_15350(
                    com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle.config.camera_smooth,
                    0.0, 1.0);
            // k = 1 − e^(−dt·rate) keeps the smoothing independent of frame rate. With dt 0.016,
            // rate 24 gives k ≈ 0.32 and rate 15 gives ≈ 0.21, so vertical follows more slowly.
            float kh = 1f - (float) Math.exp(-dt * net.minecraft.class_3532.method_16439(feel, 24f, 9f));
            float kv = 1f - (float) Math.exp(-dt * net.minecraft.class_3532.method_16439(feel, 15f, 5f));
            pivotS = new net.minecraft.class_243(
                    pivotS.field_1352 + (goal.field_1352 - pivotS.field_1352) * kh,
                    pivotS.field_1351 + (goal.field_1351 - pivotS.field_1351) * kv,
                    pivotS.field_1350 + (goal.field_1350 - pivotS.field_1350) * kh);
            // hard radius: the lagged pivot stays on a short leash.
            net.minecraft.class_243 lag = pivotS.method_1020(goal);
            // Width 0.6 and feel 0.5 give a leash of 0.9 + 0.18 + 0.35 = 1.43 blocks.
            double max = 0.9 + w * 0.3 + 0.7 * feel;
            if (lag.method_1033() > max)
                pivotS = goal.method_1019(lag.method_1029().method_1021(max));
        }
        // Offset the pivot sideways over a shoulder.
        double yr = Math.toRadians(yaw);
        // Width 0.6 gives a shoulder offset of 0.25 + 0.18 = 0.43 blocks, applied along (−cos yaw,
        // −sin yaw).
        double side = net.minecraft.class_3532.method_15350(0.25 + w * 0.30, 0.30, 0.90);
        net.minecraft.class_243 pivot = pivotS.method_1031(-Math.cos(yr) * side, 0, -Math.sin(yr) * side);
        net.minecraft.class_3965 sideHit = mc.field_1687.method_17742(new net.minecraft.class_3959(pivotS, pivot,
                net.minecraft.class_3959.class_3960.field_17558, net.minecraft.class_3959.class_242.field_1348,
                camEntity));
        // On a hit the pivot moves only 60% of the way to it.
        if (sideHit.method_17783() != net.minecraft.class_239.class_240.field_1333 && !sideHit.method_17781())
            pivot = pivotS.method_1019(sideHit.method_17784().method_1020(pivotS).method_1021(0.6));

        // Height 1.8 and width 0.6 give 2.3 + 2.88 + 0.54 = 5.72 before zoom.
        float want = net.minecraft.class_3532.method_15363(2.3f + h * 1.6f + w * 0.9f, 2.8f, 10f) * zoom;

        // ---- procedural motion overlays -------------------------------------
        // Speed pull-back: moving fast widens the frame; smoothed so a blink
        // doesn't strobe the framing.
        double sdx = base.field_1352 - lastBase.field_1352, sdz = base.field_1350 - lastBase.field_1350;
        // Only horizontal motion over this frame counts, so vertical movement never widens the
        // frame.
        float bps = dt > 0.0001f ? (float) Math.sqrt(sdx * sdx + sdz * sdz) / dt : 0f;
        lastBase = base;
        if (bps > 60f)
            bps = 0f; // respawn/teleport must not read as a dash
        speedS += (bps - speedS) * (1f - (float) Math.exp(-dt * 3.5f));
        // There is no widening at 5 b/s. At 12 b/s the boom is 14% longer.
        want *= 1f + 0.14f * net.minecraft.class_3532.method_15363((speedS - 5f) / 7f, 0f, 1f);

        // Intro flair: an extra pull-back + a sweeping flyaround that
        // settles as the intro ends.
        if (introLen > 0) {
            float t = (System.currentTimeMillis() - introStart) / (introLen * 50f);
            if (t >= 1f) {
                introLen = 0;
            } else {
                // ease-out cubic, scaled by introWide.
                float k = 1f - (1f - t) * (1f - t) * (1f - t);
                want *= 1f + 1.5f * introWide * (1f - k);
                yaw += 70f * introWide * (1f - k);
                pitch += (18f + 4f * (introWide - 1f)) * (1f - k);
            }
        }

        // Dolly-in from focus(): pull closer plus a small pitch change.
        float f = focusAmount();
        if (f > 0f) {
            // At f 0.5 the boom is 15% shorter and pitch rises by 3.
            float k = f * f * (3f - 2f * f); // smoothstep
            want *= 1f - 0.30f * k;          // ~30% closer.
            pitch += 6.0f * k;
        }

        net.minecraft.class_243 look = net.minecraft.class_243.method_1030(pitch, yaw);
        net.minecraft.class_243 desired = pivot.method_1020(look.method_1021(want));
        net.minecraft.class_3965 hit = mc.field_1687.method_17742(new net.minecraft.class_3959(pivot, desired,
                net.minecraft.class_3959.class_3960.field_17558, net.minecraft.class_3959.class_242.field_1348,
                camEntity));
        float allowed = want;
        if (hit.method_17783() != net.minecraft.class_239.class_240.field_1333) {
            // When method_17781 is true, the current length is kept, or want on the first frame.
            // Otherwise the boom stops 0.3 short of the hit and never goes under 0.8.
            allowed = hit.method_17781() ? (dist > 0 ? dist : want)
                    : (float) Math.max(0.8, hit.method_17784().method_1022(pivot) - 0.3);
        }
        // Slew-limited boom: a large pull-in snaps (never fly through a wall),
        // a small one eases quickly, and pushing back out eases slowly.
        if (dist < 0) {
            dist = allowed;
        } else if (allowed < dist) {
            // A pull-in of 0.3 or less eases at 18/s, about 29% of the gap per 16 ms frame, and
            // anything larger snaps. Pushing out eases at 4/s, about 6% per frame.
            dist = allowed >= dist - 0.3f ? dist + (allowed - dist) * Math.min(1f, dt * 18f) : allowed;
        } else {
            dist += (allowed - dist) * Math.min(1f, dt * 4f);
        }
        net.minecraft.class_243 pos = pivot.method_1020(look.method_1021(dist));
        View view = new View(pos, yaw, pitch);
        // This is stored before the shot blend, so aimPos() and aimLook() follow the boom pose,
        // not the shot pose.
        game = view;

        // While a shot is weighted, blend toward its pose.
        float sw = introLen > 0 ? 0f : shotWeight(); // intro owns the frame
        if (sw > 0.001f) {
            try {
                return shotView(camEntity, pt, pivot, yaw, pitch, dist, sw);
            } catch (Throwable t) {
                // A broken shot must never black out the battle camera —
                // kill the shot, fall back to the rig framing.
                shotKind = 0;
            }
        }
        return view;
    }
}

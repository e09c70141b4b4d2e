package com.ralverix.townextend.client.intro;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The follow camera for the intro flight.
 *
 * It works out where the camera wants to sit behind the ship, eases toward it, pulls in or swings round
 * when blocks are in the way, and aims at a point ahead of the ship.
 *
 * It reaches the game only through {@link World}.
 */
@Environment(EnvType.CLIENT)
final class IntroChase {

    @Environment(EnvType.CLIENT)
    interface World { double free(double ax, double ay, double az, double bx, double by, double bz); }

    /** Where the flight will be a given number of seconds from now, if that is known. */
    @Environment(EnvType.CLIENT)
    interface Route { boolean later(double seconds, double[] out); }

    // ---- what it is trying to be ----
    double dist = 12, height = 5, side = 0, ahead = 6;
    double lag = 0.12, roll = 0.3, rollTime = 0.35;
    double shake = 0.5, shakeFrom = 36, shakeFull = 55;
    double followPitch = 0.6, minElev = 6;
    double turnTime = 0.45, turnRate = 55, turnMax = 100;
    double fovBase = 72, fovFast = 92;

    // ---- pull-back ----
    double near = 0.45, thick = 0.32;
    double minPart = 0.55, hardPart = 0.38;

    // ---- swing about the ship ----
    double swingMost = 105, liftMost = 54;
    double swingTime = 0.45, swingBack = 1.2, easyRound = 65;
    double swingRate = 60;

    // ---- looking ahead ----
    double foresee = 0.35, foreseeFar = 0.9, patience = 0.10;
    double foreseeLong = 1.6;
    /** The flight's route ahead, when the ride offers it; null looks ahead by the velocity only. */
    Route route;

    // ---- closing and opening ----
    double closeTime = 0.14, closeEasy = 0.4, openTime = 1.0, lookTime = 0.5;

    // ---- persistent ----
    private boolean on;
    private double yaw, flightYawBefore, rollNow, rollBefore;
    private double frameTime = 1.0 / 60;
    private final double[] lookBefore = new double[3];

    private final double[] pos = new double[3], wantPrev = new double[3];
    private final double[] lookDir = new double[3];
    private double allowed, allowedSpeed, blockedFor;
    private double swing, swingSpeed, lift, liftSpeed, swingWant, liftWant, clearFor, lookedAt = -10, clock;
    private double ybBefore;
    private final double[] tmpA = new double[3], tmpB = new double[3];
    private final double[][] fut = new double[4][4];
    private final double[] futT = new double[4];
    private final double[] r0 = new double[4], r1 = new double[4];
    private int futN = 1;
    private boolean futKnown;

    // ---- read back ----
    double swingNow, liftNow, shakeNow;
    String orbitNotes = "";

    // ---- answer ----
    final double[] out = new double[7];
    boolean blocked;
    double distanceNow;

    /**
     * With on false, the next frame seeds yaw, pos, allowed and swing again instead of easing
     * them.
     */
    void reset() { on = false; clearFor = 0; liftWant = 0; swingWant = 0; liftSpeed = 0; lift = 0; swingSpeed = 0; swing = 0; lookedAt = -10; lookDir[0] = 0; lookDir[1] = 0; lookDir[2] = 0; }

    void frame(double dt, double cx, double cy, double cz, double vx, double vy, double vz,
               double flightYaw, double flightPitch, double bank, double wind,
               double around, double orbit, double kick, double t, World world) {
        if (dt <= 0) dt = 1e-3;

        if (!on) yaw = flightYaw;
        else {
            double step = IntroPath.wrap(IntroPath.followAngle(yaw, flightYawBefore, flightYaw, dt, Math.max(0.01, turnTime)) - yaw);
            double cap = Math.max(1.0, turnRate) * dt;
            // This is a soft cap: a small step passes almost unchanged, and a large one approaches
            // cap = turnRate*dt. With 55°/s at 1/60 s the cap is about 0.92°, so a 5° step moves
            // about 0.92°.
            yaw += cap * Math.tanh(step / cap);
            double more = IntroPath.wrap(flightYaw - yaw);
            // The camera heading never trails the flight heading by more than turnMax degrees,
            // whatever the easing says.
            if (more > turnMax) yaw = flightYaw - turnMax; else if (more < -turnMax) yaw = flightYaw + turnMax;
        }
        flightYawBefore = flightYaw;
        // Smoothed frame time, measured from dt.
        frameTime += (Math.min(0.25, dt) - frameTime) * (1 - Math.exp(-dt / 0.4));

        // For example, dist 12 with wind 1 and around 1 gives 12 × 1.5 = 18.
        double d0 = dist * (1 + 0.15 * wind + 0.35 * around);
        double pfDeg = flightPitch * followPitch;
        // This is the largest nose-up pitch, up to 60°, that still keeps the camera minElev above
        // the ship. With dist 12, height 5 and minElev 6 it is about 18.5°.
        double climb = maxClimbFollow(d0, height, minElev);
        if (pfDeg < -climb) pfDeg = -climb;
        double ybDeg = yaw + orbit * around;
        clock += dt;

        boolean wayRound = false;
        double dEnd = dist * (1 + 0.15 * wind);
        lookAhead(dt, cx, cy, cz, vx, vy, vz);
        if (world != null && (swingMost > 0 || liftMost > 0)) {
            double want = around > 0.02 ? Math.signum(orbit) : 0;
            // A clear view only counts once the orbit has nearly finished.
            wayRound = goRound(dt, world, pfDeg, dEnd, want) && around < 0.05;
        } else { liftWant = 0; swingWant = 0; }

        // Swing and lift ease toward what goRound asked for.
        if (!on) { swing = swingWant; lift = liftWant; liftSpeed = 0; swingSpeed = 0; }
        else {
            // Coming back uses the slower swingBack time; large swings take longer.
            boolean back = Math.abs(swingWant) < Math.abs(swing) - 1e-2 || liftWant < lift - 1e-2;
            double far = Math.max(Math.abs(swingWant - swing), Math.abs(liftWant - lift));
            // Example: a 60° move at swingRate 60 takes max(0.45, 0.74) = 0.74 s, while any move
            // back uses swingBack.
            double time = back ? swingBack : Math.max(swingTime, 0.74 * far / Math.max(5.0, swingRate));
            double[] r = ease(swing, swingSpeed, swingWant, time, dt); swing = r[0]; swingSpeed = r[1];
            r = ease(lift, liftSpeed, liftWant, time, dt); lift = r[0]; liftSpeed = r[1];
        }
        swingNow = swing; liftNow = lift;
        // Swing and lift fade out while an orbit is in progress and return in full when around
        // reaches 0.
        double s = 1 - around;

        spot(cx, cy, cz, ybDeg, pfDeg, d0, swing * s, lift * s, tmpA);
        double wx = tmpA[0], wy = tmpA[1], wz = tmpA[2];
        // The velocity of the wanted camera spot rather than the ship's, used to predict where the camera goes.
        double wvx = vx, wvy = vy, wvz = vz;
        if (!on) { pos[0] = wx; pos[1] = wy; pos[2] = wz; }
        else {
            // This is the velocity of the wanted spot, not of the ship, so predictions follow the
            // swing and orbit too.
            wvx = (wx - wantPrev[0]) / dt; wvy = (wy - wantPrev[1]) / dt; wvz = (wz - wantPrev[2]) / dt;
            double tt = Math.max(0.01, lag);
            pos[0] = IntroPath.follow(pos[0], wantPrev[0], wx, dt, tt);
            pos[1] = IntroPath.follow(pos[1], wantPrev[1], wy, dt, tt);
            pos[2] = IntroPath.follow(pos[2], wantPrev[2], wz, dt, tt);
        }
        wantPrev[0] = wx; wantPrev[1] = wy; wantPrev[2] = wz;
        // Keep the camera above the minimum elevation line.
        double hx = pos[0] - cx, hz = pos[2] - cz;
        // The floor is a cone around the ship whose angle never exceeds the rest elevation. With
        // d0 12 and height 5 that is atan(5/12) = 22.6°, so a minElev of 6 gives a 6° floor.
        double floor = cy + Math.hypot(hx, hz) * Math.tan(Math.toRadians(Math.min(minElev, elevationOf(d0, height, 0))));
        if (pos[1] < floor) pos[1] = floor;

        double lx = pos[0] - cx, ly = pos[1] - cy, lz = pos[2] - cz;
        double len = Math.max(1e-3, Math.sqrt(lx * lx + ly * ly + lz * lz));
        double free = len, freeFar = len, freeNow = len;

        if (world != null) {
            // Free distance now, and along the predicted path.
            freeNow = Math.min(len, fat(world, cx, cy, cz, pos[0], pos[1], pos[2]));
            free = freeNow;
            double sp = Math.sqrt(wvx * wvx + wvy * wvy + wvz * wvz);
            // Only slots 1 and 2 are checked here. Prediction is skipped above 120 blocks/s of
            // camera-spot speed, or while going round.
            if (sp < 120 && !wayRound) for (int k = 1; k < futN && k <= 2; k++) {
                double T = futT[k], h;
                if (futKnown) {
                    spot(fut[k][0], fut[k][1], fut[k][2], fut[k][3] + orbit * around, pfDeg, d0, swing * s, lift * s, tmpB);
                    h = hit(world, fut[k][0], fut[k][1], fut[k][2], tmpB[0], tmpB[1], tmpB[2]);
                } else h = hit(world, cx + vx * T, cy + vy * T, cz + vz * T, pos[0] + wvx * T, pos[1] + wvy * T, pos[2] + wvz * T);
                // hit gives MAX_VALUE for a clear ray, so a clear prediction leaves free and
                // freeFar untouched.
                if (T <= foresee + 1e-6) free = Math.min(free, h); else freeFar = Math.min(freeFar, h);
            }
        }

        // Urgent means blocked now or within foresee seconds. A block seen only further ahead sets
        // blocked, but closing then uses the gentler closeEasy.
        boolean urgent = free < len - 1e-3;
        blocked = urgent || freeFar < len - 1e-3;
        double want = blocked
                ? Math.max(len * minPart, Math.min(free, freeFar) - near)
                : len;
        // Already inside a surface: allow pulling in further than minPart.
        boolean inside = false;
        // The camera is already inside a surface and even minPart of the distance is not free, so
        // the floor drops to hardPart.
        if (freeNow < len - 1e-3 && freeNow - near < len * minPart - 1e-3) {
            inside = true;
            want = Math.max(len * Math.min(minPart, hardPart), freeNow - near);
        }

        // The allowed distance eases toward its target like a damped spring.
        if (!on) {
            allowed = Math.min(len, urgent ? want : len);
            allowedSpeed = 0;
            blockedFor = blocked ? 1 : 0;
        } else {
            blockedFor = blocked ? blockedFor + dt : 0;
            // For the first patience seconds of any block, the distance is not pulled in, so a
            // blocker that appears for only a frame or two causes no jerk.
            double target = blocked && blockedFor < patience ? Math.max(allowed, want) : want;
            if (target > len) target = len;
            // The distance opens slowly, and closes fast only when the block is urgent and allowed
            // is still beyond both the floor and the free distance.
            double time = target >= allowed ? openTime
                    : (urgent && allowed > Math.max(len * Math.min(minPart, inside ? hardPart : minPart), free - near) ? closeTime : closeEasy);
            double w = 2.0 / Math.max(0.02, time);
            double x = w * dt;
            // This rational term approximates exp(-x), which gives a critically damped spring with
            // w = 2/time that stays stable for any dt; the same scheme is used in ease.
            double e = 1.0 / (1.0 + x + 0.48 * x * x + 0.235 * x * x * x);
            double change = allowed - target;
            double temp = (allowedSpeed + w * change) * dt;
            allowedSpeed = (allowedSpeed - w * temp) * e;
            double next = target + (change + temp) * e;
            // It stops the spring exactly on the target, with zero speed, once it reaches or
            // passes it. Without this, allowed would overshoot and swing back.
            if ((target - allowed > 0) == (next > target)) { next = target; allowedSpeed = 0; }
            allowed = next;
        }
        on = true;
        double use = Math.min(len, allowed);
        // When the kept distance sits between 0.05 in front of the hit and 1 block past it, it
        // snaps to just in front of the surface at once, without waiting for the spring.
        if (freeNow < len - 1e-3 && freeNow - 0.05 < use && use - freeNow < 1.0) use = Math.max(len * Math.min(minPart, hardPart), freeNow - 0.05);
        distanceNow = use;
        double px = cx + lx / len * use, py = cy + ly / len * use, pz = cz + lz / len * use;

        // Where it LOOKS eases toward the flight direction, so the framing settles instead of snapping to every turn.
        double ya = Math.toRadians(flightYaw), pa = Math.toRadians(flightPitch);
        // Forward vector: yaw 0 faces +z, yaw 90 faces -x, and positive pitch points downward.
        double fx = -Math.sin(ya) * Math.cos(pa), fy = -Math.sin(pa), fz = Math.cos(ya) * Math.cos(pa);
        // An all-zero lookDir is read as not yet set, and the direction is seeded directly.
        if (lookDir[0] == 0 && lookDir[1] == 0 && lookDir[2] == 0) {
            lookDir[0] = fx; lookDir[1] = fy; lookDir[2] = fz; rollNow = bank * roll;
        } else {
            double tt = Math.max(0.01, lookTime);
            lookDir[0] = IntroPath.follow(lookDir[0], lookBefore[0], fx, dt, tt);
            lookDir[1] = IntroPath.follow(lookDir[1], lookBefore[1], fy, dt, tt);
            lookDir[2] = IntroPath.follow(lookDir[2], lookBefore[2], fz, dt, tt);
            rollNow = IntroPath.follow(rollNow, rollBefore, bank * roll, dt, rollTime);
        }
        lookBefore[0] = fx; lookBefore[1] = fy; lookBefore[2] = fz; rollBefore = bank * roll;

        double a = ahead * (1 - around);
        // The look point is ahead of the ship and 0.3 above it, and it shrinks to the ship itself
        // during an orbit.
        double tx = cx + lookDir[0] * a - px, ty = cy + lookDir[1] * a + 0.3 - py, tz = cz + lookDir[2] * a - pz;
        double tl = Math.max(1e-4, Math.sqrt(tx * tx + ty * ty + tz * tz));
        // This inverts the forward formula above to get yaw and pitch for the aim.
        double oy = Math.toDegrees(Math.atan2(-tx, tz));
        double op = -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, ty / tl))));

        // Shake fades in with frame rate, between shakeFrom and shakeFull frames per second.
        double fps = 1.0 / Math.max(1e-3, frameTime);
        // Example: at 45.5 fps the fraction is (45.5 - 36)/19 = 0.5, so wind 1 and shake 0.5 give
        // 0.25. Below 36 fps there is no shake.
        double sh = wind * shake * Math.max(0, Math.min(1, (fps - shakeFrom) / Math.max(1, shakeFull - shakeFrom)));
        shakeNow = sh;
        if (sh > 0.004) {
            oy += sh * 0.20 * (Math.sin(t * 29) + 0.6 * Math.sin(t * 43 + 1.3));
            op += sh * 0.16 * (Math.sin(t * 33 + 0.7) + 0.5 * Math.sin(t * 51));
        }
        out[0] = px; out[1] = py; out[2] = pz;
        // out holds position in 0 to 2, then yaw, pitch clamped to ±89, fov and roll.
        out[3] = oy; out[4] = Math.max(-89, Math.min(89, op));
        out[5] = fovBase + (fovFast - fovBase) * wind + kick; out[6] = rollNow;
    }

    /** Where the camera would be for the given yaw, pitch, swing and lift; writes only into out. */
    private void spot(double cx, double cy, double cz, double ybDeg, double pfDeg, double d0, double swingDeg, double liftDeg, double[] out) {
        double yb = Math.toRadians(ybDeg + swingDeg), pf = Math.toRadians(pfDeg);
        double bx = -Math.sin(yb) * Math.cos(pf), by = -Math.sin(pf), bz = Math.cos(yb) * Math.cos(pf);
        // This is the horizontal right vector, used for the side offset.
        double rx = -Math.cos(yb), rz = -Math.sin(yb);
        double ox = -bx * d0 + rx * side, oy = -by * d0 + height, oz = -bz * d0 + rz * side;
        if (liftDeg > 0.01) {
            double flat = Math.hypot(ox, oz), len = Math.sqrt(flat * flat + oy * oy);
            // Lift raises the offset's elevation about the ship while keeping its length, capped
            // at 82°. With flat 12 and height 5 (22.6°), a lift of 18 gives 40.6°.
            double e = Math.min(Math.toRadians(82), Math.atan2(oy, flat) + Math.toRadians(liftDeg));
            // If the offset is straight up, there is no horizontal part to scale.
            double k = flat < 1e-6 ? 0 : len * Math.cos(e) / flat;
            ox *= k; oz *= k; oy = len * Math.sin(e);
        }
        out[0] = cx + ox; out[1] = cy + oy; out[2] = cz + oz;
    }

    /** Fills the predicted ship positions and headings used by the look-ahead checks. */
    private void lookAhead(double dt, double cx, double cy, double cz, double vx, double vy, double vz) {
        // Heading rate comes from the last frame. Any rate above 200°/s is treated as zero.
        double ybRate = on && dt > 1e-4 ? IntroPath.wrap(yaw - ybBefore) / dt : 0;
        if (Math.abs(ybRate) > 200) ybRate = 0;
        ybBefore = yaw;
        // The present frame is slot zero, so every read can treat it as just another future.
        fut[0][0] = cx; fut[0][1] = cy; fut[0][2] = cz; fut[0][3] = yaw; futT[0] = 0; futN = 1; futKnown = false;
        // Above 120 blocks/s only slot zero, the present, is filled.
        if (vx * vx + vy * vy + vz * vz > 120 * 120) return;
        boolean known = route != null && route.later(0, r0);
        // Up to three look-ahead times; the longest only when the route is known.
        for (int k = 1; k <= 3; k++) {
            double T = k == 1 ? foresee : k == 2 ? foreseeFar : foreseeLong;
            // Slot times must rise strictly, so a look-ahead time that is zero or not later than
            // the last stored one is skipped.
            if (T <= 0 || (k == 3 && !known) || T <= futT[futN - 1]) continue;
            double[] f = fut[futN];
            if (known && route.later(T, r1)) {
                // Known route, shifted so that it starts at the ship's current position.
                f[0] = r1[0] + (cx - r0[0]); f[1] = r1[1] + (cy - r0[1]); f[2] = r1[2] + (cz - r0[2]);
                // The heading follows the route with the same turn limits as the camera.
                double y = yaw, before = 0;
                // There are four substeps, so a sharp bend in the route is followed rather than
                // cut across.
                for (int i = 1; i <= 4; i++) {
                    double tt = T * i / 4.0, h = tt - before; before = tt;
                    if (!route.later(tt, r1)) break;
                    double step = IntroPath.wrap(r1[3] - y) * (1 - Math.exp(-h / Math.max(0.01, turnTime)));
                    double cap = Math.max(1.0, turnRate) * h;
                    y += cap * Math.tanh(step / cap);
                }
                f[3] = y;
                futKnown = true;
            } else {
                // No route: extrapolate position and heading from the current rates.
                f[0] = cx + vx * T; f[1] = cy + vy * T; f[2] = cz + vz * T; f[3] = yaw + ybRate * T;
            }
            // At most four slots are used, matching the size of fut.
            futT[futN++] = T;
        }
    }

    /** Interpolates the predicted ship position and heading at time T. */
    private void laterAt(double T, double[] out) {
        int k = 0;
        while (k + 1 < futN && futT[k + 1] <= T) k++;
        // Before the first slot or past the last, the nearest slot is returned unchanged.
        if (k + 1 >= futN || T <= futT[k]) { System.arraycopy(fut[k], 0, out, 0, 4); return; }
        double u = (T - futT[k]) / (futT[k + 1] - futT[k]);
        for (int i = 0; i < 3; i++) out[i] = fut[k][i] + (fut[k + 1][i] - fut[k][i]) * u;
        out[3] = fut[k][3] + IntroPath.wrap(fut[k + 1][3] - fut[k][3]) * u;
    }

    private boolean clearAt(World w, double pfDeg, double d0, double swingDeg, double liftDeg, int care) {
        return clearAt(w, pfDeg, d0, swingDeg, liftDeg, care, 1.0);
    }

    /**
     * Whether the line from the ship to the camera spot is clear at each predicted time.
     * Care 0 uses a single ray and skips slots 1 and 3, care 1 a thick ray, care 2 a thicker ray
     * with 1.5 blocks of extra length. A part below 1 checks only that share of the line, plus a margin.
     */
    private boolean clearAt(World w, double pfDeg, double d0, double swingDeg, double liftDeg, int care, double part) {
        for (int k = 0; k < futN; k++) {
            // The cheap single ray checks only the present and foreseeFar.
            if (care == 0 && (k == 1 || k == 3)) continue;
            double qx = fut[k][0], qy = fut[k][1], qz = fut[k][2];
            spot(qx, qy, qz, fut[k][3], pfDeg, d0, swingDeg, liftDeg, tmpB);
            double px = tmpB[0], py = tmpB[1], pz = tmpB[2];
            double len = Math.sqrt((px - qx) * (px - qx) + (py - qy) * (py - qy) + (pz - qz) * (pz - qz));
            if (part < 1 && len > 1e-3) {
                // Example: part 0.55, near 0.45, len 12 gives 0.55 + 0.7/12 = 0.61 of the line.
                double k2 = Math.min(1, part + (near + 0.25) / len);
                px = qx + (px - qx) * k2; py = qy + (py - qy) * k2; pz = qz + (pz - qz) * k2; len *= k2;
            }
            if (care == 2 && len > 1e-3) {
                double k2 = (len + 1.5) / len;
                px = qx + (px - qx) * k2; py = qy + (py - qy) * k2; pz = qz + (pz - qz) * k2; len += 1.5;
            }
            double f = care == 0 ? w.free(qx, qy, qz, px, py, pz)
                    : fat(w, qx, qy, qz, px, py, pz, care == 2 ? Math.max(1.0, thick) : thick);
            if (f < len - 1e-3) return false;
        }
        return true;
    }

    /** Picks a swing and lift round the ship that keep it in view; returns whether the view is clear. */
    private boolean goRound(double dt, World w, double pfDeg, double d0, double side0) {
        boolean away = swingWant != 0 || liftWant != 0;
        // While swung away, the stricter care 2 check must pass before the camera returns behind
        // the ship.
        boolean behind = clearAt(w, pfDeg, d0, 0, 0, away ? 2 : 1);
        if (behind) {
            clearFor += dt;
            // Return behind the ship only once it has stayed clear for a moment.
            if ((swingWant != 0 || liftWant != 0) && clearFor >= 0.35) { liftWant = 0; swingWant = 0; }
            return true;
        }
        clearFor = 0;
        // Keep the current angle while it still works.
        boolean stillGood = away && clearAt(w, pfDeg, d0, swingWant, liftWant, 1);
        if (stillGood) return true;
        // Search again at most every 0.1 seconds.
        if (clock - lookedAt < 0.1 && on) return false;
        lookedAt = clock;
        double best = Double.MAX_VALUE, bs = swingWant, bl = liftWant;
        // The cost favours small angles and little movement from the current one, and penalises the side opposite the orbit.
        double easy = Double.MAX_VALUE, es = 0, el = 0;
        boolean found = false, foundEasy = false;
        // The grid covers lift 0, 18, 36 and 54, with swing 0 to 105 in steps of 15 on both sides.
        // Zero swing is tried once, and zero for both is skipped.
        for (double l = 0; l <= liftMost + 0.01; l += 18) for (double a = 0; a <= swingMost + 0.01; a += 15)
            for (int sign = -1; sign <= 1; sign += 2) {
                if (a == 0 && sign > 0) continue;
                if (a == 0 && l == 0) continue;
                double sw = a * sign;
                double size = a + 1.3 * l;
                // Example: swing -30 with lift 18, from rest and against orbit side +1, costs 30 +
                // 23.4 + 12 + 9 + 90 = 164.4.
                double cost = size + 0.4 * Math.abs(sw - swing) + 0.5 * Math.abs(l - lift) + (side0 != 0 && sign != side0 ? 90 : 0);
                // A small angle that clears is taken before any larger one.
                boolean small = size <= easyRound + 0.01;
                // This skips the ray checks for candidates that could not improve either result.
                if (cost >= best && !(small && cost < easy)) continue;
                // The single-ray check comes first and weeds out most candidates cheaply.
                if (!clearAt(w, pfDeg, d0, sw, l, 0)) continue;
                if (!clearAt(w, pfDeg, d0, sw, l, 2)) continue;
                // The camera must also be able to get there.
                if (!wayThere(w, pfDeg, d0, sw, l)) continue;
                if (cost < best) { best = cost; bs = sw; bl = l; found = true; }
                if (small && cost < easy) { easy = cost; es = sw; el = l; foundEasy = true; }
            }
        // A clear small angle wins over any cheaper but larger one.
        if (foundEasy) { swingWant = es; liftWant = el; return true; }
        // Pulling in may be enough to keep the current angle.
        if (clearAt(w, pfDeg, d0, swingWant, liftWant, 1, minPart)) return false;
        // Or to go back behind the ship.
        if (away && clearAt(w, pfDeg, d0, 0, 0, 1, minPart)) { liftWant = 0; swingWant = 0; return false; }
        if (found) { swingWant = bs; liftWant = bl; }
        return found;
    }

    /** Whether the camera can move to the new angle without its view of the ship being cut off on the way. */
    private boolean wayThere(World w, double pfDeg, double d0, double swingTo, double liftTo) {
        if (!on) return true;
        double ds = swingTo - swing, dl = liftTo - lift;
        // There is one check per 12° of travel. For example, 40° gives n = 4 and checks at 0.25,
        // 0.5 and 0.75; n ≤ 1 checks nothing.
        int n = (int) Math.ceil(Math.max(Math.abs(ds) / 12.0, Math.abs(dl) / 12.0));
        for (int i = 1; i < n; i++) {
            double u = (double) i / n;
            // The ship as it will be when the camera reaches this step.
             laterAt(Math.min(foreseeFar, swingTime * 1.2 * u), r1);
            double qx = r1[0], qy = r1[1], qz = r1[2];
            spot(qx, qy, qz, r1[3], pfDeg, d0, swing + ds * u, lift + dl * u, tmpB);
            double len = Math.sqrt((tmpB[0] - qx) * (tmpB[0] - qx) + (tmpB[1] - qy) * (tmpB[1] - qy) + (tmpB[2] - qz) * (tmpB[2] - qz));
            // Only enough free line for the pulled-in camera plus margin is required, not the
            // whole distance.
            double need = Math.min(len, len * minPart + near + 0.3);
            if (fat(w, qx, qy, qz, tmpB[0], tmpB[1], tmpB[2]) < need - 1e-3) return false;
        }
        return true;
    }

    private static double[] ease(double value, double speed, double target, double time, double dt) {
        double w = 2.0 / Math.max(0.02, time);
        double x = w * dt;
        double e = 1.0 / (1.0 + x + 0.48 * x * x + 0.235 * x * x * x);
        double change = value - target;
        double temp = (speed + w * change) * dt;
        double ns = (speed - w * temp) * e;
        double nv = target + (change + temp) * e;
        if ((target - value > 0) == (nv > target)) { nv = target; ns = 0; }
        return new double[]{nv, ns};
    }

    private double hit(World w, double fx, double fy, double fz, double tx, double ty, double tz) {
        double len = Math.sqrt((tx - fx) * (tx - fx) + (ty - fy) * (ty - fy) + (tz - fz) * (tz - fz));
        double f = fat(w, fx, fy, fz, tx, ty, tz);
        // MAX_VALUE means the ray is clear.
        return f < len - 1e-3 ? f : Double.MAX_VALUE;
    }

    private double fat(World w, double fx, double fy, double fz, double tx, double ty, double tz) {
        return fat(w, fx, fy, fz, tx, ty, tz, thick);
    }

    /** Free distance along a ray, narrowed by four rays offset around it so the camera itself has room. */
    private double fat(World w, double fx, double fy, double fz, double tx, double ty, double tz, double thick) {
        double dx = tx - fx, dy = ty - fy, dz = tz - fz;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Rays shorter than 1e-3 are reported as fully free.
        if (len < 1e-3) return len;
        double best = Math.min(len, w.free(fx, fy, fz, tx, ty, tz));
        if (thick <= 0) return best;
        dx /= len; dy /= len; dz /= len;
        // The side vector is horizontal and perpendicular to the ray, and up is their cross
        // product. A vertical ray uses x as its side.
        double sx = -dz, sz = dx, sl = Math.hypot(sx, sz);
        if (sl < 1e-4) { sx = 1; sz = 0; } else { sx /= sl; sz /= sl; }
        double ux = dy * sz, uy = dz * sx - dx * sz, uz = -dy * sx;

        for (int i = 0; i < 4; i++) {
            double a = (i & 1) == 0 ? thick : -thick;
            double ox = i < 2 ? sx * a : ux * a;
            double oy = i < 2 ? 0 : uy * a;
            double oz = i < 2 ? sz * a : uz * a;
            double s = Math.min(len * 0.5, 1.2);
            // The side rays start a short way out from the source.
            double f = w.free(fx + dx * s + ox, fy + dy * s + oy, fz + dz * s + oz, tx + ox, ty + oy, tz + oz);
            // The offset rays start s along the ray, so their free length is counted from there.
            best = Math.min(best, s + f);
        }
        return best;
    }

    // ===== pure geometry ==========================================================================

    static double maxClimbFollow(double dist, double height, double minElev) {
        double tan = Math.tan(Math.toRadians(minElev));
        double lo = 0, hi = 60;
        // The result is limited to 0..60: 60 when even that is clear, and 0 when level is already
        // too low.
        if (clear(dist, height, tan, hi) >= 0) return 60;
        if (clear(dist, height, tan, lo) < 0) return 0;
        // There are 24 halvings of 60°, which leaves an error of about 4e-6°. clear() falls as the
        // angle rises, so bisection finds the crossing.
        for (int i = 0; i < 24; i++) { double mid = (lo + hi) / 2; if (clear(dist, height, tan, mid) >= 0) lo = mid; else hi = mid; }
        return lo;
    }

    static double elevationOf(double dist, double height, double climbDeg) {
        double a = Math.toRadians(climbDeg);
        return Math.toDegrees(Math.atan2(height - dist * Math.sin(a), dist * Math.cos(a)));
    }

    private static double clear(double dist, double height, double tan, double deg) {
        double a = Math.toRadians(deg);
        return height - dist * Math.sin(a) - dist * Math.cos(a) * tan;
    }

    /** Keeps the orbit that clears the most as it travels, and describes the tries in orbitNotes. */
    double chooseOrbit(World world, double cx, double cy, double cz, double flightYaw, double orbit) {
        // Orbits under 1° are returned unchanged.
        if (world == null || Math.abs(orbit) < 1) return orbit;
        double[] tries = {orbit, -orbit, orbit * 0.66, -orbit * 0.66, orbit * 0.33, -orbit * 0.33, 0};
        int n = 12;
        double best = orbit, bestScore = -1; StringBuilder notes = new StringBuilder();
        for (int c = 0; c < tries.length; c++) {
            double o = tries[c], sum = 0;
            // This is a smoothstep from 1 down to 0, so the samples crowd at both ends of the
            // swing.
            for (int i = 0; i <= n; i++) { double u = (double) i / n, around = 1 - u * u * (3 - 2 * u); sum += clearPart(world, cx, cy, cz, flightYaw + o * around, around); }
            double whole = sum / (n + 1);
            double start = clearPart(world, cx, cy, cz, flightYaw + o, 1);
            // Clearance over the whole swing and at its start both count; the given orbit gets a small bonus.
            double score = 0.55 * whole + 0.45 * start + (c == 0 ? 0.04 : 0) + Math.min(0.03, Math.abs(o) / 4000);
            notes.append(String.format(Locale.ROOT, "%s%.0f°: %.0f%% clear (%.0f%% where it starts)", c == 0 ? "" : ", ", o,
                    whole * 100, start * 100));
            // On a tie the earlier try wins, so the given orbit is preferred.
            if (score > bestScore + 1e-9) { bestScore = score; best = o; }
        }
        orbitNotes = notes.toString();
        return best;
    }

    /**
     * A spot from which both the player and the departing flyer can be seen, trying closer rings only
     * when a wider one has nothing; null if none is found.
     */
    static double[] farewell(World w, double[] you, double[] flyer, double flyerYaw, double size) {
        if (w == null || you == null || flyer == null) return null;
        double hx = you[0], hy = you[1] + 1.62, hz = you[2];
        double mx = (hx + flyer[0]) / 2, my = (hy + flyer[1]) / 2, mz = (hz + flyer[2]) / 2;
        double apart = Math.hypot(flyer[0] - hx, flyer[2] - hz);
        // Example: apart 20 and size 4 give 10 + 5 + 5 = 20, which stays within 9 to 24.
        double base = Math.max(9, Math.min(24, apart * 0.5 + size * 1.25 + 5));
        double fa = Math.toRadians(flyerYaw), fx = -Math.sin(fa), fz = Math.cos(fa);
        double[] best = null;
        double bestScore = -1;
        for (double part : new double[]{1.0, 0.75, 0.55}) {
            for (double up : new double[]{2.2 + size * 0.18, 5.0 + size * 0.3}) for (int i = 0; i < 18; i++) {
                // There are 18 directions, 20° apart, around the midpoint.
                double a = Math.toRadians(i * 20), d = base * part;
                double px = mx + Math.cos(a) * d, py = you[1] + up, pz = mz + Math.sin(a) * d;
                double toYou = dist(px, py, pz, hx, hy, hz);
                double toIt = dist(px, py, pz, flyer[0], flyer[1], flyer[2]);
                if (toYou < 3.5) continue;
                if (w.free(px, py, pz, hx, hy, hz) < toYou - 1e-3) continue;
                if (w.free(px, py, pz, flyer[0], flyer[1], flyer[2]) < toIt - 1e-3) continue;
                if (w.free(mx, my, mz, px, py, pz) < dist(mx, my, mz, px, py, pz) - 1e-3) continue;
                double on12 = dist(px, py, pz, flyer[0] + fx * 12, flyer[1] + 4, flyer[2] + fz * 12);
                double on24 = dist(px, py, pz, flyer[0] + fx * 24, flyer[1] + 9, flyer[2] + fz * 24);
                // The flyer's path must not head much toward the spot: 12 ahead may be at most 5%
                // nearer, and 24 ahead no nearer than 12.
                if (on12 < toIt * 0.95) continue;
                if (on24 < on12) continue;
                double gx = flyer[0] + fx * 24 - px, gy = flyer[1] + 9 - py, gz = flyer[2] + fz * 24 - pz;
                double turn = ((flyer[0] - px) * gx + (flyer[1] - py) * gy + (flyer[2] - pz) * gz) / Math.max(1e-6, toIt * on24);
                // The flyer and its point 24 ahead must lie within 60° of each other as seen from
                // the spot.
                if (turn < 0.5) continue;
                if (toIt < size * 1.15) continue;
                // Prefer spots behind the flyer, nearer the player than the flyer, with a moderate angle between the two.
                double behind = ((px - flyer[0]) * fx + (pz - flyer[2]) * fz) / Math.max(1e-6, Math.hypot(px - flyer[0], pz - flyer[2]));
                double cos = ((hx - px) * (flyer[0] - px) + (hy - py) * (flyer[1] - py) + (hz - pz) * (flyer[2] - pz))
                        / Math.max(1e-6, toYou * toIt);
                double between = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
                double score = 2.0 * (-behind * 0.5 + 0.5) + (toYou < toIt ? 1.0 : 0.0) + 1.2 * Math.max(0, 1 - Math.abs(between - 28) / 40)
                        + 0.5 * part - (up > 4 ? 0.15 : 0);
                if (score > bestScore) { bestScore = score; best = new double[]{px, py, pz}; }
            }
            // Closer rings are tried only when a wider one found nothing.
            if (best != null) break;
        }
        return best;
    }

    private static double dist(double ax, double ay, double az, double bx, double by, double bz) {
        return Math.sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by) + (az - bz) * (az - bz));
    }

    private double clearPart(World world, double cx, double cy, double cz, double yawDeg, double around) {
        double d0 = dist * (1 + 0.35 * around);
        double yb = Math.toRadians(yawDeg);
        // This is the same spot as the one calculated with pitch 0 and no swing or lift, with the
        // orbit widening to 1.35 times dist.
        double wx = cx + Math.sin(yb) * d0 - Math.cos(yb) * side;
        double wy = cy + height;
        double wz = cz - Math.cos(yb) * d0 - Math.sin(yb) * side;
        double len = Math.sqrt((wx - cx) * (wx - cx) + (wy - cy) * (wy - cy) + (wz - cz) * (wz - cz));
        if (len < 1e-3) return 1;
        // The clear fraction of the line is limited to 0 to 1.
        return Math.max(0, Math.min(1, fat(world, cx, cy, cz, wx, wy, wz) / len));
    }
}

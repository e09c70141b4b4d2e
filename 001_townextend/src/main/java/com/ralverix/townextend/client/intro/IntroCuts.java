/*
 * Plans and plays one short camera cutaway at a time around a moving target. start() probes the
 * world's free distance along lines from the target's feet to decide whether the requested shot
 * fits. Only when it fits does start() record the shot type, start time and duration and reset the
 * per-shot state; a refused start leaves the current state untouched. frame() is then called every
 * frame with the target's current pose and writes a camera pose until the duration runs out or
 * terrain blocks the view for too long, after which active() turns false. For flyby shots,
 * passedNow() reports once that the target has gone past the fixed camera.
 */
package com.ralverix.townextend.client.intro;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Short camera cutaways around a moving target: side, top, flyby and front
 * shots. Each candidate position is checked against the world's free distance
 * before the cut starts, and a cut ends early when terrain blocks it too long.
 */
@Environment(EnvType.CLIENT)
final class IntroCuts {

    /** Looks ahead along the target's path: fills x, y, z and yaw for the given time. */
    @Environment(EnvType.CLIENT)
    interface Later { boolean at(double world, double[] out); }

    static final int SIDE = 0;
    static final int TOP = 1;
    static final int FLYBY = 2;
    static final int FRONT = 3;

    /**
     * -1 means idle; frame() sets it back to -1 when a cut ends.
     */
    int type = -1;
    double from;
    double seconds;

    private boolean passed;
    private boolean passedTold;
    private double side = 1.0;
    /**
     * keep is the fraction of the full look-point-to-camera distance currently in use and is
     * lowered while terrain is in the way; blockedFor accumulates blocked seconds.
     */
    private double keep = 1.0;
    private double blockedFor;
    /**
     * Flyby camera position chosen by standingSpot and held still for the whole cut.
     */
    private final double[] fixed = new double[3];
    /**
     * Negative until the first flyby frame, so that frame only records a distance and does not
     * judge direction.
     */
    private double lastDist = -1.0;
    private boolean nearing;

    boolean active() {
        return type >= 0;
    }

    void stop() {
        type = -1;
    }

    /**
     * Returns true once per passing, on the first call after frame() sets passed; start() clears
     * both flags.
     */
    boolean passedNow() {
        if (!passed || passedTold) return false;
        passedTold = true;
        return true;
    }

    boolean start(int cutType, double now, double secs, double[] feet,
                  double bodyYaw, double radius, IntroChase.World world, Later analysis) {
        double[] f = forward(bodyYaw);
        double[] r = right(bodyYaw);
        // Used as the sideways probe distance. With radius 2 it is max(8, 4.6) = 8, so a side shot
        // needs at least 4 free blocks on the better side.
        double height = Math.max(8.0, radius * 2.3);
        double rightFree = world.free(feet[0], feet[1], feet[2], feet[0] + r[0] * height, feet[1], feet[2] + r[2] * height);
        double leftFree = world.free(feet[0], feet[1], feet[2], feet[0] - r[0] * height, feet[1], feet[2] - r[2] * height);
        // Right (+1) wins ties; left is chosen only when its free distance beats the right by more
        // than 0.5.
        double bestSide = leftFree > rightFree + 0.5 ? -1.0 : 1.0;
        if (cutType == FLYBY) {
            double[] cand = new double[4];
            // A flyby asks Later where the target will be at half the requested duration and
            // places a still camera beside that predicted point.
            if (analysis == null || !analysis.at(secs * 0.5, cand)) return false;
            if (!standingSpot(cand, feet, radius, bestSide, world)) return false;
        } else if (cutType == SIDE || cutType == FRONT) {
            if (cutType == SIDE && Math.max(leftFree, rightFree) < height * 0.5) return false;
            if (cutType == FRONT && world.free(feet[0], feet[1], feet[2], feet[0] + f[0] * height, feet[1] + 1.0, feet[2] + f[2] * height) < height * 0.5) return false;
        } else if (cutType == TOP) {
            double biggest = radius * 2.0 + 12.0;
            // With radius 2 the limit is 16, so a top shot needs at least 8 free blocks straight
            // up.
            if (world.free(feet[0], feet[1], feet[2], feet[0], feet[1] + biggest, feet[2]) < biggest * 0.5) return false;
        } else {
            return false;
        }
        type = cutType;
        from = now;
        // The 0.6-second floor keeps the division by seconds in frame() from using zero or a tiny
        // value.
        seconds = Math.max(0.6, secs);
        side = bestSide;
        keep = 1.0;
        blockedFor = 0.0;
        lastDist = -1.0;
        nearing = false;
        passedTold = false;
        passed = false;
        return true;
    }

    private boolean standingSpot(double[] cand, double[] feet, double radius,
                                 double bestSide, IntroChase.World world) {
        // Spots are tried low first, then high, with the preferred side before the other, and the
        // first one that passes wins. A spot passes when the line from the predicted body to it is
        // clear to within 0.05, something solid lies less than 0.95 below it, and at least 70% of
        // the line to the current feet is clear.
        double[] r = right(cand[3]);
        double standOff = radius * 1.2 + 4.5;
        double[] heights = {-(radius * 0.3 + 1.6), radius * 0.4 + 2.2};
        for (double h : heights) {
            for (double sidePick : new double[]{bestSide, -bestSide}) {
                double mx = cand[0] + r[0] * sidePick * standOff;
                double my = cand[1] + h;
                double mz = cand[2] + r[2] * sidePick * standOff;
                double dBody = dist(cand[0], cand[1], cand[2], mx, my, mz);
                if (world.free(cand[0], cand[1], cand[2], mx, my, mz) < dBody - 0.05) continue;
                if (world.free(mx, my, mz, mx, my - 1.0, mz) >= 0.95) continue;
                double dFeet = dist(mx, my, mz, feet[0], feet[1], feet[2]);
                if (world.free(mx, my, mz, feet[0], feet[1], feet[2]) < dFeet * 0.7) continue;
                fixed[0] = mx;
                fixed[1] = my;
                fixed[2] = mz;
                side = sidePick;
                return true;
            }
        }
        return false;
    }

    /**
     * One smoothed frame. Writes camera x,y,z,yaw,pitch,fov,roll into out and
     * returns true while the cutaway is live. Non-flyby cuts pull the camera in
     * along the line to the target when terrain is in the way.
     */
    boolean frame(double now, double dt, double[] feet, double bodyYaw, double pitch,
                  double radius, IntroChase.World world, double[] out) {
        if (type < 0) return false;
        // t runs from 0 to 1 over the cut, and reaching 1 ends it.
        double t = (now - from) / seconds;
        if (t >= 1.0) {
            type = -1;
            return false;
        }
        double e = IntroShowMath.smooth(t);
        double[] f = forward(bodyYaw);
        double[] r = right(bodyYaw);
        double bank = 0.0;
        double x;
        double y;
        double z;
        double lookX;
        double lookY;
        double lookZ;
        double fov;
        switch (type) {
            case SIDE -> {
                double height = Math.max(8.0, radius * 2.3);
                // along slides from -0.7 to +0.8 times the radius, so the side camera drifts
                // forward with the target.
                double along = radius * (-0.7 + 1.5 * e);
                x = feet[0] + r[0] * side * height + f[0] * along;
                y = feet[1] + radius * 0.2 + 0.8;
                z = feet[2] + r[2] * side * height + f[2] * along;
                lookX = feet[0] + f[0] * radius * 0.15;
                lookY = feet[1] + radius * 0.1;
                lookZ = feet[2] + f[2] * radius * 0.15;
                fov = 58.0 - 4.0 * e;
                bank = pitch * 0.1 * side;
            }
            case TOP -> {
                // The top camera rises from 85% to 115% of its base height and sits back by 22% of
                // it; the front camera in the next case closes from 120% to 80% of its distance.
                double height = (radius * 2.0 + 12.0) * (0.85 + 0.3 * e);
                double back = height * 0.22;
                x = feet[0] - f[0] * back;
                y = feet[1] + height;
                z = feet[2] - f[2] * back;
                lookX = feet[0] + f[0] * 5.0;
                lookY = feet[1];
                lookZ = feet[2] + f[2] * 5.0;
                fov = 64.0;
            }
            case FRONT -> {
                double height = Math.max(9.0, radius * 2.5) * (1.2 - 0.4 * e);
                double aside = side * (1.5 + radius * 0.2);
                x = feet[0] + f[0] * height + r[0] * aside;
                y = feet[1] + radius * 0.3 + 1.0;
                z = feet[2] + f[2] * height + r[2] * aside;
                lookX = feet[0];
                lookY = feet[1] + radius * 0.25;
                lookZ = feet[2];
                fov = 50.0;
            }
            default -> {
                x = fixed[0];
                y = fixed[1];
                z = fixed[2];
                lookX = feet[0];
                lookY = feet[1];
                lookZ = feet[2];
                double dHere = dist(x, y, z, lookX, lookY, lookZ);
                // The field of view widens as the target nears: 48 at 42 or more blocks, 64 at
                // zero distance.
                fov = 48.0 + 16.0 * IntroShowMath.smooth(1.0 - Math.min(1.0, dHere / 42.0));
                // A passing is marked when the distance, after shrinking, starts to grow; the 1e-4
                // margin keeps jitter from flipping the state.
                if (lastDist >= 0.0) {
                    if (dHere < lastDist - 1.0E-4) {
                        nearing = true;
                    } else if (nearing && dHere > lastDist + 1.0E-4) {
                        nearing = false;
                        passed = true;
                    }
                }
                lastDist = dHere;
            }
        }
        if (type == FLYBY) {
            double dHere = dist(x, y, z, lookX, lookY, lookZ);
            // The flyby camera cannot move. It counts as blocked when the clear line falls short
            // by more than max(2, radius), and more than 0.5 blocked seconds end the cut.
            if (world.free(x, y, z, lookX, lookY, lookZ) < dHere - Math.max(2.0, radius)) {
                blockedFor += dt;
            } else {
                blockedFor = 0.0;
            }
            if (blockedFor > 0.5) {
                type = -1;
                return false;
            }
        } else {
            double dFull = dist(lookX, lookY, lookZ, x, y, z);
            double allowed = world.free(lookX, lookY, lookZ, x, y, z);
            // wanted is the clear share of the line after a 0.6 margin, clamped to 0.15..1. For
            // example, 5.6 clear of 10 gives 0.5.
            double wanted = dFull < 1.0E-3 ? 1.0 : IntroShowMath.clamp((allowed - 0.6) / dFull, 0.15, 1.0);
            // Pulling in uses a 0.07-second time constant so the camera gets in front of terrain
            // fast, while easing back out uses 0.6. The exponential form makes the smoothing
            // depend on elapsed time, not on the frame rate.
            double lag = wanted < keep ? 0.07 : 0.6;
            keep += (wanted - keep) * (1.0 - Math.exp(-Math.max(0.0, dt) / lag));
            x = lookX + (x - lookX) * keep;
            y = lookY + (y - lookY) * keep;
            z = lookZ + (z - lookZ) * keep;
            // A keep held below 0.42 for more than 0.35 seconds ends the cut.
            if (keep < 0.42) {
                blockedFor += dt;
            } else {
                blockedFor = 0.0;
            }
            if (blockedFor > 0.35) {
                type = -1;
                return false;
            }
        }
        double dx = lookX - x;
        double dy = lookY - y;
        double dz = lookZ - z;
        out[0] = x;
        out[1] = y;
        out[2] = z;
        // The yaw matches forward(), since forward(yaw) is (-sin, cos) and atan2 of that returns
        // yaw, so the camera faces the look point. Pitch is positive when the look point lies
        // below and is clamped to ±89.
        out[3] = Math.toDegrees(Math.atan2(-dx, dz));
        out[4] = IntroShowMath.clamp(-Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))), -89.0, 89.0);
        out[5] = fov;
        out[6] = bank;
        return true;
    }

    /**
     * Unit horizontal vector for a yaw in degrees; yaw 0 gives (0, 0, 1).
     */
    static double[] forward(double yaw) {
        double rad = Math.toRadians(yaw);
        return new double[]{-Math.sin(rad), 0.0, Math.cos(rad)};
    }

    /**
     * Perpendicular to forward() at the same yaw; yaw 0 gives (-1, 0, 0).
     */
    static double[] right(double yaw) {
        double rad = Math.toRadians(yaw);
        return new double[]{-Math.cos(rad), 0.0, -Math.sin(rad)};
    }

    private static double dist(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}

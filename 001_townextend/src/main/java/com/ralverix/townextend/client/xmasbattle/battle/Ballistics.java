package com.ralverix.townextend.client.xmasbattle.battle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The flight model as pure functions of velocity and impact: drag, gravity, bounces, slides,
 * knockback, charge scaling and finisher impact sizes.
 */
@Environment(EnvType.CLIENT)
public final class Ballistics {
    private Ballistics() {}
    // Per-tick gravity and drag.
    public static final double GRAVITY = 0.08, FALL_DRAG = 0.98, AIR_DRAG = 0.985;
    // Impact thresholds for bouncing, skipping, splatting and crashing.
    public static final double BOUNCE_AT = 0.38, SKIP_AT = 0.6, SPLAT_AT = 0.42, CRASH_AT = 1.0;
    public static final int MAX_BOUNCES = 3;
    // Maximum flight life in ticks.
    public static final int MAX_TICKS = 200;
    public static final double UP_Y = 0.94, UP_H = 0.14;
    public static final double SPIKE_Y = -1.75, SPIKE_H = 0.25, SLAM_Y = -1.15, SLAM_H = 0.12;
    // Ground slide: entry speed, per-tick drag, stop speed and tick cap.
    public static final double SLIDE_AT = 0.22, SLIDE_DRAG = 0.87, SLIDE_END = 0.07;
    public static final int SLIDE_TICKS = 40;
    public static final double BREAK_AT = 0.7, BREAK_KEEP = 0.72;
    public static final int MAX_BREAKS = 2, MAX_BREAKS_FINISH = 4;

    // One tick of flight: gravity scaled by gScale, then drag.
    public static double[] fly(double vx, double vy, double vz, double gScale) {
        // Gravity is applied before drag: from rest, vy becomes (0 − 0.08) × 0.98 = −0.0784.
        return new double[]{vx * AIR_DRAG, (vy - GRAVITY * gScale) * FALL_DRAG, vz * AIR_DRAG};
    }

    public static boolean bounces(double impact, double hspeed, int soFar) {
        // A hard landing or a fast skim both rebound, up to MAX_BOUNCES times.
        return soFar < MAX_BOUNCES && (impact >= BOUNCE_AT || hspeed >= SKIP_AT);
    }

    // Rebound velocity: horizontal speed keeps 60%, the upward kick comes from the impact, capped at 0.85.
    public static double[] bounce(double vx, double impact, double vz, boolean crash, boolean slam) {
        // A slam always kicks at least 0.58. Impact 1.0 without a crash gives 0.42.
        double up = slam ? Math.max(0.58, impact * 0.5) : Math.max(0.24, impact * (crash ? 0.32 : 0.42));
        return new double[]{vx * 0.6, Math.min(0.85, up), vz * 0.6};
    }

    // Knockback {horizontal, vertical} for a knock value clamped to 0.9..2.6.
    public static double[] away(double knock) {
        double k = Math.max(0.9, Math.min(2.6, knock));
        // Knock 0.9 gives {0.38, 0.4}. Knock 2.6 reaches both caps, {1.0, 0.62}.
        return new double[]{Math.min(1.0, 0.38 + (k - 0.9) * 0.4), Math.min(0.62, 0.4 + (k - 0.9) * 0.14)};
    }

    // Launch {horizontal, vertical} for a juggle hit; each further hit is weaker, down to 25%.
    public static double[] juggle(double knock, int count) {
        // From the fifth hit on, keep stays at 0.25. Knock 1 on the second hit gives {0.462,
        // 0.21}.
        double keep = Math.max(0.25, 1.0 - count * 0.15);
        return new double[]{Math.min(0.9, 0.16 + Math.max(0, knock) * 0.5) * keep, 0.3 * keep};
    }

    // Gravity scale grows with the juggle count, up to 2.2x.
    public static double juggleGravity(int count) {
        return Math.min(2.2, 1.0 + count * 0.12);
    }

    // Weight factor from body size: bigger bodies get a smaller factor (0.72..1.05).
    public static double heft(double width, double height) {
        double size = Math.sqrt(Math.max(0.05, width * height));
        // An area of 1 gives 0.96. Areas under 0.05 are treated as 0.05.
        return Math.max(0.72, Math.min(1.05, 1.12 - size * 0.16));
    }

    // Crash part size from speed.
    public static double crashPart(double speed) {
        return Math.max(0.008, Math.min(0.045, 0.01 + 0.022 * speed));
    }

    // --- Charge scaling: charge is 0..1 ---

    // A held shot hits harder: up to 1.75x, or 1.4x for an ult.
    public static double chargeDamage(double charge, boolean ult) {
        double c = clamp01(charge);
        return 1.0 + (ult ? 0.4 : 0.75) * c;
    }

    // A held projectile reaches further: up to 1.25x.
    public static double chargeRange(double charge) {
        return 1.0 + 0.25 * clamp01(charge);
    }

    // A held beam lasts longer: up to 1.6x.
    public static double chargeBeamTime(double charge) {
        return 1.0 + 0.6 * clamp01(charge);
    }

    // Extra beam strikes: +1 at half charge, +1 more at a full hold.
    public static int chargeBeamHits(int hits, double charge) {
        // Uses the raw charge, unclamped. Hits below 1 count as 1, so the most this adds is +2.
        return Math.max(1, hits) + (charge >= 0.5 ? 1 : 0) + (charge >= 0.99 ? 1 : 0);
    }

    // A held detonation spreads wider: up to 1.8x.
    public static double chargeRadius(double charge) {
        return 1.0 + 0.8 * clamp01(charge);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(1.0, v);
    }

    // One tick of ground slide: returns the bled-off horizontal velocity.
    public static double[] slide(double vx, double vz) {
        return new double[]{vx * SLIDE_DRAG, vz * SLIDE_DRAG};
    }

    // How far a slide carries from a starting speed, running the same drag as slide().
    public static double slideLength(double speed) {
        double d = 0;
        // The speed check comes before drag. A start below SLIDE_END slides 0, and 0.5 carries
        // about 2.9 blocks.
        for (int i = 0; i < SLIDE_TICKS && speed >= SLIDE_END; i++) {
            speed *= SLIDE_DRAG;
            d += speed;
        }
        return d;
    }

    // Finisher launch values; the first grows with knock, up to 1.6.
    public static double[] finisher(double knock) {
        return new double[]{Math.min(1.6, 1.0 + Math.max(0, knock) * 0.25), 0.46};
    }

    // --- Finisher impact ---

    // Crater radius: wider for a harder impact, capped at 4.2.
    public static double craterRadius(double impact) { return Math.min(4.2, 1.5 + impact * 1.1); }

    // Crater depth: two blocks for a heavy impact, otherwise one.
    public static int craterDepth(double impact) { return impact >= 1.3 ? 2 : 1; }

    // Shockwave reach, capped at 9.
    public static double shockRadius(double impact) { return Math.min(9.0, 4.0 + impact * 2.5); }

    // Shockwave push strength, capped at 1.1.
    public static double shockPower(double impact) { return Math.min(1.1, 0.35 + impact * 0.3); }

}

package com.ralverix.townextend.client.intro;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The intro's timing and motion math, kept free of client types: the small functions that decide
 * how the scene looks at a given moment.
 */
@Environment(EnvType.CLIENT)
final class IntroShowMath {

    private IntroShowMath() {}

    /**
     * A tick clock running at an adjustable rate: each game tick advances it by {@code rate}, and
     * the whole ticks crossed are handed out, at most six at once.
     */
    @Environment(EnvType.CLIENT)
    static final class Clock {
        double time;
        long told;
        double rate = 1;

        /** Advances one game tick; returns how many whole ticks that crossed, at most six. */
        int tick() {
            time += rate;
            // The small epsilon lets accumulated error such as 2.9999999 count as 3.
            long whole = (long) Math.floor(time + 1e-9);
            // Ticks past the cap are held back, not lost: rate 10 gives 6 now and the other 4 on
            // later ticks, since told trails time.
            int n = (int) Math.max(0, Math.min(6, whole - told));
            told += n;
            return n;
        }

        /** The fraction of a tick past the last one handed out, for the game's partial tick. */
        float partial(float gamePartial) {
            // Can exceed 1 while ticks are held back.
            return (float) Math.max(0, time - told + rate * gamePartial);
        }
    }

    /**
     * The playback rate for a state. In flight it slows in dives, speeds up in climbs and when
     * boosting, and runs fast right after taking off from a hover and while braking to land.
     */
    static double tempo(String state, double time, boolean coming, double elevation, double width, boolean turning, boolean fast) {
        return switch (state) {
            // Covers "fly" and every state not listed below.
            default -> {
                double rise = coming ? 1 - smooth(time / 1.7) : 0;
                double brake = turning ? 1 - smooth((width - 6) / 24) : 0;
                double shape = 0.72;
                double pull = smooth((elevation - 9) / 16);
                double lift = smooth((-elevation - 8) / 14);
                // Elevation 25 pulls fully to 0.28, -22 lifts fully to 1.5, and near 0 it stays
                // 0.72.
                shape += (0.28 - shape) * pull + (1.5 - shape) * lift;
                if (fast) shape = Math.max(shape, 1.8);
                // Applied after the boost floor, so just after taking off the rate is 2.05
                // whatever came before, easing out over 1.7 s.
                shape += (2.05 - shape) * rise;
                yield shape + (2.1 - shape) * brake;
            }
            case "off" -> 1;
            case "hover" -> 1.35;
            case "landed" -> 1.55;
            case "flyaway" -> 1.85;
        };
    }

    /**
     * The flight's pitch offset in degrees: nose up after taking off and while braking to land,
     * nose down in dives. Zero outside flight.
     */
    static double tilt(String state, double time, boolean coming, double elevation, double width, boolean turning) {
        if (!state.equals("fly")) return 0;
        double rise = coming ? 1 - smooth(time / 1.5) : 0;
        // Zero at width 0, full near width 3, fading out by 23.
        double bank = turning ? (1 - smooth((width - 3) / 20)) * smooth(width / 3) : 0;
        double pull = smooth((elevation - 12) / 18);
        return -15 * rise - 19 * bank + 6 * pull;
    }

    @Environment(EnvType.CLIENT)
    static final class Plan {
        /** Fraction of the flight the storm lasts; 0 without a storm. */
        double stormUntil;
        /** Each cut's start fraction, its shot, and its length in seconds. */
        final List<double[]> cuts = new ArrayList<>();
        /** Fraction of the flight at which the title shows. */
        double titleAt = -1;
        /** Fraction span in which the flock flies along; -1 when there is none. */
        double flockFrom = -1, flockTo = -1;
        /** Fraction span in which boosting is used. */
        double boostFrom, boostTo;
    }

    /**
     * Plans a flight of the given length at the given cruise speed: the storm's share, the camera
     * cuts spread over the middle of the flight, the title, the flock and the boost span.
     */
    static Plan plan(double length, double cruise, boolean storm, boolean cuts, boolean flock) {
        Plan p = new Plan();
        // At least 4 seconds, with cruise floored at 6, e.g. length 120 at cruise 10 gives 12 s.
        double seconds = Math.max(4, length / Math.max(6, cruise));
        // e.g. 12 s gives 4.2 / 12 = 0.35, clamped to 0.28.
        p.stormUntil = storm ? clamp(4.2 / seconds, 0.12, 0.28) : 0;
        double u0 = storm ? p.stormUntil + 2 / seconds : 0.12, u1 = 0.86;
        double span = (u1 - u0) * seconds;
        if (cuts && span >= 3.2) {
            // e.g. 12 s without storm: span (0.86 - 0.12) * 12 = 8.88, n = 2, shots SIDE and
            // FLYBY.
            int n = (int) clamp(Math.floor(span / 3.6), 1, 4);
            int[] which = n == 1 ? new int[] {FLYBY}
                    : n == 2 ? new int[] {SIDE, FLYBY} : n == 3 ? new int[] {SIDE, TOP, FLYBY} : new int[] {SIDE, TOP, FLYBY, FRONT};
            // Indexed by shot constant, so the order must follow SIDE, TOP, FLYBY, FRONT.
            double[] wanted = {2.3, 2.7, 2.6, 2.2}; // preferred length of each shot in seconds
            double each = span / n;
            for (int i = 0; i < n; i++) {
                // Each cut starts a little into its slot, by 10% of it but at most 0.4 s.
                double u = u0 + (i * each + Math.min(0.4, each * 0.1)) / seconds;
                p.cuts.add(new double[] {u, which[i], Math.min(wanted[which[i]], each * 0.62)});
                if (which[i] == TOP) p.titleAt = u + 0.25 / seconds;
            }
        }
        if (p.titleAt < 0) p.titleAt = u0 + 0.35 * (u1 - u0);
        if (flock && span >= 5) {
            p.flockFrom = u0 + 0.28 * (u1 - u0);
            p.flockTo = 0.84;
        }
        p.boostFrom = Math.max(0.04, u0 - 0.5 / seconds);
        p.boostTo = 0.88;
        return p;
    }

    /** The storm's strength: it gathers from the start and clears once the roar has passed. */
    static double storm(double ranFor, double sinceBurst) {
        double brew = smooth(ranFor / 1.1);
        // Full strength until 0.85 s after the burst, then clears over 2.6 s.
        return sinceBurst < 0.85 ? brew : brew * (1 - smooth((sinceBurst - 0.85) / 2.6));
    }

    /** The sun coming up, a little after the storm starts to clear. */
    static double sun(double sinceBurst) {
        // Starts 0.2 s after the storm begins to clear and takes 3.2 s.
        return sinceBurst < 0.85 ? 0 : smooth((sinceBurst - 0.85 - 0.2) / 3.2);
    }

    /** A boost: it lasts {@link #TIME} seconds and can fire again {@link #WAIT} seconds after it ends. */
    @Environment(EnvType.CLIENT)
    static final class Boost {
        static final double TIME = 1.6;
        static final double WAIT = 2.8;
        private double from = -1e3, readyAt = -1e3;

        boolean ready(double t) { return t >= readyAt; }
        boolean on(double t) { return t >= from && t - from < TIME; }

        boolean go(double t) {
            if (!ready(t)) return false;
            from = t;
            // Ready again 4.4 s after firing.
            readyAt = t + TIME + WAIT;
            return true;
        }

        double level(double t) {
            double a = t - from;
            if (a < 0 || a >= TIME) return 0;
            // Rises over 0.15 s, holds, then fades from 0.88 s to 1.6 s.
            return a < 0.15 ? a / 0.15 : 1 - smooth((a - TIME * 0.55) / (TIME * 0.45));
        }

        /**
         * e.g. fired at 0, at t = 2.2 the charge is 1 - 2.2 / 4.4 = 0.5.
         */
        double charge(double t) { return ready(t) ? 1 : clamp(1 - (readyAt - t) / (TIME + WAIT), 0, 1); }
    }

    static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    static double smooth(double t) {
        t = clamp(t, 0, 1);
        // Smoothstep: 0 to 1 with flat ends, and 0.5 maps to 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Camera shots a cut can use. */
    static final int SIDE = 0, TOP = 1, FLYBY = 2, FRONT = 3;

    static final double CHARGE = 0.85;
    static final double OPENING = 2.6;

    /**
     * A flock member's offset from the flyer, as right, up and forward. Members pair off left and
     * right in rows behind the flyer, bob gently, come in from far behind and below as
     * {@code joined} rises, and peel off outward and upward as {@code leaving} rises.
     *
     * @param slot member index; even ones fly on the left
     * @param widthU the flyer's size
     * @param joined 0 far away, 1 in formation
     * @param leaving 0 in formation, rising as the member leaves
     * @param out receives right, up and forward
     */
    static void formation(int slot, int row, double widthU, double time, double joined, double leaving, double[] out) {
        int rank = slot / 2 + 1; // 1 = the nearest pair, 2 = behind them
        double side = slot % 2 == 0 ? -1 : 1; // even slots on the left
        double t = side * (widthU * 0.75 + 2.4 * rank);
        // The constant 0.36 * side puts right-hand members slightly ahead of left-hand ones.
        double f = -(widthU * 0.35 + 2.6 * rank) + 1.2 * side * 0.3;
        // Each rank flies half a unit higher, bobbing by up to 0.53.
        double r = 0.5 * rank + 0.38 * Math.sin(time * 1.7 + slot * 1.31) + 0.15 * Math.sin(time * 2.9 + slot * 0.7);
        double gather = 1 - smooth(joined);
        // At joined 0 a member trails 38 + 6 * rank behind and sits lower and wider.
        f -= gather * (38 + 6 * rank);
        r -= gather * (9 + 2 * rank);
        t += side * gather * 6;
        // Leaving accelerates outward and back along the flyer's course, while easing upward.
        double leavingSq = leaving <= 0 ? 0 : leaving * leaving;
        t += side * leavingSq * (34 + 5 * rank);
        r += smooth(leaving) * (18 + 3 * rank);
        f += leavingSq * 14;
        out[0] = t;
        out[1] = r;
        out[2] = f;
    }
}

package com.ralverix.townextend.client.intro;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A Catmull-Rom curve through the positions of the points, with an arc-length table so that positions and
 * directions can be looked up by distance along the curve.
 *
 * <p>Only positions are interpolated, never angles; the direction is derived from the curve.
 *
 * <p>The resulting curve is C1-continuous at the points (and therefore so is the direction).
 */
@Environment(EnvType.CLIENT)
final class IntroPath {
    /** Samples per Catmull-Rom segment. */
    private static final int PER_SEGMENT = 32;
    /**
     * The arc-length table, in parallel arrays: the position of each sample (xs/ys/zs) and the length
     * accumulated up to it (len). {@code at} holds the distance along the curve at which each point falls.
     */
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;
    private final double[] len;
    private final double[] at;
    private final int n;

    /** @param points the points of the curve, in absolute coordinates and in order (at least 1). */
    IntroPath(List<double[]> points) {
        int m = points.size();
        if (m == 0) throw new IllegalArgumentException("no points");
        // A single point: add a second one 0.01 blocks away so that there is a segment.
        if (m == 1) {
            double[] only = points.get(0);
            // List.of builds a new list, so the caller's list is not changed.
            points = List.of(only, new double[]{ only[0], only[1], only[2] + 0.01 });
            m = 2;
        }
        // The ends get an extra point before the first and after the last (reflecting the adjacent
        // one) so that the curve goes through all of them.
        // Sample count: PER_SEGMENT samples per segment plus the last point.
        final int samples = (m - 1) * PER_SEGMENT + 1;
        xs = new double[samples];
        ys = new double[samples];
        zs = new double[samples];
        len = new double[samples];
        at = new double[m];
        int k = 0;
        double[] q = new double[3];
        for (int i = 0; i < m - 1; i++) {
            // Point 1 reflected through point 0: points at x = 0 and x = 3 give an extra point at
            // x = -3.
            double[] p0 = i > 0 ? points.get(i - 1) : mirror(points.get(1), points.get(0));
            double[] p1 = points.get(i);
            double[] p2 = points.get(i + 1);
            double[] p3 = (i + 2 < m) ? points.get(i + 2) : mirror(points.get(m - 2), points.get(m - 1));
            for (int j = 0; j < PER_SEGMENT; j++) {
                // u runs from 0 to 31/32, so u = 1 is never sampled here. The next segment's u =
                // 0, or the point appended after the loop, supplies it, so no sample is
                // duplicated.
                catmull(p0, p1, p2, p3, j / (double) PER_SEGMENT, q);
                put(k++, q);
            }
        }
        put(k++, points.get(m - 1));
        n = k;
        // Accumulated length and where each point falls within that length.
        for (int i = 1; i < n; i++) {
            double dx = xs[i] - xs[i - 1];
            double dy = ys[i] - ys[i - 1];
            double dz = zs[i] - zs[i - 1];
            len[i] = len[i - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        for (int i = 0; i < m; i++) {
            // Sample i*PER_SEGMENT is point i itself, because each segment starts exactly at its
            // p1 (u = 0). For the last point the index equals n - 1, so the min only guards it.
            at[i] = len[Math.min(n - 1, i * PER_SEGMENT)];
        }
    }

    private void put(int k, double[] q) {
        xs[k] = q[0];
        ys[k] = q[1];
        zs[k] = q[2];
    }

    private static double[] mirror(double[] other, double[] end) {
        return new double[]{ 2 * end[0] - other[0], 2 * end[1] - other[1], 2 * end[2] - other[2] };
    }

    /**
     * Catmull-Rom (centripetal parameterization): passes through p1 (u=0) and p2 (u=1), C1 at the
     * junctions. Zero allocation: writes the point into {@code out}.
     */
    private static void catmull(double[] p0, double[] p1, double[] p2, double[] p3, double u, double[] out) {
        // The knot spacing is the square root of each chord length (the fourth root of its
        // square); for example, points 4 blocks apart add 2. The 1e-4 floor keeps repeated points
        // from giving zero-width intervals.
        double t0 = 0, t1 = t0 + knot(p0, p1), t2 = t1 + knot(p1, p2), t3 = t2 + knot(p2, p3);
        double t = t1 + (t2 - t1) * u;
        for (int c = 0; c < 3; c++) {
            double a1 = lerp(p0[c], p1[c], t0, t1, t);
            double a2 = lerp(p1[c], p2[c], t1, t2, t);
            double a3 = lerp(p2[c], p3[c], t2, t3, t);
            double b1 = lerp(a1, a2, t0, t2, t);
            double b2 = lerp(a2, a3, t1, t3, t);
            out[c] = lerp(b1, b2, t1, t2, t);
        }
    }

    private static double knot(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        return Math.max(1e-4, Math.pow(dx * dx + dy * dy + dz * dz, 0.25));
    }

    private static double lerp(double a, double b, double ta, double tb, double t) {
        // A knot interval narrower than 1e-9 returns a instead of dividing by zero.
        return (tb - ta) < 1e-9 ? a : a + (b - a) * (t - ta) / (tb - ta);
    }

    /** Total length of the curve, in blocks. */
    double length() {
        return len[n - 1];
    }

    /** Distance along the curve at which point {@code i} (clamped to the valid range) falls. */
    double pointAt(int i) {
        return at[Math.max(0, Math.min(at.length - 1, i))];
    }

    int points() {
        return at.length;
    }

    /** It writes the position at distance {@code s} (clamped at the ends) into {@code out[3]}. */
    void at(double s, double[] out) {
        if (s <= 0) {
            out[0] = xs[0];
            out[1] = ys[0];
            out[2] = zs[0];
            return;
        }
        if (s >= len[n - 1]) {
            out[0] = xs[n - 1];
            out[1] = ys[n - 1];
            out[2] = zs[n - 1];
            return;
        }
        // The search keeps len[lo] <= s < len[hi]. The early returns above put s strictly between
        // len[0] and len[n - 1], so the search ends on the two samples around s.
        int lo = 0, hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (len[mid] <= s) lo = mid;
            else hi = mid;
        }
        // Repeated points give samples with zero length between them; the floor avoids dividing by
        // zero.
        double f = (s - len[lo]) / Math.max(1e-9, len[hi] - len[lo]);
        out[0] = xs[lo] + (xs[hi] - xs[lo]) * f;
        out[1] = ys[lo] + (ys[hi] - ys[lo]) * f;
        out[2] = zs[lo] + (zs[hi] - zs[lo]) * f;
    }

    /** Unit direction of the curve at distance {@code s}, averaged over ±h so as to smooth out segment joints. */
    void direction(double s, double h, double[] out) {
        double[] a = new double[3], b = new double[3];
        // Before the start it looks ahead from the start (turn() asks 2 blocks back); otherwise
        // that window would be taken for the end of the curve.
        double s0 = Math.max(0, s - h), s1 = Math.min(length(), Math.max(0, s) + h);
        if (s1 - s0 < 1e-3) {
            // At the end of the curve (or with a very short one) it looks backward so as not to collapse.
            s0 = Math.max(0, length() - 2 * h);
            s1 = length();
        }
        at(s0, a);
        at(s1, b);
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-6) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 1; // degenerate path (a repeated point): it does not crash, it looks ahead on the axis
            return;
        }
        out[0] = dx / l;
        out[1] = dy / l;
        out[2] = dz / l;
    }

    /** Yaw (degrees) toward a direction: +Z is yaw 0, -X is yaw 90. */
    static double yaw(double[] d) {
        return Math.toDegrees(Math.atan2(-d[0], d[2]));
    }

    /** Pitch (degrees) toward a direction: negative when it points up (+Y). */
    static double pitch(double[] d) {
        // Clamping keeps asin defined when rounding pushes d[1] slightly past ±1.
        return -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, d[1]))));
    }

    /**
     * How much the direction of travel turns around here, in degrees of yaw per block: the change of the
     * heading between a direction 2 blocks behind and one 2 blocks ahead, divided by that span. It stays
     * at 0 whenever either direction is almost vertical, or the span is shorter than half a block.
     */
    double turn(double s) {
        final double h = 2.0;
        double[] a = new double[3], b = new double[3];
        // s - h may be negative and s + h may be past the end; direction clamps both.
        direction(s - h, 1.0, a);
        direction(s + h, 1.0, b);
        // A horizontal component below 0.25 means the unit direction is within about 14.5 degrees
        // of vertical.
        if (Math.hypot(a[0], a[2]) < 0.25 || Math.hypot(b[0], b[2]) < 0.25) return 0;
        // Wrapping keeps a heading change across ±180 small: 170 to -170 gives 20, not -340.
        double d = wrap(yaw(b) - yaw(a));
        // Near the ends the window is cut off by the curve, so the span shrinks; below half a
        // block the turn is reported as 0.
        double span = Math.min(length(), s + h) - Math.max(0, s - h);
        return span < 0.5 ? 0 : d / span;
    }

    /**
     * Smoothly follows a moving target: exponential smoothing towards the target that also takes the
     * target's speed over the step into account. {@code before} and {@code now} are the target at the
     * previous and current step; dt and time in seconds.
     */
    static double follow(double value, double before, double now, double dt, double time) {
        if (dt <= 0) return value;
        if (time <= 1e-6) return now; // without smoothing, it jumps to the target
        double a = Math.exp(-dt / time);
        // Speed of the target over this step.
        double r = (now - before) / dt;
        // Exact step of a first-order lag whose target moves at constant speed from before to now
        // over dt. For such a target, several short steps give the same result as one long one, so
        // frame rate does not change the motion. Example: value 0, before 0, now 1, dt 1, time 1
        // gives a ≈ 0.368 and r = 1, so the result is ≈ 0.368. The -r*time term is the steady lag
        // behind a target moving at constant speed.
        return now - r * time + (value - before + r * time) * a;
    }

    /** {@link #follow} for angles in degrees (it wraps the differences into [-180,180)). */
    static double followAngle(double value, double before, double now, double dt, double time) {
        if (dt <= 0) return value;
        if (time <= 1e-6) return now; // without smoothing, it jumps to the target
        double a = Math.exp(-dt / time);
        double r = wrap(now - before) / dt;
        // Differences are taken relative to before, so value may be any unwrapped angle; the
        // result itself is not wrapped back into [-180,180).
        return now - r * time + (wrap(value - before) + r * time) * a;
    }

    /** Wraps degrees into [-180,180). */
    static double wrap(double deg) {
        // Java's % keeps the sign of the dividend, so deg lies in (-360, 360) here. For example,
        // -190 becomes 170, and 540 becomes 180 and then -180.
        deg %= 360.0;
        if (deg >= 180.0) deg -= 360.0;
        if (deg < -180.0) deg += 360.0;
        return deg;
    }
}

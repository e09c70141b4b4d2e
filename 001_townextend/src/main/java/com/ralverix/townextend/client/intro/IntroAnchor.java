package com.ralverix.townextend.client.intro;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Plans anchor points along the intro path: each anchor keeps a stretch of the path within a
 * given horizontal reach, and consecutive stretches chain together until the path's end.
 */
@Environment(EnvType.CLIENT)
final class IntroAnchor {

    private IntroAnchor() {
    }

    /** One anchor point and the stretch of path it covers. */
    @Environment(EnvType.CLIENT)
    static final class Spot {
        final double x, z;
        /** The covered stretch, in blocks along the path. */
        final double from, to;
        /** Farthest horizontal distance from this point to the covered stretch. */
        final double reach;
        /** Highest path point in the covered stretch. */
        final double top;

        Spot(double x, double z, double from, double to, double reach, double top) {
            this.x = x;
            this.z = z;
            this.from = from;
            this.to = to;
            this.reach = reach;
            this.top = top;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "(%.0f, %.0f) for blocks %.0f to %.0f of the path (%.0f away at most)",
                    x, z, from, to, reach);
        }
    }

    /**
     * Plans the anchors from {@code departDist} to the end of the path, each covering as much
     * path as fits within {@code leash}. Returns an empty list when no valid plan exists.
     *
     * @param arc        the path
     * @param departDist where along the path planning starts
     * @param leash      the largest allowed distance from an anchor to its stretch
     * @param behind     how far behind the current position a stretch also has to cover
     * @param lead       how far before the end of a stretch the next one begins
     * @param minRun     the least path a non-final stretch has to cover ahead
     * @param end        the final mark, preferred as the last anchor; may be null
     * @param most       the largest number of anchors allowed
     */
    static List<Spot> plan(IntroPath arc, double departDist, double leash, double behind, double lead,
                           double minRun, double[] end, int most) {
        List<Spot> spots = new ArrayList<>();
        double length = arc.length();
        // A leash under 16 blocks or a path shorter than 1 block gives an empty plan straight
        // away.
        if (leash < 16 || length < 1) {
            return spots;
        }
        // Sample the path every 2 to 8 blocks, finer for a smaller leash.
        double sample = Math.max(2.0, Math.min(8.0, leash / 8.0));
        // The +1 puts the last sample on the path's end. For example, length 37 with 5-block
        // samples gives 9 samples, and the ninth is clamped from 40 to 37.
        int samples = (int) Math.ceil(length / sample) + 1;
        double[] xs = new double[samples];
        double[] ys = new double[samples];
        double[] zs = new double[samples];
        double[] dist = new double[samples];
        double[] scratch = new double[3];
        for (int i = 0; i < samples; i++) {
            dist[i] = Math.min(length, i * sample);
            arc.at(dist[i], scratch);
            xs[i] = scratch[0];
            ys[i] = scratch[1];
            zs[i] = scratch[2];
        }

        // The start is clamped to lie between 0 and the path length.
        double from = Math.max(0, Math.min(length, departDist));
        double[] centre = new double[3];
        // At most 64 stretches are tried. Running out of passes before reaching the end falls
        // through to an empty plan.
        for (int guard = 0; guard < 64; guard++) {
            // Each stretch begins behind blocks back so it also covers path just passed. The
            // search below only looks from start on, so limit is never before the current
            // position.
            int lo = index(dist, Math.max(0, from - behind));
            int start = index(dist, from);
            int hi = samples - 1;
            int limit;
            // When the whole rest of the path fits, it becomes the last stretch without searching.
            if (circle(xs, zs, lo, hi, centre) <= leash) {
                limit = hi;
            } else {
                int lowerBound = start;
                int upperBound = hi;
                limit = -1;
                // This finds the largest end index whose covering circle stays within the leash.
                // It treats the circle as growing as hit moves later.
                while (lowerBound <= upperBound) {
                    int hit = (lowerBound + upperBound) >>> 1;
                    if (circle(xs, zs, lo, hit, centre) <= leash) {
                        limit = hit;
                        lowerBound = hit + 1;
                    } else {
                        upperBound = hit - 1;
                    }
                }
            }
            // Nothing from here on fits within the leash: no plan.
            if (limit < 0) {
                return new ArrayList<>();
            }
            boolean lastStop = limit >= samples - 1;
            // A non-final stretch that gains less than minRun blocks ahead gives no plan.
            if (!lastStop && dist[limit] - from < minRun) {
                return new ArrayList<>();
            }
            // This is recomputed for limit, because centre still comes from the search's
            // last probe, which may not be limit.
            double spotReach = circle(xs, zs, lo, limit, centre);
            double centerX = centre[0], centerZ = centre[1];
            if (lastStop && end != null) {
                // Last anchor: use the end mark when the whole stretch fits around it, otherwise
                // the point closest to it on the way from the circle's centre that still fits.
                double reachedFromEnd = 0;
                for (int i = lo; i <= limit; i++) {
                    reachedFromEnd = Math.max(reachedFromEnd, Math.hypot(xs[i] - end[0], zs[i] - end[1]));
                }
                if (reachedFromEnd <= leash) {
                    centerX = end[0];
                    centerZ = end[1];
                    spotReach = reachedFromEnd;
                } else {
                    // This bisects along the line from the circle's centre (u = 0) towards the end
                    // mark (u = 1). u = 0 always fits, because the stretch's circle is within the
                    // leash. 24 halvings settle u to about 1/16 million of that line.
                    double near = 0, far = 1;
                    for (int iteration = 0; iteration < 24; iteration++) {
                        double u = (near + far) / 2;
                        double tx = centre[0] + (end[0] - centre[0]) * u;
                        double tz = centre[1] + (end[1] - centre[1]) * u;
                        double reach = 0;
                        for (int i = lo; i <= limit; i++) {
                            reach = Math.max(reach, Math.hypot(xs[i] - tx, zs[i] - tz));
                        }
                        if (reach <= leash) {
                            near = u;
                        } else {
                            far = u;
                        }
                    }
                    centerX = centre[0] + (end[0] - centre[0]) * near;
                    centerZ = centre[1] + (end[1] - centre[1]) * near;
                    // The reach is measured from the chosen point rather than taken from the
                    // circle.
                    spotReach = 0;
                    for (int i = lo; i <= limit; i++) {
                        spotReach = Math.max(spotReach, Math.hypot(xs[i] - centerX, zs[i] - centerZ));
                    }
                }
            }
            // Highest path point the anchor covers.
            double high = -1e9;
            // lo is never past limit, so at least one sample is scanned.
            for (int i = lo; i <= limit; i++) {
                high = Math.max(high, ys[i]);
            }
            spots.add(new Spot(centerX, centerZ, from, dist[limit], spotReach, high));
            if (lastStop) {
                return spots;
            }
            // Reaching most anchors before the path's end gives no plan.
            if (spots.size() >= most) {
                return new ArrayList<>();
            }
            // The next stretch starts lead blocks before this one ends.
            double runUpStart = dist[limit] - lead;
            // The next start must move more than 1 block forward, or the loop could stall. For
            // example, from 30 with a stretch ending at 50 and lead 10, the next stretch starts at
            // 40.
            if (runUpStart <= from + 1) {
                return new ArrayList<>();
            }
            from = runUpStart;
        }
        return new ArrayList<>();
    }

    /** A list of anchors together with the see distance and reach it was planned for. */
    @Environment(EnvType.CLIENT)
    static final class Plan {
        final List<Spot> spots;
        final double see, reach;

        Plan(List<Spot> spots, double see, double reach) {
            this.spots = spots;
            this.see = see;
            this.reach = reach;
        }
    }

    /**
     * Tries see distances from {@code see} down to {@code seeLeast} in steps of 8, with the reach
     * being the loaded radius minus the see distance and {@code camMargin} (capped at
     * {@code reachMost}), and keeps the plan with the fewest anchors. Stops early at a
     * single-anchor plan; when nothing fits, returns an empty plan for the full see distance.
     */
    static Plan best(IntroPath arc, double departDist, double loadedRadiusXz, double camMargin,
                     double see, double seeLeast, double reachMost, double behind, double lead,
                     double minRun, double[] end, int most) {
        Plan best = null;
        // The floor is clamped to lie between 0 and see. For example, see 60 and seeLeast 40 tries
        // 60, 52, 44 and 40, because the last step is clamped to the floor.
        double floor = Math.min(see, Math.max(0, seeLeast));
        for (double seeDown = see; ; ) {
            // A smaller see distance leaves more reach. For example, loaded radius 160, see 64,
            // margin 16 and reachMost 96 give 80. A reach under 16 yields no spots.
            double reach = Math.min(loadedRadiusXz - seeDown - camMargin, reachMost);
            List<Spot> spots = plan(arc, departDist, reach, behind, lead, minRun, end, most);
            // Larger see distances are tried first, and only a strictly smaller count replaces the
            // best, so ties keep the larger see distance.
            if (!spots.isEmpty() && (best == null || spots.size() < best.spots.size())) {
                best = new Plan(spots, seeDown, reach);
                // A single anchor can't be beaten.
                if (best.spots.size() == 1) {
                    break;
                }
            }
            // The 1e-9 tolerance absorbs rounding from the repeated subtraction.
            if (seeDown <= floor + 1e-9) {
                break;
            }
            seeDown = Math.max(floor, seeDown - 8);
        }
        return best != null ? best : new Plan(new ArrayList<>(), see,
                Math.min(loadedRadiusXz - see - camMargin, reachMost));
    }

    /** Latest index whose distance is at or before {@code s}. */
    private static int index(double[] dist, double s) {
        int lo = 0, hi = dist.length - 1;
        while (lo < hi) {
            // Rounding mid up makes lo always advance. The result is 0 when s lies before every
            // sample. The 1e-9 tolerance lets a sample equal to s count as at or before it.
            int mid = (lo + hi + 1) >>> 1;
            if (dist[mid] <= s + 1e-9) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * Approximate smallest circle containing the points {@code [from..to]}, by repeatedly
     * stepping towards the farthest point (Badoiu-Clarkson). Writes the centre into
     * {@code center} and returns the farthest distance from it.
     */
    static double circle(double[] xs, double[] zs, int from, int to, double[] center) {
        // The centre starts at the midpoint of the first and last points.
        double centerX = (xs[from] + xs[to]) / 2, centerZ = (zs[from] + zs[to]) / 2;
        for (int iteration = 1; iteration <= 600; iteration++) {
            int farthest = from;
            double best = -1;
            for (int i = from; i <= to; i++) {
                double d = (xs[i] - centerX) * (xs[i] - centerX) + (zs[i] - centerZ) * (zs[i] - centerZ);
                if (d > best) {
                    best = d;
                    farthest = i;
                }
            }
            // The step towards the farthest point shrinks as 1/(iteration+1): half the way on the
            // first pass, a third on the second. This lets the centre settle after 600 passes.
            centerX += (xs[farthest] - centerX) / (iteration + 1);
            centerZ += (zs[farthest] - centerZ) / (iteration + 1);
        }
        // The radius is measured from the centre the iteration ended on.
        double radius = 0;
        for (int i = from; i <= to; i++) {
            radius = Math.max(radius, Math.hypot(xs[i] - centerX, zs[i] - centerZ));
        }
        center[0] = centerX;
        center[1] = centerZ;
        return radius;
    }

    /**
     * The farthest horizontal distance from a point to the path between {@code from} and
     * {@code to}, sampled every 4 blocks and at {@code to}.
     */
    static double farthest(IntroPath arc, double x, double z, double from, double to) {
        double far = 0;
        double[] at = new double[3];
        // Sampling starts at max(0, from), and the last sample is clamped to to. For example, 0 to
        // 10 samples 0, 4, 8 and 10. When from is at or past to, only to is sampled.
        for (double s = Math.max(0, from); ; s += 4) {
            double here = Math.min(to, s);
            arc.at(here, at);
            far = Math.max(far, Math.hypot(at[0] - x, at[2] - z));
            if (here >= to) {
                return far;
            }
        }
    }
}

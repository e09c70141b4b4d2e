/*
 * Picks standing spots and walking paths for the intro camera or figure over a caller-supplied
 * World, which answers floor-height, body-fit and line-of-sight queries. free scans a disc of
 * candidate cells nearest first and returns the first spot that has room and can be seen, or else
 * the nearest spot that only has room. route first tries a direct walk with straight; only when
 * that fails does it run a grid search, then thins the grid path back down to straight-walkable
 * legs. Both rely on World.floor returning NaN where there is no floor.
 */
package com.ralverix.townextend.client.intro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class IntroSpots {

    static final double HALF = 0.3;

    static final double TALL = 1.8;

    private IntroSpots() {}

    /**
     * Queries the caller's level geometry; floor searches near a given height, fits tests a body
     * standing with its feet at the point, sees tests a sight line between two points.
     */
    @Environment(EnvType.CLIENT)
    interface World {

        double floor(double x, double nearY, double z);

        boolean fits(double x, double feetY, double z);

        boolean sees(double fx, double fy, double fz, double tx, double ty, double tz);
    }

    /**
     * Returns {x, floorY, z} or null, searching cells 0.25 apart within searchRadius of (cx, cz).
     * For example, searchRadius 1 gives n = 4, so only offsets with i*i + j*j <= 16 are kept,
     * ordered by distance.
     */
    static double[] free(World w, double cx, double nearY, double cz, double[] awayFrom,
                         double awayRadius, double[] seenFrom, double stepUp,
                         double searchRadius) {
        if (w == null) return null;
        double step = 0.25;
        int n = (int) Math.ceil(searchRadius / step);
        List<double[]> cells = new ArrayList<>();
        for (int i = -n; i <= n; i++)
            for (int j = -n; j <= n; j++) {
                double d2 = (i * i + j * j) * step * step;
                if (d2 <= searchRadius * searchRadius + 1e-9)
                    cells.add(new double[]{cx + i * step, cz + j * step, d2});
            }
        // Sorting by squared distance makes the first accepted cell the nearest one.
        cells.sort((a, b) -> Double.compare(a[2], b[2]));

        double[] second = null;
        for (double[] c : cells) {
            // Exclusion is horizontal only, comparing against awayFrom's x and z (index 2).
            if (awayFrom != null && awayRadius > 0) {
                double dx = c[0] - awayFrom[0], dz = c[1] - awayFrom[2];
                if (dx * dx + dz * dz < awayRadius * awayRadius - 1e-9) continue;
            }
            double floor = w.floor(c[0], nearY, c[1]);
            // The floor must be within stepUp of nearY, so spots on another storey are rejected.
            if (Double.isNaN(floor) || Math.abs(floor - nearY) > stepUp) continue;
            if (!roomy(w, c[0], floor, c[1])) continue;
            // Visibility is tested to head height, 1.55 above the floor.
            if (seenFrom == null || w.sees(seenFrom[0], seenFrom[1], seenFrom[2],
                    c[0], floor + 1.55, c[1])) {
                return new double[]{c[0], floor, c[1]};
            }
            // Keeps the nearest roomy but unseen cell as a fallback, used when no seen cell
            // exists.
            if (second == null) second = new double[]{c[0], floor, c[1]};
        }
        return second;
    }

    /**
     * Requires fit at the point and 0.12 to each side on x and z, so the spot is not pressed
     * against a wall.
     */
    private static boolean roomy(World w, double x, double y, double z) {
        if (!w.fits(x, y, z)) return false;
        double m = 0.12;
        return w.fits(x + m, y, z) && w.fits(x - m, y, z)
                && w.fits(x, y, z + m) && w.fits(x, y, z - m);
    }

    /**
     * Samples about every 0.2 along the segment, finding each floor near the previous sample's
     * height, so a gradual slope passes while a jump above stepUp fails. A 1-block segment gives n
     * = 5; zero length still checks the end once.
     */
    static boolean straight(World w, double[] from, double[] to, double stepUp) {
        double dx = to[0] - from[0], dz = to[2] - from[2];
        double len = Math.hypot(dx, dz);
        int n = Math.max(1, (int) Math.ceil(len / 0.2));
        double prevY = from[1];
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double x = from[0] + dx * t, z = from[2] + dz * t;
            double y = w.floor(x, prevY, z);
            if (Double.isNaN(y) || Math.abs(y - prevY) > stepUp || !w.fits(x, y, z)) return false;
            prevY = y;
        }
        return true;
    }

    /**
     * Returns null both when a direct walk works and when no route is found. Otherwise it returns
     * waypoints after the start, ending exactly at to.
     */
    static List<double[]> route(World w, double[] from, double[] to, double stepUp) {
        if (w == null || from == null || to == null) return null;
        if (straight(w, from, to, stepUp)) return null;

        final double g = 0.5;

        // Cells farther than the direct distance plus 8 from the start are never expanded, which
        // bounds the search.
        double reach = Math.hypot(to[0] - from[0], to[2] - from[2]) + 8;
        int ti = (int) Math.round((to[0] - from[0]) / g);
        int tj = (int) Math.round((to[2] - from[2]) / g);
        Map<Long, double[]> best = new HashMap<>();
        Map<Long, Long> parent = new HashMap<>();
        Map<Long, Double> floors = new HashMap<>();
        PriorityQueue<double[]> open = new PriorityQueue<>(
                (p, q) -> Double.compare(p[0], q[0]));
        long start = key(0, 0);
        best.put(start, new double[]{0, from[1]});
        // Queue entries are {estimate, i, j}; the estimate is cost so far plus the straight grid
        // distance to the goal cell.
        open.add(new double[]{Math.hypot(ti, tj) * g, 0, 0});
        long goalKey = key(ti, tj);
        int looked = 0;
        boolean found = false;
        // Caps the search at 2500 polls; duplicate queue entries for one cell count toward this
        // too.
        while (!open.isEmpty() && looked++ < 2500) {
            double[] cur = open.poll();
            int i = (int) cur[1], j = (int) cur[2];
            long k = key(i, j);
            double[] here = best.get(k);
            if (k == goalKey) {
                found = true;
                break;
            }
            for (int di = -1; di <= 1; di++)
                for (int dj = -1; dj <= 1; dj++) {
                    if (di == 0 && dj == 0) continue;
                    int ni = i + di, nj = j + dj;
                    double nx = from[0] + ni * g, nz = from[2] + nj * g;
                    if (Math.hypot(ni * g, nj * g) > reach) continue;
                    double y = cell(w, floors, from, g, ni, nj, here[1]);
                    if (Double.isNaN(y) || Math.abs(y - here[1]) > stepUp) continue;

                    // A diagonal step needs both side cells to have a usable floor, so the path
                    // cannot cut a blocked corner.
                    if (di != 0 && dj != 0) {
                        double c1 = cell(w, floors, from, g, i + di, j, here[1]);
                        double c2 = cell(w, floors, from, g, i, j + dj, here[1]);
                        if (Double.isNaN(c1) || Double.isNaN(c2)) continue;
                    }
                    double cost = here[0] + Math.hypot(di, dj) * g;
                    long nk = key(ni, nj);
                    double[] old = best.get(nk);
                    // Only a strictly cheaper cost replaces a cell's record.
                    if (old != null && old[0] <= cost + 1e-9) continue;
                    best.put(nk, new double[]{cost, y});
                    parent.put(nk, k);
                    open.add(new double[]{cost + Math.hypot(ti - ni, tj - nj) * g, ni, nj});
                }
        }
        if (!found) return null;
        List<double[]> cells = new ArrayList<>();
        // Walks parent links from the goal back to the start, whose lack of a parent ends the
        // loop.
        for (Long k = goalKey; k != null; k = parent.get(k)) {
            int i = (int) (k >> 32), j = (int) (long) k;
            cells.add(new double[]{from[0] + i * g, best.get(k)[1], from[2] + j * g});
        }
        Collections.reverse(cells);
        // Swaps the snapped end cells for the exact start and goal, taking the goal's floor near
        // the last cell's height and keeping to[1] if none is found.
        cells.set(0, from);
        double by = w.floor(to[0], cells.get(cells.size() - 1)[1], to[2]);
        cells.set(cells.size() - 1, new double[]{to[0], Double.isNaN(by) ? to[1] : by, to[2]});

        List<double[]> out = new ArrayList<>();
        int at = 0;
        // From each point, jumps to the farthest later point reachable by straight, dropping the
        // grid cells in between.
        while (at < cells.size() - 1) {
            int next = at + 1;
            for (int t = cells.size() - 1; t > at + 1; t--) {
                if (straight(w, cells.get(at), cells.get(t), stepUp)) {
                    next = t;
                    break;
                }
            }
            out.add(cells.get(next));
            at = next;
        }
        return out;
    }

    /**
     * Floors are cached by cell alone, so the first nearY used for a cell fixes its result; NaN
     * marks no floor or no room.
     */
    private static double cell(World w, Map<Long, Double> seen, double[] from,
                               double g, int i, int j, double nearY) {
        long k = key(i, j);
        Double known = seen.get(k);
        if (known != null) return known;
        double x = from[0] + i * g, z = from[2] + j * g;
        double floor = w.floor(x, nearY, z);
        if (!Double.isNaN(floor) && !w.fits(x, floor, z)) floor = Double.NaN;
        seen.put(k, floor);
        return floor;
    }

    /**
     * Masking j keeps a negative j from filling the high 32 bits; decoding uses k >> 32 for i and
     * the low 32 bits for j.
     */
    private static long key(int i, int j) {
        return ((long) i << 32) | ((long) j & 0xFFFFFFFFL);
    }
}

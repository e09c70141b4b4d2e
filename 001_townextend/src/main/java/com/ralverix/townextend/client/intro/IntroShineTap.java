package com.ralverix.townextend.client.intro;

import java.util.Arrays;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

/**
 * A vertex consumer placed in front of a model's real consumer. It relights every vertex by its
 * position along the model's forward axis and, on a measuring pass, records the model's extent,
 * its extreme tips, an area-weighted sample of its faces and any faces asked for by emission order.
 */
@Environment(EnvType.CLIENT)
final class IntroShineTap implements class_4588 {

    class_4588 out;

    /** The model's origin and its forward, right and up axes for this frame. */
    double ox, oy, oz, fx, fy, fz, rx, ry, rz, ux, uy, uz;
    /**
     * bandAt 9 lies far outside the normalised 0..1 span, so the band stays out of light until
     * moved.
     */
    double minA = -1, maxA = 1, bandAt = 9, bandWidth = 0.14, base, band, rim;
    double tr = 1, tg = 1, tb = 1;
    boolean measure;

    /** What the pass caught of the model's shape. */
    int count;
    double gotMinA, gotMaxA;
    final double[] tipLeft = new double[3], tipRight = new double[3], tipTail = new double[3];
    /**
     * Tips start from 0, so a side tip is only replaced by a vertex beyond the origin on that
     * side; otherwise the array keeps what it held before.
     */
    private double bestLeft, bestRight, bestTail;

    /**
     * A sample of the model's faces drawn during the measuring pass: each kept quad stores its four
     * corners and a normal, and quads compete for slots by a weighted-reservoir key, so faces are
     * kept with odds growing with their visible area.
     */
    static final int POOL = 40;
    final double[][] pool = new double[POOL][15]; // p0..p3 then the normal
    final int[] poolFace = new int[POOL]; // emission ordinal of the face
    int poolSize;
    private final double[] poolKey = new double[POOL];
    private int poolWorst;
    /**
     * The seed is set once and not reset by begin, so successive passes draw different keys.
     */
    private final Random rng = new Random(77);
    private final double[] face = new double[12];


    /**
     * Emission ordinals of faces to capture on the measuring pass, and the corners and normal
     * captured for each.
     */
    int[] want = new int[0];
    int wantN;
    double[][] wantAt = new double[0][15];
    boolean[] wantGot = new boolean[0];
    private int wantNext;

    private float vx, vy, vz, vu, vv, vnx, vny, vnz;
    private int vOverlay, vLight;

    /**
     * Must be called before each pass; only a measuring pass clears extents, tips, the sample and
     * the followed captures.
     */
    void begin(class_4588 to, boolean measuring) {
        out = to;
        measure = measuring;
        count = 0;
        wantNext = 0;
        if (measuring) {
            gotMinA = Double.MAX_VALUE;
            gotMaxA = -Double.MAX_VALUE;
            bestRight = bestLeft = 0;
            bestTail = Double.MAX_VALUE;
            poolSize = 0;
            poolWorst = 0;
            for (int i = 0; i < wantN; i++) wantGot[i] = false;
        }
    }

    /**
     * Names the faces to capture, by their emission ordinals in the model's pass.
     */
    void follow(int[] faces, int n) {
        if (want.length < n) {
            // Grows to at least 16 and never shrinks; growing discards earlier captures.
            want = new int[Math.max(n, 16)];
            wantAt = new double[want.length][15];
            wantGot = new boolean[want.length];
        }
        // faces must hold at least n entries.
        System.arraycopy(faces, 0, want, 0, n);
        Arrays.sort(want, 0, n); // sorted so they can be matched in emission order
        wantN = n;
    }

    /**
     * What the last capture saw of one followed ordinal, or {@code null} when that pass emitted
     * no such face.
     */
    double[] followed(int faceNumber) {
        int i = Arrays.binarySearch(want, 0, wantN, faceNumber);
        return i >= 0 && wantGot[i] ? wantAt[i] : null;
    }

    /**
     * The point at bilinear coordinates {@code (s, t)} on a captured face.
     */
    static void pointOn(double[] f, double s, double t, double[] out) {
        for (int i = 0; i < 3; i++) {
            // Corners run p0, p1, p2, p3: s goes from p0 to p1 and from p3 to p2, t between those
            // two edges; s = t = 0.5 gives the mean of the four corners.
            double f01 = f[i] + (f[3 + i] - f[i]) * s, f32 = f[9 + i] + (f[6 + i] - f[9 + i]) * s;
            out[i] = f01 + (f32 - f01) * t;
        }
    }

    boolean measured() {
        // Needs at least one vertex and a nonzero extent along the forward axis.
        return count > 0 && gotMaxA > gotMinA;
    }

    private void emit() {
        double dx = vx - ox, dy = vy - oy, dz = vz - oz;
        double a = dx * fx + dy * fy + dz * fz;
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // How squarely the face looks at the camera; 1 when the vertex sits on the camera.
        double facing = len < 1e-6 ? 1 : -(vnx * vx + vny * vy + vnz * vz) / len;
        if (measure) {
            if (a < gotMinA) gotMinA = a;
            if (a > gotMaxA) gotMaxA = a;
            double side = dx * rx + dy * ry + dz * rz;
            if (side > bestRight || side < bestLeft || a < bestTail) {
                double up = dx * ux + dy * uy + dz * uz;
                if (side > bestRight) {
                    bestRight = side;
                    set(tipRight, side, up, a);
                }
                if (side < bestLeft) {
                    bestLeft = side;
                    set(tipLeft, side, up, a);
                }
                if (a < bestTail) {
                    bestTail = a;
                    set(tipTail, side, up, a);
                }
            }
            // Collect the quad's four corners; the fourth completes the face.
            int v = count & 3;
            face[v * 3] = vx;
            face[v * 3 + 1] = vy;
            face[v * 3 + 2] = vz;
            // The face's facing and stored normal come from its fourth vertex.
            if (v == 3) faceDone(count >> 2, facing);
        }
        count++;
        // Without a downstream consumer the pass only measures and counts.
        if (out == null) return;
        double lit = light(a, facing);
        // The incoming colour is dropped; the tint times the brightness replaces it.
        int r = (int) Math.round(255 * tr * lit), g = (int) Math.round(255 * tg * lit), b = (int) Math.round(255 * tb * lit);
        int argb = 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
        out.method_23919(vx, vy, vz, argb, vu, vv, vOverlay, vLight, vnx, vny, vnz);
    }

    /** A quad's four corners are all in: offer it to the sample and to the followed faces. */
    private void faceDone(int number, double facing) {
        // Weighted reservoir: the smallest exponential keys win, weight being visible area.
        if (facing > 0.15) {
            // Half the cross product of the diagonals is the quad's area.
            double ax = face[6] - face[0], ay = face[7] - face[1], az = face[8] - face[2];
            double bx = face[9] - face[3], by = face[10] - face[4], bz = face[11] - face[5];
            double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            // Diagonals p0 to p2 and p1 to p3; half their cross product is a planar quad's area,
            // e.g. a unit square gives 0.5 * 2 = 1, then scaled by facing to the visible share.
            double front = 0.5 * Math.sqrt(nx * nx + ny * ny + nz * nz) * facing;
            if (front > 1e-9) {
                // 1 - nextDouble lies in (0, 1], so the log is finite; doubling the weight halves
                // the expected key.
                double key = -Math.log(1.0 - rng.nextDouble()) / front;
                int slot = -1;
                // The pool fills first, then a smaller key replaces the current largest one.
                if (poolSize < POOL) slot = poolSize++;
                else if (key < poolKey[poolWorst]) slot = poolWorst;
                if (slot >= 0) {
                    double[] s = pool[slot];
                    System.arraycopy(face, 0, s, 0, 12);
                    s[12] = vnx;
                    s[13] = vny;
                    s[14] = vnz;
                    poolFace[slot] = number;
                    poolKey[slot] = key;
                    // Once full, the largest key is found again after every insertion, including
                    // the one that fills it.
                    if (poolSize == POOL) {
                        poolWorst = 0;
                        for (int i = 1; i < POOL; i++)
                            if (poolKey[i] > poolKey[poolWorst]) poolWorst = i;
                    }
                }
            }
        }
        // Followed faces are captured regardless of area; a repeated ordinal simply overwrites.
        while (wantNext < wantN && want[wantNext] <= number) {
            if (want[wantNext] == number) {
                double[] s = wantAt[wantNext];
                System.arraycopy(face, 0, s, 0, 12);
                s[12] = vnx;
                s[13] = vny;
                s[14] = vnz;
                wantGot[wantNext] = true;
            }
            wantNext++;
        }
    }

    /** The 0..1 brightness for a vertex at distance {@code a} along the model facing the camera by {@code facing}. */
    double light(double a, double facing) {
        // Positions normalised over minA..maxA; the 1e-6 keeps a zero span from dividing by zero.
        double la = (a - minA) / Math.max(1e-6, maxA - minA);
        double z = (la - bandAt) / bandWidth;
        double lit = base;
        // Beyond three widths exp(-9) is about 0.0001, so the band is skipped there.
        if (band > 0 && z > -3 && z < 3) lit += band * Math.exp(-z * z);
        if (rim > 0) {
            // Grows as faces turn edge-on: facing 0.5 adds rim * 0.125.
            double visible = 1 - Math.min(1, Math.abs(facing));
            lit += rim * visible * visible * visible;
        }
        return lit < 0 ? 0 : Math.min(1, lit);
    }

    private static void set(double[] t, double a, double b, double c) {
        t[0] = a;
        t[1] = b;
        t[2] = c;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    @Override
    public void method_23919(float x, float y, float z, int argbIgnored, float u, float v,
                             int overlay, int light, float nx, float ny, float nz) {
        vx = x;
        vy = y;
        vz = z;
        vu = u;
        vv = v;
        vOverlay = overlay;
        vLight = light;
        vnx = nx;
        vny = ny;
        vnz = nz;
        emit();
    }

    // The builder-style calls only record the vertex; colour is ours, and the normal completes it.
    @Override
    public class_4588 method_22912(float x, float y, float z) {
        vx = x;
        vy = y;
        vz = z;
        return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        vu = u;
        vv = v;
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        // Packs u into the low 16 bits and v into the high 16.
        vOverlay = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        vLight = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
        return this;
    }

    @Override
    public class_4588 method_22914(float nx, float ny, float nz) {
        vnx = nx;
        vny = ny;
        vnz = nz;
        // The normal call emits the vertex, so a builder chain without it produces nothing.
        emit();
        return this;
    }
}

/*
 * Emits camera-relative, fully lit quads for client-side effects (billboards, streaks, ribbons,
 * discs, tubes and spheres), plus color packing helpers and sprite-sheet cell lookup. A frame
 * starts with begin, which copies the pose stack, buffer source, camera position and camera basis
 * into the shared fields. Every instance drawing method then sends its corners through v, which
 * subtracts that camera position and applies the current pose. Higher shapes build on lower ones:
 * ribbon calls streak, flat calls disc, and bill and disc call quad. Mini and the static helpers
 * need no begin call.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class Rd {

    /**
     * Set by begin; v reads the current top pose of ps on every vertex, so any transform a caller
     * pushes onto ps after begin also moves the effect geometry.
     */
    public class_4587 ps;
    public class_4597.class_4598 buf;
    /**
     * Camera world position from begin; the vertex methods subtract it before converting to float,
     * so large world coordinates are removed first.
     */
    public double cx, cy, cz;
    public float pt;
    public float time;

    // camera basis (billboard right/up and a camera look direction)
    public final Vector3f right = new Vector3f();
    public final Vector3f up = new Vector3f();
    public final Vector3f look = new Vector3f();

    public class_310 mc;
    public class_4184 camera;

    /**
     * Must run before any instance drawing method, since v depends on ps, cx, cy and cz, and bill
     * and streak read the right/up basis; the three vectors are reused and overwritten each call.
     */
    void begin(class_4587 ps, class_4597.class_4598 buf,
               class_4184 camera, float pt, float time) {
        this.ps = ps;
        this.buf = buf;
        this.camera = camera;
        class_243 cam = camera.method_19326();
        this.cx = cam.field_1352;
        this.cy = cam.field_1351;
        this.cz = cam.field_1350;
        this.pt = pt;
        this.time = time;
        // camera-right is the negated left vector; up and look come straight from the camera
        right.set(camera.method_35689()).negate();
        up.set(camera.method_19336());
        look.set(camera.method_19335());
        this.mc = class_310.method_1551();
    }

    /**
     * Both helpers ask buf for a render layer built from the texture, each through a different
     * layer factory, so they only work after begin has set buf.
     */
    public class_4588 add(class_2960 texture) {
        return this.buf.getBuffer(class_1921.method_23026(texture));
    }

    public class_4588 alpha(class_2960 texture) {
        return buf.getBuffer(class_1921.method_23580(texture));
    }

    // ---------- vertices ----------

    /** One fully lit vertex given in absolute world space, emitted relative to the camera. */
    public void v(class_4588 vc, double absX, double absY, double absZ,
                  float u, float v, int color) {
        // The normal is always (0,1,0) transformed by the pose, whatever the surface orientation,
        // and overlay and light values are constants, so all shapes drawn through v shade
        // identically.
        class_4587.class_4665 pose = ps.method_23760();
        vc.method_22918(pose.method_23761(),
                        (float) (absX - cx),
                        (float) (absY - cy),
                        (float) (absZ - cz))
                .method_39415(color)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_60831(pose, 0.0F, 1.0F, 0.0F);
    }

    /** Fully lit vertex in pose-local coordinates with an explicit normal. */
    public static void vl(class_4588 vc, class_4587.class_4665 pose, float x, float y, float z,
                          float u, float v, int color, float nx, float ny, float nz) {
        // Unlike v, nothing is subtracted here: x, y, z must already be relative to whatever
        // origin the pose expects, which Mini supplies itself.
        vc.method_22918(pose.method_23761(), x, y, z)
                .method_39415(color)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_60831(pose, nx, ny, nz);
    }

    /** Quad through the four corners a, b, c, d, UV-mapped over (u0,v0)-(u1,v1). */
    public void quad(class_4588 vc, double ax, double ay, double az,
                     double bx, double by, double bz,
                     double cx, double cy, double cz,
                     double dx, double dy, double dz,
                     float u0, float v0, float u1, float v1, int color, boolean shadowSafe) {
        // Corner a takes (u0,v1) and d takes (u0,v0), so the a-b edge is the v1 edge of the
        // texture and the c-d edge is the v0 edge.
        v(vc, ax, ay, az, u0, v1, color);
        v(vc, bx, by, bz, u1, v1, color);
        v(vc, cx, cy, cz, u1, v0, color);
        v(vc, dx, dy, dz, u0, v0, color);
        // optionally also emit the reversed-winding back face
        if (shadowSafe) {
            v(vc, dx, dy, dz, u0, v0, color);
            v(vc, cx, cy, cz, u1, v0, color);
            v(vc, bx, by, bz, u1, v1, color);
            v(vc, ax, ay, az, u0, v1, color);
        }
    }

    /** Camera-facing billboard sprite, rotated by {@code roll}. */
    public void bill(class_4588 vc, double cx, double cy, double cz,
                     float size, float roll, int color,
                     float u0, float v0, float u1, float v1, boolean shadowSafe) {
        // Rotates the camera right/up basis by roll and scales it by size, so size is a
        // half-extent: roll 0 and size 0.5 gives r = 0.5·right and u = 0.5·up, a one-block square
        // centred on the point.
        float cr = (float) Math.cos(roll) * size;
        float sr = (float) Math.sin(roll) * size;
        float rx = right.x * cr + up.x * sr;
        float ry = right.y * cr + up.y * sr;
        float rz = right.z * cr + up.z * sr;
        float ux = up.x * cr - right.x * sr;
        float uy = up.y * cr - right.y * sr;
        float uz = up.z * cr - right.z * sr;

        // Here cx, cy, cz are the sprite centre parameters, which shadow the camera fields; quad
        // and v still use the camera fields.
        quad(vc,
                cx - rx - ux, cy - ry - uy, cz - rz - uz,
                cx + rx - ux, cy + ry - uy, cz + rz - uz,
                cx + rx + ux, cy + ry + uy, cz + rz + uz,
                cx - rx + ux, cy - ry + uy, cz - rz + uz,
                u0, v0, u1, v1, color, shadowSafe);
    }

    public void bill(class_4588 vc, double cx, double cy, double cz,
                     float size, float roll, int color, boolean shadowSafe) {
        // Maps the whole texture, 0..1 in both axes.
        bill(vc, cx, cy, cz, size, roll, color, 0f, 0f, 1f, 1f, shadowSafe);
    }

    /** Velocity-aligned streak: a camera-facing ribbon along a single segment, width beside the path. */
    public void streak(class_4588 vc,
                       double ax, double ay, double az,
                       double bx, double by, double bz,
                       float width, int colA, int colB, float u0, float u1, boolean shadowSafe) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        // m is the midpoint minus the camera position; the cross product of segment direction and
        // m is perpendicular to both, so the ribbon lies edge-on to neither. Example: a=(0,0,0),
        // b=(1,0,0), camera (0,0,-5): m=(0.5,0,5), side=(0,-5,0), len 5.
        double mx = (ax + bx) * 0.5 - cx;
        double my = (ay + by) * 0.5 - cy;
        double mz = (az + bz) * 0.5 - cz;
        // side = dir x toCam
        double sx = dy * mz - dz * my;
        double sy = dz * mx - dx * mz;
        double sz = dx * my - dy * mx;
        double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A zero-length segment, or one pointing straight along the view line, gives a near-zero
        // cross product; the camera right vector is used instead so the width stays defined.
        if (len < 1e-6) { sx = right.x; sy = right.y; sz = right.z; len = 1; }
        // Scales side to half the width; continuing the example with width 0.2, k=0.02 and
        // side=(0,-0.1,0), so the ribbon spans y from -0.1 to 0.1.
        double k = width * 0.5 / len;
        sx *= k; sy *= k; sz *= k;

        // The minus side gets v=1 and the plus side v=0; colA sits at the a end and colB at the b
        // end, so the color blends along the segment.
        v(vc, ax - sx, ay - sy, az - sz, u0, 1, colA);
        v(vc, bx - sx, by - sy, bz - sz, u1, 1, colB);
        v(vc, bx + sx, by + sy, bz + sz, u1, 0, colB);
        v(vc, ax + sx, ay + sy, az + sz, u0, 0, colA);
        if (shadowSafe) {
            v(vc, ax + sx, ay + sy, az + sz, u0, 0, colA);
            v(vc, bx + sx, by + sy, bz + sz, u1, 0, colB);
            v(vc, bx - sx, by - sy, bz - sz, u1, 1, colB);
            v(vc, ax - sx, ay - sy, az - sz, u0, 1, colA);
        }
    }

    /**
     * Polyline ribbon with varying width and color (self-aligned via streak).
     * {@code n} is the number of valid points in {@code pts} (flat x,y,z); each segment uses the
     * average of the widths at its two ends and blends the colors of its two ends.
     */
    public void ribbon(class_4588 vc, double[] pts, int n,
                       float[] widths, int[] colors, float uScale, float uOffset, boolean shadowSafe) {
        // pts needs at least 3n entries and widths and colors at least n; fewer than two points
        // draws nothing.
        if (n < 2) return;
        double u = uOffset;
        // Each segment is a separate streak with its own side vector, so neighbouring quads share
        // centreline points but not necessarily edge corners.
        for (int i = 0; i < n - 1; i++) {
            int p0 = i * 3, p1 = (i + 1) * 3;
            double segLen = Math.sqrt(sq(pts[p1] - pts[p0])
                    + sq(pts[p1 + 1] - pts[p0 + 1])
                    + sq(pts[p1 + 2] - pts[p0 + 2]));
            // u grows by segment length times uScale so the texture runs on across segments:
            // points (0,0,0),(3,4,0),(3,4,2) with uScale 0.5 give u 0..2.5 then 2.5..3.5.
            double u1 = u + segLen * uScale;
            // Widths 1 and 0.5 at a segment's ends give width 0.75 for that whole segment.
            float w = 0.5f * (widths[i] + widths[i + 1]);
            streak(vc,
                    pts[p0], pts[p0 + 1], pts[p0 + 2],
                    pts[p1], pts[p1 + 1], pts[p1 + 2],
                    w, colors[i], colors[i + 1], (float) u, (float) u1, shadowSafe);
            u = u1;
        }
    }

    static double sq(double v) { return v * v; }

    // ---------- world-space (non-billboard) ----------

    /** Quad in an arbitrary plane: orthonormal basis (right, up) derived from {@code normal}. */
    public void disc(class_4588 vc,
                     double cx, double cy, double cz,
                     double nx, double ny, double nz,
                     float size, float roll, int color,
                     float u0, float v0, float u1, float v1, boolean shadowSafe) {
        // A zero-length normal draws nothing; otherwise it is normalised before building the
        // tangent.
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-6) return;
        nx /= nl; ny /= nl; nz /= nl;
        // tangent
        double tx, ty, tz;
        // When |ny| < 0.9, nx²+nz² exceeds 0.19, so the horizontal tangent (nz,0,-nx) is never
        // zero-length; for near-vertical normals the X axis is used instead.
        if (Math.abs(ny) < 0.9) { tx = nz; ty = 0; tz = -nx; } else { tx = 1; ty = 0; tz = 0; }
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        tx /= tl; ty /= tl; tz /= tl;
        // bitangent = n x t
        double bx = ny * tz - nz * ty, by = nz * tx - nx * tz, bz = nx * ty - ny * tx;

        // Same roll rotation as bill, using tangent and bitangent in place of camera right and up;
        // size is again a half-extent.
        double cr = Math.cos(roll) * size, sr = Math.sin(roll) * size;
        double rx = tx * cr + bx * sr, ry = ty * cr + by * sr, rz = tz * cr + bz * sr;
        double ux = bx * cr - tx * sr, uy = by * cr - ty * sr, uz = bz * cr - tz * sr;

        quad(vc,
                cx - rx - ux, cy - ry - uy, cz - rz - uz,
                cx + rx - ux, cy + ry - uy, cz + rz - uz,
                cx + rx + ux, cy + ry + uy, cz + rz + uz,
                cx - rx + ux, cy - ry + uy, cz - rz + uz,
                u0, v0, u1, v1, color, shadowSafe);
    }

    public void flat(class_4588 vc, double cx, double cy, double cz,
                     float size, float roll, int color, boolean shadowSafe) {
        // With normal (0,1,0) the tangent is (1,0,0) and the bitangent (0,0,-1), so the quad lies
        // in the XZ plane at height cy.
        disc(vc, cx, cy, cz, 0, 1, 0, size, roll, color, 0, 0, 1, 1, shadowSafe);
    }

    /** Open cylinder ("tube") between two points, with {@code sides} segments around. */
    public void tube(class_4588 vc, class_243 a, class_243 b, float r0, float r1, int sides,
                     int colorA, int colorB, float uvScale, float uvOffset, boolean shadowSafe) {
        // Segments shorter than 1e-5 draw nothing, which also guards the division by len below.
        class_243 axis = b.method_1020(a);
        double len = axis.method_1033();
        if (len < 1e-5) return;
        class_243 dir = axis.method_1021(1.0 / len);
        // ref starts from world up, or from the X axis when |dir.y| is 0.9 or more; ref and perp
        // then serve as the two ring axes, each offset being ref·cos t + perp·sin t.
        class_243 ref = Math.abs(dir.field_1351) < 0.9 ? new class_243(0, 1, 0).method_1036(dir).method_1029()
                : new class_243(1, 0, 0).method_1036(dir).method_1029();
        class_243 perp = dir.method_1036(ref);
        float v0 = uvOffset;
        // v runs from uvOffset at a to uvOffset + len·uvScale at b, so texture repeats scale with
        // tube length.
        float v1 = (float) (uvOffset + len * uvScale);
        // Each side covers 2π/sides radians and 1/sides of u; with sides 8 that is π/4 and 0.125.
        // sides of zero or less emits nothing, and the tube has no end caps.
        for (int i = 0; i < sides; i++) {
            double t0 = (i) * Math.PI * 2 / sides;
            double t1 = (i + 1) * Math.PI * 2 / sides;
            class_243 o0 = ref.method_1021(Math.cos(t0)).method_1019(perp.method_1021(Math.sin(t0)));
            class_243 o1 = ref.method_1021(Math.cos(t1)).method_1019(perp.method_1021(Math.sin(t1)));
            float u0 = (float) i / sides;
            float u1 = (float) (i + 1) / sides;
            // start ring (radius r0 at a), end ring (radius r1 at b)
            double p0x = a.field_1352 + o0.field_1352 * r0, p0y = a.field_1351 + o0.field_1351 * r0, p0z = a.field_1350 + o0.field_1350 * r0;
            double p1x = a.field_1352 + o1.field_1352 * r0, p1y = a.field_1351 + o1.field_1351 * r0, p1z = a.field_1350 + o1.field_1350 * r0;
            double q1x = b.field_1352 + o1.field_1352 * r1, q1y = b.field_1351 + o1.field_1351 * r1, q1z = b.field_1350 + o1.field_1350 * r1;
            double q0x = b.field_1352 + o0.field_1352 * r1, q0y = b.field_1351 + o0.field_1351 * r1, q0z = b.field_1350 + o0.field_1350 * r1;
            // Corners at a use radius r0 and colorA, corners at b use r1 and colorB, so equal
            // radii give a cylinder and unequal ones a cone section.
            v(vc, p0x, p0y, p0z, u0, v0, colorA);
            v(vc, p1x, p1y, p1z, u1, v0, colorA);
            v(vc, q1x, q1y, q1z, u1, v1, colorB);
            v(vc, q0x, q0y, q0z, u0, v1, colorB);
            if (shadowSafe) {
                v(vc, q0x, q0y, q0z, u0, v1, colorB);
                v(vc, q1x, q1y, q1z, u1, v1, colorB);
                v(vc, p1x, p1y, p1z, u1, v0, colorA);
                v(vc, p0x, p0y, p0z, u0, v0, colorA);
            }
        }
    }

    /** UV-textured lat/long sphere, optionally squashed along Y. */
    public void sphere(class_4588 vc,
                       double cx, double cy, double cz,
                       float radius, float ySquash, int lat, int lon, int color,
                       float uOff, float vOff, float uvScale, boolean shadowSafe) {
        // Emits lat·lon quads, e.g. lat 8 and lon 16 give 128, or 256 with shadowSafe.
        for (int la = 0; la < lat; la++) {
            // Latitudes run from -π/2 (bottom pole) to +π/2 (top pole).
            double p0 = Math.PI * la / lat - Math.PI / 2;
            double p1 = Math.PI * (la + 1) / lat - Math.PI / 2;
            for (int lo = 0; lo < lon; lo++) {
                double l0 = Math.PI * 2 * lo / lon;
                double l1 = Math.PI * 2 * (lo + 1) / lon;
                float u0 = (float) lo / lon * uvScale + uOff;
                float u1 = (float) (lo + 1) / lon * uvScale + uOff;
                // Across all latitudes v spans only half of uvScale, while u spans all of it
                // around the longitudes.
                float v0 = (float) la / lat * uvScale * 0.5f + vOff;
                float v1 = (float) (la + 1) / lat * uvScale * 0.5f + vOff;

                // ySquash scales only the y offsets; in the bottom band cos(p0) is 0, so corners a
                // and b meet at the pole and that quad degenerates to a triangle.
                double ax = Math.cos(p0) * Math.cos(l0) * radius;
                double ay = Math.sin(p0) * radius * ySquash;
                double az = Math.cos(p0) * Math.sin(l0) * radius;
                double bx = Math.cos(p0) * Math.cos(l1) * radius;
                double by = ay;
                double bz = Math.cos(p0) * Math.sin(l1) * radius;
                double cx2 = Math.cos(p1) * Math.cos(l1) * radius;
                double cy2 = Math.sin(p1) * radius * ySquash;
                double cz2 = Math.cos(p1) * Math.sin(l1) * radius;
                double dx = Math.cos(p1) * Math.cos(l0) * radius;
                double dy = cy2;
                double dz = Math.cos(p1) * Math.sin(l0) * radius;

                v(vc, cx + ax, cy + ay, cz + az, u0, v0, color);
                v(vc, cx + bx, cy + by, cz + bz, u1, v0, color);
                v(vc, cx + cx2, cy + cy2, cz + cz2, u1, v1, color);
                v(vc, cx + dx, cy + dy, cz + dz, u0, v1, color);
                if (shadowSafe) {
                    v(vc, cx + dx, cy + dy, cz + dz, u0, v1, color);
                    v(vc, cx + cx2, cy + cy2, cz + cz2, u1, v1, color);
                    v(vc, cx + bx, cy + by, cz + bz, u1, v0, color);
                    v(vc, cx + ax, cy + ay, cz + az, u0, v0, color);
                }
            }
        }
    }

    // ---------- color helpers ----------

    /** Multiply a 0xRRGGBB by a brightness factor clamped to 0..1; result is opaque. */
    public static int add(int rgb, float factor) {
        // Example: 0x80FF40 with factor 0.5 gives r 64, g 127 (127.5 truncated) and b 32, returned
        // as 0xFF407F20.
        float f = Math.max(0f, Math.min(1f, factor));
        int r = (int) (((rgb >> 16) & 0xFF) * f);
        int g = (int) (((rgb >> 8) & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** 0xRRGGBB -> ARGB with a separate alpha 0..1. */
    public static int argb(int rgb, float alpha) {
        // Alpha 0.5 becomes 127 after truncation; any high byte already in rgb is discarded.
        int a = (int) (Math.max(0f, Math.min(1f, alpha)) * 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Lerp two 0xRRGGBB colors. */
    public static int lerpRgb(int a, int b, float t) {
        // Only the low 24 bits of each input are read, and the result has a zero alpha byte, so it
        // needs argb or add before use as a vertex color. Example: 0x000000 to 0xFF0000 at t 0.5
        // gives 0x7F0000.
        t = Math.max(0f, Math.min(1f, t));
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Small standalone helper for drawing flat quads relative to a given camera position. */
    @Environment(EnvType.CLIENT)
    public static final class Mini {
        /**
         * Works without begin: it keeps its own pose stack and camera position, fixed when it is
         * constructed.
         */
        public Mini(class_4587 ps, class_243 cam) { this.ps = ps; this.cam = cam; }
        final class_4587 ps; final class_243 cam;
        /** Horizontal quad with a +Y normal, emitted in both windings. */
        public void flat(class_4588 vc, double wx, double wy, double wz,
                         float size, float roll, int color) {
            class_4587.class_4665 pose = ps.method_23760();
            // At roll 0 the corners below become (-size,-size), (size,-size), (size,size),
            // (-size,size) in X and Z around the point, a square with half-extent size.
            float cr = (float) Math.cos(roll) * size, sr = (float) Math.sin(roll) * size;
            float ox = (float) (wx - cam.field_1352), oy = (float) (wy - cam.field_1351), oz = (float) (wz - cam.field_1350);
            float[][] o = {
                    new float[]{-cr + sr, -sr - cr},
                    new float[]{ cr + sr,  sr - cr},
                    new float[]{ cr - sr,  sr + cr},
                    new float[]{-cr - sr, -sr + cr}};
            float[][] uv = {new float[]{0f, 1f}, new float[]{1f, 1f}, new float[]{1f, 0f}, new float[]{0f, 0f}};
            for (int i = 0; i < 4; i++) {
                vl(vc, pose, ox + o[i][0], oy, oz + o[i][1], uv[i][0], uv[i][1], color, 0f, 1f, 0f);
            }
            // Re-emits the same corners in reverse order for the opposite winding; the normal
            // stays +Y on both faces.
            for (int i = 3; i >= 0; i--) {
                vl(vc, pose, ox + o[i][0], oy, oz + o[i][1], uv[i][0], uv[i][1], color, 0f, 1f, 0f);
            }
        }
    }

    /** Returns {u0, v0, u1, v1} for a cell of an atlasSize x atlasSize sprite sheet; idx wraps around. */
    public static float[] frame(int atlasSize, int idx) {
        // atlasSize must be positive, since floorMod by zero throws ArithmeticException.
        int n = atlasSize * atlasSize;
        // floorMod keeps negative indices in range: with atlasSize 4, idx -1 maps to cell 15.
        int i = Math.floorMod(idx, n);
        float cell = 1f / atlasSize;
        float u0 = (i % atlasSize) * cell;
        // Cells run left to right, then top to bottom: atlasSize 4 and idx 6 give {0.5, 0.25,
        // 0.75, 0.5}.
        float v0 = (i / atlasSize) * cell;
        return new float[]{u0, v0, u0 + cell, v0 + cell};
    }
}

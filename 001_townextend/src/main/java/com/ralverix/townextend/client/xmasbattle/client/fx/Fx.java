/*
 * Defines client-side visual effects that are ticked and then drawn in two render passes. Pass 0
 * is alpha-blended and pass 1 is additive, and each effect returns early from render when the pass
 * does not match its blend mode. Fx holds the shared lifetime state: tick() advances age until it
 * reaches life, and t() turns age plus the partial tick into a 0..1 progress that drives the fade
 * and easing helpers. Anchor supplies positions that can follow an entity looked up by id through
 * FxEngine, and Bolt, Ring, Flash, Shell, Trail and MeshFx all read their position from one. P is
 * a lightweight particle with its own tick and render methods, and Mesh holds baked quad geometry
 * that MeshFx transforms and draws. Several effects pass themselves to FxEngine.circleScale to get
 * a size multiplier.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_7833;

/**
 * Base effect. Subclasses implement render(Rd, int). Effects are ticked and
 * marked dead once their age reaches their life. render() is called per pass
 * (0 = alpha/blend, 1 = additive); each effect gates on the pass argument.
 *
 * All effects use {@link #t(float)} as their normalized 0..1 life progress.
 */
@Environment(EnvType.CLIENT)
public abstract class Fx {
    /** age in ticks; lifetime in ticks */
    public int age;
    /**
     * Default lifetime of 20 ticks, which subclass constructors overwrite. t() divides by at least
     * 1, so a zero or negative life still gives a finite progress.
     */
    public int life = 20;
    /** owner cast id, -1 = none */
    public int castId = -1;
    /** sub-view index within the owner cast */
    public int sub = -1;
    /**
     * Set by tick() once age reaches life, and never cleared again within this class.
     */
    public boolean dead;
    /** how this fx interacts with an expanding cast circle (0 = default) */
    public int policy = 0;
    /** opt out of growing with a cast circle */
    public boolean keepSize;

    /** per-tick sim step (advance age) */
    public void tick() {
        // Example: with life 20, the 20th call raises age to 20 and marks the effect dead. Between
        // ticks, render therefore sees ages 0 through 19 plus a partial tick.
        age++;
        if (age >= life) {
            dead = true;
        }
    }

    /** render pass 0 = alpha/blend tex, pass 1 = additive tex */
    public abstract void render(Rd r, int pass);

    /** normalized 0..1 progress at partial tick pt */
    public float t(float partialTick) {
        // Progress includes the partial tick so that motion is smooth between ticks, and it is
        // limited to 0..1. Example: age 5, partialTick 0.5, life 20 gives 5.5 / 20 = 0.275.
        return class_3532.method_15363((age + partialTick) / Math.max(1, life), 0f, 1f);
    }

    /** asymmetric fade in [0..1]: fade-in over first {@code in} of life, fade-out over last {@code out} */
    public static float fade(float t, float in, float out) {
        // a ramps up over the first `in` of life and b ramps down over the last `out`. A
        // non-positive width disables that ramp. Example: in .05, out .6 at t .02 gives a = .4, b
        // = 1, so .4. At t .7 it gives a = 1, b = .3/.6 = .5, so .5.
        float a = in <= 0 ? 1 : Math.min(1, t / in);
        float b = out <= 0 ? 1 : Math.min(1, (1 - t) / out);
        // Taking the minimum lets overlapping ramps cap each other. The outer max keeps the result
        // from going negative when t is past 1.
        return Math.max(0, Math.min(a, b));
    }

    /** smooth ease-out */
    public static float easeOut(float t) {
        // Cubic ease-out: it starts fast and flattens near 1. Example: easeOut(.5) = 1 - .125 =
        // .875.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    // ===================================================================
    // Anchor — a center point that may ride on an entity (tracks last-known
    // position so the effect keeps fading at its position if the entity dies).
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static final class Anchor {
        /**
         * Entity id to follow, or -1 for a fixed world point. The offsets and hFrac are applied
         * only while this id resolves to an entity.
         */
        public int entity = -1;

        public double ox, oy, oz;   // offset from the anchor point
        public boolean local;          // offset rotates with the entity's facing
        public float hFrac = -1;       // if >=0, vertical position = feet + height*hFrac
        /**
         * Refreshed on every get() call while the entity resolves. Once the entity is gone, get()
         * keeps returning the last computed value, which already includes the offset.
         */
        public double x, y, z;         // last-known world position (fallback)

        /**
         * World-fixed anchor. entity stays -1, so get() returns this position unchanged and never
         * applies off() offsets.
         */
        public static Anchor at(class_243 p) {
            Anchor a = new Anchor();
            a.x = p.field_1352;
            a.y = p.field_1351;
            a.z = p.field_1350;
            return a;
        }

        public static Anchor on(class_1297 e, float hFrac) {
            Anchor a = new Anchor();
            // The id is stored so that get() can look the entity up again each frame, rather than
            // holding the entity object.
            a.entity = e == null ? -1 : e.method_5628();
            a.hFrac = hFrac;
            if (e != null) {
                a.x = e.method_23317();
                // The starting position already includes the height fraction, so get() returns a
                // consistent point even if the entity is never resolved.
                a.y = e.method_23318() + e.method_17682() * hFrac;
                a.z = e.method_23321();
            }
            return a;
        }

        /** offset from the anchor point; {@code local}=true rotates (x=right, z=forward). */
        public Anchor off(double ox, double oy, double oz, boolean local) {
            // Returns this so it can be chained after at() or on(). The offsets only take effect
            // in get() for anchors bound to an entity.
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.local = local;
            return this;
        }

        /** current world position at partial tick */
        public class_243 get(float pt) {
            // The entity is looked up again on every call. If the lookup returns null, the cached
            // x, y and z are returned as they are.
            class_1297 e = entity >= 0 ? FxEngine.entity(entity) : null;
            if (e != null) {
                class_243 p = e.method_30950(pt);
                // A negative hFrac means no height lift, so the point sits at the position
                // returned by method_30950 plus the offset.
                double hy = hFrac >= 0 ? e.method_17682() * hFrac : 0;
                double wx = ox, wy = oy, wz = oz;
                if (local) {
                    // For class_1309 entities the yaw is interpolated at pt between field_6220 and
                    // field_6283. Other entities use method_36454 directly.
                    float yaw = (e instanceof class_1309)
                            ? class_3532.method_16439(pt,
                                ((class_1309) e).field_6220, ((class_1309) e).field_6283)
                            : e.method_36454();
                    double rad = Math.toRadians(yaw);
                    // Forward is (-sin yaw, cos yaw) and right is (-forward z, forward x).
                    // Example: yaw 90 gives forward (-1, 0) and right (0, -1), so a local offset
                    // (0, 0, 2) becomes world (-2, 0, 0).
                    double fx = -Math.sin(rad), fz = Math.cos(rad);
                    double rx = -fz, rz = fx;
                    wx = rx * ox + fx * oz;
                    wz = rz * ox + fz * oz;
                    wy = oy;
                }
                // The result is written back into the fallback fields, so the effect can keep
                // fading at the last place seen if the entity disappears.
                x = p.field_1352 + wx;
                y = p.field_1351 + hy + wy;
                z = p.field_1350 + wz;
            }
            return new class_243(x, y, z);
        }

        public boolean alive() {
            // World anchors always report alive. Entity anchors report alive only while
            // FxEngine.entity still returns something for the id.
            return entity < 0 || FxEngine.entity(entity) != null;
        }
    }

    // ===================================================================
    // Particle — a moving billboard with optional drag/gravity, spin, fade.
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static final class P {
        class_2960 tex;
        /**
         * Chooses additive colour packing via Rd.add instead of Rd.argb, and is passed through to
         * every draw call.
         */
        boolean add;

        // sprite frame inside a (grid x grid) texture atlas; grid=1 -> whole texture
        int grid = 1, frame = 0;
        /**
         * When true, the atlas frame advances with life progress and the fixed frame index is
         * ignored.
         */
        boolean animate;

        double x, y, z;
        /**
         * Kept equal to the current position by at(), so the first rendered frame does not
         * interpolate from the origin.
         */
        double px, py, pz; // previous, for interpolation
        double vx, vy, vz;
        /**
         * Size is lerped linearly from s0 to s1 over life. By default it shrinks from .2 to 0.
         */
        float s0 = .2f, s1 = 0;
        float rot, spin;
        int c0 = 0xFFFFFF, c1 = 0xFFFFFF;
        /**
         * Alpha is lerped from a0 to a1 over life and then multiplied by the fade-in ramp.
         */
        float a0 = 1, a1 = 0;
        int age, life = 10;
        /**
         * Subtracted from vy once per tick, before drag is applied.
         */
        float grav;     // blocks/tick^2 applied downward
        float drag = 1f; // per-tick velocity multiply
        float stretch; // velocity-aligned streak factor (0 = billboard)
        float fadeIn = .08f;
        boolean flat; // render flat on the ground
        boolean dead;
        int follow = -1; // entity id this particle is relative to (-1 = world)
        /**
         * Entity position seen at the previous tick. tick() adds the difference to the particle so
         * that it rides along with the entity.
         */
        double fx, fy, fz; // last seen entity position

        // collision: the particle rests on this y instead of sinking below it. NaN = off.
        float floor = Float.NaN;

        public P at(double x, double y, double z) {
            // Setting the previous position as well as the current one prevents a streak from the
            // origin on the first interpolated frame.
            this.px = this.x = x;
            this.py = this.y = y;
            this.pz = this.z = z;
            return this;
        }

        public P at(class_243 v) {
            return at(v.field_1352, v.field_1351, v.field_1350);
        }

        public P vel(double x, double y, double z) {
            vx = x;
            vy = y;
            vz = z;
            return this;
        }

        public P vel(class_243 v) {
            return vel(v.field_1352, v.field_1351, v.field_1350);
        }

        public P life(int l) {
            // Limited to at least 1, so render's division by life never divides by zero.
            life = Math.max(1, l);
            return this;
        }

        public P size(float s0, float s1) {
            this.s0 = s0;
            this.s1 = s1;
            return this;
        }

        public P col(int c) {
            // A single colour fills both ends, so the lerp in render is constant.
            c0 = c1 = c;
            return this;
        }

        public P col(int c0, int c1) {
            this.c0 = c0;
            this.c1 = c1;
            return this;
        }

        public P alpha(float a0, float a1) {
            this.a0 = a0;
            this.a1 = a1;
            return this;
        }

        public P grav(float g) {
            grav = g;
            return this;
        }

        public P drag(float d) {
            drag = d;
            return this;
        }

        public P spin(float r, float s) {
            rot = r;
            spin = s;
            return this;
        }

        /** stretch along velocity; k = tail length factor */
        public P streak(float k) {
            stretch = k;
            return this;
        }

        /**
         * The texture is treated as a grid×grid atlas. With animate on, all grid² frames play once
         * over the life. Otherwise `frame` stays fixed.
         */
        public P flip(int grid, int frame, boolean animate) {
            this.grid = grid;
            this.frame = frame;
            this.animate = animate;
            return this;
        }

        /** render flat on the ground instead of camera-aligned */
        public P flat() {
            flat = true;
            return this;
        }

        public P fadeIn(float f) {
            fadeIn = f;
            return this;
        }

        /** enable ground collision: the particle rests on this y instead of sinking */
        public P floor(double groundY) {
            // Stored as a float. NaN, the default, leaves collision off.
            floor = (float) groundY;
            return this;
        }

        /** particles of a particular entity (so they track when it moves). */
        public P follow(class_1297 e) {
            // A null entity is ignored and the particle stays world-relative.
            if (e != null) {
                follow = e.method_5628();
                fx = e.method_23317();
                fy = e.method_23318();
                fz = e.method_23321();
            }
            return this;
        }

        void tick() {
            // The previous position is saved before both the follow shift and the velocity step,
            // so interpolation in render covers the whole move of this tick.
            px = x;
            py = y;
            pz = z;
            if (follow >= 0) {
                class_1297 e = FxEngine.entity(follow);
                if (e != null) {
                    // Only the entity's displacement since the last tick is added, which keeps the
                    // particle's own motion. If the entity is gone, the shift stops and fx, fy, fz
                    // keep their last values.
                    x += e.method_23317() - fx;
                    y += e.method_23318() - fy;
                    z += e.method_23321() - fz;
                    fx = e.method_23317();
                    fy = e.method_23318();
                    fz = e.method_23321();
                }
            }
            // Gravity comes before drag, so drag also damps the gravity just added. Example: grav
            // .04, drag .9, vy 0 gives vy = -.036 after one tick.
            vy -= grav;
            vx *= drag;
            vy *= drag;
            vz *= drag;
            x += vx;
            y += vy;
            z += vz;
            // ground collision: rest on the ground, bounce a touch
            if (!Float.isNaN(floor) && y < floor) {
                // The particle is clamped to the floor and bounces with 30% of its vertical speed,
                // while horizontal speed is cut to 60%. Example: vy -.5 becomes .15.
                y = floor;
                vy = -vy * 0.3;
                vx *= 0.6;
                vz *= 0.6;
            }
            // Whole-tick rotation. render adds spin × pt for smoothness, except in the stretched
            // billboard fallback.
            rot += spin;
            if (++age >= life) {
                dead = true;
            }
        }

        void render(Rd r, class_4588 vc) {
            // Progress is capped at 1 but not clamped below, and uses the same
            // age-plus-partial-tick idea as Fx.t().
            float t = Math.min(1, (age + r.pt) / life);
            float size = s0 + (s1 - s0) * t; // caller eases if desired
            // The fade-in ramp multiplies the lerped alpha. Example: with fadeIn .08 at t .04 and
            // a0 1, a1 0, alpha is .96 × .5 = .48.
            float a = (a0 + (a1 - a0) * t) * (fadeIn > 0 ? Math.min(1, t / fadeIn) : 1f);
            // Nearly invisible or zero-sized particles emit no geometry at all.
            if (a <= 0.004f || size <= 0.001f) {
                return;
            }
            int rgb = Rd.lerpRgb(c0, c1, t);
            int col = add ? Rd.add(rgb, a) : Rd.argb(rgb, a);

            // interpolated position for smooth motion
            double ix = px + (x - px) * r.pt, iy = py + (y - py) * r.pt, iz = pz + (z - pz) * r.pt;

            // sprite atlas rect
            float[] uv = grid > 1 ? Rd.frame(grid, animate ? (int) (t * grid * grid * 0.999f) : frame) : null;
            // uv is null when grid is 1, and then the whole texture 0..1 is used.
            float u0 = uv == null ? 0 : uv[0], v0 = uv == null ? 0 : uv[1];
            float u1 = uv == null ? 1 : uv[2], v1 = uv == null ? 1 : uv[3];

            // Flat particles use a disc with an up-facing normal (0, 1, 0) and ignore stretch.
            if (flat) {
                // ground disc facing up
                r.disc(vc, ix, iy, iz, 0, 1, 0, size, rot + spin * r.pt, col, u0, v0, u1, v1, add);
                return;
            }
            if (stretch > 0) {
                // The tail point lies k ticks of velocity behind the head. Example: velocity .5
                // blocks per tick with streak 2 gives a tail 1 block behind.
                double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
                double k = stretch;
                double ex = ix - vx * k, ey = iy - vy * k, ez = iz - vz * k;
                // With almost no velocity there is no direction to stretch along, so it falls back
                // to a plain billboard.
                if (len < 1e-4) {
                    r.bill(vc, ix, iy, iz, size, rot, col, u0, v0, u1, v1, add);
                } else {
                    // The streak runs from tail to head at twice the billboard size, with the same
                    // colour at both ends.
                    r.streak(vc, ex, ey, ez, ix, iy, iz, size * 2, col, col, u0, u1, add);
                }
                return;
            }
            r.bill(vc, ix, iy, iz, size, rot + spin * r.pt, col, u0, v0, u1, v1, add);
        }
    }

    // ===================================================================
    // Bolt — procedural jagged ribbon(s). Rebuilt on reroll cadence for
    // flicker. Sources are Anchors so it can track entities.
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static final class Bolt extends Fx {
        /**
         * The bolt's two endpoints. Either may follow an entity, which forces a rebuild every
         * frame.
         */
        final Anchor a, b;
        float width = 0.18f;
        int color = 0xFFE860, core = 0xFFFFFF;
        /**
         * Number of ticks each random shape is kept before a new one is chosen.
         */
        int reroll = 2;

        int branches = 3; // 0 = none
        float disp = 0.22f; // midpoint noise relative to segment length
        float strength = 1f;
        /**
         * Base seed. Mixing it with age-derived values makes the shape and flicker repeat
         * identically for the same tick.
         */
        long seed;
        // baked per build
        double[][] paths = new double[0][];   // each: x,y,z,x,y,z...
        /**
         * counts holds the number of points in each baked path, and pathW holds its width factor:
         * 1 for the main path, .45 for branches.
         */
        int[] counts = new int[0];
        float[] pathW = new float[0];

        /**
         * Sets life directly, overwriting the Fx default.
         */
        public Bolt(Anchor a, Anchor b, int life, long seed) {
            this.a = a;
            this.b = b;
            this.life = life;
            this.seed = seed;
        }

        public Bolt width(float w) {
            width = w;
            return this;
        }

        public Bolt color(int c, int core) {
            this.color = c;
            this.core = core;
            return this;
        }

        public Bolt branches(int n) {
            branches = n;
            return this;
        }

        public Bolt disp(float d) {
            disp = d;
            return this;
        }

        public Bolt reroll(int t) {
            reroll = t;
            return this;
        }

        public Bolt strength(float s) {
            strength = s;
            return this;
        }

        void build(float pt) {
            class_243 from = a.get(pt), to = b.get(pt);
            // The seed changes only when age crosses a reroll boundary. Example: reroll 2 gives
            // the same shape for ages 0–1, then seed + 7919 for ages 2–3.
            Random rnd = new Random(seed + (age / Math.max(1, reroll)) * 7919L);
            List<double[]> ps = new ArrayList<>();
            List<Integer> ns = new ArrayList<>();
            List<Float> ws = new ArrayList<>();

            double len = from.method_1022(to);
            // Longer bolts get more subdivision levels. Example: length 5 gives depth 4, which is
            // 17 points.
            int depth = len < 2 ? 3 : len < 6 ? 4 : len < 14 ? 5 : 6;
            double[] main = jag(from, to, depth, disp, rnd);
            ps.add(main);
            // Paths are stored as flat x, y, z triples, so the point count is length / 3.
            ns.add(main.length / 3);
            ws.add(1f);

            // branches off midpoints, going sideways
            // The main path has at least 9 points, so the 4-point minimum (12 doubles) always
            // holds for it.
            for (int i = 0; i < branches && main.length >= 12; i++) {
                // k runs from 1 to pointCount - 2, so a branch never starts at either endpoint of
                // the main path.
                int k = 1 + rnd.nextInt(main.length / 3 - 2);
                class_243 s = new class_243(main[k * 3], main[k * 3 + 1], main[k * 3 + 2]);
                class_243 dir = to.method_1020(from).method_1029();
                class_243 rv = new class_243(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).method_1029();
                // The branch direction bd mixes the bolt direction dir with a random Gaussian
                // vector rv weighted by 0.9, so branches veer off to the side.
                class_243 bd = dir.method_1019(rv.method_1021(0.9)).method_1029();
                // A branch is 15–45% of the bolt length. Example: length 10 gives a branch between
                // 1.5 and 4.5.
                double bl = len * (0.15 + rnd.nextDouble() * 0.3);
                // Branches are subdivided two levels less than the main path, but at least 2, and
                // use 20% more displacement.
                double[] br = jag(s, s.method_1019(bd.method_1021(bl)), Math.max(2, depth - 2), disp * 1.2f, rnd);
                ps.add(br);
                ns.add(br.length / 3);
                ws.add(0.45f);
            }
            // The lists are baked into arrays so render can index them cheaply until the next
            // rebuild.
            paths = ps.toArray(new double[0][]);
            counts = ns.stream().mapToInt(Integer::intValue).toArray();
            pathW = new float[ws.size()];
            for (int i = 0; i < ws.size(); i++) {
                pathW[i] = ws.get(i);
            }
        }

        /**
         * Midpoint displacement: each pass inserts a jittered midpoint into every segment. The
         * point count goes 2, 3, 5, 9…, giving 2^depth + 1 points in total.
         */
        static double[] jag(class_243 a, class_243 b, int depth, double disp, Random rnd) {
            List<class_243> pts = new ArrayList<>();
            pts.add(a);
            pts.add(b);
            for (int d = 0; d < depth; d++) {
                List<class_243> nw = new ArrayList<>();
                // Only the first point is copied up front. Each segment then appends its midpoint
                // and end, so shared points are not duplicated.
                nw.add(pts.get(0));
                for (int i = 0; i < pts.size() - 1; i++) {
                    class_243 p = pts.get(i), q = pts.get(i + 1);
                    class_243 m = p.method_1019(q).method_1021(0.5);
                    double sl = p.method_1022(q);
                    // The Gaussian offset is adjusted against the segment direction and scaled by
                    // disp × sl. Longer segments therefore move further, and finer levels move
                    // less.
                    class_243 off = new class_243(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian());
                    class_243 dir = q.method_1020(p).method_1029();
                    off = off.method_1020(dir.method_1021(off.method_1026(dir)));
                    nw.add(m.method_1019(off.method_1021(disp * sl)));
                    nw.add(q);
                }
                pts = nw;
            }
            // Flattened to x, y, z triples, the layout render and ribbon expect.
            double[] out = new double[pts.size() * 3];
            for (int i = 0; i < pts.size(); i++) {
                out[i * 3] = pts.get(i).field_1352;
                out[i * 3 + 1] = pts.get(i).field_1351;
                out[i * 3 + 2] = pts.get(i).field_1350;
            }
            return out;
        }

        @Override
        public void render(Rd r, int pass) {
            // Bolts draw only in the additive pass.
            if (pass != 1) {
                return;
            }
            // (re)build: moving endpoints; otherwise cached and just flickered
            if (paths.length == 0 || (age % Math.max(1, reroll)) == 0 || a.entity >= 0 || b.entity >= 0) {
                build(r.pt);
            }
            float t = t(r.pt);
            // Seeded by age, so every frame within one tick gets the same flicker value.
            Random fl = new Random(seed + age * 31L);
            float flicker = 0.65f + 0.35f * fl.nextFloat();
            // Brightness falls off quadratically with life and is scaled by the flicker and
            // strength. Example: t .5 and flicker .8 give .75 × .8 = .6.
            float k = (1 - t * t) * flicker * strength;
            if (k <= 0.01f) {
                return;
            }
            // One additive consumer with Tex.BOLT serves every path, both the glow and the core.
            class_4588 glow = r.add(Tex.BOLT);

            for (int p = 0; p < paths.length; p++) {
                int n = counts[p];
                // Fresh per-path arrays, because each path can have a different point count.
                float[] w = new float[n];
                int[] c = new int[n], cc = new int[n];
                for (int i = 0; i < n; i++) {
                    // Position along the path from 0 to 1. The max(1, …) guards a path with a
                    // single point.
                    float f = (float) i / Math.max(1, n - 1);
                    // The main path narrows to 65% at its far end, and branches narrow to 10%.
                    float taper = p == 0 ? 1 - f * .35f : 1 - f * .9f;
                    w[i] = width * pathW[p] * taper * 3.2f;
                    // Glow alpha is .85 × k on the main path and .6 × k on branches.
                    c[i] = Rd.add(color, k * (p == 0 ? .85f : .6f));
                    cc[i] = Rd.add(core, k);
                }
                // Wide outer glow first.
                r.ribbon(glow, paths[p], n, w, c, 0.5f, age * 0.37f, true);
                for (int i = 0; i < n; i++) {
                    // The core reuses the width array at a third of the glow width.
                    w[i] *= 0.33f;
                }
                // The same path is drawn again as a narrow core in the core colour.
                r.ribbon(glow, paths[p], n, w, cc, 0.5f, age * 0.37f, true);
            }
        }
    }

    // ===================================================================
    // Ring — flat ring that expands. Additive or alpha-blended.
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static final class Ring extends Fx {
        final Anchor at;
        class_243 normal = new class_243(0, 1, 0);
        float r0, r1;
        int color;
        class_2960 tex = Tex.SHOCK_RING;
        boolean add = true;
        float strength = 1f;
        float spin;
        float in = .05f, out = .6f;

        public Ring(Anchor at, float r0, float r1, int color, int life) {
            this.at = at;
            this.r0 = r0;
            this.r1 = r1;
            this.color = color;
            this.life = life;
        }

        public Ring normal(class_243 n) {
            normal = n;
            return this;
        }

        public Ring tex(class_2960 t, boolean additive) {
            tex = t;
            add = additive;
            return this;
        }

        public Ring strength(float s) {
            strength = s;
            return this;
        }

        public Ring spin(float s) {
            spin = s;
            return this;
        }

        public Ring fades(float in, float out) {
            this.in = in;
            this.out = out;
            return this;
        }

        @Override
        public void render(Rd r, int pass) {
            // Drawn in pass 1 when additive and pass 0 when alpha-blended.
            if (pass != (add ? 1 : 0)) {
                return;
            }
            float t = t(r.pt);
            // The radius eases from r0 to r1, then is scaled by FxEngine.circleScale with the
            // larger of the two radii.
            float rad = (r0 + (r1 - r0) * easeOut(t)) * FxEngine.circleScale(this, Math.max(r0, r1));
            // By default the ring is fully visible after the first 5% of life and fades over the
            // last 60%.
            float a = fade(t, in, out) * strength;
            class_243 p = at.get(r.pt);
            class_4588 vc = add ? r.add(tex) : r.alpha(tex);
            // The rotation angle grows with age plus the partial tick, so the spin is continuous
            // between ticks.
            r.disc(vc, p.field_1352, p.field_1351, p.field_1350, normal.field_1352, normal.field_1351, normal.field_1350,
                    rad, spin * (age + r.pt), add ? Rd.add(color, a) : Rd.argb(color, a),
                    0, 0, 1, 1, add);
        }
    }

    // ===================================================================
    // Flash — screen-facing additive burst.
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static final class Flash extends Fx {
        final Anchor at;
        float s0, s1;
        int color;
        class_2960 tex = Tex.FLARE;
        float strength = 1f;
        float rot;

        public Flash(Anchor at, float s0, float s1, int color, int life) {
            this.at = at;
            this.s0 = s0;
            this.s1 = s1;
            this.color = color;
            this.life = life;
        }

        public Flash tex(class_2960 t) {
            tex = t;
            return this;
        }

        public Flash strength(float s) {
            strength = s;
            return this;
        }

        public Flash rot(float r) {
            rot = r;
            return this;
        }

        @Override
        public void render(Rd r, int pass) {
            // Flashes draw only in the additive pass.
            if (pass != 1) {
                return;
            }
            float t = t(r.pt);
            // The size eases from s0 to s1, then is scaled by FxEngine.circleScale with the larger
            // size.
            float s = (s0 + (s1 - s0) * easeOut(t)) * FxEngine.circleScale(this, Math.max(s0, s1));
            // Quadratic fade-out with no fade-in. Example: t .5 gives .25 × strength.
            float a = (1 - t) * (1 - t) * strength;
            class_243 p = at.get(r.pt);
            r.bill(r.add(tex), p.field_1352, p.field_1351, p.field_1350, s, rot, Rd.add(color, a), true);
        }
    }

    // ===================================================================
    // Decal — flat ground mark with a random rotation.
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static final class Decal extends Fx {
        /**
         * A fixed world position rather than an Anchor, so decals never follow entities.
         */
        final class_243 pos;
        float size;
        float rot;
        int color;
        class_2960 tex;
        boolean add;
        float alpha = 1f;
        float in = .05f, out = .4f;
        float grow;

        public Decal(class_243 pos, class_2960 tex, boolean add, float size, int color, int life) {
            this.pos = pos;
            this.tex = tex;
            this.add = add;
            this.size = size;
            this.color = color;
            this.life = life;
            // A random rotation chosen once at construction, so repeated decals of the same
            // texture look different.
            this.rot = (float) (Math.random() * Math.PI * 2);
        }

        public Decal fades(float in, float out) {
            this.in = in;
            this.out = out;
            return this;
        }

        public Decal alpha(float a) {
            alpha = a;
            return this;
        }

        public Decal grow(float g) {
            grow = g;
            return this;
        }

        @Override
        public void render(Rd r, int pass) {
            // The pass depends on the blend mode, as with Ring.
            if (pass != (add ? 1 : 0)) {
                return;
            }
            float t = t(r.pt);
            float a = fade(t, in, out) * alpha;
            // The size grows by up to `grow` over life. Example: grow .5 reaches 1.5 × size at t =
            // 1. circleScale is given 80% of that full grown size.
            float s = size * (1 + grow * easeOut(t)) * FxEngine.circleScale(this, size * (1 + Math.max(0, grow)) * 0.8f);
            class_4588 vc = add ? r.add(tex) : r.alpha(tex);
            // slight lift to avoid z-fighting with the ground
            r.disc(vc, pos.field_1352, pos.field_1351 + 0.03, pos.field_1350, 0, 1, 0,
                    s, rot, add ? Rd.add(color, a) : Rd.argb(color, a),
                    0, 0, 1, 1, add);
        }
    }

    // ===================================================================
    // Shell — UV-scrolling translucent sphere.
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static final class Shell extends Fx {
        /**
         * The shell is centred on the anchor each frame, so it follows the entity if the anchor is
         * bound to one.
         */
        final Anchor at;
        float radius, squash = 1f;
        int color;
        class_2960 tex = Tex.ENERGY;
        float strength = 1f;
        float scroll = 0.02f;
        float uvScale = 2f;
        float pulse; // alpha pulse strength
        float in = .1f, out = .25f;
        boolean popIn = true;
        boolean bare; // no GLOW billboard
        float grow; // radius growth over life (fraction added over the duration)

        public Shell(Anchor at, float radius, int color, int life) {
            this.at = at;
            this.radius = radius;
            this.color = color;
            this.life = life;
        }

        public Shell tex(class_2960 t, float uvScale) {
            tex = t;
            this.uvScale = uvScale;
            return this;
        }

        public Shell bare() {
            bare = true;
            return this;
        }

        public Shell grow(float g) {
            grow = g;
            return this;
        }

        public Shell strength(float s) {
            strength = s;
            return this;
        }

        public Shell scroll(float s) {
            scroll = s;
            return this;
        }

        public Shell pulse(float p) {
            pulse = p;
            return this;
        }

        public Shell squash(float s) {
            squash = s;
            return this;
        }

        public Shell fades(float in, float out) {
            this.in = in;
            this.out = out;
            return this;
        }

        @Override
        public void render(Rd r, int pass) {
            if (pass != 1) {
                return;
            }
            float t = t(r.pt);
            // The pulse swings alpha by ±pulse. Example: pulse .3 varies alpha between 70% and
            // 130% of the faded value.
            float a = fade(t, in, out) * strength * (1 + pulse * (float) Math.sin((age + r.pt) * .6f));
            // With popIn, the radius starts at 60% and eases to full over the fade-in fraction.
            // Example: in .1 at t .05 gives easeOut(.5) = .875, so .6 + .35 = .95. The .01 floor
            // avoids dividing by zero.
            float rad = radius * (popIn ? Math.min(1f, 0.6f + 0.4f * easeOut(Math.min(1, t / Math.max(.01f, in)))) : 1f);
            class_243 p = at.get(r.pt);
            float s = (age + r.pt) * scroll;
            // Linear growth applied after the pop-in. Example: grow .5 gives 1.5 × radius at the
            // end of life.
            rad *= (1 + grow * t); // grows over life
            // Without bare, the shell body is dimmed to 70% because the glow billboard adds light
            // on top.
            r.sphere(r.add(tex), p.field_1352, p.field_1351, p.field_1350, rad, squash, 10, 16,
                    Rd.add(color, a * (bare ? 1 : 0.7f)), s, s * 0.6f, uvScale, true);
            if (!bare) {
                // glow billboard scaled with the shell
                r.bill(r.add(Tex.GLOW), p.field_1352, p.field_1351, p.field_1350,
                        rad * 1.6f, 0, Rd.add(color, a * 0.35f), true);
            }
        }
    }

    // ===================================================================
    // Trail — ribbon following a point.
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static final class Trail extends Fx {
        final Anchor at;
        /**
         * Past positions as x, y, z triples, newest at index 0. Only the first `count` entries are
         * valid.
         */
        final double[] hist;
        int count;
        final int max;
        float width;
        int color, core;
        class_2960 tex = Tex.STREAK;
        /**
         * Ticks up to this age record new points. After it, the tail shrinks and the ribbon fades
         * out.
         */
        int activeUntil; // stop emitting after this age, fade out after

        public Trail(Anchor at, int max, float width, int color, int core, int activeTicks, int fadeTicks) {
            this.at = at;
            this.max = max;
            this.hist = new double[max * 3];
            this.width = width;
            this.color = color;
            this.core = core;
            this.activeUntil = activeTicks;
            // The total life is the emitting time plus the fade time.
            this.life = activeTicks + fadeTicks;
        }

        public Trail tex(class_2960 t) {
            tex = t;
            return this;
        }

        public void stop() {
            // Stops recording now and shortens life to at most `max` more ticks. Since count drops
            // by one per tick, that is enough for the tail to drain. Example: age 12, max 8 gives
            // life ≤ 20.
            activeUntil = Math.min(activeUntil, age);
            life = Math.min(life, age + max);
        }

        @Override
        public void tick() {
            // super.tick() runs first, so the comparison uses the age already incremented for this
            // tick.
            super.tick();
            if (age <= activeUntil) {
                // Sampled at a full tick, the position at the end of this tick.
                class_243 p = at.get(1f);
                // Older points shift back one slot and the oldest is dropped, making room at index
                // 0.
                System.arraycopy(hist, 0, hist, 3, (max - 1) * 3);
                hist[0] = p.field_1352;
                hist[1] = p.field_1351;
                hist[2] = p.field_1350;
                if (count < max) {
                    count++;
                }
            } else if (count > 0) {
                // After emitting stops, the visible tail loses one point per tick.
                count--;
            }
        }

        @Override
        public void render(Rd r, int pass) {
            // A ribbon needs at least two history points.
            if (pass != 1 || count < 2) {
                return;
            }
            int n = count;
            // One extra slot for the head, placed before the history.
            double[] pts = new double[(n + 1) * 3];
            // lead point at the live anchor
            class_243 head = age <= activeUntil ? at.get(r.pt) : new class_243(hist[0], hist[1], hist[2]);
            pts[0] = head.field_1352;
            pts[1] = head.field_1351;
            pts[2] = head.field_1350;
            System.arraycopy(hist, 0, pts, 3, n * 3);
            float[] w = new float[n + 1];
            int[] c = new int[n + 1], cc = new int[n + 1];
            // The fade runs linearly from the stop age to life. Example: activeUntil 10, life 20,
            // age 15 gives .5.
            float globalFade = age <= activeUntil ? 1 : Math.max(0, 1 - (float) (age - activeUntil) / Math.max(1, (life - activeUntil)));
            for (int i = 0; i <= n; i++) {
                // f runs from 0 at the head to 1 at the tail, so width and alpha fall to zero at
                // the tail.
                float f = (float) i / n;
                w[i] = width * (1 - f * 1f);
                c[i] = Rd.add(color, (1 - f) * 0.8f * globalFade);
                cc[i] = Rd.add(core, (1 - f) * globalFade);
            }
            class_4588 vc = r.add(tex);
            // Drawn twice with the same points: a wide glow, then a core at 35% width.
            r.ribbon(vc, pts, n + 1, w, c, 0f, 0.5f, true);
            for (int i = 0; i <= n; i++) {
                w[i] *= .35f;
            }
            r.ribbon(vc, pts, n + 1, w, cc, 0f, 0.5f, true);
        }
    }

    /**
     * Static 3D mesh: interleaved quad vertices (x,y,z,u,v) + a face normal per
     * quad (for shading). Drawn via Rd.vl.
     */
    @Environment(EnvType.CLIENT)
    public static final class Mesh {
        /**
         * Five floats per vertex (x, y, z, u, v) and four vertices per quad, so 20 floats per
         * quad.
         */
        final float[] v;
        /**
         * Three floats per quad: one face normal shared by its four vertices.
         */
        final float[] n;

        /** Star: a 5-point star extruded front+back with a rim. */
        public static final Mesh STAR;
        /**
         * Heart: the classic heart curve extruded with a rim.
         * x = 16·sin³t, y = 13·cos t − 5·cos 2t − 2·cos 3t − cos 4t, normalized to ~0.5.
         */
        public static final Mesh HEART;
        /** Fist built from boxes. */
        public static final Mesh FIST;
        /** Doll built from boxes. */
        public static final Mesh DOLL;
        /** 1x1x1 cube centred at origin, 0..1 UVs. */
        public static final Mesh CUBE;

        static {
            // star outline: alternating outer/inner radius starting at the top, stored back to front
            float[] star = new float[20];
            // Ten points alternate between outer radius .5 and inner radius .21. They start at the
            // top (angle π/2) and step 36° each.
            for (int k = 0; k < 10; k++) {
                double r = (k % 2 == 0) ? 0.5 : 0.21;
                double a = Math.PI * .5 + k * Math.PI / 5;
                // Written at index 9 - k, so the stored order runs opposite to increasing angle.
                star[(9 - k) * 2]     = (float) (Math.cos(a) * r);
                star[(9 - k) * 2 + 1] = (float) (Math.sin(a) * r);
            }
            // Reversing restores increasing-angle, counter-clockwise order before extruding to a
            // depth of .16.
            STAR = extrude(reverse(star), 0.16f);

            // The heart curve is sampled at 28 evenly spaced parameter values.
            int hn = 28;
            float[] heart = new float[hn * 2];
            for (int i = 0; i < hn; i++) {
                double t = (double) i / hn * Math.PI * 2;
                double x = 16 * Math.pow(Math.sin(t), 3);
                double y = 13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t);
                heart[i * 2]     = (float) (x / 34);          // ~[-0.47,0.47]
                heart[i * 2 + 1] = (float) (y / 34 + 0.05);   // center ~0
            }
            // The raw samples run clockwise from the top cusp, so reversing makes them
            // counter-clockwise like the star.
            HEART = extrude(reverse(heart), 0.18f);

            List<Float> fv = new ArrayList<>();
            List<Float> fn = new ArrayList<>();
            // The central block. The finger boxes below cover the same x range -0.22..0.22 in
            // steps of 0.11.
            box(fv, fn, -0.22f, -0.20f, -0.25f, 0.22f, 0.18f, 0.12f, 0, 0, 1, 1);
            // four fingers side by side
            for (int i = 0; i < 4; i++) {
                float x0 = -0.22f + i * 0.11f;
                // Each finger is inset 0.005 on both sides, making it 0.1 wide with 0.01 gaps
                // between neighbours.
                box(fv, fn, x0 + 0.005f, -0.12f, 0.12f, x0 + 0.105f, 0.20f, 0.30f, 0, 0, 1, 1);
            }
            // A narrower box beside the central block at x -0.30..-0.20.
            box(fv, fn, -0.30f, -0.20f, -0.05f, -0.20f, -0.02f, 0.26f, 0, 0, 1, 1);
            // A box behind the central block at z -0.40..-0.24.
            box(fv, fn, -0.16f, -0.28f, -0.40f, 0.16f, 0.08f, -0.24f, 0, 0, 1, 1);
            FIST = of(fv, fn);

            List<Float> dv = new ArrayList<>();
            List<Float> dn = new ArrayList<>();
            box(dv, dn, -0.22f, 0.00f, -0.18f, 0.22f, 0.42f, 0.18f, 0, 0, 1, 1); // lower block
            box(dv, dn, -0.26f, 0.42f, -0.22f, 0.26f, 0.86f, 0.22f, 0, 0, 1, 1); // upper block
            box(dv, dn, -0.22f, 0.86f, -0.05f, -0.12f, 1.22f, 0.05f, 0, 0, 1, 1); // left top post
            box(dv, dn,  0.12f, 0.86f, -0.05f,  0.22f, 1.22f, 0.05f, 0, 0, 1, 1); // right top post
            box(dv, dn, -0.32f, 0.12f, -0.06f, -0.22f, 0.34f, 0.06f, 0, 0, 1, 1); // left arm
            box(dv, dn,  0.22f, 0.12f, -0.06f,  0.32f, 0.34f, 0.06f, 0, 0, 1, 1); // right arm
            DOLL = of(dv, dn);

            List<Float> cv = new ArrayList<>();
            List<Float> cn = new ArrayList<>();
            // Unit cube from -0.5 to 0.5 on every axis with full 0..1 UVs on each face.
            box(cv, cn, -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f, 0, 0, 1, 1);
            CUBE = of(cv, cn);
        }

        /**
         * Keeps the given arrays as they are. The static factories pass freshly built arrays.
         */
        Mesh(float[] v, float[] n) {
            this.v = v;
            this.n = n;
        }

        void draw(class_4588 vc, class_4587.class_4665 p, int col) {
            // Any trailing floats short of a full quad are ignored.
            int quads = v.length / 20;
            for (int q = 0; q < quads; q++) {
                for (int k = 0; k < 4; k++) {
                    // Start of vertex k of quad q. Example: q 2, k 3 gives index 55.
                    int i = q * 20 + k * 5;
                    Rd.vl(vc, p, v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4],
                            col, n[q * 3], n[q * 3 + 1], n[q * 3 + 2]);
                }
            }
        }

        /** Extrude an outline into a closed prism: caps (fan from centroid) + a rim band. */
        public static Mesh extrude(float[] xy, float depth) {
            // The outline is read as n x, y pairs. The fan and rim close it by wrapping the last
            // point back to the first.
            int n = xy.length / 2;
            float cxm = 0, cym = 0;
            for (int i = 0; i < n; i++) { cxm += xy[i * 2]; cym += xy[i * 2 + 1]; }
            // The fan centre is the mean of the outline points.
            cxm /= n; cym /= n;
            float minx = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) { minx = Math.min(minx, xy[i * 2]); maxx = Math.max(maxx, xy[i * 2]); miny = Math.min(miny, xy[i * 2 + 1]); maxy = Math.max(maxy, xy[i * 2 + 1]); }
            // The UVs map the outline's bounding box to 0..1. The 1e-4 floor avoids dividing by
            // zero for a flat outline.
            float sw = Math.max(1e-4f, maxx - minx), sh = Math.max(1e-4f, maxy - miny);
            List<Float> vs = new ArrayList<>();
            List<Float> ns = new ArrayList<>();
            float hz = depth / 2f;
            // Each edge adds three quads and three normals (front, back, rim), so an n-point
            // outline yields 3n quads. The star gives 30.
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float ax = xy[i * 2], ay = xy[i * 2 + 1], bx = xy[j * 2], by = xy[j * 2 + 1];
                // front cap (fan): centroid, A, B at z=+hz, normal +z
                addV(vs, cxm, cym, hz, (cxm - minx) / sw, 1 - (cym - miny) / sh);
                addV(vs, ax, ay, hz, (ax - minx) / sw, 1 - (ay - miny) / sh);
                addV(vs, bx, by, hz, (bx - minx) / sw, 1 - (by - miny) / sh);
                // degenerate quad (last vertex repeated) so the triangle fits the quad layout
                addV(vs, bx, by, hz, (bx - minx) / sw, 1 - (by - miny) / sh);
                ns.add(0f); ns.add(0f); ns.add(1f);
                // back cap (fan): centroid, B, A at z=-hz, normal -z
                addV(vs, cxm, cym, -hz, (cxm - minx) / sw, 1 - (cym - miny) / sh);
                addV(vs, bx, by, -hz, (bx - minx) / sw, 1 - (by - miny) / sh);
                addV(vs, ax, ay, -hz, (ax - minx) / sw, 1 - (ay - miny) / sh);
                addV(vs, ax, ay, -hz, (ax - minx) / sw, 1 - (ay - miny) / sh);
                ns.add(0f); ns.add(0f); ns.add(-1f);
                // rim quad: A(z=-hz) -> B(z=-hz) -> B(z=+hz) -> A(z=+hz), outward normal
                float ex = by - ay, ey = -(bx - ax), el = (float) Math.sqrt(ex * ex + ey * ey);
                // Every rim vertex uses UV .5, .5, so the rim samples a single texture point.
                addV(vs, ax, ay, -hz, .5f, .5f); addV(vs, bx, by, -hz, .5f, .5f); addV(vs, bx, by, hz, .5f, .5f); addV(vs, ax, ay, hz, .5f, .5f);
                // A zero-length edge gets a zero normal instead of a division by zero.
                ns.add(el < 1e-5 ? 0f : ex / el); ns.add(el < 1e-5 ? 0f : ey / el); ns.add(0f);
            }
            return new Mesh(toArr(vs), toArr(ns));
        }

        /** Axis-aligned box from (x0,y0,z0) to (x1,y1,z1), all 6 faces, u spanning u0..u1, v spanning v0..v1. */
        public static void box(List<Float> v, List<Float> n, float x0, float y0, float z0, float x1, float y1, float z1, float u0, float v0, float u1, float v1) {
            // Each row lists four corners followed by the face normal in the last three entries.
            float[][] f = {
                { x0,y0,z1, x1,y0,z1, x1,y1,z1, x0,y1,z1, 0,0,1 },   // +z
                { x1,y0,z0, x0,y0,z0, x0,y1,z0, x1,y1,z0, 0,0,-1 },  // -z
                { x1,y0,z1, x1,y0,z0, x1,y1,z0, x1,y1,z1, 1,0,0 },   // +x
                { x0,y0,z0, x0,y0,z1, x0,y1,z1, x0,y1,z0, -1,0,0 },  // -x
                { x0,y1,z1, x1,y1,z1, x1,y1,z0, x0,y1,z0, 0,1,0 },   // +y
                { x0,y0,z0, x1,y0,z0, x1,y0,z1, x0,y0,z1, 0,-1,0 },  // -y
            };
            for (float[] q : f) {
                // Corners go (u0,v1), (u1,v1), (u1,v0), (u0,v0), so every face maps the full given
                // UV rectangle.
                addV(v, q[0], q[1], q[2], u0, v1);
                addV(v, q[3], q[4], q[5], u1, v1);
                addV(v, q[6], q[7], q[8], u1, v0);
                addV(v, q[9], q[10], q[11], u0, v0);
                n.add(q[12]); n.add(q[13]); n.add(q[14]);
            }
        }

        /**
         * The last parameter is the v coordinate.
         */
        static void addV(List<Float> vs, float x, float y, float z, float u, float w) {
            vs.add(x); vs.add(y); vs.add(z); vs.add(u); vs.add(w);
        }

        static float[] toArr(List<Float> l) {
            float[] a = new float[l.size()];
            for (int i = 0; i < a.length; i++) a[i] = l.get(i);
            return a;
        }

        /** Build a Mesh from raw vertex/normal lists (for custom builders). */
        public static Mesh of(List<Float> vs, List<Float> ns) {
            return new Mesh(toArr(vs), toArr(ns));
        }

        static float[] reverse(float[] xy) {
            // Reverses whole x, y pairs, not single floats. Example: (a, b, c) becomes (c, b, a).
            int n = xy.length / 2; float[] o = new float[xy.length];
            for (int i = 0; i < n; i++) { o[i * 2] = xy[(n - 1 - i) * 2]; o[i * 2 + 1] = xy[(n - 1 - i) * 2 + 1]; }
            return o;
        }
    }

    // ===================================================================
    // MeshFx — a 3D mesh that tumbles while moving. Rendered with normals,
    // so it shades instead of being a flat billboard.
    // ===================================================================
    @Environment(EnvType.CLIENT)
    public static class MeshFx extends Fx {
        public final Mesh mesh;
        /** optional anchor — when set, follow it instead of flying on vel */
        public Anchor anchor;
        /**
         * The current and previous tick positions, which at() interpolates between when there is
         * no anchor.
         */
        public class_243 pos, prev;
        public class_243 vel = class_243.field_1353;
        public float scale0 = .3f, scale1 = .3f;
        public float yaw, pitch, roll;
        public float dyaw, dpitch, droll;
        public int color = 0xFFFFFF;
        public class_2960 tex = Tex.WHITE;
        public boolean add;
        public float grav, drag = 1f;
        public float alpha = 1f;
        public float in = .1f, out = .25f;
        public boolean glow;
        public int glowColor = 0xFFFFFF;
        /**
         * NaN disables the floor. Otherwise the mesh is clamped to this height and bounces.
         */
        public double floorY = Double.NaN; // stop sinking here

        public MeshFx(Mesh mesh, class_243 pos, int life) {
            this.mesh = mesh;
            this.pos = pos;
            // prev starts at pos, so the first frame does not interpolate from anywhere else.
            this.prev = pos;
            this.life = life;
        }

        @Override
        public void tick() {
            super.tick();
            // Saved before moving, so at() interpolates across this tick's step.
            prev = pos;
            // An anchored mesh skips velocity, gravity and the floor entirely. Its rotation still
            // advances below.
            if (anchor == null) {
                vel = vel.method_1031(0, -grav, 0).method_1021(drag);
                pos = pos.method_1019(vel);
                if (!Double.isNaN(floorY) && pos.field_1351 < floorY) {
                    pos = new class_243(pos.field_1352, floorY, pos.field_1350);
                    // The bounce keeps 35% of vertical speed and halves horizontal speed, and the
                    // spin rates are cut to 60%. Example: vy -.4 becomes .14.
                    vel = new class_243(vel.field_1352 * .5, -vel.field_1351 * .35, vel.field_1350 * .5);
                    dyaw *= .6f; dpitch *= .6f; droll *= .6f;
                }
            }
            yaw += dyaw;
            pitch += dpitch;
            roll += droll;
        }

        /** world position at partial tick — anchor (entity-tracking) or interpolated vel */
        public class_243 at(float pt) {
            // When anchored, pos and prev are ignored.
            if (anchor != null) return anchor.get(pt);
            return new class_243(
                    prev.field_1352 + (pos.field_1352 - prev.field_1352) * pt,
                    prev.field_1351 + (pos.field_1351 - prev.field_1351) * pt,
                    prev.field_1350 + (pos.field_1350 - prev.field_1350) * pt);
        }

        @Override
        public void render(Rd r, int pass) {
            float t = t(r.pt);
            float a = fade(t, in, out) * alpha;
            class_243 p = at(r.pt);
            // glow sprite on pass 1 (regardless of body blend), then the body on its own pass
            if (pass == 1 && glow) {
                // The glow size comes from scale1, not the eased scale, so the glow is full size
                // from the start.
                r.bill(r.add(Tex.GLOW), p.field_1352, p.field_1351, p.field_1350, scale1 * 2.2f, 0,
                        Rd.add(glowColor, a * .55f), true);
            }
            // The body draws in the pass that matches its blend mode, separate from the glow.
            if (pass != (add ? 1 : 0)) {
                return;
            }
            // The scale eases from scale0 to scale1 over the first third of life. Example: t 1/6
            // gives easeOut(.5) = .875 of the way.
            float s = scale0 + (scale1 - scale0) * easeOut(Math.min(1, t * 3));
            // build the model transform and hand the matrix to the mesh (it transforms vertices itself)
            r.ps.method_22903();
            // The translation is relative to r.cx, r.cy and r.cz. The three rotations add their
            // per-tick rate × pt to the current angle for smooth spinning, yaw first, and yaw is
            // negated.
            r.ps.method_22904(p.field_1352 - r.cx, p.field_1351 - r.cy, p.field_1350 - r.cz);
            r.ps.method_22907(class_7833.field_40716.rotationDegrees(-(yaw + dyaw * r.pt)));
            r.ps.method_22907(class_7833.field_40714.rotationDegrees(pitch + dpitch * r.pt));
            r.ps.method_22907(class_7833.field_40718.rotationDegrees(roll + droll * r.pt));
            r.ps.method_22905(s, s, s);
            class_4588 vc = add ? r.add(tex) : r.alpha(tex);
            // Mesh.draw receives the current matrix entry, which already holds the translation,
            // rotations and uniform scale.
            mesh.draw(vc, r.ps.method_23760(), add ? Rd.add(color, a) : Rd.argb(color, a));
            r.ps.method_22909();
        }
    }
}

/*
 * Builds client-side battle effects as subclasses of Fx. Each one pairs a tick method, which
 * advances its state and spawns particles through FxEngine and Kit, with a render method, which
 * draws geometry into r only for certain pass numbers: mostly pass 1 for additive glow and pass 0
 * for alpha-blended bodies. Beam, Wave, Storm, Panels and Slash are fixed or anchored shapes whose
 * size and brightness are worked out each frame from age, life and r.pt. Proj simulates its own
 * position, optional homing and a short position history, and for some looks it owns a MeshFx that
 * it moves, ages and renders itself. TypeLook turns an exact type color back into a type name,
 * which Proj uses to pick trail particles and chunk textures.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import java.util.Random;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4588;

/**
 * Extra effects: tick emitters, type-flavored projectiles, cinematic beams, waves, storm clouds, arena walls and
 * melee slashes.
 */
@Environment(EnvType.CLIENT)
public final class Extra {
    /**
     * The private constructor keeps the holder from being instantiated; every member is a nested
     * type or a static helper.
     */
    private Extra() {}

    // -- tick emitter -------------------------------------------------------------------------------------------

    /** Invisible effect that calls back with its age every few ticks for its lifetime. */
    @Environment(EnvType.CLIENT)
    public static final class Emitter extends Fx {
        /**
         * Receives the effect's age on each tick where age is a multiple of every.
         */
        final IntConsumer each;
        int every = 1;

        public Emitter(int life, int every, IntConsumer each) {
            this.life = life;
            // every is clamped to at least 1 so the age % every test in tick never divides by
            // zero; 0 or a negative value behaves like 1 and fires on every tick.
            this.every = Math.max(1, every);
            this.each = each;
        }

        @Override
        public void tick() {
            // The callback runs before super.tick(), so it sees this tick's age; with every = 5 it
            // fires at ages 0, 5, 10 and so on for the whole lifetime.
            if (age % every == 0) {
                each.accept(age);
            }
            super.tick();
        }

        /**
         * Draws nothing; the emitter exists only for its tick callbacks.
         */
        @Override
        public void render(Rd r, int pass) {
            // nothing to draw
        }
    }

    /** Registers an emitter that calls {@code each} with the current age every {@code every} ticks. */
    public static Emitter every(int life, int every, IntConsumer each) {
        // The emitter is passed through FxEngine.add before it is returned to the caller.
        return FxEngine.add(new Emitter(life, every, each));
    }

    // -- cinematic beam -----------------------------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class Beam extends Fx {
        /**
         * from is sampled on every tick and frame, so the start follows a moving anchor, while the
         * end only moves through to.
         */
        final Fx.Anchor from;
        class_243 end;
        /**
         * The previous end is kept so render can blend from it toward end by r.pt, which means a
         * retarget glides over one tick instead of jumping.
         */
        class_243 endPrev;
        final int color;
        float width;

        public Beam(Fx.Anchor from, class_243 end, int color, float width, int life) {
            this.from = from;
            this.end = end;
            this.endPrev = end;
            this.color = color;
            this.width = width;
            this.life = life;
        }

        /**
         * Shifts the current end into endPrev before taking the new one; calling this twice in one
         * tick drops the middle end from the blend.
         */
        public void to(class_243 e) {
            endPrev = end;
            end = e;
        }

        @Override
        public void tick() {
            super.tick();
            // Samples the anchor at 1.0, giving the same start point that render reaches at the
            // end of the tick.
            class_243 a = from.get(1.0F);
            class_243 d = end.method_1020(a);
            double len = d.method_1033();
            // Beams 0.1 or shorter skip the sparks along their length and only emit at the tip;
            // otherwise three sparks per tick land at random fractions of the start-to-end offset
            // d.
            if (len > 0.1) {
                for (int i = 0; i < 3; i++) {
                    class_243 p = a.method_1019(d.method_1021(FxEngine.rf()));
                    FxEngine.part(Tex.SPARK, true).at(p).vel(Kit.rndDir().method_1021(0.04)).life(6).size(0.12F, 0)
                            .col(0xFFFFFF, color);
                }
            }
            // Impact sparks appear at the end every tick, and arcs appear every second tick.
            Kit.sparks(end, 3, 0.2F, 0xFFFFFF, color, 0.05F, 8);
            if (age % 2 == 0) {
                Kit.arcs(end, 1, 0.3F, 0.5F, color, 4);
            }
        }

        @Override
        public void render(Rd r, int pass) {
            if (pass != 1) {
                return;
            }
            // k is the overall intensity. It ramps from 0 to 1 over the first three ticks of age
            // plus r.pt, and once t(r.pt) passes 0.85 it falls linearly to 0; at t = 0.925 the
            // tail factor is 0.075 / 0.15 = 0.5.
            float t = t(r.pt);
            float k = Math.min(1.0F, (age + r.pt) / 3.0F) * (t > 0.85F ? (1 - t) / 0.15F : 1);
            // endpoints interpolated by the partial tick
            class_243 a = from.get(r.pt);
            class_243 b = new class_243(
                    class_3532.method_16436(r.pt, endPrev.field_1352, end.field_1352),
                    class_3532.method_16436(r.pt, endPrev.field_1351, end.field_1351),
                    class_3532.method_16436(r.pt, endPrev.field_1350, end.field_1350));
            // wob swings the widths by up to 12 percent on a slow sine of time.
            float time = r.time;
            // outer flame jacket (scrolling stream)
            float wob = 1 + 0.12F * (float) Math.sin(time * 1.7F);
            // Both streaks scroll their texture from -time times a rate up to that plus 0.3 per
            // block of length, so the pattern keeps the same spacing on any beam; a 10-block beam
            // spans 3 texture units.
            class_4588 beam = r.add(Tex.BEAM);
            r.streak(beam, a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350, width * 3.2F * wob,
                    Rd.add(color, 0.55F * k), Rd.add(color, 0.55F * k), -time * 0.25F, -time * 0.25F + (float) a.method_1022(b) * 0.3F, true);
            // white-hot core ribbon
            r.streak(beam, a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350, width * 1.2F,
                    Rd.add(0xFFFFFF, k), Rd.add(0xFFFFFF, k), -time * 0.4F, -time * 0.4F + (float) a.method_1022(b) * 0.3F, true);
            // energy tube (centerline) for volume
            r.tube(r.add(Tex.ENERGY), a, b, width * 0.55F, width * 0.55F, 10, Rd.add(color, 0.6F * k),
                    Rd.add(color, 0.6F * k), 0.4F, -time * 0.12F, true);
            // two spiral helix strands wrapped around the centerline
            class_243 d = b.method_1020(a);
            double len = d.method_1033();
            // The helix needs a direction, so it is skipped at lengths of 0.2 or less, which also
            // keeps 1 / len finite.
            if (len > 0.2) {
                class_243 n = d.method_1021(1.0 / len);
                // ax and bx form a frame perpendicular to the beam. World up is crossed with the
                // direction unless the direction is nearly vertical (|y| of 0.9 or more); there
                // that cross product would shrink toward zero, so world x is used instead.
                class_243 ax = Math.abs(n.field_1351) < 0.9 ? new class_243(0, 1, 0).method_1036(n).method_1029()
                        : new class_243(1, 0, 0).method_1036(n).method_1029();
                class_243 bx = n.method_1036(ax);
                class_4588 st = r.add(Tex.STREAK);
                for (int h = 0; h < 2; h++) {
                    // Gives about four segments per block, with a floor of six: a 5-block beam
                    // gets 20 segments, and a 1-block beam gets 6.
                    int seg = Math.max(6, (int) (len * 4));
                    double[] pts = new double[(seg + 1) * 3];
                    float[] w = new float[seg + 1];
                    int[] c = new int[seg + 1];
                    for (int i = 0; i <= seg; i++) {
                        double f = (double) i / seg;
                        // The angle turns 3.2 radians per block along the beam and scrolls with
                        // time; h * π sets the second strand half a turn opposite the first.
                        double ang = f * len * 3.2 - time * 0.6 + h * Math.PI;
                        double rr = width * 0.9;
                        class_243 p = a.method_1019(d.method_1021(f)).method_1019(ax.method_1021(Math.cos(ang) * rr)).method_1019(bx.method_1021(Math.sin(ang) * rr));
                        pts[i * 3] = p.field_1352;
                        pts[i * 3 + 1] = p.field_1351;
                        pts[i * 3 + 2] = p.field_1350;
                        w[i] = width * 0.5F;
                        // Strand 0 is white and strand 1 uses the beam color, both scaled by k.
                        c[i] = Rd.add(h == 0 ? 0xFFFFFF : color, 0.75F * k);
                    }
                    r.ribbon(st, pts, seg + 1, w, c, 0, 0.5F, true);
                }
            }
            // burst at the muzzle, star flare at the tip
            r.bill(r.add(Tex.GLOW), a.field_1352, a.field_1351, a.field_1350, width * 4.0F * wob, 0, Rd.add(color, 0.9F * k), true);
            r.bill(r.add(Tex.FLARE), b.field_1352, b.field_1351, b.field_1350, width * 6.0F * wob, time * 0.2F, Rd.add(color, 0.85F * k), true);
        }
    }

    // -- tsunami wave -------------------------------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class Wave extends Fx {
        /**
         * The front starts at origin and travels along dir at speed blocks per tick.
         */
        final class_243 origin;
        final class_243 dir;
        final class_243 side;
        final float speed;
        final float half;
        final float height;
        final class_1297 rider;
        float ridden;

        public Wave(class_243 origin, class_243 dir, float speed, float half, int life, class_1297 rider) {
            this.origin = origin;
            // The direction is flattened onto the horizontal plane and normalized, and side is
            // that direction turned 90 degrees about the vertical, so the wall stands upright and
            // spans half blocks to each side.
            this.dir = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
            this.side = new class_243(-this.dir.field_1350, 0, this.dir.field_1352);
            this.speed = speed;
            this.half = half;
            // Wider waves are taller: half = 4 gives 1.6 + 1.2 = 2.8.
            this.height = 1.6F + half * 0.3F;
            // Adds eight ticks beyond the requested life; front stops advancing at life - 8, so
            // the wall holds still for those ticks while rise sinks it.
            this.life = life + 8;
            this.rider = rider;
        }

        class_243 front(float pt) {
            // The front distance is the clamped age times speed, plus a 0.6 lead; with speed 0.5
            // at age 10 and r.pt 0, the front is 5.6 along dir from origin.
            float f = Math.min(age + pt, life - 8) * speed + 0.6F;
            return origin.method_1019(dir.method_1021(f));
        }

        // wave cross-section: [0] = offset along dir (negative is behind the front), [1] = height
        static double[] profile(double j, float h) {
            double z;
            double y;
            // j runs from 0 at the back foot to 1 at the lip. Below 0.7, the back slope rises from
            // 1.6 behind the front to the full height h along a quarter sine, ending at z = 0, y =
            // h, which is exactly where the second branch starts, so the surface has no seam.
            if (j < 0.7) {
                double k = j / 0.7;
                z = -1.6 + k * 1.6;
                y = h * Math.sin(k * Math.PI / 2);
            } else {
                // The last 30 percent is the curling lip. It pushes up to 0.75 ahead of the front
                // and then folds back; at j = 1 the offset is sin(0.85π)·0.75, about 0.34, and the
                // height is h - 0.45h = 0.55h, with a bump of up to 0.25 in between.
                double k = (j - 0.7) / 0.3;
                z = Math.sin(k * Math.PI * 0.85) * 0.75;
                y = h + Math.sin(k * Math.PI) * 0.25 - k * k * h * 0.45;
            }
            return new double[] {z, y};
        }

        @Override
        public void tick() {
            super.tick();
            // rise grows from 0 to 1 over the first 6 ticks, stays at 1, then falls to 0 over the
            // last 10 ticks; it scales every height, so the wall grows out of the ground and sinks
            // back into it.
            float rise = age < 6 ? age / 6.0F : age > life - 10 ? Math.max(0, (life - age) / 10.0F) : 1;
            class_243 f = front(1.0F);
            // crest shower
            for (int i = 0; i < 6; i++) {
                double x = FxEngine.rs() * half;
                // Crest foam is placed at profile positions 0.75 to 0.95 on the lip, spread across
                // the width, and carried forward at the wave's speed.
                double[] pr = profile(0.75 + FxEngine.rf() * 0.2, height * rise);
                class_243 p = f.method_1019(side.method_1021(x)).method_1019(dir.method_1021(pr[0])).method_1031(0, pr[1], 0);
                FxEngine.part(Tex.FOAM, false).at(p)
                        .vel(dir.field_1352 * speed + FxEngine.rs() * 0.03, 0.03 + FxEngine.rf() * 0.05, dir.field_1350 * speed + FxEngine.rs() * 0.03)
                        .life(10 + FxEngine.R.nextInt(8)).size(0.25F, 0.45F).col(0xFFFFFF).alpha(0.9F, 0).spin(FxEngine.rf() * 6, FxEngine.rs() * 0.1F).grav(0.01F);
            }
            for (int i = 0; i < 4; i++) {
                // Droplets start 0.6 ahead of the front at 60 to 100 percent of the current height
                // and get a slightly faster forward push than the wave.
                class_243 p = f.method_1019(side.method_1021(FxEngine.rs() * half)).method_1019(dir.method_1021(0.6)).method_1031(0, height * rise * (0.6 + FxEngine.rf() * 0.4), 0);
                FxEngine.part(Tex.DROPLET, false).at(p)
                        .vel(dir.field_1352 * (speed + 0.1) + FxEngine.rs() * 0.08, 0.12 + FxEngine.rf() * 0.15, dir.field_1350 * (speed + 0.1) + FxEngine.rs() * 0.08)
                        .life(14 + FxEngine.R.nextInt(10)).size(0.08F, 0.06F).col(0xFFFFFF).alpha(0.9F, 0.5F).grav(0.03F);
            }
            // trailing mist behind the wall
            if (age % 2 == 0) {
                // Mist spawns 1.2 behind the front every second tick.
                class_243 p = f.method_1019(side.method_1021(FxEngine.rs() * half)).method_1019(dir.method_1021(-1.2));
                FxEngine.part(Tex.SMOKE, false).at(p.method_1031(0, 0.2, 0))
                        .vel(FxEngine.rs() * 0.02, 0.02, FxEngine.rs() * 0.02).life(20).size(0.6F, 1.6F).col(0xCFE8FF)
                        .alpha(0.35F, 0).flip(4, FxEngine.R.nextInt(16), false).spin(FxEngine.rf() * 6, 0.02F);
            }
        }

        @Override
        public void render(Rd r, int pass) {
            if (pass != 0 && pass != 1) {
                return;
            }
            // Uses the same envelope as tick, with r.pt added so the rise and fall stay smooth
            // between ticks; below 0.01 nothing is drawn.
            float rise = age < 6 ? (age + r.pt) / 6.0F : age > life - 10 ? Math.max(0, (life - age - r.pt) / 10.0F) : 1;
            if (rise <= 0.01F) {
                return;
            }
            class_243 f = front(r.pt);
            // The wall is a grid of quads: nx columns across the width and ny rows along the
            // cross-section profile.
            int nx = 10;
            int ny = 12;
            float time = r.time;
            // translucent body pass (pass 0) + energy shine (pass 1)
            class_4588 vc = pass == 0 ? r.alpha(Tex.WATER) : r.add(Tex.ENERGY);
            for (int i = 0; i < nx; i++) {
                double x0 = -half + 2 * half * i / nx;
                double x1 = -half + 2 * half * (i + 1) / nx;
                // Edge taper: the height is scaled by sqrt(1 - (x/half)^4), which stays near 1
                // across most of the width and drops to 0 at both ends; x = 0.8·half gives sqrt(1
                // - 0.4096), about 0.77.
                double e0 = Math.sqrt(Math.max(0, 1 - Math.pow(x0 / half, 4)));
                double e1 = Math.sqrt(Math.max(0, 1 - Math.pow(x1 / half, 4)));
                for (int j = 0; j < ny; j++) {
                    double j0 = (double) j / ny;
                    double j1 = (double) (j + 1) / ny;
                    // Each column edge gets its own scaled profile, so the two sides of a quad can
                    // differ in height near the ends.
                    double[] a0 = profile(j0, (float) (height * rise * e0));
                    double[] a1 = profile(j1, (float) (height * rise * e0));
                    double[] b0 = profile(j0, (float) (height * rise * e1));
                    double[] b1 = profile(j1, (float) (height * rise * e1));
                    class_243 p00 = f.method_1019(side.method_1021(x0)).method_1019(dir.method_1021(a0[0])).method_1031(0, a0[1], 0);
                    class_243 p01 = f.method_1019(side.method_1021(x0)).method_1019(dir.method_1021(a1[0])).method_1031(0, a1[1], 0);
                    class_243 p10 = f.method_1019(side.method_1021(x1)).method_1019(dir.method_1021(b0[0])).method_1031(0, b0[1], 0);
                    class_243 p11 = f.method_1019(side.method_1021(x1)).method_1019(dir.method_1021(b1[0])).method_1031(0, b1[1], 0);
                    // u advances 0.35 per block across the width, and v spans 1.4 over the profile
                    // while scrolling slowly with time.
                    float u0 = (float) (x0 * 0.35);
                    float u1 = (float) (x1 * 0.35);
                    float v0 = (float) (j0 * 1.4 - time * 0.06);
                    float v1 = (float) (j1 * 1.4 - time * 0.06);
                    float light = (float) (0.75 + 0.35 * j0);
                    // Pass 0 blends from deep blue at the foot to pale at the crest, with alpha
                    // 0.82 that saturates once rise reaches about 0.77; pass 1 uses a faint
                    // additive cyan that brightens higher up.
                    int col = pass == 0 ? Rd.argb(Rd.lerpRgb(0x3A7BD5, 0xBFEFFF, (float) j0),
                            0.82F * Math.min(1, rise * 1.3F)) : Rd.add(0x9FE8FF, 0.18F * light * rise);
                    // The shine covers only the upper rows: j0 = j / 12 is at least 0.6 only for
                    // rows 8 to 11, so four of the twelve rows glow.
                    if (pass == 1 && j0 < 0.6) {
                        continue;
                    }
                    r.quad(vc, p00.field_1352, p00.field_1351, p00.field_1350, p10.field_1352, p10.field_1351, p10.field_1350,
                            p11.field_1352, p11.field_1351, p11.field_1350, p01.field_1352, p01.field_1351, p01.field_1350,
                            u0, v0, u1, v1, col, pass == 1);
                }
            }
        }
    }

    // -- growing storm cloud ------------------------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class Storm extends Fx {
        /**
         * The telegraph is centered on ground, and the cloud layer sits 9 blocks above it at
         * cloudY.
         */
        final class_243 ground;
        final float radius;
        final int warn;
        /**
         * The seed is drawn once, so render can rebuild the identical puff layout every frame from
         * new Random(seed).
         */
        final long seed;
        final double cloudY;

        public Storm(class_243 ground, float radius, int warn, int life) {
            this.ground = ground;
            this.radius = radius;
            this.warn = warn;
            this.life = life;
            this.seed = FxEngine.R.nextLong();
            this.cloudY = ground.field_1351 + 9.0;
        }

        @Override
        public void tick() {
            super.tick();
            // Bolts and rim sparks spawn only during the warning phase, while age is below warn.
            if (age < warn) {
                // small bolts inside the cloud
                if (age % 3 == 0) {
                    class_243 c = new class_243(ground.field_1352 + FxEngine.rs() * radius, cloudY + FxEngine.rs() * 0.6,
                            ground.field_1350 + FxEngine.rs() * radius);
                    // Each bolt runs from a random point in the cloud layer down and outward by up
                    // to 2 blocks.
                    Kit.bolt(c, c.method_1031(FxEngine.rs() * 2, -0.5 - FxEngine.rf(), FxEngine.rs() * 2), 0.05F, 0xFFE24A, 3)
                            .branches(1);
                }
                if (age % 2 == 0) {
                    double a = FxEngine.rf() * Math.PI * 2;
                    // Rim sparks rise from a random point on the ground circle of the given
                    // radius.
                    class_243 p = ground.method_1031(Math.cos(a) * radius, 0.1, Math.sin(a) * radius);
                    FxEngine.part(Tex.SPARK, true).at(p).vel(0, 0.05, 0).life(10).size(0.12F, 0).col(0xFFFFFF, 0xFFE24A);
                }
            }
        }

        @Override
        public void render(Rd r, int pass) {
            float t = age + r.pt;
            // form grows the puffs over 8 ticks. gone stays at 1 until warn, then falls linearly
            // to 0 over life - warn ticks; with warn 40 and life 60, t = 50 gives 1 - 10 / 20 =
            // 0.5. Math.max(1, ...) keeps the divisor positive when life is not above warn.
            float form = Math.min(1.0F, t / 8.0F);
            float gone = age > warn ? Math.max(0, 1 - (t - warn) / Math.max(1, (life - warn))) : 1;
            if (pass == 0) {
                class_4588 vc = r.alpha(Tex.CLOUD);
                // Each frame replays the same random sequence, so each of the 14 puffs keeps its
                // angle, radius, height, size and rotation, and only the time term moves them,
                // even puffs one way and odd puffs the other. Adding or reordering a draw
                // reshuffles the whole layout.
                Random rnd = new Random(seed);
                int n = 14;
                for (int i = 0; i < n; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2 + t * 0.01 * (i % 2 == 0 ? 1 : -1);
                    double rr = radius * (0.2 + rnd.nextDouble() * 1.1);
                    double x = ground.field_1352 + Math.cos(a) * rr;
                    double z = ground.field_1350 + Math.sin(a) * rr;
                    double y = cloudY + rnd.nextDouble() * 0.9;
                    float s = (float) (1.6 + rnd.nextDouble() * 1.6) * form;
                    r.bill(vc, x, y, z, s, (float) (rnd.nextDouble() * 6), Rd.argb(0x30323C, 0.9F * gone), false);
                }
                return;
            }
            // pass 1: lightning bloom
            Random fl = new Random(seed + age * 13L);
            for (int i = 0; i < 3; i++) {
                if (fl.nextFloat() < 0.4F) {
                    double x = ground.field_1352 + (fl.nextFloat() * 2 - 1) * radius;
                    double z = ground.field_1350 + (fl.nextFloat() * 2 - 1) * radius;
                    r.bill(r.add(Tex.GLOW), x, cloudY + 0.3, z, 2.5F, 0, Rd.add(0xFFE24A, 0.5F * gone), true);
                }
            }
            // The telegraph stays for two ticks past warn so it overlaps the start of the fade.
            if (age < warn + 2) {
                // telegraph circle on the ground
                float fill = Math.min(1.0F, t / warn);
                float pulse = 0.65F + 0.35F * (float) Math.sin(t * 0.9F);
                class_4588 ring = r.add(Tex.RING);
                r.disc(ring, ground.field_1352, ground.field_1351 + 0.05, ground.field_1350, 0, 1, 0, radius * 1.05F, t * 0.05F,
                        Rd.add(0xFFD040, 0.9F * pulse), 0, 0, 1, 1, true);
                r.disc(r.add(Tex.SHOCK_RING), ground.field_1352, ground.field_1351 + 0.06, ground.field_1350, 0, 1, 0, radius * fill, -t * 0.08F,
                        Rd.add(0xFFB020, 0.55F), 0, 0, 1, 1, true);
                r.disc(r.add(Tex.GLOW), ground.field_1352, ground.field_1351 + 0.07, ground.field_1350, 0, 1, 0, radius * 1.2F, 0,
                        Rd.add(0xFF9A10, 0.25F * fill), 0, 0, 1, 1, true);
                // growing energy column
                class_4588 st = r.add(Tex.BEAM);
                // The energy column runs from ground up to cloudY, widens with fill, and thins
                // toward a faint top.
                r.streak(st, ground.field_1352, ground.field_1351, ground.field_1350, ground.field_1352, cloudY, ground.field_1350, radius * 0.25F * fill,
                        Rd.add(0xFFE24A, 0.25F * fill), Rd.add(0xFFE24A, 0.05F), 0, 1, true);
            }
        }
    }

    // -- arena wall -----------------------------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class Panels extends Fx {
        /**
         * at is sampled on every tick and frame, so the ring follows the anchor.
         */
        final Fx.Anchor at;
        final class_2960 tex;
        final int color;
        final float radius;
        final float height;
        /**
         * Each panel is a flat quad spanning 2π / count of the circle, so the wall is a polygon
         * rather than a true cylinder; a count of 0 draws no panels, but both bands still draw.
         */
        final int count;

        public Panels(Fx.Anchor at, class_2960 tex, int color, float radius, float height, int count, int life) {
            this.at = at;
            this.tex = tex;
            this.color = color;
            this.radius = radius;
            this.height = height;
            this.count = count;
            this.life = life;
        }

        @Override
        public void tick() {
            super.tick();
            // Every 6 ticks, one spark appears at a random angle and height on the wall.
            if (age % 6 == 0) {
                class_243 c = at.get(1.0F);
                double a = FxEngine.rf() * Math.PI * 2;
                FxEngine.part(Tex.SPARK, true).at(c.method_1031(Math.cos(a) * radius, FxEngine.rf() * height, Math.sin(a) * radius))
                        .life(14).size(0.1F, 0).col(0xFFFFFF, color);
            }
        }

        @Override
        public void render(Rd r, int pass) {
            if (pass != 1) {
                return;
            }
            float t = age + r.pt;
            // show raises the wall from the ground over the first 10 ticks.
            float show = Math.min(1.0F, t / 10.0F);
            // Alpha is full for the first 20 ticks, then pulses between 0.25 and 0.45 with
            // sin(t·0.2), multiplied by Fx.fade at the ends of life.
            float a = (age < 20 ? 1.0F : 0.35F + 0.1F * (float) Math.sin(t * 0.2F)) * Fx.fade(t(r.pt), 0.02F, 0.08F);
            class_243 c = at.get(r.pt);
            class_4588 vc = r.add(tex);
            // The whole ring turns 0.01 radians per tick.
            double rot = t * 0.01;
            for (int i = 0; i < count; i++) {
                double a0 = rot + i * Math.PI * 2 / count;
                double a1 = rot + (i + 1) * Math.PI * 2 / count;
                double x0 = c.field_1352 + Math.cos(a0) * radius;
                double z0 = c.field_1350 + Math.sin(a0) * radius;
                double x1 = c.field_1352 + Math.cos(a1) * radius;
                double z1 = c.field_1350 + Math.sin(a1) * radius;
                double y0 = c.field_1351;
                double y1 = c.field_1351 + height * show;
                // v runs to show instead of 1, so the texture is revealed from the bottom as the
                // wall rises rather than stretched.
                r.quad(vc, x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0, 0, 0, 1, show, Rd.add(color, a), true);
            }
            // glowing bands top and bottom
            class_4588 ring = r.add(Tex.RING);
            // Both bands are 12 percent wider than the wall, and the bottom one is 1.2 times
            // brighter.
            r.disc(ring, c.field_1352, c.field_1351 + 0.03, c.field_1350, 0, 1, 0, radius * 1.12F, 0, Rd.add(color, a * 1.2F), 0, 0, 1, 1, true);
            r.disc(ring, c.field_1352, c.field_1351 + height * show, c.field_1350, 0, 1, 0, radius * 1.12F, 0, Rd.add(color, a), 0, 0, 1, 1, true);
        }
    }

    // -- melee slash --------------------------------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class Slash extends Fx {
        /**
         * center and normal fix the plane the slash is drawn in.
         */
        final class_243 center;
        final class_243 normal;
        final float size;
        final float rot0;
        final float sweep;
        final int color;

        public Slash(class_243 center, class_243 normal, float size, float rot0, float sweep, int color, int life) {
            this.center = center;
            this.normal = normal;
            this.size = size;
            this.rot0 = rot0;
            this.sweep = sweep;
            this.color = color;
            this.life = life;
        }

        @Override
        public void render(Rd r, int pass) {
            if (pass != 1) {
                return;
            }
            float t = t(r.pt);
            // Quadratic fade: t = 0.5 leaves a quarter of full alpha.
            float a = (1 - t) * (1 - t);
            // The rotation sweeps from rot0 by sweep along Fx.easeOut(t); the size starts at
            // 0.85·size and adds 0.3·size times that same eased value.
            float rot = rot0 + sweep * Fx.easeOut(t);
            float s = size * (0.85F + 0.3F * Fx.easeOut(t));
            // slash texture on the swing plane
            r.disc(r.add(Tex.SLASH), center.field_1352, center.field_1351, center.field_1350, normal.field_1352, normal.field_1351, normal.field_1350,
                    s, rot, Rd.add(color, a), 0, 0, 1, 1, true);
            // A second, white disc 8 percent smaller and offset by -0.15 radians draws a bright
            // inner edge within the colored one.
            r.disc(r.add(Tex.SLASH), center.field_1352, center.field_1351, center.field_1350, normal.field_1352, normal.field_1351, normal.field_1350,
                    s * 0.92F, rot - 0.15F, Rd.add(0xFFFFFF, a), 0, 0, 1, 1, true);
        }
    }

    // -- type-flavored projectiles ---------------------------------------------------------------------------

    /**
     * Projectile archetype. Each one has its own trail and body.
     */
    @Environment(EnvType.CLIENT)
    public enum Look {
        /**
         * ORB and TYPE share a glowing-sphere body, RINGS and WEB draw discs, and STAR, HEART and
         * ROCK carry a MeshFx body.
         */
        ORB,
        RINGS,
        WEB,
        STAR,
        HEART,
        TYPE,
        ROCK
    }

    @Environment(EnvType.CLIENT)
    public static final class Proj extends Fx {
        /**
         * pos is the position after the latest step; prev is the position before it, kept for
         * interpolation in render.
         */
        class_243 pos;
        class_243 prev;
        class_243 vel;
        final Look look;
        final int target;
        final boolean homing;
        /**
         * speed is fixed at the initial velocity's magnitude; homing rescales vel back to it, so
         * steering changes direction but not speed.
         */
        final float speed;
        final float k;
        final int color;
        float size;
        float spin;
        /**
         * Set only for STAR, HEART and ROCK. The projectile positions, ages, spins and renders
         * this mesh itself.
         */
        Fx.MeshFx mesh;

        /**
         * Holds nine xyz points, newest first, in 27 doubles.
         */
        private final double[] wake = new double[27];
        /**
         * Counts the valid points in wake, capped at nine.
         */
        private int wakeN;

        /**
         * Create a projectile of the given {@link Look}.
         * @param homing seek {@code target} each tick
         * @param homingK steering strength (0..1)
         */
        public Proj(Look look, class_243 pos, class_243 vel, int target, boolean homing, float homingK, int life, int color, float size) {
            this.look = look;
            this.prev = pos;
            this.pos = pos;
            this.vel = vel;
            this.target = target;
            this.homing = homing;
            this.speed = (float) vel.method_1033();
            this.k = homingK;
            this.life = life;
            this.color = color;
            this.size = size;
            // STAR / HEART: a real mounted mesh becomes the projectile body. The particle trail still spawns around it.
            if (look == Look.STAR || look == Look.HEART) {
                // The mesh lives five ticks longer than the projectile's life.
                this.mesh = new Fx.MeshFx(look == Look.STAR ? Fx.Mesh.STAR : Fx.Mesh.HEART, pos, life + 5);
                // STAR meshes draw additively; HEART meshes do not.
                this.mesh.add = look == Look.STAR;
                this.mesh.color = color;
                this.mesh.tex = Tex.WHITE;
                this.mesh.scale1 = mesh.scale0 = size;
                this.mesh.glow = true;
                this.mesh.glowColor = color;
                this.mesh.in = 0.02F;
                this.mesh.out = 0.05F;
                this.mesh.droll = look == Look.STAR ? 24.0F : 0;
                this.mesh.dyaw = look == Look.HEART ? 6.0F : 0;
                this.mesh.anchor = new Fx.Anchor();
            } else if (look == Look.ROCK) {
                // earth forms read as a chunk of that terrain flying at the target
                String t = TypeLook.typeOf(color);
                this.mesh = new Fx.MeshFx(Fx.Mesh.CUBE, pos, life + 5);
                this.mesh.add = false;
                // ice uses GLASS tinted pale blue; rock and ground use ROCK untinted; every other
                // type uses WHITE tinted with the projectile color.
                this.mesh.tex = t.equals("ice")
                        ? Tex.GLASS
                        : t.equals("rock") || t.equals("ground") ? Tex.ROCK : Tex.WHITE;
                this.mesh.color = t.equals("ice") ? 0xDDF6FF : t.equals("rock") || t.equals("ground") ? 0xFFFFFF : color;
                this.mesh.scale1 = mesh.scale0 = size;
                this.mesh.in = 0.02F;
                this.mesh.out = 0.05F;
                // The pitch and roll rates are randomized per projectile, so chunks tumble
                // differently.
                this.mesh.dpitch = 19 + FxEngine.rf() * 10; // tumbling chunk
                this.mesh.droll = 13 + FxEngine.rf() * 8;
                this.mesh.anchor = new Fx.Anchor();
            }
        }

        @Override
        public void tick() {
            super.tick();
            // prev must be saved before pos moves below, or render would have nothing to blend
            // from.
            prev = pos;
            // Homing needs the flag set and a non-negative target; when the entity lookup yields
            // null, the current velocity is kept.
            if (homing && target >= 0) {
                class_1297 e = FxEngine.entity(target);
                if (e != null) {
                    // want points from the projectile to the target's center at full speed. vel
                    // becomes (1 - k)·vel + k·want, so k = 0.25 keeps 75 percent of the old
                    // heading; the 1.0E-4 check skips rescaling when the blend nearly cancels out.
                    class_243 want = Kit.center(e, 1.0F).method_1020(pos).method_1029().method_1021(speed);
                    vel = vel.method_1021(1 - k).method_1019(want.method_1021(k));
                    double l = vel.method_1033();
                    if (l > 1.0E-4) {
                        vel = vel.method_1021(speed / l);
                    }
                }
            }
            // wake history: shift every stored point back one slot, then record the fresh position at index 0
            System.arraycopy(wake, 0, wake, 3, wake.length - 3);
            // Records the position from before this tick's step, so wake[0] trails pos by one
            // step.
            wake[0] = pos.field_1352;
            wake[1] = pos.field_1351;
            wake[2] = pos.field_1350;
            wakeN = Math.min(wake.length / 3, wakeN + 1);
            pos = pos.method_1019(vel);
            spin += 0.35F;
            trail();
            // keep a real mesh body glued to the simulated position
            if (mesh != null) {
                mesh.anchor.x = pos.field_1352;
                mesh.anchor.y = pos.field_1351;
                mesh.anchor.z = pos.field_1350;
                // The mesh age is advanced here rather than by the mesh's own tick, and it is held
                // at mesh.life - 2.
                mesh.age = Math.min(mesh.age + 1, mesh.life - 2);
                // spin the mesh; yaw then follows the flight direction
                mesh.yaw += mesh.dyaw;
                mesh.pitch += mesh.dpitch;
                mesh.roll += mesh.droll;
                if (look == Look.HEART) {
                    // hearts flutter a little in flight - oscillate so they drift both ways
                    mesh.yaw = (float) Math.toDegrees(Math.atan2(-vel.field_1352, vel.field_1350)) + (float) Math.sin(age * 0.4) * 25.0F;
                } else {
                    // The yaw follows the heading in degrees: velocity along +z gives 0, and along
                    // +x gives -90.
                    mesh.yaw = (float) Math.toDegrees(Math.atan2(-vel.field_1352, vel.field_1350));
                }
            }
        }

        /**
         * Spawns one tick of particles for the current look around the already-moved pos.
         */
        private void trail() {
            switch (look) {
                case ORB -> {
                    // plasma orb: bright core + rim arcs + energy wisps
                    FxEngine.part(Tex.GLOW, true).at(pos).life(8).size(size * 0.9F, 0).col(0xFFFFFF, color);
                    if (age % 2 == 0) {
                        Kit.arcs(pos, 1, size * 0.8F, size * 0.9F, color, 4);
                    }
                    if (age % 3 == 0) {
                        Kit.sparks(pos, 2, 0.08F, 0xFFFFFF, color, 0.04F, 8);
                    }
                }
                case RINGS -> {
                    // flying rings are separate disc renders; trail is force-field shimmer
                    if (age % 2 == 0) {
                        Kit.arcs(pos, 1, size, size * 0.8F, color, 5);
                    }
                    FxEngine.part(Tex.GLOW, true).at(pos).life(6).size(size * 0.6F, 0).col(color);
                }
                case WEB -> {
                    // the web itself is a disc render; trail is silk wisps
                    if (age % 2 == 0) {
                        Kit.arcs(pos, 2, size * 0.8F, size * 0.6F, color, 4);
                    }
                }
                case STAR -> {
                    // star-studded meteor: spinning star billboards
                    FxEngine.part(Tex.STAR, true).at(pos.method_1031(FxEngine.rs() * 0.1, FxEngine.rs() * 0.1, FxEngine.rs() * 0.1))
                            .vel(FxEngine.rs() * 0.01, FxEngine.rs() * 0.01, FxEngine.rs() * 0.01).life(10 + FxEngine.R.nextInt(6))
                            .size(size * 0.5F, 0).col(0xFFFFFF, color).spin(FxEngine.rf() * 6, FxEngine.rs() * 0.2F);
                }
                case HEART -> {
                    if (age % 2 == 0) {
                        Kit.hearts(pos, 1, 0.15F, 0.01F);
                    }
                    FxEngine.part(Tex.GLOW, true).at(pos).life(6).size(size * 0.8F, 0).col(color);
                }
                case TYPE -> {
                    FxEngine.part(Tex.GLOW, true).at(pos).life(9).size(size, 0).col(0xFFFFFF, color);
                    // TYPE adds a glow and hands the type-specific particles to TypeLook.
                    TypeLook.trail(color, pos, vel, size);
                }
                case ROCK -> {
                    if (age % 2 == 0) {
                        FxEngine.part(Tex.DIRT, false).at(pos.method_1031(FxEngine.rs() * size * 0.5, FxEngine.rs() * size * 0.5, FxEngine.rs() * size * 0.5))
                                .vel(vel.method_1021(-0.05).method_1031(0, 0.01, 0)).life(10).size(size * 0.3F, size * 0.15F)
                                .col(0xFFFFFF).grav(0.02F).flip(2, FxEngine.R.nextInt(4), false);
                    }
                    FxEngine.part(Tex.STREAK, true).at(pos).vel(vel.method_1021(-0.3)).life(4).size(size * 0.8F, 0)
                            .col(0xFFFFFF, color).streak(2.5F).alpha(0.5F, 0);
                }
                default -> {
                }
            }
        }

        /**
         * Returns the simulated position for the current tick, not the interpolated one.
         */
        public class_243 pos() {
            return pos;
        }

        @Override
        public void render(Rd r, int pass) {
            // p blends prev toward pos by r.pt and serves as the head of the streak and the draw
            // point for every body.
            class_243 p = new class_243(class_3532.method_16436(r.pt, prev.field_1352, pos.field_1352), class_3532.method_16436(r.pt, prev.field_1351, pos.field_1351), class_3532.method_16436(r.pt, prev.field_1350, pos.field_1350));
            // The streak draws only on pass 1, needs at least two wake points, and is skipped for
            // WEB and HEART.
            if (pass == 1 && wakeN >= 2 && look != Look.WEB && look != Look.HEART) {
                // motion streak behind the projectile, narrowing towards the tail
                int n = wakeN;
                // The interpolated head comes first, then the n wake points, for n + 1 points in
                // all.
                double[] pts = new double[(n + 1) * 3];
                pts[0] = p.field_1352;
                pts[1] = p.field_1351;
                pts[2] = p.field_1350;
                System.arraycopy(wake, 0, pts, 3, n * 3);
                float[] w = new float[n + 1];
                int[] c = new int[n + 1];
                int[] cc = new int[n + 1];
                float wide = size * (look == Look.ROCK || look == Look.STAR ? 0.9F : 1.25F);
                // out fades the streak over the last 3 ticks: life - age = 1.5 gives 0.5. Widths
                // taper to 15 percent at the tail.
                float out = Math.min(1, (life - age) / 3.0F);
                for (int i = 0; i <= n; i++) {
                    float f = (float) i / n;
                    w[i] = wide * (1 - f * 0.85F);
                    c[i] = Rd.add(color, (1 - f) * 0.75F * out);
                    cc[i] = Rd.add(0xFFFFFF, (1 - f) * 0.95F * out);
                }
                class_4588 vc = r.add(Tex.STREAK);
                r.ribbon(vc, pts, n + 1, w, c, 0, 0.5F, true);
                // The thin white core reuses w scaled to a third, so it must be drawn after the
                // wide colored ribbon.
                for (int i = 0; i <= n; i++) {
                    w[i] *= 0.33F;
                }
                r.ribbon(vc, pts, n + 1, w, cc, 0, 0.5F, true);
            }
            // Mesh bodies render on every pass and then return, so STAR, HEART and ROCK never
            // reach the switch below.
            if (mesh != null) {
                // keep a real mesh body glued to the interpolated position
                mesh.anchor.x = p.field_1352;
                mesh.anchor.y = p.field_1351;
                mesh.anchor.z = p.field_1350;
                mesh.render(r, pass);
                return;
            }
            if (pass != 1) {
                return;
            }
            float t = age + r.pt;
            switch (look) {
                // ORB and TYPE draw a wide colored glow, a small hard white core, and an energy
                // sphere whose texture scrolls with t.
                case ORB, TYPE -> {
                    r.bill(r.add(Tex.GLOW), p.field_1352, p.field_1351, p.field_1350, size * 2.4F, 0, Rd.add(color, 0.8F), true);
                    r.bill(r.add(Tex.GLOW_HARD), p.field_1352, p.field_1351, p.field_1350, size * 1.1F, 0, Rd.add(0xFFFFFF, 1.0F), true);
                    r.sphere(r.add(Tex.ENERGY), p.field_1352, p.field_1351, p.field_1350, size * 0.75F, 1, 6, 10, Rd.add(color, 0.8F),
                            t * 0.07F, t * 0.03F, 1.5F, true);
                }
                case RINGS -> {
                    // With near-zero velocity the direction is undefined, so +z is used as the
                    // ring normal.
                    class_243 n = vel.method_1027() < 1.0E-6 ? new class_243(0, 0, 1) : vel.method_1029();
                    for (int i = 0; i < 3; i++) {
                        // The three rings sit a third of a cycle apart, and each cycle lasts 4
                        // ticks. Each ring grows from 0.5·size to 2.1·size, slides back up to 1.2
                        // along the flight direction and fades; at ph = 0.5 the radius is
                        // 1.3·size, 0.6 back, at alpha 0.475.
                        float ph = ((t * 0.25F + i / 3.0F) % 1.0F);
                        float rad = size * (0.5F + ph * 1.6F);
                        // rings trail behind the core as they grow
                        class_243 c = p.method_1020(n.method_1021(ph * 1.2));
                        r.disc(r.add(Tex.RING), c.field_1352, c.field_1351, c.field_1350, n.field_1352, n.field_1351, n.field_1350, rad, t * 0.2F, Rd.add(color, (1 - ph) * 0.95F), 0, 0, 1, 1, true);
                    }
                    r.bill(r.add(Tex.GLOW), p.field_1352, p.field_1351, p.field_1350, size * 1.4F, 0, Rd.add(color, 0.5F), true);
                }
                case WEB -> {
                    // web disc facing the flight direction that grows over the first ticks, with a glow behind it
                    class_243 n = vel.method_1027() < 1.0E-6 ? new class_243(0, 0, 1) : vel.method_1029();
                    // The web grows over 8 ticks from 0.6·size to 2·size and spins with t.
                    float grow = Math.min(1.0F, t / 8.0F);
                    float rad = size * (0.6F + 1.4F * grow);
                    r.disc(r.add(Tex.WEB), p.field_1352, p.field_1351, p.field_1350, n.field_1352, n.field_1351, n.field_1350, rad, t * 0.15F, Rd.add(color, 0.95F), 0, 0, 1, 1, true);
                    r.disc(r.add(Tex.GLOW), p.field_1352, p.field_1351, p.field_1350, n.field_1352, n.field_1351, n.field_1350, rad * 1.2F, 0, Rd.add(color, 0.3F), 0, 0, 1, 1, true);
                }
                default -> {
                }
            }
        }
    }

    // -- per-type trail and color lookup ---------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class TypeLook {
        private TypeLook() {}

        /** Spawns one tick of the trail that fits the type behind {@code color}. */
        public static void trail(int color, class_243 pos, class_243 vel, float size) {
            // The trail is chosen by the name typeOf returns, so only the exact listed colors get
            // a special trail.
            String t = typeOf(color);
            switch (t) {
                case "fire" -> FxEngine.part(Tex.FLAME, true)
                        .at(pos.method_1031(FxEngine.rs() * 0.1, FxEngine.rs() * 0.1, FxEngine.rs() * 0.1))
                        .vel(0, 0.03, 0).life(8).size(size * 0.8F, size * 0.3F).col(0xFFF0A0, 0xFF3000)
                        .flip(2, FxEngine.R.nextInt(4), false);
                case "water" -> FxEngine.part(Tex.DROPLET, false).at(pos).vel(FxEngine.rs() * 0.04, 0.02, FxEngine.rs() * 0.04)
                        .life(10).size(0.07F, 0.05F).col(0xFFFFFF).grav(0.02F);
                case "grass" -> FxEngine.part(Tex.LEAF, false).at(pos)
                        .vel(FxEngine.rs() * 0.03, FxEngine.rs() * 0.03, FxEngine.rs() * 0.03).life(14)
                        .size(0.1F, 0.08F).col(0xFFFFFF).flip(2, FxEngine.R.nextInt(4), false)
                        .spin(FxEngine.rf() * 6, FxEngine.rs() * 0.3F);
                case "ice" -> FxEngine.part(Tex.SPARK, true).at(pos)
                        .vel(FxEngine.rs() * 0.02, FxEngine.rs() * 0.02, FxEngine.rs() * 0.02).life(12)
                        .size(0.12F, 0).col(0xFFFFFF, 0x9FE8FF);
                // Electric arcs are always yellow, whatever color was passed.
                case "electric" -> Kit.arcs(pos, 1, size, size * 0.8F, 0xFFE24A, 4);
                case "rock", "ground" -> FxEngine.part(Tex.DIRT, false).at(pos).vel(FxEngine.rs() * 0.03, 0, FxEngine.rs() * 0.03)
                        .life(10).size(0.1F, 0.06F).col(0xFFFFFF).flip(2, FxEngine.R.nextInt(4), false)
                        .grav(0.02F);
                // Smoke for these four types is tinted with the passed color.
                case "ghost", "dark", "poison", "psychic" -> FxEngine.part(Tex.SMOKE, false).at(pos)
                        .vel(FxEngine.rs() * 0.01, 0.01, FxEngine.rs() * 0.01)
                        .life(14).size(size * 0.5F, size).col(color).alpha(0.5F, 0)
                        .flip(4, FxEngine.R.nextInt(16), false);
                case "fairy" -> FxEngine.part(Tex.SPARK, true)
                        .at(pos.method_1031(FxEngine.rs() * 0.15, FxEngine.rs() * 0.15, FxEngine.rs() * 0.15))
                        .life(10).size(0.1F, 0).col(0xFFFFFF, color);
                // normal, which includes every unknown color, gets a short streak pointing
                // opposite the velocity.
                default -> FxEngine.part(Tex.STREAK, true).at(pos).vel(vel.method_1021(-0.2)).life(6)
                        .size(size * 0.5F, 0).col(color).streak(2.0F);
            }
        }

        /** Maps a type color back to its type name; unknown colors are "normal". */
        public static String typeOf(int color) {
            // Matches the whole int exactly, so a color carrying alpha bits, such as 0xFF6890F0,
            // or a near shade falls to normal.
            return switch (color) {
                case 0x6890F0 -> "water";
                case 0x705848 -> "dark";
                case 0x705898 -> "ghost";
                case 0x78C850 -> "grass";
                case 0x98D8D8 -> "ice";
                case 0xA040A0 -> "poison";
                case 0xB8A038 -> "rock";
                case 0xE0C068 -> "ground";
                case 0xEE99AC -> "fairy";
                case 0xF08030 -> "fire";
                case 0xF85888 -> "psychic";
                case 0xF8D030 -> "electric";
                default -> "normal";
            };
        }
    }
}

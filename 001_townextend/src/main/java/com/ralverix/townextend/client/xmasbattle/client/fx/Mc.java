/*
 * Spawns particle and block-debris effects at world points on the client. The emitters type,
 * spark, puff, shatter and dig work out per-particle offsets and velocities from FxEngine random
 * values, and every emission goes through put. put drops an emission when there is no client
 * level, when the option is null, or when vanilla particles are switched off in the config. ground
 * walks downward to find a block state that dig and chunks can use for crumbs. Chunk is a ticking
 * Fx that falls, lands, bounces at most once and then rests, and chunks scatters up to 28 of them
 * through FxEngine.add.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2388;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

/**
 * A client-only holder of static helpers with no state of its own; the private constructor keeps
 * it from being instantiated.
 */
@Environment(EnvType.CLIENT)
public final class Mc {
    private Mc() {}

    /**
     * Annotated nullable, and every caller checks for null before using the level.
     */
    private static @Nullable class_638 level() {
        return class_310.method_1551().field_1687;
    }

    /** Single point of contact with the particle factory. */
    static void put(class_2394 opt, class_243 at, double vx, double vy, double vz) {
        class_638 cl = level();
        // The vanilla_particles flag gates only put, so Chunk debris is governed by block_chunks
        // instead.
        if (cl == null || opt == null || !CustomCobbleBattle.config.vanilla_particles) return;
        // Any throwable is swallowed, so one failing emission never aborts the caller's loop.
        try {
            cl.method_8406(opt, at.field_1352, at.field_1351, at.field_1350, vx, vy, vz);
        } catch (Throwable ignored) { }
    }

    /**
     * A null type and any unknown string get the same default as "fighting". Only "ground" and
     * "rock" return null, and callers must read that null as a request for block crumbs.
     */
    public static @Nullable class_2394 of(@Nullable String type) {
        if (type == null) return class_2398.field_11205;
        return switch (type) {
            case "fire" -> class_2398.field_11240;
            case "water" -> class_2398.field_11202;
            case "grass" -> class_2398.field_17741;
            case "electric" -> class_2398.field_29644;
            case "ice" -> class_2398.field_28013;
            case "ground", "rock" -> null;                          // those use block crumbs
            case "poison" -> class_2398.field_11249;
            case "fighting" -> class_2398.field_11205;
            case "flying" -> class_2398.field_11204;
            case "dragon" -> class_2398.field_11216;
            case "ghost" -> class_2398.field_23114;
            case "steel" -> class_2398.field_11208;
            case "psychic" -> class_2398.field_23190;
            case "bug" -> class_2398.field_11246;
            case "dark" -> class_2398.field_11233;
            case "fairy" -> class_2398.field_11207;
            default -> class_2398.field_11205;
        };
    }

    public static void type(class_243 at, String type, int n, float speed) {
        class_2394 opt = of(type);
        // Null means block crumbs: n=6 gives 10 dig crumbs with spread 0.5. If nothing suitable is
        // underfoot, nothing appears at all.
        if (opt == null) { dig(at, n + 4, 0.5f); return; }
        for (var i = 0; i < n; i++) {
            // Speed is scaled by 0.4 + rf*0.8, so rf=0.5 gives 0.8*speed. Each particle starts
            // within rs*0.25 of the point on every axis and gets an extra speed*0.3 upward.
            var d = Kit.rndDir().method_1021(speed * (0.4 + FxEngine.rf() * 0.8));
            put(opt, at.method_1031(FxEngine.rs() * 0.25, FxEngine.rs() * 0.25, FxEngine.rs() * 0.25), d.field_1352, d.field_1351 + speed * 0.3, d.field_1350);
        }
    }

    public static void spark(class_243 at, int n, float speed) {
        for (var i = 0; i < n; i++) {
            var d = Kit.rndDir().method_1021(speed * (0.5 + FxEngine.rf()));
            // Every third particle (i = 0, 3, 6 …) uses the other option.
            put(i % 3 == 0 ? class_2398.field_11208 : class_2398.field_11205, at, d.field_1352, d.field_1351, d.field_1350);
        }
    }

    public static void puff(class_243 at, int n, float spread) {
        // Puffs spread horizontally by rs*spread and only rf*spread*0.4 upward, then drift slowly
        // with an upward bias.
        for (var i = 0; i < n; i++)
            put(class_2398.field_11203, at.method_1031(FxEngine.rs() * spread, FxEngine.rf() * spread * 0.4, FxEngine.rs() * spread),
                    FxEngine.rs() * 0.03, 0.01 + FxEngine.rf() * 0.03, FxEngine.rs() * 0.03);
    }

    public static void shatter(class_243 at, int n, float radius) {
        // Shatter always uses this fixed block state, not the ground underfoot.
        @SuppressWarnings("deprecation")
        var crumbs = new class_2388(class_2398.field_11217, class_2246.field_10271.method_9564());
        for (var i = 0; i < n; i++) {
            var d = Kit.rndDir();
            // Crumbs start on a shell of radius*(0.5 + rf*0.5) and fly outward at 0.3 of the
            // direction, plus 0.1 upward.
            put(crumbs, at.method_1019(d.method_1021(radius * (0.5 + FxEngine.rf() * 0.5))),
                    d.field_1352 * 0.3, d.field_1351 * 0.3 + 0.1, d.field_1350 * 0.3);
        }
    }

    /** What's underfoot, for block crumbs. */
    public static @Nullable class_2680 ground(class_243 at) { return ground(at, 4); }
    /**
     * Returns null when there is no level, when no block within depth passes the checks, or when
     * any lookup throws.
     */
    public static @Nullable class_2680 ground(class_243 at, int depth) {
        class_638 cl = level();
        if (cl == null) return null;
        try {
            for (int d = 0; d < depth; d++) {
                // Starts 0.2 above the point and steps one block lower each pass. At y=64.0 with
                // depth 4, it checks the blocks at 64, 63, 62 and 61, and the first state that
                // passes all three checks wins.
                var p = class_2338.method_49637(at.field_1352, at.field_1351 + 0.2 - d, at.field_1350);
                var s = cl.method_8320(p);
                if (!s.method_26215() && s.method_26217() == class_2464.field_11458 && !s.method_26220(cl, p).method_1110()) {
                    return s;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void dig(class_243 at, int n, float spread) {
        // Only two blocks deep, so a point high above the ground yields no crumbs.
        var state = ground(at, 2); if (state == null) return;
        @SuppressWarnings("deprecation")
        var opt = new class_2388(class_2398.field_11217, state);
        for (var i = 0; i < n; i++)
            put(opt, at.method_1031(FxEngine.rs() * spread, 0.1 + FxEngine.rf() * 0.2, FxEngine.rs() * spread),
                    FxEngine.rs() * 0.15, 0.1 + FxEngine.rf() * 0.25, FxEngine.rs() * 0.15);
    }

    // ── chunks: solid pieces of the ACTUAL local block ───────────────────────

    @Environment(EnvType.CLIENT)
    public static final class Chunk extends Fx {
        /**
         * Position and velocity are in world units per tick, and the rot values are radians. Once
         * rested is set, tick and render stop moving the piece.
         */
        private final class_2680 state;
        private double x, y, z, vx, vy, vz;
        private final float size;
        private float rotA, rotB, spinA, spinB;
        private int bounces;
        private boolean rested;

        public Chunk(class_2680 state, class_243 at, class_243 v, float size, int life) {
            this.state = state; x = at.field_1352; y = at.field_1351; z = at.field_1350; vx = v.field_1352; vy = v.field_1351; vz = v.field_1350;
            // life, and the age used in render, belong to Fx.
            this.size = size; this.life = life;
            rotA = FxEngine.rf() * 6.28f; rotB = FxEngine.rf() * 6.28f;
            spinA = FxEngine.rs() * 0.5f; spinB = FxEngine.rs() * 0.5f;
        }

        @Override public void tick() {
            super.tick();
            if (rested) return;
            // Gravity of 0.05 per tick and 2% horizontal drag are applied before the next position
            // is computed.
            vy -= 0.05;
            vx *= 0.98; vz *= 0.98;
            var nx = x + vx; var ny = y + vy; var nz = z + vz;
            var level = Mc.level();
            // Collision is tested only while falling, so a piece moving upward passes through
            // blocks.
            if (level != null && vy < 0) {
                try {
                    // Probes the block under the body's center rather than under its bottom edge.
                    var pos = class_2338.method_49637(nx, ny - size * 0.5, nz); // chunk BODY center vs ground
                    var below = level.method_8320(pos);
                    if (!below.method_26215() && !below.method_26220(level, pos).method_1110()) {
                        // Snaps the piece so its bottom sits on the top of the block's shape:
                        // block y plus shape height plus half size.
                        ny = pos.method_10264() + below.method_26220(level, pos).method_1105(class_2350.class_2351.field_11052) + size * 0.5;
                        // A first landing at vy=-0.4 rebounds at 0.14 with horizontal speed times
                        // 0.55. A slower landing or a second landing makes the piece rest.
                        if (bounces++ < 1 && vy < -0.15) {          // one dull thud, then rest
                            vy = -vy * 0.35; vx *= 0.55; vz *= 0.55;
                            spinA *= 0.5f; spinB *= 0.5f;
                        } else {
                            rested = true; vx = vy = vz = 0; spinA = spinB = 0;
                        }
                    }
                } catch (Throwable ignored) { }
            }
            x = nx; y = ny; z = nz;
            rotA += spinA; rotB += spinB;
        }

        @Override public void render(Rd c, int pass) {
            if (pass != 0) return;
            // t is the fraction of life used, including the partial tick. fade ramps in and
            // reaches 1 at t=0.125, holds, then falls linearly from t=0.7, so t=0.85 gives 0.5.
            float t = (age + c.pt) / (float) Math.max(1, life);
            float fade = t > 0.7f ? Math.max(0, 1 - (t - 0.7f) / 0.3f) : Math.min(1, t * 8); // pop in, fade out
            float sz = size * fade;
            if (sz <= 0.004f) return;
            // Interpolates with the partial tick only while moving, so a rested piece does not
            // jitter.
            double px = x + (rested ? 0 : vx * c.pt), py = y + (rested ? 0 : vy * c.pt), pz = z + (rested ? 0 : vz * c.pt);
            // The finally pop balances this push even when drawing throws.
            var ps = c.ps; ps.method_22903();
            try {
                ps.method_22904(px - c.cx, py - c.cy, pz - c.cz);           // move to the chunk's position
                ps.method_22907(class_7833.field_40716.rotation(rotA + spinA * c.pt));
                ps.method_22907(class_7833.field_40714.rotation(rotB + spinB * c.pt));
                ps.method_22905(sz, sz, sz);                                    // real chunks are NOT the block's size
                // Applied after scaling, so the unit block model spins about its own center.
                ps.method_22904(-0.5, -0.5, -0.5);                          // block origin → center
                // Light is sampled 0.3 above the piece.
                var light = class_761.method_23794(c.mc.field_1687,
                        class_2338.method_49637(px, py + 0.3, pz));          // chunk lit where it is
                c.mc.method_1541().method_3353(state, ps, c.buf, light, class_4608.field_21444);
            } catch (Throwable ignored) { /* keep the frame */ }
            finally { ps.method_22909(); }
        }
    }

    /**
     * Bits of the block underfoot flung outward.
     * Bails quietly if disabled or nothing solid is below the feet.
     */
    public static void chunks(class_243 feet, int n, float speed, float size, float ring) {
        if (!CustomCobbleBattle.config.block_chunks) return;
        var state = ground(feet, 3); if (state == null) return;
        // Caps the count no matter what the caller requests.
        n = Math.min(n, 28); // ceiling
        for (var i = 0; i < n; i++) {
            // With ring>0 the angles are evenly spaced with small jitter, so n=10 gives 36° steps;
            // otherwise each angle is random.
            double ang = ring > 0 ? Math.PI * 2 * i / n + FxEngine.rs() * 0.15 : FxEngine.rf() * Math.PI * 2;
            // In ring mode the outward speed is ring/11 * (0.8 + rf*0.4), about 0.5 for ring 5.5;
            // otherwise it is speed*(0.3 + rf*0.7).
            double sp = ring > 0 ? ring / 11.0 * (0.8 + FxEngine.rf() * 0.4) : speed * (0.3 + FxEngine.rf() * 0.7);
            var at = feet.method_1031(Math.cos(ang) * (0.3 + FxEngine.rf() * 0.3), 0.15, Math.sin(ang) * (0.3 + FxEngine.rf() * 0.3));
            // Each piece lives 26–39 ticks, since nextInt(14) returns 0–13, and its size is scaled
            // by 0.6 + rf*0.8.
            FxEngine.add(new Chunk(state, at,
                    new class_243(Math.cos(ang) * sp, speed * (0.55 + FxEngine.rf() * 0.7), Math.sin(ang) * sp),
                    size * (0.6f + FxEngine.rf() * 0.8f), 26 + FxEngine.R.nextInt(14)));
        }
    }
}

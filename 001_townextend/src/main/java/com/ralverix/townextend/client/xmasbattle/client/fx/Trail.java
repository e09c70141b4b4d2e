package com.ralverix.townextend.client.xmasbattle.client.fx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Ground decals left behind by moves: impact marks and trails, painted procedurally
 * into small textures that are cached per kind and variant.
 */
@Environment(EnvType.CLIENT)
public final class Trail {
    private Trail() {}

    // ------------------------------------------------------------------ marks

    /** Mark kind for a hit, from its move type and whether it is physical. */
    static String kindOf(String type, boolean physical) {
        // A switch on null would throw, so null is treated as an empty type. It then falls to the
        // default: crack if physical, else burned.
        return switch (type == null ? "" : type) {
            case "fire", "electric" -> "burned";
            case "ice" -> "frost";
            case "poison" -> "poison";
            case "water" -> "wet";
            case "ground", "rock", "fighting", "steel", "psychic" -> "crack";
            default -> physical ? "crack" : "burned";
        };
    }

    /** Trail mark a travelling move of this type leaves, or null if it leaves none. */
    static String trailOf(String type) {
        return switch (type == null ? "" : type) {
            case "fire", "electric", "dragon", "dark", "ghost" -> "burned";
            case "ice" -> "frost";
            case "poison" -> "poison";
            case "water" -> "wet";
            default -> null;
        };
    }

    /**
     * The floor under a world point, or {@code null}.
     *
     * <p>Marks are placed on the top of the first solid block found below the point,
     * slightly raised to avoid z-fighting.
     */
    static net.minecraft.class_243 floor(net.minecraft.class_243 at) {
        try {
            var level = net.minecraft.class_310.method_1551().field_1687;
            if (level == null || at == null) return null;
            var pos = new net.minecraft.class_2338.class_2339();
            int x = net.minecraft.class_3532.method_15357(at.field_1352);
            int z = net.minecraft.class_3532.method_15357(at.field_1350);
            /* Start at the impact's own height and scan up to six blocks down. */
            int y0 = net.minecraft.class_3532.method_15357(at.field_1351 + 0.3);
            for (int y = y0; y >= y0 - 6; y--) {
                pos.method_10103(x, y, z);
                var state = level.method_8320(pos);
                if (state.method_26215()) continue;
                var shape = state.method_26220(level, pos);
                if (shape.method_1110()) continue;
                return new net.minecraft.class_243(at.field_1352,
                    y + shape.method_1105(net.minecraft.class_2350.class_2351.field_11052) + 0.03, at.field_1350);
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Leaves a mark on the ground under the world point {@code at}.
     *
     * @param radiusBlocks half-extent of the decal in blocks
     * @param life         lifetime in ticks
     */
    static void mark(net.minecraft.class_243 at, String kind, float radiusBlocks, int life) {
        if (Pow.quiet) return;
        net.minecraft.class_243 f = floor(at);
        if (f == null || kind == null) return;
        Kit.decal(f, tex(kind), false, radiusBlocks, 0xFFFFFF, life)
            .fades(0.02f, 0.4f);
    }

    /** The mark a resolved impact leaves, by what it did. */
    static void impact(net.minecraft.class_243 at, String type, boolean physical, float radius, boolean heavy) {
        String kind = kindOf(type, physical);
        /* A heavy hit also cracks the ground, whatever its type. */
        if (heavy && !"crack".equals(kind)) mark(at, "crack", radius * 0.9f, 80);
        // Heavy adds 0.4 blocks, so radius 1 becomes 1.4.
        mark(at, kind, heavy ? radius + 0.4f : radius, 70);
    }

    /** Alpha per step, from nearly opaque to faint. */
    private static final float[] ALPHA = {0.95f, 0.75f, 0.47f, 0.24f};

    /**
     * Leaves a trail mark under {@code at} for moves whose type leaves one, plus a short
     * tinted glow over it.
     */
    static void streak(net.minecraft.class_243 at, String type, float radius, int color) {
        String trail = trailOf(type);
        // Types without a trail return before any floor lookup.
        if (trail == null || Pow.quiet) return;
        net.minecraft.class_243 f = floor(at);
        if (f == null) return;
        Kit.decal(f, tex(trail), false, radius, 0xFFFFFF, 50).fades(0.02f, 0.4f);
        /* A faint glow just above the mark, in the move's colour. */
        Kit.decal(f.method_1031(0, 0.01, 0), Tex.GLOW, true, radius * 0.9f, color, 14)
            .fades(0.05f, 0.7f);
    }

    /** Two stamp variants per kind, one picked at random for each mark. */
    private static final java.util.Map<String, net.minecraft.class_2960> TEX = new java.util.HashMap<>();
    private static final java.util.Random PICK = new java.util.Random();

    private static net.minecraft.class_2960 tex(String kind) {
        // The key holds the kind and a variant of 0 or 1, so each kind paints at most two
        // textures. Nothing is ever evicted.
        String key = kind + "_" + PICK.nextInt(2);
        net.minecraft.class_2960 id = TEX.get(key);
        if (id != null) return id;
        try {
            var img = new net.minecraft.class_1011(SIDE, SIDE, true);
            // Seeding from the key makes a variant paint the same image whenever it is rebuilt.
            java.util.Random rng = new java.util.Random(key.hashCode());
            switch (kind) {
                case "crack" -> crack(img, rng);
                case "frost" -> blotch(img, rng, new int[]{0x8CC7F2, 0xB8E6FF, 0xEBFAFF}, 0xFFFFFF, 0.03f);
                case "wet" -> blotch(img, rng, new int[]{0x0F2433, 0x1A384D, 0x336180}, 0xB3E6FF, 0.02f);
                case "poison" -> puddle(img, rng);
                default -> blotch(img, rng, new int[]{0x120D0A, 0x211712, 0x33241A}, 0xFF7326, 0.01f);
            }
            id = net.minecraft.class_2960.method_60655("xmasbattle", "dynamic/mark_" + key);
            net.minecraft.class_310.method_1551().method_1531().method_4616(id,
                new net.minecraft.class_1043(img));
        } catch (Throwable t) {
            // The fallback is cached under the key too, so painting is not retried for it.
            id = "crack".equals(kind) ? Tex.CRACK : Tex.SCORCH;
        }
        TEX.put(key, id);
        return id;
    }

    // ------------------------------------------------------------- painting

    private static final int SIDE = 48;

    /** Writes one pixel, skipping anything outside the image. */
    private static void px(net.minecraft.class_1011 img, float x, float y, int rgb, float alpha) {
        int ix = (int) x, iy = (int) y;
        // Checked on the floats before relying on the cast, since (int) truncates toward zero: x =
        // -0.5 would otherwise land on column 0.
        if (x < 0 || y < 0 || ix >= SIDE || iy >= SIDE) return;
        int a = Math.round(alpha * 255f);
        /* NativeImage reads ABGR. */
        img.method_4305(ix, iy, (a << 24) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF));
    }

    /** Value noise: edges that wander instead of being a hand-drawn ellipse. */
    private static float noise(float x, float y, int seed) {
        // Cells are 8 pixels wide, so a 48-pixel image spans six cells.
        float fx = x / 8f, fy = y / 8f;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        float tx = fx - x0, ty = fy - y0;
        // Smoothstep 3t² − 2t³ hides the cell seams: t = 0.25 becomes 0.156, t = 0.5 stays 0.5.
        tx = tx * tx * (3 - 2 * tx);
        ty = ty * ty * (3 - 2 * ty);
        float a = hash(x0, y0, seed), b = hash(x0 + 1, y0, seed);
        float c = hash(x0, y0 + 1, seed), d = hash(x0 + 1, y0 + 1, seed);
        // Bilinear blend of the four cell corners, so the result stays within -1..1.
        return a + (b - a) * tx + ((c + (d - c) * tx) - (a + (b - a) * tx)) * ty;
    }

    private static float hash(int x, int y, int seed) {
        // Int overflow wraps silently in Java, and that wrapping is part of the mixing. The low 16
        // bits map to -1..1: 0 gives -1, 65535 gives 1.
        int n = x * 374761393 + y * 668265263 + seed * 1274126177;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xFFFF) / 32767.5f - 1f;
    }

    /** A round blotch in three bands with noisy edges and scattered accent pixels in the core. */
    private static void blotch(net.minecraft.class_1011 img, java.util.Random rng, int[] bands,
            int accent, float accentRate) {
        int seed = rng.nextInt();
        float c = SIDE / 2f;
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                float r = (float) Math.hypot(x + 0.5 - c, y + 0.5 - c) / c;
                // The centre scores about 1. At r = 1 the noise (±0.35) alone decides whether a
                // pixel survives the 0.12 cut, and corners (r ≈ 1.41) never do.
                float v = (1f - r) + noise(x, y, seed) * 0.35f;
                if (v < 0.12f) continue; // worn away at by the noise

                // Core v ≥ 0.55 draws at 0.75 alpha, 0.30–0.55 at 0.47, and 0.12–0.30 at 0.24. 1 +
                // band stays within ALPHA.
                int band = v < 0.30f ? 2 : v < 0.55f ? 1 : 0;
                if (band == 0 && rng.nextFloat() < accentRate) {
                    px(img, x, y, accent, ALPHA[0]);
                } else {
                    px(img, x, y, bands[band], ALPHA[1 + band]);
                }
            }
        }
    }

    /**
     * A cracked stone: a dark hole with a lip, a star of fissures and a few chips
     * further out.
     */

    private static void crack(net.minecraft.class_1011 img, java.util.Random rng) {
        float c = SIDE / 2f;
        int dark = 0x17120F, lip = 0x332921, chip = 0x4D4033;
        // At side 48 this is 2.88 pixels. The 1.5 floor only matters for smaller sides.
        float holeR = Math.max(1.5f, SIDE * 0.06f);

        /* The hole itself. */
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                float r = (float) Math.hypot(x + 0.5 - c, y + 0.5 - c);
                if (r < holeR) px(img, x, y, dark, ALPHA[0]);
                else if (r < holeR + 1) px(img, x, y, lip, ALPHA[1]);
            }
        }

        /* A star of cracks, like a smashed pane. */
        int arms = 5 + rng.nextInt(3);
        for (int i = 0; i < arms; i++) {
            float ang = (float) (Math.PI * 2 * i / arms) + (rng.nextFloat() * 0.6f - 0.3f);
            // Arms run 18.2–23 pixels from the centre (24), so they reach near the edge; px clips
            // any overshoot.
            crackLine(img, rng, c, c, ang, SIDE * (0.38f + rng.nextFloat() * 0.10f), 2, 2);
        }

        /* Chips further out. */
        for (int i = 0; i < 8; i++) {
            double a = rng.nextFloat() * Math.PI * 2;
            double d = holeR + 2 + rng.nextFloat() * (SIDE * 0.45f - holeR - 2);
            px(img, c + (float) (Math.cos(a) * d), c + (float) (Math.sin(a) * d), chip, ALPHA[1]);
        }
    }

    private static void crackLine(net.minecraft.class_1011 img, java.util.Random rng,
            float x, float y, float ang, float length, int width, int depth) {
        int dark = 0x17120F, bright = 0x9E8F7A;
        float bx = net.minecraft.class_3532.method_15362(ang), by = net.minecraft.class_3532.method_15374(ang), dx = bx, dy = by;
        float travelled = 0;
        while (travelled < length) {
            /* Mostly forward with a random wobble, pulled halfway back toward the
             * starting direction so the crack keeps heading outward. */
            float wobble = (rng.nextFloat() * 1.1f - 0.55f);
            float ux = dx * net.minecraft.class_3532.method_15362(wobble) - dy * net.minecraft.class_3532.method_15374(wobble);
            float uy = dx * net.minecraft.class_3532.method_15374(wobble) + dy * net.minecraft.class_3532.method_15362(wobble);
            ux += (bx - ux) * 0.5f;
            uy += (by - uy) * 0.5f;
            float len = (float) Math.hypot(ux, uy);
            // Near-zero vectors keep the previous direction rather than dividing by almost
            // nothing.
            if (len > 1e-4f) { dx = ux / len; dy = uy / len; }

            float step = 2 + rng.nextFloat() * 2;
            // step lies in [2, 4), so 2 or 3 pixels are drawn, but travelled adds the full
            // fraction. The drawn length therefore falls a little short of length.
            for (int s = 0; s < (int) step; s++) {
                x += dx; y += dy;
                // Dark pixels spread sideways along (dy, −dx), with one brighter pixel on that
                // side as a lit edge.
                for (int w = 0; w < width; w++) px(img, x + dy * w, y - dx * w, dark, ALPHA[0]);
                px(img, x + dy * width, y - dx * width, bright, ALPHA[2]);
            }
            travelled += step;

            /* Occasionally forks into a thinner branch. */
            if (depth > 0 && travelled > length * 0.3f && rng.nextFloat() < 0.18f) {
                crackLine(img, rng, x, y,
                    ang + (0.5f + rng.nextFloat() * 0.4f) * (rng.nextBoolean() ? 1 : -1),
                    (length - travelled) * 0.6f, 1, depth - 1);
            }
        }
    }

    /** Poison: a pool with a darker rim, a lighter sheen and a few bubble rings. */
    private static void puddle(net.minecraft.class_1011 img, java.util.Random rng) {
        int seed = rng.nextInt();
        int body = 0x6B338C, edge = 0x3D1754, sheen = 0x995CBD, bubble = 0xCC99EB;
        float c = SIDE / 2f;
        // Sheen centre is (18, 16.8) with a radius of 7.68 pixels.
        float sx = c - 0.25f * c, sy = c - 0.30f * c;
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                float r = (float) Math.hypot(x + 0.5 - c, y + 0.5 - c) / c;
                // The edge wanders between 0.64 and 1.08 of the half-side.
                float boundary = 0.86f + noise(x, y, seed) * 0.22f;
                if (r > boundary) continue;

                int rgb = body;
                if (r > boundary - 0.07f) rgb = edge;
                /* The sheen sits toward the top-left. */
                else if (Math.hypot(x + 0.5 - sx, y + 0.5 - sy) < SIDE * 0.16f) rgb = sheen;
                px(img, x, y, rgb, ALPHA[0]);
            }
        }

        /* Bubble rings scattered over the pool. */
        for (int i = 0; i < Math.max(2, 3); i++) {
            double a = rng.nextFloat() * Math.PI * 2;
            double d = rng.nextFloat() * SIDE * 0.3f;
            float bx = c + (float) (Math.cos(a) * d), by = c + (float) (Math.sin(a) * d);
            float br = 1 + rng.nextFloat() * (Math.max(1.5f, 2.4f) - 1);
            for (int k = 0; k < 24; k++) {
                double t = Math.PI * 2 * k / 24;
                px(img, bx + (float) (Math.cos(t) * br), by + (float) (Math.sin(t) * br), bubble, ALPHA[0]);
            }
        }
    }
}

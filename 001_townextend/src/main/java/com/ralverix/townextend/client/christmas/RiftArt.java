package com.ralverix.townextend.client.christmas;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Procedurally drawn pixel sprites for the rift, indexed by the constants below.
 */
@Environment(EnvType.CLIENT)
final class RiftArt {

    private RiftArt() {}

    static final int RING_A = 0;     // broken ring, few gaps
    static final int RING_B = 1;     // broken ring with a faint inner track
    static final int RING_C = 2;     // broken ring, wide gaps
    static final int HALO = 3;       // dithered soft ring
    static final int NEBULA_A = 4;   // dithered cloud
    static final int NEBULA_B = 5;   // dithered cloud, other seed
    static final int STREAK = 6;     // thin streak fading in along its length
    static final int SHARD = 7;      // crystal facet, 4 tumble frames
    static final int GOLD = 8;       // gold ring star, 4 frames
    static final int STORM = 9;      // swirling fragment, 4 frames
    static final int CORE = 10;      // pulsing gem with orbiting motes, 4 frames
    static final int BOLT = 11;      // vertical bolt
    static final int TWINKLE = 12;   // expanding star flash, 5 frames
    static final int ORB = 13;       // soft 8-pixel sphere
    static final int FLAKE = 14;     // snowflake, 3 sparkle phases
    static final int BURST = 15;     // expanding rings, 6 frames
    static final int PUFF = 16;      // dithered smoke, 5 growth phases
    static final int SLIVER = 17;    // glass sliver, 4 spin frames
    static final int RETICLE = 18;   // corner-bracket crosshair
    static final int GLOW = 19;      // dithered soft radial glow (face-on)
    static final int VORTEX = 20;    // dithered spiral swirl
    static final int STAR = 21;      // tiny 6x6 four-point star
    static final int GRID = 22;      // thin ring
    static final int LINE = 23;      // hard line
    static final int CHIP = 24;      // small square chip
    static final int MUZZLE = 25;    // impact hit flash, 3 frames
    static final int EXHAUST = 26;   // engine plume, 4 flutter frames
    static final int RING_CANDY = 27;   // striped candy ring
    static final int RING_LIGHTS = 28;  // bulbs around the candy ring, 2 twinkle phases
    static final int COOKIE = 29;       // gingerbread figure
    static final int CANDY = 30;        // peppermint disc
    static final int CANE = 31;         // candy cane
    static final int GIFT = 32;         // wrapped box, 2 colorways
    static final int BAUBLE = 33;       // ornament, 3 colors

    @Environment(EnvType.CLIENT)
    static final class Sprite {
        final String name;
        final int w, h, frames;
        final int[] px; // ARGB, frame-major rows

        Sprite(String name, int w, int h, int frames) {
            this.name = name; this.w = w; this.h = h; this.frames = frames;
            this.px = new int[w * h * frames];
        }

        void set(int frame, int x, int y, int argb) {
            // Writes outside the canvas or frame range are dropped without error, so builders can
            // stamp shapes that overhang the edge without clipping them first.
            if (x < 0 || y < 0 || x >= w || y >= h || frame < 0 || frame >= frames) return;
            // Frame-major layout: frame f starts at f*w*h. Example, w=8, h=16: frame 1, x=3, y=2
            // lands at (16+2)*8+3 = 147.
            px[(frame * h + y) * w + x] = argb;
        }

        int get(int frame, int x, int y) {
            // Reads outside the canvas return 0, a fully transparent pixel, so edge pixels see
            // empty neighbours. The frame index is not range-checked here.
            if (x < 0 || y < 0 || x >= w || y >= h) return 0;
            return px[(frame * h + y) * w + x];
        }
    }

    /** 4x4 ordered dither; value in 0..15. */
    private static final int[][] BAYER = {
            {0, 8, 2, 10},
            {12, 4, 14, 6},
            {3, 11, 1, 9},
            {15, 7, 13, 5},
    };

    /**
     * This line must stay below BAYER. Static fields initialize in source order, and build() reads
     * BAYER through halo, nebula, glow and vortex, so moving it up would leave BAYER null during
     * the build.
     */
    static final Sprite[] ALL = build();

    private static Sprite[] build() {
        // A sprite's array position is its id. Each entry must sit at the index of its constant
        // above, and a new sprite needs both a constant and an entry in the same slot.
        return new Sprite[] {
                /*  0 RING_A   */ ring("ring_a", 11, 0.10f, false),
                /*  1 RING_B   */ ring("ring_b", 23, 0.30f, true),
                /*  2 RING_C   */ ring("ring_c", 37, 0.55f, false),
                /*  3 HALO     */ halo(),
                /*  4 NEBULA_A */ nebula("nebula_a", 5),
                /*  5 NEBULA_B */ nebula("nebula_b", 91),
                /*  6 STREAK   */ streak(),
                /*  7 SHARD    */ crystal("shard", 16, -721409, -5639681,
                        -10696449, -13665312, -15326116),
                /*  8 GOLD     */ gold(),
                /*  9 STORM    */ storm(),
                /* 10 CORE     */ core(),
                /* 11 BOLT     */ bolt(),
                /* 12 TWINKLE  */ twinkle(),
                /* 13 ORB      */ orb(),
                /* 14 FLAKE    */ flake(),
                /* 15 BURST    */ burst(),
                /* 16 PUFF     */ puff(),
                /* 17 SLIVER   */ sliver(),
                /* 18 RETICLE  */ reticle(),
                /* 19 GLOW     */ glow(),
                /* 20 VORTEX   */ vortex(),
                /* 21 STAR     */ star(),
                /* 22 GRID     */ grid(),
                /* 23 LINE     */ line(),
                /* 24 CHIP     */ chip(),
                /* 25 MUZZLE   */ muzzle(),
                /* 26 EXHAUST  */ exhaust(),
                /* 27 RING_CANDY  */ candyRing(),
                /* 28 RING_LIGHTS */ lightsRing(),
                /* 29 COOKIE   */ cookie(),
                /* 30 CANDY    */ candy(),
                /* 31 CANE     */ cane(),
                /* 32 GIFT     */ gift(),
                /* 33 BAUBLE   */ bauble(),
        };
    }

    // ---------- helpers ----------

    static int argb(int alpha, int rgb) {
        // Out-of-range alpha is clamped, not wrapped, so fading formulas that overshoot still land
        // at 0 or 255. The top byte of rgb is discarded.
        alpha = Math.max(0, Math.min(255, alpha));
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Scales each channel and clamps it at 255. The result has a zero alpha byte, so it needs
     * argb() or an OR with 0xFF000000 to be visible. Example: shade(0xFFFFFF, 0.81f) gives
     * 0xCECECE, since 255*0.81 truncates to 206.
     */
    private static int shade(int rgb, float factor) {
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((rgb & 0xFF) * factor));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Surrounds every opaque region of one frame with a 1 px, 4-connected border in the given
     * color. Any pixel with nonzero alpha counts as filled.
     */
    private static void outline(Sprite s, int frame, int argb) {
        // The border is collected in a mask first and painted afterwards. Painting during the scan
        // would make fresh border pixels count as filled, and the outline would keep spreading
        // right and down.
        boolean[] mask = new boolean[s.w * s.h];
        for (int y = 0; y < s.h; y++) for (int x = 0; x < s.w; x++) {
            if ((s.get(frame, x, y) >>> 24) != 0) continue;
            boolean near = (s.get(frame, x - 1, y) >>> 24) != 0 || (s.get(frame, x + 1, y) >>> 24) != 0
                    || (s.get(frame, x, y - 1) >>> 24) != 0 || (s.get(frame, x, y + 1) >>> 24) != 0;
            mask[y * s.w + x] = near;
        }
        for (int y = 0; y < s.h; y++) for (int x = 0; x < s.w; x++) {
            if (mask[y * s.w + x]) s.set(frame, x, y, argb);
        }
    }

    // ---------- builders ----------

    private static Sprite ring(String name, long seed, float gapAmount, boolean doubled) {
        Sprite s = new Sprite(name, 64, 64, 1);
        Random r = new Random(seed);
        float p1 = r.nextFloat() * 6.28f, p2 = r.nextFloat() * 6.28f, p3 = r.nextFloat() * 6.28f;
        float p4 = r.nextFloat() * 6.28f, p5 = r.nextFloat() * 6.28f;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            // 31.5 lies between the two middle pixels of the 64 px canvas, so the ring is
            // symmetric.
            float dx = x - 31.5f, dy = y - 31.5f;
            float rad = (float) Math.sqrt(dx * dx + dy * dy);
            float ang = (float) Math.atan2(dy, dx);
            // half-width varies around the circle
            float ring = 0.5f + 0.30f * (float) Math.sin(ang * 3 + p1) + 0.22f * (float) Math.sin(ang * 7 + p2)
                    + 0.12f * (float) Math.sin(ang * 13 + p3);
            // The half-width ranges from 0.9 to 3.0 px as the clamped wave goes from 0 to 1.
            float half = 0.9f + 2.1f * Math.max(0f, Math.min(1f, ring));
            float breaks = 0.5f + 0.32f * (float) Math.sin(ang * 5 + p4) + 0.24f * (float) Math.sin(ang * 11 + p5);
            // breaks lies roughly between -0.06 and 1.06, so a larger gapAmount leaves more of the
            // circle empty.
            boolean gap = breaks < gapAmount;
            float d = Math.abs(rad - 27.5f);
            if (!gap && d < half) {
                s.set(0, x, y, argb(255, d < half * 0.5f ? 0xFFFFFF : 0xC8C8C8));
            } else if (!gap && d < half + 1f) {
                s.set(0, x, y, argb(110, 0xFFFFFF));
            }
            if (doubled) { // a faint second broken track inside the first
                float breaks2 = 0.5f + 0.40f * (float) Math.sin(ang * 4 + p2) + 0.20f * (float) Math.sin(ang * 9 + p1);
                // The inner track sits 6 px inside, at radius 21.5, with its own break pattern.
                if (breaks2 > 0.42f && Math.abs(rad - (27.5f - 6f)) < 0.8f) {
                    s.set(0, x, y, argb(200, 0xFFFFFF));
                }
            }
        }
        return s;
    }

    private static Sprite halo() {
        Sprite s = new Sprite("halo", 64, 64, 1);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            float d = (float) Math.sqrt((x - 31.5f) * (x - 31.5f) + (y - 31.5f) * (y - 31.5f));
            float t = Math.max(0f, 1f - Math.abs(d - 27.5f) / 4.5f);
            t = t * t;
            // The Bayer term adds under 0.9, turning the fraction of t*5 into an ordered pattern.
            // At d = 27.5, t = 1, so level 5 and alpha 170. At 4.5 px either side, t falls to 0.
            int level = (int) (t * 5f + BAYER[y & 3][x & 3] / 16f * 0.9f);
            if (level > 0) s.set(0, x, y, argb(Math.min(5, level) * 34, 0xFFFFFF));
        }
        return s;
    }

    /**
     * Deterministic per (x, y, seed) and independent of any Random state, so a pixel always gets
     * the same value. Only the low 16 bits are kept, giving 0..1 inclusive.
     */
    private static float hash(int x, int y, long seed) {
        long h = x * 374761393L + y * 668265263L + seed * 1442695040888963407L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h = (h ^ (h >>> 16));
        return ((h & 0xFFFF)) / 65535f;
    }

    private static float noise(float x, float y, long seed) {
        // Math.floor rather than a cast, so negative coordinates still pick the lower lattice
        // cell.
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        float fx = x - xi, fy = y - yi;
        // The smoothstep fade 3f²−2f³ keeps the blend free of visible creases at integer
        // coordinates.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(xi, yi, seed), b = hash(xi + 1, yi, seed);
        float c = hash(xi, yi + 1, seed), d = hash(xi + 1, yi + 1, seed);
        // A bilinear mix of the four corner hashes, so the result stays within 0..1.
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }

    private static Sprite nebula(String name, long seed) {
        Sprite s = new Sprite(name, 64, 64, 1);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            float dx = (x - 31.5f) / 32f, dy = (y - 31.5f) / 32f;
            float falloff = Math.max(0f, 1f - (dx * dx + dy * dy));
            // The octave weights 0.6, 0.3 and 0.1 sum to 1, which keeps n within 0..1 before the
            // threshold below.
            float n = noise(x / 14f, y / 14f, seed) * 0.6f
                    + noise(x / 6f, y / 6f, seed + 1) * 0.3f
                    + noise(x / 3f, y / 3f, seed + 2) * 0.1f;
            // Values under 0.34 go empty, and falloff reaches zero at 32 px from the centre, so
            // the canvas corners never fill.
            n = (n - 0.34f) * 2.2f * falloff;
            int level = (int) Math.floor(n * 4f + BAYER[y & 3][x & 3] / 16f);
            if (level <= 0) continue;
            level = Math.min(4, level);
            // Levels 1..4 map to alpha 78..192 and brightness 0.715..1.0. Level 4 gives alpha 192
            // in full white.
            s.set(0, x, y, argb(40 + level * 38, shade(0xFFFFFF, 0.62f + level * 0.095f)));
        }
        return s;
    }

    private static Sprite streak() {
        Sprite s = new Sprite("streak", 32, 2, 1);
        for (int x = 0; x < 32; x++) {
            // The alpha level rises from 0 to 6 along the length. x=0 is transparent; x=31 gives
            // 252 on the top row and 180 on the bottom.
            float t = x / 31f;
            int level = (int) (Math.pow(t, 1.6) * 6);
            s.set(0, x, 0, argb(level * 42, 0xFFFFFF));
            s.set(0, x, 1, argb(level * 30, 0xFFFFFF));
        }
        return s;
    }

    /**
     * Faceted crystal in 4 tumble frames: a light and a dark facet split by a
     * seam, a white edge highlight, a darkened tail and a one-pixel glint
     * crawling down the light facet.
     */
    private static Sprite crystal(String name, int size, int white, int light, int mid, int deep, int outline) {
        Sprite s = new Sprite(name, size, size, 4);
        float cy = size / 2f - 0.5f, halfW = size * 0.33f;
        for (int f = 0; f < 4; f++) {
            double a = Math.toRadians(f * 22.5);
            // nrm equals cos(a − 45°). Frame 0 draws at 0.707 of full width; frame 2, at 45°,
            // draws at full width.
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a), nrm = (ca + sa) / 1.4142f;
            for (int t = 0; t < size - 2; t++) {
                float u = (t + 0.5f) / (size - 2f);
                float env = u < 0.42f ? u / 0.42f : (1f - u) / 0.58f;
                // The envelope peaks at u = 0.42 and falls to 0 at both tips. w never drops under
                // 0.5 px, and with cy on a half pixel every row keeps at least one pixel.
                float w = Math.max(0.5f, (float) Math.pow(env, 0.8) * halfW * nrm);
                // This is the seam between the light and dark facets. At 45° it runs through cy;
                // at 0° it lies at cy + w, so the whole row is the light facet.
                float ridge = cy + w * (ca - sa) / (ca + sa);
                int y = t + 1;
                for (int x = (int) Math.ceil(cy - w); x <= (int) Math.floor(cy + w); x++) {
                    boolean top = x <= ridge;
                    int c;
                    if (top) c = u < 0.5f ? light : mid;
                    else c = u < 0.42f ? mid : deep;
                    if (top && x == (int) Math.ceil(cy - w) && u > 0.12f && u < 0.5f) c = white;
                    if (!top && u > 0.78f) c = 0xFF000000 | shade(deep, 0.8f);
                    if (u > 0.86f) c = 0xFF000000 | shade(deep, 0.8f); // fading tip: the rim goes into the shadow side
                    s.set(f, x, y, c);
                }
            }
            // glint crawling down the light facet
            int glintY = 2 + f * ((size - 2) / 5);
            // Only lights a pixel the facet already covers, so the glint never floats outside the
            // shape.
            if (s.get(f, (int) cy - 1, glintY) >>> 24 != 0) s.set(f, (int) cy - 1, glintY, white);
            outline(s, f, outline);
        }
        return s;
    }

    /** 4-point star with bright core inside a gold ring, in 4 frames. */
    private static Sprite gold() {
        Sprite s = new Sprite("gold", 24, 24, 4);
        for (int f = 0; f < 4; f++) {
            // thin annulus behind the arms
            for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) {
                float rad = (float) Math.sqrt((x - 11.5f) * (x - 11.5f) + (y - 11.5f) * (y - 11.5f));
                float d = Math.abs(rad - 8.6f);
                if (d < 1.9f) {
                    // The dot product with the up-left diagonal over the radius, ranging about
                    // −1.41 to 1.41. Higher values are more lit.
                    float lit = (-(x - 11.5f) - (y - 11.5f)) / (rad + 0.01f); // top-left key light
                    s.set(f, x, y, lit > 0.75f ? -2364
                            : lit > -0.2f ? -13507
                            : lit > -0.9f ? -1009124 : -3577326);
                }
            }
            // a small cap riding the ring, a quarter turn per frame
            double cap = Math.toRadians(f * 90 + 45);
            int ccx = (int) Math.round(11.5 + Math.cos(cap) * 8.6), ccy = (int) Math.round(11.5 + Math.sin(cap) * 8.6);
            for (int[] o : new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) s.set(f, ccx + o[0], ccy + o[1], -1);
            // Arm length runs 1, 2, 3, 2 over the frames.
            int len = f == 0 ? 1 : (f == 2 ? 3 : 2); // arm length pulses by frame
            for (int i = -len; i <= len; i++) {
                int light = -2364;
                // Each arm is drawn as two offset lines, making it 2 px wide to match the 2x2
                // centre at 11..12.
                s.set(f, 11, 11 + i, light); // vertical arm
                s.set(f, 12, 12 + i, light);
                s.set(f, 11 + i, 11, light); // horizontal arm
                s.set(f, 12 + i, 12, light);
            }
            for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) s.set(f, 11 + x, 11 + y, -1);
            outline(s, f, 0xFF6B3200);
        }
        return s;
    }

    /** Swirling fragment: jagged spiral arms around a bright-rimmed dark core. */
    private static Sprite storm() {
        Sprite s = new Sprite("storm", 24, 24, 4);
        for (int f = 0; f < 4; f++) {
            // A fixed seed per frame keeps every frame identical between runs while the frames
            // still differ from each other.
            long sd = 900 + f;
            Random r = new Random(sd);
            // several spiral arms of light, rotating each frame
            for (int arm = 0; arm < 5; arm++) {
                double phase = arm * Math.PI * 2 / 5 + f * 0.55 + r.nextDouble() * 0.4;
                float x = 11.5f, y = 11.5f;
                double a = phase;
                for (int i = 0; i < 11; i++) {
                    a += (r.nextDouble() - 0.5) * 1.3;
                    x += Math.cos(a);
                    y += Math.sin(a);
                    float d = (float) Math.hypot(x - 11.5f, y - 11.5f);
                    // Arms are random walks of up to 11 unit steps. A walk stops once it passes
                    // radius 11.2, so it stays on the 24 px canvas.
                    if (d > 11.2f) break;
                    int c = d > 9f ? -1 : (i % 3 == 0 ? -12060 : -41830);
                    s.set(f, Math.round(x), Math.round(y), c);
                }
            }
            // the core: bright rim around a dark pit
            for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) {
                float dx = x - 11.5f, dy = y - 11.5f;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d > 7.2f) continue;
                int c = d > 6.1f ? -50305
                        : d > 5.0f ? -7463000
                        : d > 3.2f ? -12971936 : -15464929;
                // upper-left rim lit
                if (d > 6.1f && (-dx - dy) / (d + 0.01f) > 0.7f) c = -19503;
                s.set(f, x, y, c);
            }
            // a hard pupil wobbling in the center
            if (f % 2 == 0) {
                s.set(f, 11, 11, -50305);
                s.set(f, 12, 12, -50305);
            } else {
                s.set(f, 12, 11, -50305);
                s.set(f, 11, 12, -50305);
            }
        }
        return s;
    }

    /**
     * A faceted gem in 4 frames with a beating diamond at its center and six
     * light motes circling it.
     */
    private static Sprite core() {
        // Gem frames 0..3 line up with the core frames, and an offset of 4 centres the 40 px gem
        // in the 48 px canvas.
        Sprite gem = crystal("gem", 40, -3841, -19467,
                -2859777, -8704042, -14020772);
        Sprite s = new Sprite("core", 48, 48, 4);
        for (int f = 0; f < 4; f++) {
            // stamp the gem, offset into the larger canvas
            for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) {
                int c = gem.get(f, x, y);
                if (c >>> 24 != 0) s.set(f, x + 4, y + 4, c);
            }
            // beating diamond at the center, its size set by the frame
            int r = f == 0 ? 2 : f == 2 ? 4 : 3;
            for (int y = -r; y <= r; y++) for (int x = -r; x <= r; x++) {
                int d = Math.abs(x) + Math.abs(y);
                if (d > r) continue;
                s.set(f, 23 + x, 21 + y,
                        d <= r - 2 ? -1 : d == r - 1 ? -3160 : -16054);
            }
            // six motes, turning a little each frame
            for (int i = 0; i < 6; i++) {
                // Six motes 60° apart, turned 15° per frame.
                double a = i * Math.PI / 3 + f * Math.PI / 12;
                // A radius of 21.5 around 23.5 keeps the motes within 2..45, and their +1
                // neighbours stay under 48.
                int mx = (int) Math.round(23.5 + Math.cos(a) * 21.5);
                int my = (int) Math.round(23.5 + Math.sin(a) * 21.5);
                s.set(f, mx, my, -1);
                s.set(f, mx + 1, my, -19467);
                s.set(f, mx, my + 1, -2859777);
            }
        }
        return s;
    }

    private static Sprite bolt() {
        Sprite s = new Sprite("bolt", 8, 16, 1);
        // vertical bolt, hot core + cool fringe, fading out at the bottom
        for (int y = 0; y < 16; y++) {
            // Alpha stays at 255 down to row 9, then drops 38 per row: 217 at row 10, 141 at row
            // 12 and 65 at row 14.
            int a = y < 10 ? 255 : 255 - (y - 9) * 38;
            if (y < 13) {
                s.set(0, 3, y, argb(a, 0xFFFFFF));
                s.set(0, 4, y, argb(a, 0xFFFFFF));
            }
            if (y >= 1 && y < 15) {
                s.set(0, 2, y, argb(a, 0x7FE7FF));
                s.set(0, 5, y, argb(a, 0x7FE7FF));
            }
            if (y >= 3 && y < 11) {
                s.set(0, 1, y, argb(a * 2 / 5, 0x3D9BFF));
                s.set(0, 6, y, argb(a * 2 / 5, 0x3D9BFF));
            }
        }
        s.set(0, 3, 15, argb(60, 0x7FE7FF));
        s.set(0, 4, 14, argb(90, 0x7FE7FF));
        return s;
    }

    /** The 4-pointed flash: sharp core, long thin horizontal and vertical spikes. */
    private static Sprite twinkle() {
        Sprite s = new Sprite("twinkle", 10, 10, 5);
        // Spike lengths rise 1, 2, 4, then hold and shrink while the core dims. The longest spike,
        // 4, reaches the canvas edge at x 0 and 9.
        int[] spike = {1, 2, 4, 4, 2};
        int[] core = {255, 255, 255, 210, 120};
        for (int f = 0; f < 5; f++) {
            for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) s.set(f, 4 + x, 4 + y, argb(core[f], 0xFFFFFF));
            for (int i = 1; i <= spike[f]; i++) {
                // Spikes fade with distance from the core. Example, frame 2 (length 4, core 255):
                // step 1 gets 255, and step 4 gets 255*(1 − 3/4.6) = 88.
                int a = (int) (core[f] * (1f - (i - 1f) / (spike[f] + 0.6f)));
                // The first two steps are 2 px wide to match the 2x2 core; the rest are 1 px.
                int w = i <= 2 ? 2 : 1;
                for (int k = 0; k < w; k++) {
                    s.set(f, 4 - i, 4 + k, argb(a, 0xFFFFFF));
                    s.set(f, 5 + i, 5 - k, argb(a, 0xFFFFFF));
                    s.set(f, 4 + k, 4 - i, argb(a, 0xFFFFFF));
                    s.set(f, 5 - k, 5 + i, argb(a, 0xFFFFFF));
                }
            }
            if (f == 2 || f == 3) // short diagonal spikes on the bright frames
                for (int[] d : new int[][] {{3, 3}, {6, 6}, {3, 6}, {6, 3}})
                    s.set(f, d[0], d[1], argb(core[f] * 2 / 3, 0xFFFFFF));
            if (f == 2) // one frame of soft omnidirectional corona
                for (int[] d : new int[][] {{2, 2}, {7, 7}, {2, 7}, {7, 2}})
                    s.set(f, d[0], d[1], argb(90, 0xFFFFFF));
        }
        return s;
    }

    /** 8px sphere: solid core fading out in two alpha steps. */
    private static Sprite orb() {
        Sprite s = new Sprite("orb", 8, 8, 1);
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
            float d = (float) Math.hypot(x - 3.5f, y - 3.5f);
            if (d < 1.5f) s.set(0, x, y, argb(255, 0xFFFFFF));
            else if (d < 2.6f) s.set(0, x, y, argb(215, 0xFFFFFF));
            else if (d < 3.7f) s.set(0, x, y, argb(110, 0xFFFFFF));
        }
        return s;
    }

    /** 10px snowflake, three sparkle phases. */
    private static Sprite flake() {
        Sprite s = new Sprite("flake", 10, 10, 3);
        for (int f = 0; f < 3; f++) {
            for (int i = 0; i < 9; i++) {
                s.set(f, 4, i, argb(i == 4 ? 255 : 220, 0xFFFFFF));
                s.set(f, i, 4, argb(i == 4 ? 255 : 220, 0xFFFFFF));
            }
            int[][] d = f == 2 ? new int[][] {{3, 3}, {5, 5}, {3, 5}, {5, 3}}
                    : new int[][] {{2, 2}, {6, 6}, {2, 6}, {6, 2}, {3, 3}, {5, 5}, {3, 5}, {5, 3}};
            for (int[] p : d) s.set(f, p[0], p[1], argb(200, 0xE6F7FF));
            if (f == 0) // barbs beside the arm tips
                for (int[] p : new int[][] {{3, 0}, {5, 0}, {3, 8}, {5, 8}, {0, 3}, {0, 5}, {8, 3}, {8, 5}})
                    s.set(f, p[0], p[1], argb(140, 0xE6F7FF));
            if (f == 1)
                for (int[] p : new int[][] {{3, 1}, {5, 1}, {3, 7}, {5, 7}, {1, 3}, {1, 5}, {7, 3}, {7, 5}, {1, 1}, {7, 7}, {1, 7}, {7, 1}})
                    s.set(f, p[0], p[1], argb(150, 0xE6F7FF));
            if (f == 2) { // the flash phase: arm tips cleared
                // Alpha 0 erases the arm tips drawn above.
                for (int[] p : new int[][] {{4, 0}, {4, 8}, {0, 4}, {8, 4}}) s.set(f, p[0], p[1], 0);
            }
        }
        return s;
    }

    /**
     * Four overlapping lumps that grow across five phases and dissolve through a
     * hashed threshold that rises with each frame.
     */
    private static Sprite puff() {
        Sprite s = new Sprite("puff", 16, 16, 5);
        float[][] blobs = {{7.5f, 8.5f, 4.6f}, {10.2f, 7.2f, 3.6f}, {5.6f, 6.4f, 3.2f}, {9.0f, 10.4f, 3.3f}};
        for (int f = 0; f < 5; f++) {
            // Scale runs from 0.72 to 1.06 over the five frames.
            float scale = 0.72f + 0.085f * f; // grows through the life
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                float best = 9f;
                for (float[] b : blobs) {
                    // Distance to each lump divided by its scaled radius; best < 1 means the pixel
                    // is inside at least one lump.
                    float dd = (float) Math.hypot(x - b[0], y - b[1]) / (b[2] * scale);
                    best = Math.min(best, dd);
                }
                if (best >= 1f) continue;
                // hashed dissolve, stronger toward the edges
                float n = hash(x, y, 31);
                // The frame 0 threshold is -0.1 and hashes are never negative, so nothing
                // dissolves there. By frame 4 the threshold is 0.58 plus best, so only high-hash
                // pixels near a lump centre survive.
                if (n < (f * 0.17f - 0.1f) + best * 0.25f * f) continue; // later frames dissolve
                // Alpha falls 235, 197, 159, 121, 83 across the frames.
                int alpha = 235 - f * 38;
                int cShade = best < 0.55f ? 0xFFFFFF : 0xCDCDCD;
                s.set(f, x, y, argb(alpha, cShade));
            }
        }
        return s;
    }

    /**
     * A thin glass sliver in four spin frames: vertical, diagonal, horizontal
     * and the other diagonal.
     */
    private static Sprite sliver() {
        Sprite s = new Sprite("sliver", 8, 8, 4);
        for (int i = 0; i < 8; i++) {
            int tipA = i == 0 || i == 7 ? 150 : 255;
            int light = i < 4 ? 0xFFFFFF : 0xD2D2D2;
            // frame 0: vertical
            s.set(0, 3, i, argb(tipA, light));
            if (i > 0 && i < 7) s.set(0, 4, i, argb(tipA, 0xE6E6E6));
            // frame 1: diagonal
            s.set(1, i, i, argb(tipA, light));
            if (i > 0 && i < 7) s.set(1, i, i - 1, argb(200, 0xE6E6E6));
            // frame 2: horizontal
            s.set(2, i, 3, argb(tipA, light));
            if (i > 0 && i < 7) s.set(2, i, 4, argb(tipA, 0xE6E6E6));
            // frame 3: the other diagonal
            s.set(3, 7 - i, i, argb(tipA, light));
            if (i > 0 && i < 7) s.set(3, 7 - i, i - 1, argb(200, 0xE6E6E6));
        }
        return s;
    }

    private static Sprite muzzle() {
        Sprite s = new Sprite("muzzle", 16, 16, 3);
        // All three frames are painted from this one pixel loop using the same distances.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            float dx = x - 7.5f, dy = y - 7.5f;
            float d = (float) Math.hypot(dx, dy);
            float ax = Math.abs(dx), ay = Math.abs(dy);
            // frame 0: the hard 4-spike star
            if (d < 3.2f) s.set(0, x, y, argb(255, 0xFFFFFF));
            else if ((ax < 1f || ay < 1f) && d < 8f) s.set(0, x, y, argb((int) (255 - d * 20), 0xFFFFFF));
            else if (Math.abs(ax - ay) < 1f && d < 5.5f) s.set(0, x, y, argb(200, 0xE0E0E0));
            // frame 1: expanding ring
            if (Math.abs(d - 5.2f) < 0.8f) s.set(1, x, y, argb(210, 0xFFFFFF));
            else if (d < 2f) s.set(1, x, y, argb(230, 0xFFFFFF));
            // frame 2: dissipating cross lines, faint
            if (d > 5.5f && d < 7f && (ax < 1f || ay < 1f)) s.set(2, x, y, argb(150, 0xFFFFFF));
        }
        return s;
    }

    /**
     * 12x20 engine plume: white at the throat, cooling and fading down its
     * length, with two loose sparks at the tail; 4 flutter frames.
     */
    private static Sprite exhaust() {
        Sprite s = new Sprite("exhaust", 12, 20, 4);
        for (int f = 0; f < 4; f++) {
            // length and sway flutter per frame
            float len = 15.5f + (f == 1 ? 3f : f == 3 ? 1.5f : 0f);
            float lick = f == 2 ? 0.5f : (f == 0 ? -0.4f : 0f);
            for (int y = 0; y < 20; y++) {
                float u = y / len; // 0 throat -> 1 tail
                if (u > 1f) continue;
                // flame body: narrowing toward the tail, pinched at the throat
                float half = 5.2f * (float) Math.pow(1f - u, 0.75);
                // The first two rows are narrowed to 0.75 and 0.87 of the width to pinch the
                // throat.
                half *= (y < 2 ? 0.75f + y * 0.12f : 1f);
                float cx = 5.5f + lick * u * 2f; // the tail leans with the flutter
                for (int x = 0; x < 12; x++) {
                    // The 0.5 floor avoids dividing by zero where the width reaches 0 at the tail.
                    float off = Math.abs(x - cx) / Math.max(0.5f, half);
                    if (Math.abs(x - cx) > half) continue;
                    int c = off < 0.35f && u < 0.55f ? 0xFFFFFF
                            : off < 0.62f && u < 0.8f ? 0xA9F6FF : u < 0.6f ? 0x4FB0FF : 0x8C7BFF;
                    // Alpha falls from 255 at the throat to 105 at the tail.
                    s.set(f, x, y, argb((int) (255 - u * 150), c));
                }
            }
            // two loose sparks at the tail
            s.set(f, 4 + f, 17 + (f & 1), argb(170, 0xA9F6FF));
            s.set(f, 8 - f, 19 - (f & 1), argb(120, 0x8C7BFF));
        }
        return s;
    }

    // ---------- holiday art ----------

    /**
     * Candy-striped ring, 128px: 28 red and cream ribs with a slight twist, a
     * darker rim on both edges of the tube and a sheen on its inner side.
     */
    private static Sprite candyRing() {
        Sprite s = new Sprite("ring_candy", 128, 128, 1);
        float ctr = 63.5f, rr = 55f, tube = 5.2f;
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
            float px = x - ctr, py = y - ctr;
            float d = (float) Math.sqrt(px * px + py * py);
            float across = Math.abs(d - rr);
            if (across >= tube) continue;
            double sweep = Math.atan2(py, px) / (Math.PI * 2); // one unit per full turn
            // The rib count must be even so stripe parity matches across the atan2 wrap at ±π. The
            // d−rr term twists the ribs by about ±0.57 rib across the tube.
            double around = sweep * 28.0 + (d - rr) * 0.11;    // ribs with a slight twist
            // Adding 100, an even number, keeps the rib index positive without changing its
            // parity.
            boolean red = (((int) Math.floor(around + 100)) & 1) == 0;
            boolean rim = across > 3.9f;      // the darker band on both edges of the tube
            boolean shine = d < rr && across > 1.5f && across < 2.6f; // inner-side sheen
            int c = red ? (rim ? -5757898 : (shine ? -38280 : -1557428))
                    : (rim ? -3616544 : -1800);
            s.set(0, x, y, c);
        }
        return s;
    }

    /**
     * Sixteen bulbs on a wire around the candy ring, four colors cycling by
     * index; each frame lights every other bulb and dims the rest.
     */
    private static Sprite lightsRing() {
        Sprite s = new Sprite("ring_lights", 128, 128, 2);
        // Must match the candy ring's radius of 55 so the bulbs sit on that ring.
        float rr = 55f;
        int[] lit = {0xFF4D5E, 0x5CE6A0, 0xFFD86B, 0x6FC8FF};
        for (int f = 0; f < 2; f++) {
            // the wire the bulbs hang from
            for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
                float d = (float) Math.hypot(x - 63.5f, y - 63.5f);
                if (Math.abs(d - rr) < 0.9f) s.set(f, x, y, argb(255, 0x1E6A42));
            }
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8;
                float bx = (float) (63.5 + Math.cos(a) * rr);
                float by = (float) (63.5 + Math.sin(a) * rr);
                // Even bulbs light in frame 0 and odd ones in frame 1, so the two frames
                // alternate.
                boolean on = (i & 1) == f;
                int c = lit[i % 4];
                for (int dy = -4; dy <= 4; dy++) for (int dx = -4; dx <= 4; dx++) {
                    // Each bulb is stamped within a 9x9 window around its rounded centre. Distance
                    // is measured from the unrounded centre and cut off at 3.6.
                    int px = Math.round(bx) + dx, py = Math.round(by) + dy;
                    float d = (float) Math.hypot(px - bx, py - by);
                    if (d > 3.6f) continue;
                    int col;
                    if (!on) col = shade(c, 0.45f);          // off: dimmed bulb
                    else if (d < 1.3f) col = 0xFFFFFF;       // hot filament
                    else if (d < 2.6f) col = c;
                    else col = shade(c, 0.75f);
                    s.set(f, px, py, 0xFF000000 | col);
                }
            }
        }
        return s;
    }

    /** Gingerbread figure, 24px, with icing at its hands and feet. */
    private static Sprite cookie() {
        Sprite s = new Sprite("cookie", 24, 24, 1);
        for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) {
            boolean head = Math.hypot(x - 11.5, y - 5.5) < 4.3;
            boolean body = x >= 8 && x <= 15 && y >= 9 && y <= 17;
            boolean arms = y >= 10 && y <= 13 && x >= 3 && x <= 20
                    && !((x == 3 || x == 20) && (y == 10 || y == 13)); // shaped corners
            boolean legs = y >= 17 && y <= 22 && ((x >= 6 && x <= 10) || (x >= 13 && x <= 17))
                    && !((y == 22) && (x == 6 || x == 17));
            if (!head && !body && !arms && !legs) continue;
            int c = -3175862;
            // Every seventh diagonal gets a freckle; the rest is split into two tones at x + y =
            // 22.
            if ((x + y) % 7 == 0) c = -5675730; // freckles
            else if (x + y < 22) c = -3175862;
            else c = -4689094;
            s.set(0, x, y, c);
        }
        // The outline runs before the face and icing, which sit inside the filled shape and so do
        // not change it.
        outline(s, 0, -10603500);
        // eyes, the smile and the icing
        for (int[] p : new int[][] {{10, 5}, {13, 5}}) s.set(0, p[0], p[1], -12968436);
        for (int x = 10; x <= 13; x++) s.set(0, x, x == 10 || x == 13 ? 7 : 8, -1);
        for (int[] p : new int[][] {{4, 11}, {5, 12}, {19, 11}, {18, 12}, {7, 20}, {8, 21}, {9, 20},
                {14, 20}, {15, 21}, {16, 20}}) s.set(0, p[0], p[1], -1);
        s.set(0, 11, 11, -1557428); s.set(0, 12, 11, -1557428); // gummy button
        s.set(0, 11, 14, -12599190); s.set(0, 12, 14, -12599190); // second button
        return s;
    }

    /** Peppermint disc, 20px: a twisted red and white swirl with a white center. */
    private static Sprite candy() {
        Sprite s = new Sprite("candy", 20, 20, 1);
        for (int y = 0; y < 20; y++) for (int x = 0; x < 20; x++) {
            float dx = x - 9.5f, dy = y - 9.5f;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d > 8.4f) continue;
            // Eight stripes per turn, an even count so they meet cleanly at the atan2 wrap. The
            // d*0.16 term twists them outward.
            double u = Math.atan2(dy, dx) / (Math.PI * 2) * 8 + d * 0.16;
            boolean red = (((int) Math.floor(u + 100)) & 1) == 0;
            int c = d < 1.6f ? -1 : red
                    ? (dx + dy > 5 ? -5232070 : -1557428)
                    : (dx + dy > 5 ? -2564376 : -1);
            s.set(0, x, y, c);
        }
        s.set(0, 6, 5, -1); s.set(0, 5, 6, -1); // glint
        outline(s, 0, -8776154);
        return s;
    }

    /** Candy cane 16x24: the classic J. */
    private static Sprite cane() {
        Sprite s = new Sprite("cane", 16, 24, 1);
        for (int y = 0; y < 24; y++) for (int x = 0; x < 16; x++) {
            boolean stem = x >= 9 && x <= 11 && y >= 7 && y <= 22;
            double ch = Math.hypot(x - 6.5, y - 7.0);
            // The hook is an upper half-annulus of radius 2.4..5.6 above row 7. It joins the stem
            // at x 9..11 and the bar at x 1..3.
            boolean hook = y <= 7 && ch >= 2.4 && ch <= 5.6;
            boolean bar = x >= 1 && x <= 3 && y >= 7 && y <= 9;
            if (!stem && !hook && !bar) continue;
            // (x+y)/2 alternates every two diagonals, giving 2 px slanted stripes.
            int c = (x + y) / 2 % 2 == 0 ? -1800 : -1557428;
            s.set(0, x, y, c);
        }
        outline(s, 0, -8776154);
        return s;
    }

    /** Wrapped gift 20px in two colorways, one per frame. */
    private static Sprite gift() {
        Sprite s = new Sprite("gift", 20, 20, 2);
        for (int f = 0; f < 2; f++) {
            int wall = f == 0 ? -13655205 : -2539445;
            int wallSh = f == 0 ? -14780862 : -6542797;
            int lid = f == 0 ? -10692988 : -1019782;
            int rib = f == 0 ? -868018 : -722955;
            for (int y = 6; y <= 17; y++) for (int x = 3; x <= 16; x++) {
                boolean side = x >= 13;
                int c = y <= 8 ? lid : (side ? wallSh : ((x + y) % 5 == 0 ? wallSh : wall));
                s.set(f, x, y, c);
            }
            // lid band, ribbon cross, bow
            for (int x = 2; x <= 17; x++) { s.set(f, x, 6, lid); s.set(f, x, 7, lid); }
            for (int y = 6; y <= 17; y++) { s.set(f, 9, y, rib); s.set(f, 10, y, rib); }
            for (int x = 3; x <= 16; x++) s.set(f, x, 12, rib);
            for (int[] p : new int[][] {{7, 3}, {8, 3}, {6, 4}, {8, 4}, {7, 5}, {8, 5},
                    {11, 3}, {12, 3}, {11, 4}, {13, 4}, {11, 5}, {12, 5}, {9, 4}, {10, 4},
                    {9, 5}, {10, 5}}) s.set(f, p[0], p[1], rib);
            // The outline runs last so it also hugs the bow and the overhanging lid.
            outline(s, f, f == 0 ? -15778526 : -10874340);
        }
        return s;
    }

    /** Ornament 16x20 in three colors, one per frame. */
    private static Sprite bauble() {
        Sprite s = new Sprite("bauble", 16, 20, 3);
        int[][] tones = {
                {15219788, 16744584, 10234419}, {15909198, 16771494, 12159534},
                {4889568, 10475775, 2976942},
        };
        for (int f = 0; f < 3; f++) {
            for (int y = 0; y < 20; y++) for (int x = 0; x < 16; x++) {
                float dx = x - 7.5f, dy = y - 12.0f;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d > 6.4f) continue;
                int c = dx + dy < -4.5f ? tones[f][1]
                        : dx + dy > 4.5f ? tones[f][2] : tones[f][0];
                // A zigzag band across rows 11..13.
                if (y == 12 || (y == 11 && (x % 2 == 0)) || (y == 13 && (x % 2 == 1))) c = 0xFFFFFF; // band
                s.set(f, x, y, 0xFF000000 | c);
            }
            // cap, loop and glint
            for (int x = 6; x <= 9; x++) { s.set(f, x, 4, -5722); s.set(f, x, 5, -4617682); }
            s.set(f, 7, 3, -868018); s.set(f, 8, 3, -868018);
            s.set(f, 5, 9, -1); // glint
            outline(s, f, -14018036);
        }
        return s;
    }

    /** Expanding ring + inner blast, 6 frames. */
    private static Sprite burst() {
        Sprite s = new Sprite("burst", 32, 32, 6);
        for (int f = 0; f < 6; f++) {
            // Ring radius grows from 3.5 to 15 while thickness shrinks from 2.4 to 0.7 over the
            // six frames.
            float ring = 3.5f + f * 2.3f;
            float thick = Math.max(0.7f, 2.4f - f * 0.35f);
            int fade = 255 - f * 26;
            for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
                float d = (float) Math.sqrt((x - 15.5f) * (x - 15.5f) + (y - 15.5f) * (y - 15.5f));
                // break the ring up: a few angular sectors drop out every frame
                double a = Math.atan2(y - 15.5f, x - 15.5f);
                // There are 20 angular sectors. The hash depends only on the sector, so a sector
                // that drops out stays out in every later frame as the threshold rises.
                int sector = (int) Math.floor((a + Math.PI) / (Math.PI * 2) * 20);
                // Frame 0 drops no sectors; frame 5 drops those whose hash is below 0.65.
                if (hash(sector, 3, 7) < f * 0.13f) continue; // breakup grows with age
                if (Math.abs(d - ring) < thick) {
                    int c = Math.abs(d - ring) < thick * 0.5f ? 0xFFFFFF : 0xD0D0D0;
                    s.set(f, x, y, argb(fade, c));
                } else if (f < 2 && d < ring) { // just-born flash inside the ring
                    s.set(f, x, y, argb(f == 0 ? 230 : 120, 0xFFFFFF));
                }
            }
            // bright specks riding just outside the ring
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4 + 0.4;
                // Capped at 15 so the outermost specks round to at most 31 and stay inside the 32
                // px canvas.
                float dot = Math.min(15.0f, ring + 2.5f);
                s.set(f, Math.round(15.5f + (float) Math.cos(a) * dot), Math.round(15.5f + (float) Math.sin(a) * dot), argb(fade, 0xFFFFFF));
            }
        }
        return s;
    }

    /** 16x16 crosshair. */
    private static Sprite reticle() {
        Sprite s = new Sprite("reticle", 16, 16, 1);
        int m = -1;
        // corner brackets
        for (int i = 0; i < 4; i++) {
            // Each row holds a corner start point and the x/y directions its two 4 px arms grow
            // in.
            for (int[] c : new int[][] {{1, 1, 1, 1}, {14, 1, -1, 1}, {1, 14, 1, -1}, {14, 14, -1, -1}}) {
                s.set(0, c[0] + i * c[2], c[1], m);
                s.set(0, c[0], c[1] + i * c[3], m);
            }
        }
        s.set(0, 7, 7, m); s.set(0, 8, 8, m); s.set(0, 7, 8, m); s.set(0, 8, 7, m); // center dot
        return s;
    }

    /** Soft face-on glow: a radial falloff dithered into eight alpha steps. */
    private static Sprite glow() {
        Sprite s = new Sprite("glow", 32, 32, 1);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
            float dx = x - 15.5f, dy = y - 15.5f;
            float d = (float) Math.sqrt(dx * dx + dy * dy) / 15.5f;
            float intensity = Math.max(0f, 1f - d);
            // Eight alpha steps of 31 each, up to 248. The 1.5 power makes intensity drop faster
            // away from the centre.
            int level = (int) (Math.pow(intensity, 1.5) * 8.0 + BAYER[y & 3][x & 3] / 16f * 0.8f);
            if (level <= 0) continue;
            s.set(0, x, y, argb(Math.min(8, level) * 31, 0xFFFFFF));
        }
        return s;
    }

    /** Three-armed dithered spiral, 64px, around a solid white eye. */
    private static Sprite vortex() {
        Sprite s = new Sprite("vortex", 64, 64, 1);
        float cx = 31.5f;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            float dx = x - cx, dy = y - cx;
            float r = (float) Math.sqrt(dx * dx + dy * dy);
            if (r > 31f) continue;
            float ang = (float) Math.atan2(dy, dx);
            // Three arms following a log spiral; the 4.2 factor sets how tightly they wind.
            float arms = (float) Math.sin(ang * 3 - Math.log(r + 1.5f) * 4.2f);
            // The feather falls to 0 over the outer 9 px, so the arms fade out before radius 31.
            float feather = Math.min(1f, (31f - r) / 9f);
            int level = (int) Math.floor((arms - 0.05f) * 3.4f * feather
                    + BAYER[y & 3][x & 3] / 16f * 0.7f);
            // The eye overrides the spiral: solid inside 3.2, then a tinted ring out to 5.2.
            if (r < 3.2f) s.set(0, x, y, -1);
            else if (r < 5.2f) s.set(0, x, y, argb(255, 0xE8DBFF));
            else if (level > 0) s.set(0, x, y, argb(70 + Math.min(3, level) * 60,
                    level >= 3 ? 0xFFFFFF : level == 2 ? 0xDCDCDC : 0xB4B4B4));
        }
        return s;
    }

    private static Sprite star() {
        Sprite s = new Sprite("star", 6, 6, 1);
        for (int i = 0; i < 6; i++) {
            // Alpha is 255 on the middle two pixels, 150 next to them and 60 at the ends.
            int a = (i == 2 || i == 3) ? 255 : (i == 1 || i == 4) ? 150 : 60;
            s.set(0, 2, i, argb(a, 0xFFFFFF));
            s.set(0, 3, i, argb(a, 0xFFFFFF));
            s.set(0, i, 2, argb(a, 0xFFFFFF));
            s.set(0, i, 3, argb(a, 0xFFFFFF));
        }
        return s;
    }

    /** Hairline ring, 64px: a solid 1px line with a faint fringe. */
    private static Sprite grid() {
        Sprite s = new Sprite("grid", 64, 64, 1);
        float r0 = 30f;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            float d = (float) Math.sqrt((x - 31.5f) * (x - 31.5f) + (y - 31.5f) * (y - 31.5f));
            float a = Math.abs(d - r0);
            // Solid within 0.55 of radius 30, with a faint fringe out to 1.1.
            if (a < 0.55f) s.set(0, x, y, argb(255, 0xFFFFFF));
            else if (a < 1.1f) s.set(0, x, y, argb(90, 0xFFFFFF));
        }
        return s;
    }

    /** Hard white line, 16x2. */
    private static Sprite line() {
        Sprite s = new Sprite("line", 16, 2, 1);
        for (int x = 0; x < 16; x++) {
            s.set(0, x, 0, -1);
            s.set(0, x, 1, -1);
        }
        return s;
    }

    /** 8x8 white chip with its corners cut. */
    private static Sprite chip() {
        Sprite s = new Sprite("chip", 8, 8, 1);
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
            boolean corner = (x == 0 || x == 7) && (y == 0 || y == 7);
            if (!corner) s.set(0, x, y, -1);
        }
        return s;
    }
}

/*
 * Builds, purely in memory, the block layout of a round battle arena centred on the origin. Each
 * block is a packed (x,y,z) long key mapped to a block id string, and a per-column table tracks
 * the highest occupied y. build() runs one fixed pipeline: base terrain in three radial bands,
 * hollowing of the outer columns, theme decorations, clearing of the centre, spectator pads, the
 * barrier cage and finally light blocks. Each stage reads the heights left by the earlier ones.
 * All randomness derives from the theme, through a seeded Random for placement and hash-based
 * value and cellular noise for surfaces, so a given theme yields the same plan on every build.
 */
package com.ralverix.townextend.client.xmasbattle.arena;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Geometría completa de una arena, calculada con ruido procedural.
 *
 * <p>Es PURA (sin bloques de Minecraft, sin acceso a mundo): el plano describe
 * la arena como un mapa de coordenadas → id de bloque.</p>
 *
 * <p>La arena está centrada en el origen.</p>
 */
@Environment(EnvType.CLIENT)
public final class ArenaPlan {

    public static final int VERSION = 1;

    // ── Geometría ────────────────────────────────────────────────────────────
    public static final int BASE = 64;        // y del suelo jugable
    /**
     * Radii grow outward: floor 28 < barrier 37 < rim 42 < sea 66, all inside the 70-block half
     * extent. terrain() tests each band with a +0.5 margin, so columns up to radius 28.5 are
     * floor, up to 42.5 rim and up to 66.5 outer ring.
     */
    public static final int FLOOR_R = 28;     // radio del piso jugable
    public static final int BARRIER_R = 37;   // pared invisible de la jaula
    public static final int RIM_R = 42;       // roca intransitable que rodea el piso
    public static final int SEA_R = 66;       // margen de agua / lava / abismo
    public static final int CEIL = 100;       // techo de la jaula
    /**
     * Half side of the square that put() accepts. Columns run from -70 to 70, which is why the
     * height table is 141 by 141 and indexed with +EXTENT.
     */
    public static final int EXTENT = 70;      // medio lado xz de la caja de mundo
    public static final int DEPTH = 6;        // profundidad del subsuelo sólido
    public static final int CELL = 400;       // tamaño del tile por arena

    /**
     * Only cage() writes barrier blocks, always through putIfFree. topSolid() skips them so that
     * lamps are placed against real terrain, not the cage.
     */
    public static final String BARRIER = "minecraft:barrier";
    public static final String BEDROCK = "minecraft:bedrock";

    /** Tema bioma. {@link #light} es el nivel de luz que refuerza el ambiente. */
    @Environment(EnvType.CLIENT)
    public enum Theme {
        /**
         * Constructor arguments are id, title, fog colour, glow colour (both 0xRRGGBB literals)
         * and light. Light ranges 7 to 15 here, and lights() uses it both as the light block level
         * and to choose a grid spacing of 4 (light 14 or more) or 5.
         */
        VOLCANO ("volcano",  "Caldera Ardiente",  0x54190D, 0xFF7A2A, 8),
        GLACIER ("glacier",  "Lago Helado",       0x15234A, 0x7FD8FF, 11),
        FOREST  ("forest",   "Claro Ancestral",   0x9CCFB0, 0xFFF2B0, 15),
        STORM   ("storm",    "Meseta del Trueno", 0x23283A, 0xB9C8FF, 9),
        CRYSTAL ("crystal",  "Gruta de Cristal",  0x170B2B, 0xC77DFF, 7),
        COLISEUM("coliseum", "Coliseo de Combate",0xE9A566, 0xFFE0A0, 14),
        REEF    ("reef",     "Atolón Coral",      0x7ACFF2, 0xFFFFFF, 15),
        SKY     ("sky",      "Santuario Celeste", 0x6FB4FF, 0xFFF6D0, 15);

        public final String id;
        public final String title;
        public final int fog;
        public final int glow;
        public final int light;
        Theme(String id, String title, int fog, int glow, int light) {
            this.id = id; this.title = title; this.fog = fog; this.glow = glow; this.light = light;
        }

        /** Tema predeterminado según el tipo de Pokémon. */
        public static Theme forType(String type) {
            // A null type maps to COLISEUM. Otherwise matching uses the lower-cased string, and
            // several types share one theme. Any type not listed, such as "normal", also falls to
            // COLISEUM.
            if (type == null) return COLISEUM;
            return switch (type.toLowerCase()) {
                case "fire", "dragon" -> VOLCANO;
                case "ice" -> GLACIER;
                case "grass", "bug" -> FOREST;
                case "electric", "steel" -> STORM;
                case "psychic", "fairy", "ghost", "dark", "poison" -> CRYSTAL;
                case "water" -> REEF;
                case "flying" -> SKY;
                default -> COLISEUM;
            };
        }

        /**
         * Linear case-insensitive search over the eight ids. Returns null when nothing matches,
         * including for a null id, since equalsIgnoreCase(null) is false, so callers must handle
         * null.
         */
        public static Theme byId(String id) {
            for (Theme t : values()) if (t.id.equalsIgnoreCase(id)) return t;
            return null;
        }
    }

    public final Theme theme;
    /** Bloques del plano. key → id. */
    private final Map<Long, String> blocks = new HashMap<>(120000);
    /**
     * Highest occupied y per column, indexed [x+EXTENT][z+EXTENT], where 0 means the column holds
     * nothing. put() and remove() keep it current, and every stage after terrain() uses it to seat
     * objects on the surface.
     */
    private final int[][] top = new int[EXTENT * 2 + 1][EXTENT * 2 + 1];
    /**
     * A single generator shared by every decoration method, with draws consumed in call order.
     * Adding, removing or reordering any rnd call shifts every later placement for that theme.
     */
    private final Random rnd;
    /**
     * Also added into every hash() stream, so the noise patterns differ per theme as well as the
     * placements.
     */
    private final int seed;

    /** Puntos donde se plantan los espectadores (los calcula la geometría). */
    public final List<int[]> crowd = new ArrayList<>(); // {x, y, z, yaw}

    private ArenaPlan(Theme theme) {
        this.theme = theme;
        // Distinct per theme: VOLCANO (ordinal 0) gets 7919*1+1 = 7920, and GLACIER gets 15839.
        this.seed = 7919 * (theme.ordinal() + 1) + 1;
        this.rnd = new Random(seed);
        for (int[] row : top) java.util.Arrays.fill(row, 0);
    }

    // ── Construcción ─────────────────────────────────────────────────────────

    public static ArenaPlan build(Theme theme) {
        // Stage order matters. hollow() needs the finished terrain heights, and decorations sit on
        // top() of that terrain. clearRing() then strips what the decorations left over the
        // centre, and stands() carves its air pockets. cage() and lights() come last because they
        // only fill cells that are still empty, so everything placed earlier keeps priority.
        ArenaPlan p = new ArenaPlan(theme);
        p.terrain();
        p.hollow();
        switch (theme) {
            case VOLCANO -> p.volcanoDecor();
            case GLACIER -> p.glacierDecor();
            case FOREST -> p.forestDecor();
            case STORM -> p.stormDecor();
            case CRYSTAL -> p.crystalDecor();
            case COLISEUM -> p.coliseumDecor();
            case REEF -> p.reefDecor();
            case SKY -> p.skyDecor();
        }
        p.clearRing();
        p.stands();
        p.cage();
        p.lights();
        return p;
    }

    // ── Empaquetado de coordenadas ───────────────────────────────────────────

    public static long key(int x, int y, int z) {
        // Puts y in bits 40 and up, and x and z (each shifted by +2048) in two 20-bit fields. For
        // example, key(1, 64, -2) = (64<<40) | (2049<<20) | 2046. Since every stored y is
        // positive, sorting the longs orders by y, then x, then z.
        return ((long) y << 40) | ((long) (x + 2048) << 20) | (long) (z + 2048);
    }

    /**
     * Inverse of key(): masks the 20-bit field and removes the 2048 offset. ky needs no mask
     * because y occupies the top bits.
     */
    public static int kx(long k) { return (int) ((k >> 20) & 0xFFFFF) - 2048; }
    public static int ky(long k) { return (int) (k >> 40); }
    public static int kz(long k) { return (int) (k & 0xFFFFF) - 2048; }

    public int size() { return blocks.size(); }

    /**
     * Copies the key set into an array and sorts it, giving a bottom-up, layer-by-layer order that
     * does not depend on HashMap iteration order.
     */
    public long[] keys() {
        long[] k = new long[blocks.size()];
        int i = 0;
        for (Long l : blocks.keySet()) k[i++] = l;
        java.util.Arrays.sort(k); // orden por y, luego x, luego z
        return k;
    }

    /**
     * Returns null for a coordinate with no block, which every caller in this class treats as air.
     */
    public String at(long key) { return blocks.get(key); }

    public String get(int x, int y, int z) { return blocks.get(key(x, y, z)); }

    /** Mayor y ocupado en la columna (x,z), o 0 si fuera de rango. */
    public int top(int x, int z) {
        // Columns outside the square report 0, the same as an empty column; hollow() relies on
        // this at the border.
        if (Math.abs(x) > EXTENT || Math.abs(z) > EXTENT) return 0;
        return top[x + EXTENT][z + EXTENT];
    }

    // ── Primitivas ───────────────────────────────────────────────────────────

    private void put(int x, int y, int z, String id) {
        // Silently drops anything outside the 141×141 square or outside y 40 to 130, so shapes may
        // overhang the box without checks. A block already at the same cell is replaced.
        if (Math.abs(x) > EXTENT || Math.abs(z) > EXTENT) return;
        if (y < 40 || y > 130) return;
        blocks.put(key(x, y, z), id);
        // Only raises the column height and never lowers it; lowering is left to remove().
        if (y > top[x + EXTENT][z + EXTENT]) top[x + EXTENT][z + EXTENT] = y;
    }

    private void putIfFree(int x, int y, int z, String id) {
        // Used wherever earlier blocks must win: cage barriers, lamps, tree leaves and pedestal
        // fill never overwrite an existing block.
        if (!blocks.containsKey(key(x, y, z))) put(x, y, z, id);
    }

    private void remove(int x, int y, int z) {
        if (Math.abs(x) > EXTENT || Math.abs(z) > EXTENT) return;
        // If the removed block was the column's top, scans down for the next occupied y. Since
        // put() never stores below y 40, an emptied column falls to 0. Removing a missing block or
        // one below the top leaves the height untouched.
        if (blocks.remove(key(x, y, z)) != null && top[x + EXTENT][z + EXTENT] == y) {
            int t = y - 1;
            while (t > 0 && !blocks.containsKey(key(x, t, z))) t--;
            top[x + EXTENT][z + EXTENT] = Math.max(t, 0);
        }
    }

    private void fill(int x, int z, int y0, int y1, String id) {
        for (int y = y0; y <= y1; y++) put(x, y, z, id);
    }

    // ── Ruido (sin dependencias: value noise + worley) ───────────────────────

    private static double hash(int x, int z, int s) {
        // Integer hash that relies on wrapping int overflow. The low 24 bits divided by 2^24 give
        // a value in [0, 1), and s selects an independent stream. Every noise function here is
        // built on it.
        int h = x * 374761393 + z * 668265263 + s * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }

    /**
     * Smoothstep 3t²−2t³ maps 0→0, 0.5→0.5 and 1→1, with zero slope at both ends, which hides the
     * lattice grid in noise().
     */
    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    private double noise(double x, double z, int s) {
        // Value noise: hashes the four lattice corners around (x,z) and blends them bilinearly
        // with smoothstep weights, so the result is continuous and stays in [0, 1).
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fz = smooth(z - z0);
        double a = hash(x0, z0, seed + s), b = hash(x0 + 1, z0, seed + s);
        double c = hash(x0, z0 + 1, seed + s), d = hash(x0 + 1, z0 + 1, seed + s);
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    /**
     * Sums three octaves at frequency ×1, ×2.03 and ×4.1 with weights 1, 0.5 and 0.25. Dividing by
     * their sum of 1.75 keeps the result in [0, 1), which the theme thresholds such as n < 0.30
     * assume.
     */
    private double fbm(double x, double z, int s) {
        return (noise(x, z, s) + noise(x * 2.03, z * 2.03, s + 17) * 0.5
                + noise(x * 4.1, z * 4.1, s + 31) * 0.25) / 1.75;
    }

    /** Worley: {distancia_al_1º, distancia_al_2º, hash_de_celda}. */
    private double[] cells(double x, double z, double size, int s) {
        // Cellular noise in units of size. Each grid cell holds one feature point offset by hash,
        // and the 3×3 block of cells around the containing cell is searched for the nearest and
        // second-nearest points.
        double px = x / size, pz = z / size;
        int cx = (int) Math.floor(px), cz = (int) Math.floor(pz);
        // The start value 9 exceeds any distance reachable in the 3×3 search (under 2.9 cell
        // units), so the first candidates always replace it.
        double f1 = 9, f2 = 9, id = 0;
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            double ox = (cx + i) + hash(cx + i, cz + j, seed + s);
            double oz = (cz + j) + hash(cx + i, cz + j, seed + s + 5);
            double d = Math.sqrt((px - ox) * (px - ox) + (pz - oz) * (pz - oz));
            // id is the hash of the nearest point's cell, so every location sharing that nearest
            // point gets the same id. A value of f2−f1 near 0 marks a cell border, which floor()
            // uses for veins.
            if (d < f1) { f2 = f1; f1 = d; id = hash(cx + i, cz + j, seed + s + 9); }
            else if (d < f2) f2 = d;
        }
        return new double[]{f1, f2, id};
    }

    private static String pick(double h, String... options) {
        // Maps h in [0,1) to index floor(h·n), clamped to the last option; for example, h = 0.5
        // with three options picks index 1. Repeating an option weights it, as the basalt spires
        // do by listing basalt twice.
        return options[Math.min(options.length - 1, (int) (h * options.length))];
    }

    // ── Formas ───────────────────────────────────────────────────────────────

    /** Elipsoide irregular: el ruido quita y pone superficie. */
    private void blob(double cx, double cy, double cz, double rx, double ry, double rz, int s, String... mat) {
        // Walks the bounding box and keeps cells whose normalised squared distance is below 1 −
        // 0.3·hash, so each cell's cutoff lies between 0.7 and 1 and the surface is pitted.
        // Materials also come from hash, so blobs consume no rnd draws.
        for (int x = (int) Math.floor(cx - rx); x <= Math.ceil(cx + rx); x++)
            for (int y = (int) Math.floor(cy - ry); y <= Math.ceil(cy + ry); y++)
                for (int z = (int) Math.floor(cz - rz); z <= Math.ceil(cz + rz); z++) {
                    double d = sq((x - cx) / rx) + sq((y - cy) / ry) + sq((z - cz) / rz);
                    if (d <= 1 - 0.3 * hash(x * 3 + y, z * 3 - y, seed + s))
                        put(x, y, z, pick(hash(x + y * 7, z - y * 3, seed + s + 1), mat));
                }
    }

    /** Cono con base irregular apuntando arriba desde (cx,y0,cz). */
    private void spire(int cx, int cz, int y0, int h, double r, int s, String... mat) {
        // The radius falls linearly from r+0.35 at the base to about r/h+0.35 at the top; for
        // example, r = 2 and h = 10 give 2.35 at y0 and 0.55 on the last layer. The circle test
        // adds up to 0.2 of hash jitter to r² for a ragged outline.
        for (int y = 0; y < h; y++) {
            double rr = r * (1 - y / (double) h) + 0.35;
            int n = (int) Math.ceil(rr);
            for (int x = -n; x <= n; x++)
                for (int z = -n; z <= n; z++)
                    if (x * x + z * z <= rr * rr + 0.2 * hash(cx + x, cz + z, seed + s))
                        put(cx + x, y0 + y, cz + z, pick(hash(cx + x + y, cz + z - y, seed + s + 2), mat));
        }
    }

    /** Cristal de sección redonda, puntiagudo, con núcleo y carcasa. */
    private void prism(double x, double y, double z, double dx, double dy, double dz,
                       int len, double r, String core, String shell, String tip) {
        // Normalises the direction so each step i advances one block along it. Every caller passes
        // dy as 1 or −1, so the length is never zero.
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= l; dy /= l; dz /= l;
        for (int i = 0; i <= len; i++) {
            double px = x + dx * i, py = y + dy * i, pz = z + dz * i;
            // The radius shrinks to 25% of r at the last step. Each step stamps a sphere of radius
            // rr+0.3: the inner half is core and the rest shell, or everything is core when shell
            // is null.
            double rr = r * (1 - 0.75 * i / len);
            int n = (int) Math.ceil(rr);
            for (int a = -n; a <= n; a++)
                for (int b = -n; b <= n; b++)
                    for (int c = -n; c <= n; c++) {
                        double d = Math.sqrt(a * a + b * b + c * c);
                        if (d > rr + 0.3) continue;
                        put((int) Math.round(px) + a, (int) Math.round(py) + b, (int) Math.round(pz) + c,
                                d < rr * 0.5 || shell == null ? core : shell);
                    }
        }
        // The optional tip goes one step past the end of the body, on the rounded axis point.
        if (tip != null) put((int) Math.round(x + dx * (len + 1)), (int) Math.round(y + dy * (len + 1)),
                (int) Math.round(z + dz * (len + 1)), tip);
    }

    private static double sq(double v) { return v * v; }

    /** Punto {x,z} a {@code r} bloques del centro en el ángulo dado. */
    private static int[] polar(double r, double deg) {
        // Rounds the point to whole blocks; angle 0 lies on +x and 90 on +z.
        double a = Math.toRadians(deg);
        return new int[]{(int) Math.round(Math.cos(a) * r), (int) Math.round(Math.sin(a) * r)};
    }

    /**
     * Consumes two rnd draws, radius first and then angle. The radius is uniform in [r0, r1), so
     * points are denser per unit area toward the inner edge of the ring.
     */
    private int[] around(double r0, double r1) {
        return polar(r0 + rnd.nextDouble() * (r1 - r0), rnd.nextDouble() * 360);
    }

    /** Distancia perpendicular al rayo más cercano. n rayos, el primero en offsetDeg. */
    private static double spoke(int x, int z, int n, double offsetDeg) {
        // Takes the column's angle from the first ray, folds it to the nearest of n evenly spaced
        // rays, and returns |sin| of the remainder times the radius. For example, with n = 8 the
        // point (10, 1) is about 0.1 rad from the 0° ray, giving a distance of about 1.
        double a = Math.atan2(z, x) - Math.toRadians(offsetDeg);
        double step = 2 * Math.PI / n;
        double d = a - Math.round(a / step) * step;
        return Math.abs(Math.sin(d)) * Math.sqrt(x * x + z * z);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  TERRENO BASE (todo bioma)
    // ═════════════════════════════════════════════════════════════════════════

    private void terrain() {
        // Classifies every column of the square by radius as floor disk, rim ring or outer ring;
        // columns beyond 66.5 stay empty.
        for (int x = -EXTENT; x <= EXTENT; x++)
            for (int z = -EXTENT; z <= EXTENT; z++) {
                double r = Math.sqrt(x * x + z * z);
                // The floor disk is a solid slab: bedrock at y 58, theme fill from 59 to 63, and
                // the surface block at 64.
                if (r <= FLOOR_R + 0.5) {
                    // Piso jugable.
                    put(x, BASE - DEPTH, z, BEDROCK);
                    for (int y = BASE - DEPTH + 1; y < BASE; y++) put(x, y, z, under(x, y, z));
                    put(x, BASE, z, floor(x, z, r));
                } else if (r <= RIM_R + 0.5) {
                    rim(x, z, r);
                } else if (r <= SEA_R + 0.5) {
                    outer(x, z, r);
                }
            }
    }

    /** Vacía las columnas fuera del piso: solo deja una cáscara bajo la superficie y los vecinos. */
    private void hollow() {
        // First pass: keep stores, for each column, the lowest top among it and its eight
        // neighbours, minus a shell depth. The depth is 3, or 1 beyond radius 38.5 (38.5² =
        // 1482.25). Using the lowest neighbour keeps the side faces filled where they are exposed
        // next to lower columns.
        int[][] keep = new int[EXTENT * 2 + 1][EXTENT * 2 + 1];
        for (int x = -EXTENT; x <= EXTENT; x++)
            for (int z = -EXTENT; z <= EXTENT; z++) {
                int low = top(x, z);
                // top() returns 0 outside the square, so columns on the border get a negative keep
                // and are never hollowed.
                for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) low = Math.min(low, top(x + a, z + b));
                // Cáscara más fina pasado el radio 38.5.
                keep[x + EXTENT][z + EXTENT] = low - (x * x + z * z > 1482.25 ? 1 : 3);
            }
        for (int x = -EXTENT; x <= EXTENT; x++)
            for (int z = -EXTENT; z <= EXTENT; z++) {
                // Columns within radius 31.5 (31.5² = 992.25), covering the floor and the inner
                // rim, are left solid.
                if (x * x + z * z <= 992.25) continue; // radio 31.5 queda macizo
                int t = top(x, z);
                int limit = Math.min(t, keep[x + EXTENT][z + EXTENT]);
                // Nunca vaciar bajo agua o lava.
                for (int y = 40; y <= t; y++) {
                    String id = get(x, y, z);
                    if (id != null && (id.equals("minecraft:water") || id.equals("minecraft:lava"))) {
                        limit = Math.min(limit, y - 1);
                        break;
                    }
                }
                // Deletes y from 40 to limit−1 straight from the map. Because limit never exceeds
                // the column top, the top block stays and the height table remains correct.
                // Example: top 70, lowest neighbour 68 and radius 35 give keep 65, so y 40–64 go
                // and 65–70 remain.
                for (int y = 40; y < limit; y++) blocks.remove(key(x, y, z));
            }
    }

    /** Relleno sólido bajo el piso (que no se vea el hueco). */
    private String under(int x, int y, int z) {
        // Fill for y 59–63 under the floor. deep covers 59–61, and the two layers just under the
        // surface use the second material.
        boolean deep = y < BASE - 2;
        return switch (theme) {
            case VOLCANO -> deep ? "minecraft:basalt" : "minecraft:blackstone";
            case GLACIER -> deep ? "minecraft:blue_ice" : "minecraft:packed_ice";
            case FOREST -> deep ? "minecraft:stone" : "minecraft:dirt";
            case STORM -> "minecraft:deepslate";
            case CRYSTAL -> deep ? "minecraft:deepslate" : "minecraft:smooth_basalt";
            case COLISEUM -> deep ? "minecraft:stone" : "minecraft:sandstone";
            case REEF -> deep ? "minecraft:stone" : "minecraft:sandstone";
            case SKY -> deep ? "minecraft:quartz_block" : "minecraft:calcite";
        };
    }

    /** Suelo jugable. Mezcla de dos capas de celda + parches de ruido. */
    private String floor(int x, int z, double r) {
        // n and n2 are fbm values at two scales in [0,1), and h is a per-column hash. Each theme
        // turns them into one surface block id by mixing radial rules, cellular patterns and
        // thresholds.
        double n = fbm(x * 0.09, z * 0.09, 1);
        double n2 = fbm(x * 0.21, z * 0.21, 2);
        double h = hash(x, z, seed + 3);
        return switch (theme) {
            case VOLCANO -> {
                double[] c = cells(x, z, 7.5, 4);
                // Uses cells of 7.5 blocks. Where the two nearest feature distances differ by less
                // than 0.085, the column lies near a cell border and becomes a glowing vein.
                // Columns with h ≤ 0.10 break the vein.
                if (c[1] - c[0] < 0.085 && h > 0.10) yield "minecraft:shroomlight"; // vetas
                yield n < 0.30 ? "minecraft:smooth_basalt" : n < 0.50 ? "minecraft:blackstone"
                        : n < 0.74 ? "minecraft:brown_terracotta" : "minecraft:red_terracotta";
            }
            case GLACIER -> {
                // A snow border whose inner edge wanders between radius 24.5 and 27.5 with n2.
                if (r > FLOOR_R - 3.5 + n2 * 3) yield "minecraft:snow_block";
                double[] c = cells(x, z, 13, 4);
                if (c[2] > 0.25) { // grandes placas de hielo
                    if (c[0] < 0.30) yield "minecraft:blue_ice";
                    if (c[0] < 0.37 && h > 0.4) yield "minecraft:snow_block";
                }
                yield n2 > 0.74 ? "minecraft:snow_block" : "minecraft:packed_ice";
            }
            case FOREST -> {
                // A central clearing whose noisy edge lies between radius 9 and 15.
                if (r < 9 + n * 6) { // claro / sendero de tierra
                    yield h < 0.55 ? "minecraft:coarse_dirt" : h < 0.80 ? "minecraft:rooted_dirt" : "minecraft:dirt";
                }
                yield n2 > 0.62 ? "minecraft:moss_block" : "minecraft:grass_block";
            }
            case STORM -> {
                // A copper disk of radius 2.6 with a lit bulb at the origin. Rings at radius 10
                // and 20 and eight spokes meet in lit bulbs where they cross.
                if (r <= 2.6) yield x == 0 && z == 0 ? "minecraft:waxed_copper_bulb[lit=true]"
                        : "minecraft:waxed_copper_block";
                boolean ring = Math.abs(r - 10) < 0.6 || Math.abs(r - 20) < 0.6;
                boolean spoke = r > 4 && spoke(x, z, 8, 0) < 0.55;
                if (ring && spoke) yield "minecraft:waxed_copper_bulb[lit=true]";
                if (ring) yield "minecraft:waxed_cut_copper";
                if (spoke) yield "minecraft:waxed_exposed_cut_copper";
                if (r > FLOOR_R - 1.5) yield "minecraft:waxed_weathered_cut_copper"; // anillo de guarda
                if (h < 0.06) yield "minecraft:cracked_deepslate_tiles";
                // A checkerboard of 2×2 squares. floorDiv keeps the squares even across the axes:
                // x = −1 maps to −1 while x = 1 maps to 0, whereas plain division would merge
                // −1..1 into one 3-wide strip.
                yield ((Math.floorDiv(x, 2) + Math.floorDiv(z, 2)) & 1) == 0
                        ? "minecraft:polished_deepslate" : "minecraft:deepslate_tiles";
            }
            case CRYSTAL -> {
                double[] c = cells(x, z, 9, 4);
                if (c[0] < 0.11 && c[2] > 0.55) yield "minecraft:pearlescent_froglight"; // orbes
                if (c[1] - c[0] < 0.08) yield "minecraft:calcite"; // venas claras
                if (n2 > 0.7) yield "minecraft:amethyst_block";
                yield n < 0.5 ? "minecraft:smooth_basalt" : "minecraft:deepslate";
            }
            case COLISEUM -> {
                if (r <= 11.5) { // medallón central
                    if (r <= 2.6) yield "minecraft:gold_block"; // corro central
                    if (r <= 3.6 || r > 10.5) yield "minecraft:polished_blackstone";
                    // Splits the medallion into 16 alternating sectors of 22.5°. floorMod keeps
                    // negative angles alternating: −10° gives floor(−0.44) = −1, and floorMod(−1,
                    // 2) = 1 selects white.
                    int ray = Math.floorMod((int) Math.floor(Math.toDegrees(Math.atan2(z, x)) / 22.5), 2);
                    yield ray == 0 ? "minecraft:orange_terracotta" : "minecraft:white_terracotta";
                }
                // A one-block chiseled ring at radius 24.5 and a plain border past 26.5. The rest
                // is a grid of cut sandstone on every fifth x and z line.
                if (Math.abs(r - FLOOR_R + 3.5) < 0.6) yield "minecraft:chiseled_sandstone"; // paso
                if (r > FLOOR_R - 1.5) yield "minecraft:sandstone";
                yield Math.floorMod(x, 5) == 0 || Math.floorMod(z, 5) == 0
                        ? "minecraft:cut_sandstone" : "minecraft:smooth_sandstone";
            }
            case REEF -> {
                if (r > FLOOR_R - 3 + n2 * 2) yield "minecraft:sandstone"; // banco de arena
                double[] c = cells(x, z, 12, 4);
                if (c[0] < 0.20 && c[2] > 0.5) yield "minecraft:cyan_stained_glass"; // manchas de agua
                double a = Math.atan2(z, x);
                // The ring phase r·0.9 is bent by 2·sin(3a), so the vein lines ripple three times
                // around the circle. They show only where the sine exceeds 0.9.
                if (Math.sin(r * 0.9 + 2.0 * Math.sin(a * 3)) > 0.9) yield "minecraft:prismarine_bricks"; // veta coralina
                yield "minecraft:smooth_sandstone";
            }
            case SKY -> { // bóveda celeste
                if (r <= 2.6) yield x == 0 && z == 0 ? "minecraft:sea_lantern" : "minecraft:gold_block";
                if (r > FLOOR_R - 1.5) yield "minecraft:quartz_bricks"; // guarda
                // Four gold spokes from the 0° ray out to radius 22 and four chiseled spokes on
                // the 45° diagonals out to 15, plus thin quartz rings at 8, 16 and 23.5. Earlier
                // checks win where these overlap.
                if (r > 3.5 && r < 22 && spoke(x, z, 4, 0) < 0.6)
                    yield "minecraft:gold_block"; // mármol y oro
                if (r > 3.5 && r < 15 && spoke(x, z, 4, 45) < 0.6)
                    yield "minecraft:chiseled_quartz_block";
                if (Math.abs(r - 8) < 0.55 || Math.abs(r - 16) < 0.55 || Math.abs(r - 23.5) < 0.55)
                    yield "minecraft:quartz_bricks";
                yield n2 < 0.45 ? "minecraft:smooth_quartz"
                        : n2 < 0.7 ? "minecraft:calcite" : "minecraft:white_concrete";
            }
        };
    }

    /** Roca que rodea el piso: murallas/terrazas intransitables. */
    private void rim(int x, int z, double r) {
        // t runs from 0 at the floor edge to 1 at radius 42. Each theme derives a height h from t
        // and noise and fills the column from BASE−3 or lower up to BASE+h. Every branch keeps the
        // rim at least 3 blocks above the floor.
        double t = (r - FLOOR_R) / (RIM_R - FLOOR_R); // 0 al borde del piso → 1 al borde de la roca
        double n = fbm(x * 0.07, z * 0.07, 6);
        double h3 = hash(x, z, seed + 7);
        switch (theme) {
            case VOLCANO -> {
                // hc is hashed on 2×2 block groups, so heights change in 2-block steps, and groups
                // with hc above 0.92 gain 4 blocks to form tall fangs. The sine factor is 0 at the
                // floor edge, peaks near t ≈ 0.48, and settles at about 0.71 from t ≈ 0.71
                // outward.
                double hc = hash(Math.floorDiv(x, 2), Math.floorDiv(z, 2), seed + 8);
                int h = (int) Math.round(3 + t * 3 + n * 9 * Math.sin(Math.min(1, t * 1.4) * Math.PI * 0.75)
                        + hc * 3 + (hc > 0.92 ? 4 : 0)); // colmillos altos
                h = Math.max(h, 3 + (int) (hc * 2));
                for (int y = BASE - 3; y <= BASE + h; y++) {
                    // Blocks below the top whose hash exceeds 0.955 become magma seams.
                    boolean seam = y < BASE + h && hash(x + y * 5, z - y * 3, seed + 9) > 0.955;
                    put(x, y, z, seam ? "minecraft:magma_block"
                            : y == BASE + h && hc > 0.6 ? "minecraft:blackstone"
                            : hc < 0.25 ? "minecraft:smooth_basalt" : "minecraft:basalt");
                }
            }
            case GLACIER -> {
                // Hash and noise are sampled on 3×3 block groups, which gives flat terrace steps;
                // groups with hq above 0.86 are entirely blue ice.
                double hq = hash(Math.floorDiv(x, 3), Math.floorDiv(z, 3), seed + 8);
                double nq = fbm(Math.floorDiv(x, 3) * 0.2, Math.floorDiv(z, 3) * 0.2, 6);
                int h = Math.max(3, (int) Math.round(3 + t * 6 + nq * 5 + (hq > 0.72 ? 2 : 0)));
                for (int y = BASE - 3; y <= BASE + h; y++) {
                    String m = hq > 0.86 ? "minecraft:blue_ice"
                            : y < BASE + h && h3 > 0.72 ? "minecraft:packed_ice" : "minecraft:snow_block";
                    put(x, y, z, m);
                }
                // Loose snow goes on columns with h3 above 0.55. That range gives 1 + (int)(h3·5),
                // so 3 to 5 layers.
                if (h3 > 0.55 && hq <= 0.86) // capa de nieve suelta
                    put(x, BASE + h + 1, z, "minecraft:snow[layers=" + (1 + (int) (h3 * 5)) + "]");
            }
            case FOREST -> {
                // The top block varies with h3 and the two blocks below it are dirt; deeper blocks
                // are stone or mossy cobble. Plants grow where h3 is below 0.22: flowers under
                // 0.03, ferns under 0.08, otherwise short grass.
                int h = Math.max(3, (int) Math.round(3 + t * 4 + n * 5));
                for (int y = BASE - 3; y <= BASE + h; y++) {
                    String m;
                    if (y == BASE + h) m = h3 > 0.82 ? "minecraft:moss_block"
                            : h3 > 0.72 ? "minecraft:podzol" : "minecraft:grass_block";
                    else m = y > BASE + h - 3 ? "minecraft:dirt"
                            : h3 > 0.6 ? "minecraft:mossy_cobblestone" : "minecraft:stone";
                    put(x, y, z, m);
                }
                if (h3 < 0.22) // pasto y flores
                    put(x, BASE + h + 1, z, h3 < 0.03
                            ? pick(hash(x, z, seed + 12), "minecraft:poppy", "minecraft:dandelion",
                                "minecraft:cornflower", "minecraft:oxeye_daisy", "minecraft:azure_bluet")
                            : h3 < 0.08 ? "minecraft:fern" : "minecraft:short_grass");
            }
            case STORM -> {
                double hc = hash(Math.floorDiv(x, 2), Math.floorDiv(z, 2), seed + 8);
                // Folds the noise so it peaks at 1 where n = 0.5 and drops to 0 at n = 0 or 1,
                // producing sharp crests.
                double ridge = 1 - Math.abs(n * 2 - 1); // crestas afiladas al azar
                int h = Math.max(3, (int) Math.round(3 + t * 4 + ridge * 7 + hc * 2));
                for (int y = BASE - 3; y <= BASE + h; y++) {
                    // Every y divisible by 4 (64, 68, …) is tuff, which draws horizontal bands
                    // across all rim columns.
                    String m = Math.floorMod(y, 4) == 0 ? "minecraft:tuff"
                            : y == BASE + h ? pick(hc, "minecraft:cobbled_deepslate",
                                "minecraft:deepslate", "minecraft:tuff") : "minecraft:deepslate";
                    put(x, y, z, m);
                }
            }
            case CRYSTAL -> {
                int h = Math.max(5, (int) Math.round(4 + t * 6 + n * 6));
                for (int y = BASE - 3; y <= BASE + h; y++) {
                    // The top two layers, and every layer of columns closer than radius 30.2 (the
                    // face toward the floor), form a crystal skin. Elsewhere the third layer from
                    // the top is calcite and the rest basalt.
                    boolean skin = y >= BASE + h - 1 || r < 30.2;
                    String m = skin ? (h3 > 0.72 ? "minecraft:calcite" : "minecraft:amethyst_block")
                            : y >= BASE + h - 2 ? "minecraft:calcite" : "minecraft:smooth_basalt";
                    put(x, y, z, m);
                }
                if (h3 > 0.93) // cristales sueltos trepando
                    put(x, BASE + h + 1, z, "minecraft:amethyst_cluster");
            }
            case COLISEUM -> {
                // Three bands: a bench of fixed height 4 up to radius 30.5, stepped seating from
                // there to 39.5, and a tall arcaded wall out to the rim edge.
                if (r <= FLOOR_R + 2.5) { // banco perimetral bajo
                    for (int y = BASE - 3; y <= BASE + 4; y++)
                        put(x, y, z, y == BASE + 4 ? "minecraft:smooth_sandstone"
                                : y == BASE + 2 ? "minecraft:chiseled_sandstone" : "minecraft:sandstone");
                } else if (r <= RIM_R - 2.5) { // gradas escalonadas
                    // Seating rises one block for every 2 blocks of radius; for example, r = 35
                    // gives 4 + (int)(4.5/2) = 6.
                    int h = 4 + (int) ((r - FLOOR_R - 2.5) / 2);
                    // Aisles follow eight rays offset by 22.5° and are about 2 blocks wide
                    // (perpendicular distance under 1.1).
                    boolean aisle = spoke(x, z, 8, 22.5) < 1.1; // pasillos rectos de salida
                    for (int y = BASE - 3; y <= BASE + h; y++)
                        put(x, y, z, y == BASE + h
                                ? (aisle ? "minecraft:cut_sandstone" : "minecraft:smooth_sandstone")
                                : "minecraft:sandstone");
                } else { // graderías altas
                    double a = Math.toDegrees(Math.atan2(z, x));
                    // Angles are cut into 7.5° sectors, and two of every three are openings. Those
                    // sectors lose y 74–77 in the shell between radius 39.6 and 42.4, which leaves
                    // pillars between arches.
                    boolean arch = Math.floorMod((int) Math.floor(a / 7.5), 3) != 0; // pilares
                    for (int y = BASE - 3; y <= BASE + 15; y++) {
                        if (arch && y >= BASE + 10 && y <= BASE + 13 && r > 39.6 && r < 42.4)
                            continue; // arco hueco (paso)
                        String m = y == BASE + 15 ? "minecraft:chiseled_sandstone"
                                : y == BASE + 9 || y == BASE + 14 ? "minecraft:cut_sandstone" : "minecraft:sandstone";
                        put(x, y, z, m);
                    }
                    // Antepecho crenelado.
                    if (Math.floorMod((int) Math.floor(a / 3.75), 2) == 0 && r > FLOOR_R + 13)
                        put(x, BASE + 16, z, "minecraft:sandstone");
                }
            }
            case REEF -> {
                // The influence of noise fades outward with (1 − t/2), and the column reaches down
                // to BASE−5.
                int h = Math.max(3, (int) Math.round(3 + t * 2 + n * 5 * (1 - t * 0.5)));
                for (int y = BASE - 5; y <= BASE + h; y++) {
                    String m = y == BASE + h
                            ? pick(h3, "minecraft:stone", "minecraft:andesite", "minecraft:mossy_cobblestone",
                                "minecraft:prismarine", "minecraft:smooth_sandstone")
                            : "minecraft:stone";
                    put(x, y, z, m);
                }
            }
            case SKY -> {
                int h = Math.max(3, (int) Math.round(3 + t * 2 + fbm(x * 0.11, z * 0.11, 6) * 8));
                for (int y = BASE - 4; y <= BASE + h; y++)
                    put(x, y, z, h3 > 0.80 ? "minecraft:white_concrete" : "minecraft:snow_block");
            }
        }
    }

    /** Anillo exterior: bordes de agua/hielo/lava bajo la jaula. */
    private void outer(int x, int z, double r) {
        // s measures distance past the rim: 0 at radius 42 and 1 from 48 on. Several themes use
        // 1−s to slope the ground down from the rim.
        double s = Math.min(1, (r - RIM_R) / 6.0); // 0 = roca → 1 a partir de 6 bloques
        double n = fbm(x * 0.06, z * 0.06, 14);
        double h3 = hash(x, z, seed + 15);
        switch (theme) {
            case VOLCANO -> {
                int sea = BASE - 3; // lago de lava
                if (s < 1) {
                    // A slope from the rim; for example, s = 0.5 and n = 0.5 give 61 +
                    // round(0.5·6) = 64. Beyond radius 48 a blackstone bed at 60 lies under a
                    // single lava layer at 61.
                    int t = sea + (int) Math.round((1 - s) * (3 + n * 6));
                    for (int y = sea - 2; y <= t; y++)
                        put(x, y, z, h3 > 0.9 && y < t ? "minecraft:magma_block" : "minecraft:blackstone");
                } else {
                    put(x, sea - 1, z, "minecraft:blackstone");
                    put(x, sea, z, "minecraft:lava");
                }
            }
            case GLACIER -> {
                int t = BASE - 2 + (int) Math.round(n * 4 + (1 - s) * 3);
                for (int y = BASE - 5; y <= t; y++)
                    put(x, y, z, h3 > 0.88 ? "minecraft:packed_ice" : "minecraft:snow_block");
            }
            case FOREST -> {
                int t = BASE - 1 + (int) Math.round(n * 4 + (1 - s) * 3);
                for (int y = BASE - 4; y <= t; y++)
                    put(x, y, z, y == t ? (h3 > 0.8 ? "minecraft:moss_block" : "minecraft:grass_block")
                            : "minecraft:dirt");
            }
            case STORM -> {
                double ridge = 1 - Math.abs(n * 2 - 1);
                int t = BASE - 3 + (int) Math.round(ridge * 7 + (1 - s) * 3);
                for (int y = BASE - 5; y <= t; y++)
                    put(x, y, z, Math.floorMod(y, 4) == 0 ? "minecraft:tuff" : "minecraft:deepslate");
            }
            case CRYSTAL -> {
                int t = BASE - 4 + (int) Math.round(n * 4 + (1 - s) * 5);
                for (int y = BASE - 6; y <= t; y++)
                    put(x, y, z, y == t && h3 > 0.9 ? "minecraft:amethyst_block"
                            : h3 > 0.8 ? "minecraft:deepslate" : "minecraft:smooth_basalt");
            }
            case COLISEUM -> {
                int t = BASE - 2 + (int) Math.round(n * 4);
                for (int y = BASE - 4; y <= t; y++)
                    put(x, y, z, y == t ? (h3 > 0.85 ? "minecraft:sandstone" : "minecraft:smooth_sandstone")
                            : "minecraft:sandstone");
            }
            case REEF -> {
                // Nothing is placed past radius 62.5. Up to radius 45 (s < 0.5) a sand bank
                // reaches y 63; farther out, a sea bed at 60 lies under water at 61 and 62.
                if (r > 62.5) return; // más allá queda vacío
                int sea = BASE - 2;
                if (s < 0.5) { // banco de arena
                    for (int y = sea - 3; y <= sea + 1; y++)
                        put(x, y, z, y == sea + 1 ? "minecraft:smooth_sandstone" : "minecraft:sandstone");
                } else { // fondo marino abierto
                    put(x, sea - 3, z, "minecraft:sandstone");
                    double[] c = cells(x, z, 9, 16);
                    // Seabed from cellular noise: sea lanterns close to feature points, coral
                    // blocks picked by cell id in a wider band, and sand elsewhere.
                    String bed = c[0] < 0.16 ? "minecraft:sea_lantern"
                            : c[0] < 0.42 && c[2] > 0.35 ? pick(c[2], "minecraft:tube_coral_block",
                                "minecraft:brain_coral_block", "minecraft:bubble_coral_block",
                                "minecraft:fire_coral_block", "minecraft:horn_coral_block")
                            : "minecraft:smooth_sandstone";
                    put(x, sea - 2, z, bed);
                    put(x, sea - 1, z, "minecraft:water");
                    put(x, sea, z, "minecraft:water");
                }
            }
            case SKY -> { } // borde abierto
        }
    }

    // ── Limpieza, graderías y jaula ──────────────────────────────────────────

    /** Aire sobre el centro del piso. */
    private void clearRing() {
        // Scans the disk within radius 26.5 and the five layers above the floor, but removes
        // blocks only inside radius 15. Decorations between 15 and 26.5, such as floor rocks and
        // crystal clusters, survive.
        for (int x = -FLOOR_R; x <= FLOOR_R; x++)
            for (int z = -FLOOR_R; z <= FLOOR_R; z++) {
                if (x * x + z * z > (FLOOR_R - 1.5) * (FLOOR_R - 1.5)) continue;
                for (int y = BASE + 1; y <= BASE + 5; y++) {
                    String cur = get(x, y, z);
                    if (cur == null) continue;
                    if (x * x + z * z < 225) remove(x, y, z); // centro siempre libre
                }
            }
    }

    /** Graderías para los espectadores (10 lugares). */
    private void stands() {
        // Ten pads at radius 39.6, every 36° starting at 18°, so they sit on the rim outside the
        // barrier wall at 37.
        for (int i = 0; i < 10; i++) {
            int[] p = polar(39.6, i * 36 + 18);
            // The pad height follows the rim surface but is clamped to y 68–73.
            int y = Math.max(BASE + 4, Math.min(BASE + 9, top(p[0], p[1])));
            String pad = switch (theme) {
                case VOLCANO -> "minecraft:polished_blackstone";
                case GLACIER -> "minecraft:snow_block";
                case FOREST -> "minecraft:moss_block";
                case STORM -> "minecraft:polished_deepslate";
                case CRYSTAL -> "minecraft:amethyst_block";
                case COLISEUM -> "minecraft:smooth_sandstone";
                case REEF -> "minecraft:smooth_sandstone";
                case SKY -> "minecraft:quartz_block";
            };
            // Pedestal de 3×3 para que nadie quede enterrado.
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                // Fills only empty cells from BASE−3 up, so hollowed cells under the pad become
                // solid without replacing rim blocks. The pad layer itself then overwrites
                // whatever was there.
                for (int yy = BASE - 3; yy <= y; yy++) putIfFree(p[0] + a, yy, p[1] + b, pad);
                put(p[0] + a, y, p[1] + b, pad);
                // Clears five blocks above each of the nine pad cells, removing rim blocks or
                // decorations that would bury a spectator.
                for (int yy = y + 1; yy <= y + 5; yy++) remove(p[0] + a, yy, p[1] + b); // aire para sentarse
            }
            // The spawn spot is one above the pad. Yaw is the angle toward the centre in degrees
            // minus 90, so the spectator faces the arena. For example, the first pad lands at (38,
            // 12); atan2(−12, −38) ≈ −162.5°, which gives a yaw of −252.
            crowd.add(new int[]{p[0], y + 1, p[1], (int) Math.round(Math.toDegrees(Math.atan2(-p[1], -p[0])) - 90)});
        }
    }

    /** Jaula invisible + techo + cortina exterior. Solo rellena huecos. */
    private void cage() {
        // Three parts, all placed with putIfFree. A ceiling at y 100 covers radius 37.6, and a
        // wall shell between 36.5 and 37.6 runs from y 65 to 99. For REEF and VOLCANO, a 1.5-block
        // curtain at y 58–63 sits just beyond the liquid edge (62.5 for REEF, 66.5 for VOLCANO).
        for (int x = -EXTENT; x <= EXTENT; x++)
            for (int z = -EXTENT; z <= EXTENT; z++) {
                double r = Math.sqrt(x * x + z * z);
                if (r <= BARRIER_R + 0.6) putIfFree(x, CEIL, z, BARRIER); // techo
                // Pared del cilindro, del piso al techo.
                if (r > BARRIER_R - 0.5 && r <= BARRIER_R + 0.6) {
                    for (int y = BASE + 1; y < CEIL; y++) putIfFree(x, y, z, BARRIER);
                }
                // Cortina bajo el lago/borde de lava/arrecife para que no salgan nadando.
                double lip = theme == Theme.REEF ? 62.5 : 66.5;
                if ((theme == Theme.REEF || theme == Theme.VOLCANO) && r > lip && r <= lip + 1.5) {
                    for (int y = BASE - 6; y <= BASE - 1; y++) putIfFree(x, y, z, BARRIER);
                }
            }
    }

    // ── Iluminación ──────────────────────────────────────────────────────────

    /** Malla de bloques de luz (fuentes reales) sobre el piso. */
    private void lights() {
        // Grid spacing is 4 for bright themes (light ≥ 14) and 5 otherwise. For example, VOLCANO
        // places "minecraft:light[level=8]" every 5 blocks.
        int step = theme.light >= 14 ? 4 : 5;
        String lamp = "minecraft:light[level=" + theme.light + "]";
        for (int x = -(RIM_R); x <= RIM_R; x += step)
            for (int z = -(RIM_R); z <= RIM_R; z += step) {
                if (x * x + z * z > RIM_R * RIM_R) continue;
                // Flota justo arriba de lo más alto, o a ras del piso si la columna llega al techo.
                int y = Math.max(BASE + 3, topSolid(x, z) >= CEIL - 1 ? BASE + 3 : topSolid(x, z) + 2);
                // Each lamp floats two above the highest solid block but never below BASE+3. If
                // the column reaches y 99 it falls back to BASE+3, and occupied cells are skipped.
                // Example: a rim column topped at 70 gets its lamp at 72.
                putIfFree(x, Math.min(y, CEIL - 1), z, lamp);
            }
    }

    /**
     * Scans down from y 99 to 59 and returns the first block that is neither barrier nor light. If
     * none is found it returns BASE, so the lamp lands at BASE+3.
     */
    private int topSolid(int x, int z) {
        for (int y = CEIL - 1; y > BASE - DEPTH; y--) {
            String id = get(x, y, z);
            if (id != null && !id.equals(BARRIER) && !id.startsWith("minecraft:light")) return y;
        }
        return BASE;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  DECORADOS
    // ═════════════════════════════════════════════════════════════════════════

    /** VOLCANO — cristales de amatista, rocas y columnas de basalto. */
    private void volcanoDecor() {
        // Géisers de amatista mordida por calor, en el límite del piso.
        for (int i = 0; i < 11; i++) {
            // Eleven crystals on the rim at radius 30–35.5, seated on the current column top.
            // Their x and z direction parts lean them toward the centre with a random 0–0.3 drift.
            // With length 3–6 and no shell, each is solid amethyst with a cluster tip.
            int[] p = around(FLOOR_R + 2, FLOOR_R + 7.5);
            int y = top(p[0], p[1]);
            double a = Math.atan2(p[1], p[0]); // inclinados hacia el centro
            prism(p[0], y, p[1], -Math.cos(a) * 0.35 + rnd.nextDouble() * 0.3, 1,
                    -Math.sin(a) * 0.35 + rnd.nextDouble() * 0.3,
                    3 + rnd.nextInt(4), 1.2, "minecraft:amethyst_block",
                    null, "minecraft:amethyst_cluster");
        }
        // Rocas de basalto sobre el piso.
        for (int i = 0; i < 5; i++) {
            // Five rocks, one per 72° sector plus up to 29°, at radius 22–25, which is outside the
            // area that clearRing() empties.
            int[] p = polar(22.0 + rnd.nextDouble() * 3, i * 72 + rnd.nextInt(30));
            blob(p[0], BASE + 1.2, p[1], 1.6 + rnd.nextDouble(), 1.5 + rnd.nextDouble(), 1.6 + rnd.nextDouble(),
                    20 + i, "minecraft:blackstone", "minecraft:basalt", "minecraft:smooth_basalt");
        }
        // Columnas de basalto en el anillo exterior.
        for (int i = 0; i < 16; i++) {
            // Sixteen basalt columns in the outer ring (radius 49–63), rooted at BASE−3 so they
            // rise out of the lava layer. Listing basalt twice makes it two thirds of the blocks.
            int[] p = around(RIM_R + 7, RIM_R + 21);
            int h = 5 + rnd.nextInt(12);
            spire(p[0], p[1], BASE - 3, h, 1.4 + rnd.nextDouble() * 1.8,
                    30 + i, "minecraft:basalt", "minecraft:basalt", "minecraft:blackstone");
        }
    }

    /** GLACIER — pinos nevados, agujas de hielo azul, faroles. */
    private void glacierDecor() {
        // Farolas de madera en el círculo del piso.
        for (int i = 0; i < 8; i++) {
            // Eight lamp posts at radius 29.6, on the rim just past the floor edge.
            int[] p = polar(FLOOR_R + 1.6, i * 45 + 10);
            lamp(p[0], p[1], "minecraft:spruce_fence", "minecraft:lantern");
        }
        // Bosque de coníferas nevadas en el anillo.
        for (int i = 0; i < 14; i++) {
            // Trees start one above the column top; spruce() removes single snow layers in its way
            // so they don't block leaves.
            int[] p = around(FLOOR_R + 3.5, RIM_R - 1);
            spruce(p[0], p[1], top(p[0], p[1]) + 1, 6 + rnd.nextInt(5));
        }
        // Agujas de hielo azul en el anillo.
        for (int i = 0; i < 6; i++) {
            int[] p = around(FLOOR_R + 4, RIM_R - 2);
            // Spires start at the current top rather than top+1, so their base layer replaces the
            // surface block.
            spire(p[0], p[1], top(p[0], p[1]), 6 + rnd.nextInt(7), 1.6, 40 + i,
                    "minecraft:packed_ice", "minecraft:packed_ice", "minecraft:blue_ice");
        }
        // Témpanos de hielo sobre el piso.
        for (int i = 0; i < 5; i++) {
            int[] p = polar(21.0 + rnd.nextDouble() * 4, i * 72 + 36 + rnd.nextInt(24));
            blob(p[0], BASE + 1.2, p[1], 1.5 + rnd.nextDouble(), 1.6 + rnd.nextDouble() * 1.4,
                    1.5 + rnd.nextDouble(), 50 + i, "minecraft:packed_ice", "minecraft:blue_ice", "minecraft:snow_block");
        }
        // Bosque frío afuera.
        for (int i = 0; i < 26; i++) {
            // Twenty-six more spruces and nine ice spires fill the outer ring out to radius 64.
            int[] p = around(RIM_R + 3, SEA_R - 2);
            spruce(p[0], p[1], top(p[0], p[1]) + 1, 5 + rnd.nextInt(7));
        }
        for (int i = 0; i < 9; i++) {
            int[] p = around(RIM_R + 4, SEA_R - 3);
            spire(p[0], p[1], top(p[0], p[1]), 7 + rnd.nextInt(10), 2.1, 60 + i,
                    "minecraft:packed_ice", "minecraft:blue_ice");
        }
    }

    /** FOREST — árboles ancestrales, linternas colgantes, setas y flores. */
    private void forestDecor() {
        // Ocho árboles ancestrales junto al borde.
        for (int i = 0; i < 8; i++) {
            // Eight thick trees, one per 45° sector, at radius 37.5–40.5. thick = true gives each
            // a 2×2 trunk and three extra crown lobes.
            int[] p = polar(RIM_R - 4.5 + rnd.nextDouble() * 3, i * 45 + rnd.nextInt(20));
            int y = top(p[0], p[1]) + 1;
            int h = 12 + rnd.nextInt(6);
            tree(p[0], p[1], y, h, 6.5, true, "minecraft:dark_oak_log",
                    "minecraft:oak_leaves[persistent=true]", "minecraft:oak_leaves[persistent=true]",
                    "minecraft:azalea_leaves[persistent=true]", "minecraft:flowering_azalea_leaves[persistent=true]");
            // Linternas colgantes en la copa.
            for (int k = 0; k < 4; k++) {
                // Each lantern takes a random column within 4 blocks of the trunk. It scans the
                // top six trunk levels upward for the first empty cell with leaves directly above,
                // so it hangs under the canopy. A column with no such cell gets no lantern.
                int lx = p[0] + rnd.nextInt(9) - 4, lz = p[1] + rnd.nextInt(9) - 4;
                for (int yy = y + h - 6; yy < y + h; yy++)
                    if (get(lx, yy, lz) == null && get(lx, yy + 1, lz) != null && get(lx, yy + 1, lz).contains("leaves")) {
                        put(lx, yy, lz, "minecraft:lantern[hanging=true]");
                        break;
                    }
            }
            // Froglight en la cima del tronco.
            put(p[0], y + h, p[1], "minecraft:ochre_froglight");
        }
        // Robles bajos junto al borde del piso.
        for (int i = 0; i < 10; i++) {
            // Ten small oaks at radius 30.5–35, with a crown radius of 2.6.
            int[] p = around(FLOOR_R + 2.5, FLOOR_R + 7);
            tree(p[0], p[1], top(p[0], p[1]) + 1, 4 + rnd.nextInt(3), 2.6, false,
                    "minecraft:oak_log", "minecraft:oak_leaves[persistent=true]", "minecraft:azalea_leaves[persistent=true]");
        }
        // Rocas musgosas sobre el piso.
        for (int i = 0; i < 6; i++) {
            int[] p = polar(20.0 + rnd.nextDouble() * 5, i * 60 + rnd.nextInt(30));
            blob(p[0], BASE + 1.0, p[1], 1.5 + rnd.nextDouble() * 1.2, 1.3 + rnd.nextDouble(), 1.5 + rnd.nextDouble() * 1.2,
                    80 + i, "minecraft:mossy_cobblestone", "minecraft:moss_block", "minecraft:stone", "minecraft:cobblestone");
        }
        // Setas gigantes del claro.
        for (int i = 0; i < 5; i++) {
            // Giant mushrooms: a 3–5 block stem and a 5×5 cap minus its four corners, where
            // |a|+|b| = 4.
            int[] p = around(FLOOR_R + 2, FLOOR_R + 7);
            int y = top(p[0], p[1]) + 1;
            int h = 3 + rnd.nextInt(3);
            for (int k = 0; k < h; k++) put(p[0], y + k, p[1], "minecraft:mushroom_stem");
            for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++)
                if (Math.abs(a) + Math.abs(b) < 4) put(p[0] + a, y + h, p[1] + b, "minecraft:red_mushroom_block");
        }
        // Flores y pasto alto en el piso.
        for (int x = -FLOOR_R; x <= FLOOR_R; x++)
            for (int z = -FLOOR_R; z <= FLOOR_R; z++) {
                double r = Math.sqrt(x * x + z * z);
                double h = hash(x, z, seed + 90);
                // Plants go only between radius 15 and 27.5, on grass_block surfaces whose cell
                // above is still empty. This runs after the rocks, so cells they cover are
                // skipped.
                if (r < 15 || r > FLOOR_R - 0.5 || get(x, BASE + 1, z) != null) continue;
                if (!"minecraft:grass_block".equals(get(x, BASE, z))) continue;
                if (h < 0.05) put(x, BASE + 1, z, pick(hash(x, z, seed + 91),
                        "minecraft:poppy", "minecraft:dandelion", "minecraft:cornflower",
                        "minecraft:oxeye_daisy", "minecraft:allium"));
                else if (h < 0.20) put(x, BASE + 1, z, "minecraft:short_grass");
            }
        // Bosque mixto de roble y abedul afuera.
        for (int i = 0; i < 46; i++) {
            int[] p = around(RIM_R + 3, SEA_R - 1);
            // About one tree in four is birch. The choice is drawn right after the position,
            // before tree() draws height and radius.
            boolean birch = rnd.nextInt(4) == 0;
            tree(p[0], p[1], top(p[0], p[1]) + 1, 5 + rnd.nextInt(6), 3.0 + rnd.nextDouble() * 1.5, false,
                    birch ? "minecraft:birch_log" : "minecraft:oak_log",
                    birch ? "minecraft:birch_leaves[persistent=true]" : "minecraft:oak_leaves[persistent=true]");
        }
    }

    /** STORM — pararrayos alterna con bombillas encendidas. */
    private void stormDecor() {
        // Torres de pararrayos rodeando el piso.
        for (int i = 0; i < 8; i++) {
            // Eight towers at radius 31.4 on the rim, offset 22.5° so they fall between the floor
            // spokes.
            int[] p = polar(31.4, i * 45 + 22.5);
            int y = top(p[0], p[1]);
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
                for (int k = 1; k <= 2; k++) put(p[0] + a, y + k, p[1] + b, "minecraft:polished_deepslate");
            // Shafts alternate between 9 and 12 blocks. Along k = 3 … 2+h, every k ≡ 2 (mod 4) is
            // a lit bulb and every k ≡ 0 an oxidised band; for example, h = 9 puts bulbs at k = 6
            // and 10.
            int h = 9 + (i % 2) * 3;
            for (int k = 3; k < 3 + h; k++)
                put(p[0], y + k, p[1], k % 4 == 2 ? "minecraft:waxed_copper_bulb[lit=true]"
                        : k % 4 == 0 ? "minecraft:waxed_oxidized_cut_copper" : "minecraft:waxed_copper_block");
            // The rod sits one above the shaft's top block (y+2+h), and four end rods flank that
            // top block.
            put(p[0], y + 3 + h, p[1], "minecraft:lightning_rod");
            put(p[0] + 1, y + 2 + h, p[1], "minecraft:end_rod");
            put(p[0] - 1, y + 2 + h, p[1], "minecraft:end_rod");
            put(p[0], y + 2 + h, p[1] + 1, "minecraft:end_rod");
            put(p[0], y + 2 + h, p[1] - 1, "minecraft:end_rod");
        }
        // Bobinas tesla en los cuatro lados del piso.
        for (int i = 0; i < 4; i++) {
            // Four coils at radius 23.5 on the 45° diagonals, 2 or 3 blocks tall by parity, each
            // with a deepslate and an iron-bar side piece.
            int[] p = polar(23.5, i * 90 + 45);
            for (int k = 1; k <= 2 + i % 2; k++)
                put(p[0], BASE + k, p[1], k == 1 ? "minecraft:waxed_weathered_cut_copper" : "minecraft:waxed_copper_grate");
            put(p[0] + 1, BASE + 1, p[1], "minecraft:polished_deepslate");
            put(p[0], BASE + 1, p[1] + 1, "minecraft:iron_bars");
        }
        // Agujas de piedra oscura afuera.
        for (int i = 0; i < 14; i++) {
            // Outer spires carry a rod at y+h, one above the spire's last layer.
            int[] p = around(RIM_R + 4, SEA_R - 3);
            int y = top(p[0], p[1]);
            int h = 9 + rnd.nextInt(12);
            spire(p[0], p[1], y, h, 2.2 + rnd.nextDouble(), 100 + i,
                    "minecraft:deepslate", "minecraft:deepslate", "minecraft:tuff", "minecraft:cobbled_deepslate");
            put(p[0], y + h, p[1], "minecraft:lightning_rod");
        }
    }

    /** CRYSTAL — grupos de amatista y vidrio. */
    private static final String[] GLASS = {"minecraft:purple_stained_glass",
            "minecraft:magenta_stained_glass", "minecraft:pink_stained_glass"};

    private void crystalDecor() {
        // Grupos de cristales creciendo fuera del piso y sobre la roca.
        for (int i = 0; i < 16; i++) {
            // Sixteen crystals, one per 22.5° sector, at radius 30.5–35. lean sets the inward
            // tilt, and ±0.2 of side noise is added. Every third crystal has a sea lantern core,
            // and the shell cycles through the three glass colours.
            int[] p = polar(FLOOR_R + 2.5 + rnd.nextDouble() * 4.5, i * 22.5 + rnd.nextInt(14));
            double a = Math.atan2(p[1], p[0]);
            double lean = 0.25 + rnd.nextDouble() * 0.6;
            prism(p[0], top(p[0], p[1]), p[1], -Math.cos(a) * lean + (rnd.nextDouble() - 0.5) * 0.4, 1,
                    -Math.sin(a) * lean + (rnd.nextDouble() - 0.5) * 0.4,
                    6 + rnd.nextInt(8), 1.5 + rnd.nextDouble() * 0.9,
                    i % 3 == 0 ? "minecraft:sea_lantern" : "minecraft:amethyst_block",
                    GLASS[i % 3], "minecraft:amethyst_cluster");
        }
        // Racimos elevándose al azar del piso mismo.
        for (int i = 0; i < 9; i++) {
            // Nine short clusters grow from the floor surface at radius 20.5–26, outside the area
            // that clearRing() empties.
            int[] p = polar(20.5 + rnd.nextDouble() * 5.5, i * 40 + rnd.nextInt(25));
            prism(p[0], BASE, p[1], (rnd.nextDouble() - 0.5) * 0.7, 1, (rnd.nextDouble() - 0.5) * 0.7,
                    2 + rnd.nextInt(4), 1.0, "minecraft:amethyst_block", GLASS[i % 3], "minecraft:amethyst_cluster");
        }
        // Cristales flotantes afuera: uno hacia arriba y otro hacia abajo desde el mismo punto.
        for (int i = 0; i < 14; i++) {
            // Each floating crystal is a pair sharing a start point at y 64–85. An upward prism
            // has a lantern core, and a downward prism has an amethyst core and the next glass
            // colour; neither has a tip.
            int[] p = around(RIM_R + 4, SEA_R - 2);
            int y = BASE + rnd.nextInt(22);
            prism(p[0], y, p[1], (rnd.nextDouble() - 0.5) * 0.6, 1, (rnd.nextDouble() - 0.5) * 0.6,
                    4 + rnd.nextInt(6), 1.6, "minecraft:sea_lantern", GLASS[i % 3], null);
            prism(p[0], y, p[1], (rnd.nextDouble() - 0.5) * 0.6, -1, (rnd.nextDouble() - 0.5) * 0.6,
                    3 + rnd.nextInt(4), 1.4, "minecraft:amethyst_block", GLASS[(i + 1) % 3], null);
        }
    }

    /** COLISEUM — columnas con brasero, antorchas, pilares y torres de vigía. */
    private void coliseumDecor() {
        // 16 columnas con brasero en el perímetro del piso.
        for (int i = 0; i < 16; i++) {
            // Sixteen columns at radius 29.6 stand on the bench, whose top is BASE+4. The quartz
            // therefore starts at BASE+5, and a campfire crowns each at BASE+12.
            int[] p = polar(FLOOR_R + 1.6, i * 22.5 + 11.25);
            for (int k = 5; k <= 10; k++) put(p[0], BASE + k, p[1], "minecraft:quartz_pillar");
            put(p[0], BASE + 11, p[1], "minecraft:chiseled_quartz_block");
            put(p[0], BASE + 12, p[1], "minecraft:campfire"); // braseros
        }
        // Antorchas sobre las gradas.
        for (int i = 0; i < 24; i++) {
            // Twenty-four torches on the seating at radius 34.5, skipped where the top is BASE+9
            // or higher.
            int[] p = polar(FLOOR_R + 6.5, i * 15 + 4);
            int y = top(p[0], p[1]);
            if (y < BASE + 9) put(p[0], y + 1, p[1], "minecraft:torch");
        }
        // Pilares sueltos dentro de la arena.
        for (int i = 0; i < 4; i++) {
            // Four stubs at radius 22.5 on the diagonals, on the floor but outside the cleared
            // centre.
            int[] p = polar(FLOOR_R - 5.5, i * 90 + 45);
            for (int k = 1; k <= 3; k++)
                put(p[0], BASE + k, p[1], k == 3 ? "minecraft:chiseled_sandstone" : "minecraft:cut_sandstone");
        }
        // Torres de vigía escalonadas afuera.
        for (int i = 0; i < 9; i++) {
            // Outer towers: a cut-sandstone core h tall, with a three-block buttress that stops 3
            // below the top, capped with gold.
            int[] p = around(RIM_R + 8, SEA_R - 3);
            int y = top(p[0], p[1]);
            int h = 8 + rnd.nextInt(6);
            for (int k = 1; k <= h; k++) {
                put(p[0], y + k, p[1], "minecraft:cut_sandstone");
                if (k < h - 2) {
                    put(p[0] + 1, y + k, p[1], "minecraft:sandstone");
                    put(p[0], y + k, p[1] + 1, "minecraft:sandstone");
                    put(p[0] + 1, y + k, p[1] + 1, "minecraft:sandstone");
                }
            }
            put(p[0], y + h + 1, p[1], "minecraft:gold_block");
        }
    }

    /** REEF — palmera con tronco quebrado y copa de ocho hojas. */
    private void palm(int x, int z, int y, int h) {
        // Lean offsets of −1, 0 or 1 per axis are applied once, at half height, so the upper trunk
        // shifts by at most one block diagonally. The crown is centred on the shifted trunk.
        int lx = rnd.nextInt(3) - 1, lz = rnd.nextInt(3) - 1; // tronco inclinado
        int px = x, pz = z;
        for (int i = 0; i < h; i++) {
            if (i == h / 2) { px += lx; pz += lz; }
            put(px, y + i, pz, "minecraft:jungle_log");
        }
        int ty = y + h;
        put(px, ty, pz, "minecraft:jungle_leaves[persistent=true]");
        // Eight fronds: four axis-aligned ones 4 long and four diagonal ones 3 long. From the
        // third block on, each drops by i−2, so the fourth block of an axis frond sits 2 below the
        // crown.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
        for (int d = 0; d < dirs.length; d++) {
            int len = d < 4 ? 4 : 3;
            for (int i = 1; i <= len; i++)
                put(px + dirs[d][0] * i, ty - (i >= 3 ? i - 2 : 0), pz + dirs[d][1] * i,
                        "minecraft:jungle_leaves[persistent=true]");
        }
    }

    private void reefDecor() {
        // Bajo el vidrio cian: farol marino o prismarina.
        for (int x = -FLOOR_R; x <= FLOOR_R; x++)
            for (int z = -FLOOR_R; z <= FLOOR_R; z++) {
                // Every cyan glass tile from floor() gets a sea lantern or prismarine beneath it.
                // The choice comes from hash, so no rnd draw is used.
                if (!"minecraft:cyan_stained_glass".equals(get(x, BASE, z))) continue;
                put(x, BASE - 1, z, hash(x, z, seed + 110) > 0.5 ? "minecraft:sea_lantern" : "minecraft:prismarine");
            }
        // Cocoteros en el anillo de roca.
        for (int i = 0; i < 12; i++) {
            // Twelve palms on the rim, at radius 30.5–40.
            int[] p = around(FLOOR_R + 2.5, RIM_R - 2);
            palm(p[0], p[1], top(p[0], p[1]) + 1, 6 + rnd.nextInt(4));
        }
        // Rocas sobre el piso.
        for (int i = 0; i < 5; i++) {
            int[] p = polar(21.0 + rnd.nextDouble() * 4, i * 72 + 20 + rnd.nextInt(24));
            blob(p[0], BASE + 1.0, p[1], 1.5 + rnd.nextDouble(), 1.2 + rnd.nextDouble(), 1.5 + rnd.nextDouble(),
                    120 + i, "minecraft:stone", "minecraft:andesite", "minecraft:mossy_cobblestone", "minecraft:prismarine");
        }
        // Islotes de roca en el mar exterior.
        for (int i = 0; i < 9; i++) {
            int[] p = around(RIM_R + 6, SEA_R - 7);
            // Islets are centred at BASE−2 so they break the water surface at 61–62. Palms go on
            // even-numbered islets, at the new column top.
            blob(p[0], BASE - 2, p[1], 2.5 + rnd.nextDouble() * 2, 2 + rnd.nextDouble() * 2, 2.5 + rnd.nextDouble() * 2,
                    130 + i, "minecraft:stone", "minecraft:andesite", "minecraft:smooth_sandstone");
            if (i % 2 == 0) palm(p[0], p[1], top(p[0], p[1]) + 1, 5 + rnd.nextInt(4));
        }
    }

    /** SKY — pilares de mármol, nubes y cerezos. */
    private void skyDecor() {
        // Pilares de mármol alrededor del piso.
        for (int i = 0; i < 12; i++) {
            // Twelve pillars at radius 30.2. Every fourth one (i = 3, 7, 11) is a broken stub of
            // 3–5 blocks, and only pillars taller than 6 get the cap, lantern and gold top.
            int[] p = polar(30.2, i * 30 + 15);
            int y = top(p[0], p[1]);
            int h = i % 4 == 3 ? 3 + rnd.nextInt(3) : 9 + rnd.nextInt(3); // algunos rotos
            for (int k = 1; k <= h; k++) put(p[0], y + k, p[1], "minecraft:quartz_pillar");
            if (h > 6) {
                put(p[0], y + h + 1, p[1], "minecraft:chiseled_quartz_block");
                put(p[0], y + h + 2, p[1], "minecraft:sea_lantern");
                put(p[0], y + h + 3, p[1], "minecraft:gold_block");
            }
        }
        // Bruma fría sobre la roca (colinas redondeadas de nieve).
        for (int i = 0; i < 16; i++) {
            // Sixteen snow mounds, each centred one above the rim surface.
            int[] p = around(FLOOR_R + 3, RIM_R - 1);
            blob(p[0], top(p[0], p[1]) + 1, p[1], 3 + rnd.nextDouble() * 3, 1.6 + rnd.nextDouble() * 1.5,
                    3 + rnd.nextDouble() * 3, 140 + i, "minecraft:snow_block", "minecraft:snow_block", "minecraft:white_concrete");
        }
        // Cerezos de las laderas.
        for (int i = 0; i < 6; i++) {
            int[] p = around(FLOOR_R + 3.5, FLOOR_R + 8);
            tree(p[0], p[1], top(p[0], p[1]) + 1, 4 + rnd.nextInt(3), 3.2, false, "minecraft:cherry_log",
                    "minecraft:cherry_leaves[persistent=true]");
        }
        // Pilares bajos de mármol dentro del piso.
        for (int i = 0; i < 4; i++) {
            int[] p = polar(22.5, i * 90 + 30);
            for (int k = 1; k <= 2 + i % 2; k++) put(p[0], BASE + k, p[1], "minecraft:quartz_pillar");
            put(p[0] + 1, BASE + 1, p[1], "minecraft:quartz_bricks");
        }
        // Archipiélago de nubes gigantes afuera.
        for (int i = 0; i < 26; i++) {
            // Clouds float at y 52–81 across radius 47–64. The SKY outer ring has no terrain, so
            // top() there reads the highest block of the clouds placed so far.
            int[] p = around(SEA_R - 19, SEA_R - 2);
            double y = BASE - 12 + rnd.nextInt(30);
            double rx = 4 + rnd.nextDouble() * 5, rz = 4 + rnd.nextDouble() * 5;
            blob(p[0], y, p[1], rx, 1.8 + rnd.nextDouble() * 1.6, rz, 160 + i,
                    "minecraft:snow_block", "minecraft:snow_block", "minecraft:white_concrete");
            // Every fifth cloud (i % 5 == 0) gets a tree, and each cloud with i % 5 == 1 gets a
            // pillar stack. Each put raises top(), so calling top()+1 six times builds a 6-block
            // column.
            if (i % 5 == 0) // árboles posados en algunas nubes
                tree(p[0], p[1], top(p[0], p[1]) + 1, 4, 3.0, false, "minecraft:cherry_log",
                        "minecraft:cherry_leaves[persistent=true]");
            else if (i % 5 == 1) // ruinas de pilares sobre las nubes
                for (int k = 1; k <= 6; k++) put(p[0], top(p[0], p[1]) + 1, p[1], "minecraft:quartz_pillar");
        }
    }


    /** Farola: dos postes + farol. */
    private void lamp(int x, int z, String post, String light) {
        // Two posts and the light fill the three cells above the current column top.
        int y = top(x, z);
        put(x, y + 1, z, post);
        put(x, y + 2, z, post);
        put(x, y + 3, z, light);
    }

    /** Conífera nevada: cono de hojas de abeto con tronco. */
    private void spruce(int x, int z, int y, int h) {
        // The trunk fills y to y+h−1. Leaf layers run from y+2 to y+h+1, and the top layer (i =
        // h+1) has radius 0, a single leaf.
        for (int i = 0; i < h; i++) put(x, y + i, z, "minecraft:spruce_log");
        for (int i = 2; i <= h + 1; i++) {
            // Layer radius alternates wide and narrow going up, capped at 3 and 2; for example, h
            // = 6 gives radii 2, 3, 2, 2, 1, 0 for i = 2 … 7.
            int rr = i > h ? 0 : (((h + 1 - i) % 2 == 0) ? Math.min(3, ((h + 2 - i) / 2) + 1) : Math.min(2, (h + 2 - i) / 2));
            for (int a = -rr; a <= rr; a++) for (int b = -rr; b <= rr; b++) {
                // Trunk cells below y+h are skipped. At i = h the trunk has ended, so the centre
                // gets a leaf.
                if (a == 0 && b == 0 && i < h) continue;
                // A diamond footprint, widened by one for radii above 1.
                if (Math.abs(a) + Math.abs(b) > rr + (rr > 1 ? 1 : 0)) continue;
                // A single snow layer left by an earlier tree layer is removed first, so that
                // putIfFree can place the leaf there.
                if ("minecraft:snow[layers=1]".equals(get(x + a, y + i, z + b))) remove(x + a, y + i, z + b);
                putIfFree(x + a, y + i, z + b, "minecraft:spruce_leaves[persistent=true]");
                // Snow goes on the upper leaf layers (i > h−4) where the hash exceeds 0.5 and the
                // cell above is empty.
                if (hash(x + a, z + b, seed + i) > 0.5 && get(x + a, y + i + 1, z + b) == null && i > h - 4)
                    put(x + a, y + i + 1, z + b, "minecraft:snow[layers=1]");
            }
        }
    }

    /** Árbol genérico: tronco + copa en bola con mechones irregulares. */
    private void tree(int x, int z, int y, int h, double r, boolean thick, String log, String... leaves) {
        // The trunk runs from y to y+h−1 and is widened to 2×2 toward +x and +z when thick.
        for (int i = 0; i < h; i++) {
            put(x, y + i, z, log);
            if (thick) {
                put(x + 1, y + i, z, log); put(x, y + i, z + 1, log); put(x + 1, y + i, z + 1, log);
            }
        }
        // The first crown is centred on the trunk at y+h. Thick trees add three lobes offset by up
        // to ±0.65·r horizontally and centred between y+h−3 and y+h−1; each lobe draws three rnd
        // values.
        int n = thick ? 4 : 1; // mechones extra para copas gruesas
        for (int i = 0; i < n; i++) {
            double ox = i == 0 ? 0 : (rnd.nextDouble() - 0.5) * r * 1.3;
            double oz = i == 0 ? 0 : (rnd.nextDouble() - 0.5) * r * 1.3;
            double cy = y + h - 1 + (i == 0 ? 1 : rnd.nextDouble() * 2 - 2);
            for (int a = (int) -r - 1; a <= r + 1; a++)
                for (int b = (int) -(r * 0.7) - 1; b <= (int) (r * 0.7) + 1; b++)
                    for (int c = (int) -r - 1; c <= r + 1; c++) {
                        // An ellipsoid flattened to 0.7·r vertically. The cutoff 1 − 0.35·hash
                        // roughens its edge, and putIfFree keeps trunks and leaves placed earlier.
                        double d = sq(a / r) + sq(b / (r * 0.7)) + sq(c / r);
                        int px = (int) Math.round(x + ox) + a, py = (int) Math.round(cy) + b, pz = (int) Math.round(z + oz) + c;
                        if (d <= 1 - 0.35 * hash(px + py, pz - py, seed + 70))
                            putIfFree(px, py, pz, pick(hash(px * 3 + py, pz, seed + 71), leaves));
                    }
        }
    }
}

/*
 * Builds a fixed 18x18 table of attack-type against defend-type multipliers when the class loads,
 * keyed by lowercase English type names, and answers lookups from it. The static block sets every
 * cell to 1.0 and then overwrites the listed pairs through se. index ignores case, so each public
 * method accepts any casing, and effectiveness multiplies one row across the defender's types.
 */
package com.ralverix.townextend.client.xmasbattle.battle;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Type chart (18 types) for the damage multiplier: super effective x2, resisted x0.5, immune x0.
 * Type names in English.
 */
@Environment(EnvType.CLIENT)
public final class Types {

    private Types() {}

    /**
     * The position in this array is the type's index, so COLOR and ES must keep the same order and
     * the same length of 18.
     */
    public static final String[] ALL = {
        "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground",
        "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"
    };
    private static final Map<String, Integer> INDEX = new HashMap<>();
    /** Row: attacking type, column: defending type. */
    private static final double[][] CHART = new double[18][18];
    /** Display color per type (RRGGBB). */
    private static final int[] COLOR = {
        0xA8A878, 0xF08030, 0x6890F0, 0xF8D030, 0x78C850, 0x98D8D8, 0xC03028, 0xA040A0,
        0xE0C068, 0xA890F0, 0xF85888, 0xA8B820, 0xB8A038, 0x705898, 0x7038F8, 0x705848,
        0xB8B8D0, 0xEE99AC
    };
    /** Spanish type names. */
    private static final String[] ES = {
        "Normal", "Fuego", "Agua", "El\u00e9ctrico", "Planta", "Hielo", "Lucha", "Veneno",
        "Tierra", "Volador", "Ps\u00edquico", "Bicho", "Roca", "Fantasma", "Drag\u00f3n",
        "Siniestro", "Acero", "Hada"
    };

    static {
        // Each name is registered in INDEX before any se call, because se resolves names through
        // INDEX.
        for (int i = 0; i < ALL.length; i++) {
            INDEX.put(ALL[i], i);
            // Unlisted pairs stay at the neutral 1.0.
            for (int j = 0; j < 18; j++) CHART[i][j] = 1.0;
        }
        // Table based on the standard type chart (attacks vs. defense).
        se("normal", 0.5, "rock", "steel"); se("normal", 0, "ghost");
        se("fire", 2, "grass", "ice", "bug", "steel"); se("fire", 0.5, "fire", "water", "rock", "dragon");
        se("water", 2, "fire", "ground", "rock"); se("water", 0.5, "water", "grass", "dragon");
        se("electric", 2, "water", "flying"); se("electric", 0.5, "electric", "grass", "dragon"); se("electric", 0, "ground");
        se("grass", 2, "water", "ground", "rock"); se("grass", 0.5, "fire", "grass", "poison", "flying", "bug", "dragon", "steel");
        se("ice", 2, "grass", "ground", "flying", "dragon"); se("ice", 0.5, "fire", "water", "ice", "steel");
        se("fighting", 2, "normal", "ice", "rock", "dark", "steel"); se("fighting", 0.5, "poison", "flying", "psychic", "bug", "fairy"); se("fighting", 0, "ghost");
        se("poison", 2, "grass", "fairy"); se("poison", 0.5, "poison", "ground", "rock", "ghost"); se("poison", 0, "steel");
        se("ground", 2, "fire", "electric", "poison", "rock", "steel"); se("ground", 0.5, "grass", "bug"); se("ground", 0, "flying");
        se("flying", 2, "grass", "fighting", "bug"); se("flying", 0.5, "electric", "rock", "steel");
        se("psychic", 2, "fighting", "poison"); se("psychic", 0.5, "psychic", "steel"); se("psychic", 0, "dark");
        se("bug", 2, "grass", "psychic", "dark"); se("bug", 0.5, "fire", "fighting", "poison", "flying", "ghost", "steel", "fairy");
        se("rock", 2, "fire", "ice", "flying", "bug"); se("rock", 0.5, "fighting", "ground", "steel");
        se("ghost", 2, "psychic", "ghost"); se("ghost", 0.5, "dark"); se("ghost", 0, "normal");
        se("dragon", 2, "dragon"); se("dragon", 0.5, "steel"); se("dragon", 0, "fairy");
        se("dark", 2, "psychic", "ghost"); se("dark", 0.5, "fighting", "dark", "fairy");
        se("steel", 2, "ice", "rock", "fairy"); se("steel", 0.5, "fire", "water", "electric", "steel");
        se("fairy", 2, "fighting", "dragon", "dark"); se("fairy", 0.5, "fire", "poison", "steel");
    }

    /**
     * Names must match ALL exactly in lowercase: an unknown name makes INDEX.get return null, and
     * unboxing it throws during class initialization.
     */
    private static void se(String a, double m, String... defs) {
        int ai = INDEX.get(a);
        for (String d : defs) CHART[ai][INDEX.get(d)] = m;
    }

    /** Index from 0..17 by name, or -1 if unknown. */
    public static int index(String t) {
        if (t == null) return -1;
        // Lowercasing with Locale.ROOT makes "Fire" and "FIRE" resolve the same way on every
        // system locale.
        Integer i = INDEX.get(t.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    /** Multiplier of attack type -> defender types (0, 0.25, 0.5, 1, 2, 4). */
    public static double effectiveness(String moveType, List<String> defender) {
        // An unknown or null move type, or a null defender list, counts as neutral 1.0. Unknown
        // defender entries are skipped.
        int a = index(moveType);
        if (a < 0 || defender == null) return 1.0;
        double m = 1.0;
        for (String d : defender) {
            int di = index(d);
            // The factors multiply. Electric against [water, flying] gives 2 × 2 = 4, and ground
            // against [flying, fire] gives 0 × 2 = 0.
            if (di >= 0) m *= CHART[a][di];
        }
        return m;
    }

    public static int color(String t) {
        int i = index(t);
        // An unknown or null name falls back to the same color as normal.
        return i < 0 ? 0xA8A878 : COLOR[i];
    }

    public static String es(String t) {
        int i = index(t);
        // A null name gives "???", and any other unknown name is returned unchanged instead of
        // translated.
        return i < 0 ? (t == null ? "???" : t) : ES[i];
    }
}

/*
 * Protocol codes and helpers for the battle client: cast phases, effect keys prefixed with "~",
 * action ids, and bitfields for hit results, statuses, body state and held keys. The values are
 * plain ints, so flags combine with | and are tested with &. The status word also carries a 5-bit
 * shield durability in bits 26..30. packStages and stage pack seven stat stages into one int and
 * read them back. shield turns the status bits into a fraction, and typeShort maps a type name to
 * a three-letter Spanish label.
 */
package com.ralverix.townextend.client.xmasbattle.net;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Protocol constants and small encoding helpers.
 */
@Environment(EnvType.CLIENT)
public final class Proto {
    private Proto() {}

    public static final String MOD = "xmasbattle";

    // --- cast phases ---
    public static final int WINDUP  = 0;
    public static final int RELEASE = 1;
    public static final int IMPACT  = 2;
    public static final int END     = 3;

    /**
     * TICK, FAIL, BLOCK and LAND carry on the numbering after END, and 5 is not assigned here.
     */
    public static final int TICK = 4;

    public static final int FAIL = 6;

    public static final int BLOCK = 7;

    public static final int LAND = 8;

    // --- #fx effect keys ---
    public static final String FX_STAT  = "~stat";
    /**
     * Bit 8 sits above every value from 0 to 255, so it can be OR'd onto such an argument and
     * still be tested on its own with &.
     */
    public static final int STAT_QUIET  = 1 << 8;

    public static final String FX_FAINT = "~faint";

    public static final String FX_START = "~start";
    public static final String FX_DODGE = "~dodge";
    public static final String FX_GUARD = "~guard";
    public static final String FX_CLASH = "~clash";
    public static final String FX_POOF = "~poof";
    public static final String FX_STATUS = "~status";

    public static final String FX_SUB_BREAK = "~subbreak";

    public static final String FX_LAUNCH = "~launch";
    public static final String FX_BOUNCE = "~bounce";
    public static final String FX_DOWN = "~down";
    public static final String FX_GETUP = "~getup";
    public static final String FX_CHAIN = "~chain";

    public static final String FX_HOLD = "~hold";

    /** LAUNCH args. */
    public static final int LAUNCH_UP = 0;
    public static final int LAUNCH_AWAY = 1;
    public static final int LAUNCH_SPIKE = 2;
    public static final int LAUNCH_SLAM = 3;
    /**
     * 16 is bit 4, clear of the launch kinds 0..3, so a kind and the finish flag fit together in
     * one argument.
     */
    public static final int LAUNCH_FINISH = 16;

    /** BOUNCE surface args. */
    public static final int BOUNCE_GROUND = 0;
    public static final int BOUNCE_WALL = 1;
    public static final int BOUNCE_CRASH = 2;
    public static final int BOUNCE_SLIDE = 3;
    public static final int BOUNCE_BREAK = 4;

    /** ARENA args. */
    public static final String FX_ARENA = "~arena";
    /**
     * Bit 8 sits above the result codes 1..3, so ARENA_PVP | ARENA_LOSE = 258 carries both, and
     * masking with 0xFF gives back the result.
     */
    public static final int ARENA_PVP  = 1 << 8;
    public static final int ARENA_WIN  = 1;
    public static final int ARENA_LOSE = 2;
    public static final int ARENA_DRAW = 3;

    public static final String FX_CHEER = "~cheer";

    // --- #fx air chain ---
    /** #fx "chain:N" args. */
    public static final int CHAIN_NONE = 0;
    public static final int CHAIN_LAUNCH = 1;
    public static final int CHAIN_PURSUE = 2;
    public static final int CHAIN_SMASH = 3;

    public static final String CHAIN_LAUNCHER = "ccb_launch";
    public static final String CHAIN_AIR = "ccb_air";

    // --- hit flags (bitfield) ---
    public static final int CANCELLED = 1 << 20;
    public static final int FXF_ULT   = 1 << 12;
    public static final int FXF_HOLD  = 1 << 13;

    /**
     * Hit flags use bits 0..17, one bit each, and combine with |; for example HIT_CRIT | HIT_SUPER
     * = 3.
     */
    public static final int HIT_CRIT       = 1;
    public static final int HIT_SUPER      = 1 << 1;
    public static final int HIT_WEAK       = 1 << 2;
    public static final int HIT_IMMUNE     = 1 << 3;
    public static final int HIT_KO         = 1 << 4;
    public static final int HIT_MISS       = 1 << 5;
    public static final int HIT_BLOCK      = 1 << 6;
    public static final int HIT_SUB        = 1 << 7;
    public static final int HIT_ENDURE     = 1 << 8;
    public static final int HIT_YOURS      = 1 << 9;
    public static final int HIT_DOT        = 1 << 10;
    public static final int HIT_HEAL       = 1 << 11;
    public static final int HIT_LAST       = 1 << 12;
    public static final int HIT_PLAIN      = 1 << 13;
    public static final int HIT_GUARD      = 1 << 14;
    public static final int HIT_PARRY      = 1 << 15;
    public static final int HIT_BROKEN     = 1 << 16;
    public static final int HIT_INTERRUPT  = 1 << 17;

    // --- status bitfield ---
    public static final int ST_PAR       = 1;
    public static final int ST_CHARGED   = 1 << 1;
    public static final int ST_PROTECT   = 1 << 2;
    public static final int ST_ENDURE    = 1 << 3;
    public static final int ST_LSCREEN   = 1 << 4;
    public static final int ST_REFLECT   = 1 << 5;
    public static final int ST_SUB       = 1 << 6;
    public static final int ST_UNDER     = 1 << 7;
    public static final int ST_STUN      = 1 << 8;
    public static final int ST_FAINT     = 1 << 9;
    public static final int ST_BRN       = 1 << 15;
    public static final int ST_PSN       = 1 << 16;
    public static final int ST_SLP       = 1 << 17;
    public static final int ST_FRZ       = 1 << 18;
    public static final int ST_TOX       = 1 << 19;
    public static final int ST_CNF       = 1 << 20;
    public static final int ST_SEED      = 1 << 21;
    public static final int ST_PLAYER    = 1 << 12;
    public static final int ST_WILD      = 1 << 13;
    public static final int ST_ROOTED    = 1 << 14;
    public static final int ST_CASTING   = 1 << 10;
    public static final int ST_AI        = 1 << 11;
    public static final int ST_AIR       = 1 << 22;
    public static final int ST_DOWN      = 1 << 23;
    public static final int ST_GUARD        = 1 << 24;
    public static final int ST_SHIELD_BROKEN = 1 << 25;
    /** Shield durability rides bits 26..30. */
    public static final int ST_SHIELD_SHIFT = 26;
    /**
     * A five-bit mask, so the durability runs from 0 to 31 once shifted down.
     */
    public static final int ST_SHIELD_MAX   = 0x1f;
    /** Mask of the primary statuses. */
    public static final int ST_MAJOR        = ST_PAR | ST_BRN | ST_PSN | ST_TOX | ST_SLP | ST_FRZ;

    public static final int AUTH_SERVER = 0;
    public static final int AUTH_CLIENT = 1;

    // --- body state flags ---
    public static final int IN_GROUND  = 1;
    public static final int IN_FLYING  = 1 << 1;
    public static final int IN_JUMPED  = 1 << 2;
    public static final int IN_WATER   = 1 << 3;
    public static final int IN_LANDED  = 1 << 4;

    public static final int DODGE_TICKS       = 7;
    public static final int DODGE_COOLDOWN        = 14;

    // --- C2S actions ---
    public static final int A_CAST     = 1;
    public static final int A_LOCK     = 2;
    public static final int A_DODGE    = 3;
    public static final int A_EXIT     = 4;
    public static final int A_MENU     = 5;
    public static final int A_SET      = 6;
    public static final int A_TOGGLE   = 7;
    public static final int A_NOPRED   = 8;
    public static final int A_RESYNC      = 9;
    public static final int A_PREDOK      = 10;
    public static final int A_CHAIN      = 11;
    public static final int A_RELEASE     = 12;

    public static final int A_BASIC = 13;
    public static final int A_ITEM  = 14;
    public static final int A_GUARD     = 15;
    public static final String FX_ITEM   = "~item";
    public static final String BASIC_JAB = "ccb_jab";

    // --- C2S key flags ---
    public static final int KEY_JUMP       = 1;
    public static final int KEY_SPRINT     = 1 << 1;
    public static final int KEY_DOWN       = 1 << 2;
    /** All key bits. */
    public static final int KEY_MASK       = KEY_JUMP | KEY_SPRINT | KEY_DOWN;

    public static final int SF_FLYER       = 1;
    public static final int SF_SWIMMER     = 1 << 1;
    public static final int SF_TEMP        = 1 << 2;

    public static final int PHYSICAL = 0, SPECIAL = 1, STATUS = 2;
    /**
     * These indices select entries of STAT_ES and STAT_SHORT and the 4-bit groups of packStages,
     * all in the same order.
     */
    public static final int ATK = 0, DEF = 1, SPA = 2, SPD = 3, SPE = 4, ACC = 5, EVA = 6;
    public static final String[] STAT_ES = {"Ataque", "Defensa", "At. Esp.", "Def. Esp.", "Velocidad", "Precisión", "Evasión"};
    public static final String[] STAT_SHORT = {"ATQ", "DEF", "AtE", "DfE", "VEL", "PRE", "EVA"};

    /**
     * Returns "" for null and "NOR" for any name not listed; matching is case-sensitive, so "Fire"
     * also gives "NOR".
     */
    public static String typeShort(String t) {
        if (t == null) return "";
        return switch (t) {
            case "fire" -> "FUE";
            case "water" -> "AGU";
            case "electric" -> "ELE";
            case "grass" -> "PLA";
            case "ice" -> "HIE";
            case "fighting" -> "LUC";
            case "poison" -> "VEN";
            case "ground" -> "TIE";
            case "flying" -> "VOL";
            case "psychic" -> "PSI";
            case "bug" -> "BIC";
            case "rock" -> "ROC";
            case "ghost" -> "FAN";
            case "dragon" -> "DRA";
            case "dark" -> "SIN";
            case "steel" -> "ACE";
            case "fairy" -> "HAD";
            default -> "NOR";
        };
    }

    /** Packs seven stat stages (-6..6, offset by 6) into 4 bits each (order ATK DEF SPA SPD SPE ACC EVA). */
    public static int packStages(int[] s) {
        int out = 0;
        // Each stage is clamped (9 becomes 6), shifted to 0..12 and placed in bits i*4..i*4+3,
        // using 28 bits so the result stays non-negative. For example, ATK 2 and DEF -1 with the
        // rest at 0 put 8 in bits 0..3 and 5 in bits 4..7. Only the first seven entries are read,
        // and a shorter array makes the indexing throw.
        for (int i = 0; i < 7; i++) out |= (Math.max(-6, Math.min(6, s[i])) + 6) << (i * 4);
        return out;
    }

    /**
     * Reverses packStages: the unsigned shift brings group i down, & 0xF isolates it, and
     * subtracting 6 restores the sign, so with the example above stage(p, 1) = 5 - 6 = -1. i must
     * be in 0..6.
     */
    public static int stage(int packed, int i) { return ((packed >>> (i * 4)) & 0xF) - 6; }

    /**
     * Shield durability from the status bits as a fraction of ST_SHIELD_MAX (0 = empty, 1 = full).
     */
    public static float shield(int status) {
        // The unsigned shift and the 5-bit mask keep only bits 26..30; for example, a durability
        // of 15 gives 15/31 ≈ 0.48.
        return ((status >>> ST_SHIELD_SHIFT) & ST_SHIELD_MAX) / (float) ST_SHIELD_MAX;
    }
}

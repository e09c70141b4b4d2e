package com.ralverix.townextend.client.xmasbattle.moves;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Picks the animation clip ids a move plays: its windup, release, strikes
 * and landing. A move doesn't get its own animation - it gets a family,
 * chosen from its look, and a windup tier from how long it telegraphs.
 */
@Environment(EnvType.CLIENT)
public final class Clips {

    private Clips() {}

    /* ------------------------------------------------------------------ *
     * the vocabulary
     * ------------------------------------------------------------------ */

    /** Damage look -> body family: what the move is shaped like decides what
     *  the body does. */
    static String family(String look) {
        // Any look not listed falls to "crouch".
        return switch (look) {
            case "punch" -> "fist";
            case "kick" -> "kick";
            case "slash" -> "claw";
            case "bite" -> "bite";
            case "head" -> "head";
            case "tail" -> "tail";
            case "wing" -> "wing";
            case "slam", "quake" -> "slam";
            case "throw" -> "throw";
            case "beam", "breath", "drain" -> "breath";
            case "bullet", "ball", "bolt", "wind", "mind", "statusfoe" -> "cast";
            case "storm", "rain", "spikes", "hazard", "field" -> "summon";
            case "sound", "debuff" -> "roar";
            case "nova", "explode" -> "nova";
            case "buff", "dance", "heal", "screen", "protect", "substitute", "misc" -> "focus";
            default -> "crouch";  // tackle, spin, dive, switch, ...
        };
    }

    /** Windup ticks -> tier 1..4. */
    static int tier(int windup) {
        // 0 to 4 gives tier 1, 5 to 9 tier 2, 10 to 15 tier 3, 16 and up tier 4.
        return windup <= 4 ? 1 : windup <= 9 ? 2 : windup <= 15 ? 3 : 4;
    }

    /** This move's windup clip id, or "" (no coil) for the instant moves. */
    public static String windup(Move m) {
        // Windups under 3 ticks get no clip. Ults use the "ult" family whatever their look.
        if (m.windup < 3) return "";
        String fam = m.ult ? "ult" : family(m.look());
        return "w_" + fam + "_" + tier(m.windup);
    }

    /** This move's release clip id, or "" when the strikes are the arc
     *  (MELEE moves). */
    public static String release(Move m) {
        String look = m.look();
        if (m.shape == Move.Shape.MELEE) return "";
        if (m.shape == Move.Shape.RUSH) return "lunge";        // chains own their approach
        return switch (look) {
            case "punch" -> "punch_r";
            case "kick" -> "kick";
            case "slash" -> "slash_r";
            case "bite" -> "bite";
            case "head" -> "headbutt";
            // Only a DASH tackle or switch plays "tackle"; every other shape casts.
            case "tackle", "switch" ->  m.shape == Move.Shape.DASH ? "tackle" :"cast";
            case "spin" -> "spin";
            case "tail" -> "tail_spin";
            case "wing" -> "wing_strike";
            case "slam" -> "jump";
            case "quake" -> "stomp";
            case "throw" -> "throw";
            case "bullet" -> "cast_rapid";
            // Beams of 20 or more dur ticks play the long clip.
            case "beam", "breath", "drain" -> m.dur >= 20 ? "beam_long" : "beam";
            case "wind" -> "gust";
            case "storm", "rain", "spikes", "hazard", "field" -> "summon";
            case "sound", "debuff" -> "roar";
            case "nova", "explode" -> "nova";
            case "dance" -> "dance";
            case "buff", "screen", "heal", "substitute", "misc" -> "buff";
            case "protect" -> "guard";
            case "dive" -> m.shape == Move.Shape.LEAP ? "jump" : "dive";
            default -> "cast";  // bolt, ball, mind, ...
        };
    }

    private static final String[] PUNCHES = {"punch_r", "punch_l", "punch_r", "uppercut"};
    private static final String[] KICKS = {"kick", "kick_l", "spin_kick"};
    private static final String[] CLAWS = {"slash_r", "slash_l", "slash_r", "slash_x"};
    private static final String[] BITES = {"bite", "bite", "shake"};
    private static final String[] RUSH = {"punch_r", "punch_l", "kick", "punch_r", "uppercut", "kick_l"};

    /**
     * The strike clip for impact [i] of this move, cycling through the look's
     * set; the last hit of an ult plays the "finisher" clip.
     */
    public static String strike(Move m, int i, boolean last) {
        // last only matters for ults; every other move keeps cycling.
        if (last && m.ult) return "finisher";
        return switch (m.look()) {
            // floorMod keeps any i in range. i = 4 wraps back to "punch_r" and i = -1 gives
            // "uppercut".
            case "punch" -> PUNCHES[Math.floorMod(i, PUNCHES.length)];
            case "kick" -> KICKS[Math.floorMod(i, KICKS.length)];
            case "slash" -> CLAWS[Math.floorMod(i, CLAWS.length)];
            case "bite" -> BITES[Math.floorMod(i, BITES.length)];
            case "tail" -> "tail_spin";
            case "wing" -> "wing_strike";
            case "head" -> "headbutt";
            default -> RUSH[Math.floorMod(i, RUSH.length)];  // tackle, spin, drain, ...
        };
    }

    /** The landing beat's clip. */
    public static String land(Move m) {
        return "tail".equals(m.look()) ? "tail_slam" : "slam";
    }
}

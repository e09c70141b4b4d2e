/*
 * Holds one living entity's battle state: stat stages, status timers, substitute HP, faint data,
 * and launch or knockdown flags. Timers are absolute battle-clock ticks, and each status counts as
 * active only while its timestamp exceeds the `now` passed in, so zero means inactive. The status
 * queries and statusBits all read these same fields, while reset zeroes them. EventHooks reaches
 * instances through Combat.get or Combat.peek and edits fields such as down, downUntil and
 * juggleImmuneUntil directly.
 */
package com.ralverix.townextend.client.xmasbattle.battle;

import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Per-entity combat state: stat stages, statuses, substitute HP, last hit. */
@Environment(EnvType.CLIENT)
public final class Combatant {
    /**
     * Fixed at construction; entity below is mutable, so uuid is the stable key.
     */
    public final UUID uuid;
    public net.minecraft.class_1309 entity;

    /** Stat stages, each clamped to -6..6. */
    public final int[] stages = new int[7];

    public long paraUntil, chargedUntil, protectUntil, endureUntil, lightUntil, reflectUntil, stunUntil, underUntil, iframesUntil;
    public long brnUntil, psnUntil, toxUntil, slpUntil, frzUntil, slpSince, nextDot;
    public int toxStage;
    public long confUntil, seedUntil;
    public java.util.UUID seedBy;
    public String fieldType = "";
    public long fieldUntil;
    public long focusUntil;

    /**
     * Any positive value counts as an active substitute (bit 6 in statusBits).
     */
    public double subHp;
    public long lastCombat;
    public long lastHurtClip;

    public boolean fainted;
    public long faintAt;
    public java.util.UUID lastHitBy;

    /**
     * Non-null means launched; helpless and statusBits bit 22 test it.
     */
    public Tumble tumble;
    public boolean down;
    public long downUntil, downSince;
    public long juggleImmuneUntil;
    public long introUntil;

    Combatant(net.minecraft.class_1309 entity) {
        this.uuid = entity.method_5667();
        this.entity = entity;
    }

    /** Gen-style stat multiplier from a stage. */
    public static double statMult(int stage) {
        // Stage 2 gives 4/2 = 2.0, stage -2 gives 2/4 = 0.5; the clamped range spans 0.25 to 4.0.
        return stage >= 0 ? (2.0 + stage) / 2.0 : 2.0 / (2.0 - stage);
    }

    /** Accuracy/evasion stage multiplier. */
    public static double accMult(int stage) {
        // Stage 6 gives 9/3 = 3.0, stage -6 gives 3/9, about 0.33.
        return stage >= 0 ? (3.0 + stage) / 3.0 : 3.0 / (3.0 - stage);
    }

    /** Adjust a stage, returning how much it actually moved (clamp -6..6). */
    public int change(int stat, int delta) {
        int before = stages[stat];
        // Stage 5 with delta +3 clamps to 6, so 1 is returned.
        stages[stat] = Math.max(-6, Math.min(6, before + delta));
        return stages[stat] - before;
    }

    public boolean paralyzed(long now) { return paraUntil > now; }
    public boolean burned(long now) { return brnUntil > now; }
    public boolean immobile(long now) { return slpUntil > now || frzUntil > now; }
    public boolean hasMajor(long now) {
        return paraUntil > now || brnUntil > now || psnUntil > now || toxUntil > now
                || slpUntil > now || frzUntil > now;
    }

    /** Packs the active statuses into bit flags. */
    public int statusBits(long now) {
        // Bits 10 through 14 are never set here.
        int b = 0;
        if (paralyzed(now)) b |= 1;
        if (chargedUntil > now) b |= 1 << 1;
        if (protectUntil > now) b |= 1 << 2;
        if (endureUntil > now) b |= 1 << 3;
        if (lightUntil > now) b |= 1 << 4;
        if (reflectUntil > now) b |= 1 << 5;
        if (subHp > 0) b |= 1 << 6;
        if (underUntil > now) b |= 1 << 7;
        if (stunUntil > now) b |= 1 << 8;
        if (fainted) b |= 1 << 9;
        if (burned(now)) b |= 1 << 15;
        if (psnUntil > now) b |= 1 << 16;
        if (toxUntil > now) b |= 1 << 19;
        if (slpUntil > now) b |= 1 << 17;
        if (frzUntil > now) b |= 1 << 18;
        if (confUntil > now) b |= 1 << 20;
        if (seedUntil > now) b |= 1 << 21;
        if (tumble != null) b |= 1 << 22;
        if (down) b |= 1 << 23;
        return b;
    }

    /** Wipes every stage and status. */
    public void reset() {
        // fainted, faintAt, lastHitBy, lastCombat, lastHurtClip, introUntil and entity are left as
        // they are.
        Arrays.fill(stages, 0);
        paraUntil = 0;
        chargedUntil = 0;
        protectUntil = 0;
        endureUntil = 0;
        lightUntil = 0;
        reflectUntil = 0;
        stunUntil = underUntil = iframesUntil = 0;
        brnUntil = psnUntil = toxUntil = slpUntil = frzUntil = nextDot = slpSince = 0;
        toxStage = 0;
        confUntil = seedUntil = 0;
        seedBy = null;
        fieldType = "";
        fieldUntil = 0;
        focusUntil = 0;
        subHp = 0;
        tumble = null;
        down = false;
        juggleImmuneUntil = downSince = downUntil = 0;
    }

    /** True while launched or down. */
    public boolean helpless() { return tumble != null || down; }
}

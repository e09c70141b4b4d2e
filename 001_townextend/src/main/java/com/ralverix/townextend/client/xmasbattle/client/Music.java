package com.ralverix.townextend.client.xmasbattle.client;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Battle music and arena ambience as looping sounds that fade in and out.
 * Music plays in the music category, ambience in the ambient category. Purely local.
 */
@Environment(EnvType.CLIENT)
public final class Music {
    private Music() {}

    /**
     * Zero when battle music is off; the configured volume is clamped to 0..1 first. At zero,
     * jingle() plays nothing and keep() starts no music loop.
     */
    private static float musicVolume() {
        return CustomCobbleBattle.config.battle_music
                ? (float) class_3532.method_15350(CustomCobbleBattle.config.music_volume, 0.0, 1.0) : 0f;
    }

    @Nullable private static Loop music;
    @Nullable private static Loop ambience;

    /** One looping, fadeable sound. */
    @Environment(EnvType.CLIENT)
    private static final class Loop extends class_1101 {
        final String id;
        final float gain;
        float want = 1f;   /** fade target, 0..1 */
        float cur;         /** current fade level */
        boolean ending;    /** stop requested, drain to zero then remove */

        Loop(String id, class_3419 cat, float gain) {
            super(class_3414.method_47908(class_2960.method_60655("xmasbattle", id)), cat,
                    class_1113.method_43221());
            this.id = id;
            this.gain = gain;
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_18936 = true;       /** relative to the listener */
            this.field_5440 = class_1113.class_1114.field_5478;
            // Starts at the same 0.02 floor that method_16896 keeps, so the loop fades up from
            // near silence.
            this.field_5442 = 0.02f;
        }

        @Override public void method_16896() {
            // Each tick closes 7% of the gap to want: from 0 it is 0.07 after one tick and about
            // 0.52 after ten.
            cur += ((ending ? 0f : want) - cur) * (ending ? 0.14f : 0.07f);
            if (ending && cur < 0.02f) { method_24876(); return; }
            field_5442 = Math.max(0.02f, cur * gain);
        }

        @Override public boolean method_4785() { return true; }
    }

    /**
     * Empty means no track is wanted; keep() starts nothing for it.
     */
    private static String wantMusic = "";
    private static String wantAmbience = "";
    /** Ticks to stay silent before starting the battle track. */
    private static int musicIn;

    /**
     * Starts the battle loop after {@code inTicks} ticks. Trainer fights use
     * {@code music.battle_trainer}, others {@code music.battle}.
     */
    public static void battle(boolean trainer, int inTicks) {
        wantMusic = trainer ? "music.battle_trainer" : "music.battle";
        // Negative delays count as zero.
        musicIn = Math.max(0, inTicks);
    }

    public static void stopMusic() { wantMusic = ""; }

    /** Plays a one-shot in the music category at the battle music volume. */
    public static void jingle(String id) {
        float v = musicVolume();
        if (v <= 0f) return;
        try {
            // A failure to play the one-shot is swallowed.
            class_310.method_1551().method_1483().method_4873(new class_1109(
                    class_2960.method_60655("xmasbattle", id), class_3419.field_15247, v, 1f,
                    class_1113.method_43221(),
                    false, 0, class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true));
        } catch (Throwable ignored) {}
    }

    /** Switches to an arena ambience track, or null to fade ambience out. */
    public static void ambience(@Nullable String theme) {
        wantAmbience = theme == null ? "" : "ambience." + theme;
    }

    public static void tick(class_310 mc) {
        ticks++;
        if (mc.field_1687 == null) { clear(); return; }
        if (musicIn > 0) musicIn--;
        // While the delay counts down the music slot wants "", so no battle loop starts before it
        // ends.
        music = keep(mc, music, musicIn > 0 ? "" : wantMusic, class_3419.field_15247, musicVolume());
        ambience = keep(mc, ambience, wantAmbience, class_3419.field_15256,
                (float) class_3532.method_15350(CustomCobbleBattle.config.ambience_volume, 0.0, 1.0) * 0.8f);
        /** Stop vanilla music while the battle loop plays. */
        if (music != null && ticks % 20 == 0) { try { mc.method_1538().method_4859(); } catch (Throwable ignored) {} }
    }

    private static int ticks;

    /** Keeps the loop on {@code want}: a stale loop fades out before the wanted one starts. */
    @Nullable
    private static Loop keep(class_310 mc, @Nullable Loop cur, String want,
                             class_3419 cat, float gain) {
        try {
            // Replacement is considered when there is no loop, it is done, its id differs from the
            // wanted one, or the gain is zero.
            if (cur == null || cur.method_4793() || !cur.id.equals(want) || gain <= 0f) {
                if (cur != null && !cur.method_4793()) cur.ending = true;
                if (cur != null && !cur.method_4793() && mc.method_1483().method_4877(cur)) {
                    if (!cur.id.equals(want)) return cur;   /** drain it; the new one starts once it is gone */
                } else {
                    // A done loop, or one the sound manager does not report, is dropped so a new
                    // one can start below.
                    cur = null;
                }
            }
            /** Once a second, drop a loop the sound engine no longer plays. */
            if (cur != null && !cur.ending && ticks % 20 == 0 && !mc.method_1483().method_4877(cur)) {
                cur = null;
            }
            if (cur == null && !want.isEmpty() && gain > 0f) {
                cur = new Loop(want, cat, gain);
                mc.method_1483().method_4873(cur);
            }
            return cur;
        } catch (Throwable t) {
            // On any failure the slot is emptied; the next tick may start a fresh loop.
            return null;
        }
    }

    public static void clear() {
        // With the wanted ids cleared, nothing starts again until battle() or ambience() is
        // called.
        wantMusic = "";
        wantAmbience = "";
        if (music != null) music.ending = true;     /** fade out; the loop stops itself once silent */
        if (ambience != null) ambience.ending = true;
        music = null;
        ambience = null;
    }
}

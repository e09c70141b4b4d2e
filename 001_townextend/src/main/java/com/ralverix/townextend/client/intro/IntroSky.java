package com.ralverix.townextend.client.intro;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Drives the client level's rain, thunder and time of day during the intro and puts the player's
 * own values back afterwards. Any failure switches it off and the intro goes on without weather.
 */
@Environment(EnvType.CLIENT)
final class IntroSky {

    /**
     * Static state shared by every intro; broken is never cleared here, so one failure disables
     * the sky from then on.
     */
    private static boolean held, timeHeld, broken;
    /** The level's own weather before the intro took it over. */
    private static float rainBefore, thunderBefore;
    /** The level's own day time before the intro took it over. */
    private static long timeBefore;

    private IntroSky() {}

    /**
     * Sets the weather when {@code rain} is non-negative and, when {@code dayTime} is non-negative,
     * pins the time to it too.
     */
    static void hold(double rain, double thunder, long dayTime) {
        if (broken) return;
        try {
            class_638 level = class_310.method_1551().field_1687;
            if (level == null) return;
            // Captured once per hold cycle, so later holds cannot overwrite the player's values
            // with the intro's.
            if (!held) { // the player's own weather and time, captured before they are changed
                rainBefore = level.method_8430(1);
                // Stored as the ratio of method_8478 to the rain level, capped at 1, and 0 when
                // there is almost no rain.
                thunderBefore = rainBefore > 0.01f ? Math.min(1, level.method_8478(1) / rainBefore) : 0;
                timeBefore = level.method_8532();
                held = true;
            }
            if (rain >= 0) {
                level.method_8519((float) IntroShowMath.clamp(rain, 0, 1));
                level.method_8496((float) IntroShowMath.clamp(thunder, 0, 1));
            }
            if (dayTime >= 0) {
                level.method_8435(dayTime);
                timeHeld = true;
            }
        } catch (Throwable t) {
            broken = true;
            IntroScene.LOG.warn("[Intro] sky: {} (the flight goes on without its weather)", t.toString());
        }
    }

    /**
     * Flashes the sky for the given number of ticks, at least one.
     */
    static void lightning(int ticks) {
        if (broken) return;
        try {
            class_638 level = class_310.method_1551().field_1687;
            if (level != null) level.method_8509(Math.max(1, ticks));
        } catch (Throwable t) {
            broken = true;
            IntroScene.LOG.warn("[Intro] sky: {}", t.toString());
        }
    }

    static void release() {
        // Cleared before restoring, so a failing restore is not attempted again.
        if (!held) return;
        held = false;
        try {
            class_638 level = class_310.method_1551().field_1687;
            // With no level the saved values are dropped and the next hold captures afresh.
            if (level == null) return;
            level.method_8519(rainBefore);
            level.method_8496(thunderBefore);
            if (timeHeld) level.method_8435(timeBefore);
        } catch (Throwable ignored) {
        } finally {
            // Cleared even when restoring fails or there is no level.
            timeHeld = false;
        }
    }
}

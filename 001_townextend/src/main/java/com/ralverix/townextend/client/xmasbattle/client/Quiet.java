package com.ralverix.townextend.client.xmasbattle.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_408;

/**
 * Quiet mode: stays on for a few seconds after each {@link #touch()}.
 */
@Environment(EnvType.CLIENT)
public final class Quiet {
    private Quiet() {}

    /** Epoch ms until which quiet mode stays on. */
    private static volatile long until;

    /** Keeps quiet mode on for the next 3 seconds. */
    public static void touch() { until = System.currentTimeMillis() + 3000L; }

    /** A fresh session never starts muted. */
    public static void off() { until = 0L; }

    /**
     * Compares wall-clock time, so changing the system clock can lengthen or cut the window.
     */
    public static boolean on() { return System.currentTimeMillis() < until; }

    /** True while quiet mode is on and the chat screen is not open. */
    public static boolean hidesChat() {
        return on() && !(class_310.method_1551().field_1755 instanceof class_408);
    }
}

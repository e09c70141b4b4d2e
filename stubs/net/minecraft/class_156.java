// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Util: the millisecond clock. The host moves it on by 50 ms for each tick it runs. */
public final class class_156 {
    /** Time the host added on top of the real clock. */
    private static long skipped;

    private class_156() {}

    public static long method_658() {
        return System.nanoTime() / 1_000_000L + skipped;
    }

    /** Host side: time passes by this many milliseconds at once. */
    public static void skip(long ms) {
        skipped += ms;
    }
}

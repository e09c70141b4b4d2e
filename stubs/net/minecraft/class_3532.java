// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Mth. */
public final class class_3532 {
    private class_3532() {}

    /**
     * Exact Math.sin and Math.cos here, unlike the game's Mth, which reads a precomputed sine
     * table, so results can differ slightly.
     */
    public static float method_15374(float v) { return (float) Math.sin(v); }

    public static float method_15362(float v) { return (float) Math.cos(v); }

    public static float method_15355(float v) { return (float) Math.sqrt(v); }

    /**
     * Exact Math.atan2 here, unlike the game's Mth.atan2, which uses a table-based approximation.
     */
    public static double method_15349(double y, double x) { return Math.atan2(y, x); }

    public static float method_16439(float t, float a, float b) { return a + t * (b - a); }

    /** Degrees wrapped into [-180, 180). */
    public static float method_15393(float degrees) {
        float f = degrees % 360f;
        if (f >= 180f) f -= 360f;
        if (f < -180f) f += 360f;
        return f;
    }

    /** Angle lerp the short way round, in degrees. */
    public static float method_17821(float t, float from, float to) {
        return from + t * method_15393(to - from);
    }

    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static int method_15357(double v) { return (int) Math.floor(v); }

    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
}

package com.ralverix.townextend.client.xmasbattle.client.fx;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;

/** Camera trauma (shake) + screen flash. */
@Environment(EnvType.CLIENT)
public final class Shake {
    private Shake() {}

    @Environment(EnvType.CLIENT) private static final class One { float power; int age, life; float freq; long seed; }
    private static final List<One> SHAKES = new ArrayList<>();

    private static int flashColor; private static float flashAlpha; private static int flashLife; private static int flashAge;
    /** Global shake strength (0=off..1=full). */
    public static float scale = 1f;

    /** Trauma from a world-space event near the camera (falloff with distance). */
    public static void at(class_243 where, float power, int life) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1773 == null || where == null) return;
        class_243 cam = mc.field_1773.method_19418().method_19326();
        double d = cam.method_1022(where);
        // Falloff is linear to zero at distance 28 and is squared when applied. At 14, k = 0.5 and
        // the shake gets a quarter of power.
        float k = (float)Math.max(0, 1.0 - d / 28.0);
        if (k <= 0.02f) return;
        add(power * k * k, life);
    }

    /** trauma: 0..1 roughly. life in ticks. */
    public static void add(float power, int life) {
        if (power * scale < 0.02f) return;
        // scale is baked in here, so later changes leave running shakes untouched. Life is at
        // least 2 ticks.
        One o = new One(); o.power = power * scale; o.life = Math.max(2, life); o.freq = 1.6f + FxEngine.rf(); o.seed = FxEngine.R.nextLong();
        SHAKES.add(o);
        // At most 12 shakes run at once, and the oldest is dropped first.
        if (SHAKES.size() > 12) SHAKES.remove(0);
    }

    /** Full-screen color flash (decays). */
    public static void flash(int rgb, float alpha, int life) {
        // A new flash replaces the current one only if stronger than its linear-decay estimate,
        // which sits above the drawn quadratic fade. Alpha 0.4 at half life sets a 0.2 bar.
        alpha *= 0.45f;           // gentle veil — never a washout
        // Don't let a weaker effect clobber a stronger one still on screen.
        if (alpha * scale <= flashAlpha * (1f - (float)flashAge / Math.max(1, flashLife))) return;
        flashColor = rgb; flashAlpha = alpha * scale; flashLife = Math.max(1, life); flashAge = 0;
    }

    static void tick() {
        SHAKES.removeIf(o -> ++o.age >= o.life);
        if (flashAge < flashLife) flashAge++;
    }
    /**
     * flashLife 0 makes flashArgb return 0 at once.
     */
    static void clear() { SHAKES.clear(); flashAlpha = 0f; flashLife = 0; flashAge = 0; }

    /** Returns {yaw, pitch, roll} camera offsets at partial tick, else null. */
    public static float[] offsets(float pt) {
        if (SHAKES.isEmpty()) return null;
        float y = 0, p = 0, r = 0;
        for (One o : SHAKES) {
            float t = (o.age + pt) / o.life;
            float a = o.power * (1f - t) * (1f - t);                 // quadratic decay
            float ph = (o.age + pt) * o.freq;
            // Each axis phases by its own 3-bit slice of seed, 0 to 7 radians, so stacked shakes
            // move out of step.
            y += a * (float)(Math.sin(ph * 2.1 + (o.seed & 7)) * 0.9);
            p += a * (float)(Math.sin(ph * 2.7 + ((o.seed >> 3) & 7)) * 0.7);
            r += a * (float)(Math.sin(ph * 1.7 + ((o.seed >> 6) & 7)) * 0.45);
        }
        float cap = 6f;
        return new float[] { clamp(y, cap), clamp(p, cap), clamp(r, cap) };
    }
    private static float clamp(float v, float c) { return Math.max(-c, Math.min(c, v)); }

    /** Flash ARGB (fading), or 0 = none. */
    public static int flashArgb(float pt) {
        if (flashAge >= flashLife) return 0;
        float t = (flashAge + pt) / flashLife;
        float a = flashAlpha * (1f - t) * (1f - t);
        if (a <= 0.01f) return 0;
        return ((int)(a * 255) << 24) | (flashColor & 0x00FFFFFF);
    }
}

/*
 * Draws a screen-space wind effect for the intro and plays a matching looping sound, both driven
 * by IntroScene.windLevel. draw eases a displayed strength toward the requested level each frame,
 * advances a shared clock, then paints edge haze and radial streaks. Streak layout comes from
 * fixed per-streak tables filled once from a seeded Random, so it repeats every run. The inner
 * Sound class keeps at most one running instance, adjusting its values each tick from the same
 * wind level.
 */
package com.ralverix.townextend.client.intro;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
final class IntroWind {

    private static final int STREAKS = 90;
    private static final double[] ANGLE = new double[STREAKS];
    private static final double[] PHASE = new double[STREAKS];
    private static final double[] SPEED = new double[STREAKS];
    private static final double[] LENGTH = new double[STREAKS];
    static {
        // A fixed seed gives the same streak layout on every launch.
        Random r = new Random(0x180);
        for (int i = 0; i < STREAKS; i++) {

            ANGLE[i] = r.nextDouble() * Math.PI * 2;

            PHASE[i] = r.nextDouble();

            SPEED[i] = 0.65 + r.nextDouble() * 0.8;

            LENGTH[i] = 0.6 + r.nextDouble() * 0.9;
        }
    }

    /**
     * Eased wind strength, animation clock and last frame time, all kept between frames.
     */
    private static double shown;
    private static double clock;
    private static double lastAt;

    private IntroWind() {
    }

    static void draw(class_332 g, int w, int h) {
        double want = Math.max(0, IntroScene.windLevel());
        double now = IntroScene.now();
        // The first frame assumes about 60 fps; later gaps are capped at 0.1 s so a stall does not
        // jump the animation.
        double dt = lastAt == 0 ? 0.016 : Math.min(0.1, now - lastAt);
        lastAt = now;

        // Rises faster than it falls; at dt 0.016 a rise moves 9.6% of the gap per frame, a fall
        // 4%.
        double ease = Math.min(1.0, dt * (want > shown ? 6.0 : 2.5));
        shown += (want - shown) * ease;
        // lastAt has already advanced, but below 0.03 nothing is drawn and the clock stays put.
        if (shown < 0.03) return;
        double s = shown;

        clock += dt * (0.55 + 2.4 * s);

        RenderSystem.enableBlend();
        haze(g, w, h, s);
        streaks(g, w, h, s);
        RenderSystem.disableBlend();
    }

    /**
     * Each streak moves outward on its own angle through a repeating 0..1 life. Squaring life
     * makes it speed up as it nears the edge.
     */
    private static void streaks(class_332 g, int w, int h, double s) {
        double cx = w / 2.0, cy = h / 2.0;

        double far = Math.hypot(w, h) * 0.55;
        // Stronger wind starts streaks nearer the centre: at s = 1, near is 0.3 of far.
        double near = far * (0.42 - 0.12 * s);
        // At s = 0.5 this gives round(90 * 0.725) = 65 streaks; from about s = 0.87 all 90 show.
        int count = (int) Math.round(STREAKS * Math.min(1.0, 0.35 + 0.75 * s));
        for (int i = 0; i < count; i++) {

            double life = (clock * SPEED[i] + PHASE[i]) % 1.0;

            double r = near + (far - near) * life * life;
            double len = (6 + 70 * s) * LENGTH[i] * (0.35 + life);
            // Fades in over the first 18% of life and out over the last 12%.
            float fadeIn = (float) Math.min(1.0, life / 0.18);
            float fadeOut = (float) Math.min(1.0, (1.0 - life) / 0.12);
            float alpha = (float) (s * (0.14 + 0.5 * life)) * fadeIn * fadeOut;
            if (alpha < 0.02) continue;
            // Alpha goes in the top byte over a fixed colour, matching the transparent end colour
            // on the next gradient.
            int col = ((int) (alpha * 255) << 24) | 0x00F4FAFF;

            double a = ANGLE[i];
            g.method_51448().method_22903();
            g.method_51448().method_46416((float) (cx + Math.cos(a) * r),
                    (float) (cy + Math.sin(a) * r), 0.0F);
            g.method_51448().method_22907(class_7833.field_40718.rotation(
                    (float) (a - Math.PI / 2)));

            int l = (int) Math.max(2, len);
            // Every third streak is 2 wide, the rest 1; length is at least 2.
            g.method_25296(0, 0, i % 3 == 0 ? 2 : 1, l, 0x00F4FAFF, col);
            g.method_51448().method_22909();
        }
    }

    /**
     * The band is 12% to 28% of the shorter side; at s = 1 alpha is 76 of 255.
     */
    private static void haze(class_332 g, int w, int h, double s) {
        int edge = (int) (Math.min(w, h) * (0.12 + 0.16 * s));
        int a = (int) (s * 0.30 * 255);
        int col = (a << 24) | 0x00E6F0FA;
        int clear = 0x00E6F0FA;
        g.method_25296(0, 0, w, edge, col, clear);
        g.method_25296(0, h - edge, w, h, clear, col);

        // The side bands reuse the horizontal gradient under a translate and a rotate, with h as
        // their length.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0.0F, (float) h, 0.0F);
        g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-90));
        g.method_25296(0, 0, h, edge, col, clear);
        g.method_51448().method_22909();
        g.method_51448().method_22903();
        g.method_51448().method_46416((float) w, 0.0F, 0.0F);
        g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(90));
        g.method_25296(0, 0, h, edge, col, clear);
        g.method_51448().method_22909();
    }

    @Environment(EnvType.CLIENT)
    static final class Sound extends class_1101 {

        private static Sound current;

        private Sound() {
            super(class_3417.field_14572, class_3419.field_15256,
                    class_1113.method_43221());
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_5442 = 0.05f;
            this.field_5441 = 0.8f;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
        }

        /**
         * Keeps the existing instance unless method_4793 reports true; any failure is logged, not
         * thrown.
         */
        static void start() {
            try {
                if (current != null && !current.method_4793()) return;
                current = new Sound();
                class_310.method_1551().method_1483().method_4873(current);
            } catch (Throwable t) {
                IntroScene.LOG.warn("[Intro] wind sound: {}", t.toString());
            }
        }

        @Override
        public void method_16896() {
            // A negative wind level is the stop signal here, while draw clamps it to zero.
            double w = IntroScene.windLevel();
            if (w < 0) {
                // Ramps down 0.08 per tick, then stops and clears current so start can create a
                // new instance.
                this.field_5442 -= 0.08f;
                if (this.field_5442 <= 0.01f) {
                    this.method_24876();
                    current = null;
                }
                return;
            }

            // Eases 25% per tick toward targets; at w = 0.5, from 0.05, field_5442 goes to 0.05 +
            // 0.505 * 0.25, about 0.176.
            float wantVol = (float) (0.08 + 0.95 * w);
            this.field_5442 += (wantVol - this.field_5442) * 0.25f;
            this.field_5441 += ((float) (0.72 + 0.55 * w) - this.field_5441) * 0.25f;
        }
    }
}

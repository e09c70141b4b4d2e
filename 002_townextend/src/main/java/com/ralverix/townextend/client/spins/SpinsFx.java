package com.ralverix.townextend.client.spins;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Procedural FX drawn per frame around the delivered prize and premium cards:
 *
 * <ul>
 *   <li>{@link #deliveryBack} — the soft tone glow + spinning light-ray cross under the item.</li>
 *   <li>{@link #deliveryFront} — the ring ({@link #ring} + {@link #ringGlow}), expanding waves,
 *       drifting sparks, twinkling stars and the landing flash over the prize.</li>
 *   <li>{@link #pulseBorder} — two light pixels racing around a premium card border.</li>
 * </ul>
 *
 * <p>Sizes are expressed as fractions of the drawn item cell so the FX scales with it.
 * {@code t} is the delivery time in milliseconds, except in {@link #pulseBorder}, which takes
 * an absolute clock.
 */
@Environment(EnvType.CLIENT)
public final class SpinsFx {
    // landing flash duration
    private static final long FLASH_MS = 420;
    // ring waves after the flash
    private static final long WAVE_MS = 1700;
    private static final int WAVES = 2;
    // particle field: motes, each born at a staggered point of its own cycle
    private static final long SPARK_MS = 1500;
    private static final int SPARKS = 12;
    // twinkling stars around the item
    private static final int TWINKLES = 6;
    // slow global energy breathing so the FX feels alive
    private static final double BREATH_MS = 440;
    // ring radii as fractions of the cell radius
    private static final float RING_R = 0.52F;
    private static final float WAVE_R = 0.96F;
    // one lap of the border pixels
    private static final long LAP_MS = 2600L;

    private SpinsFx() {
    }

    /** The glowing light-ray cross under the item (draw before the item). */
    public static void deliveryBack(class_332 g, float cx, float cy, float size, long t, int tone) {
        float r = size / 2F;
        float pulse = breath(t, 0.0);
        int core = SpinsTheme.mix(0xFFFFFFFF, tone, 0.35F);
        SpinsTex.glow(g, cx, cy, r * (0.7F + 0.05F * pulse), SpinsTheme.withAlpha(tone, 0.48F + 0.16F * pulse));
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        float cross = size * 1.3F;
        SpinsTex.RAYS.drawRotated(g, cx, cy, cross, cross, t / 55F, SpinsTheme.withAlpha(tone, 0.42F + 0.1F * pulse));
        SpinsTex.RAYS.drawRotated(g, cx, cy, cross * 0.86F, cross * 0.86F, -t / 90F, SpinsTheme.withAlpha(core, 0.26F));
        RenderSystem.defaultBlendFunc();
        SpinsTex.glow(g, cx, cy, r * 0.34F, SpinsTheme.withAlpha(core, 0.32F + 0.12F * pulse));
    }

    /** The ring + expanding waves + drifting sparks over the prize. */
    public static void deliveryFront(class_332 g, float cx, float cy, float size, long t, int tone) {
        float r = size / 2F;
        int core = SpinsTheme.mix(0xFFFFFFFF, tone, 0.35F);
        float pulse = breath(t, 0.0);

        // 1) the core ring with an additive glow layer; its radius breathes slightly
        float breath = r * (RING_R + 0.012F * pulse);
        ring(g, cx, cy, breath, SpinsTheme.withAlpha(tone, 0.85F));
        ringGlow(g, cx, cy, breath, SpinsTheme.withAlpha(core, 0.18F + 0.1F * pulse));

        // 2) expanding waves: color-blended from the light tone to the rarity tone, always fading
        for (int w = 0; w < WAVES; w++) {
            // Each later wave starts 850 ms after the previous one. With WAVE_MS at 1700 the two
            // waves stay half a cycle apart, so one is small while the other is wide. Before its
            // start time a wave is skipped rather than drawn at a negative phase.
            long local = t - w * 850L;
            if (local < 0) {
                continue;
            }
            float phase = (local % WAVE_MS) / (float) WAVE_MS;
            // Quadratic ease-out: phase 0.5 gives ease 0.75, so the wave moves fast first and then
            // slows.
            float ease = 1F - (1F - phase) * (1F - phase);
            float radius = r * (RING_R + (WAVE_R - RING_R) * ease);
            // Phase 0 gives alpha 0.75 and phase 0.75 gives about 0.09, so a wave is nearly gone
            // before it wraps back to the ring.
            float alpha = (float) Math.pow(1F - phase, 1.5) * 0.75F;
            ring(g, cx, cy, radius, SpinsTheme.withAlpha(SpinsTheme.mix(core, tone, phase), alpha));
        }

        // 3) particle field: sparks drift outward and rise, staggered so the field is always full
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        for (int i = 0; i < SPARKS; i++) {
            // The per-spark offset staggers the cycles so the sparks never all restart together.
            // The same i always gets the same offset, so frames stay consistent.
            long local = t + (long) (hash(i) * SPARK_MS);
            int cycle = (int) (local / SPARK_MS);
            float phase = (local % SPARK_MS) / (float) SPARK_MS;
            // The seed includes the cycle, so each spark picks a new direction every lap. The jump
            // is hidden because alpha is 0 at both ends of the phase.
            float angle = hash(i * 31 + cycle * 7) * (float) (Math.PI * 2);
            // The start radius runs from 0.46r to 0.56r.
            float start = r * (0.45999998F + 0.1F * hash(i * 5 + cycle));
            float ease = 1F - (1F - phase) * (1F - phase); // ease-out: fast burst, slow settle
            float dist = start + r * 0.42F * ease;
            float px = cx + (float) Math.cos(angle) * dist;
            float py = cy + (float) Math.sin(angle) * dist - r * 0.08F * phase; // sparks rise
            float alpha = (float) Math.sin(phase * Math.PI); // fade in, then out
            // The length shrinks to 65% of its start by the end of the cycle.
            float len = r * (0.085F + 0.055F * hash(i * 13 + cycle)) * (1F - 0.35F * phase);
            spark(g, px, py, len, angle, SpinsTheme.withAlpha(core, alpha * 0.95F));
        }

        // 4) twinkle: pulsing stars hovering around the prize
        for (int i = 0; i < TWINKLES; i++) {
            // The seeds are fixed, so star positions never change between frames.
            float angle = hash(i * 3 + 101) * (float) (Math.PI * 2);
            float dist = r * (0.42F + 0.4F * hash(i * 3 + 102));
            // per-star period detunes them so they rarely blink in unison
            double period = 520.0 + 140.0 * hash(i * 3 + 103);
            // narrow positive pulse: invisible for most of the period, then a quick bright blink
            float raw = (float) Math.sin(t / period + i * 1.7);
            float blink = raw <= 0F ? 0F : raw * raw * raw;
            // Dropping blinks under 0.02 (raw under about 0.27) skips stars that would be
            // invisible.
            if (blink < 0.02F) {
                continue;
            }
            float sz = r * 0.10F * (0.55F + 0.45F * blink);
            SpinsTex.star(g, cx + (float) Math.cos(angle) * dist, cy + (float) Math.sin(angle) * dist,
                    sz, SpinsTheme.withAlpha(0xFFFFFFFF, blink * 0.9F));
        }
        // This restores normal blending, which the sparks and stars needed to be additive. Without
        // it every later draw would stay additive.
        RenderSystem.defaultBlendFunc();

        // 5) the landing flash: glow + shockwave ring, eased-out
        if (t < FLASH_MS) {
            float phase = t / (float) FLASH_MS;
            float ease = 1F - (1F - phase) * (1F - phase);
            // At t = 210 ms the phase is 0.5, the ease is 0.75 and the fade is 0.25.
            float fade = (1F - phase) * (1F - phase);
            SpinsTex.glow(g, cx, cy, r * (0.3F + 0.75F * ease), SpinsTheme.withAlpha(core, fade * 0.95F));
            ring(g, cx, cy, r * (0.2F + 0.8F * ease), SpinsTheme.withAlpha(0xFFFFFFFF, (1F - phase) * 0.9F));
        }
    }

    /** Two light pixels racing around a premium card border (time-driven). */
    public static void pulseBorder(class_332 g, float x, float y, float w, float h, int argb, long now) {
        // sin(now/260) repeats about every 1.63 s.
        float beat = 0.5F + 0.5F * (float) Math.sin(now / 260.0);
        SpinsTex.RING_CARD.draw(g, x, y, w, h, SpinsTheme.withAlpha(argb, 0.55F + 0.35F * beat));
        int head = SpinsTheme.mix(0xFFFFFFFF, argb, 0.45F);
        float perimeter = 2F * (w + h);
        float lap = (now % LAP_MS) / (float) LAP_MS;
        for (int i = 0; i < 2; i++) {
            // Pixel 0 moves clockwise and pixel 1 moves counter-clockwise, starting half a
            // perimeter away. They cross at lap 0.25 and lap 0.75.
            float s = (i == 0 ? lap : 1F - lap);
            s = (s + i * 0.5F) % 1F;
            float px = perimeterX(x, y, w, h, s * perimeter);
            float py = perimeterY(x, y, w, h, s * perimeter);
            SpinsTex.glow(g, px, py, w * 0.20F, SpinsTheme.withAlpha(argb, 0.8F));
            SpinsTex.glow(g, px, py, w * 0.075F, SpinsTheme.withAlpha(head, 0.75F));
        }
    }

    /** The ring sprite scaled so its stroke lands at {@code radius} (the sprite's ring sits at 0.44). */
    private static void ring(class_332 g, float cx, float cy, float radius, int argb) {
        // The sprite's ring lies at 0.44 of the drawn size. For example, radius 22 gives a drawn
        // size of 50.
        float d = radius / 0.44F;
        SpinsTex.RING.drawCentered(g, cx, cy, d, d, argb);
    }

    /**
     * This draws the same ring additively, then restores the default blend so later layers draw
     * normally.
     */
    private static void ringGlow(class_332 g, float cx, float cy, float radius, int argb) {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        ring(g, cx, cy, radius, argb);
        RenderSystem.defaultBlendFunc();
    }

    /** A directional spark mote (the first {@code SHAPES} cell), rotated along travel. */
    private static void spark(class_332 g, float cx, float cy, float len, float angleRad, int argb) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(cx, cy, 0.0F);
        // the cell points up; rotate for travel direction (radian → degrees, art faces up)
        pose.method_22907(class_7833.field_40718.rotationDegrees((float) Math.toDegrees(angleRad) + 90F));
        // The cell is scaled so 0.84 of its height equals len, with the width at 40% of that. For
        // example, len 8 gives h ≈ 9.52 and w ≈ 3.81. It is drawn centred on the origin so the
        // rotation pivots on the spark.
        float w = len * 0.4F / 0.84F;
        float h = len / 0.84F;
        SpinsTex.SHAPES.cell(g, 0, -w / 2F, -h / 2F, w, h, argb);
        // This restores the pose so the translate and rotate don't carry over into later draws.
        pose.method_22909();
    }

    private static float breath(long t, double phase) {
        // t / BREATH_MS is in radians, so one full breath takes about 2π·440 ≈ 2.76 s.
        return 0.5F + 0.5F * (float) Math.sin(t / BREATH_MS + phase);
    }

    /** Cheap deterministic hash → [0, 1), so particle fields need no RNG state per frame. */
    private static float hash(int n) {
        // Int multiplication wraps on purpose, and negative inputs are fine.
        int k = n * 374761393 + 668265263;
        k = (k ^ (k >>> 13)) * 1274126177;
        k ^= (k >>> 16);
        // Keeping the low 24 bits and dividing by 2^24 gives at most 16777215/16777216, which is
        // always below 1.
        return (k & 0xFFFFFF) / 16777216F;
    }

    /**
     * This walks clockwise from the top-left corner. s must lie in [0, 2(w + h)].
     */
    private static float perimeterX(float x, float y, float w, float h, float s) {
        if (s < w) return x + s; // top →
        s -= w;
        if (s < h) return x + w; // right ↓
        s -= h;
        if (s < w) return x + w - s; // bottom ←
        return x; // left ↑
    }

    private static float perimeterY(float x, float y, float w, float h, float s) {
        if (s < w) return y;
        s -= w;
        if (s < h) return y + s;
        s -= h;
        if (s < w) return y + h;
        // The left edge climbs from y + h back to y, so the loop closes at s = perimeter.
        return y + h - (s - w);
    }
}

package com.ralverix.townextend.client.intro;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.ralverix.townextend.client.mixins.IntroGameRendererAccessor;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_5481;
import net.minecraft.class_9779;

/**
 * The scene FX: ops applied when a {@code fx} op is handed over, sampled each
 * frame, and drawn on top of the world.
 *
 * <p>The letterbox, color washes, vignette, flash, camera shake, eyelids and
 * blinks, the optional blur and sway, the title card and the caption with its
 * typewriter. Ops are latest-write-wins ({@link #apply}) and scalar ones ease
 * between values instead of snapping.
 *
 * <p>Text allows legacy {@code &} color codes - see {@link #color}.
 */
@Environment(EnvType.CLIENT)
public final class IntroFx {

    private IntroFx() {}

    // ─── The clock (swappable for tests) ─────────────────────────────────────

    /** Time source in seconds. */
    static DoubleSupplier clock = () -> System.nanoTime() / 1e9;

    static double now() {
        return clock.getAsDouble();
    }

    // ─── Op definition ───────────────────────────────────────────────────────

    /**
     * One FX op. A mutable POJO; each op fills only the fields it cares about.
     */
    @Environment(EnvType.CLIENT)
    public static final class FxDef {
        /** bars · fade · tint · flash · vignette · fov · shake · hud · title · caption · sound · eyes · blink · blur · sway · clear */
        public String type;
        public Double value;
        public Double time;
        /** Hex color, for fade, tint, flash, eyes and blink. */
        public String color;
        /** bars: are the bars shown? hud: is the HUD shown again? */
        public Boolean on;
        // title / caption text, or the sound id
        public String text;
        public String sub;
        // title timing
        public Double in;
        public Double stay;
        public Double out;
        // sound
        public Float volume;
        public Float pitch;
    }

    // ─── The easing engine (smoothstep transitions, snapshot sampling) ───────

    /** A scalar that eases: moves to {@code to} over {@code dur} seconds. */
    @Environment(EnvType.CLIENT)
    static final class Anim {
        double from, to, start, dur;

        double at(double now) {
            // A zero or negative duration returns the target before the start is checked, so a
            // value from set() holds even for times before the old start.
            if (dur <= 0 || now >= start + dur) return to;
            if (now <= start) return from;
            // Smoothstep starts and ends with zero slope. A quarter of the way in gives 0.15625,
            // halfway gives 0.5.
            return lerp(from, to, smoothstep((now - start) / dur));
        }

        /** Starts an animation from whatever it is at {@code now} (no snapping). */
        void go(double target, double seconds, double now) {
            // Sampled before overwriting, so a retarget mid-ease continues from the value now on
            // screen instead of jumping back to the old start.
            from = at(now);
            to = target;
            start = now;
            // A negative duration becomes 0, which is an instant set.
            dur = Math.max(0, seconds);
        }

        /** Sets without animating (up-front / clear). */
        void set(double v) {
            // The start is left as is; dur = 0 alone makes at() return v.
            to = v;
            from = v;
            dur = 0;
        }
    }

    // letterbox: the height fraction each bar eats
    static final Anim BARS = new Anim();
    // fade: color wash strength 0..1 (0 = showing, 1 = solid color)
    static final Anim FADE = new Anim();
    static int fadeColor = 0x000000;
    // tint: wash strength of a color
    static final Anim TINT = new Anim();
    static int tintColor = 0x000000;
    // vignette strength 0..1
    static final Anim VIGNETTE_S = new Anim();
    // FOV override in degrees; 0 = vanilla (smoothed, so no jolts)
    static final Anim FOV = new Anim();
    // flash: starts at this `now`; level decays afterwards
    static double flashStart = -10, flashDur = 0.5;
    static int flashColor = 0xFFFFFF;
    // camera shake
    static double shakeStart = -10, shakeDur = 0, shakePower = 0;
    // hide HUD until a "hud" op returns it
    static boolean hudHiddenFx = false;
    // eyes: 1 = fully closed, 0 = fully open
    static final Anim LIDS = new Anim();
    static int lidColor = 0x000000;
    // blink pulses layered over the base eye state
    static double blinkStart = -10, blinkTotal = 0.45;
    static int blinkCount = 1;
    // world blur 0..1 (turns into a no-op if the post effect fails)
    static final Anim BLUR = new Anim();
    // gentle head sway strength 0..5
    static final Anim SWAY = new Anim();
    // title card
    static String title, subtitle;
    static double titleStart = -10, titleIn, titleStay, titleOut;
    // caption with typewriter
    static String caption;
    static double captionStart = -10, captionDur, captionCps = 45;

    // ─── Helpers ─────────────────────────────────────────────────────────────

    static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    static double clamp01(double v) { return clamp(v, 0.0, 1.0); }
    static double smoothstep(double t) { t = clamp01(t); return t * t * (3 - 2 * t); }

    /** Two detuned sines: an irregular wobble in roughly -1..1. */
    static double wobble(double t, double seed) {
        // The weights add to 1, so the result never exceeds 1 in size. The 2.31 ratio keeps the
        // two sines from lining up often.
        return 0.6 * Math.sin(t + seed) + 0.4 * Math.sin(t * 2.31 + seed * 1.7);
    }

    /** Hex color to a 0xRRGGBB int, {@code def} as the fallback. */
    private static int rgb(String hex, int def) {
        // Alpha is forced on the fallback and stripped from the result, so only RGB survives.
        return IntroJson.color(hex, 0xFF000000 | def) & 0xFFFFFF;
    }

    // ─── API surface ─────────────────────────────────────────────────────────

    /** Resets everything (on "clear" and whenever the caller needs a clean slate). */
    public static void reset() {
        // Resets the fade, tint and flash colors and the blink count and length to nothing; only
        // the lid color returns to black.
        BARS.set(0);
        FADE.set(0);
        TINT.set(0);
        VIGNETTE_S.set(0);
        FOV.set(0);
        flashStart = -10;
        shakeStart = -10;
        hudHiddenFx = false;
        caption = null;
        title = subtitle = null;
        LIDS.set(0);
        BLUR.set(0);
        SWAY.set(0);
        blinkStart = -10;
        lidColor = 0;
    }

    /** Applies an op (latest-write-wins; eases from the current value). */
    public static void apply(FxDef f, Object settings) {
        if (f == null) return;
        double now = now();
        // Matching ignores case. A null or unknown type does nothing.
        String type = f.type == null ? "" : f.type.toLowerCase(Locale.ROOT);
        switch (type) {
            case "bars" -> {
                // A missing flag counts as on; only an explicit false removes the bars.
                boolean on = !Boolean.FALSE.equals(f.on);
                double size = f.value != null ? f.value : 0.11;
                double time = f.time != null ? f.time : 0.8;
                // Each bar is capped at 0.45 of the height, so both together leave at least a
                // tenth of the screen visible.
                BARS.go(on ? clamp(size, 0, 0.45) : 0, time, now);
            }
            case "fade" -> {
                // The color changes only when given; otherwise the last fade color is reused.
                if (f.color != null) fadeColor = rgb(f.color, 0x000000);
                FADE.go(clamp01(f.value != null ? f.value : 1), f.time != null ? f.time : 1, now);
            }
            case "tint" -> {
                if (f.color != null) tintColor = rgb(f.color, 0x000000);
                TINT.go(clamp01(f.value != null ? f.value : 0.4), f.time != null ? f.time : 1, now);
            }
            case "flash" -> {
                flashColor = rgb(f.color != null ? f.color : "ffffff", 0xFFFFFF);
                flashStart = now;
                // At least 0.05 s, so the rise and fall in render never divide by zero. Unlike
                // fade and tint, the color goes back to white when none is given.
                flashDur = f.time != null ? Math.max(0.05, f.time) : 0.6;
            }
            case "vignette" -> VIGNETTE_S.go(clamp01(f.value != null ? f.value : 0.6), f.time != null ? f.time : 1, now);
            // 0 means vanilla FOV, so a fov op with no value eases back to vanilla.
            case "fov" -> FOV.go(f.value != null ? clamp(f.value, 0, 170) : 0, f.time != null ? f.time : 1, now);
            case "shake" -> {
                shakeStart = now;
                shakePower = clamp(f.value != null ? f.value : 1, 0, 5);
                // At least 0.05 s, so the decay in shake() never divides by zero.
                shakeDur = f.time != null ? Math.max(0.05, f.time) : 0.8;
            }
            // Only an explicit true shows the HUD again. A missing or false flag hides it.
            case "hud" -> hudHiddenFx = !Boolean.TRUE.equals(f.on);
            case "title" -> {
                // A missing text becomes an empty title rather than null, so the timing still runs
                // and busy() stays true until it ends.
                title = f.text == null ? "" : color(f.text);
                subtitle = f.sub == null ? null : color(f.sub);
                titleStart = now;
                titleIn = f.in != null ? f.in : 0.5;
                titleStay = f.stay != null ? f.stay : 2.5;
                titleOut = f.out != null ? f.out : 0.8;
            }
            case "caption" -> {
                caption = f.text == null ? "" : color(f.text);
                captionStart = now;
                // The default is one second per 14 visible characters, with 2.5 s as the least. 70
                // characters give 5 s and 20 give 2.5 s. An explicit time is not floored.
                captionDur = f.time != null ? f.time : Math.max(2.5, visibleLength(caption) / 14.0);
                // Characters per second. Zero or negative falls back to 45.
                captionCps = f.value != null && f.value > 0 ? f.value : 45;
            }
            case "sound" -> playSound(f.text, f.volume != null ? f.volume : 1f, f.pitch != null ? f.pitch : 1f);
            case "eyes" -> {
                if (f.color != null) lidColor = rgb(f.color, 0x000000);
                // The value is how open the eyes are, stored inverted as closure. 0.25 eases the
                // lids to 0.75 closed, and the default 1 opens them fully.
                LIDS.go(1.0 - clamp01(f.value != null ? f.value : 1), f.time != null ? f.time : 1, now);
            }
            case "blink" -> {
                if (f.color != null) lidColor = rgb(f.color, 0x000000);
                // The count is rounded and at least 1, so 2.6 becomes 3.
                blinkCount = (int) Math.max(1, Math.round(f.value != null ? f.value : 1));
                // By default each blink takes 0.45 s, so 3 blinks take 1.35 s. An explicit time is
                // the whole run, at least 0.1 s, split evenly between blinks.
                blinkTotal = f.time != null ? Math.max(0.1, f.time) : blinkCount * 0.45;
                blinkStart = now;
            }
            case "blur" -> BLUR.go(clamp01(f.value != null ? f.value : 0.5), f.time != null ? f.time : 1, now);
            case "sway" -> SWAY.go(clamp(f.value != null ? f.value : 1, 0, 5), f.time != null ? f.time : 1, now);
            case "clear" -> reset();
            default -> {}
        }
    }

    /**
     * Fires a sound by id; returns the instance (null if the id doesn't parse or
     * the client isn't up).
     */
    static class_1109 playSound(String id, float volume, float pitch) {
        if (id == null) return null;
        class_2960 rl = class_2960.method_12829(id);
        class_310 mc = class_310.method_1551();
        if (rl == null || mc == null) return null;
        class_1109 s = class_1109.method_4757(class_3414.method_47908(rl), pitch, volume);
        mc.method_1483().method_4873(s);
        return s;
    }

    /** Legacy {@code &} codes → {@code §} codes that vanilla understands. */
    static String color(String s) {
        return s.replace('&', '§');
    }

    /** Is any FX still visible or animating? */
    public static boolean busy() {
        // Thresholds match the ones render and blurWorld draw at, so this stays true while
        // anything is on screen. FOV, sway and shake are not counted.
        double now = now();
        return hudHiddenFx
                || title != null
                || caption != null
                || BARS.at(now) > 0.0005
                || FADE.at(now) > 0.004
                || TINT.at(now) > 0.004
                || VIGNETTE_S.at(now) > 0.01
                || lids(now) > 0.002
                || BLUR.at(now) > 0.03
                || (now - flashStart) >= 0 && now - flashStart < flashDur;
    }

    /** Should the HUD be hidden right now. */
    public static boolean hideHud() {
        return hudHiddenFx;
    }

    // ─── Signals read by the camera side ─────────────────────────────────────

    /** FOV override in degrees, a snapshot of the easing: 0 = don't touch the FOV. */
    public static double fovOverride() {
        return FOV.at(now());
    }

    /**
     * Eye closure in 0..1 (snapshot): the multiplicative blend of the base state
     * ("eyes" op) with the blink currently layered on top ("blink" op).
     */
    public static double lids(double now) {
        double base = LIDS.at(now);
        double b = 0;
        double t = now - blinkStart;
        if (t >= 0 && t < blinkTotal) {
            // Each blink gets an equal slot. For 3 blinks over 1.35 s, slot = 0.45 s, and at t =
            // 0.6 s tau is 0.33, so the lids are nearly shut.
            double slot = blinkTotal / Math.max(1, blinkCount);
            double tau = (t % slot) / slot;
            // close for 35% of the slot, hold for 12%, reopen for 53%
            if (tau < 0.35) b = smoothstep(tau / 0.35);
            else if (tau < 0.47) b = 1.0;
            else b = 1.0 - smoothstep((tau - 0.47) / 0.53);
        }
        // A screen-style blend that stays within 0..1. Base 0.5 with blink 0.5 gives 0.75, and
        // either one at 1 gives fully closed.
        return 1.0 - (1.0 - base) * (1.0 - b);
    }

    /**
     * Gentle head sway in three channels driven by the "sway" op, or
     * {@code null} when off. Several unharmonious layers, so it doesn't tick
     * like a metronome.
     */
    public static double[] sway() {
        double now = now();
        double k = SWAY.at(now);
        // Callers must handle null, which means no sway this frame.
        if (k < 0.005) return null;
        return new double[] {
                k * 2.4 * Math.sin(now * 0.83 + 0.4) + k * 0.8 * Math.sin(now * 1.91 + 2.2),
                k * 1.5 * Math.sin(now * 1.17 + 1.3),
                k * 3.2 * Math.sin(now * 0.61 + 2.7) + k * 0.9 * Math.sin(now * 1.43)
        };
    }

    /**
     * Camera shake offsets in three channels, decaying quadratically over the
     * shake's duration, or {@code null} when no shake is running.
     */
    public static double[] shake() {
        double now = now();
        double t = now - shakeStart;
        // Null before the start, after the end, or at zero power. Exactly at the end, k is 0 and
        // every offset is 0.
        if (t < 0 || t > shakeDur || shakePower <= 0) return null;
        double k = 1.0 - t / shakeDur;
        // Quadratic decay: halfway through, the amplitude is a quarter of the power.
        double a = shakePower * k * k;
        double s = now * 18.0;
        return new double[] {
                a * 2.2 * wobble(s, 1.1),
                a * 1.6 * wobble(s * 1.13, 4.2),
                a * 1.4 * wobble(s * 0.87, 7.7)
        };
    }

    /**
     * Only ever set to true, and never cleared in this class, not even by reset().
     */
    private static boolean blurBroken;

    /**
     * Runs the game renderer's blur post effect over the world, driven by the
     * "blur" op and partly by closed eyes. If the effect throws once, blur is
     * switched off for good and the scene goes on without it.
     */
    public static void blurWorld(class_9779 dt) {
        if (blurBroken) return;
        double now = now();
        // Closed eyes add blur on their own: fully shut lids give at least 0.35.
        double b = Math.max(BLUR.at(now), 0.35 * lids(now));
        if (b < 0.03) return;
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1773 == null) return;
            class_279 chain = ((IntroGameRendererAccessor) mc.field_1773).townextend$blurEffect();
            if (chain == null) return;
            // The radius scales with strength: 0.5 gives 5.
            chain.method_57799("Radius", (float) (clamp01(b) * 10.0));
            chain.method_1258(dt.method_60637(false));
            mc.method_1522().method_1235(false);
        } catch (Throwable t) {
            blurBroken = true;
            IntroScene.LOG.warn("[Intro] blur: {} (the scene goes on without it)", t.toString());
        }
    }

    /**
     * The overlay: vignette, tint, lids, letterbox, fade, title, caption and
     * flash, in that order.
     */
    public static void render(class_332 g, class_9779 dt) {
        double now = now();
        int w = g.method_51421();
        int h = g.method_51443();
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;

        // Vignette - before everything else, darkens the corners
        double vig = VIGNETTE_S.at(now);
        if (vig > 0.01) vignette(g, w, h, (float) vig);

        // Color tint
        double tintA = TINT.at(now);
        if (tintA > 0.004) g.method_25294(0, 0, w, h, argb(tintA, tintColor));

        // Eyes: after the tint and BEFORE the fade/flash, so a fade still
        // floods over the lids and a flash still whites you out.
        double lid = lids(now);
        if (lid > 0.002) drawLids(g, w, h, lid);

        // Letterbox (solid black, below the fade)
        double bars = BARS.at(now);
        int barH = 0;
        if (bars > 0.0005) {
            // Ceil gives any nonzero fraction at least one pixel. At h = 480 and 0.11 that is
            // 52.8, so 53.
            barH = (int) Math.ceil(h * bars);
            g.method_25294(0, 0, w, barH, 0xFF000000);
            g.method_25294(0, h - barH, w, h, 0xFF000000);
        }

        // Fade (color with alpha over everything so far, including the bars)
        double fade = FADE.at(now);
        if (fade > 0.004) g.method_25294(0, 0, w, h, argb(fade, fadeColor));

        drawTitle(g, font, w, h, now);
        // The bar height is passed so the caption sits above the bottom bar.
        drawCaption(g, font, w, h, now, barH);

        // Flash on top of everything: a fast rise, a long fall.
        double ft = now - flashStart;
        if (ft >= 0 && ft < flashDur) {
            // Reaches its peak after 15% of the time, then falls linearly. At 0.6 s it peaks at
            // 0.09 s.
            double rise = flashDur * 0.15;
            double a = ft < rise ? ft / rise : 1.0 - (ft - rise) / (flashDur * 0.85);
            g.method_25294(0, 0, w, h, argb(clamp01(a), flashColor));
        }
    }

    /**
     * Two eye-shaped lids: solid lid color outside an ellipse that shrinks as the
     * eyes close, with a soft gradient edge along the curve.
     */
    private static void drawLids(class_332 g, int w, int h, double closed) {
        int col = 0xFF000000 | lidColor;
        double open = 1.0 - clamp01(closed);
        // Nearly shut lids get one solid fill instead of the column loop.
        if (open < 0.004) {
            g.method_25294(0, 0, w, h, col);
            return;
        }
        // the color's bleed: the screen also tints while your eyes close
        g.method_25294(0, 0, w, h, argb(0.35 * closed * closed, lidColor));
        // ellipse half-axes of the open area
        double a = w * (0.62 + 0.18 * open), b = h * 0.8 * Math.pow(open, 0.85);
        double soft = Math.max(3, h * 0.06);
        double cx = w / 2.0, cy = h / 2.0;
        // drawn in quarter-pixel units, column by column, so the curved edges stay smooth
        int cols = 160, clear = lidColor & 0xFFFFFF;
        var pose = g.method_51448();
        pose.method_22903();
        // From here every coordinate is in quarter pixels, so screen values are multiplied by 4.
        pose.method_22905(0.25f, 0.25f, 1f);
        for (int i = 0; i < cols; i++) {
            int x0 = (int) Math.floor(w * 4.0 * i / cols);
            int x1 = (int) Math.ceil(w * 4.0 * (i + 1) / cols);
            // The midpoint of x0 and x1 is (x0+x1)/2 in quarter pixels; dividing by 4 again gives
            // /8.
            double xc = (x0 + x1) / 8.0; // back to screen px
            double dx = (xc - cx) / a;
            // Columns outside the ellipse are covered from top to bottom.
            if (Math.abs(dx) >= 1) {
                g.method_25294(x0, 0, x1, h * 4, col);
                continue;
            }
            double e = b * Math.sqrt(1 - dx * dx);
            int top0 = (int) Math.round((cy - e - soft / 2) * 4),
                    top1 = (int) Math.round((cy - e + soft / 2) * 4),
                    bot0 = (int) Math.round((cy + e - soft / 2) * 4),
                    bot1 = (int) Math.round((cy + e + soft / 2) * 4);
            if (top0 > 0) g.method_25294(x0, 0, x1, top0, col);
            if (top1 > Math.max(0, top0)) g.method_25296(x0, Math.max(0, top0), x1, top1, col, clear);
            // Bottom edge band, clipped to the screen height.
            if (bot1 > bot0 && bot0 < h * 4) g.method_25296(x0, bot0, x1, Math.min(h * 4, bot1), clear, col);
            if (bot1 < h * 4) g.method_25294(x0, bot1, x1, h * 4, col);
        }
        // Must pair with the push above, or the quarter scale leaks into later drawing.
        pose.method_22909();
    }

    /** ARGB value of the current "fade" wash ({@code 0} if it isn't visible). */
    public static int fadeArgb() {
        double fade = FADE.at(now());
        return fade > 0.004 ? argb(fade, fadeColor) : 0;
    }

    private static int argb(double alpha, int rgb) {
        // Rounded into 0..255: 0.45 gives 115. Any alpha bits in rgb are dropped.
        int a = (int) Math.round(clamp01(alpha) * 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * The classic vignette texture ({@code textures/misc/vignette.png}),
     * multiplied over the screen.
     */
    private static final class_2960 VIGNETTE = class_2960.method_60656("textures/misc/vignette.png");

    private static void vignette(class_332 g, int w, int h, float strength) {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The source adds nothing and the screen color is multiplied by one minus the source
        // color, so brighter texels darken more.
        RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE_MINUS_SRC_COLOR,
                GlStateManager.class_4535.ONE, GlStateManager.class_4534.ZERO);
        g.method_51422(strength, strength, strength, 1f);
        g.method_25291(VIGNETTE, 0, 0, -90, 0f, 0f, w, h, w, h);
        g.method_51422(1f, 1f, 1f, 1f);
        // Puts back default blend and depth state, not whatever was set before the call.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    // ─── Title card ──────────────────────────────────────────────────────────

    private static void drawTitle(class_332 g, class_327 font, int w, int h, double now) {
        if (title == null) return;
        double t = now - titleStart;
        // The defaults add up to 0.5 + 2.5 + 0.8 = 3.8 s.
        double total = titleIn + titleStay + titleOut;
        if (t < 0) return;
        // Clearing the title also ends its share of busy().
        if (t > total) {
            title = subtitle = null;
            return;
        }
        // The 0.001 floors stop a zero fade-in or fade-out from dividing by zero.
        double a = t < titleIn
                ? t / Math.max(0.001, titleIn)
                : t > titleIn + titleStay
                        ? 1.0 - (t - titleIn - titleStay) / Math.max(0.001, titleOut)
                        : 1;
        a = clamp01(a);
        if (a < 0.02) return;
        // Scale for the width (capped so long titles fit) + a gentle zoom
        // right after arriving: it lands and settles.
        float big = Math.max(1.5f, Math.min(4f, w / 180f));
        // Starts 6% larger and settles to 1 over titleIn + 0.4 s (at least 0.2 s), which is 0.9 s
        // by default.
        float grow = (float) (1.0 + 0.06 * (1.0 - smoothstep(t / Math.max(0.2, titleIn + 0.4))));
        // Shrinks the scale so the zoomed title fits within w - 24. The floor of 1 avoids dividing
        // by zero on an empty title.
        big = Math.min(big, (w - 24f) / Math.max(1, font.method_1727(title)) / grow);
        drawCentered(g, font, title, w / 2f, h * 0.38f, big * grow, a, true);
        if (subtitle != null && !subtitle.isEmpty())
            drawCentered(g, font, subtitle, w / 2f, h * 0.38f + 9 * big * grow + 6, Math.max(1f, big * 0.45f), a, true);
    }

    // ─── Caption ─────────────────────────────────────────────────────────────

    private static void drawCaption(class_332 g, class_327 font, int w, int h, double now, int barH) {
        if (caption == null) return;
        double t = now - captionStart;
        if (t < 0) return;
        if (t > captionDur) {
            caption = null;
            return;
        }
        // Fades in over 0.25 s and out over the last 0.35 s. Captions shorter than 0.6 s never
        // reach full opacity.
        double a = clamp01(Math.min(t / 0.25, (captionDur - t) / 0.35));
        if (a < 0.02) return;

        // At 45 cps, 45 characters show after one second.
        int printed = (int) Math.floor(t * captionCps);
        String shown = typewriter(caption, printed);

        // Full and revealed text wrap at the same width; the box is sized for the full caption
        float scale = Math.max(1f, Math.min(1.6f, w / 420f));
        // Measured in unscaled units, at least 40.
        int wrap = Math.max(40, (int) ((w - 32) / scale));
        List<class_5481> fullLines = font.method_1728(class_2561.method_43470(caption), wrap);
        List<class_5481> shownLines = font.method_1728(class_2561.method_43470(shown), wrap);

        int textW = (int) (fullLines.stream().mapToInt(font::method_30880).max().orElse(0) * scale);
        float textH = Math.max(1, fullLines.size()) * (9 + 2) * scale;
        // At least the bar height, so the caption clears the bottom bar; otherwise 8% of the
        // height.
        int margin = Math.max(barH, (int) (h * 0.08));
        float y = h - margin - textH - 10;
        // Backdrop: translucent box
        int pad = 6;
        g.method_25294(
                (int) (w / 2f - textW / 2f) - pad,
                (int) y - 4,
                (int) (w / 2f + textW / 2f) + pad,
                (int) (y + textH) + 4,
                argb(0.45 * a, 0x000000));
        var pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(w / 2f, y, 0f);
        pose.method_22905(scale, scale, 1f);
        for (int li = 0; li < shownLines.size(); li++) {
            class_5481 line = shownLines.get(li);
            g.method_51430(font, line, -font.method_30880(line) / 2, li * (9 + 2), argb(a, 0xFFFFFF), true);
        }
        pose.method_22909();
    }

    /**
     * Reveals the first {@code n} VISIBLE characters of {@code s} (not counting
     * color codes); color codes are kept so the color doesn't flip mid-reveal.
     */
    static String typewriter(String s, int n) {
        StringBuilder out = new StringBuilder();
        int visible = 0;
        for (int i = 0; i < s.length(); ) {
            char ch = s.charAt(i);
            // A trailing lone § counts as visible text. Codes right after the last revealed
            // character are kept too, so n = 0 still keeps leading codes.
            if (ch == '§' && i + 1 < s.length()) {
                out.append(ch).append(s.charAt(i + 1));
                i += 2;
                continue;
            }
            if (visible >= n) break;
            out.append(ch);
            visible++;
            i++;
        }
        return out.toString();
    }

    /** Visible length (ignoring §code pairs), matching {@link #typewriter}. */
    static int visibleLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ) {
            // Pairs codes the same way as typewriter, so revealing this many characters shows the
            // whole string.
            if (s.charAt(i) == '§' && i + 1 < s.length()) {
                i += 2;
            } else {
                n++;
                i++;
            }
        }
        return n;
    }

    /**
     * Draws text centered at {@code cx} with a scale and a fade; the base color
     * is white.
     */
    static void drawCentered(
            class_332 g, class_327 font, String text, float cx, float y, float scale, double alpha, boolean shadow) {
        int a = (int) Math.round(clamp01(alpha) * 255);
        // Nearly transparent text is skipped.
        if (a < 5) return;
        var pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(cx, y, 0f);
        pose.method_22905(scale, scale, 1f);
        int w = font.method_1727(text);
        g.method_51433(font, text, -w / 2, 0, (a << 24) | 0xFFFFFF, shadow);
        pose.method_22909();
    }
}

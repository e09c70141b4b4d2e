package com.ralverix.townextend.client.intro;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9779;

/**
 * THE LOOK - a client post-process chain driven during the intro flight: warmth,
 * glow, speed, storm and vignette strengths, each 0..1. If the chain fails once,
 * it is dropped for good and the flight goes on without it.
 */
@Environment(EnvType.CLIENT)
public final class IntroLook {

    private IntroLook() {}

    private static final class_2960 CHAIN = class_2960.method_60655("townextend", "shaders/post/intro_look.json");

    private static class_279 chain;
    private static boolean broken;
    /**
     * -1 forces a resize on the first processed frame.
     */
    private static int width = -1, height = -1;

    private static double warm, glow, speed, storm, vignette;
    private static boolean on;

    /** Drive one frame's look. */
    static void set(double warmth, double glowing, double speeding, double storming, double corners) {
        warm = IntroShowMath.clamp(warmth, 0, 1);
        glow = IntroShowMath.clamp(glowing, 0, 1);
        speed = IntroShowMath.clamp(speeding, 0, 1);
        storm = IntroShowMath.clamp(storming, 0, 1);
        vignette = IntroShowMath.clamp(corners, 0, 1);
        on = true;
    }

    /** Stop driving; all strengths go back to zero and the look switches off. */
    static void release() {
        on = false;
        // Zeroing the strengths keeps active() false until the next set().
        vignette = storm = speed = glow = warm = 0;
    }

    /** Has the look failed? Latched once set. */
    static boolean broken() {
        return broken;
    }

    /** Is there anything worth rendering? */
    public static boolean active() {
        // The five strengths are summed, so several faint ones can still pass 0.01.
        return on && !broken && (warm + glow + speed + storm + vignette) > 0.01;
    }

    /**
     * Posts the world frame through the look. The chain is created lazily and
     * resized to the window; afterwards the main target is bound again.
     */
    public static void process(class_9779 dt) {
        if (!active()) return;
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1687 == null) return;
            int w = mc.method_22683().method_4489(), h = mc.method_22683().method_4506();
            // A zero-sized frame is skipped before the chain is created or resized.
            if (w <= 0 || h <= 0) return;
            if (chain == null) {
                chain = new class_279(mc.method_1531(), mc.method_1478(), mc.method_1522(), CHAIN);
                // A new chain has no size yet, so the sizes are reset to force the resize below.
                width = height = -1;
            }
            if (w != width || h != height) {
                chain.method_1259(w, h);
                width = w;
                height = h;
            }
            chain.method_57799("Warm", (float) warm);
            chain.method_57799("Glow", (float) glow);
            chain.method_57799("Speed", (float) speed);
            chain.method_57799("Storm", (float) storm);
            chain.method_57799("Vignette", (float) vignette);
            chain.method_1258(dt.method_60637(false));
            mc.method_1522().method_1235(false);
        } catch (Throwable t) {
            // Latched: release() does not clear it, so the look stays off from then on.
            broken = true;
            IntroScene.LOG.warn("[Intro] look: {} (the flight goes on without its shader)", t.toString());
            // Close errors are swallowed so cleanup cannot throw out of the handler.
            try { if (chain != null) chain.close(); } catch (Throwable ignored) {}
            chain = null;
            // Rebinds the main target even after a failure, in its own guard.
            try { class_310.method_1551().method_1522().method_1235(false); } catch (Throwable ignored) {}
        }
    }
}

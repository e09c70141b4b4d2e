package com.ralverix.townextend.client.intro;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Procedural sprites for the intro's sparkle effects. Every image is pure white with the same
 * value in the alpha and colour channels, computed from fixed math (and, for the glitter, a seed),
 * so the same arguments always give the same pixels.
 */
@Environment(EnvType.CLIENT)
final class IntroShineArt {

    private IntroShineArt() {}

    /**
     * A looping set of frames of twinkling glints on a wrapping square tile, plus a sprinkle of
     * faint one-frame grain.
     */
    static int[][] glitter(int n, int frames, long seed) {
        // Light accumulates by max, so overlapping glints never clip flat against the ceiling.
        double[][] img = new double[frames][n * n];
        Random r = new Random(seed);
        // About one glint per 105 pixels, e.g. a 64-pixel tile gets 4096 / 105 = 39; tiles under
        // 11 pixels wide get none.
        int spots = n * n / 105;
        for (int i = 0; i < spots; i++) {
            int cx = r.nextInt(n), cy = r.nextInt(n);
            double phase = r.nextDouble() * frames;
            double width = 1.7 + r.nextDouble() * 1.3; // frames the twinkle lives for
            double peak = 0.62 + 0.38 * r.nextDouble();

            // About a quarter get a wide cross, four in ten a small one, the rest stay pinpoints.
            double kind = r.nextDouble();
            int arms = kind < 0.26 ? 2 : kind < 0.68 ? 1 : 0;

            for (int f = 0; f < frames; f++) {
                // Distance to the twinkle's peak, wrapping around the loop.
                double d = Math.abs(f - phase);
                // Takes the shorter way round the loop so a twinkle near the last frame carries on
                // into the first, e.g. 24 frames, phase 23.5, frame 0 gives d = 0.5.
                d = Math.min(d, frames - d);
                // Mask falls to zero width frames from the peak, so each glint is lit for fewer
                // than 2 * width frames, never more than six.
                double mask = 1.0 - d / width;
                if (mask <= 0) continue;

                // The 0.8 power lifts the centre above a straight fade: mask 0.5 gives about 0.57
                // of peak.
                put(img[f], n, cx, cy, peak * Math.pow(mask, 0.8));
                // Arms show only near the twinkle's peak, and the longer arms only closer still.
                if (arms >= 1 && mask > 0.30) {
                    double a = peak * mask * mask * 0.5;
                    put(img[f], n, cx + 1, cy, a);
                    put(img[f], n, cx - 1, cy, a);
                    put(img[f], n, cx, cy + 1, a);
                    put(img[f], n, cx, cy - 1, a);
                }
                if (arms >= 2 && mask > 0.55) {
                    double a = peak * mask * mask * mask * 0.20;
                    put(img[f], n, cx + 2, cy, a);
                    put(img[f], n, cx - 2, cy, a);
                    put(img[f], n, cx, cy + 2, a);
                    put(img[f], n, cx, cy - 2, a);
                }
            }
        }

        // The faintest grain: a lone dot lit for one frame, with a fainter echo on the next.
        int grains = n * n / 40;
        for (int i = 0; i < grains; i++) {
            int cx = r.nextInt(n), cy = r.nextInt(n), f = r.nextInt(frames);
            double a = 0.16 + 0.16 * r.nextDouble();
            put(img[f], n, cx, cy, a);
            // The echo on the last frame wraps to the first, keeping the loop seamless.
            put(img[(f + 1) % frames], n, cx, cy, a * 0.55);
        }

        int[][] out = new int[frames][n * n];
        for (int f = 0; f < frames; f++)
            for (int i = 0; i < out[f].length; i++) out[f][i] = white(img[f][i]);
        return out;
    }

    private static void put(double[] img, int n, int x, int y, double a) {
        // Coordinates wrap around the tile.
        int i = Math.floorMod(y, n) * n + Math.floorMod(x, n);
        if (a > img[i]) img[i] = a;
    }

    /** A soft round glow, brightest in the centre and gone at the edge. */
    static int[] glow(int n) {
        int[] out = new int[n * n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                // Pixel centres mapped to -1..1, e.g. n = 4 puts x = 0 at -0.75.
                double u = (x + 0.5) / n * 2 - 1, v = (y + 0.5) / n * 2 - 1;
                double k = Math.max(0, 1 - Math.sqrt(u * u + v * v));
                out[y * n + x] = white(k * k);
            }
        return out;
    }

    /** A four-pointed star: a soft cross, a faint diagonal cross, a small hot core and a halo. */
    static int[] star(int n) {
        int[] out = new int[n * n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                double u = (x + 0.5) / n * 2 - 1, v = (y + 0.5) / n * 2 - 1;
                double r = Math.sqrt(u * u + v * v);
                // Each arm is sharp across its width (exp(-26 * 0.1) is about 0.074) and tapers
                // along its length to zero at the edge.
                double arm = Math.max(Math.exp(-Math.abs(u) * 26) * Math.pow(Math.max(0, 1 - Math.abs(v)), 1.6),
                        Math.exp(-Math.abs(v) * 26) * Math.pow(Math.max(0, 1 - Math.abs(u)), 1.6));
                double diag = 0.38 * Math.max(Math.exp(-Math.abs(u - v) * 30), Math.exp(-Math.abs(u + v) * 30))
                        * Math.max(0, 1 - r * 2.3);
                double core = Math.exp(-r * r * 34);
                double halo = 0.16 * Math.pow(Math.max(0, 1 - r), 2);
                out[y * n + x] = white(Math.min(1, arm * 1.15 + diag + core + halo));
            }
        return out;
    }

    /**
     * A thin bright ring with a faint glow inside it, faded out before the sprite's edge.
     */
    static int[] ring(int n) {
        int[] out = new int[n * n];
        for (int py = 0; py < n; py++)
            for (int px = 0; px < n; px++) {
                double u = (px + 0.5) / n * 2 - 1, v = (py + 0.5) / n * 2 - 1;
                double r = Math.sqrt(u * u + v * v);
                // The rim sits at radius 0.78; 0.055 further out or in, it is down to e^-1, about
                // 0.37.
                double d = (r - 0.78) / 0.055;
                double line = Math.exp(-d * d);
                double inner = r < 0.78 ? 0.16 * Math.pow(r / 0.78, 3) : 0; // faint fill inside the rim
                // Full strength up to r = 0.92 and zero from 0.98, so the edges and corners stay
                // empty.
                double cut = Math.max(0, Math.min(1, (0.98 - r) / 0.06)); // fades to nothing before the edge
                out[py * n + px] = white(Math.min(1, line + inner) * cut);
            }
        return out;
    }

    /**
     * A streak: brightest down the middle across x and fading to both sides, the same all along y.
     */
    static int[] trail(int w, int h) {
        int[] out = new int[w * h];
        for (int py = 0; py < h; py++)
            for (int px = 0; px < w; px++) {
                double u = Math.abs((px + 0.5) / w * 2 - 1);
                // Half way to the side, u = 0.5, gives 0.5^2.2, about 0.22.
                out[py * w + px] = white(Math.pow(Math.max(0, 1 - u), 2.2));
            }
        return out;
    }

    private static int white(double a) {
        // Clamped to 0..1 and rounded, then one byte copied into all four channels, e.g. 0.5 gives
        // 128 and 0x80808080.
        int v = (int) Math.round(255 * Math.max(0, Math.min(1, a)));
        return v << 24 | (v << 16) | (v << 8) | v;
    }
}

package com.ralverix.townextend.client.spins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Low-level drawing kit for the spins UI: textures are tiled from the UI sheets, and depth is
 * faked with layered panels, vignettes, shadows and soft glows.
 */
@Environment(EnvType.CLIENT)
public final class SpinsChrome {
    private SpinsChrome() {}

    // UI tile cells (SpinsTex.TILES grid).
    public static final int T_PANEL = 0, T_WELL = 1, T_STONE = 2, T_PANEL_DARK = 3;
    // Wood cells.
    public static final int W_POST = 0, W_BEAM = 1;

    /** Deco piece indices into {@link #DECO}. */
    public static final int D_FLAME_A = 0, D_FLAME_B = 1, D_STICK = 2, D_SLAB = 3, D_POST = 4,
            D_BLOCK = 5, D_IVY = 6, D_BERRIES = 7, D_CHAIN = 8, D_LANTERN = 9, D_BEAM = 10;
    // Deco atlas rects as {u, v, w, h}.
    private static final int[][] DECO = {
            {0, 0, 10, 14}, {10, 0, 10, 14}, {20, 0, 3, 12}, {23, 0, 10, 4}, {33, 0, 7, 20},
            {40, 0, 16, 14}, {56, 0, 16, 20}, {72, 0, 16, 16}, {88, 0, 6, 11}, {0, 20, 6, 15}, {6, 20, 16, 8}};

    // Bits cells.
    public static final int B_BULB_OFF = 0, B_BULB_ON = 1, B_ARROW_L = 2, B_ARROW_R = 3,
            B_CROSS = 4, B_PLUS = 5, B_SPARK = 6, B_PLAY = 7;

    /** One art pixel in UI units for the UI tiles. */
    public static final float PX = 1f;
    /** UI units per art pixel for the wood tiles (24 px cell). */
    public static final float WOOD_PX = 1.5f;

    private static final int GREEN_LIFT = 0xFF3A8E47;
    private static final int GREEN_GLOW = 0xFF6FD07E;
    private static final int LAMP = 0xFFFFE3A6;

    /** Width of the wood frame border. */
    public static final float FRAME = 9.0f;

    /** Blit ONE deco piece at its native size (art px = UI px). */
    public static void piece(class_332 g, int id, float x, float y) {
        int[] r = DECO[id];
        SpinsTex.DECO.part(g, r[0], r[1], r[2], r[3], x, y, r[2], r[3], -1);
    }

    public static float pieceW(int id) { return DECO[id][2]; }
    public static float pieceH(int id) { return DECO[id][3]; }

    /** Repeat a deco piece downward to fill a vertical span; the last copy is cropped. */
    private static void stackDown(class_332 g, int id, float x, float y, float h) {
        int[] r = DECO[id];
        for (float ty = 0; ty < h; ty += r[3]) {
            // The crop is rounded. Once the remainder rounds to 0, the loop stops instead of
            // drawing an empty piece.
            int th = Math.min(r[3], Math.round(h - ty));
            if (th <= 0) break;
            SpinsTex.DECO.part(g, r[0], r[1], r[2], th, x, y + ty, r[2], th, -1);
        }
    }

    /** Repeat a deco piece rightward to fill a horizontal span; the last copy is cropped. */
    private static void stackRight(class_332 g, int id, float x, float y, float w) {
        int[] r = DECO[id];
        for (float tx = 0; tx < w; tx += r[2]) {
            int tw = Math.min(r[2], Math.round(w - tx));
            if (tw <= 0) break;
            SpinsTex.DECO.part(g, r[0], r[1], tw, r[3], x + tx, y, tw, r[3], -1);
        }
    }

    /** Tile a wood cell over a rect in 24 px steps. */
    public static void wood(class_332 g, int cell, float x, float y, float w, float h) {
        if (w <= 0 || h <= 0) return;
        final float t = 24f;
        for (float ty = 0; ty < h; ty += t) {
            float th = Math.min(t, h - ty);
            for (float tx = 0; tx < w; tx += t) {
                float tw = Math.min(t, w - tx);
                // The source size is the destination divided by 1.5, so a full 24-unit tile
                // samples 16 art pixels.
                SpinsTex.WOOD.cellPart(g, cell, x + tx, y + ty, tw, th, tw / WOOD_PX, th / WOOD_PX, -1);
            }
        }
    }

    /**
     * Tile a cell from SpinsTex.TILES over a rect at 1:1 in 32 px steps; partial tiles at the
     * right and bottom edges are cropped, never stretched.
     */
    public static void tile(class_332 g, int cell, float x, float y, float w, float h) {
        if (w <= 0 || h <= 0) return;
        final float t = 32f;
        for (float ty = 0; ty < h; ty += t) {
            float th = Math.min(t, h - ty);
            for (float tx = 0; tx < w; tx += t) {
                float tw = Math.min(t, w - tx);
                // PX is 1, so the source and destination sizes match, and edge tiles are cropped
                // rather than stretched.
                SpinsTex.TILES.cellPart(g, cell, x + tx, y + ty, tw, th, tw / PX, th / PX, -1);
            }
        }
    }

    /** A tiled box with a dark outline and an optional light/dark bevel. */
    public static void box(class_332 g, int cell, float x, float y, float w, float h, boolean bevel) {
        tile(g, cell, x, y, w, h);
        outline(g, x, y, w, h, 0xFF140C05);
        if (bevel) {
            line(g, x + 1, y + 1, w - 2, 1, 0xFF9A7044);
            line(g, x + 1, y + 1, 1, h - 2, 0xFF9A7044);
            line(g, x + 1, y + h - 2, w - 2, 1, 0xFF3A2817);
            line(g, x + w - 2, y + 1, 1, h - 2, 0xFF3A2817);
        }
    }

    /** A sunken content area. */
    public static void well(class_332 g, float x, float y, float w, float h) {
        tile(g, T_WELL, x, y, w, h);
        outline(g, x, y, w, h, 0xFF140C05);
    }

    public static void outline(class_332 g, float x, float y, float w, float h, int argb) {
        line(g, x, y, w, 1, argb);
        line(g, x, y + h - 1, w, 1, argb);
        line(g, x, y, 1, h, argb);
        line(g, x + w - 1, y, 1, h, argb);
    }

    public static void outline(class_332 g, float x, float y, float w, float h, int argb, int grosor) {
        // Each ring is inset by 1 px. Once w - 2i or h - 2i reaches zero, line() draws nothing.
        for (int i = 0; i < grosor; i++) outline(g, x + i, y + i, w - i * 2, h - i * 2, argb);
    }

    // ---------- crisp-pixel primitives: every rect snaps to the 1 px grid ----------

    /** Crisp rect: edges are rounded to whole pixels; empty results draw nothing. */
    public static void line(class_332 g, float x, float y, float w, float h, int argb) {
        // Both edges are rounded, not the size, so rects that touch in float space still share an
        // edge after snapping. For example, x = 0.4 and w = 1.2 give pixels 0 to 2.
        int x0 = Math.round(x), y0 = Math.round(y);
        int x1 = Math.round(x + w), y1 = Math.round(y + h);
        if (x1 > x0 && y1 > y0) g.method_25294(x0, y0, x1, y1, argb);
    }

    @Environment(EnvType.CLIENT)
    public enum Style {
        WOOD,
        GREEN,
        GOLD,
        DARK
    }

    /** Button with a plain hover flag and no press state. */
    public static void button(class_332 g, Style style, boolean hover, boolean enabled, float x, float y, float w,
            float h) {
        button(g, style, hover ? 1f : 0f, 0f, enabled, x, y, w, h);
    }

    /** Button with animated hover and press amounts (0..1); disabled buttons ignore both. */
    public static void button(class_332 g, Style style, float hover, float press, boolean enabled, float x, float y,
            float w, float h) {
        // A disabled button clamps hover and press to zero, so none of the hover or press effects
        // below are drawn.
        float hv = enabled ? SpinsTheme.clamp01(hover) : 0f;
        float pr = enabled ? SpinsTheme.clamp01(press) : 0f;
        switch (style) {
            case GREEN:
                line(g, x, y, w, h, enabled ? SpinsTheme.mix(0xFF2F7A3A, GREEN_LIFT, hv) : 0xFF2A3A2C);
                line(g, x + 1, y + 1, w - 2, h / 2 - 1,
                        enabled ? SpinsTheme.mix(0xFF48A358, GREEN_GLOW, 0.55f * hv) : 0xFF2A3A2C);
                break;
            case GOLD:
                line(g, x, y, w, h, SpinsTheme.mix(0xFFB8862F, 0xFFE3B341, 0.35f * hv));
                line(g, x + 1, y + 1, w - 2, h / 2 - 1, SpinsTheme.mix(0xFFE3B341, 0xFFF5D67B, 0.6f * hv));
                break;
            case DARK:
                tile(g, T_PANEL_DARK, x, y, w, h);
                break;
            default:
                wood(g, W_BEAM, x, y, w, h);
                break;
        }
        outline(g, x, y, w, h, 0xFF140C05);
        if (!enabled) {
            line(g, x + 1, y + 1, w - 2, h - 2, 0x66120A04);
            return;
        }
        // GREEN already tints its fill with hover, so it skips the lamp gradient.
        if (hv > 0.01f && style != Style.GREEN) {
            vgrad(g, x + 1, y + 1, w - 2, h - 2, SpinsTheme.withAlpha(LAMP, 0.2f * hv),
                    SpinsTheme.withAlpha(LAMP, 0.02f * hv));
        }
        if (pr > 0.01f) {
            line(g, x + 1, y + 1, w - 2, h - 2, SpinsTheme.withAlpha(0xFF000000, 0.28f * pr));
        }
        int hi = SpinsTheme.mix(0xFF9A7044, 0xFFF5D67B, hv);
        int lo = 0xFF3A2817;
        // A pressed button swaps its bevel so it reads as sunken.
        if (pr > 0.5f) {
            int swap = hi;
            hi = lo;
            lo = swap;
        }
        line(g, x + 1, y + 1, w - 2, 1, hi);
        line(g, x + 1, y + 1, 1, h - 2, hi);
        line(g, x + 1, y + h - 2, w - 2, 1, lo);
        line(g, x + w - 2, y + 1, 1, h - 2, lo);
        if (hv > 0.01f) {
            // The hover outline sits 1 px outside the button's rect, so it draws over whatever is
            // next to it.
            outline(g, x - 1, y - 1, w + 2, h + 2, SpinsTheme.withAlpha(0xFFE3B341, 0.85f * hv));
        }
        if (style == Style.WOOD && w >= 40f && h >= 16f) {
            studs(g, x, y, w, h, hv);
        }
    }

    /** Four 2x2 corner studs with a 1px shine, brightening with hover. */
    private static void studs(class_332 g, float x, float y, float w, float h, float hv) {
        int head = SpinsTheme.mix(0xFF3E342B, 0xFFB98A2E, hv);
        int shine = SpinsTheme.mix(0xFF8E8070, 0xFFF5D67B, hv);
        // Offsetting by 5 leaves a 3 px inset for the 2 px stud, matching the x + 3 inset on the
        // left.
        float r = x + w - 5;
        float b = y + h - 5;
        for (float[] p : new float[][]{{x + 3, y + 3}, {r, y + 3}, {x + 3, b}, {r, b}}) {
            line(g, p[0], p[1], 2, 2, head);
            line(g, p[0], p[1], 1, 1, shine);
        }
    }

    /** Sub-pixel rect: a unit fill scaled through the pose, so position and size are not snapped. */
    public static void rect(class_332 g, float x, float y, float w, float h, int argb) {
        // A fully transparent color returns before the pose is touched.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // The unit quad is translated and then scaled through the pose, so the fill lands at (x,
        // y) with size w by h without integer rounding. The push and pop keep the transform from
        // leaking into later draws.
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        pose.method_22905(w, h, 1f);
        g.method_25294(0, 0, 1, 1, argb);
        pose.method_22909();
    }

    /** Crisp vertical gradient over a whole rect. */
    public static void vgrad(class_332 g, float x, float y, float w, float h, int top, int bottom) {
        int x0 = Math.round(x), y0 = Math.round(y), x1 = Math.round(x + w), y1 = Math.round(y + h);
        if (x1 > x0 && y1 > y0) g.method_25296(x0, y0, x1, y1, top, bottom);
    }

    /** Horizontal segment [a, a + len) clipped to [x0, x1). */
    private static void seg(class_332 g, float a, float y, float len, float h, float x0, float x1, int argb) {
        float s = Math.max(a, x0), e = Math.min(a + len, x1);
        if (e > s) rect(g, s, y, e - s, h, argb);
    }

    /** A diagonal shine band sweeping the panel as p goes from 0 to 1, built from 1px rows. */
    public static void sheen(class_332 g, float x, float y, float w, float h, float p, float alpha) {
        if (p <= 0 || p >= 1 || alpha <= 0) return;
        // The band is 60% of the height, held to 5..20 px. For example, h = 10 gives a 6 px band.
        float band = Math.max(5f, Math.min(20f, h * 0.6f));
        float skew = 0.8f;
        int rows = Math.max(1, (int) h);
        float span = w + rows * skew + band * 2;
        // The head starts one band plus the full skew left of the panel, so at p = 0 every row's
        // band lies outside the panel. span covers the panel width plus that lead-in.
        float head = (x - band - rows * skew) + span * SpinsTheme.easeOut(p * 1.05f);
        // The sine fades the sheen in and out, and it is zero at both ends of p.
        float fade = (float) Math.sin(p * Math.PI);
        int soft = SpinsTheme.withAlpha(0xFFFFF4D6, alpha * 0.45f * fade);
        int core = SpinsTheme.withAlpha(0xFFFFF4D6, alpha * fade);
        for (int r = 0; r < rows; r++) {
            // Lower rows get smaller offsets, so the band leans to the right toward the top.
            float off = head + (rows - 1 - r) * skew;
            seg(g, off, y + r, band, 1, x, x + w, soft);
            seg(g, off + band * 0.32f, y + r, band * 0.36f, 1, x, x + w, core);
        }
    }

    /** Diagonal dashes crawling across an area over time. */
    public static void stripes(class_332 g, float x, float y, float w, float h, long now, int argb) {
        final float period = 16f, thick = 7f;
        // The dash pattern repeats every 16 px and shifts one full period every 720 ms (16 * 45).
        float shift = (now / 45f) % period;
        int rows = Math.max(1, (int) (h / 2f));
        for (int r = 0; r < rows; r++) {
            float ry = y + r * 2f;
            float base = (x - h + shift) + (rows - 1 - r) * 2f;
            for (float sx = base - period; sx < x + w; sx += period) {
                // The last row is cut to the height that remains, so stripes never spill below y +
                // h.
                seg(g, sx, ry, thick, Math.min(2f, y + h - ry), x, x + w, argb);
            }
        }
    }

    /** Soft contact shadow under a panel: a dark glow plus a thin hard line, fading with k. */
    public static void shadow(class_332 g, float x, float y, float w, float h, float k) {
        if (k <= 0.01f) return;
        // The glow is 15% wider than the panel and is centred 1 px below its bottom.
        SpinsTex.GLOW.drawCentered(g, x + w / 2, y + h + 1, w * 1.15f, Math.max(8f, h * 0.45f) + 6f * k,
                SpinsTheme.withAlpha(0xFF000000, 0.42f * k));
        // Hard edge right under the panel, 1 to 2.2 px tall across k.
        rect(g, x + 1, y + h, w - 1, 1f + 1.2f * k, SpinsTheme.withAlpha(0xFF000000, 0.38f * k));
    }

    /** Focus corner brackets that close in on the rect as k rises. */
    public static void focus(class_332 g, float x, float y, float w, float h, float k, int color) {
        if (k <= 0.01f) return;
        // The gap is 2 + 4 * (1 - easeOut(k)) px, so it is 2 px once easeOut(k) reaches 1.
        float d = 2f + 4f * (1f - SpinsTheme.easeOut(k));
        float len = 6f + 2f * k;
        int c = SpinsTheme.withAlpha(color, k);
        float x0 = x - d, y0 = y - d, x1 = x + w + d, y1 = y + h + d;
        rect(g, x0, y0, len, 1, c); rect(g, x0, y0, 1, len, c);
        rect(g, x1 - len, y0, len, 1, c); rect(g, x1 - 1, y0, 1, len, c);
        rect(g, x0, y1 - 1, len, 1, c); rect(g, x0, y1 - len, 1, len, c);
        rect(g, x1 - len, y1 - 1, len, 1, c); rect(g, x1 - 1, y1 - len, 1, len, c);
    }

    // ---------- content-space tiling ----------

    private static float panelOx, panelOy;

    /** Sets the tile origin that {@link #veil} aligns its texture to. */
    public static void panelOrigin(float ox, float oy) { panelOx = ox; panelOy = oy; }

    /** Tile one TILES cell over a rect at 1:1, with the texture phase anchored at (ox, oy)
     *  instead of the rect's corner, so neighbouring rects share one seamless pattern. */
    public static void tileAt(class_332 g, int cell, float x, float y, float w, float h,
                              float ox, float oy, int argb) {
        final int size = 32;
        // Floor and ceil widen the rect outward to whole pixels, so a fractional rect is fully
        // covered rather than shrunk.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        int x1 = (int) Math.ceil(x + w), y1 = (int) Math.ceil(y + h);
        // The cell's top-left in the sheet comes from the column count of the TILES grid. Max(1,
        // ...) avoids dividing by zero in the modulo when the sheet is narrower than one cell.
        int cols = Math.max(1, SpinsTex.TILES.w / SpinsTex.TILES.cw);
        int cu = (cell % cols) * SpinsTex.TILES.cw, cv = (cell / cols) * SpinsTex.TILES.ch;
        // The texture phase is measured from the rounded (ox, oy), and floorMod keeps it in 0..31
        // even when ty lies above or left of the origin. Each step jumps to the next tile
        // boundary, so only the first row and column can be partial. For example, oy = 10 and ty =
        // 5 give vv = 27 and th = 5, and the next row starts at ty = 10 with vv = 0.
        for (int ty = y0; ty < y1; ty += size - Math.floorMod(ty - Math.round(oy), size)) {
            int vv = Math.floorMod(ty - Math.round(oy), size);
            int th = Math.min(size - vv, y1 - ty);
            for (int tx = x0; tx < x1; tx += size - Math.floorMod(tx - Math.round(ox), size)) {
                int uu = Math.floorMod(tx - Math.round(ox), size);
                int tw = Math.min(size - uu, x1 - tx);
                SpinsTex.TILES.part(g, cu + uu, cv + vv, tw, th, tx, ty, tw, th, argb);
            }
        }
    }

    /** A region veil: tile cell 0 painted at low alpha over a region, anchored at the
     *  current panel origin. See {@link #veilTile}. */
    public static void veil(class_332 g, float x, float y, float w, float h, float alpha) {
        // This uses the origin from the last panelOrigin call, which frame() sets, so a veil lines
        // up with a panel only if that panel's frame was drawn first.
        veilTile(g, 0, x, y, w, h, panelOx, panelOy, alpha);
    }

    /** A region veil in a given cell at an explicit tile origin, drawn on the overlay layer. */
    public static void veilTile(class_332 g, int cell, float x, float y, float w, float h,
                                float ox, float oy, float alpha) {
        // This skips the pose push and the layer change for a veil too faint to show.
        if (alpha <= 0.004f) return; // nearly invisible: skip the draw entirely
        // overlay() moves the pose in depth without saving it, so this push, and the pop after the
        // draw, are what confine that shift to the veil.
        g.method_51448().method_22903();
        overlay(g);
        tileAt(g, cell, x, y, w, h, ox, oy, SpinsTheme.withAlpha(0xFFFFFFFF, alpha));
        g.method_51448().method_22909();
    }

    /** A flat-color region drawn on the overlay layer. */
    public static void veilColor(class_332 g, float x, float y, float w, float h, int argb) {
        if ((argb >>> 24) == 0) return; // fully transparent: nothing to draw
        g.method_51448().method_22903();
        overlay(g);
        line(g, x, y, w, h, argb);
        g.method_51448().method_22909();
    }

    // ---------- ambience: subtle candlelight + dust (cheap, sine-driven flicker) ----------

    /** Two warm pools (faux light sources) at the top corners + a few drifting motes. */
    public static void ambient(class_332 g, float x, float y, float w, float h) {
        long t = class_156.method_658();
        float fl = flicker(t, 0), fr = flicker(t, 2.3);
        // candle pools
        SpinsTex.glow(g, x + 8, y + 6, 120, SpinsTheme.withAlpha(0xFFFE7B19, 0.045f + 0.03f * fl));
        SpinsTex.glow(g, x + w - 8, y + 6, 120, SpinsTheme.withAlpha(0xFFFE7B19, 0.045f + 0.03f * fr));
        // top and bottom vignettes darken the rim a touch
        vgrad(g, x, y, w, 10, 0x55000000, 0x00000000);
        vgrad(g, x, y + h - 8, w, 8, 0x00000000, 0x44000000);
        // dust motes rise and fade
        for (int i = 0; i < 18; i++) {
            float hx = hash(i * 7 + 1);
            // Each mote uses its own block of seven hash inputs. Its rise takes 13 to 22 seconds,
            // and the start phase is offset per mote so they do not rise together.
            long period = (long) (13000 + hash(i * 7 + 4) * 9000);
            float p = ((t + (long) (hash(i * 7 + 5) * period)) % period) / (float) period;
            float sway = (float) Math.sin(t / (1500.0 + hash(i * 7 + 3) * 900.0) + i) * 5f;
            float px = x + 8 + hx * (w - 16) + sway;
            // p runs from 0 to 1 as the mote climbs from 6 px above the bottom to 6 px below the
            // top. The sine on alpha hides it at both ends.
            float py = y + h - 6 - p * (h - 12);
            float a = (float) Math.sin(p * Math.PI) * (0.10f + hash(i * 7 + 6) * 0.14f);
            rect(g, px, py, 1, 1, SpinsTheme.withAlpha(0xFFFFE6B0, a));
        }
    }

    /** Candle-like flicker in 0..1 from three mixed sines. */
    private static float flicker(long t, double phase) {
        // The weights sum to 1, so v stays in -1..1 and the result stays in 0..1.
        double v = Math.sin(t / 97.0 + phase) * 0.45 + Math.sin(t / 211.0 + phase * 1.7) * 0.35
                + Math.sin(t / 53.0 + phase * 0.6) * 0.2;
        return (float) (0.5 + 0.5 * v);
    }

    /** Deterministic 0..1 noise — no Random allocations in the render path. */
    public static float hash(int n) {
        // This relies on int multiplication wrapping on overflow. The low 24 bits are scaled into
        // [0, 1), so 1.0 is never returned.
        int h = n * 0x165667B1 + 0x27D4EB2F;
        h = (h ^ (h >>> 13)) * 0x4BF19F61;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / 16777216f;
    }

    // ---------- widgets ----------

    /** A dark chip with a colored outline. */
    public static void chip(class_332 g, float x, float y, float w, float h, int color) {
        line(g, x, y, w, h, 0xFF16100A);
        outline(g, x, y, w, h, color);
    }

    /** A bulb marker at 8px; the tint applies only when lit. */
    public static void bulb(class_332 g, float x, float y, boolean on, int tint) {
        SpinsTex.BITS.cell(g, on ? B_BULB_ON : B_BULB_OFF, x, y, 8, on ? tint : -1);
    }

    /** Four L-brackets at the box corners. */
    public static void brackets(class_332 g, float x, float y, float w, float h, float len, int argb) {
        line(g, x, y, len, 1, argb);
        line(g, x, y, 1, len, argb);
        line(g, x + w - len, y, len, 1, argb);
        line(g, x + w - 1, y, 1, len, argb);
        line(g, x, y + h - 1, len, 1, argb);
        line(g, x, y + h - len, 1, len, argb);
        line(g, x + w - len, y + h - 1, len, 1, argb);
        line(g, x + w - 1, y + h - len, 1, len, argb);
    }

    /** Wood frame around a panel: tiled beams and posts around a tiled panel interior. */
    public static void frame(class_332 g, float x, float y, float w, float h) {
        // Veils inside the frame tile from the interior's top-left.
        panelOrigin(x + FRAME, y + FRAME);
        // Panel interior between the beams.
        tile(g, T_PANEL, x + FRAME, y + FRAME, w - 2 * FRAME, h - 2 * FRAME);
        // Beams.
        wood(g, W_BEAM, x, y, w, FRAME);
        wood(g, W_BEAM, x, y + h - FRAME, w, FRAME);
        wood(g, W_POST, x, y, FRAME, h);
        wood(g, W_POST, x + w - FRAME, y, FRAME, h);
        // Dark outer border.
        outline(g, x, y, w, h, 0xFF140C05);
        // Inner rim: a light line just outside the interior, then a dark one on its edge.
        outline(g, x + FRAME - 1, y + FRAME - 1, w - 2 * FRAME + 2, h - 2 * FRAME + 2, 0xFF9A7044);
        outline(g, x + FRAME, y + FRAME, w - 2 * FRAME, h - 2 * FRAME, 0xFF140C05);
        // Top beam bevel.
        line(g, x + 1, y + 1, w - 2, 1, 0xFF9A7044);
        // Bottom beam shadow edge.
        line(g, x + 1, y + h - 2, w - 2, 1, 0xFF3A2817);
    }

    /** Decoration around a region: posts with torches, a top beam, blocks, ivy, chains and lanterns. */
    public static void deco(class_332 g, float x, float y, float w, float h) {
        long t = class_156.method_658();
        // Torch flame alternates every 300 ms.
        int flame = (t / 300) % 2 == 0 ? D_FLAME_A : D_FLAME_B;

        float postW = pieceW(D_POST);

        // Beam along the top edge.
        stackRight(g, D_BEAM, x, y - pieceH(D_BEAM), w);

        // A post with a torch on each side.
        for (boolean left : new boolean[]{true, false}) {
            // Posts sit just outside the region, on the left at x - postW and on the right at x +
            // w.
            float px = left ? x - postW : x + w;
            stackDown(g, D_POST, px, y + 6, h + 2);
            piece(g, D_SLAB, px - 1, y + 2);
            // Torch: stick with the flame above it.
            piece(g, D_STICK, px + 2, y - 10);
            piece(g, flame, px - 1, y - 24);
            float fk = flicker(t, left ? 0 : 2.3);
            SpinsTex.glow(g, px + postW / 2, y - 17, 20 + 4 * fk, SpinsTheme.withAlpha(0xFFFF9A3C, 0.22f + 0.16f * fk));
            // Embers rising, with a different seed per side.
            embers(g, px + postW / 2, y - 22, t, left ? 0 : 50);
        }

        // Blocks near the corners, then ivy and berries on both sides.
        float blockW = pieceW(D_BLOCK);
        float blockY = y - 2 - pieceH(D_BLOCK);
        piece(g, D_BLOCK, x + 25, blockY);
        piece(g, D_BLOCK, x + w - 25 - blockW, blockY);
        piece(g, D_IVY, x + 46, y - 8);
        piece(g, D_BERRIES, x + 64, y - 8);
        piece(g, D_IVY, x + w - 62, y - 8);
        piece(g, D_BERRIES, x + w - 80, y - 8);

        // Chains hanging at fractions of the width.
        for (float k : new float[]{0.375f, 0.484f, 0.594f}) stackDown(g, D_CHAIN, x + w * k, y - 21, 14);
        // Two lanterns with a slowly pulsing glow.
        float beat = 0.5f + 0.5f * (float) Math.sin(t / 430.0);
        for (float k : new float[]{0.433f, 0.543f}) {
            float px = x + w * k;
            piece(g, D_LANTERN, px, y - 21);
            SpinsTex.glow(g, px + pieceW(D_LANTERN) / 2, y - 14, 15, SpinsTheme.withAlpha(0xFFFFD76B, 0.16f + 0.08f * beat));
        }
    }

    /** Five 1px embers rising from (cx, cy); each gets a new drift per life cycle. */
    private static void embers(class_332 g, float cx, float cy, long t, int seed) {
        for (int i = 0; i < 5; i++) {
            int n = seed + i;
            // Each ember lives 1300 to 2200 ms.
            long life = (long) (1300 + hash(n * 3 + 11) * 900);
            long local = t + (long) (hash(n * 3 + 12) * life);
            // The cycle count goes up once per life, so the drift, which is hashed with it,
            // changes each time an ember restarts.
            int cycle = (int) (local / life);
            float p = (local % life) / (float) life;
            float drift = (hash(n * 5 + cycle) - 0.5f) * 10;
            float px = cx + drift * p + (float) Math.sin(p * 6.0 + n) * 1.5f;
            float py = cy - 26 * SpinsTheme.easeOut(p) - 2;
            int c = SpinsTheme.mix(0xFFFFD27A, 0xFFFE7B19, p);
            rect(g, px, py, 1, 1, SpinsTheme.withAlpha(c, (1 - p) * 0.9f));
        }
    }

    // ---------- soft shapes built from 1px rows ----------

    /** A solid disc approximated with 1px-tall rows snapped to the grid. */
    public static void disc(class_332 g, float cx, float cy, float r, int argb) {
        if (r <= 0) return;
        int y0 = Math.round(cy - r), y1 = Math.round(cy + r);
        for (int y = y0; y < y1; y++) {
            // Each row is sampled at its pixel centre, and rows that miss the circle are skipped.
            float dy = (y + 0.5f) - cy;
            float k = r * r - dy * dy;
            if (k <= 0) continue;
            float dx = (float) Math.sqrt(k);
            line(g, cx - dx, y, dx * 2, 1, argb);
        }
    }

    /** Soft round glow: concentric discs, outer→inner, alpha stacking toward the center. */
    public static void radial(class_332 g, float cx, float cy, float r, int tone, int bandas, float alfa) {
        int color = SpinsTheme.withAlpha(tone, alfa);
        for (int i = 0; i < bandas; i++) {
            // Every disc gets the same alpha, so the overlap stacks toward the centre. When bandas
            // is 0 or less, nothing is drawn.
            disc(g, cx, cy, r * (1f - (float) i / bandas), color);
        }
    }

    /** A ring of the given thickness, built from 1px rows like {@link #disc}. */
    public static void annulus(class_332 g, float cx, float cy, float r, float thick, int argb) {
        // The inner radius is held at 0 or above, so a thick ring around a small r becomes a disc.
        float ro = r + thick / 2, ri = Math.max(0, r - thick / 2);
        if (ro <= 0) return;
        int y0 = Math.round(cy - ro), y1 = Math.round(cy + ro);
        for (int y = y0; y < y1; y++) {
            float dy = (y + 0.5f) - cy;
            float ko = ro * ro - dy * dy;
            if (ko <= 0) continue;
            float xo = (float) Math.sqrt(ko);
            float ki = ri * ri - dy * dy;
            // Where a row clears the inner radius, the full chord is drawn. Otherwise two side
            // spans leave the hole.
            if (ki <= 0) { line(g, cx - xo, y, xo * 2, 1, argb); continue; }
            float xi = (float) Math.sqrt(ki);
            line(g, cx - xo, y, xo - xi, 1, argb);
            line(g, cx + xi, y, xo - xi, 1, argb);
        }
    }

    // ---------- screen overlay ----------

    /** Moves subsequent drawing to a new layer in front of what was drawn so far. */
    public static void overlay(class_332 g) {
        // This leaves the pose translated by 300 in depth. Callers must push before calling it and
        // pop afterwards, or everything drawn later stays on the front layer.
        g.method_51452();
        g.method_51448().method_46416(0, 0, 300f);
    }

    /** Full-screen backdrop: the stone tile repeated from (0,0) at an integer scale, then a dim. */
    public static void background(class_332 g, int screenW, int screenH, float scale) {
        // The tile size is a whole multiple of 32 and never below 32, so the stone stays
        // pixel-exact. The extra column and row cover the remainder. For example, screenW = 100 at
        // scale 2 gives 64 px tiles and 3 columns.
        float size = 32f * Math.max(1, Math.round(scale));
        int cols = (int) Math.ceil(screenW / size) + 1;
        int rows = (int) Math.ceil(screenH / size) + 1;
        for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++) {
            SpinsTex.TILES.cellPart(g, T_STONE, col * size, row * size, size, size, 32f, 32f, -1);
        }
        g.method_25294(0, 0, screenW, screenH, 0x66080604);
    }
}

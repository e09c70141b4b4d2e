/*
 * Supplies the client-side drawing kit for the Christmas screens, reducing every geometric shape
 * to coloured triangles that triGrad writes into a vertex buffer under the current pose matrix.
 * Rectangles, lines, arcs, circles, glows and rounded rectangles build on that primitive, and the
 * chrome (board, card, ribbon, button), the animated pieces (light garland, candy bar, snow) and
 * the 16-unit icons build on those in turn. anyIcon routes an icon string to a Pokemon model, a
 * registry item, or an icon, which tries pixel art before shapes. Three static caches are shared
 * across calls: resource presence per texture path, built Pokemon entities per spec, and specs
 * that failed, the last two reset by forgetModels. The JSON readers and the number and time
 * formatters turn state values into defaulted, short labels.
 */
package com.ralverix.townextend.client.christmas;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.ralverix.townextend.client.utils.PokemonPreview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_490;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drawing helpers for the Christmas screens: triangle-built shapes for panels and bars, glow discs, text helpers,
 * pixel-art icons, item and Pokemon previews, and small readers for the JSON state.
 */
@Environment(EnvType.CLIENT)
final class XmasUi {

    /**
     * The private constructor keeps the class from being instantiated outside itself; every member
     * is static.
     */
    private XmasUi() {
    }

    // ------------------------------------------------------------------ palette (ARGB)

    static final int VEIL = -804777200;
    /**
     * Colours are packed ARGB ints, written as negative decimals when the alpha byte is 128 or
     * more and so sets the sign bit; that is why code here extracts alpha with >>> rather than >>.
     */
    static final int BOARD = -15323094;
    static final int CARD = -14861004;
    static final int CARD_HI = -14200257;
    static final int EDGE = -15983850;
    static final int LINE = -13739445;

    static final int RED = -5038036;
    static final int RED_DK = -8776675;
    static final int RED_HI = -2539445;
    static final int GOLD = -868018;
    static final int GOLD_DK = -4617682;
    static final int SNOW = -722955;
    static final int MUTED = -6309715;
    static final int DIM = -9467265;

    static final int FROST = -6299406;
    static final int GREEN = -11746454;
    static final int BLUE = -11557912;
    static final int INK = -14018036;       // dark text on gold buttons

    /** Button styles for {@link #button}. */
    static final int B_GOLD = 0;
    static final int B_RED = 1;
    static final int B_GREEN = 2;
    /**
     * Style values outside these four take the default branch in button() and are drawn as gold.
     */
    static final int B_GHOST = 3;

    // ------------------------------------------------------------------ primitives

    /** Flat triangle; the base case every panel, bar, glow and icon below is built from. */
    static void tri(class_332 g, float x1, float y1, float x2, float y2, float x3, float y3, int c) {
        // Passing one colour to all three corners makes triGrad's interpolation flat; the winding
        // correction and the skip for fully transparent triangles happen there.
        triGrad(g, x1, y1, c, x2, y2, c, x3, y3, c);
    }

    /**
     * Emits one triangle with a colour per corner, interpolated across the face, in coordinates
     * mapped through the current pose matrix so any translate or scale already applied affects it.
     */
    static void triGrad(class_332 g, float x1, float y1, int c1, float x2, float y2, int c2,
                        float x3, float y3, int c3) {
        // When every corner has alpha 0 nothing would show, so no vertices are emitted; a single
        // visible corner, as in glow's fading rim, is enough for the triangle to be drawn.
        if ((c1 >>> 24) == 0 && (c2 >>> 24) == 0 && (c3 >>> 24) == 0) return;
        // Triangles rasterise by winding order; flip winding when needed so callers never have to think about it.
        float cross = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
        // Example: rect's first triangle (0,0),(0,10),(10,10) gives cross = 0*10 - 10*10 = -100
        // and keeps its order; listing the last two corners the other way round gives +100 and
        // triggers the swap below, which carries each corner's colour along with it.
        if (cross > 0) {
            float tx = x2, ty = y2; int tc = c2;
            x2 = x3; y2 = y3; c2 = c3;
            x3 = tx; y3 = ty; c3 = tc;
        }
        // The pose matrix is read for every triangle, so shapes drawn between a push/translate and
        // the matching pop land where that transform puts them.
        Matrix4f m = g.method_51448().method_23760().method_23761();
        class_4588 vc = g.method_51450().getBuffer(class_1921.method_51784());
        vc.method_22918(m, x1, y1, 0).method_39415(c1);
        vc.method_22918(m, x2, y2, 0).method_39415(c2);
        vc.method_22918(m, x3, y3, 0).method_39415(c3);
        // The third vertex is sent twice, so each triangle goes out as four vertices whose last
        // two coincide.
        vc.method_22918(m, x3, y3, 0).method_39415(c3);
    }

    /** Axis-aligned rectangle, flat color. */
    static void rect(class_332 g, float x, float y, float w, float h, int c) {
        // Zero or negative sizes draw nothing; roundRect relies on this when its side strips
        // collapse, for example when h equals 2 * radius.
        if (w <= 0 || h <= 0) return;
        // Split along the diagonal from (x, y) to (x + w, y + h); both halves share that edge, so
        // no gap opens between them.
        tri(g, x, y, x, y + h, x + w, y + h, c);
        tri(g, x, y, x + w, y + h, x + w, y, c);
    }

    /** Rectangle whose color varies top to bottom. */
    static void rectGrad(class_332 g, float x, float y, float w, float h, int top, int bottom) {
        if (w <= 0 || h <= 0) return;
        // Both triangles share the top-left to bottom-right diagonal; corners on the top edge take
        // top and corners on the bottom edge take bottom, so each column blends evenly downwards.
        triGrad(g, x, y, top, x, y + h, bottom, x + w, y + h, bottom);
        triGrad(g, x, y, top, x + w, y + h, bottom, x + w, y, top);
    }

    /**
     * Horizontal counterpart of rectGrad: left-edge corners get left and right-edge corners get
     * right, so the colour changes across the width instead of down it.
     */
    static void rectGradH(class_332 g, float x, float y, float w, float h, int left, int right) {
        if (w <= 0 || h <= 0) return;
        triGrad(g, x, y, left, x, y + h, left, x + w, y + h, right);
        triGrad(g, x, y, left, x + w, y + h, right, x + w, y, right);
    }

    /**
     * A fan of two triangles from the first corner, (1,2,3) and (1,3,4); the corners must go round
     * the outline in order and the outline must be convex, or the halves overlap or leave a notch.
     */
    static void quad(class_332 g, float x1, float y1, float x2, float y2, float x3, float y3,
                     float x4, float y4, int c) {
        tri(g, x1, y1, x2, y2, x3, y3, c);
        tri(g, x1, y1, x3, y3, x4, y4, c);
    }

    /** A line segment as a thin quad (width in GUI pixels). */
    static void line(class_332 g, float x1, float y1, float x2, float y2, float w, int c) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Segments shorter than 0.001 have no usable direction and would divide by nearly zero, so
        // they are skipped.
        if (len < 1e-3f) return;
        // (nx, ny) is the unit normal scaled to half the width. Example: (0,0) to (10,0) with w =
        // 2 gives len 10, nx = 0, ny = 1, so the quad corners are (0,1), (10,1), (10,-1), (0,-1).
        float nx = -dy / len * w / 2f, ny = dx / len * w / 2f;
        quad(g, x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny, c);
    }

    /** Ring sector between radii r0..r1 from angle a0 to a1 (degrees). r0 = 0 gives a wedge fan. */
    static void arc(class_332 g, float cx, float cy, float r0, float r1, float a0, float a1, int c) {
        // About one slice per 12 degrees, never fewer than three: a full 360 gives 30 slices, a
        // 90-degree corner gives 7 (7.5 truncated), and a 20-degree sliver still gets 3.
        int n = Math.max(3, (int) (Math.abs(a1 - a0) / 12f));
        for (int i = 0; i < n; i++) {
            // Angles follow screen axes with y growing downward, so 270 degrees points up; that is
            // why roundRect's top-left corner uses 180 to 270.
            double t0 = Math.toRadians(a0 + (a1 - a0) * i / n);
            double t1 = Math.toRadians(a0 + (a1 - a0) * (i + 1) / n);
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            // An inner radius near zero would make each ring quad degenerate, so slices become
            // single triangles from the centre instead.
            if (r0 <= 0.01f) {
                tri(g, cx, cy, cx + r1 * c0, cy + r1 * s0, cx + r1 * c1, cy + r1 * s1, c);
            } else {
                quad(g, cx + r0 * c0, cy + r0 * s0, cx + r1 * c0, cy + r1 * s0,
                        cx + r1 * c1, cy + r1 * s1, cx + r0 * c1, cy + r0 * s1, c);
            }
        }
    }

    /**
     * A full wedge fan from arc, which gives it 30 slices.
     */
    static void circle(class_332 g, float cx, float cy, float r, int c) {
        arc(g, cx, cy, 0, r, 0, 360, c);
    }

    /** Radial glow from the inner color at the center to the outer color at the rim. */
    static void glow(class_332 g, float cx, float cy, float r, int inner, int outer) {
        // Twenty slices, each with the centre vertex coloured inner and both rim vertices outer,
        // so vertex colour interpolation produces the radial fade; with outer at alpha 0 the disc
        // fades out completely at radius r.
        int n = 20;
        for (int i = 0; i < n; i++) {
            double t0 = Math.PI * 2 * i / n, t1 = Math.PI * 2 * (i + 1) / n;
            triGrad(g, cx, cy, inner,
                    cx + r * (float) Math.cos(t0), cy + r * (float) Math.sin(t0), outer,
                    cx + r * (float) Math.cos(t1), cy + r * (float) Math.sin(t1), outer);
        }
    }

    /** Rounded rectangle; the radius is clamped to half the shorter side. */
    static void roundRect(class_332 g, float x, float y, float w, float h, float radius, int c) {
        // Clamping keeps the corner fans inside the box: w = 10, h = 4 and radius 9 give radius 2.
        radius = Math.min(radius, Math.min(w, h) / 2f);
        // At half a pixel or less the rounding would not show, so a plain rectangle is drawn.
        if (radius <= 0.5f) {
            rect(g, x, y, w, h, c);
            return;
        }
        // One full-height centre column plus left and right strips that stop short of the corners;
        // the four quarter fans below fill the remaining corner squares.
        rect(g, x + radius, y, w - 2 * radius, h, c);
        rect(g, x, y + radius, radius, h - 2 * radius, c);
        rect(g, x + w - radius, y + radius, radius, h - 2 * radius, c);
        arc(g, x + radius, y + radius, 0, radius, 180, 270, c);
        arc(g, x + w - radius, y + radius, 0, radius, 270, 360, c);
        arc(g, x + w - radius, y + h - radius, 0, radius, 0, 90, c);
        arc(g, x + radius, y + h - radius, 0, radius, 90, 180, c);
    }

    // ------------------------------------------------------------------ colors & text

    static int alpha(int argb, int a) {
        // Clamps a into 0..255 and replaces the top byte, keeping the colour's RGB bits: a = 300
        // is treated as 255 and a = -5 as 0, and alpha(0xFFFFFF, 14) gives 0x0EFFFFFF.
        return (Math.max(0, Math.min(255, a)) << 24) | (argb & 0xFFFFFF);
    }

    /** Linear mix between two colors by t (0..1), per RGBA channel. */
    static int mix(int c1, int c2, float t) {
        // t outside 0..1 is clamped, so the result never overshoots either colour.
        t = Math.max(0f, Math.min(1f, t));
        // The alpha byte is read with >>> so it is not sign-extended; the other channels are
        // masked, so >> suffices. Each channel truncates toward zero: halfway from 0 to 255 gives
        // 127.
        int a = (int) ((c1 >>> 24 & 0xFF) + ((c2 >>> 24 & 0xFF) - (c1 >>> 24 & 0xFF)) * t);
        int r = (int) ((c1 >> 16 & 0xFF) + ((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * t);
        int gr = (int) ((c1 >> 8 & 0xFF) + ((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * t);
        int b = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    static class_327 font() {
        // Fetches the font from the client instance on every call instead of holding it in a
        // field.
        return class_310.method_1551().field_1772;
    }

    static float width(String s, float scale) {
        // Null measures as zero wide; otherwise the unscaled width is multiplied by scale, so 40
        // px at 0.7 becomes 28.
        return s == null ? 0 : font().method_1727(s) * scale;
    }

    static void text(class_332 g, String s, float x, float y, float scale, int c) {
        // Null or empty text draws nothing and leaves the pose untouched.
        if (s == null || s.isEmpty()) return;
        class_4587 pose = g.method_51448();
        // Push, translate to (x, y), scale X and Y with Z left at 1, draw at the new origin, then
        // pop, so the scale applies only to this string and the caller's transform is restored.
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        pose.method_22905(scale, scale, 1f);
        g.method_51433(font(), s, 0, 0, c, false);
        pose.method_22909();
    }

    static void centered(class_332 g, String s, float cx, float y, float scale, int c) {
        // Shifts left by half the scaled width so the text's midpoint lands on cx.
        text(g, s, cx - width(s, scale) / 2f, y, scale, c);
    }

    static void right(class_332 g, String s, float rx, float y, float scale, int c) {
        // Shifts left by the full scaled width so the text ends at rx.
        text(g, s, rx - width(s, scale), y, scale, c);
    }

    /** Clip to a pixel width (after scaling), adding "...". */
    static String fit(String s, float maxWidth, float scale) {
        // Null becomes an empty string, and text that already fits comes back unchanged with no
        // ellipsis.
        if (s == null) return "";
        if (width(s, scale) <= maxWidth) return s;
        // Characters are dropped from the end one at a time until the text plus ... fits; the loop
        // stops at one character, so a very small maxWidth still yields a first character plus
        // ..., which can be wider than maxWidth.
        String t = s;
        while (t.length() > 1 && width(t + "...", scale) > maxWidth) t = t.substring(0, t.length() - 1);
        return t + "...";
    }

    /** Word-wrap a paragraph into lines that fit a pixel width at the given scale. */
    static List<String> wrap(String s, float maxWidth, float scale) {
        // Null or empty input gives an empty list, which paragraph treats as zero lines.
        List<String> lines = new ArrayList<>();
        if (s == null || s.isEmpty()) return lines;
        StringBuilder cur = new StringBuilder();
        // Splits on single spaces, so two spaces in a row produce an empty word that leaves an
        // extra space inside the line.
        for (String word : s.split(" ")) {
            String test = cur.length() == 0 ? word : cur + " " + word;
            // A line breaks only when it already holds something, so a single word wider than
            // maxWidth is never split and sits alone on its own line.
            if (width(test, scale) > maxWidth && cur.length() > 0) {
                lines.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                cur = new StringBuilder(test);
            }
        }
        // Flushes the last, unfinished line.
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    /** Draws a wrapped paragraph; returns the y after the last line. */
    static float paragraph(class_332 g, String s, float x, float y, float maxWidth, float scale, int c) {
        // Line pitch is 9 * scale + 1: 10 px at scale 1 and 7.3 px at 0.7. Empty text returns y
        // unchanged.
        for (String line : wrap(s, maxWidth, scale)) {
            text(g, line, x, y, scale, c);
            y += 9f * scale + 1f;
        }
        return y;
    }

    /** 12,450 style formatting, always in US format. */
    static String number(long n) {
        // Grouping uses commas whatever the player's locale: 12450 gives 12,450 and -1000 gives
        // -1,000.
        return String.format(Locale.US, "%,d", n);
    }

    // ------------------------------------------------------------------ panels & chrome

    /** The main panel: rounded, with a soft shadow, dark edge and a subtle top highlight. */
    static void board(class_332 g, float x, float y, float w, float h) {
        // Layers are painted back to front, each covering the last: a shadow shifted 2 right and 4
        // down, a dark edge 1.5 larger on every side, then the body, so only a thin edge ring and
        // the shadow's offset stay visible.
        roundRect(g, x + 2, y + 4, w, h, 9, 0x70000000);            // shadow
        roundRect(g, x - 1.5f, y - 1.5f, w + 3, h + 3, 10, EDGE);   // edge
        roundRect(g, x, y, w, h, 9, BOARD);
        // gentle highlight across the top
        rectGrad(g, x + 8, y + 1, w - 16, 40, alpha(0xFFFFFF, 14), 0);
        // faint hairline near the top
        roundRect(g, x + 4, y + 4, w - 8, 1.2f, 0, alpha(LINE, 120));
    }

    /** Store-style card: dark fill, thin edge, soft top sheen; `hover` warms the edge to gold. */
    static void card(class_332 g, float x, float y, float w, float h, boolean hover) {
        // The outline shape is 0.8 larger on each side and drawn first, so the body covers all but
        // a thin ring; hover swaps both the ring colour and the body fill.
        roundRect(g, x - 0.8f, y - 0.8f, w + 1.6f, h + 1.6f, 5.5f, hover ? alpha(GOLD, 200) : alpha(LINE, 220));
        roundRect(g, x, y, w, h, 5, hover ? CARD_HI : CARD);
        // Sheen height is capped at 14 and at half the card, so short cards keep a dark lower
        // half; it fades to fully transparent.
        rectGrad(g, x + 3, y + 1, w - 6, Math.min(14, h / 2f), alpha(0xFFFFFF, 12), 0);
    }

    /** Ribbon banner with angled downward tips (the header/cluster title flag). */
    static void ribbon(class_332 g, float x, float y, float w, float h) {
        // The body reaches tip = 7 beyond x and x + w on both sides, so callers pass the inner
        // span and the ribbon overhangs it.
        float tip = 7;
        // folded tips
        tri(g, x - tip, y + h, x, y + h, x, y + h + 5, -11924462);
        tri(g, x + w + tip, y + h, x + w, y + h, x + w, y + h + 5, -11924462);
        // A thin translucent strip along the bottom edge of the full width, drawn before the body
        // but outside it, under the tips' top.
        rect(g, x - tip, y + h, w + 2 * tip, 2f, 0x40000000);
        // body: red field with a darker lower half
        rectGrad(g, x - tip, y, w + 2 * tip, h, RED_HI, RED);
        // The second gradient overdraws the lower 45%, starting at 55% of the height, so that band
        // darkens from RED to RED_DK.
        rectGrad(g, x - tip, y + h * 0.55f, w + 2 * tip, h * 0.45f, RED, RED_DK);
        // gold trim lines top and bottom
        rect(g, x - tip, y + 2, w + 2 * tip, 1f, alpha(GOLD, 230));
        rect(g, x - tip, y + h - 3, w + 2 * tip, 1f, alpha(GOLD, 230));
    }

    /** Button body by style (B_GOLD, B_RED, B_GREEN, B_GHOST); disabled renders flat and muted. */
    static void button(class_332 g, float x, float y, float w, float h, String label, int style, boolean hover, boolean enabled) {
        // Picks the top, bottom and label colours for the style; unmatched values take the gold
        // branch.
        int top, bot, ink;
        switch (style) {
            case B_RED -> { top = RED_HI; bot = RED_DK; ink = SNOW; }
            case B_GREEN -> { top = -10496386; bot = -13660854; ink = -16374766; }
            case B_GHOST -> { top = -13936310; bot = -14662344; ink = SNOW; }
            default -> { top = -10125; bot = GOLD_DK; ink = INK; } // gold
        }
        // Disabled takes precedence over hover: a disabled button keeps its flat muted colours
        // even under the cursor.
        if (!enabled) {
            top = -13416385; bot = -14009291; ink = DIM;
        } else if (hover) {
            // Hover lightens toward white, the top by 22% and the bottom by 12%, so the top face
            // brightens more than the base.
            top = mix(top, 0xFFFFFFFF, 0.22f);
            bot = mix(bot, 0xFFFFFFFF, 0.12f);
        }
        // The shadow is the same shape shifted 1.5 down; the bottom colour fills the body, and the
        // top face inset 0.8 and 2.6 shorter leaves a 1.8 strip of the bottom colour along the
        // lower edge.
        roundRect(g, x, y + 1.5f, w, h, 4, 0x55000000); // press shadow
        roundRect(g, x, y, w, h, 4, bot);
        roundRect(g, x + 0.8f, y + 0.8f, w - 1.6f, h - 2.6f, 3.2f, top);
        // Labels use full scale only from height 16 up. Example h = 20: s = 1, the label is fitted
        // to w - 6 and drawn at y + (20 - 8) / 2 - 0.3 = y + 5.7; at h = 12, s = 0.8 and the text
        // sits at y + 2.5.
        float s = h >= 16 ? 1f : 0.8f;
        centered(g, fit(label, w - 6, s), x + w / 2f, y + (h - 8 * s) / 2f - 0.3f, s, ink);
    }

    // ------------------------------------------------------------------ festive animations

    /**
     * A garland of bulbs along the progress track: bulbs up to the current progress are lit and twinkle, and each
     * tier gets a star marker with its threshold written below it.
     */
    static void lights(class_332 g, float x, float y, float w, long total, long[] tiers, float t) {
        // The last tier is the full length of the track; with no tiers the track is scaled to the
        // total itself, at least 1. Example: tiers {1000, 2500, 5000} and total 1250 give max 5000
        // and progress 0.25.
        long max = tiers.length == 0 ? Math.max(1, total) : tiers[tiers.length - 1];
        float progress = Math.max(0, Math.min(1f, (float) total / (float) max));
        // Thirty bulbs; the colour palette repeats every four bulbs by index.
        int bulbs = 30;
        int[] palette = {0xFFE5484D, GOLD, GREEN, BLUE};
        float px = x, py = y;
        // The wire is 30 straight segments following a sine of three full waves across w with
        // amplitude 2.2, starting at (x, y).
        for (int i = 1; i <= bulbs; i++) {           // wire
            float fx = i / (float) bulbs;
            float nx = x + w * fx;
            float ny = y + (float) Math.sin(fx * Math.PI * 6) * 2.2f;
            line(g, px, py, nx, ny, 0.9f, -16050926);
            px = nx;
            py = ny;
        }
        for (int i = 0; i < bulbs; i++) {
            float fx = (i + 0.5f) / bulbs;
            float bx = x + w * fx;
            // Bulbs sit at segment midpoints on the same wave, hung 3.2 below it.
            float by = y + (float) Math.sin(fx * Math.PI * 6) * 2.2f + 3.2f;
            // A bulb is lit when its midpoint lies within progress: with progress 0.25, (i + 0.5)
            // / 30 <= 0.25 holds for i = 0..7, so eight bulbs glow.
            boolean lit = fx <= progress;
            int c = palette[i % palette.length];
            if (lit) {
                // Twinkle swings between 0.5 and 1.0 with a phase step of 1.7 radians per bulb, so
                // glow alpha ranges from 55 to 110 and neighbouring bulbs pulse out of step.
                float twinkle = 0.75f + 0.25f * (float) Math.sin(t * 3 + i * 1.7f);
                glow(g, bx, by, 6.5f, alpha(c, (int) (110 * twinkle)), alpha(c, 0));
                circle(g, bx, by, 2.3f, c);
                circle(g, bx - 0.6f, by - 0.7f, 0.8f, alpha(0xFFFFFF, 190));
            } else {
                circle(g, bx, by, 2.3f, -14204614);
            }
            // The socket is drawn after the bulb so it sits on top of it.
            rect(g, bx - 0.9f, by - 3.4f, 1.8f, 1.4f, -16050926); // socket
        }
        for (long tier : tiers) {
            // Markers sit at tier / max along the track, capped at the end; with the tiers above
            // they fall at 0.2, 0.5 and 1.0 of w, and only the 1000 marker counts as reached for
            // total 1250.
            float fx = Math.min(1f, (float) tier / (float) max);
            float bx = x + w * fx;
            float by = y + 3.2f;
            boolean reached = total >= tier;
            if (reached) glow(g, bx, by, 11, alpha(GOLD, 120), alpha(GOLD, 0));
            star(g, bx, by, 5.2f, reached ? GOLD : -12953779);
            // Threshold labels use short_ and sit 8 below the star at 0.7 scale.
            centered(g, short_(tier), bx, by + 8, 0.7f, reached ? GOLD : DIM);
        }
    }

    static String short_(long n) {
        // Only values of at least 1000 that are multiples of 500 are abbreviated: 5000 gives 5k
        // and 2500 gives 2.5k, while 1200 and 750 fall through to number() as 1,200 and 750.
        if (n >= 1000 && n % 500 == 0) return (n % 1000 == 0 ? String.valueOf(n / 1000) : String.valueOf(n / 1000.0)) + "k";
        return number(n);
    }

    /** Five-pointed star: point triangles around a filled center. */
    static void star(class_332 g, float cx, float cy, float r, int c) {
        // Points start at -90 degrees, straight up on screen, and step 72 degrees; each is a
        // triangle from the tip to two base corners 36 degrees either side at 0.45 r.
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(-90 + i * 72);
            double l = Math.toRadians(-90 + i * 72 - 36);
            double rr = Math.toRadians(-90 + i * 72 + 36);
            tri(g, cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a),
                    cx + r * 0.45f * (float) Math.cos(l), cy + r * 0.45f * (float) Math.sin(l),
                    cx + r * 0.45f * (float) Math.cos(rr), cy + r * 0.45f * (float) Math.sin(rr), c);
        }
        // The centre disc at 0.47 r slightly exceeds the base corners' radius, so it covers the
        // pentagon left between the points.
        circle(g, cx, cy, r * 0.47f, c);
    }

    /** Candy-cane progress bar: red fill with moving snow stripes, pulsing when below a quarter. */
    static void candyBar(class_332 g, float x, float y, float w, float h, float pct, float t) {
        // Progress is clamped to 0..1; the rim and track are full pills whose corner radius is
        // half the height.
        pct = Math.max(0, Math.min(1f, pct));
        roundRect(g, x - 1.2f, y - 1.2f, w + 2.4f, h + 2.4f, h / 2f + 1.2f, -16116719);
        roundRect(g, x, y, w, h, h / 2f, -14020075);
        float fill = w * pct;
        // A fill of one pixel or less leaves only the empty track.
        if (fill > 1) {
            // Below a quarter the fill colour oscillates between RED and a second colour with
            // factor 0.5 + 0.5 sin(8t), about one cycle per 0.79 units of t; otherwise it stays
            // RED.
            int base = pct < 0.25f ? mix(RED, -34244, 0.5f + 0.5f * (float) Math.sin(t * 8)) : RED;
            roundRect(g, x, y, fill, h, h / 2f, base);
            // Stripes are 1.4h wide and repeat every 2.8h; the offset, 6t modulo that period,
            // slides them right and wraps, so the pattern moves without a jump.
            float stripe = h * 1.4f;
            float off = (t * 6) % (stripe * 2);
            // Starting one period left of x lets a stripe enter from the left as the offset grows.
            // Example h = 10, t = 1: period 28 and off = 6, so stripes start at x - 22 and x + 6.
            for (float sx = x - stripe * 2 + off; sx < x + fill; sx += stripe * 2) {
                // Each stripe is clipped to [x + h/2, x + fill - h/2] so it stays off the rounded
                // ends; in the example the stripe at x - 22 clips to nothing and is skipped.
                float a = Math.max(x + h / 2f, sx);
                float b = Math.min(x + fill - h / 2f, sx + stripe);
                // The top edge is shifted right by 0.5h and the bottom edge left by 0.2h, which
                // gives the stripes their slant.
                if (b > a) quad(g, a + h * 0.5f, y + 0.8f, b + h * 0.5f, y + 0.8f,
                        b - h * 0.2f, y + h - 0.8f, a - h * 0.2f, y + h - 0.8f, alpha(SNOW, 235));
            }
            // Gloss over the top 40% of the fill, inset by half the height at each end, with the
            // width floored at zero for short fills.
            rectGrad(g, x + h / 2f, y + 0.8f, Math.max(0, fill - h), h * 0.4f, alpha(0xFFFFFF, 70), 0);
        }
    }

    /** Smooth 0..1 bar for quieter spots. */
    static void bar(class_332 g, float x, float y, float w, float h, float pct, int c) {
        // Track first, then the fill; fills 0.6 wide or less are not drawn.
        roundRect(g, x, y, w, h, h / 2f, -15785701);
        float fill = w * Math.max(0, Math.min(1f, pct));
        // The fill is at least h wide so its rounded ends still form a pill: w = 100, h = 6 and
        // pct 0.02 give fill 2, drawn 6 wide.
        if (fill > 0.6f) roundRect(g, x, y, Math.max(h, fill), h, h / 2f, c);
    }

    /** Falling snow: cheap deterministic flakes (no per-particle state). */
    static void snow(class_332 g, float w, float h, float t, int count) {
        // Each flake's position is a pure function of its index and t, so the same t always gives
        // the same field; flakes cover 0..w by 0..h from the current origin.
        for (int i = 0; i < count; i++) {
            // The fractional part of a scaled sine scatters each index to a pseudo-random start
            // within the width and height.
            float seed = i * 12.9898f;
            // Seven speeds from 7 to 20.8 units per unit of t, and four radii from 0.7 to 1.75.
            float speed = 7f + (i % 7) * 2.3f;
            float size = 0.7f + (i % 4) * 0.35f;
            // Sway is up to 6 either side; Java's float % keeps the sign, so a negative x is
            // wrapped back by adding w when drawn.
            float x = (frac((float) Math.sin(seed) * 43758.547f) * w + (float) Math.sin(t * 0.6f + i) * 6) % w;
            // The falling position wraps at h, so flakes leaving the bottom reappear at the top.
            float y = (frac((float) Math.sin(seed * 1.7f) * 24634.63f) * h + t * speed) % h;
            // Opacity cycles through five levels from 60 to 172 by index.
            circle(g, x < 0 ? x + w : x, y, size, alpha(0xFFFFFF, 60 + (i % 5) * 28));
        }
    }

    private static float frac(float v) {
        // Fractional part measured from the floor: frac(2.75) = 0.75 and frac(-1.25) = 0.75, so
        // the result lies in [0, 1).
        return v - (float) Math.floor(v);
    }

    // ------------------------------------------------------------------ pixel-art icons

    /*
     * 16x16 pixel-art icons: each row is a string of palette keys (see PIXEL_KEYS and PIXEL_COLORS), '.' is
     * transparent. Icons without pixel art fall back to the shapes in icon().
     */

    private static final Map<String, String[]> PIXELS = new HashMap<>();

    /**
     * A character's position in PIXEL_KEYS selects the colour at the same index of PIXEL_COLORS;
     * both hold 23 entries, so a new key needs a colour inserted at the matching position.
     */
    private static final String PIXEL_KEYS = "KWwgGRrYyLEeBbCcNnTPpOM";
    private static final int[] PIXEL_COLORS = {
            -15000805, -1, -2564380, -7629407,                // K W w g
            -11906210, -2539445, -6542797, -868018,           // G R r Y
            -4617682, -5722, -12602789, -13992385,            // y L E e
            -11887648, -13800274, -5708555, -10504236,        // B b C c
            -7710157, -10733026, -3630230, -6274872,          // N n T P
            -9753972, -1013202, -1541639                      // p O M
    };

    static {
        // Filled once at class initialization; because icon() tries pixel() first, art registered
        // here takes precedence over a shape case with the same id.
        PIXELS.put("gift_green", new String[]{
                "................",
                ".....LL..LL.....",
                "....L..LL..L....",
                "....L..LL..L....",
                ".....LLLLLL.....",
                "..KKKKKLLKKKKK..",
                "..KEEEELLEEEEK..",
                "..KEEEELLEEEEK..",
                "..KKKKKLLKKKKK..",
                "...KEEELLEEEK...",
                "...KEEELLEEEK...",
                "...KEEELLEEEK...",
                "...KeeeLLeeeK...",
                "...KeeeLLeeeK...",
                "...KKKKKKKKKK...",
                "................"});
        // Same shape as gift_green with other keys: W for the bow and ribbon, B and b for the box
        // faces.
        PIXELS.put("gift_blue", new String[]{
                "................",
                ".....WW..WW.....",
                "....W..WW..W....",
                "....W..WW..W....",
                ".....WWWWWW.....",
                "..KKKKKWWKKKKK..",
                "..KBBBBWWBBBBK..",
                "..KBBBBWWBBBBK..",
                "..KKKKKWWKKKKK..",
                "...KBBBWWBBBK...",
                "...KBBBWWBBBK...",
                "...KBBBWWBBBK...",
                "...KbbbWWbbbK...",
                "...KbbbWWbbbK...",
                "...KKKKKKKKKK...",
                "................"});
        PIXELS.put("gift_gold", new String[]{
                "................",
                ".....RR..RR.....",
                "....R..RR..R....",
                "....R..RR..R....",
                ".....RRRRRR.....",
                "..KKKKKRRKKKKK..",
                "..KYYYYRRYYYYK..",
                "..KYYYYRRYYYYK..",
                "..KKKKKRRKKKKK..",
                "...KYYYRRYYYK...",
                "...KYYYRRYYYK...",
                "...KYYYRRYYYK...",
                "...KyyyRRyyyK...",
                "...KyyyRRyyyK...",
                "...KKKKKKKKKK...",
                "................"});
        PIXELS.put("snowflake", new String[]{
                ".......CC.......",
                ".....C.CC.C.....",
                "......CCCC......",
                ".C.....CC.....C.",
                "..C.C..CC..C.C..",
                ".CCC.C.CC.C.CCC.",
                "....CCCCCCCC....",
                "CCCCCCCWWCCCCCCC",
                "CCCCCCCWWCCCCCCC",
                "....CCCCCCCC....",
                ".CCC.C.CC.C.CCC.",
                "..C.C..CC..C.C..",
                ".C.....CC.....C.",
                "......CCCC......",
                ".....C.CC.C.....",
                ".......CC......."});
        PIXELS.put("reins", new String[]{
                "................",
                "....NNNNNN......",
                "...N......N.....",
                "..N........N....",
                "..N........N....",
                "..N........N....",
                "...N......N.....",
                "....NNNNNN......",
                "......NN........",
                ".....YYYY.......",
                ".....Y..Y.......",
                ".....YYYY.......",
                "......NN........",
                ".....N..N.......",
                "....N....N......",
                "...N......N....."});
        PIXELS.put("fragment", new String[]{
                "................",
                "................",
                "....bbbbbb......",
                "...bBBBBBBb.....",
                "..bBBWBBBBBb....",
                "..bBBWBBBWBBb...",
                "..bBWWWBBWBBb...",
                "..bBBWBBBWBBb...",
                "...bBBBBWWWBb...",
                "...bBBBBBWBb....",
                "....bBBBBBBb....",
                ".....bBBBBb.....",
                "......bbbb......",
                "................",
                "................",
                "................"});
        PIXELS.put("blueprint", new String[]{
                "................",
                ".bbbbbbbbbbbbbb.",
                ".bBBBBWBBBBWBBb.",
                ".bBBBBWBBBBWBBb.",
                ".bWWWWWWWWWWWWb.",
                ".bBBBBWBBBBWBBb.",
                ".bBBBWWWWBBWBBb.",
                ".bBBWBWBBWBWBBb.",
                ".bBBWBWBBWBWBBb.",
                ".bBBBWWWWBBWBBb.",
                ".bWWWWWWWWWWWWb.",
                ".bBBBBWBBBBWBBb.",
                ".bBBBBWBBBBWBBb.",
                ".bbbbbbbbbbbbbb.",
                "................",
                "................"});
        PIXELS.put("wall", new String[]{
                "................",
                "................",
                ".KKKKKKKKKKKKKK.",
                ".KwwwwKwwwwwwKK.",
                ".KwwwwKwwwwwwKK.",
                ".KKKKKKKKKKKKKK.",
                ".KwwKwwwwwKwwwK.",
                ".KwwKwwwwwKwwwK.",
                ".KKKKKKKKKKKKKK.",
                ".KwwwwwKwwwwKwK.",
                ".KwwwwwKwwwwKwK.",
                ".KKKKKKKKKKKKKK.",
                ".KwKwwwwwKwwwwK.",
                ".KwKwwwwwKwwwwK.",
                ".KKKKKKKKKKKKKK.",
                "................"});
        PIXELS.put("bell", new String[]{
                "................",
                ".......YY.......",
                "......YYYY......",
                ".....YLYYYY.....",
                "....YLYYYYYY....",
                "....YLYYYYYY....",
                "....YLYYYYYY....",
                "....YYYYYYYy....",
                "...YYYYYYYYyy...",
                "...YYYYYYYYyy...",
                "..YYYYYYYYYYyy..",
                "..yyyyyyyyyyyy..",
                ".......KK.......",
                "......KYYK......",
                ".......KK.......",
                "................"});
        PIXELS.put("cookie", new String[]{
                "................",
                ".....nnnnnn.....",
                "....nTTTTTTn....",
                "...nTTTnTTTTn...",
                "..nTTTTTTTnTTn..",
                "..nTnTTTTTTTTn..",
                "..nTTTTTnTTTTn..",
                "..nTTTTTTTTTTn..",
                "..nTTnTTTTTnTn..",
                "..nTTTTTnTTTTn..",
                "..nTTTTTTTTTTn..",
                "...nTTnTTTTTn...",
                "....nTTTTTTn....",
                ".....nnnnnn.....",
                "................",
                "................"});
        PIXELS.put("lock", new String[]{
                "................",
                ".....GGGGGG.....",
                "....GG....GG....",
                "....GG....GG....",
                "....GG....GG....",
                "....GG....GG....",
                "..YYYYYYYYYYYY..",
                "..YLLLLLLLLLLy..",
                "..YLYYYKKYYYYy..",
                "..YLYYYKKYYYYy..",
                "..YLYYYYKYYYYy..",
                "..YLYYYYKYYYYy..",
                "..YLYYYYYYYYYy..",
                "..Yyyyyyyyyyyy..",
                "................",
                "................"});
        PIXELS.put("check", new String[]{
                "................",
                "................",
                ".............EE.",
                "............EEE.",
                "...........EEE..",
                "..........EEE...",
                ".........EEE....",
                ".EE.....EEE.....",
                ".EEE...EEE......",
                "..EEE.EEE.......",
                "...EEEEE........",
                "....EEE.........",
                ".....E..........",
                "................",
                "................",
                "................"});
        PIXELS.put("tree", new String[]{
                ".......YY.......",
                ".......YY.......",
                "......EEEE......",
                ".....EEEEEE.....",
                "......eEEe......",
                ".....EEEEEE.....",
                "....EEEREEEE....",
                "...EEEEEEEEEE...",
                ".....eEEEEe.....",
                "....EEEEEBEE....",
                "...EEYEEEEEEE...",
                "..EEEEEEEEEEEE..",
                ".eeeeeeeeeeeeee.",
                ".......NN.......",
                ".......NN.......",
                "......nNNn......"});
        PIXELS.put("sack", new String[]{
                "................",
                "......nNNn......",
                ".....nNNNNn.....",
                "......YYYY......",
                ".....nNNNNn.....",
                "....nNNNNNNn....",
                "...nNTNNNNNNn...",
                "..nNTNNNNNNNNn..",
                "..nNTNNNNNNNNn..",
                "..nNNNNNNNNNNn..",
                "..nNNNNNNNNNNn..",
                "..nNNNNNNNNNNn..",
                "..nNNNNNNNNNnn..",
                "...nNNNNNNNnn...",
                "....nnnnnnnn....",
                "................"});
        PIXELS.put("clock", new String[]{
                "................",
                ".....KKKKKK.....",
                "...KKWWWWWWKK...",
                "..KWWWWKWWWWWK..",
                "..KWWWWKWWWWWK..",
                ".KWWWWWKWWWWWWK.",
                ".KWWWWWKWWWWWWK.",
                ".KWWWWWKKKKWWWK.",
                ".KWWWWWWWWWWWWK.",
                ".KWWWWWWWWWWWWK.",
                ".KWWWWWWWWWWWWK.",
                "..KWWWWWWWWWWK..",
                "..KWWWWWWWWWWK..",
                "...KKWWWWWWKK...",
                ".....KKKKKK.....",
                "................"});
        PIXELS.put("star", new String[]{
                "................",
                ".......YY.......",
                ".......YY.......",
                "......YYYY......",
                "......YLYY......",
                ".YYYYYYLYYYYYYY.",
                "..YYYYLYYYYYYY..",
                "...YYYYYYYYYY...",
                "....YYYYYYYY....",
                "....YYYYYYYY....",
                "...YYYYYYYYYY...",
                "...YYYY..YYYY...",
                "..YYYY....YYYY..",
                "..YY........YY..",
                "................",
                "................"});
        PIXELS.put("sleigh", new String[]{
                "................",
                "................",
                "..RR............",
                "..RRR...........",
                "..RRRR.......R..",
                "..RRRRRRRRRRRR..",
                "..RRRRRRRRRRRR..",
                "..rRRRRRRRRRRr..",
                "...rrrrrrrrrr...",
                "....K......K..Y.",
                "....K......K..Y.",
                ".YYYYYYYYYYYYY..",
                "................",
                "................",
                "................",
                "................"});
        PIXELS.put("trophy", new String[]{
                "................",
                "..YYYYYYYYYYYY..",
                ".Y.YLYYYYYYYY.Y.",
                ".Y.YLYYYYYYYY.Y.",
                ".Y.YLYYYYYYYY.Y.",
                "..YYLYYYYYYYYY..",
                "...YYYYYYYYYY...",
                "....YYYYYYYY....",
                ".....YYYYYY.....",
                "......YYYY......",
                ".......yy.......",
                ".......yy.......",
                ".....yyyyyy.....",
                "....YYYYYYYY....",
                "....yyyyyyyy....",
                "................"});
        PIXELS.put("potion", new String[]{
                "................",
                "......NNNN......",
                "......NTTN......",
                ".......gg.......",
                "......gWWg......",
                "......g..g......",
                ".....g....g.....",
                "....g......g....",
                "...gRRRRRRRRg...",
                "...gRWRRRRRRg...",
                "...gRWRRRRRRg...",
                "...gRRRRRRRRg...",
                "...grrrrrrrrg...",
                "....gggggggg....",
                "................",
                "................"});
        PIXELS.put("power", new String[]{
                ".............WW.",
                "............WwW.",
                "...........WwW..",
                "..........WwW...",
                ".........WwW....",
                "........WwW.....",
                ".......WwW......",
                "..N...WwW.......",
                "..NN.WwW........",
                "...NNwW.........",
                "....NN..........",
                "...NNNN.........",
                "..YN..NN........",
                ".YY.............",
                ".Y..............",
                "................"});
        PIXELS.put("energy", new String[]{
                "................",
                "..KKKKKKKKKKKK..",
                "..KBBBBBWBBBBK..",
                "..KBBBBBWBBBBK..",
                "..KBBBBBWBBBBK..",
                "..KWWWWWWWWWWK..",
                "..KBBBBBWBBBBK..",
                "..KBBBBBWBBBBK..",
                "..KbBBBBWBBBbK..",
                "...KbBBBWBBbK...",
                "...KbBBBWBBbK...",
                "....KbBBWBbK....",
                ".....KbBWbK.....",
                "......KbbK......",
                ".......KK.......",
                "................"});
        PIXELS.put("haste", new String[]{
                "................",
                "...NNNNNNNNNN...",
                "....gWWWWWWg....",
                "....gWLLLLWg....",
                ".....gLLLLg.....",
                "......gLLg......",
                ".......gg.......",
                ".......gL.......",
                "......g.Lg......",
                ".....g..L.g.....",
                "....g..LLL.g....",
                "....g.LLLLLg....",
                "....gLLLLLLg....",
                "...NNNNNNNNNN...",
                "................",
                "................"});
        PIXELS.put("ult", new String[]{
                "................",
                ".......YY.......",
                "..Y....YY....Y..",
                "...Y...OO...Y...",
                "....Y.OOOO.Y....",
                ".....OOYYOO.....",
                "....OOYLLYOO....",
                ".YYOOYLWWLYOOYY.",
                ".YYOOYLWWLYOOYY.",
                "....OOYLLYOO....",
                ".....OOYYOO.....",
                "....Y.OOOO.Y....",
                "...Y...OO...Y...",
                "..Y....YY....Y..",
                ".......YY.......",
                "................"});
        PIXELS.put("rift", new String[]{
                "................",
                ".....pPPPPp.....",
                "...pPPMMMMPPp...",
                "..pPMMCCCCMMPp..",
                "..PMCCWWWWCCMP..",
                ".pPMCWppppWCMPp.",
                ".PMCWp....pWCMP.",
                ".PMCWp.WW.pWCMP.",
                ".PMCWp.WW.pWCMP.",
                ".PMCWp....pWCMP.",
                ".pPMCWppppWCMPp.",
                "..PMCCWWWWCCMP..",
                "..pPMMCCCCMMPp..",
                "...pPPMMMMPPp...",
                ".....pPPPPp.....",
                "................"});
        PIXELS.put("mega", new String[]{
                "................",
                "................",
                "......MMMM......",
                ".....MWWMMM.....",
                "....MWMMMMMM....",
                "...MWMMMMMMMM...",
                "..MMMMMMMMMMpM..",
                "..MMMMMMMMMMpp..",
                "...MMMMMMMMpp...",
                "....MMMMMMpp....",
                ".....MMMMpp.....",
                "......MMpp......",
                ".......pp.......",
                "................",
                "................",
                "................"});
        PIXELS.put("move", new String[]{
                "................",
                "..NNNNNNNNNNN...",
                ".NPPPPPPPPPPPN..",
                ".NPPPPPPPPPPPNw.",
                ".NPPYYYYYYPPPNw.",
                ".NPPYPPPPYPPPNw.",
                ".NPPYYYYYYPPPNw.",
                ".NPPPPPPPPPPPNw.",
                ".NPPPPPPPPPPPNw.",
                ".NPPPYYYYPPPPNw.",
                ".NPPPPPPPPPPPNw.",
                ".NPPPPPPPPPPPNw.",
                ".NppppppppppppNw",
                "..NNNNNNNNNNNNw.",
                "...wwwwwwwwwww..",
                "................"});
    }

    /**
     * Returns false without drawing when no art is registered, which lets icon() fall back to
     * shapes.
     */
    private static boolean pixel(class_332 g, String id, float x, float y, float u) {
        String[] rows = PIXELS.get(id);
        if (rows == null) return false;
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            for (int c = 0; c < row.length();) { // draw runs of one key as one quad
                char ch = row.charAt(c);
                // Example: row ".....LL..LL....." scans as runs of 5 dots, LL at column 5, 2 dots,
                // LL at column 9 and 5 dots; only the two LL runs are drawn, each 2u wide.
                int end = c + 1;
                while (end < row.length() && row.charAt(end) == ch) end++;
                int key = PIXEL_KEYS.indexOf(ch);
                // Characters not in PIXEL_KEYS give -1 and are skipped, which is how '.' stays
                // transparent.
                if (key >= 0) {
                    // Each run is widened and heightened by 0.02 so neighbouring quads overlap
                    // slightly and no hairline gaps appear at fractional scales; each row is read
                    // with its own length.
                    rect(g, x + c * u, y + r * u, (end - c) * u + 0.02f, u + 0.02f, PIXEL_COLORS[key]);
                }
                c = end;
            }
        }
        return true;
    }

    /**
     * Draws a named icon on a 16-unit canvas centered at (cx, cy): pixel art when PIXELS has it, simple shapes
     * otherwise.
     */
    static void icon(class_332 g, String kind, float cx, float cy, float size) {
        // u is one canvas unit: size 32 gives u = 2 and a canvas from cx - 16 to cx + 16.
        float u = size / 16f;
        float x = cx - size / 2f, y = cy - size / 2f;
        // Pixel art wins whenever PIXELS has kind; the shapes below are drawn only for kinds
        // without art.
        if (pixel(g, kind, x, y, u)) return;
        switch (kind) {
            case "gift_green" -> gift(g, x, y, u, -12602789, -13992385, -8054);
            case "gift_blue" -> gift(g, x, y, u, -11887648, -13800274, SNOW);
            case "gift_gold" -> {
                glow(g, cx, cy, size * 0.85f, alpha(GOLD, 90), alpha(GOLD, 0));
                gift(g, x, y, u, GOLD, GOLD_DK, RED_HI);
            }
            case "snowflake" -> {
                // Three lines through the centre at 0, 60 and 120 degrees give six arms of 6.5u
                // each.
                for (int i = 0; i < 3; i++) {
                    double a = Math.toRadians(i * 60);
                    float dx = (float) Math.cos(a) * 6.5f * u;
                    float dy = (float) Math.sin(a) * 6.5f * u;
                    line(g, cx - dx, cy - dy, cx + dx, cy + dy, 1.5f * u, FROST);
                    for (int s = -1; s <= 1; s += 2) { // side branches on both arms
                        // Branches start 62% along the arm; s = -1 mirrors both the start point
                        // and the branch direction for the opposite arm.
                        float bx = cx + dx * 0.62f * s;
                        float by = cy + dy * 0.62f * s;
                        double b1 = a + Math.toRadians(40 * s);
                        double b2 = a - Math.toRadians(40 * s);
                        line(g, bx, by, bx + (float) Math.cos(b1) * 2.4f * u * s,
                                by + (float) Math.sin(b1) * 2.4f * u * s, 1.1f * u, FROST);
                        line(g, bx, by, bx + (float) Math.cos(b2) * 2.4f * u * s,
                                by + (float) Math.sin(b2) * 2.4f * u * s, 1.1f * u, FROST);
                    }
                }
                circle(g, cx, cy, 1.3f * u, SNOW);
            }
            case "reins" -> {
                arc(g, cx, cy - 1 * u, 4.2f * u, 6 * u, 180, 360, -7710165);
                line(g, cx - 5.1f * u, cy - 1 * u, cx - 2.5f * u, cy + 6 * u, 1.9f * u, -7710165);
                line(g, cx + 5.1f * u, cy - 1 * u, cx + 2.5f * u, cy + 6 * u, 1.9f * u, -7710165);
                circle(g, cx - 2.5f * u, cy + 6 * u, 1.7f * u, GOLD);
                circle(g, cx + 2.5f * u, cy + 6 * u, 1.7f * u, GOLD);
                circle(g, cx, cy - 6 * u, 1.5f * u, GOLD);
            }
            case "fragment" -> {
                quad(g, x + 3 * u, y + 2 * u, x + 13 * u, y + 4 * u, x + 11 * u, y + 13 * u, x + 2 * u, y + 11 * u, -12617544);
                line(g, x + 4 * u, y + 6 * u, x + 11 * u, y + 7.3f * u, 0.9f * u, alpha(SNOW, 200));
                line(g, x + 4 * u, y + 9 * u, x + 9 * u, y + 10 * u, 0.9f * u, alpha(SNOW, 200));
            }
            case "blueprint" -> {
                roundRect(g, x + 2 * u, y + 1.5f * u, 12 * u, 13 * u, 1.5f * u, -13670744);
                for (int i = 1; i <= 2; i++)
                    rect(g, x + 2 * u, y + (1.5f + i * 4.3f) * u, 12 * u, 0.6f * u, alpha(SNOW, 90));
                for (int i = 1; i <= 2; i++)
                    rect(g, x + (2 + i * 4) * u, y + 1.5f * u, 0.6f * u, 13 * u, alpha(SNOW, 90));
                arc(g, cx, cy, 2.2f * u, 3.1f * u, 0, 360, SNOW);
            }
            case "wall" -> {
                roundRect(g, x + 2 * u, y + 2 * u, 12 * u, 12 * u, 2 * u, -7351320);
                quad(g, x + 4 * u, y + 4 * u, x + 8 * u, y + 4 * u, x + 5 * u, y + 9 * u, x + 4 * u, y + 9 * u,
                        alpha(0xFFFFFF, 190));
                line(g, x + 9 * u, y + 12 * u, x + 12 * u, y + 7 * u, u, alpha(0xFFFFFF, 150));
            }
            case "bell" -> {
                arc(g, cx, cy - 1 * u, 0, 5 * u, 180, 360, GOLD);
                quad(g, cx - 5 * u, cy - 1 * u, cx + 5 * u, cy - 1 * u, cx + 6.5f * u, cy + 4 * u, cx - 6.5f * u, cy + 4 * u, GOLD);
                rect(g, cx - 6.5f * u, cy + 4 * u, 13 * u, 1.4f * u, GOLD_DK);
                circle(g, cx, cy + 6.3f * u, 1.5f * u, GOLD_DK);
                circle(g, cx, cy - 6.5f * u, 1.2f * u, GOLD_DK);
                line(g, cx - 2.5f * u, cy - 3 * u, cx - 3.5f * u, cy + 2 * u, u, alpha(0xFFFFFF, 150));
            }
            case "cookie" -> {
                circle(g, cx, cy, 6.5f * u, -3570374);
                circle(g, cx, cy, 5.6f * u, -2383790);
                float[][] chips = {{-2.5f, -2}, {2, -3}, {3, 1.5f}, {-1, 2.5f}, {-3.5f, 1}, {0.5f, -0.3f}};
                for (float[] c : chips) circle(g, cx + c[0] * u, cy + c[1] * u, 1.1f * u, -10865640);
            }
            case "lock" -> {
                arc(g, cx, cy - 2 * u, 2.6f * u, 4.2f * u, 180, 360, MUTED);
                roundRect(g, cx - 5 * u, cy - 2 * u, 10 * u, 8 * u, 1.5f * u, MUTED);
                circle(g, cx, cy + 1.5f * u, 1.3f * u, EDGE);
            }
            case "check" -> {
                circle(g, cx, cy, 7 * u, GREEN);
                line(g, cx - 3.5f * u, cy + 0.2f * u, cx - 1 * u, cy + 2.8f * u, 1.8f * u, -16374766);
                line(g, cx - 1 * u, cy + 2.8f * u, cx + 3.8f * u, cy - 2.8f * u, 1.8f * u, -16374766);
            }
            case "tree" -> {
                rect(g, cx - 1.2f * u, cy + 4 * u, 2.4f * u, 3.5f * u, -9747421);
                for (int i = 0; i < 3; i++) { // stacked pines
                    // Layer i has half-width 3 + 1.6i and its apex 3.3u lower than the one above:
                    // i = 0 runs from cy - 7u to a base at cy - 1.5u, i = 2 from cy - 0.4u to cy +
                    // 4.5u, so the layers overlap.
                    float half = 3f + i * 1.6f;
                    float ty = cy - (7 - i * 3.3f) * u;
                    tri(g, cx, ty, cx - half * u, cy + (-1.5f + i * 3f) * u, cx + half * u, cy + (-1.5f + i * 3f) * u, -13657516);
                }
                star(g, cx, cy - 7 * u, 1.9f * u, GOLD);
            }
            case "sack" -> {
                quad(g, cx - 2.5f * u, cy - 4 * u, cx + 2.5f * u, cy - 4 * u, cx + 3.5f * u, cy - 6.5f * u,
                        cx - 3.5f * u, cy - 6.5f * u, -7710165); // gather
                roundRect(g, cx - 6 * u, cy - 4 * u, 12 * u, 11 * u, 4.5f * u, -5738438);
                rect(g, cx - 3 * u, cy - 4.4f * u, 6 * u, 1.3f * u, RED);
            }
            case "clock" -> {
                circle(g, cx, cy, 6.5f * u, MUTED);
                circle(g, cx, cy, 5.2f * u, EDGE);
                line(g, cx, cy, cx, cy - 3.6f * u, 1.1f * u, SNOW);
                line(g, cx, cy, cx + 2.6f * u, cy + 1.2f * u, 1.1f * u, SNOW);
            }
            case "star" -> star(g, cx, cy, 7 * u, GOLD);
            case "sleigh" -> {
                quad(g, x + 2 * u, y + 5 * u, x + 13 * u, y + 5 * u, x + 12 * u, y + 10 * u, x + 4 * u, y + 10 * u, RED);
                rect(g, x + 2 * u, y + 4 * u, 3 * u, 6 * u, RED_DK);
                line(g, x + 1.5f * u, y + 13 * u, x + 13.5f * u, y + 13 * u, 1.2f * u, GOLD);
                arc(g, x + 13.5f * u, y + 11.2f * u, 1.2f * u, 2.4f * u, -90, 90, GOLD);
                line(g, x + 5 * u, y + 10 * u, x + 5 * u, y + 13 * u, 0.9f * u, GOLD_DK);
                line(g, x + 11 * u, y + 10 * u, x + 11 * u, y + 13 * u, 0.9f * u, GOLD_DK);
            }
            case "trophy" -> {
                quad(g, cx - 4.5f * u, cy - 6 * u, cx + 4.5f * u, cy - 6 * u, cx + 2.8f * u, cy + 0.5f * u, cx - 2.8f * u, cy + 0.5f * u, GOLD);
                arc(g, cx - 4.5f * u, cy - 3.5f * u, 1.6f * u, 2.6f * u, 90, 270, GOLD_DK);
                arc(g, cx + 4.5f * u, cy - 3.5f * u, 1.6f * u, 2.6f * u, -90, 90, GOLD_DK);
                rect(g, cx - 1 * u, cy + 0.5f * u, 2 * u, 3 * u, GOLD_DK);
                rect(g, cx - 3.5f * u, cy + 3.5f * u, 7 * u, 2 * u, GOLD);
            }
            case "potion" -> {
                rect(g, cx - 1.6f * u, cy - 7 * u, 3.2f * u, 3 * u, -4668212);
                rect(g, cx - 2.2f * u, cy - 7.6f * u, 4.4f * u, 1.3f * u, -7710165);
                circle(g, cx, cy + 1.5f * u, 5.4f * u, -2034945);
                circle(g, cx, cy + 2 * u, 4.4f * u, -1554854);
                circle(g, cx - 1.6f * u, cy + 0.6f * u, 1.1f * u, alpha(0xFFFFFF, 190));
            }
            case "power" -> {
                tri(g, cx, cy - 7 * u, cx - 5.5f * u, cy + 1 * u, cx + 5.5f * u, cy + 1 * u, -38369);
                circle(g, cx, cy + 1.5f * u, 5.5f * u, -38369);
                tri(g, cx, cy - 3 * u, cx - 3 * u, cy + 2 * u, cx + 3 * u, cy + 2 * u, GOLD);
                circle(g, cx, cy + 2.5f * u, 3 * u, GOLD);
            }
            case "energy" -> {
                circle(g, cx - 2.8f * u, cy - 2 * u, 3.6f * u, GREEN);
                circle(g, cx + 2.8f * u, cy - 2 * u, 3.6f * u, GREEN);
                tri(g, cx, cy + 6.8f * u, cx + 6.2f * u, cy - 0.6f * u, cx - 6.2f * u, cy - 0.6f * u, GREEN);
                line(g, cx - 3.6f * u, cy - 3 * u, cx - 1.8f * u, cy - 4 * u, u, alpha(0xFFFFFF, 170));
            }
            case "haste" -> {
                circle(g, cx, cy, 6.5f * u, FROST);
                circle(g, cx, cy, 5.2f * u, EDGE);
                line(g, cx, cy, cx, cy - 3.6f * u, 1.1f * u, SNOW);
                line(g, cx, cy, cx + 2.6f * u, cy + 1.2f * u, 1.1f * u, SNOW);
            }
            case "move" -> {
                star(g, cx, cy, 7 * u, -7351320);
                star(g, cx, cy, 3.6f * u, SNOW);
            }
            // Unknown kinds, including the empty string anyIcon passes for null, become a muted
            // disc of radius 5u.
            default -> circle(g, cx, cy, 5 * u, MUTED);
        }
    }

    /** Gift box in the given box/lid/ribbon colors, u = px per 1/16 of the icon. */
    private static void gift(class_332 g, float x, float y, float u, int base, int dark, int ribbon) {
        // The box is drawn first, then the wider lid over its top, then the ribbon, bow and sheen
        // on top of both; reordering would hide the ribbon under the box.
        roundRect(g, x + 2.5f * u, y + 6 * u, 11 * u, 8.5f * u, 1.2f * u, base);   // box
        roundRect(g, x + 1.5f * u, y + 4 * u, 13 * u, 3.2f * u, 1 * u, dark);      // lid
        rect(g, x + 7 * u, y + 4 * u, 2 * u, 10.5f * u, ribbon);                    // ribbon
        tri(g, x + 8 * u, y + 4.2f * u, x + 3.8f * u, y + 1.2f * u, x + 5.3f * u, y + 4.6f * u, ribbon);
        tri(g, x + 8 * u, y + 4.2f * u, x + 12.2f * u, y + 1.2f * u, x + 10.7f * u, y + 4.6f * u, ribbon);
        rectGrad(g, x + 3.2f * u, y + 7.4f * u, 3 * u, 6 * u, alpha(0xFFFFFF, 50), 0); // sheen
    }

    // ------------------------------------------------------------------ artwork

    private static final Map<String, Boolean> ART = new HashMap<>();

    /**
     * Draws a 64x64 texture scaled to `size` and centered at (cx, cy). `path` is a resource location. Returns false
     * (drawing nothing) when the path is invalid or the resource is missing; the lookup result is cached per path.
     */
    static boolean art(class_332 g, String path, float cx, float cy, float size) {
        // Unparseable paths return false before the cache is touched.
        class_2960 rl = class_2960.method_12829(path);
        if (rl == null) return false;
        Boolean have = ART.get(path);
        // The resource lookup runs only on the first call per path; the answer, present or not, is
        // kept, and nothing in this class clears ART.
        if (have == null) {
            have = class_310.method_1551().method_1478().method_14486(rl).isPresent();
            ART.put(path, have);
        }
        if (!have) return false;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(cx - size / 2f, cy - size / 2f, 0f);
        // The full 64x64 region is drawn at the origin and scaled by size / 64, so size 32 halves
        // it; the call declares the texture as 64 by 64.
        pose.method_22905(size / 64f, size / 64f, 1f);
        // Blending is enabled before the draw so translucent texels mix with what is behind them.
        RenderSystem.enableBlend();
        g.method_25293(rl, 0, 0, 64, 64, 0f, 0f, 64, 64, 64, 64);
        pose.method_22909();
        return true;
    }

    /**
     * Any icon string: "pokemon:<spec>" renders the Pokemon model, "namespace:item" draws a real item stack, anything
     * else goes to {@link #icon}.
     */
    static void anyIcon(class_332 g, String icon, float cx, float cy, float size) {
        // Null is treated as empty, which reaches icon() and its default disc.
        String k = icon == null ? "" : icon;
        // The 8-character prefix is stripped, and the model is drawn 0.9 of the box tall with its
        // feet 0.42 size below the centre. This test comes first because any other string
        // containing a colon is treated as a registry id.
        if (k.startsWith("pokemon:")) pokemon(g, k.substring(8), cx, cy + size * 0.42f, size * 0.9f);
        else if (k.contains(":")) item(g, k, cx, cy, size);
        else icon(g, k, cx, cy, size);
    }

    /** A real item from the registry ("cobblemon:poke_ball"), drawn centered; falls back to the green gift icon. */
    static void item(class_332 g, String id, float cx, float cy, float size) {
        // Starts from the empty stack, so any failure below leaves it empty and triggers the
        // fallback.
        class_1799 stack = class_1799.field_8037;
        try {
            // Ids are trimmed and lower-cased before parsing; an unknown id leaves the stack
            // empty, and an exception during lookup is swallowed with the same effect.
            class_2960 rl = class_2960.method_12829(id.trim().toLowerCase(Locale.ROOT));
            if (rl != null && class_7923.field_41178.method_10250(rl))
                stack = new class_1799(class_7923.field_41178.method_10223(rl));
        } catch (Throwable ignored) {
        }
        // An empty stack, or one holding the item constant it is compared with, shows the green
        // gift instead.
        if (stack.method_7960() || stack.method_7909() == class_1802.field_8162) {
            icon(g, "gift_green", cx, cy, size);
            return;
        }
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(cx - size / 2f, cy - size / 2f, 0f);
        // Item stacks draw on a 16-unit square, so the pose is scaled by size / 16: size 24 draws
        // at 1.5x with its top-left at the box corner.
        pose.method_22905(size / 16f, size / 16f, 1f);
        g.method_51427(stack, 0, 0);
        pose.method_22909();
    }

    /**
     * A Pokemon model sized to the box, standing on footY. `spec` is "species [aspect...] [scale=N]" (shiny is taken
     * from the aspects; the optional scale, clamped to 0.1..3, multiplies the model size); models are cached
     * client-side by spec.
     */
    static void pokemon(class_332 g, String spec, float cx, float footY, float size) {
        // The spec is trimmed and lower-cased, so cache keys ignore case and surrounding spaces.
        String key = spec == null ? "" : spec.trim().toLowerCase(Locale.ROOT);
        float userScale = 1f;
        // Example: "Pikachu shiny scale=1.5" becomes key "pikachu shiny" with userScale 1.5;
        // scale=9 is clamped to 3, and scale=abc keeps 1 while the token is still removed.
        int si = key.indexOf("scale=");
        if (si >= 0) {
            int end = key.indexOf(' ', si);
            if (end < 0) end = key.length();
            try {
                userScale = Math.max(0.1f, Math.min(3.0f, Float.parseFloat(key.substring(si + 6, end))));
            } catch (NumberFormatException ignored) {
            }
            // Removing the token can leave doubled or trailing spaces, so whitespace is collapsed
            // to keep one cache key per spec.
            key = (key.substring(0, si) + key.substring(end)).trim().replaceAll("\\s+", " ");
        }
        PokemonEntity entity = model(key);
        if (entity == null) {
            // Placeholder circle with an initial while the model is unavailable.
            circle(g, cx, footY - size * 0.5f, size * 0.42f, -14204614);
            String ini = key.isEmpty() ? "?" : key.substring(0, 1).toUpperCase(Locale.ROOT);
            centered(g, ini, cx, footY - size * 0.5f - 4, 1, MUTED);
            return;
        }
        // Both dimensions are floored at 0.4 so tiny entities do not blow up the scale, and the
        // model fits the larger of its height and 1.2 times its width. Example: h = 1, w = 0.5 and
        // size 40 give 40 / max(1, 0.6) = 40, then times userScale.
        float h = Math.max(0.4f, entity.method_17682());
        float w = Math.max(0.4f, entity.method_17681());
        float scale = (size / Math.max(h, w * 1.2f)) * userScale;
        // Fixed body/head yaw toward the viewer, level pitch.
        entity.field_6283 = 200f;
        entity.field_6220 = 200f;
        entity.method_36456(200f);
        entity.field_6241 = 200f;
        entity.field_6259 = 200f;
        entity.method_36457(0f);
        // A failure while drawing marks the key failed and drops the cached entity, so later calls
        // get null from model() and show the placeholder until forgetModels().
        try {
            // The model is anchored half the box height above the feet, offset by half the entity
            // height and rotated by pi about Z.
            class_490.method_48472(g, cx, footY - size / 2f, scale,
                    new Vector3f(0, h / 2f, 0), new Quaternionf().rotateZ((float) Math.PI), null, entity);
        } catch (Throwable t) {
            FAILED.add(key);
            MODELS.remove(key);
        }
    }

    /**
     * Built entities keyed by the normalized spec and reused every frame; entries are removed one
     * at a time when drawing fails, and all at once by forgetModels().
     */
    private static final Map<String, PokemonEntity> MODELS = new HashMap<>();
    /**
     * Specs that could not be built or drawn; checked first in model() so a broken spec is not
     * rebuilt and logged on every frame.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /**
     * Returns the cached entity, or builds and caches one; returns null for empty, failed or
     * not-yet-buildable keys.
     */
    private static PokemonEntity model(String key) {
        if (key.isEmpty() || FAILED.contains(key)) return null;
        PokemonEntity e = MODELS.get(key);
        if (e != null) return e;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return null; // no world yet: retry on a later frame
        try {
            // Example: "eevee,shiny galarian" splits on commas or spaces into eevee, shiny and
            // galarian; eevee is the species, shiny becomes the shiny flag, and galarian is the
            // one remaining aspect.
            String[] parts = key.split("[,\\s]+");
            PokemonProperties props = new PokemonProperties();
            props.setSpecies(parts[0]);
            // Level is fixed at 50 for every preview.
            props.setLevel(50);
            Set<String> aspects = new HashSet<>();
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].isBlank()) continue;
                aspects.add(parts[i]);
            }
            // shiny is removed from the set so it is not also passed on as an aspect; repeated
            // words collapse because the set keeps one of each.
            if (aspects.remove("shiny")) props.setShiny(true);
            if (!aspects.isEmpty()) props.setAspects(aspects);
            e = PokemonPreview.create(props, mc.field_1687);
            // A null from the preview factory is recorded as a failure, just like an exception.
            if (e == null) {
                FAILED.add(key);
                return null;
            }
            // Also write the aspect set into the entity's tracked data so the renderer sees exactly these aspects.
            if (!aspects.isEmpty())
                e.method_5841().method_12778(PokemonEntity.Companion.getASPECTS(), aspects);
            e.method_5875(true);
            e.field_5960 = true;
            // Cached only after setup completes, so a partly set up entity is never handed out.
            MODELS.put(key, e);
            return e;
        } catch (Throwable t) {
            // Logged once per spec, since the key enters FAILED right after.
            System.err.println("[TownExtend] christmas: couldn't show " + key + ": " + t);
            FAILED.add(key);
            return null;
        }
    }

    /** Drop cached Pokemon models and failures so they are built again. */
    static void forgetModels() {
        // Both are cleared together, so failed specs are retried and successful ones rebuilt on
        // the next draw.
        MODELS.clear();
        FAILED.clear();
    }

    // ------------------------------------------------------------------ data sugar (JsonObject state reading)

    static String str(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; } catch (Throwable t) { return ""; } }
    /**
     * Each reader returns a fixed default (empty string, 0, 0.0 or false) for a null object, a
     * missing key, a JSON null, or a value that fails conversion, such as an object read as a
     * number; callers never see the exception.
     */
    static long num(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; } catch (Throwable t) { return 0L; } }
    static double dbl(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0d; } catch (Throwable t) { return 0d; } }
    static boolean bool(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); } catch (Throwable t) { return false; } }
    /**
     * When the key is absent or holds another type, a new empty container is returned; it is not
     * attached to o, so anything added to it is not stored back.
     */
    static JsonArray arr(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    static JsonObject obj(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }

    /**
     * Negative input counts as zero, and only the two largest units are kept: 90061 gives 1d 1h
     * with the minute dropped, 3700 gives 1h 1m, 125 gives 2m, 45 gives 45s and -5 gives 0s.
     */
    static String clock(long seconds) {
        seconds = Math.max(0, seconds);
        long d = seconds / 86_400, h = seconds % 86_400 / 3_600, m = seconds % 3_600 / 60;
        return d > 0 ? d + "d " + h + "h" : h > 0 ? h + "h " + m + "m" : m > 0 ? m + "m" : seconds + "s";
    }
}

/*
 * Draws text from a glyph atlas texture, with colour codes. runs turns a string into coloured or
 * bold pieces, and codeLength recognises each code. The measuring methods scale per-glyph advances
 * from SpinsFontData by height / cellH, and raw copies atlas cells using the same scale. drawRuns
 * tints the texture per run, with an optional shadow pass. Bold is imitated by drawing the text a
 * second time, slightly shifted. Widths are always measured on stripped text, so codes take no
 * space.
 */
package com.ralverix.townextend.client.spins;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class SpinsFont {

    /**
     * The one shared font, built from the UI metrics in SpinsFontData.
     */
    public static final SpinsFont UI = new SpinsFont(SpinsTex.UIFONT, SpinsFontData.UI_CELL_W, SpinsFontData.UI_CELL_H,
            SpinsFontData.UI_BASELINE, SpinsFontData.UI_TRACKING, SpinsFontData.UI_ADVANCE);

    private final SpinsTex tex;
    private final int cellW;
    private final int cellH;
    private final int baselineCell;
    private final float tracking;
    /**
     * Per-glyph pen advance in atlas pixels. Its length also sets which characters have a glyph.
     */
    private final int[] advance;

    private SpinsFont(SpinsTex tex, int cellW, int cellH, int baselineCell,
                      float tracking, int[] advance) {
        this.tex = tex;
        this.cellW = cellW;
        this.cellH = cellH;
        this.baselineCell = baselineCell;
        this.tracking = tracking;
        this.advance = advance;
    }

    private int index(char c) {
        // Example: 'A' (65) minus FIRST (32) gives glyph 33. Characters below FIRST or past the
        // table give -1, and callers treat that as a quarter-cell gap.
        int i = c - SpinsFontData.FIRST;
        return i >= 0 && i < advance.length ? i : -1;
    }

    /** A contiguous piece of text that shares one colour and boldness. */
    @Environment(EnvType.CLIENT)
    public record Run(String text, int color, boolean bold) {}

    /**
     * Colours for the sixteen single-hex-digit codes, indexed by that digit's value.
     */
    private static final int[] LEGACY = {
            0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA,
            0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA,
            0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF,
            0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF
    };

    /**
     * Splits text into runs at formatting codes. A colour code resets bold, a bold code keeps the
     * colour, and r restores defaultColor and clears bold. The codes n, o, m and k are removed
     * without effect. For example, "&cHi &lthere" gives "Hi " in LEGACY[12] and then "there" in
     * the same colour, bold.
     */
    public static List<Run> runs(String s, int defaultColor) {
        List<Run> out = new ArrayList<>();
        if (s == null || s.isEmpty()) {
            return out;
        }
        int color = defaultColor;
        boolean bold = false;
        StringBuilder cur = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            int len = codeLength(s, i);
            if (len == 0) {
                cur.append(s.charAt(i));
                continue;
            }
            char k = Character.toLowerCase(s.charAt(i + 1));
            int hex = Character.digit(k, 16);
            // Hex colours from '#' or 'x' codes keep the current bold state. Only the sixteen
            // digit codes reset it.
            if (k == '#' || k == 'x') {
                flush(out, cur, color, bold);
                color = 0xFF000000 | rgbOf(s, i, len);
            } else if (hex >= 0) {
                flush(out, cur, color, bold);
                color = LEGACY[hex];
                bold = false;
            } else if (k == 'l') {
                flush(out, cur, color, bold);
                bold = true;
            } else if (k == 'r') {
                flush(out, cur, color, bold);
                color = defaultColor;
                bold = false;
            }
            // Skips the rest of the code; the loop's own increment moves past its last character.
            i += len - 1;
        }
        flush(out, cur, color, bold);
        return out;
    }

    /**
     * Returns how many characters the code at i spans, or 0 when it is plain text. A code starts
     * with '&' or '§'. It is 2 characters for a hex digit or one of l, r, n, o, m, k. It is 8 for
     * '#' plus six hex digits. It is 14 for 'x' followed by six prefix-and-digit pairs. Incomplete
     * or malformed codes count as plain text.
     */
    static int codeLength(String s, int i) {
        int n = s.length();
        char c = s.charAt(i);
        if (c != '&' && c != '\u00A7' || i + 1 >= n) {
            return 0;
        }
        char k = Character.toLowerCase(s.charAt(i + 1));
        if (k == '#') {
            return i + 8 <= n && isHex(s, i + 2, 6) ? 8 : 0;
        }
        if (k == 'x') {
            if (i + 14 > n) {
                return 0;
            }
            // Each of the six pairs must be a prefix character followed by a hex digit, at offsets
            // 2+2j and 3+2j from i.
            for (int j = 0; j < 6; j++) {
                char p = s.charAt(i + 2 + j * 2);
                char h = s.charAt(i + 3 + j * 2);
                if ((p != '&' && p != '\u00A7') || Character.digit(h, 16) < 0) {
                    return 0;
                }
            }
            return 14;
        }
        return Character.digit(k, 16) >= 0 || "lrnomk".indexOf(k) >= 0 ? 2 : 0;
    }

    private static boolean isHex(String s, int from, int count) {
        for (int j = 0; j < count; j++) {
            if (Character.digit(s.charAt(from + j), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int rgbOf(String s, int i, int len) {
        if (len == 8) {
            return Integer.parseInt(s.substring(i + 2, i + 8), 16);
        }
        // For the 14-character form, the digit of each pair is taken from every second position
        // starting at i+3. For example, "&x&1&2&3&4&5&6" gives "123456".
        StringBuilder hex = new StringBuilder();
        for (int j = 0; j < 6; j++) {
            hex.append(s.charAt(i + 3 + j * 2));
        }
        return Integer.parseInt(hex.toString(), 16);
    }

    private static void flush(List<Run> out, StringBuilder cur, int color, boolean bold) {
        // Empty buffers are skipped, so codes that sit next to each other never produce empty
        // runs.
        if (cur.length() > 0) {
            out.add(new Run(cur.toString(), color, bold));
            cur.setLength(0);
        }
    }

    public static String strip(String s) {
        StringBuilder sb = new StringBuilder();
        // The default colour is irrelevant here, because only the run text is kept.
        for (Run r : runs(s, 0)) {
            sb.append(r.text());
        }
        return sb.toString();
    }

    /**
     * Keeps the run's RGB but takes alpha from the caller's colour, so one alpha fades every run
     * together.
     */
    private static int withAlphaOf(int color, int tint) {
        int a = (tint >>> 24) & 0xFF;
        return (a << 24) | (color & 0x00FFFFFF);
    }

    public float width(String s, float height) {
        return rawWidth(strip(s), height);
    }

    private float rawWidth(String s, float height) {
        if (s == null || s.isEmpty()) {
            return 0f;
        }
        // Example: height 30 with cellH 60 gives k = 0.5. A glyph with advance 36 then adds (36 +
        // 6) * 0.5 = 21, and an unknown character adds 60 * 0.25 * 0.5 = 7.5.
        float k = height / cellH;
        float total = 0f;
        for (int n = 0; n < s.length(); n++) {
            int i = index(s.charAt(n));
            total += (i < 0 ? cellH * 0.25f : advance[i] + tracking) * k;
        }
        return total;
    }

    public float fit(String s, float height, float maxWidth) {
        float w = width(s, height);
        // Shrinks the height in proportion when the text is too wide. A width of 500 at height 1.5
        // with max 400 gives 1.2. A zero width returns the height unchanged, which avoids dividing
        // by zero.
        return w <= maxWidth || w <= 0f ? height : height * (maxWidth / w);
    }

    /** Distance from the top of a line of {@code height} to its baseline. */
    public float baseline(float height) {
        return height * baselineCell / cellH;
    }

    public String clip(String s, float height, float maxWidth) {
        if (s == null) {
            return "";
        }
        // When the text must be clipped, codes are copied whole and add no width, so colours
        // survive. Characters are added only while the text plus ".." still fits. The result
        // always ends in "..", even when no character fits.
        if (width(s, height) <= maxWidth) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            int len = codeLength(s, i);
            if (len > 0) {
                out.append(s, i, i + len);
                i += len - 1;
            } else if (width(out.toString() + s.charAt(i) + "..", height) > maxWidth) {
                break;
            } else {
                out.append(s.charAt(i));
            }
        }
        return out + "..";
    }

    public void raw(class_332 g, String s, float x, float y, float height) {
        if (s == null || s.isEmpty()) {
            return;
        }
        float k = height / cellH;
        float cw = cellW * k;
        float pen = 0f;
        for (int n = 0; n < s.length(); n++) {
            int i = index(s.charAt(n));
            if (i < 0) {
                pen += cellH * 0.25f * k;
                continue;
            }
            // Glyph i sits at column i % COLS and row i / COLS of the atlas, in whole cells. The
            // full cell width is drawn, but the pen moves only by advance plus tracking, so
            // neighbouring cells overlap.
            tex.drawPart(g, x + pen, y, cw, height, (i % SpinsFontData.COLS) * cellW, (i / SpinsFontData.COLS) * cellH, cellW, cellH);
            pen += (advance[i] + tracking) * k;
        }
    }

    public void draw(class_332 g, String s, float x, float y, float height, int argb) {
        // The caller's colour is also the runs' starting colour, so uncoloured text is drawn in
        // argb.
        drawRuns(g, runs(s, argb), x, y, height, argb, true);
    }

    public void drawRuns(class_332 g, List<Run> runs, float x, float y, float height, int argb, boolean shadow) {
        // Shadow and bold offsets grow with height but have floors. At height 20 the shadow offset
        // is max(0.7, 1.1) = 1.1.
        float off = Math.max(0.7f, height * 0.055f);
        float boldOff = Math.max(0.5f, height * 0.06f);
        if (shadow) {
            // The whole shadow pass uses one dark tint, at 85% of the caller's alpha, whatever
            // colour each run has.
            tex.tintOnly(g, SpinsTheme.withAlpha(0xFF120A04, alphaOf(argb) * 0.85f));
            float pen = 0f;
            for (Run r : runs) {
                raw(g, r.text(), x + pen + off, y + off, height);
                if (r.bold()) {
                    raw(g, r.text(), x + pen + off + boldOff, y + off, height);
                }
                pen += rawWidth(r.text(), height);
            }
        }
        float pen = 0f;
        for (Run r : runs) {
            tex.tintOnly(g, withAlphaOf(r.color(), argb));
            raw(g, r.text(), x + pen, y, height);
            if (r.bold()) {
                raw(g, r.text(), x + pen + boldOff, y, height);
            }
            pen += rawWidth(r.text(), height);
        }
        // The tint is cleared at the end, so later draws from this texture are not coloured by the
        // last run.
        tex.clearTint(g);
    }

    public void center(class_332 g, String s, float cx, float y, float height, int argb) {
        draw(g, s, cx - width(s, height) / 2f, y, height, argb);
    }

    public void right(class_332 g, String s, float rightX, float y, float height, int argb) {
        draw(g, s, rightX - width(s, height), y, height, argb);
    }

    public float centerFit(class_332 g, String s, float cx, float y, float height, float maxWidth, int argb) {
        float h = fit(s, height, maxWidth);
        // The text is moved down by half the height it lost, so the shrunk line stays vertically
        // centred in the original line box.
        center(g, s, cx, y + (height - h) / 2f, h, argb);
        return h;
    }

    public void drawFlat(class_332 g, String s, float x, float y, float height, int argb) {
        drawRuns(g, runs(s, argb), x, y, height, argb, false);
    }

    /**
     * Draws two dark copies of the stripped text under the coloured runs: a faint one lower down
     * and a solid one offset by half that. The normal drop shadow is then turned off, because
     * these copies replace it.
     */
    public void title(class_332 g, String s, float cx, float y, float height, int argb) {
        float off = Math.max(1f, height * 0.055f);
        float x = cx - width(s, height) / 2f;
        String plain = strip(s);
        tex.tintOnly(g, SpinsTheme.withAlpha(0xFF120A04, 0.55f));
        raw(g, plain, x, y + off * 2f, height);
        tex.tintOnly(g, 0xFF120A04);
        raw(g, plain, x + off * 0.5f, y + off, height);
        tex.clearTint(g);
        drawRuns(g, runs(s, argb), x, y, height, argb, false);
    }

    private static float alphaOf(int argb) {
        return ((argb >>> 24) & 0xFF) / 255f;
    }
}

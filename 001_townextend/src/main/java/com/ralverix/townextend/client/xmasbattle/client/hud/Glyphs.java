package com.ralverix.townextend.client.xmasbattle.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Glyph metrics of the two HUD font atlases (font_bold.png, font_medium.png, 512x256), packed 8 ints
 * a glyph as {@link Ui} reads them: codepoint, atlas x, y, w, h, x offset, y offset, advance x8, all
 * at font size 20. Both atlases are laid out as the same fixed grid: cells of 16x20 px, 32 to a
 * row, in the order of {@link #CHARS}, each glyph drawn from the cell's top-left corner.
 */
@Environment(EnvType.CLIENT)
final class Glyphs {
    private Glyphs() {}

    /** Printable ASCII, then the accented letters and marks the UI texts use. */
    private static final String CHARS;

    static {
        StringBuilder s = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) s.append(c);
        s.append("áéíóúüñÁÉÍÓÚÜÑ¿¡çÇãõâêôàèìòù·…—–°×");
        CHARS = s.toString();
    }

    private static final int CELL_W = 16, CELL_H = 20, PER_ROW = 512 / CELL_W;

    static final int[] BOLD = grid(12);
    static final int[] MEDIUM = grid(11);

    /** One record per character of CHARS, every glyph {@code advance} px wide; a space draws nothing. */
    private static int[] grid(int advance) {
        int[] out = new int[CHARS.length() * 8];
        for (int i = 0; i < CHARS.length(); i++) {
            int c = CHARS.charAt(i), o = i * 8;
            out[o] = c;
            out[o + 1] = i % PER_ROW * CELL_W;
            out[o + 2] = i / PER_ROW * CELL_H;
            out[o + 3] = c == ' ' ? 0 : advance;
            out[o + 4] = CELL_H;
            out[o + 7] = (c == ' ' ? advance / 2 : advance) * 8;
        }
        return out;
    }
}

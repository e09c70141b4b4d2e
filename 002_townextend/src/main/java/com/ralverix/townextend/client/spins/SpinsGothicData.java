package com.ralverix.townextend.client.spins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Glyph metrics of the gothic font: a {@code COLS × ROWS} grid of {@code CELL_W × CELL_H}px
 * cells starting at {@code FIRST}, with one advance width per glyph.
 */
@Environment(EnvType.CLIENT)
final class SpinsGothicData {
    /**
     * Character 32 (space) is cell 0, so a glyph's index is c - FIRST.
     */
    static final char FIRST = (char) 32;
    static final int COLS = 16;
    static final int ROWS = 6;
    /**
     * The full atlas is 16·64 = 1024 px wide and 6·88 = 528 px tall.
     */
    static final int CELL_W = 64;
    static final int CELL_H = 88;
    /** Glyph bottom row inside the cell (scaled space); descenders dip below this. */
    static final int BASELINE = 66;
    /** Top row of cap-height glyphs inside the cell (scaled space). */
    static final int CAP_TOP = 8;

    private SpinsGothicData() {
    }

    /**
     * Advance widths are in cell units (cells are 64 wide), indexed by c - FIRST. There are 95
     * entries, for chars 32 through 126, in a 96-cell grid.
     */
    static final int[] ADVANCE = {
            18, 20, 28, 42, 18, 42, 46, 16, 26, 26, 42, 36, 18, 34, 18, 34, 42, 36, 40, 40, 42, 40, 40, 40, 40, 40, 18, 18, 18, 36, 18, 36, 18, 48, 46, 46, 50, 46, 44, 48, 48, 36, 42, 46, 44, 52, 46, 50, 46, 50, 48, 44, 44, 46, 48, 58, 44, 44, 44, 18, 34, 18, 18, 36, 18, 38, 42, 36, 40, 36, 32, 40, 42, 20, 22, 40, 22, 62, 40, 40, 40, 40, 30, 34, 30, 40, 36, 52, 36, 36, 36, 18, 20, 18, 34
    };

}

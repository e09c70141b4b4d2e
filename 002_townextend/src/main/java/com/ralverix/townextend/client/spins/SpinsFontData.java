/*
 * Metrics for the UI glyph atlas used by SpinsFont. They give the cell size, baseline, tracking,
 * the number of atlas columns, and each character's pen advance, all in atlas pixels.
 */
package com.ralverix.townextend.client.spins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SpinsFontData {

    /**
     * The space character, which is glyph 0 of the atlas.
     */
    static final char FIRST = 32;
    static final int COLS = 16;

    static final int UI_CELL_W = 42;
    static final int UI_CELL_H = 60;
    static final int UI_BASELINE = 48;
    static final float UI_TRACKING = 6f;

    private SpinsFontData() {}

    /**
     * One advance for each character from FIRST upward, 95 in all, covering codes 32 to 126.
     * Anything past the end has no glyph.
     */
    static final int[] UI_ADVANCE = {
             24,  18,  24,  36,  36,  36,  36,  24,  24,  24,  30,  36,  24,  36,  18,  30,
             36,  42,  36,  36,  42,  36,  36,  36,  36,  36,  18,  24,  30,  30,  30,  36,
             42,  42,  36,  36,  36,  36,  36,  36,  42,  30,  36,  42,  36,  36,  42,  36,
             36,  36,  42,  36,  36,  42,  42,  42,  42,  42,  36,  24,  30,  24,  36,  42,
             24,  42,  36,  36,  42,  36,  36,  42,  36,  42,  30,  42,  42,  36,  36,  36,
             36,  42,  42,  42,  42,  42,  36,  42,  42,  42,  36,  30,  12,  30,  36};

}

package com.ralverix.townextend.client.spins;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Texture handle with helpers for whole-texture draws, cell draws from packed
 * sheets, 9-slice frames and additive effects.
 */
@Environment(EnvType.CLIENT)
public final class SpinsTex {

    /**
     * Folder for of() textures in the "townextend" namespace; the constructor appends ".png".
     */
    private static final String BASE = "textures/gui/spins/";

    public final class_2960 loc;
    public final int w;
    public final int h;
    /** Cell size in texels; cells are numbered row by row. */
    public final int cw;
    public final int ch;

    /** A whole file is one cell. */
    public static SpinsTex of(String name, int w, int h) {
        return new SpinsTex(name, w, h, w, h);
    }

    /** w/h are the file size, cw/ch the cell size. */
    public static SpinsTex of(String name, int w, int h, int cw, int ch) {
        return new SpinsTex(name, w, h, cw, ch);
    }

    /** A texture at an explicit path under textures/, outside gui/spins/. */
    public static SpinsTex atPath(String path, int w, int h, int cw, int ch) {
        // The path is used as given, with no ".png" added, so it must carry its own file
        // extension.
        return new SpinsTex(class_2960.method_60655("townextend", "textures/" + path),
            w, h, cw, ch);
    }

    private SpinsTex(String name, int w, int h, int cw, int ch) {
        this.loc = class_2960.method_60655("townextend", BASE + name + ".png");
        this.w = w;
        this.h = h;
        this.cw = cw;
        this.ch = ch;
    }

    private SpinsTex(class_2960 loc, int w, int h, int cw, int ch) {
        this.loc = loc;
        this.w = w;
        this.h = h;
        this.cw = cw;
        this.ch = ch;
    }

    // ---- the packed sets ------------------------------------------------------

    /** Surface tiles, 32px cells. */
    public static final SpinsTex TILES = of("spins2_surfaces", 128, 32, 32, 32);

    /** Two 16px wood textures side by side. */
    public static final SpinsTex WOOD = of("spins2_wood", 32, 16, 16, 16);

    /** Decoration sheet. */
    public static final SpinsTex DECO = of("spins2_deco", 96, 35);

    /** Small bits, 8px cells. */
    public static final SpinsTex BITS = of("spins2_bits", 64, 8, 8, 8);

    /** UI font atlas. */
    public static final SpinsTex UIFONT = of("spins_ui", 672, 360);

    /**
     * tintOnly and clearTint split tint() so one colour can cover several drawPart calls. The
     * shader colour stays set until clearTint.
     */
    public void tintOnly(class_332 g, int argb) { tint(g, argb); }
    public void clearTint(class_332 g) { g.method_51422(1, 1, 1, 1); }

    /** Applies smooth filtering to every non-pixel-art texture. */
    public static void smoothAll() {
        // These fields are declared further down and are set by the time this method runs after
        // static initialization. TILES, WOOD, DECO and BITS are left out and keep their filtering.
        for (SpinsTex tex : new SpinsTex[]{CARDS, VAULTS, ROLL, BTN_GOLD, BTN_RED, SHAPES, BANNER, BURST, GLOW, RING,
                RING_CARD, RAYS, FRAME, PANEL_DARK, ROW_FILL, ROW_LINE, CHIP, SCRIM, UIFONT}) {
            tex.smooth();
        }
    }

    /** Switches this texture to linear filtering; failures are ignored. */
    public void smooth() {
        try {
            // Any Throwable is dropped, so a texture that cannot be fetched keeps its current
            // filtering.
            class_310.method_1551().method_1531()
                .method_4619(loc).method_4527(true, false);
        } catch (Throwable ignored) {
        }
    }

    /** Title banner (2:1). */
    public static final SpinsTex BANNER = of("spins_banner", 1024, 512);

    /** Button art: three 60px-tall bands for the idle, hover and press states. */
    public static final SpinsTex BTN_GOLD = of("spins_btn_gold", 240, 180, 240, 60);

    public static final SpinsTex BTN_RED  = of("spins_btn_red", 240, 180, 240, 60);

    /** Shape masks in 64px cells: diamond, star, triangle. */
    public static final SpinsTex SHAPES = of("spins_shapes", 192, 64, 64, 64);

    // ---- round art -------------------------------------------------------------

    public static final SpinsTex RING = of("spins_ring", 512, 512);
    public static final SpinsTex BURST = of("spins_burst", 1024, 1024);
    public static final SpinsTex GLOW = of("spins_glow", 256, 256);
    public static final SpinsTex RING_CARD = of("spins_ring_card", 256, 320);
    public static final SpinsTex RAYS = of("spins_rays", 512, 512);

    // ---- frames and panels -----------------------------------------------------

    public static final SpinsTex FRAME = of("spins_frame", 256, 256);
    public static final SpinsTex PANEL_DARK = of("spins_panel_dark", 256, 256);
    public static final SpinsTex ROW_FILL = of("spins_row_fill", 256, 96);
    public static final SpinsTex ROW_LINE = of("spins_row_line", 256, 96);
    public static final SpinsTex CHIP = of("spins_chip", 256, 64);
    public static final SpinsTex SCRIM = of("spins_scrim", 256, 8);

    // ---- cell dimensions by texture --------------------------------------------

    /** Cells of 256x320. */
    public static final SpinsTex CARDS = of("spins_cards", 1536, 320, 256, 320);

    /** Cells of 512x192. */
    public static final SpinsTex VAULTS = of("spins_vaults", 1536, 384, 512, 192);

    /** Cells of 256x320. */
    public static final SpinsTex ROLL = of("spins_roll", 1536, 1920, 256, 320);

    // ---- cell lookups ------------------------------------------------------------

    public static final int   FRAME_CAP = 40;
    public static final int   CHIP_CAP = 24;
    public static final int   BTN_CAP = 18;
    /**
     * ROLL is 1536/256 = 6 columns by 1920/320 = 6 rows, which gives 36 cells.
     */
    public static final int  ROLL_FRAMES = 36;
    public static final int  ROLL_SPINNING = 24;

    // ---- slot rects: fractions of the art box ----

    public static final float CARD_ASPECT = 1.25f;
    /**
     * Fractions of the art box. CARD_SLOT_FW * 256 = 186 texels, and CARD_ASPECT is 320/256.
     */
    public static final float CARD_SLOT_FX = 0.5f;
    public static final float CARD_SLOT_FY = 0.406f;
    public static final float CARD_SLOT_FW = 0.7265625f;
    public static final float CARD_RIBBON_FY = 0.78f;
    public static final float CARD_RIBBON_FW = 0.49f;
    public static final float CARD_RIBBON_FH = 0.08125f;
    /**
     * 192/512 = 0.375, the VAULTS cell height over its width.
     */
    public static final float VAULT_ASPECT = 192f / 512f;
    /**
     * VAULT_SLOT_FX * 512 = 91.5 texels. VAULT_TEXT_FX0..FX1 span texels 176 to 486 of the
     * 512-wide cell.
     */
    public static final float VAULT_SLOT_FX = 0.17871094f;
    public static final float VAULT_SLOT_FY = 0.49739584f;
    public static final float VAULT_SLOT_FW = 0.25390625f;
    public static final float VAULT_TEXT_FX0 = 0.34375f;
    public static final float VAULT_TEXT_FX1 = 0.94921875f;

    /**
     * Band rows for button(). draw9 reads row * ch, so PRESS reads texels 120 to 179 of a button
     * sheet.
     */
    public static final int IDLE = 0;
    public static final int HOVER = 1;
    public static final int PRESS = 2;

    // ---- blits ---------------------------------------------------------------------

    /** Draws the whole texture stretched to dw x dh. */
    public void draw(class_332 g, float x, float y, float dw, float dh) {
        drawPart(g, x, y, dw, dh, 0, 0, w, h);
    }

    /** Colour-multiplied draw. */
    public void draw(class_332 g, float x, float y, float dw, float dh, int argb) {
        tint(g, argb);
        draw(g, x, y, dw, dh);
        // Resets the shader colour so later draws are not tinted.
        g.method_51422(1, 1, 1, 1);
    }

    /** Sub-rect blit: draws uw x vh source texels from (u, v) onto dw x dh
     *  screen px by scaling the pose. */
    public void drawPart(class_332 g, float x, float y, float dw, float dh,
                         float u, float v, int uw, int vh) {
        RenderSystem.enableBlend();
        class_4587 pose = g.method_51448();
        // The push/pop pair keeps the translate and scale from leaking into later draws.
        pose.method_22903();
        pose.method_46416(x, y, 0);
        // The blit runs at texel size at 0,0, and this scale maps it to dw x dh, which allows
        // fractional positions and sizes. A uw or vh of 0 gives an infinite scale; part() filters
        // that out.
        pose.method_22905(dw / uw, dh / vh, 1);
        g.method_25293(loc, 0, 0, uw, vh, u, v, uw, vh, w, h);
        pose.method_22909();
    }

    /** Draws the top-left uw x vh texels of a cell, clamped to the cell size. */
    public void cellPart(class_332 g, int index, float x, float y, float dw, float dh, float uw, float vh, int argb) {
        // Math.max(1, ...) keeps at least one cell when the file is smaller than a cell. The texel
        // window is then clamped to 1..cell size.
        int cols = Math.max(1, w / cw);
        int total = cols * Math.max(1, h / ch);
        int i = Math.max(0, Math.min(total - 1, index));
        int cu = Math.max(1, Math.min(cw, Math.round(uw)));
        int cv = Math.max(1, Math.min(ch, Math.round(vh)));
        tint(g, argb);
        drawPart(g, x, y, dw, dh, (i % cols) * cw, (i / cols) * ch, cu, cv);
        g.method_51422(1, 1, 1, 1);
    }

    public void cell(class_332 g, int index, float x, float y, float dw, float dh, int argb) {
        // Cells count row by row: in ROLL (6 columns), index 13 reads u = 256, v = 640. In CARDS
        // (6 cells), index 7 draws cell 5, and negative indices draw cell 0.
        int cols = Math.max(1, w / cw);
        int total = cols * Math.max(1, h / ch);
        int i = Math.max(0, Math.min(total - 1, index)); // out-of-range cells would sample the neighbour
        tint(g, argb);
        drawPart(g, x, y, dw, dh, (i % cols) * cw, (i / cols) * ch, cw, ch);
        g.method_51422(1, 1, 1, 1);
    }

    public void cell(class_332 g, int index, float x, float y, float size, int argb) {
        cell(g, index, x, y, size, size, argb);
    }

    /** Tinted blit of a raw u,v source window (not cell-aligned); skips empty sizes. */
    public void part(class_332 g, int u, int v, int uw, int vh, float x, float y, float dw, float dh, int argb) {
        if (uw <= 0 || vh <= 0 || dw <= 0 || dh <= 0) return;
        tint(g, argb);
        drawPart(g, x, y, dw, dh, u, v, uw, vh);
        g.method_51422(1, 1, 1, 1);
    }

    /** Draws a card at its cell aspect (height = width * 1.25). */
    public void card(class_332 g, int index, float x, float y, float width, int argb) {
        cell(g, index, x, y, width, width * CARD_ASPECT, argb);
    }

    public void vaultRow(class_332 g, int index, float x, float y, float width, int argb) {
        cell(g, index, x, y, width, width * VAULT_ASPECT, argb); // cell is 512x192
    }

    // ---- transformed draws -----------------------------------------------------

    /** Draw centered at (cx,cy), rotated by the given angle in degrees. */
    public void drawRotated(class_332 g, float cx, float cy, float dw, float dh, float degrees, int argb) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(cx, cy, 0);
        // Rotating after the translate pivots on (cx, cy), since the quad is drawn around the
        // origin.
        pose.method_22907(class_7833.field_40718.rotationDegrees(degrees));
        draw(g, -dw / 2f, -dh / 2f, dw, dh, argb);
        pose.method_22909();
    }

    /** Draw centered at (cx,cy) with size dw x dh. */
    public void drawCentered(class_332 g, float cx, float cy, float dw, float dh, int argb) {
        draw(g, cx - dw / 2f, cy - dh / 2f, dw, dh, argb);
    }

    /** 9-slice draw of one row band: corners keep their size, edges and the
     *  center stretch. capTex is the corner size in texels, capDraw on screen;
     *  row selects the band at row * ch. */
    public void draw9(class_332 g, int row, float x, float y, float dw, float dh, int capTex, float capDraw, int argb) {
        tint(g, argb);
        int ox = 0;
        // A band starts at row * ch; ox is 0, so each band uses the first cw texels of its row.
        int oy = row * ch;
        // For FRAME, 256 - 2 * 40 leaves a 176-texel middle.
        int mw = cw - 2 * capTex;
        int mh = ch - 2 * capTex;
        float dmw = dw - 2 * capDraw;
        float dmh = dh - 2 * capDraw;
        drawPart(g, x, y, capDraw, capDraw, ox, oy, capTex, capTex); //corners
        drawPart(g, x + dw - capDraw, y, capDraw, capDraw, ox + cw - capTex, oy, capTex, capTex);
        drawPart(g, x, y + dh - capDraw, capDraw, capDraw, ox, oy + ch - capTex, capTex, capTex);
        drawPart(g, x + dw - capDraw, y + dh - capDraw, capDraw, capDraw, ox + cw - capTex, oy + ch - capTex, capTex, capTex);
        // When the draw is no wider than two caps, edges and center are skipped and the corners
        // meet or overlap.
        if (dmw > 0) { //edges
            drawPart(g, x + capDraw, y, dmw, capDraw, ox + capTex, oy, mw, capTex);
            drawPart(g, x + capDraw, y + dh - capDraw, dmw, capDraw, ox + capTex, oy + ch - capTex, mw, capTex);
        }
        if (dmh > 0) {
            drawPart(g, x, y + capDraw, capDraw, dmh, ox, oy + capTex, capTex, mh);
            drawPart(g, x + dw - capDraw, y + capDraw, capDraw, dmh, ox + cw - capTex, oy + capTex, capTex, mh);
        }
        if (dmw > 0 && dmh > 0) { //center
            drawPart(g, x + capDraw, y + capDraw, dmw, dmh, ox + capTex, oy + capTex, mw, mh);
        }
        g.method_51422(1, 1, 1, 1);
    }

    /** Screen size of a texel cap when the cell is drawn drawH px tall. */
    public float capFor(int capTex, float drawH) { return capTex * drawH / ch; }

    // ---- frame styles ----------------------------------------------------------

    /** Panel border. */
    public static void frame(class_332 g, float x, float y, float w, float h, int argb) {
        // Corners are 14 px whatever the frame size.
        FRAME.draw9(g, 0, x, y, w, h, FRAME_CAP, 14, argb);
    }

    /** Small dark panel fill. */
    public static void panelDark(class_332 g, float x, float y, float w, float h, int argb) {
        // Corners are at most a third of the height, so the top and bottom caps leave a middle
        // band.
        PANEL_DARK.draw9(g, 0, x, y, w, h, FRAME_CAP, Math.min(12, h / 3f), argb);
    }

    /** A row: white fill plus a tinted outline. */
    public static void row(class_332 g, float x, float y, float w, float h, int lineArgb) {
        int cap = 30;
        // capDraw scales with height (30 of 96 texels, 10 px at h = 32) and is capped at half the
        // width.
        float capDraw = Math.min(ROW_FILL.capFor(cap, h), w / 2);
        ROW_FILL.draw9(g, 0, x, y, w, h, cap, capDraw, 0xFFFFFFFF);
        // The outline is drawn after the fill so it sits on top.
        ROW_LINE.draw9(g, 0, x, y, w, h, cap, capDraw, lineArgb);
    }

    /** Flat box: 1px border around a solid fill. */
    public static void box(class_332 g, float x, float y, float w, float h, int border, int fill) {
        // round the edges, not the size, so neighbouring boxes meet exactly
        int x0 = Math.round(x), y0 = Math.round(y);
        int x1 = Math.round(x + w), y1 = Math.round(y + h);
        g.method_25294(x0, y0, x1, y1, border);
        // Insetting by 1 on each side leaves the 1px border.
        g.method_25294(x0 + 1, y0 + 1, x1 - 1, y1 - 1, fill);
    }

    /** The pill shape, corners capped at most at half the width. */
    public static void chip(class_332 g, float x, float y, float w, float h, int argb) {
        // At h = 32, the corners are 24 * 32/64 = 12 px.
        CHIP.draw9(g, 0, x, y, w, h, CHIP_CAP, Math.min(CHIP.capFor(CHIP_CAP, h), w / 2), argb);
    }

    /** Gold or red button; state 0/1/2 = idle/hover/press band. */
    public static void button(class_332 g, boolean gold, int state,
                              float x, float y, float w, float h, int argb) {
        SpinsTex tex = gold ? BTN_GOLD : BTN_RED;
        // state picks the band. BTN_CAP is 18 of 60 texels, so a 30 px tall button gets 9 px
        // corners.
        tex.draw9(g, state, x, y, w, h, BTN_CAP, Math.min(tex.capFor(BTN_CAP, h), w / 2), argb);
    }

    // ---- additive effects --------------------------------------------------------

    /** Additive glow centered at (cx,cy) with the given radius. */
    public static void glow(class_332 g, float cx, float cy, float radius, int argb) {
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds the colour scaled by alpha. defaultBlendFunc afterwards restores
        // normal blending for everything drawn later.
        RenderSystem.blendFunc(
            GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        GLOW.drawCentered(g, cx, cy, radius * 2, radius * 2, argb);
        RenderSystem.defaultBlendFunc();
    }

    /** Additive glow stretched to half-sizes rw x rh; nothing when alpha is 0. */
    public static void glowRect(class_332 g, float cx, float cy, float rw, float rh, int argb) {
        // >>> 24 reads alpha unsigned. Zero alpha returns before any blend state changes.
        if (argb >>> 24 == 0) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
            GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        GLOW.drawCentered(g, cx, cy, rw * 2, rh * 2, argb);
        RenderSystem.defaultBlendFunc();
    }

    /** Additive star or diamond sparkle; nothing when alpha is 0 or size is not positive. */
    public static void sparkle(class_332 g, float cx, float cy, float size, boolean star, int argb) {
        if (argb >>> 24 == 0 || size <= 0) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
            GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        if (star) star(g, cx, cy, size, argb);
        else diamond(g, cx, cy, size, argb);
        RenderSystem.defaultBlendFunc();
    }

    /** Additive rotated ray burst; nothing when alpha is 0. */
    public static void rays(class_332 g, float cx, float cy, float size, float degrees, int argb) {
        if (argb >>> 24 == 0) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
            GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        RAYS.drawRotated(g, cx, cy, size, size, degrees, argb);
        RenderSystem.defaultBlendFunc();
    }

    /** Dimming gradient over a rect, skipping the outermost texel columns. */
    public static void scrimLeft(class_332 g, float x, float y, float w, float h, int argb) {
        SCRIM.tintOnly(g, argb);
        // u starts at 1 and the width is w - 2, so the first and last texel columns never reach
        // the screen.
        SCRIM.drawPart(g, x, y, w, h, 1, 0, SCRIM.w - 2, SCRIM.h);
        SCRIM.clearTint(g);
    }

    public static void diamond(class_332 g, float cx, float cy, float size, int argb) {
        // The shape cells are padded: size 21 draws a 25 px cell.
        float s = size / 0.84f; // scale so the visible shape spans size
        SHAPES.cell(g, 0, cx - s / 2, cy - s / 2, s, argb);
    }

    public static void star(class_332 g, float cx, float cy, float size, int argb) {
        float s = size / 0.92f;
        SHAPES.cell(g, 1, cx - s / 2, cy - s / 2, s, argb);
    }

    public static void triangleLeft(class_332 g, float cx, float cy, float size, int argb) {
        float s = size / 0.80f;
        SHAPES.cell(g, 2, cx - s / 2, cy - s / 2, s, argb);
    }

    private static void tint(class_332 g, int argb) {
        RenderSystem.enableBlend();
        // Alpha uses >>> so a negative argb still yields 0..255. The colour stays set until a
        // caller resets it.
        g.method_51422(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
            (argb & 0xFF) / 255f, ((argb >>> 24) & 0xFF) / 255f);
    }
}

package com.ralverix.townextend.client.cosmeticv2;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ralverix.townextend.client.mixins.SlotAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_490;

// ============================================================================
// CosmeticsV2Screen.java — la GUI de /cosmetics.
//
// Reemplaza el fondo nativo del cofre sin tocar el menú: los slots se reubican
// vía el mixin SlotAccessor (move()) en init().
//   · Fondo PNG del panel (240x256).
//   · 3 slots cosméticos en columna; los slots 3..8 del cofre quedan fuera de
//     pantalla. Inventario en y=136 y hotbar en y=212.
//   · Preview del player que sigue al cursor.
// Además: 2 llamas PNG animadas (sprite-sheet 8 frames) y remaches que laten.
// ============================================================================
@Environment(EnvType.CLIENT)
public class CosmeticsV2Screen extends class_465<class_1707> {

    /** True si esta GUI es de /cosmetics (título con centinela invisible o "Cosmetics"). */
    public static boolean isOurs(class_2561 title) {
        if (title == null) return false;
        String s = title.getString();
        // Null never matches; otherwise the title must end with the invisible sentinel or be
        // exactly "Cosmetics".
        return s.endsWith("\u200b") || s.equals("Cosmetics");
    }

    // ----- Atlas / geometría (en píxeles) ------------------------------------
    /** Atlas del fondo; la columna u=240 lleva los iconos 16x16 de los cosméticos. */
    private static final class_2960 BG = class_2960.method_60655("townextend", "textures/gui/cosmetics/cosmetics_bg.png");
    /** Sprite-sheet de las llamas: 8 frames horizontales de 24x44. */
    private static final class_2960 FLAME = class_2960.method_60655("townextend", "textures/gui/cosmetics/cosmetics_flame.png");

    private static final int CHEST_SLOTS = 9;                 // slots del cofre (0..8); el inventario empieza en 9

    private static final int PANEL_W = 240;
    private static final int PANEL_H = 256;
    private static final int TEX = 256;                       // atlas PNG 256x256
    private static final float ICON_U = 240.0F;               // columna de iconos de los cosméticos (16x16)

    private static final int PITCH = 22;                      // separación entre slots

    // Inventario: centrado en 240 (izq=der=24).
    private static final int INV_X = 24;                 // 24 + 8*22 + 18 = 218 → derecho = 240-22
    /**
     * The three rows sit at 136, 158 and 180, so the last row ends at 198 and the hotbar at 212
     * leaves a 14 px gap.
     */
    private static final int INV_Y = 136;                // primera fila del inventario
    private static final int HOTBAR_Y = 212;             // hotbar

    // Los 3 cosméticos como una columna en el lado derecho (pitch 27).
    private static final int COSMETIC_X = 202;
    /**
     * These are 27 px apart, and each CARD_Y entry is 4 px above its slot.
     */
    private static final int[] COSMETIC_Y = {52, 79, 106};
    // Label del tipo de cada cosmético, alineado a la derecha a la izquierda de su slot.
    private static final int CARD_LABEL_RIGHT = 196;
    private static final int[] CARD_Y = {48, 75, 102};
    private static final int CARD_H = 24;
    // Caja del preview del player.
    private static final int PREVIEW_X = 21;             // caja del preview (centrada en 48.5)
    private static final int PREVIEW_Y = 51;
    private static final int PREVIEW_W = 55;
    private static final int PREVIEW_H = 59;
    // Nombre del player bajo el preview.
    private static final int NAME_Y = 112;
    // Banda del título.
    private static final int TITLE_Y = 30;
    private static final int TITLE_H = 18;

    // Llamas animadas: una a la izquierda y otra a la derecha del panel.
    private static final int[][] FLAME_AT = {{-4, 108}, {221, 143}};
    private static final int FLAME_W = 24;
    private static final int FLAME_H = 44;
    private static final int FLAME_FRAMES = 8;
    private static final int FLAME_MS = 110;                  // ms por frame
    // Remaches del pie del panel.
    private static final int[][] RIVETS = {{44, 246}, {196, 246}};

    // ----- Paleta -------------------------------------------------------------
    private static final int PARCHMENT = 0xFFF2E3BC; // texto claro
    private static final int OUTLINE = 0xFF241209;   // contorno/sombra oscuros
    private static final int GOLD = 0xFFE8B23C;      // dorado
    private static final int GOLD_HOT = 0xFFF8DC7A;  // dorado brillante
    private static final String[] LABELS = {"Hat", "Back", "Balloon"};

    public CosmeticsV2Screen(class_1707 menu, class_1661 playerInventory, class_2561 title) {
        super(menu, playerInventory, title);
        this.field_2792 = PANEL_W;
        this.field_2779 = PANEL_H;
    }

    // =======================================================================
    @Override
    protected void method_25426() {
        super.method_25426();       // primero: vanilla coloca todos los slots
        layoutSlots();              // después: sobrescribimos solo la posición
    }

    /** Reacomoda los slots del menú al panel nuevo (solo en cliente). */
    private void layoutSlots() {
        // Any failure, including the cast to SlotAccessor in move(), is only logged and the slots
        // keep the positions the base screen gave them.
        try {
            // 3 cosméticos en columna: 0 hat, 1 back, 2 balloon.
            move(0, COSMETIC_X, COSMETIC_Y[0]);
            move(1, COSMETIC_X, COSMETIC_Y[1]);
            move(2, COSMETIC_X, COSMETIC_Y[2]);
            // Los slots 3..8 del cofre no se usan: fuera de pantalla.
            for (int s = 3; s < CHEST_SLOTS; s++) move(s, -9999, -9999);
            // Inventario principal: 3 filas de 9.
            for (int i = 0; i < 27; i++) {
                // Slot 9+i goes to row i/9 and column i%9; for example, i=10 gives x=24+22=46 and
                // y=136+22=158.
                int r = i / 9, c = i % 9;
                move(CHEST_SLOTS + i, INV_X + c * PITCH, INV_Y + r * PITCH);
            }
            // Hotbar.
            for (int c = 0; c < 9; c++) {
                // Hotbar slots 36..44 reuse the inventory columns; the last one spans x 200..218.
                move(36 + c, INV_X + c * PITCH, HOTBAR_Y);
            }
        } catch (Throwable t) {
            System.err.println("[TownExtend] No se pudieron acomodar los slots: " + t.getMessage());
        }
    }

    private void move(int index, int x, int y) {
        // Out-of-range indices are skipped, so a menu with fewer slots leaves the missing ones
        // untouched instead of throwing.
        if (index < 0 || index >= this.field_2797.field_7761.size()) return;
        SlotAccessor s = (SlotAccessor) this.field_2797.field_7761.get(index);
        s.townextend$setX(x);
        s.townextend$setY(y);
    }

    // =======================================================================
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25394(g, mouseX, mouseY, partialTick);

        // Tooltip nativo del slot bajo el cursor.
        this.method_2380(g, mouseX, mouseY);
    }

    // =======================================================================
    @Override
    protected void method_2389(class_332 g, float partialTick, int mouseX, int mouseY) {
        int x = this.field_2776;
        int y = this.field_2800;
        long now = class_156.method_658();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Fondo completo del panel en una sola pieza.
        g.method_25293(BG, x, y, PANEL_W, PANEL_H, 0.0F, 0.0F, PANEL_W, PANEL_H, TEX, TEX);

        // --- llamas animadas (sprite-sheet; se recorre frame a frame) ---
        int frame = (int) ((now / FLAME_MS) % FLAME_FRAMES);
        // The frame index is derived from the clock; for example, now=1000 gives 1000/110=9 and
        // 9%8=1, so u=24 in a 192 px wide sheet.
        for (int[] at : FLAME_AT) {
            RenderSystem.enableBlend();
            g.method_25293(FLAME, x + at[0], y + at[1], FLAME_W, FLAME_H,
                    frame * (float) FLAME_W, 0.0F, FLAME_W, FLAME_H, FLAME_FRAMES * FLAME_W, FLAME_H);
        }

        // --- remaches que laten ---
        double pulse = 0.5 + 0.5 * Math.sin(now / 1000.0 * 4.0);
        // The pulse stays in 0..1 and repeats about every 1.57 s (2π/4).
        for (int[] rv : RIVETS) {
            rivet(g, x + rv[0], y + rv[1], pulse);
        }

        // --- preview del player dentro de su caja, siguiendo al cursor ---
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            // The preview is inset 1 px on each side of the box, which leaves a 53x57 area. It is
            // drawn only when the client and its player exist.
            class_490.method_2486(
                    g,
                    x + PREVIEW_X + 1,
                    y + PREVIEW_Y + 1,
                    x + PREVIEW_X + PREVIEW_W - 1,
                    y + PREVIEW_Y + PREVIEW_H - 1,
                    24,
                    0.0625F,
                    mouseX,
                    mouseY,
                    this.field_22787.field_1724);
        }

        // --- slots cosméticos: icono del tipo si están vacíos + ring de hover ---
        for (int i = 0; i < 3; i++) {
            class_1735 slot = this.field_2797.field_7761.get(i);
            // Only empty cosmetic slots get the type icon; icon i is read from v=i*16 in the u=240
            // column (hat 0, back 16, balloon 32).
            if (!slot.method_7681()) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // Icono 16x16 del atlas, 1:1.
                g.method_25293(BG, x + COSMETIC_X, y + COSMETIC_Y[i], 16, 16,
                        ICON_U, i * 16.0F, 16, 16, TEX, TEX);
                // velo oscuro semitransparente sobre el hueco vacío
                g.method_25294(x + COSMETIC_X, y + COSMETIC_Y[i], x + COSMETIC_X + 16, y + COSMETIC_Y[i] + 16, 0x66351E0E);
            }
            // ring dorado de hover alrededor del slot
            if (hovering(slot, mouseX, mouseY)) ring(g, x + COSMETIC_X - 2, y + COSMETIC_Y[i] - 2, 20, 20, GOLD);
        }
    }

    /** True si el mouse está sobre el área del slot (con 1px de margen). */
    private boolean hovering(class_1735 slot, int mouseX, int mouseY) {
        int mx = mouseX - this.field_2776;
        int my = mouseY - this.field_2800;
        // This check is in panel coordinates, an 18x18 area from -1 to +16 around the slot origin.
        return mx >= slot.field_7873 - 1 && mx < slot.field_7873 + 17 && my >= slot.field_7872 - 1 && my < slot.field_7872 + 17;
    }

    /** Remache dorado: halo que pulsa, borde oscuro, cabeza dorada y brillo. */
    private void rivet(class_332 g, int cx, int cy, double pulse) {
        // Alpha runs from 25 at pulse 0 to 81 at pulse 1 over a fixed RGB; the int cast truncates
        // before the shift into the top byte.
        int glow = ((int) ((0.10 + 0.22 * pulse) * 255) << 24) | 0xF8D878;
        g.method_25294(cx - 4, cy - 3, cx + 4, cy + 3, glow);           // halo
        g.method_25294(cx - 3, cy - 4, cx + 3, cy + 4, glow);           // halo
        // The head only switches to the bright gold in the upper part of the pulse, above 0.6.
        int bronze = pulse > 0.6 ? GOLD_HOT : GOLD;                     // latido
        // borde oscuro
        g.method_25294(cx - 2, cy - 3, cx + 2, cy + 3, OUTLINE);
        g.method_25294(cx - 3, cy - 2, cx + 3, cy + 2, OUTLINE);
        g.method_25294(cx - 1, cy - 2, cx + 1, cy + 2, bronze);         // cabeza
        g.method_25294(cx - 2, cy - 1, cx + 2, cy + 1, bronze);         // cabeza
        g.method_25294(cx - 2, cy - 2, cx - 1, cy - 1, 0xFFFAF0C0);     // brillo
    }

    /** Contorno fino alrededor de un slot (hover). */
    private static void ring(class_332 g, int x, int y, int w, int h, int color) {
        // The four 1 px edges overlap at the corners, which has no visible effect with an opaque
        // colour.
        g.method_25294(x, y, x + w, y + 1, color);
        g.method_25294(x, y + h - 1, x + w, y + h, color);
        g.method_25294(x, y, x + 1, y + h, color);
        g.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    // =======================================================================
    @Override
    protected void method_2388(class_332 g, int mouseX, int mouseY) {
        // Título sin el centinela invisible, centrado en la banda del título.
        String raw = this.field_22785.getString().replace("\u200b", "").trim();
        // A title that was only the sentinel or whitespace falls back to "Cosmetics".
        if (raw.isEmpty()) raw = "Cosmetics";
        // This centres the title on the panel; for example, a 60 px wide title starts at
        // (240-60)/2=90.
        int labelX = (PANEL_W - this.field_22793.method_1727(raw)) / 2;
        outlined(g, raw, labelX, TITLE_Y + (TITLE_H - this.field_22793.field_2000) / 2);

        // Tipo de cada cosmético, alineado a la derecha y centrado vertical en su recuadro.
        for (int i = 0; i < LABELS.length; i++) {
            // Each label ends at x=196, 6 px left of its slot at 202.
            shadowed(g, LABELS[i], CARD_LABEL_RIGHT - this.field_22793.method_1727(LABELS[i]),
                    CARD_Y[i] + (CARD_H - this.field_22793.field_2000) / 2 + 1, PARCHMENT);
        }
        // Nombre del player bajo el preview.
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            name(g, this.field_22787.field_1724.method_7334().getName());
        }
    }

    /** Nombre del player bajo el preview; se encoge si no cabe. */
    private void name(class_332 g, String text) {
        int maxW = 49;
        float scale = 1.0F;
        int w = this.field_22793.method_1727(text);
        if (w > maxW) {
            // For example, w=70 gives scale 0.7 and limit 70, so nothing is cut. w=100 clamps to
            // 0.6, and the limit of 81 forces a ".." cut.
            scale = Math.max(0.60F, (float) maxW / w);           // encoge hasta 60%
            // acorta con ".." si aun a ese scale es muy largo
            int limit = (int) (maxW / scale);
            text = trim(text, limit);
            w = this.field_22793.method_1727(text);
        }
        float lineH = this.field_22793.field_2000 * scale;
        g.method_51448().method_22903();
        // The origin is the preview centre at x=48.5, with the scaled line centred vertically in
        // an 11 px band from NAME_Y.
        g.method_51448().method_46416(PREVIEW_X + PREVIEW_W / 2.0F, NAME_Y + (11.0F - lineH) / 2.0F, 0.0F);
        g.method_51448().method_22905(scale, scale, 1.0F);
        // Here w is the unscaled width, so -w/2 centres the text in the scaled space. The 1 px
        // offset adds the shadow.
        g.method_51433(this.field_22793, text, -w / 2 + 1, 1, OUTLINE, false);
        g.method_51433(this.field_22793, text, -w / 2, 0, PARCHMENT, false);
        g.method_51448().method_22909();
    }

    /** Texto con sombra oscura. */
    private void shadowed(class_332 g, String text, int x, int y, int color) {
        g.method_51433(this.field_22793, text, x + 1, y + 1, OUTLINE, false);
        g.method_51433(this.field_22793, text, x, y, color, false);
    }

    /** Texto con contorno oscuro, sombra inferior y relleno claro. */
    private void outlined(class_332 g, String text, int x, int y) {
        // All 8 neighbouring offsets are drawn to form the outline; the centre is skipped.
        for (int ox = -1; ox <= 1; ox++)
            for (int oy = -1; oy <= 1; oy++)
                if (ox != 0 || oy != 0) {
                    g.method_51433(this.field_22793, text, x + ox, y + oy, OUTLINE, false);   // contorno
                }
        // The shadow sits 2 px below, so it shows under the 1 px outline.
        g.method_51433(this.field_22793, text, x, y + 2, OUTLINE, false);                    // sombra
        g.method_51433(this.field_22793, text, x, y, PARCHMENT, false);                      // relleno
    }

    private String trim(String text, int maxW) {
        // Text that fits is returned unchanged, including an empty string.
        if (this.field_22793.method_1727(text) <= maxW) return text;
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // This keeps the longest prefix that still fits together with ".."; if not even one
            // character fits, only ".." is returned.
            if (this.field_22793.method_1727(sb.toString() + c + "..") > maxW) break;
            sb.append(c);
        }
        return sb + "..";
    }
}

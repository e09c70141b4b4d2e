package com.ralverix.townextend.client.inventory;

import com.ralverix.townextend.client.mainmenu.MainMenuScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_490;

/**
 * Vanilla player inventory plus one extra button at the top-right, just above
 * the inventory panel, that opens the Main Menu.
 */
@Environment(EnvType.CLIENT)
public class TownInventoryScreen extends class_490 {
    private static final class_2960 TEX =
            class_2960.method_60655("townextend", "textures/gui/mainmenu/menu_button.png");
    private static final int SIZE = 24;
    private static final int GAP = 3;   // button's bottom edge sits this far above the inventory panel

    public TownInventoryScreen(class_1657 player) {
        super(player);
    }

    // Right-aligned with the panel's right edge.
    private int btnX() { return field_2776 + field_2792 - SIZE; }

    // Just above the inventory panel, clamped to stay on screen.
    private int btnY() {
        // Clamped at 2 so the button stays on screen when the panel sits near the top; e.g. panel
        // top 20 gives 20-24-3 = -7, so the button is drawn at 2 and overlaps the panel instead.
        return Math.max(2, field_2800 - SIZE - GAP);
    }

    private boolean over(double mx, double my) {
        // Half-open bounds: a 24-pixel button spans x to x+23, so a pointer at x+24 is outside.
        return mx >= btnX() && mx < btnX() + SIZE && my >= btnY() && my < btnY() + SIZE;
    }

    @Override
    protected void method_2389(class_332 g, float delta, int mouseX, int mouseY) {
        // Drawn after the inherited background so the button lands on top of it.
        super.method_2389(g, delta, mouseX, mouseY);
        int x = btnX(), y = btnY();
        g.method_25293(TEX, x, y, SIZE, SIZE, 0f, 0f, SIZE, SIZE, SIZE, SIZE);
        // The hover tint is inset 2 pixels per side; alpha 0x26 keeps it faint.
        if (over(mouseX, mouseY)) g.method_25294(x + 2, y + 2, x + SIZE - 2, y + SIZE - 2, 0x26FFFFFF);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        if (over(mouseX, mouseY)) {
            // The tooltip is drawn after the inherited render so nothing covers it.
            g.method_51438(field_22793, class_2561.method_43470("Menu"), mouseX, mouseY);
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only a left click (button 0) on the button is handled here.
        if (button == 0 && over(mx, my)) {
            if (field_22787 != null) {
                field_22787.method_1483().method_4873(
                        class_1109.method_47978(class_3417.field_15015, 1.0f));
                field_22787.method_1507(new MainMenuScreen());
            }
            // The click is consumed even without a client instance, so it never falls through to
            // the inventory slots underneath.
            return true;
        }
        return super.method_25402(mx, my, button);
    }
}

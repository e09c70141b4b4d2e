// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ChestMenu: rows of nine container slots, then the player's inventory and hotbar. */
public class class_1707 extends class_1703 {
    public class_1707(class_3917<?> type, int containerId, class_1661 inventory, class_1263 container, int rows) {
        super(type, containerId);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 9; c++) method_7621(new class_1735(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        }
        int y = (rows - 4) * 18;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) method_7621(new class_1735(inventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + y));
        }
        for (int c = 0; c < 9; c++) method_7621(new class_1735(inventory, c, 8 + c * 18, 161 + y));
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) { return class_1799.field_8037; }

    @Override
    public boolean method_7597(class_1657 player) { return true; }
}

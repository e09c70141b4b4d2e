// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** InventoryMenu: the player's own inventory as a menu (its slots are not laid out here). */
public class class_1723 extends class_1703 {
    public class_1723() {
        super(null, 0);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) { return class_1799.field_8037; }

    @Override
    public boolean method_7597(class_1657 player) { return true; }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.Arrays;

/** Inventory: 36 main slots (0..8 hotbar) of one player. */
public class class_1661 implements class_1263 {
    public final class_1657 field_7546;
    public int field_7545;
    private final class_1799[] items = new class_1799[36];

    public class_1661(class_1657 player) {
        this.field_7546 = player;
        Arrays.fill(items, class_1799.field_8037);
    }

    @Override
    public int method_5439() { return items.length; }

    @Override
    public class_1799 method_5438(int slot) { return items[slot]; }

    @Override
    public void method_5447(int slot, class_1799 stack) { items[slot] = stack; }

    public class_1799 method_7391() { return items[field_7545]; }
}

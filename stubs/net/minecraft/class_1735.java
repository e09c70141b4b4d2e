// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Slot of a menu over one container index. */
public class class_1735 {
    public final class_1263 field_7871;
    private final int index;
    public final int field_7873;
    public final int field_7872;
    public int field_7874;

    public class_1735(class_1263 container, int index, int x, int y) {
        this.field_7871 = container;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() { return field_7871.method_5438(index); }
    public boolean method_7681() { return !method_7677().method_7960(); }
    /**
     * Unlike the game's Slot, which also marks its container changed after storing, this stub only
     * stores the stack.
     */
    public void method_7673(class_1799 stack) { field_7871.method_5447(index, stack); }
    public void method_53512(class_1799 stack) { method_7673(stack); }
    public void method_7668() { field_7871.method_5431(); }
    public boolean method_7680(class_1799 stack) { return true; }
    public boolean method_7674(class_1657 player) { return true; }
    public int method_7675() { return 64; }
    public int method_7676(class_1799 stack) { return Math.min(method_7675(), stack.method_7914()); }
    public int getContainerSlot() { return index; }
}

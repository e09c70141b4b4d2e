// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** LanternBlock: its hanging property. */
public final class class_3749 {
    public static final class_2746 field_16545 = new class_2746();

    private class_3749() {}
}

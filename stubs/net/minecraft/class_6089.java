// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** LightBlock: its light level property. */
public final class class_6089 {
    public static final class_2758 field_31187 = new class_2758();

    private class_6089() {}
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** PlayerFaceRenderer: draws nothing. */
public final class class_7532 {
    private class_7532() {}

    public static void method_44445(class_332 graphics, class_2960 skin, int x, int y, int size, boolean hat, boolean upsideDown) {}
}

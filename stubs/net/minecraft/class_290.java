// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** DefaultVertexFormat. */
public final class class_290 {
    private class_290() {}

    public static final class_293 field_1575 = new class_293();
}

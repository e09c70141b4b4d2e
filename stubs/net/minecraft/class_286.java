// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BufferUploader: draws a built mesh; the host has no GPU, so nothing is drawn. */
public final class class_286 {
    private class_286() {}

    public static void method_43433(class_9801 mesh) {}
}

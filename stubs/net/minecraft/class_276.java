// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** RenderTarget: a framebuffer (nothing is drawn). */
public class class_276 {
    public void method_1235(boolean setViewport) {}

    public int field_1482 = 854;
    public int field_1481 = 480;

    public void method_29329(class_276 other) {}
}

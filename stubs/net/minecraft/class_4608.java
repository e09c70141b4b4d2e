// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** OverlayTexture. */
public final class class_4608 {
    public static final int field_21444 = 10 << 16;

    private class_4608() {}

    public static int method_23210(float u) { return (int) (u * 15f); }

    public static int method_23212(boolean hurt) { return hurt ? 3 : 10; }

    public static int method_23625(int u, int v) { return u | v << 16; }
}

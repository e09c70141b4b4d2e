// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Window: a 1920x1080 window at GUI scale 4 (480x270 GUI pixels); no native handle. */
public final class class_1041 {
    private final int width = 1920;
    private final int height = 1080;
    private final int scale = 4;

    public long method_4490() { return 0L; }

    public int method_4480() { return width; }

    public int method_4507() { return height; }

    public double method_4495() { return scale; }

    public int method_4486() { return width / scale; }

    public int method_4502() { return height / scale; }

    public int method_4489() { return width; }

    public int method_4506() { return height; }
}

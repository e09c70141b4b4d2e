// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** DynamicTexture: a texture over an image kept in memory. */
public class class_1043 extends class_1044 implements AutoCloseable {
    private final class_1011 pixels;
    private int uploads;

    public class_1043(class_1011 pixels) {
        this.pixels = pixels;
    }

    public class_1043(int width, int height, boolean zero) {
        this(new class_1011(width, height, zero));
    }

    public class_1011 method_4525() { return pixels; }

    public void method_4524() { uploads++; }

    public int uploads() { return uploads; }

    @Override
    public void close() {}
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** NativeImage: an ARGB pixel array read from a PNG. */
public class class_1011 implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    /**
     * The format is dropped; every image here holds packed ARGB ints.
     */
    public class_1011(class_1012 format, int width, int height, boolean zero) {
        this(width, height, zero);
    }

    public class_1011(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Bad PNG");
        class_1011 out = new class_1011(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    public int method_4315(int x, int y) { return pixels[y * width + x]; }

    public void method_4305(int x, int y, int color) { pixels[y * width + x] = color; }

    /**
     * Frees nothing; Minecraft's NativeImage releases its native pixel memory here.
     */
    @Override
    public void close() {}

    /** Format. */
    public enum class_1012 { field_4997, field_4998 }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** TextColor: an RGB value. */
public final class class_5251 {
    private final int value;

    private class_5251(int value) {
        this.value = value;
    }

    public static class_5251 method_27717(int rgb) {
        return new class_5251(rgb);
    }

    public int method_27716() { return value; }
}

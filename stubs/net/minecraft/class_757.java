// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** GameRenderer: its camera. */
public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() { return camera; }

    /** The far plane: the view distance in blocks, times four. */
    public float method_32796() { return class_310.method_1551().field_1690.method_38521() * 16 * 4f; }

    /** The position/texture/colour shader: the host has none. */
    public static class_5944 method_34543() { return null; }
}

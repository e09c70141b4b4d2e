// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** InputConstants: the kinds of input a key mapping can be bound to. */
public final class class_3675 {
    private class_3675() {}

    /** Type: keyboard key (GLFW key code), scancode or mouse button. */
    public enum class_307 { field_1668, field_1671, field_1672 }


    private static final java.util.Set<Integer> DOWN = new java.util.HashSet<>();

    /** isKeyDown: whether the host holds that keyboard key down. */
    public static boolean method_15987(long window, int key) { return DOWN.contains(key); }

    /** Host side: a keyboard key goes down or up. */
    public static void key(int code, boolean down) {
        if (down) DOWN.add(code);
        else DOWN.remove(code);
    }

    /** Key: an input of a type with its code. */
    public record class_306(class_307 method_1442, int method_1444) {}
}

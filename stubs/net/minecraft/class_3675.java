// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** InputConstants: the kinds of input a key mapping can be bound to. */
public final class class_3675 {
    private class_3675() {}

    /** Type: keyboard key (GLFW key code), scancode or mouse button. */
    public enum class_307 { field_1668, field_1671, field_1672 }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** PackType. */
public enum class_3264 {
    field_14188, field_14190
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** PlayerModelPart. */
public enum class_1664 {
    field_7559, field_7564, field_7568, field_7570, field_7566, field_7565, field_7563
}

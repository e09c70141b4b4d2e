// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MoverType. */
public enum class_1313 { field_6308 }

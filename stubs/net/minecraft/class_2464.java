// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** RenderShape. */
public enum class_2464 { field_11458 }

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** InteractionResult. */
public enum class_1269 { field_5812, field_21466, field_5811, field_5814 }

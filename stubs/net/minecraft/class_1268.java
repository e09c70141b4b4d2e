// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** InteractionHand. */
public enum class_1268 { field_5808, field_5810 }

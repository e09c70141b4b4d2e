// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** HumanoidArm. */
public enum class_1306 {
    field_6182, field_6183
}

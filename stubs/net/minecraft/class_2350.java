// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Direction: its axes. */
public enum class_2350 {
    ;

    /** Axis. */
    public enum class_2351 { field_11052 }
}

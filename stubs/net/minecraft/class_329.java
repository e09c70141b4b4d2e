// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Gui: the in-game HUD. */
public class class_329 {
    /** The action-bar message: drawn on the HUD, so nothing here. */
    public void method_1758(class_2561 message, boolean animateColor) {}
}

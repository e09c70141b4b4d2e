// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** DeltaTracker. */
public interface class_9779 {
    float method_60637(boolean ignoreFrozen);
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BlockGetter: a world of blocks. */
public interface class_1922 {
}

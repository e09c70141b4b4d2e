// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** CustomModelData. */
public record class_9280(int comp_2382) {}

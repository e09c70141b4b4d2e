// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ShaderInstance: a GPU program; the host has none. */
public class class_5944 {}

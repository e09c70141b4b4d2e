// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** WeighedSoundEvents: the sounds registered under one sound id. */
public class class_1146 {
}

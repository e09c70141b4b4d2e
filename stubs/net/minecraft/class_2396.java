// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ParticleType. */
public class class_2396<T extends class_2394> {
}

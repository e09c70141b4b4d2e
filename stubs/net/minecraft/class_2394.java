// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ParticleOptions. */
public interface class_2394 {
}

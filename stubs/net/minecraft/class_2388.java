// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BlockParticleOption: a particle that shows a block. */
public record class_2388(class_2396<class_2388> type, class_2680 state) implements class_2394 {
}

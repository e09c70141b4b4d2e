// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** SimpleParticleType: a particle that needs no options. */
public class class_2400 extends class_2396<class_2400> implements class_2394 {
}

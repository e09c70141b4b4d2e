// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** SoundInstance. */
public interface class_1113 {
    class_3414 sound();
}

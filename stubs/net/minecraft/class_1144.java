// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** SoundManager: plays nothing. */
public class class_1144 {
    public void method_4873(class_1113 sound) {}
}

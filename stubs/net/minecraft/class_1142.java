// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MusicManager: plays no music. */
public class class_1142 {
    public void method_4859() {}
}

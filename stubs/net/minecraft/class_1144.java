// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** SoundManager: plays nothing. */
public class class_1144 {
    public void method_4873(class_1113 sound) {}

    /** The sounds registered under the id: the host has no sound assets, so none. */
    public class_1146 method_4869(class_2960 id) { return null; }

    public void method_4870(class_1113 sound) {}

    /** isActive: nothing plays in the host. */
    public boolean method_4877(class_1113 sound) { return false; }
}

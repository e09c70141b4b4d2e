// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** LevelRenderer: full light everywhere. */
public class class_761 {
    public static int method_23794(class_1937 level, class_2338 pos) { return 0xF000F0; }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** PathNavigation: the stand-in mobs walk no paths, so there is nothing to stop. */
public class class_1408 {
    public void method_6340() {}
}

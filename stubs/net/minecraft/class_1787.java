// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** FishingRodItem. */
public class class_1787 extends class_1792 {
    public class_1787(class_2960 id) {
        super(id);
    }
}

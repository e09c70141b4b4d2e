// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ArmorStand. */
public class class_1531 extends class_1309 {
    public class_1531(class_1937 level) {
        super(class_1299.field_6131, level);
    }
}

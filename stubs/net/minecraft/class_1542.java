// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ItemEntity (only its type is named here). */
public class class_1542 extends class_1297 {
    public class_1542(class_1299<?> type, class_1937 level) {
        super(type, level);
    }
}

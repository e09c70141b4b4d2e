// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientLevel: the level as the client holds it. */
public class class_638 extends class_1937 {
    public class_638() {
        super(true);
    }
}

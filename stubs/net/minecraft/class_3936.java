// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MenuAccess: a screen over a menu. */
public interface class_3936<T extends class_1703> {
    T method_17577();
}

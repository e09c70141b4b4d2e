// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MenuProvider. */
public interface class_3908 extends class_1270 {
    class_2561 method_5476();
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ContainerListener. */
public interface class_1265 {
    void method_5453(class_1263 container);
}

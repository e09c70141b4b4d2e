// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** RenderLayerParent. */
public interface class_3883<T extends class_1297, M extends class_583<T>> {
    M method_4038();
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Registry: only its type is named here (the keys of registries). */
public interface class_2378<T> {
}

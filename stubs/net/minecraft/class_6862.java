// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** TagKey: a tag of a registry by id. */
public record class_6862<T>(class_2960 comp_327) {
}

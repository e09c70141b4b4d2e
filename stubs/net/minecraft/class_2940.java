// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** EntityDataAccessor: a synched data slot by id. */
public record class_2940<T>(int comp_2327) {
}

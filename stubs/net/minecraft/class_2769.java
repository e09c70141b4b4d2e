// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.Optional;

/** Property: a named block-state property whose values parse from text. */
public abstract class class_2769<T extends Comparable<T>> {
    public abstract Optional<T> method_11900(String value);
}

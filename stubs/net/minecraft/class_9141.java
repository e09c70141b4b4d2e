// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** StreamDecoder. */
@FunctionalInterface
public interface class_9141<B, T> {
    T decode(B buf);
}

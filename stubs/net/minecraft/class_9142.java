// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** StreamEncoder. */
@FunctionalInterface
public interface class_9142<B, T> {
    void encode(B buf, T value);
}

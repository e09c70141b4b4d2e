// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ServerChunkCache: the stand-in loads every chunk, so tickets change nothing. */
public class class_3215 {
    public <T> void method_17297(class_3230<T> type, class_1923 pos, int distance, T value) {}
}

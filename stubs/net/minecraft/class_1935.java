// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ItemLike. */
public interface class_1935 {
    class_1792 method_8389();
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** EntityRendererProvider. */
public interface class_5617 {
    /** Context: what renderers are built with. */
    class class_5618 {
    }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientChunkCache: the chunks the client holds. */
public class class_631 {

    /** Whether the chunk is loaded: the host holds every chunk. */
    public boolean method_12123(int x, int z) { return true; }
}

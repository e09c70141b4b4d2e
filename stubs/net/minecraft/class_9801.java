// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MeshData: the vertices of one built batch. */
public class class_9801 {
    public final int vertices;

    public class_9801(int vertices) { this.vertices = vertices; }
}

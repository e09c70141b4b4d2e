// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BufferBuilder: counts the vertices begun; building gives a mesh, or null when none. */
public class class_287 implements class_4588 {
    private int vertices;

    public class_4588 method_22912(float x, float y, float z) { vertices++; return this; }
    public class_4588 method_1336(int r, int g, int b, int a) { return this; }
    public class_4588 method_22913(float u, float v) { return this; }
    public class_4588 method_60796(int u, int v) { return this; }
    public class_4588 method_22921(int u, int v) { return this; }
    public class_4588 method_22914(float x, float y, float z) { return this; }

    public class_9801 method_60794() { return vertices == 0 ? null : new class_9801(vertices); }
}

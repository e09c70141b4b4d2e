// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientboundTeleportEntityPacket. */
public class class_2777 implements class_2596 {
    private final int id;
    private final double x, y, z;

    public class_2777(int id, double x, double y, double z) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_11916() { return id; }

    public double method_11917() { return x; }

    public double method_11919() { return y; }

    public double method_11918() { return z; }
}

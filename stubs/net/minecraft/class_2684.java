// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientboundMoveEntityPacket: an entity's move by position deltas (and/or rotation). */
public class class_2684 implements class_2596 {
    private final int id;
    private final short xa, ya, za;
    private final boolean hasPos;

    public class_2684(int id, short xa, short ya, short za, boolean hasPos) {
        this.id = id;
        this.xa = xa;
        this.ya = ya;
        this.za = za;
        this.hasPos = hasPos;
    }

    public class_1297 method_11645(class_1937 level) { return level.method_8469(id); }

    public boolean method_22826() { return hasPos; }

    public short method_36150() { return xa; }

    public short method_36151() { return ya; }

    public short method_36152() { return za; }
}

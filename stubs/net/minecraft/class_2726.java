// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientboundRotateHeadPacket. */
public class class_2726 implements class_2596 {
    private final int id;

    public class_2726(int id) { this.id = id; }

    public class_1297 method_11786(class_1937 level) { return level.method_8469(id); }
}

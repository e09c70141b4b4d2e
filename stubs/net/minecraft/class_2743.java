// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientboundSetEntityMotionPacket. */
public class class_2743 implements class_2596 {
    public final int id;
    public final class_243 motion;

    public class_2743(class_1297 entity) {
        this.id = entity.method_5628();
        this.motion = entity.method_18798();
    }

    public int method_11818() { return id; }
}

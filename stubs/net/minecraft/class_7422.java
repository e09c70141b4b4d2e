// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** VecDeltaCodec: positions sent as deltas from a base, in 1/4096 block. */
public class class_7422 {
    private class_243 base = class_243.field_1353;

    public class_243 method_43489(long dx, long dy, long dz) {
        if (dx == 0 && dy == 0 && dz == 0) return base;
        return new class_243(base.field_1352 + dx / 4096.0, base.field_1351 + dy / 4096.0, base.field_1350 + dz / 4096.0);
    }

    public void method_43494(class_243 v) { base = v; }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.UUID;

/** UUIDUtil. */
public final class class_4844 {
    public static final class_9139<class_2540, UUID> field_48453 = class_9139.method_56437(
            (buf, id) -> { buf.method_52974(id.getMostSignificantBits()); buf.method_52974(id.getLeastSignificantBits()); },
            buf -> new UUID(buf.readLong(), buf.readLong()));

    private class_4844() {}
}

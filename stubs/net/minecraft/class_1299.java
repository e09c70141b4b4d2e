// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** EntityType: its registry id. */
public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = new class_1299<>(class_2960.method_60655("minecraft", "player"));
    public static final class_1299<class_1531> field_6131 = new class_1299<>(class_2960.method_60655("minecraft", "armor_stand"));

    private final class_2960 id;

    public class_1299(class_2960 id) {
        this.id = id;
    }

    public static class_2960 method_5890(class_1299<?> type) { return type.id; }

    public String method_5882() { return id.method_12832(); }

    @Override
    public String toString() { return id.toString(); }
}

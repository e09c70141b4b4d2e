// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Block: its id and default state. */
public class class_2248 {
    private final class_2960 id;
    private final class_2680 state = new class_2680(this);

    public class_2248(class_2960 id) {
        this.id = id;
    }

    public class_2680 method_9564() { return state; }
    public class_2689 method_9595() { return new class_2689(); }

    /** The state's number: the block's place among the registered blocks. */
    public static int method_9507(class_2680 state) {
        return java.util.List.copyOf(class_7923.field_41175.method_10235()).indexOf(class_7923.field_41175.method_10221(state.block()));
    }

    boolean isAir() { return id.method_12832().endsWith("air"); }

    @Override
    public String toString() { return id.toString(); }
}

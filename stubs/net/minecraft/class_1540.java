// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** FallingBlockEntity: a block falling as an entity. */
public class class_1540 extends class_1297 {
    public static final class_1299<class_1540> TYPE = new class_1299<>(class_2960.method_60655("minecraft", "falling_block"));
    public boolean field_7193 = true;
    private final class_2680 state;
    private boolean dropsNothing;

    private class_1540(class_1937 level, class_2680 state) {
        super(TYPE, level);
        this.state = state;
    }

    /** Takes the block out of the world and drops it as an entity there. */
    public static class_1540 method_40005(class_1937 level, class_2338 pos, class_2680 state) {
        class_1540 e = new class_1540(level, state);
        e.method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
        level.method_8649(e);
        return e;
    }

    public void method_49181() { dropsNothing = true; }
}

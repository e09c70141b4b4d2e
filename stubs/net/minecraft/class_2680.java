// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BlockState of a block. */
public class class_2680 {
    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 block() { return block; }

    public boolean method_26215() { return block.isAir(); }
    public boolean method_27852(class_2248 b) { return block == b; }
    public boolean method_31709() { return false; }
    public class_3610 method_26227() { return class_3610.EMPTY; }
    public class_2498 method_26231() { return class_2498.STONE; }

    /** Bedrock and barriers are unbreakable (-1); air breaks at once, every other block like stone. */
    public float method_26214(class_1937 level, class_2338 pos) {
        return block == class_2246.field_9987 || block == class_2246.field_10499 ? -1f : method_26215() ? 0f : 1.5f;
    }

    /** Air is empty, every other block a full cube. */
    public class_265 method_26220(class_1937 level, class_2338 pos) { return method_26215() ? class_265.EMPTY : class_265.BLOCK; }

    /** The stand-in blocks have no properties, so the state stays as it is. */
    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) { return this; }

    /** getRenderShape: every block the stand-in knows is a plain model. */
    public class_2464 method_26217() { return class_2464.field_11458; }
}

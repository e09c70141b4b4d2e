// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** VoxelShape: empty or a full block. */
public class class_265 {
    static final class_265 EMPTY = new class_265(true);
    static final class_265 BLOCK = new class_265(false);
    private final boolean empty;

    private class_265(boolean empty) {
        this.empty = empty;
    }

    public boolean method_1110() { return empty; }

    /** The shape's top (or far side) along the axis, within its block. */
    public double method_1105(class_2350.class_2351 axis) { return empty ? 0 : 1; }
}

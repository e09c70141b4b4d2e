// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** FluidState: the stand-in world holds no fluids. */
public class class_3610 {
    static final class_3610 EMPTY = new class_3610();

    public boolean method_15769() { return true; }

    public boolean method_15767(class_6862<class_3611> tag) { return false; }
}

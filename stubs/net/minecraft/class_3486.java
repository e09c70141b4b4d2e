// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** FluidTags. */
public final class class_3486 {
    public static final class_6862<class_3611> field_15517 = new class_6862<>(class_2960.method_60655("minecraft", "water"));
    public static final class_6862<class_3611> field_15518 = new class_6862<>(class_2960.method_60655("minecraft", "lava"));

    private class_3486() {}
}

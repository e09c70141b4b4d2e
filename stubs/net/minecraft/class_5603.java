// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** PartPose: a part's rest position and rotation. */
public final class class_5603 {
    public final float field_27702, field_27703, field_27704, field_27705, field_27706, field_27707;

    private class_5603(float x, float y, float z, float xRot, float yRot, float zRot) {
        field_27702 = x; field_27703 = y; field_27704 = z;
        field_27705 = xRot; field_27706 = yRot; field_27707 = zRot;
    }

    public static class_5603 method_22918(float x, float y, float z) { return new class_5603(x, y, z, 0, 0, 0); }
}

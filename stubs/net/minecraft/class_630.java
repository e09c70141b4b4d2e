// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ModelPart: its pose (position, rotation, scale, visibility) and rest pose; it has no cubes and draws nothing. */
public class class_630 {
    public float field_3657, field_3656, field_3655;
    public float field_3654, field_3675, field_3674;
    public float field_37938 = 1f, field_37939 = 1f, field_37940 = 1f;
    public boolean field_3665 = true;
    private final class_5603 initial;

    public class_630(class_5603 initial) {
        this.initial = initial;
        method_41923();
    }

    public class_5603 method_41921() { return initial; }

    public void method_41923() {
        field_3657 = initial.field_27702; field_3656 = initial.field_27703; field_3655 = initial.field_27704;
        field_3654 = initial.field_27705; field_3675 = initial.field_27706; field_3674 = initial.field_27707;
        field_37938 = field_37939 = field_37940 = 1f;
    }

    /**
     * Copies position and rotation only, so the three scale fields keep their own values; the
     * game's copy also copies the scale.
     */
    public void method_17138(class_630 other) {
        field_3654 = other.field_3654; field_3675 = other.field_3675; field_3674 = other.field_3674;
        field_3657 = other.field_3657; field_3656 = other.field_3656; field_3655 = other.field_3655;
    }

    public void method_22703(class_4587 poseStack) {
        poseStack.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        if (field_3654 != 0f || field_3675 != 0f || field_3674 != 0f) {
            poseStack.method_22907(new org.joml.Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1f || field_37939 != 1f || field_37940 != 1f) poseStack.method_22905(field_37938, field_37939, field_37940);
    }

    /**
     * Both render calls are empty here, while the game's draws the part's cubes and children
     * whenever it is visible.
     */
    public void method_22698(class_4587 poseStack, class_4588 buffer, int light, int overlay) {}

    public void method_22699(class_4587 poseStack, class_4588 buffer, int light, int overlay, int color) {}
}

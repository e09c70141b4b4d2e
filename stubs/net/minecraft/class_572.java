// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** HumanoidModel: head, hat, body, arms and legs at their vanilla rest pivots. */
public class class_572<T extends class_1309> extends class_4592<T> implements class_3881 {
    public final class_630 field_3398 = new class_630(class_5603.method_22918(0f, 0f, 0f));
    public final class_630 field_3394 = new class_630(class_5603.method_22918(0f, 0f, 0f));
    public final class_630 field_3391 = new class_630(class_5603.method_22918(0f, 0f, 0f));
    public final class_630 field_3401 = new class_630(class_5603.method_22918(-5f, 2f, 0f));
    public final class_630 field_27433 = new class_630(class_5603.method_22918(5f, 2f, 0f));
    public final class_630 field_3392 = new class_630(class_5603.method_22918(-1.9f, 12f, 0f));
    public final class_630 field_3397 = new class_630(class_5603.method_22918(1.9f, 12f, 0f));
    public boolean field_3400;
    public float field_3396;

    public void method_2805(boolean visible) {
        field_3398.field_3665 = field_3394.field_3665 = field_3391.field_3665 = visible;
        field_3401.field_3665 = field_27433.field_3665 = field_3392.field_3665 = field_3397.field_3665 = visible;
    }

    /**
     * Leaves every part at rest; Minecraft's version turns the head by yaw and pitch and swings
     * the arms and legs here.
     */
    @Override
    public void method_17087(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

    @Override
    public void method_2803(class_1306 arm, class_4587 poseStack) {
        (arm == class_1306.field_6182 ? field_27433 : field_3401).method_22703(poseStack);
    }
}

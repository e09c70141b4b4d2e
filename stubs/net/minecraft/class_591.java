// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** PlayerModel: the humanoid parts plus jacket, sleeves and pants. */
public class class_591<T extends class_1309> extends class_572<T> {
    public class_591() {}

    public class_591(class_630 root, boolean slim) {}

    public final class_630 field_3483 = new class_630(class_5603.method_22918(0f, 0f, 0f));
    public final class_630 field_3486 = new class_630(class_5603.method_22918(-5f, 2f, 0f));
    public final class_630 field_3484 = new class_630(class_5603.method_22918(5f, 2f, 0f));
    public final class_630 field_3479 = new class_630(class_5603.method_22918(-1.9f, 12f, 0f));
    public final class_630 field_3482 = new class_630(class_5603.method_22918(1.9f, 12f, 0f));

    @Override
    public void method_2805(boolean visible) {
        super.method_2805(visible);
        field_3483.field_3665 = field_3486.field_3665 = field_3484.field_3665 = field_3479.field_3665 = field_3482.field_3665 = visible;
    }

    @Override
    public void method_17087(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
}

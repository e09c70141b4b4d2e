// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** HumanoidArmorLayer: the worn armor pieces, each drawn with its armor model. */
public class class_970<T extends class_1309, M extends class_572<T>, A extends class_572<T>> extends class_3887<T, M> {
    public class_970(class_3883<T, M> parent) {
        super(parent);
    }

    public void method_17157(class_4587 poseStack, class_4597 buffer, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {}

    @Override
    public void method_4199(class_4587 poseStack, class_4597 buffer, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        method_17157(poseStack, buffer, light, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
    }

    private void method_4169(class_4587 poseStack, class_4597 buffer, T entity, class_1304 slot, int light, A armorModel) {}
}

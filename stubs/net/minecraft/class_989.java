// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ItemInHandLayer: the held items, drawn at each hand. */
public class class_989<T extends class_1309, M extends class_583<T> & class_3881> extends class_3887<T, M> {
    public class_989(class_3883<T, M> parent, class_759 itemInHandRenderer) {
        super(parent);
    }

    public void method_17162(class_4587 poseStack, class_4597 buffer, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {}

    @Override
    public void method_4199(class_4587 poseStack, class_4597 buffer, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        method_17162(poseStack, buffer, light, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
    }

    protected void method_4192(class_1309 entity, class_1799 stack, class_811 context, class_1306 arm,
            class_4587 poseStack, class_4597 buffer, int light) {}
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ItemEntityRenderer: a dropped item. */
public class class_916 extends class_897<class_1542> {
    @Override
    public void method_3936(class_1542 entity, float yaw, float partialTick, class_4587 poseStack, class_4597 buffers, int light) {}
}

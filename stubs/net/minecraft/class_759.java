// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ItemInHandRenderer: first-person hands and items in hand. */
public class class_759 {
    public void method_22976(float partialTicks, class_4587 poseStack, class_4597.class_4598 buffer, class_746 player, int light) {}

    public void method_3233(class_1309 entity, class_1799 stack, class_811 context, boolean leftHand,
            class_4587 poseStack, class_4597 buffer, int light) {}
}

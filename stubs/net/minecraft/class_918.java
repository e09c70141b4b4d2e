// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ItemRenderer: draws nothing. */
public class class_918 {
    public void method_23177(class_1309 entity, class_1799 stack, class_811 context, boolean leftHand, class_4587 poseStack,
            class_4597 buffer, class_1937 level, int light, int overlay, int seed) {}

    public void method_23178(class_1799 stack, class_811 context, int light, int overlay, class_4587 poseStack, class_4597 buffer,
            class_1937 level, int seed) {}
}

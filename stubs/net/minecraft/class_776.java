// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BlockRenderDispatcher: draws nothing. */
public class class_776 {
    public void method_3353(class_2680 state, class_4587 poseStack, class_4597 buffer, int light, int overlay) {}
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** AgeableListModel: draws its head and body parts. */
public abstract class class_4592<E extends class_1297> extends class_583<E> {
    public void method_2828(class_4587 poseStack, class_4588 buffer, int light, int overlay, int color) {}
}

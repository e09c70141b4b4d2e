// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** EntityRenderer. */
public abstract class class_897<T extends class_1297> {

    /** The offset the entity is drawn at. */
    public class_243 method_23169(T entity, float partialTick) { return class_243.field_1353; }

    public void method_3936(T entity, float yaw, float partialTick, class_4587 poseStack, class_4597 buffers, int light) {}
}

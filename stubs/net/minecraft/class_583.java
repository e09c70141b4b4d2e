// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** EntityModel. */
public abstract class class_583<T extends class_1297> {
    public float field_3447;
    public boolean field_3449;
    public boolean field_3448;

    public abstract void method_17087(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);
}

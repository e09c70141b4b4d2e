// Stand-in for Minecraft's render system (com.mojang.blaze3d), written for this project's build: no GL, nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.class_2960;
import org.joml.Matrix4fStack;

/** RenderSystem: render state calls are no-ops; the model-view stack is a real matrix stack. */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) {}

    public static void blendFuncSeparate(GlStateManager.class_4535 src, GlStateManager.class_4534 dst,
            GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {}

    public static void defaultBlendFunc() {}

    public static void depthMask(boolean mask) {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void setShaderColor(float r, float g, float b, float a) {}

    public static void setShaderTexture(int unit, class_2960 texture) {}

    public static void setShader(java.util.function.Supplier<net.minecraft.class_5944> shader) {}

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    public static void applyModelViewMatrix() {}

    public static void resetTextureMatrix() {}
}

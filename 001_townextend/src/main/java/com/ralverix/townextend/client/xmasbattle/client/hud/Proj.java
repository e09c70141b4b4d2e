package com.ralverix.townextend.client.xmasbattle.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Stores the projection + camera captured from the world render context and projects a world
 * point to screen coordinates using that matrix. If anything goes wrong the flag stays false.
 */
@Environment(EnvType.CLIENT)
public final class Proj {
    private Proj() {}

    private static final Matrix4f MAT = new Matrix4f();
    /**
     * The zero vector until the first successful capture.
     */
    private static class_243 cam = class_243.field_1353;
    private static boolean valid;

    /** Captures projection*modelview and the camera pos. */
    public static void capture(WorldRenderContext ctx) {
        try {
            MAT.set(ctx.projectionMatrix());
            // JOML's mul multiplies on the right, so MAT = projection * modelview and points pass
            // through the modelview first.
            MAT.mul(ctx.positionMatrix());
            cam = ctx.camera().method_19326();
            valid = true;
        } catch (Throwable t) {
            valid = false;
        }
    }

    public static void frameDone() {
        // one-frame validity, so a stale matrix is never reused if a capture is missed
        valid = false;
    }

    public static boolean valid() {
        return valid;
    }

    public static class_243 cam() {
        return cam;
    }

    /**
     * Project a world point to screen [x,y,w] in a {@code gw x gh} space, or null if behind the
     * camera / on the near plane. The matrix expects camera-relative coordinates, so the camera
     * position is subtracted first.
     */
    @Nullable
    public static float[] screen(class_243 p, float gw, float gh) {
        if (!valid) return null;
        // Subtracting in double before the float cast keeps precision for points far from the
        // world origin.
        Vector4f v = new Vector4f((float) (p.field_1352 - cam.field_1352), (float) (p.field_1351 - cam.field_1351), (float) (p.field_1350 - cam.field_1350), 1f);
        MAT.transform(v);
        if (v.w <= 0.05f) return null; // behind camera / on the near plane
        float nx = v.x / v.w;
        float ny = v.y / v.w;
        // Maps NDC -1..1 to 0..gw and 0..gh with y flipped, so ndc (0,0) lands at the screen
        // centre.
        return new float[] {(nx * 0.5f + 0.5f) * gw, (1f - (ny * 0.5f + 0.5f)) * gh, v.w};
    }

    /**
     * Where to draw a pointer for a world point that may be off-screen: the direction of the
     * projected point is placed on an ellipse inset from the screen edge, and the angle from the
     * centre is returned as the third value.
     */
    public static float[] edge(class_243 p, float gw, float gh, float inset) {
        // An off-screen point at (-100, -100) with angle 0.
        if (!valid) return new float[] {-100, -100, 0};
        Vector4f v = new Vector4f((float) (p.field_1352 - cam.field_1352), (float) (p.field_1351 - cam.field_1351), (float) (p.field_1350 - cam.field_1350), 1f);
        MAT.transform(v);
        // No divide by w: for a point behind the camera w is negative and would flip the
        // direction.
        float dx = v.x * gw;
        float dy = -v.y * gh; // screen y is down
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-4f) {
            dx = 0;
            // A point exactly on the view axis points straight down.
            dy = 1;
            len = 1;
        }
        dx /= len;
        dy /= len;
        float rx = gw / 2f - inset;
        float ry = gh / 2f - inset;
        // The ellipse radius along the direction: for (1,0) k equals rx, and for (0,1) k equals
        // ry.
        float k = (float) (1.0 / Math.sqrt((dx * dx) / (rx * rx) + (dy * dy) / (ry * ry)));
        // 0 degrees points up, and angles grow clockwise on screen: right gives 90.
        float ang = (float) Math.toDegrees(Math.atan2(dx, -dy));
        return new float[] {gw / 2f + dx * k, gh / 2f + dy * k, ang};
    }
}

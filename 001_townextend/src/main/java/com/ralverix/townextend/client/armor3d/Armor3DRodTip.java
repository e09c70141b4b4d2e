/*
 * Tracks where the tip of a held 3D item sits in the world. tipOf takes the model's tipPos, or
 * else the held vertex farthest from the hand or grip, caching that search in the model's extents
 * map under a rodtip@ key. capture pushes the tip through the current pose matrix, adds cam and
 * stores the result by entity id with a timestamp. get returns it only while it is at most 150 ms
 * old.
 */
package com.ralverix.townextend.client.armor3d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public final class Armor3DRodTip {
    private Armor3DRodTip() {
    }

    public static boolean isRod(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_7909() instanceof class_1787;
    }

    @Nullable
    static Vector3f tipOf(Armor3DModels.Model model, Armor3DModels.Entry entry) {
        if (model.tipPos != null) {
            return model.tipPos;
        }
        float[] from;
        if (model.hasHand()) {
            from = new float[]{model.handPos.x * 16f, model.handPos.y * 16f, model.handPos.z * 16f};
        } else {
            float[] grip = entry.grip() != null ? entry.grip() : model.defaultGrip;
            from = new float[]{-grip[0], 24.0f - grip[1], grip[2]};
        }
        // The key encodes the start point, so different grips on one model get separate cache
        // entries alongside the per-piece extents that Armor3DCulling stores.
        String key = "rodtip@" + from[0] + "," + from[1] + "," + from[2];
        float[] px = model.extents.get(key);
        if (px == null) {
            px = Armor3DCulling.farthestHeld(model, from);
            if (px == null) {
                return null;
            }
            model.extents.put(key, px);
        }
        // Cached points are in model pixels and are returned in blocks by dividing by 16.
        return new Vector3f(px[0] / 16f, px[1] / 16f, px[2] / 16f);
    }

    public static void capture(class_1297 entity, class_4587 pose,
                               Armor3DModels.Model model, Armor3DModels.Entry entry) {
        Vector3f tip = tipOf(model, entry);
        if (tip == null) {
            return;
        }
        // w = 1 so the pose's translation applies as well as its rotation and scale.
        Vector4f v = new Vector4f(tip.x, tip.y, tip.z, 1f).mul(pose.method_23760().method_23761());
        class_243 cam = class_310.method_1551().field_1773
                .method_19418().method_19326();
        TIPS.put(entity.method_5628(), new Tip(new class_243(v.x + cam.field_1352, v.y + cam.field_1351, v.z + cam.field_1350),
                class_156.method_658()));
    }

    @Nullable
    public static class_243 get(class_1297 entity) {
        Tip t = TIPS.get(entity.method_5628());
        if (t == null) {
            return null;
        }
        // Stale entries are dropped only when read; a tip not captured again within MAX_AGE_MS
        // reads as null.
        if (class_156.method_658() - t.at() > MAX_AGE_MS) {
            TIPS.remove(entity.method_5628());
            return null;
        }
        return t.pos();
    }

    @Environment(EnvType.CLIENT)
    private record Tip(class_243 pos, long at) {
    }
    private static final Map<Integer, Tip> TIPS = new ConcurrentHashMap<>();
    private static final long MAX_AGE_MS = 150L;
}

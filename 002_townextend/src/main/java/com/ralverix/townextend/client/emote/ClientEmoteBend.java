package com.ralverix.townextend.client.emote;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Elbow and knee bending from an emote's bend bones. ClientEmoteManager.apply submits the bend
 * of each limb for the player model it poses; the model render then draws those limbs (and their
 * sleeves, and vanilla armor pieces bracketed by begin/endArmorPiece) in two halves: the upper one
 * as posed, the lower one turned about the joint. 3D armor reads the same bend through quatsFor.
 *
 * <p>Bend bones: {@code right_arm_bend}, {@code left_arm_bend}, {@code right_leg_bend},
 * {@code left_leg_bend}, also named {@code right_forearm}, {@code left_forearm},
 * {@code right_shin} and {@code left_shin}. Their rotation is the joint's, in degrees.
 */
@Environment(EnvType.CLIENT)
public final class ClientEmoteBend {

    /** A bendable limb: its anchor part and its joint, in pixels in the part's own space. */
    @Environment(EnvType.CLIENT)
    public enum Limb {
        RIGHT_ARM("right_arm", -1f, 4f), LEFT_ARM("left_arm", 1f, 4f),
        RIGHT_LEG("right_leg", 0f, 6f), LEFT_LEG("left_leg", 0f, 6f);

        final String anchor;
        final float jointX, jointY;

        Limb(String anchor, float jointX, float jointY) {
            this.anchor = anchor;
            this.jointX = jointX;
            this.jointY = jointY;
        }
    }

    private static final Map<String, Limb> BONES = Map.of(
            "right_arm_bend", Limb.RIGHT_ARM, "left_arm_bend", Limb.LEFT_ARM,
            "right_leg_bend", Limb.RIGHT_LEG, "left_leg_bend", Limb.LEFT_LEG,
            "right_forearm", Limb.RIGHT_ARM, "left_forearm", Limb.LEFT_ARM,
            "right_shin", Limb.RIGHT_LEG, "left_shin", Limb.LEFT_LEG);

    /** Bend of each limb, in degrees, per player model, for the frame being drawn. */
    private static final Map<class_572<?>, EnumMap<Limb, float[]>> BENDS = new IdentityHashMap<>();
    /** Parts renderBefore hid, per model, for renderAfter to draw bent. */
    private static final Map<Object, Hidden> HIDDEN = new IdentityHashMap<>();
    /** The vanilla armor piece being drawn and the player model it copies its pose from. */
    private static @Nullable class_572<?> armorParent;
    private static @Nullable class_572<?> armorModel;

    private record Hidden(class_572<?> source, List<class_630> parts, List<Limb> limbs) {}

    private ClientEmoteBend() {}

    public static void invalidate(class_591<?> model) {
        BENDS.remove(model);
    }

    public static boolean isBendBone(String bone) {
        return BONES.containsKey(bone);
    }

    public static void submit(class_591<?> model, class_742 player, String bone, float x, float y, float z) {
        Limb limb = BONES.get(bone);
        if (limb == null) return;
        BENDS.computeIfAbsent(model, k -> new EnumMap<>(Limb.class)).put(limb, new float[]{x, y, z});
    }

    @Nullable
    public static Limb limbForAnchor(String anchor) {
        for (Limb limb : Limb.values()) {
            if (limb.anchor.equals(anchor)) return limb;
        }
        return null;
    }

    /** [0] the joint's full rotation, [1] half of it (for the seam); null when the limb is not bent. */
    public static Quaternionf @Nullable [] quatsFor(class_572<?> parentModel, Limb limb) {
        EnumMap<Limb, float[]> bends = BENDS.get(parentModel);
        float[] d = bends == null ? null : bends.get(limb);
        if (d == null) return null;
        Quaternionf full = new Quaternionf().rotationZYX(
                (float) Math.toRadians(d[2]), (float) Math.toRadians(d[1]), (float) Math.toRadians(d[0]));
        return new Quaternionf[]{full, new Quaternionf().slerp(full, 0.5f)};
    }

    /** The joint, in pixels in the limb part's space (y down). */
    public static Vector3f elbowPivot(Limb limb) {
        return new Vector3f(limb.jointX, limb.jointY, 0f);
    }

    public static void beginArmorPiece(class_572<?> parentModel, class_572<?> armor, class_1304 slot) {
        armorParent = parentModel;
        armorModel = armor;
    }

    public static void endArmorPiece() {
        armorParent = null;
        armorModel = null;
    }

    /** Hides the bent limbs of the model about to render (a posed player model or its armor piece). */
    public static void renderBefore(Object model) {
        if (!(model instanceof class_572<?> humanoid)) return;
        class_572<?> source = humanoid == armorModel ? armorParent : humanoid;
        EnumMap<Limb, float[]> bends = source == null ? null : BENDS.get(source);
        if (bends == null || bends.isEmpty()) return;
        List<class_630> parts = new ArrayList<>();
        List<Limb> limbs = new ArrayList<>();
        for (Limb limb : bends.keySet()) {
            for (class_630 part : parts(humanoid, limb)) {
                if (part != null && part.field_3665) {
                    part.field_3665 = false;
                    parts.add(part);
                    limbs.add(limb);
                }
            }
        }
        if (!parts.isEmpty()) HIDDEN.put(humanoid, new Hidden(source, parts, limbs));
    }

    /** Shows the hidden limbs again and draws them bent at the joint. */
    public static void renderAfter(Object model, class_4587 poseStack, class_4588 buffer, int packedLight,
                                   int packedOverlay, int color) {
        Hidden hidden = HIDDEN.remove(model);
        if (hidden == null) return;
        for (int i = 0; i < hidden.parts().size(); i++) {
            class_630 part = hidden.parts().get(i);
            part.field_3665 = true;
            Quaternionf[] q = quatsFor(hidden.source(), hidden.limbs().get(i));
            if (q == null) {
                part.method_22699(poseStack, buffer, packedLight, packedOverlay, color);
            } else {
                drawBent(part, elbowPivot(hidden.limbs().get(i)).div(16f), q[0], poseStack, buffer,
                        packedLight, packedOverlay, color);
            }
        }
    }

    private static class_630[] parts(class_572<?> m, Limb limb) {
        boolean player = m instanceof class_591<?>;
        class_591<?> p = player ? (class_591<?>) m : null;
        return switch (limb) {
            case RIGHT_ARM -> new class_630[]{m.field_3401, player ? p.field_3486 : null};
            case LEFT_ARM -> new class_630[]{m.field_27433, player ? p.field_3484 : null};
            case RIGHT_LEG -> new class_630[]{m.field_3392, player ? p.field_3479 : null};
            case LEFT_LEG -> new class_630[]{m.field_3397, player ? p.field_3482 : null};
        };
    }

    /**
     * The part drawn twice: as posed, cut below the joint, and turned about the joint, cut above
     * it. The cut is made on the emitted quads, in the part's own space.
     */
    private static void drawBent(class_630 part, Vector3f joint, Quaternionf full, class_4587 poseStack,
                                 class_4588 buffer, int light, int overlay, int color) {
        class_4587 local = new class_4587();
        part.method_22703(local);
        Matrix4f partM = new Matrix4f(local.method_23760().method_23761());
        Matrix4f upper = new Matrix4f(poseStack.method_23760().method_23761()).mul(partM);
        part.method_22699(poseStack, new Clip(buffer, upper.invert(), joint.y, false), light, overlay, color);

        Matrix4f elbow = new Matrix4f().translate(joint).rotate(full).translate(-joint.x, -joint.y, -joint.z);
        poseStack.method_22903();
        poseStack.method_34425(new Matrix4f(partM).mul(elbow).mul(new Matrix4f(partM).invert()));
        Matrix4f lower = new Matrix4f(poseStack.method_23760().method_23761()).mul(partM);
        part.method_22699(poseStack, new Clip(buffer, lower.invert(), joint.y, true), light, overlay, color);
        poseStack.method_22909();
    }

    /**
     * Passes on only the side of each quad above (or below) the joint plane, cutting quads that
     * cross it; the polygon left is sent on as quads fanned from its first vertex.
     */
    @Environment(EnvType.CLIENT)
    private static final class Clip implements class_4588 {
        private final class_4588 out;
        private final Matrix4f toLocal;
        private final float planeY;
        private final boolean below;
        /** Per vertex: x, y, z, u, v, nx, ny, nz, color, overlay, light. */
        private final float[][] quad = new float[4][11];
        private int n;

        Clip(class_4588 out, Matrix4f toLocal, float planeY, boolean below) {
            this.out = out;
            this.toLocal = toLocal;
            this.planeY = planeY;
            this.below = below;
        }

        private float[] cur() {
            return quad[Math.min(n, 3)];
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            float[] v = cur();
            v[0] = x; v[1] = y; v[2] = z;
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            cur()[8] = Float.intBitsToFloat(a << 24 | r << 16 | g << 8 | b);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            cur()[3] = u;
            cur()[4] = v;
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            cur()[9] = Float.intBitsToFloat(u | v << 16);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            cur()[10] = Float.intBitsToFloat(u | v << 16);
            return this;
        }

        /** The normal ends a vertex; the fourth ends a quad. */
        @Override
        public class_4588 method_22914(float x, float y, float z) {
            float[] v = cur();
            v[5] = x; v[6] = y; v[7] = z;
            if (++n == 4) {
                n = 0;
                emit();
            }
            return this;
        }

        private float side(float[] v) {
            float d = toLocal.transformPosition(v[0], v[1], v[2], new Vector3f()).y - planeY;
            return below ? d : -d;
        }

        private void emit() {
            List<float[]> poly = new ArrayList<>(5);
            for (int i = 0; i < 4; i++) {
                float[] a = quad[i], b = quad[(i + 1) & 3];
                float da = side(a), db = side(b);
                if (da >= 0) poly.add(a.clone());
                if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                    float t = da / (da - db);
                    float[] cut = a.clone();
                    for (int k = 0; k < 8; k++) cut[k] = a[k] + (b[k] - a[k]) * t;
                    poly.add(cut);
                }
            }
            for (int first = 1; first + 1 < poly.size(); first += 2) {
                vertex(poly.get(0));
                vertex(poly.get(first));
                vertex(poly.get(first + 1));
                vertex(poly.get(first + 2 < poly.size() ? first + 2 : first + 1));
            }
        }

        private void vertex(float[] v) {
            int overlay = Float.floatToRawIntBits(v[9]);
            int light = Float.floatToRawIntBits(v[10]);
            out.method_22912(v[0], v[1], v[2])
                    .method_39415(Float.floatToRawIntBits(v[8]))
                    .method_22913(v[3], v[4])
                    .method_60796(overlay & 0xFFFF, overlay >>> 16)
                    .method_22921(light & 0xFFFF, light >>> 16)
                    .method_22914(v[5], v[6], v[7]);
        }
    }
}

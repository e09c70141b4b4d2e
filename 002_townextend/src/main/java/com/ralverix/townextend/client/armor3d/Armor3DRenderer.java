package com.ralverix.townextend.client.armor3d;

import com.ralverix.townextend.client.emote.ClientEmoteBend;
import com.ralverix.townextend.client.emote.ClientEmoteManager;
import com.ralverix.townextend.emote.EmoteAnimation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders 3D armor models: attached to a part of the humanoid model, held in
 * a hand (third and first person), or lying on the ground. Each bone's rest
 * transform is composed with its idle animation before its quads are emitted.
 */
@Environment(EnvType.CLIENT)
public final class Armor3DRenderer {

    /**
     * Shared scratch for sampled channel values. Each value is read right after its sampleChannel
     * call, before the next call overwrites it. Because this is static state, render calls must
     * not overlap across threads.
     */
    private static final float[] SAMPLE = new float[3];
    /** Tolerance, in blocks, around the bend plane when sorting vertices to a side. */
    private static final float BEND_EPS = 2e-3f;

    private Armor3DRenderer() {}

    /**
     * @param piece which piece's bone roots to draw this pass
     */
    public static void render(class_4587 poseStack, class_4597 buffer, int light,
                              class_1309 entity, class_572<?> parentModel,
                              Armor3DModels.Model model, String piece, float partialTicks,
                              Armor3DModels.Entry entry) {
        class_4588 vc = buffer.getBuffer(model.renderType);
        EmoteAnimation anim = animationFor(model, piece, entity, partialTicks);
        float time = 0f;
        if (anim != null) {
            // Entity age in ticks becomes seconds. For example, 50 ticks plus 0.5 partial gives
            // 2.525 s. A looping idle of length 2 then plays at 0.525 s, and a non-looping one
            // holds its last frame once t passes its length.
            float t = (entity.field_6012 + partialTicks) / 20f;
            time = anim.loop() ? t % anim.length() : Math.min(t, anim.length());
        }
        for (Armor3DModels.Bone root : model.roots) {
            // Each call draws only the roots tagged with this piece, so the same model is drawn
            // once per piece pass. The piece argument must not be null.
            if (!piece.equals(root.piece)) continue;
            poseStack.method_22903();
            class_630 anchorPart = anchorPart(parentModel, root.anchor);
            // Moves into the anchor part's space so the armor follows that part's current pose.
            anchorPart.method_22703(poseStack);
            // On player models, shift by the gap between the expected pivot
            // height and the part's initial pose.
            float restDy = parentModel instanceof class_591
                    ? bakedAnchorY(root.anchor) - anchorPart.method_41921().field_27703 : 0f;
            // This must come after the anchor transform, because the bend keeps the current pose
            // entry as its anchor. The bend is used only before this iteration's pop.
            Bend bend = bendFor(parentModel, root.anchor, poseStack);
            if (bend == null) {
                // restDy is in pixels, so a 4-pixel gap moves the pose by 0.25 blocks.
                if (restDy != 0f) poseStack.method_46416(0f, restDy / 16f, 0f);
                if (model.offset[0] != 0 || model.offset[1] != 0 || model.offset[2] != 0) {
                    poseStack.method_46416(model.offset[0] / 16f, model.offset[1] / 16f, model.offset[2] / 16f);
                }
                applyTransform(poseStack, entry.transform(), root.pivot, root.anchor);
                renderBone(poseStack, vc, light, anim, root, time, null);
            } else {
                // Local chain only: it starts at identity, and the bend's
                // captured anchor pose places the result.
                class_4587 chain = new class_4587();
                // Rest shift and offset go into the chain, not the pose stack, so they pass
                // through the bend along with the geometry.
                if (restDy != 0f) chain.method_46416(0f, restDy / 16f, 0f);
                if (model.offset[0] != 0 || model.offset[1] != 0 || model.offset[2] != 0) {
                    chain.method_46416(model.offset[0] / 16f, model.offset[1] / 16f, model.offset[2] / 16f);
                }
                applyTransform(chain, entry.transform(), root.pivot, root.anchor);
                renderBone(chain, vc, light, anim, root, time, bend);
            }
            poseStack.method_22909();
        }
        // Counted once per call, even when no root matches the piece.
        Armor3DModels.DRAWN.incrementAndGet();
    }

    /**
     * What animates the piece: the model's animation for the emote the entity plays, else a back
     * piece's loop, else the idle (none on an emote rig, whose pieces rest between emotes).
     */
    @Nullable
    static EmoteAnimation animationFor(Armor3DModels.Model model, String piece, class_1309 entity, float partialTicks) {
        boolean back = "back".equals(piece);
        EmoteAnimation emote = ClientEmoteManager.playing(entity, partialTicks);
        EmoteAnimation own = emote != null ? model.forEmote(emote.name(), back) : null;
        if (own != null) return own;
        if (back) return model.backIdle();
        return model.emoteRig ? null : model.idle;
    }

    /**
     * The entry's pose transform, in the piece's frame (pixels; x flipped, y down): the offset
     * (x to the player's right, y up, z back), then rotation and scale about the pivot, which is
     * the given one unless the entry names one in Blockbench coordinates.
     */
    private static void applyTransform(class_4587 ps, @Nullable Armor3DModels.Transform t, float[] defaultPivot,
                                       String anchor) {
        if (t == null || t.isIdentity()) return;
        ps.method_46416(-t.offset()[0] / 16f, -t.offset()[1] / 16f, t.offset()[2] / 16f);
        float[] p = defaultPivot;
        if (t.pivot() != null) {
            float[] a = BBModelLoader.anchorPivot(anchor);
            p = new float[]{-t.pivot()[0] - a[0], 24f - t.pivot()[1] - a[1], t.pivot()[2] - a[2]};
        }
        ps.method_46416(p[0] / 16f, p[1] / 16f, p[2] / 16f);
        float[] r = t.rotation();
        // Blockbench X and Y turn the other way in this frame, as for the bone rests.
        if (r[2] != 0f) ps.method_22907(class_7833.field_40718.rotationDegrees(r[2]));
        if (r[1] != 0f) ps.method_22907(class_7833.field_40716.rotationDegrees(-r[1]));
        if (r[0] != 0f) ps.method_22907(class_7833.field_40714.rotationDegrees(-r[0]));
        ps.method_22905(t.scale()[0], t.scale()[1], t.scale()[2]);
        ps.method_46416(-p[0] / 16f, -p[1] / 16f, -p[2] / 16f);
    }

    /** Expected pivot height, in pixels, of the anchor part. */
    private static float bakedAnchorY(String anchor) {
        // Head, body and unknown anchors get 0, so no rest shift is applied for them.
        return switch (anchor) {
            case "right_arm", "left_arm" -> 2f;
            case "right_leg", "left_leg" -> 12f;
            default -> 0f;
        };
    }

    /** Scratch vector. */
    private static final Vector3f TMP = new Vector3f();

    /** Anchor pose plus elbow/knee pivot and rotations, used to bend quads across the joint. */
    @Environment(EnvType.CLIENT)
    private static final class Bend {
        final class_4587.class_4665 anchor;
        final Quaternionf full;
        final Quaternionf half;
        /**
         * Stored in blocks: a pivot of (0, 4, 0) pixels gives py = 0.25.
         */
        final float px, py, pz; // pivot in blocks

        Bend(class_4587.class_4665 anchor, Quaternionf full, Quaternionf half, Vector3f pivotPx) {
            this.anchor = anchor;
            this.full = full;
            this.half = half;
            this.px = pivotPx.x / 16f;
            this.py = pivotPx.y / 16f;
            this.pz = pivotPx.z / 16f;
        }

        /** Rotate a point around the pivot: fully below the plane, halfway on it, not at all above. */
        void apply(Vector3f v, float d) {
            v.sub(px, py, pz);
            // A positive d means the point lies below the plane. Within ±0.002 blocks it gets the
            // half rotation, so points on the seam sit between the two halves.
            if (d > BEND_EPS) full.transform(v);
            else if (d >= -BEND_EPS) half.transform(v);
            v.add(px, py, pz);
        }
    }

    @Nullable
    private static Bend bendFor(class_572<?> parentModel, String anchor, class_4587 poseStack) {
        ClientEmoteBend.Limb limb = ClientEmoteBend.limbForAnchor(anchor);
        // A null return makes the caller fall back to plain, unbent drawing.
        if (limb == null) return null;
        Quaternionf[] q = ClientEmoteBend.quatsFor(parentModel, limb);
        if (q == null) return null;
        // The first quaternion is the full limb rotation and the second is the half rotation used
        // on the plane.
        return new Bend(poseStack.method_23760(), q[0], q[1], ClientEmoteBend.elbowPivot(limb));
    }

    /**
     * Draws the model's {@code held} bone roots in a hand, mirrored for the
     * left hand, with the grip point placed at the hand.
     */
    public static void renderHeld(class_4587 poseStack, class_4597 buffer, int light,
                                  class_1309 entity, Armor3DModels.Model model,
                                  Armor3DModels.Entry entry, float partialTicks, boolean leftHand,
                                  @Nullable Consumer<class_4587> tipCapture) {
        // The grip needs three values in model pixels; entries without one use the model default.
        float[] grip = entry.grip() != null ? entry.grip() : model.defaultGrip;
        String pose = entry.pose();
        class_4588 vc = buffer.getBuffer(model.renderType);
        EmoteAnimation anim = animationFor(model, "held", entity, partialTicks);
        float time = 0f;
        if (anim != null) {
            float t = (entity.field_6012 + partialTicks) / 20f;
            time = anim.loop() ? t % anim.length() : Math.min(t, anim.length());
        }
        poseStack.method_22903();
        // Mirroring x negates rotations about Y and Z but leaves rotations about X unchanged, so
        // only x offsets and the Y/Z angles take m.
        float m = leftHand ? -1f : 1f; // item mirrors on the left hand
        if (model.hasHand()) {
            // With a hand marker the marker goes in the hand and the entry's offset, rotation and
            // scale pose the piece; grip, tilt, hand_offset and rot are not used.
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(180f));
            poseStack.method_46416(-model.handPos.x, -model.handPos.y, -model.handPos.z);
            float[] hand = {model.handPos.x * 16f, model.handPos.y * 16f, model.handPos.z * 16f};
            applyTransform(poseStack, entry.transform(), hand, "body");
            drawHeldPieces(poseStack, vc, light, anim, model, time, tipCapture);
            return;
        }
        float tilt = entry.tilt() != null ? entry.tilt()
                : "shield".equals(pose) ? 90f : 135f;
        // Drops the item by 0.25 blocks (4 pixels) before tilting.
        poseStack.method_46416(0f, -0.25f, 0f);
        if (entry.handOffset() != null) {
            poseStack.method_46416(m * entry.handOffset()[0] / 16f, entry.handOffset()[1] / 16f,
                    entry.handOffset()[2] / 16f);
        }
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(tilt));
        float[] rot = entry.rot();
        if (rot != null) {
            // Applied in Y, Z, X order; changing the order changes the result for combined angles.
            if (rot[1] != 0) poseStack.method_22907(class_7833.field_40716.rotationDegrees(m * rot[1]));
            if (rot[2] != 0) poseStack.method_22907(class_7833.field_40718.rotationDegrees(m * rot[2]));
            if (rot[0] != 0) poseStack.method_22907(class_7833.field_40714.rotationDegrees(rot[0]));
        }
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(180f));
        // Grip is in model pixels, with y measured from the 24-pixel model top.
        poseStack.method_46416(m * grip[0] / 16f, -(24f - grip[1]) / 16f, -grip[2] / 16f);
        applyTransform(poseStack, entry.transform(), new float[]{-m * grip[0], 24f - grip[1], grip[2]}, "body");
        drawHeldPieces(poseStack, vc, light, anim, model, time, tipCapture);
    }

    /** After the placement: hands the tip its pose, draws the held pieces and closes the pose. */
    private static void drawHeldPieces(class_4587 poseStack, class_4588 vc, int light, @Nullable EmoteAnimation anim,
                                       Armor3DModels.Model model, float time, @Nullable Consumer<class_4587> tipCapture) {
        if (tipCapture != null) tipCapture.accept(poseStack);
        for (Armor3DModels.Bone root : model.roots) {
            if (!"held".equals(root.piece)) continue;
            renderBone(poseStack, vc, light, anim, root, time, null);
        }
        poseStack.method_22909();
        Armor3DModels.DRAWN.incrementAndGet();
    }

    /**
     * First-person variant of {@link #renderHeld}: optional offset, fixed hand
     * tilt, per-entry rotation and scale, then the grip placement.
     */
    public static void renderHeldFP(class_4587 poseStack, class_4597 buffer, int light,
                                    class_1309 entity, Armor3DModels.Model model,
                                    Armor3DModels.Entry entry, float partialTicks, boolean leftHand) {
        float[] grip = entry.grip() != null ? entry.grip() : model.defaultGrip;
        class_4588 vc = buffer.getBuffer(model.renderType);
        float time = 0f;
        if (model.idle != null) {
            float t = (entity.field_6012 + partialTicks) / 20f;
            time = model.idle.loop() ? t % model.idle.length() : Math.min(t, model.idle.length());
        }
        float m = leftHand ? -1f : 1f;
        poseStack.method_22903();
        float[] off = entry.fpOffset();
        if (off != null && (off[0] != 0 || off[1] != 0 || off[2] != 0)) {
            poseStack.method_46416(m * off[0] / 16f, off[1] / 16f, off[2] / 16f);
        }
        // A fixed 1.25-pixel sideways shift, mirrored for the left hand, then a fixed -15° tilt
        // about X.
        poseStack.method_46416(m * 1.25f / 16f, 0f, 0f);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(-15f));
        float[] fr = entry.fpRot();
        if (fr != null) {
            if (fr[1] != 0) poseStack.method_22907(class_7833.field_40716.rotationDegrees(m * fr[1]));
            if (fr[2] != 0) poseStack.method_22907(class_7833.field_40718.rotationDegrees(m * fr[2]));
            if (fr[0] != 0) poseStack.method_22907(class_7833.field_40714.rotationDegrees(fr[0]));
        }
        // The base scale applies to every entry. An fpScale of 2 gives 1.69532.
        float sc = 0.84766f * (entry.fpScale() != null ? entry.fpScale() : 1f);
        poseStack.method_22905(sc, sc, sc);
        // Lowers by 0.5 blocks (8 pixels) before the flip and grip placement.
        poseStack.method_46416(0f, -0.5f, 0f);
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(180f));
        poseStack.method_46416(m * grip[0] / 16f, -(24f - grip[1]) / 16f, -grip[2] / 16f);
        for (Armor3DModels.Bone root : model.roots) {
            if (!"held".equals(root.piece)) continue;
            renderBone(poseStack, vc, light, model.idle, root, time, null);
        }
        poseStack.method_22909();
        Armor3DModels.DRAWN.incrementAndGet();
    }

    // ── Dropped items ─────────────────────────────────────────────────────────

    /** Cached bounds per model and piece, in blocks: min x, y, z then max x, y, z. */
    private static final Map<String, float[]> GROUND_BOUNDS = new HashMap<>();

    /** Drops the cached bounds. */
    public static void clearGroundCache() {
        GROUND_BOUNDS.clear();
    }

    private static float[] boundsFor(Armor3DModels.Model model, String piece) {
        return GROUND_BOUNDS.computeIfAbsent(model.id + "#" + piece, k -> {
            // Min starts at +max and max at -max, so the first vertex sets both.
            float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                    -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (Armor3DModels.Bone root : model.roots) {
                if (!piece.equals(root.piece)) continue;
                accumBounds(root, b);
            }
            // If the piece has no quads, min stays above max, and a unit cube around the origin is
            // used instead.
            if (b[0] > b[3]) b = new float[] {-0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
            return b;
        });
    }

    /**
     * Uses raw quad positions only. Bone pivots, rest rotations and idle animation are not
     * included, so these are bounds of the unposed geometry.
     */
    private static void accumBounds(Armor3DModels.Bone bone, float[] b) {
        for (Armor3DModels.Quad q : bone.quads) {
            for (int i = 0; i < 4; i++) {
                float x = q.pos()[i * 3] / 16f;
                float y = q.pos()[i * 3 + 1] / 16f;
                float z = q.pos()[i * 3 + 2] / 16f;
                if (x < b[0]) b[0] = x;
                if (y < b[1]) b[1] = y;
                if (z < b[2]) b[2] = z;
                if (x > b[3]) b[3] = x;
                if (y > b[4]) b[4] = y;
                if (z > b[5]) b[5] = z;
            }
        }
        for (Armor3DModels.Bone c : bone.children) accumBounds(c, b);
    }

    /**
     * Draws the entry's piece as a dropped item: scaled down to fit one block
     * (times the entry's ground scale), centred on its bounds and lifted so it
     * sits just above the origin.
     */
    public static void renderGround(class_4587 poseStack, class_4597 buffer, int light,
                                    float ageTicks, Armor3DModels.Model model, Armor3DModels.Entry entry) {
        String piece = entry.piece();
        class_4588 vc = buffer.getBuffer(model.renderType);
        float time = 0f;
        if (model.idle != null) {
            float t = ageTicks / 20f;
            time = model.idle.loop() ? t % model.idle.length() : Math.min(t, model.idle.length());
        }
        float[] b = boundsFor(model, piece);
        float ext = Math.max(b[3] - b[0], Math.max(b[4] - b[1], b[5] - b[2]));
        // Near-zero extents fall back to 1 so the scale does not blow up.
        if (ext <= 0.01f) ext = 1f;
        // Large pieces shrink and small ones are never enlarged. A 2-block extent gives 0.5 and a
        // 0.5-block extent gives 1, before groundScale multiplies in.
        float s = Math.min(1f, 1f / ext) * (entry.groundScale() != null ? entry.groundScale() : 1f); // fit within one block
        float cx = (b[0] + b[3]) / 2f;
        float cy = (b[1] + b[4]) / 2f;
        float cz = (b[2] + b[5]) / 2f;
        poseStack.method_22903();
        // Lift by half the scaled height so the bottom sits at y=0, plus a 0.05 margin.
        poseStack.method_46416(0f, (b[4] - b[1]) / 2f * s + 0.05f, 0f);
        poseStack.method_22905(s, s, s);
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(180f));
        // Applied to vertices first: the bounds centre moves to the origin, then the piece is
        // flipped, scaled and lifted.
        poseStack.method_46416(-cx, -cy, -cz);
        for (Armor3DModels.Bone root : model.roots) {
            if (!piece.equals(root.piece)) continue;
            renderBone(poseStack, vc, light, model.idle, root, time, null);
        }
        poseStack.method_22909();
        Armor3DModels.DRAWN.incrementAndGet();
    }

    private static class_630 anchorPart(class_572<?> m, String anchor) {
        return switch (anchor) {
            case "head" -> m.field_3398;
            case "right_arm" -> m.field_3401;
            case "left_arm" -> m.field_27433;
            case "right_leg" -> m.field_3392;
            case "left_leg" -> m.field_3397;
            // The body anchor and any unknown anchor use field_3391.
            default -> m.field_3391;
        };
    }

    private static void renderBone(class_4587 poseStack, class_4588 vc, int light,
                                   @Nullable EmoteAnimation anim, Armor3DModels.Bone bone, float time,
                                   @Nullable Bend bend) {
        // The matching pop is at the end, after the children, so children inherit this bone's full
        // transform.
        poseStack.method_22903();
        // Pivot in model pixels → blocks.
        float px = bone.pivot[0] / 16f, py = bone.pivot[1] / 16f, pz = bone.pivot[2] / 16f;
        poseStack.method_46416(px, py, pz);
        float rx = bone.rest[0], ry = bone.rest[1], rz = bone.rest[2];
        float sx = 1f, sy = 1f, sz = 1f;
        if (anim != null) {
            EmoteAnimation.Track track = anim.track(bone.name);
            if (track != null) {
                // A channel that yields no sample leaves the rest pose in place.
                if (anim.sampleChannel(track.position, time, SAMPLE)) {
                    poseStack.method_46416(SAMPLE[0] / 16f, SAMPLE[1] / 16f, SAMPLE[2] / 16f);
                }
                if (anim.sampleChannel(track.rotation, time, SAMPLE)) {
                    // Sampled rotation adds to the rest angles in degrees, while sampled scale
                    // replaces the default of 1.
                    rx += SAMPLE[0];
                    ry += SAMPLE[1];
                    rz += SAMPLE[2];
                }
                if (anim.sampleChannel(track.scale, time, SAMPLE)) {
                    sx = SAMPLE[0];
                    sy = SAMPLE[1];
                    sz = SAMPLE[2];
                }
            }
        }
        // Rotate Z, then Y, then X about the pivot.
        if (rz != 0f) poseStack.method_22907(class_7833.field_40718.rotationDegrees(rz));
        if (ry != 0f) poseStack.method_22907(class_7833.field_40716.rotationDegrees(ry));
        if (rx != 0f) poseStack.method_22907(class_7833.field_40714.rotationDegrees(rx));
        // Scaling happens before the translation back, so it scales about the pivot.
        if (sx != 1f || sy != 1f || sz != 1f) poseStack.method_22905(sx, sy, sz);
        poseStack.method_46416(-px, -py, -pz);

        class_4587.class_4665 pose = poseStack.method_23760();
        if (bend == null) {
            for (Armor3DModels.Quad q : bone.quads) {
                float nx = q.normal()[0], ny = q.normal()[1], nz = q.normal()[2];
                for (int c = 0; c < 4; c++) {
                    float x = q.pos()[c * 3] / 16f;
                    float y = q.pos()[c * 3 + 1] / 16f;
                    float z = q.pos()[c * 3 + 2] / 16f;
                    // Opaque white vertex colour leaves the texture unchanged.
                    vc.method_56824(pose, x, y, z)
                            .method_1336(255, 255, 255, 255)
                            .method_22913(q.uv()[c * 2], q.uv()[c * 2 + 1])
                            .method_22922(class_4608.field_21444)
                            .method_60803(light)
                            .method_60831(pose, nx, ny, nz);
                }
            }
        } else {
            for (Armor3DModels.Quad q : bone.quads) emitBent(pose, bend, q, vc, light);
        }
        for (Armor3DModels.Bone child : bone.children) {
            // Children get the same bend, so the whole subtree is bent across the same joint.
            renderBone(poseStack, vc, light, anim, child, time, bend);
        }
        poseStack.method_22909();
    }

    // Scratch for the bend-plane clip: up to 5 vertices of 5 floats (x, y, z, u, v).
    private static final float[] POLY_A = new float[25];
    /**
     * A quad cut by one plane gives at most five vertices per side, for example three corners plus
     * two cut points.
     */
    private static final float[] POLY_B = new float[25];
    private static final float[] DIST_A = new float[5];
    private static final float[] DIST_B = new float[5];
    private static final float[] CORNERS = new float[20];
    private static final float[] CORNER_D = new float[4];
    private static final float[] OUT = new float[15];

    /**
     * Transforms a quad by the local chain, splits it at the bend plane when
     * it crosses it, and emits each part bent around the pivot in the
     * anchor's space.
     */
    private static void emitBent(class_4587.class_4665 chain, Bend bend, Armor3DModels.Quad q,
                                 class_4588 vc, int light) {
        boolean above = false, below = false;
        for (int c = 0; c < 4; c++) {
            chain.method_23761()
                    .transformPosition(q.pos()[c * 3] / 16f, q.pos()[c * 3 + 1] / 16f,
                            q.pos()[c * 3 + 2] / 16f, TMP);
            int o = c * 5;
            CORNERS[o] = TMP.x;
            CORNERS[o + 1] = TMP.y;
            CORNERS[o + 2] = TMP.z;
            CORNERS[o + 3] = q.uv()[c * 2];
            CORNERS[o + 4] = q.uv()[c * 2 + 1];
            float d = TMP.y - bend.py;
            CORNER_D[c] = d;
            // Corners within the tolerance count for neither side, so touching the plane alone
            // does not split the quad.
            if (d < -BEND_EPS) above = true;
            else if (d > BEND_EPS) below = true;
        }
        if (above && below) {
            int na = 0, nb = 0;
            for (int i = 0; i < 4; i++) {
                // Wraps corner 3 back to corner 0.
                int j = (i + 1) & 3;
                float da = CORNER_D[i], db = CORNER_D[j];
                // A point within the tolerance of the plane belongs to both halves.
                if (da <= BEND_EPS) na = addVertex(POLY_A, DIST_A, na, CORNERS, i * 5, da);
                if (da >= -BEND_EPS) nb = addVertex(POLY_B, DIST_B, nb, CORNERS, i * 5, da);
                if ((da < -BEND_EPS && db > BEND_EPS) || (da > BEND_EPS && db < -BEND_EPS)) {
                    // For example, da = -0.1 and db = 0.3 give t = 0.25. The cut point, including
                    // its UV, lies a quarter of the way from corner i to corner j.
                    float t = da / (da - db);
                    int oa = i * 5, ob = j * 5;
                    for (int k = 0; k < 5; k++) {
                        OUT[k] = CORNERS[oa + k] + (CORNERS[ob + k] - CORNERS[oa + k]) * t;
                    }
                    OUT[1] = bend.py; // pin the cut to the bend plane exactly
                    // Cut points get distance 0, so both halves rotate them identically and the
                    // seam closes.
                    na = addVertex(POLY_A, DIST_A, na, OUT, 0, 0f);
                    nb = addVertex(POLY_B, DIST_B, nb, OUT, 0, 0f);
                }
            }
            emitPoly(bend, POLY_A, DIST_A, na, vc, light);
            emitPoly(bend, POLY_B, DIST_B, nb, vc, light);
        } else {
            // Even without a split, each corner is bent by its own distance, so corners near the
            // plane take the half rotation.
            emitPoly(bend, CORNERS, CORNER_D, 4, vc, light);
        }
    }

    private static int addVertex(float[] poly, float[] dist, int n, float[] src, int off, float d) {
        // Vertices beyond five are dropped silently.
        if (n >= 5) return n;
        System.arraycopy(src, off, poly, n * 5, 5);
        dist[n] = d;
        return n + 1;
    }

    private static final float[] XF = new float[15];

    private static void emitPoly(Bend bend, float[] poly, float[] dist, int n, class_4588 vc, int light) {
        // Fewer than three vertices form no area, so nothing is emitted.
        if (n < 3) return;
        for (int i = 0; i < n; i++) {
            int o = i * 5;
            TMP.set(poly[o], poly[o + 1], poly[o + 2]);
            // Fills XF, which emitVertex reads below; the positions must be bent before any vertex
            // is emitted.
            bend.apply(TMP, dist[i]);
            XF[i * 3] = TMP.x;
            XF[i * 3 + 1] = TMP.y;
            XF[i * 3 + 2] = TMP.z;
        }
        // Newell normal of the bent polygon.
        float nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float xi = XF[i * 3], yi = XF[i * 3 + 1], zi = XF[i * 3 + 2];
            float xj = XF[j * 3], yj = XF[j * 3 + 1], zj = XF[j * 3 + 2];
            nx += (yi - yj) * (zi + zj);
            ny += (zi - zj) * (xi + xj);
            nz += (xi - xj) * (yi + yj);
        }
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-7f) {
            // A degenerate polygon gets the normal (0, 1, 0).
            ny = 1;
        } else {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        // Emit as quads fanned from vertex 0; a trailing triangle repeats its last vertex.
        for (int first = 1; first + 1 < n; first += 2) {
            int i0 = 0;
            int i1 = first;
            int i2 = first + 1;
            int i3 = first + 2 < n ? first + 2 : i2;
            emitVertex(bend, poly, i0, vc, light, nx, ny, nz);
            emitVertex(bend, poly, i1, vc, light, nx, ny, nz);
            emitVertex(bend, poly, i2, vc, light, nx, ny, nz);
            emitVertex(bend, poly, i3, vc, light, nx, ny, nz);
        }
    }

    private static void emitVertex(Bend bend, float[] poly, int i, class_4588 vc, int light,
                                   float nx, float ny, float nz) {
        // Positions come from XF, already bent, and are placed by the bend's captured anchor pose.
        vc.method_56824(bend.anchor, XF[i * 3], XF[i * 3 + 1], XF[i * 3 + 2])
                .method_1336(255, 255, 255, 255)
                .method_22913(poly[i * 5 + 3], poly[i * 5 + 4])
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(bend.anchor, nx, ny, nz);
    }
}

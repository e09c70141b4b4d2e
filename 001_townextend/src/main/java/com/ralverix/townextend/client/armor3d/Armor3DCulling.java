/*
 * Measures how far an entity's 3D armor, held items and back cosmetics reach beyond it, and grows
 * its bounding box to match. extent merges one float triple per piece, {horizontal reach, top
 * height, bottom height} in blocks, keeping the widest reach and highest top but the lowest
 * bottom; expand turns that triple into a larger box. Per-piece extents come from walking each
 * model's bone tree with 3x4 affine matrices. They are cached in the model's extents map, which
 * Armor3DRodTip also fills under its own keys.
 */
package com.ralverix.townextend.client.armor3d;

import com.ralverix.townextend.client.cosmeticv2.ClientCosmeticsV2;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class Armor3DCulling {
    private Armor3DCulling() {
    }
    /**
     * The four class_1304 slots whose stacks are looked up in Armor3DModels as worn pieces.
     */
    private static final class_1304[] ARMOR = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166
    };
    private static final CosmeticV2Slot[] BACK_SLOTS = {CosmeticV2Slot.WINGS, CosmeticV2Slot.BACKPACK};
    /**
     * Measured extents are multiplied by ANIM_MARGIN and then PAD is added, so animated poses
     * still fit; a reach of 0.5 becomes 0.5*1.15+0.15 = 0.725 blocks.
     */
    private static final float ANIM_MARGIN = 1.15f;
    private static final float PAD = 0.15f;
    /**
     * Cache sentinel for a piece with no vertices, compared by identity so an empty piece is
     * measured only once.
     */
    private static final float[] NONE = new float[0];

    // No single box is allowed to grow past this many blocks on any side.
    private static final double MAX_EXPAND = 8.0;

    /**
     * Negative and NaN growth become 0 and anything above MAX_EXPAND is capped at 8, so one bad
     * model can neither shrink the box nor blow it up.
     */
    private static double clamp(double v) {
        return v <= 0.0 || Double.isNaN(v) ? 0.0 : Math.min(v, MAX_EXPAND);
    }

    /**
     * Returns null when no slot, hand or back cosmetic has a measurable model. The result may be
     * the very array cached by pieceExtent, so it must not be modified.
     */
    @Nullable
    public static float[] extent(class_1309 entity) {
        float[] acc = null;
        for (class_1304 slot : ARMOR) {
            Key key = key(entity.method_6118(slot));
            if (key != null) {
                acc = merge(acc, pieceExtent(Armor3DModels.lookup(key.item(), key.cmd(), slot)));
            }
        }
        acc = merge(acc, handExtent(entity.method_6047()));
        // The off hand is skipped when it returns the same stack object as the main hand, so one
        // stack is not counted twice.
        if (entity.method_6079() != entity.method_6047()) {
            acc = merge(acc, handExtent(entity.method_6079()));
        }
        // Only for class_742 entities are the WINGS and BACKPACK cosmetics looked up, by
        // method_5667 in ClientCosmeticsV2, and measured as back models.
        if (entity instanceof class_742 player) {
            for (CosmeticV2Slot slot : BACK_SLOTS) {
                Key key = key(ClientCosmeticsV2.equipped(player.method_5667(), slot));
                if (key != null) {
                    acc = merge(acc, pieceExtent(Armor3DModels.lookupBack(key.item(), key.cmd())));
                }
            }
        }
        return acc;
    }
    public static class_238 expand(class_238 box, float[] ext) {
        // Grows the box by the measured extents plus an animation margin and a
        // fixed pad; non-finite extents leave it as it is.
        if (!Float.isFinite(ext[0]) || !Float.isFinite(ext[1]) || !Float.isFinite(ext[2])) {
            return box;
        }
        // half is half the wider horizontal side, so side grows only by the reach beyond it.
        // Example: a box 0.6 wide with field_1322 = 0, field_1325 = 1.8 and ext {0.5, 2.0, -0.2}
        // gives half 0.3, side 0.575+0.15-0.3 = 0.425, up 2.3+0.15-1.8 = 0.65 and down 0.23+0.15 =
        // 0.38.
        double half = Math.max(box.field_1320 - box.field_1323, box.field_1324 - box.field_1321) / 2.0;
        double side = clamp(ext[0] * ANIM_MARGIN + PAD - half);
        double up = clamp(box.field_1322 + ext[1] * ANIM_MARGIN + PAD - box.field_1325);
        double down = clamp(-(ext[2] * ANIM_MARGIN) + PAD);
        // A bottom at or above the feet needs no downward growth, even though PAD alone would make
        // down positive.
        if (ext[2] >= 0.0f) {
            down = 0.0;
        }
        // When nothing grows, the same box object is returned and no new one is built.
        if (side <= 0.0 && up <= 0.0 && down <= 0.0) {
            return box;
        }
        return new class_238(box.field_1323 - side, box.field_1322 - down, box.field_1321 - side,
                box.field_1320 + side, box.field_1325 + up, box.field_1324 + side);
    }


    @Environment(EnvType.CLIENT)
    private record Key(String item, int cmd) {
    }

    @Nullable
    private static Key key(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        if (cmd == null) {
            return null;
        }
        return new Key(class_7923.field_41178.method_10221(stack.method_7909()).toString(), cmd.comp_2382());
    }

    @Nullable
    private static float[] handExtent(class_1799 stack) {
        Key key = key(stack);
        if (key == null) {
            return null;
        }
        // A back-model entry wins over a held entry for the same item and value, so a back piece
        // in hand is sized like a worn one.
        Armor3DModels.Entry back = Armor3DModels.lookupBack(key.item(), key.cmd());
        if (back != null) {
            return pieceExtent(back);
        }
        Armor3DModels.Entry held = Armor3DModels.lookupHeld(key.item(), key.cmd());
        if (held == null) {
            return null;
        }
        Armor3DModels.Model model = Armor3DModels.model(held.model());
        if (model == null) {
            return null;
        }
        // The entry's own grip is used when set, else the model's defaultGrip.
        float r = heldRadius(model, held.grip() != null ? held.grip() : model.defaultGrip);
        // A pose transform scales and offsets the held item:
        Armor3DModels.Transform xf = held.transform(); if (xf != null) { r = r * Math.max(1.0f, xf.maxScale()) + xf.offsetLength() / 16.0f; }
        // Fixed body reach plus the held radius: r = 0.5 gives {0.95, 1.9, 0.1}, and the bottom
        // only drops below the feet once r exceeds 0.6.
        return new float[]{0.45f + r, 1.4f + r, 0.6f - r};
    }

    @Nullable
    private static float[] pieceExtent(@Nullable Armor3DModels.Entry entry) {
        if (entry == null) {
            return null;
        }
        Armor3DModels.Model model = Armor3DModels.model(entry.model());
        if (model == null) {
            return null;
        }
        // Extents are cached per piece name in model.extents; a piece without vertices is stored
        // as NONE, so computePiece runs once per piece either way.
        float[] ext = model.extents.get(entry.piece());
        if (ext == null) {
            float[] computed = computePiece(model, entry.piece());
            ext = computed != null ? computed : NONE;
            model.extents.put(entry.piece(), ext);
        }
        if (ext == NONE) {
            return null;
        }
        // A pose transform scales the piece about its bone pivot; offsets
        // and scale both inflate the reach, the scale deflates the low end.
        Armor3DModels.Transform xf = entry.transform();
        if (xf == null) {
            // Without a transform the cached array itself is returned; neither this method nor
            // merge ever writes into it.
            return ext;
        }
        float s = Math.max(1.0f, xf.maxScale());
        float o = xf.offsetLength() / 16.0f;
        // Example: ext {0.5, 2.0, 0.0} with scale 2 and offset length 1 (o = 0.0625) gives
        // {1.0625, 4.0625, -1.5625}.
        return new float[]{ext[0] * s + o, ext[1] * s + o,
                ext[2] * s - 1.5f * (s - 1.0f) - o};
    }

    private static float[] merge(@Nullable float[] a, @Nullable float[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Widest reach, highest top, lowest bottom, in a fresh array so neither input changes.
        return new float[]{Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2])};
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface VertexSink {
        void accept(float x, float y, float z);
    }
    @Nullable
    static float[] computePiece(Armor3DModels.Model model, String piece) {
        // Starts with reach 0 and an inverted height range, so the first vertex sets both heights.
        float[] acc = {0.0f, -Float.MAX_VALUE, Float.MAX_VALUE};
        boolean any = false;
        for (Armor3DModels.Bone root : model.roots) {
            if (!piece.equals(root.piece)) {
                continue;
            }
            // Every vertex of this root is shifted by its anchor pivot before it is measured.
            float[] ap = BBModelLoader.anchorPivot(root.anchor);
            // walk reports each quad corner in model pixels, and heights use (24 - y) / 16, so y =
            // 8 is 1.0 block up and y = 24 is 0.
            any |= walk(root, IDENTITY, (x, y, z) -> {
                x += ap[0]; y += ap[1]; z += ap[2];
                // horizontal reach from the vertical axis
                acc[0] = Math.max(acc[0], (float) Math.sqrt(x * x + z * z) / 16.0f);
                // height, tracked at both the top and the bottom
                float h = (24.0f - y) / 16.0f;
                acc[1] = Math.max(acc[1], h);
                acc[2] = Math.min(acc[2], h);
            });
        }
        // Null when no matching root had a vertex, so the sentinel range never leaks out.
        return any ? acc : null;
    }

    /** Max distance of an item's held quads from its grip point, blocks. */
    static float heldRadius(Armor3DModels.Model model, float[] grip) {
        // The grip is moved into the space walk reports in by negating x and flipping y about 24;
        // the result is 0 when the model has no held roots.
        float gx = -grip[0], gy = 24.0f - grip[1], gz = grip[2];
        float[] r = {0.0f};
        for (Armor3DModels.Bone root : model.roots) {
            if (!"held".equals(root.piece)) {
                continue;
            }
            walk(root, IDENTITY, (x, y, z) -> {
                float dx = x - gx, dy = y - gy, dz = z - gz;
                r[0] = Math.max(r[0], (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 16.0f);
            });
        }
        return r[0];
    }

    /** The held quad vertex farthest from the given point, or null if there is none. */
    @Nullable
    static float[] farthestHeld(Armor3DModels.Model model, float[] from) {
        // best[3] holds the squared distance and starts at -1, so the first vertex always replaces
        // it and a leftover -1 means no held vertex; the returned point is in model pixels.
        float[] best = {0, 0, 0, -1};
        for (Armor3DModels.Bone root : model.roots) {
            if (!"held".equals(root.piece)) {
                continue;
            }
            walk(root, IDENTITY, (x, y, z) -> {
                float dx = x - from[0], dy = y - from[1], dz = z - from[2];
                float d = dx * dx + dy * dy + dz * dz;
                if (d > best[3]) {
                    best[0] = x; best[1] = y; best[2] = z; best[3] = d;
                }
            });
        }
        return best[3] < 0.0f ? null : new float[]{best[0], best[1], best[2]};
    }

    /**
     * Row-major 3x4 affine matrix: three rows of rotation terms, with the translation in the
     * fourth column.
     */
    private static final float[] IDENTITY =
            {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};

    /**
     * Composes the parent matrix with this bone's local one, sends all four corners of each quad
     * (12 floats, x y z per corner) through the sink, then recurses into children with the
     * composed matrix; returns whether any corner in the subtree was emitted.
     */
    private static boolean walk(Armor3DModels.Bone bone, float[] parent, VertexSink sink) {
        float[] m = mul(parent, boneLocal(bone));
        boolean any = false;
        for (Armor3DModels.Quad q : bone.quads) {
            float[] p = q.pos();
            for (int c = 0; c < 4; c++) {
                float x = p[c * 3], y = p[c * 3 + 1], z = p[c * 3 + 2];
                sink.accept(m[0] * x + m[1] * y + m[2] * z + m[3],
                        m[4] * x + m[5] * y + m[6] * z + m[7],
                        m[8] * x + m[9] * y + m[10] * z + m[11]);
                any = true;
            }
        }
        for (Armor3DModels.Bone child : bone.children) {
            any |= walk(child, m, sink);
        }
        return any;
    }

    private static float[] boneLocal(Armor3DModels.Bone b) {
        // Rest angles are in degrees and applied X first, then Y, then Z, because mul applies its
        // right operand first.
        float[] r = mul(mul(rotZ(b.rest[2]), rotY(b.rest[1])), rotX(b.rest[0]));
        float px = b.pivot[0], py = b.pivot[1], pz = b.pivot[2];
        // The translation p - R p keeps the pivot fixed: R p + (p - R p) = p, so the bone turns
        // about its pivot rather than the origin.
        r[3] = px - (r[0] * px + r[1] * py + r[2] * pz);
        r[7] = py - (r[4] * px + r[5] * py + r[6] * pz);
        r[11] = pz - (r[8] * px + r[9] * py + r[10] * pz);
        return r;
    }

    private static float[] rotX(float deg) {
        float c = (float) Math.cos(Math.toRadians(deg)), s = (float) Math.sin(Math.toRadians(deg));
        return new float[]{1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0};
    }

    private static float[] rotY(float deg) {
        float c = (float) Math.cos(Math.toRadians(deg)), s = (float) Math.sin(Math.toRadians(deg));
        return new float[]{c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0};
    }

    private static float[] rotZ(float deg) {
        float c = (float) Math.cos(Math.toRadians(deg)), s = (float) Math.sin(Math.toRadians(deg));
        return new float[]{c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0};
    }

    /**
     * Product a*b of two 3x4 affines with an implied bottom row 0 0 0 1, so b is applied first and
     * a's translation is added unchanged.
     */
    private static float[] mul(float[] a, float[] b) {
        float[] o = new float[12];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                o[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j]
                        + a[i * 4 + 2] * b[8 + j];
            }
            o[i * 4 + 3] = a[i * 4] * b[3] + a[i * 4 + 1] * b[7]
                    + a[i * 4 + 2] * b[11] + a[i * 4 + 3];
        }
        return o;
    }
}

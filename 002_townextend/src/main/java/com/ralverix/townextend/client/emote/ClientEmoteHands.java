package com.ralverix.townextend.client.emote;

import com.ralverix.townextend.emote.EmoteAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_310;
import net.minecraft.class_811;

/**
 * Held items in third person during an emote. While an entity plays one, its held-item layer is
 * drawn here: each hand's item goes through the layer's own drawer unless the emote's
 * items_en_mano hides that hand ("ocultar"), and the item keeps its size when the emote scales
 * the arm.
 */
@Environment(EnvType.CLIENT)
public final class ClientEmoteHands {

    /** Draws one hand's item the way the held-item layer does. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface ItemDrawer {
        void draw(class_1799 stack, class_811 context, class_1306 arm);
    }

    /** The arm being drawn by render, with its emote and clip time; null outside of it. */
    private static EmoteAnimation drawing;
    private static float drawingTime;
    private static String drawingBone;

    private ClientEmoteHands() {}

    /**
     * True when the entity plays an emote, after drawing its items through the drawer; false
     * leaves the layer to vanilla.
     */
    public static boolean render(class_1309 entity, class_4587 poseStack, ItemDrawer draw) {
        ClientEmoteManager.ActiveEmote active = ClientEmoteManager.activeEmotes().get(entity.method_5667());
        class_638 level = class_310.method_1551().field_1687;
        if (active == null || level == null) return false;
        float elapsed = active.elapsed(level, 0f);
        if (elapsed < 0 || elapsed >= active.durationTicks()) return false;
        EmoteAnimation anim = active.animation();
        float seconds = elapsed / 20f;
        float time = anim.loop() ? seconds % anim.length() : Math.min(seconds, anim.length());

        // Same stacks per arm as the vanilla layer: the main hand on the main arm.
        boolean mainRight = entity.method_6068() == class_1306.field_6183;
        class_1799 right = mainRight ? entity.method_6047() : entity.method_6079();
        class_1799 left = mainRight ? entity.method_6079() : entity.method_6047();
        boolean hideRight = anim.hands() != null && "ocultar".equals(anim.hands().right());
        boolean hideLeft = anim.hands() != null && "ocultar".equals(anim.hands().left());
        poseStack.method_22903();
        try {
            drawing = anim;
            drawingTime = time;
            if (!hideRight && !right.method_7960()) {
                drawingBone = "right_arm";
                draw.draw(right, class_811.field_4320, class_1306.field_6183);
            }
            if (!hideLeft && !left.method_7960()) {
                drawingBone = "left_arm";
                draw.draw(left, class_811.field_4323, class_1306.field_6182);
            }
        } finally {
            drawing = null;
            drawingBone = null;
            poseStack.method_22909();
        }
        return true;
    }

    /**
     * Cancels the emote's scale of the arm being drawn, so the item keeps its size at the scaled
     * hand. The arm's axes reach the item turned -90 about X and 180 about Y, so its Y and Z
     * scales trade places.
     */
    public static void applyOffset(class_4587 poseStack) {
        if (drawing == null || drawingBone == null) return;
        float[] scale = new float[3];
        if (!ClientEmoteManager.chainScale(drawing, drawingBone, drawingTime, scale)) return;
        if (scale[0] == 0f || scale[1] == 0f || scale[2] == 0f) return;
        poseStack.method_22905(1f / scale[0], 1f / scale[2], 1f / scale[1]);
    }
}

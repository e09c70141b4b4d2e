/*
 * Replaces the vanilla held-item render with a 3D weapon model and lets emotes draw the hands. The
 * layer's render entry point runs first: it stores the partial tick for the current frame and
 * offers the hand drawing to ClientEmoteHands, cancelling the layer if that takes over. The
 * per-hand method is intercepted next. For two display contexts, it looks up the item's registry
 * id and a data component in Armor3DModels. When a model is found, it draws that model instead of
 * the vanilla item. Any failure falls back to the vanilla item.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.armor3d.Armor3DModels;
import com.ralverix.townextend.client.armor3d.Armor3DRenderer;
import com.ralverix.townextend.client.armor3d.Armor3DRodTip;
import com.ralverix.townextend.client.emote.ClientEmoteHands;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3881;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Capturamos el partialTicks del render de la capa (y dejamos que los emotes pinten las manos
 * si lo piden) y, en la mano en tercera persona, sustituimos el render del ítem vanilla por el
 * del modelo 3D cuando el ítem tiene una entrada en las tablas de armas.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_989.class)
public abstract class ItemInHandLayer3DMixin<T extends class_1309, M extends class_583<T> & class_3881>
        extends class_3887<T, M> {

    /**
     * Written at the head of the layer render and read by the per-hand injection, so it depends on
     * the layer render running before the per-hand render in the same frame.
     */
    @Unique
    private float townextend$partialTicks;

    /**
     * Static, so the failure warning prints once across all layer instances, while the failure
     * counter still counts every failure.
     */
    @Unique
    private static boolean townextend$heldWarned;

    protected ItemInHandLayer3DMixin(class_3883<T, M> parent) {
        super(parent);
    }

    /**
     * Exposes the vanilla per-hand render so the emote callback can draw through it, and those
     * calls still pass through the 3D injection below.
     */
    @Shadow
    protected abstract void method_4192(
            class_1309 entity,
            class_1799 stack,
            class_811 context,
            class_1306 arm,
            class_4587 poseStack,
            class_4597 buffer,
            int light);

    @Inject(
            method = "method_17162(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At("HEAD"),
            cancellable = true)
    private void townextend$capturePartialTicks(
            class_4587 poseStack,
            class_4597 buffer,
            int light,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo ci) {
        // Stored before the emote check, so hands drawn by emotes through method_4192 use this
        // frame's partial tick.
        this.townextend$partialTicks = partialTicks;
        if (ClientEmoteHands.render(
                entity,
                poseStack,
                (stack, context, arm) ->
                        method_4192(entity, stack, context, arm, poseStack, buffer, light))) {
            ci.cancel();
        }
    }

    @Inject(method = "method_4192", at = @At("HEAD"), cancellable = true)
    private void townextend$renderHeld3d(
            class_1309 entity,
            class_1799 stack,
            class_811 ctx,
            class_1306 arm,
            class_4587 poseStack,
            class_4597 buffer,
            int light,
            CallbackInfo ci) {
        if (stack.method_7960()) {
            return;
        }
        // Only these two contexts get 3D models; every early return leaves vanilla rendering
        // untouched.
        if (ctx != class_811.field_4320
                && ctx != class_811.field_4323) {
            return;
        }
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        if (cmd == null) {
            return;
        }
        // The registry id string plus the component value form the lookup key; a missing entry or
        // an unloaded model keeps the vanilla item.
        String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        Armor3DModels.Entry entry = Armor3DModels.lookupHeld(item, cmd.comp_2382());
        if (entry == null) {
            return;
        }
        Armor3DModels.Model model = Armor3DModels.model(entry.model());
        if (model == null) {
            return;
        }
        // Each branch pops exactly once, so the pose stack stays balanced even when rendering
        // throws.
        poseStack.method_22903();
        try {
            (this.method_17165()).method_2803(arm, poseStack);
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            boolean left = arm == class_1306.field_6182;
            // The sideways offset of one pixel follows the arm: -0.0625 for the left arm and
            // 0.0625 for the right.
            poseStack.method_46416((left ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
            ClientEmoteHands.applyOffset(poseStack);
            final Armor3DModels.Model rodModel = model;
            final Armor3DModels.Entry rodEntry = entry;
            // For rods, a callback receives the pose stack so the tip position can be captured;
            // other items pass null.
            Armor3DRenderer.renderHeld(poseStack, buffer, light, entity, model, entry,
                    this.townextend$partialTicks, left,
                    Armor3DRodTip.isRod(stack)
                            ? ps -> Armor3DRodTip.capture(entity, ps, rodModel, rodEntry) : null);
            poseStack.method_22909();
            // Cancelling only after a successful render means the vanilla item is drawn only on
            // failure.
            ci.cancel();
        } catch (final Throwable t) {
            // Without a cancel, the vanilla item renders in place of the failed model.
            poseStack.method_22909();
            Armor3DModels.FAILED.incrementAndGet();
            if (!townextend$heldWarned) {
                townextend$heldWarned = true;
                System.err.println("[townextend/armor3d] fallo en arma viva " + entry.model()
                        + ", vuelvo al item vanilla: " + t);
                t.printStackTrace();
            }
        }
    }
}

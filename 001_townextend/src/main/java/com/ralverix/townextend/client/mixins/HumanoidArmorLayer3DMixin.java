/*
 * Hooks the target armor layer in three places. At the head of method_17157 it stores partialTicks
 * for later hooks and snapshots the parent model for ClientEmotePoseCheck. At the tail it closes
 * any open bend piece and draws back models for the main-hand and off-hand stacks. Around each
 * method_4169 call it draws a configured 3D model for the slot, cancels the original draw when the
 * entry replaces it, and otherwise brackets that draw with ClientEmoteBend begin and end calls.
 * Render failures are counted in Armor3DModels.FAILED, and only the first one per class load is
 * printed.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.armor3d.Armor3DModels;
import com.ralverix.townextend.client.armor3d.Armor3DRenderer;
import com.ralverix.townextend.client.emote.ClientEmoteBend;
import com.ralverix.townextend.client.emote.ClientEmotePoseCheck;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_970.class)
public abstract class HumanoidArmorLayer3DMixin<T extends class_1309, M extends class_572<T>, A extends class_572<T>>
        extends class_3887<T, M> {

    /**
     * Holds the partialTicks of the latest method_17157 call, which the slot and back-item hooks
     * read instead of receiving it. It is 0 before the first call.
     */
    @Unique private float townextend$partialTicks;

    /**
     * Static, so across every instance only the first render failure prints a message and stack
     * trace; later failures only increment the counter.
     */
    @Unique private static boolean townextend$warned;

    /**
     * Exists only to satisfy the extended class's constructor.
     */
    protected HumanoidArmorLayer3DMixin(class_3883<T, M> parent) {
        super(parent);
    }

    @Inject(method = "method_17157(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At("HEAD"))
    private void townextend$capturePartialTicks(class_4587 poseStack, class_4597 buffer, int light,
                                          T entity, float limbSwing, float limbSwingAmount,
                                          float partialTicks, float ageInTicks,
                                          float netHeadYaw, float headPitch, CallbackInfo ci) {
        this.townextend$partialTicks = partialTicks;
        // Snapshot errors are ignored so that the layer's own rendering still proceeds.
        try {
            ClientEmotePoseCheck.snapshot(
                    entity, this.method_17165(), partialTicks);
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "method_17157(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At("TAIL"))
    private void townextend$renderHandBacks(class_4587 poseStack, class_4597 buffer, int light,
                                      T entity, float limbSwing, float limbSwingAmount,
                                      float partialTicks, float ageInTicks, float netHeadYaw,
                                      float headPitch, CallbackInfo ci) {
        // Ends any bend piece still open before the back items draw, so they are not drawn inside
        // an armor piece.
        ClientEmoteBend.endArmorPiece();
        townextend$renderBackItem(poseStack, buffer, light, entity, entity.method_6047());
        // This compares references, not contents: two equal but distinct stacks are both drawn,
        // while one shared stack object is drawn once.
        if (entity.method_6079() != entity.method_6047()) {
            townextend$renderBackItem(poseStack, buffer, light, entity, entity.method_6079());
        }
    }

    /**
     * Draws one held stack as a back model. Each step must succeed or the method returns silently:
     * the stack must be non-empty, it must carry component field_49637, its comp_2382 value
     * together with the item's registry id must match an entry in Armor3DModels.lookupBack, and
     * that entry's model must be loaded.
     */
    @Unique
    private void townextend$renderBackItem(class_4587 poseStack, class_4597 buffer, int light,
                                     T entity, class_1799 stack) {
        if (stack.method_7960()) {
            return;
        }
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        if (cmd == null) {
            return;
        }
        // The lookup key is the registry id in string form, e.g. "minecraft:fishing_rod".
        String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        Armor3DModels.Entry entry = Armor3DModels.lookupBack(item, cmd.comp_2382());
        if (entry == null) {
            return;
        }
        Armor3DModels.Model model = Armor3DModels.model(entry.model());
        if (model == null) {
            return;
        }
        // Unlike the armor path there is no vanilla fallback here; a failing back model is simply
        // not drawn.
        try {
            Armor3DRenderer.render(poseStack, buffer, light, entity,
                    this.method_17165(), model, "back", this.townextend$partialTicks, entry);
        } catch (Throwable t) {
            Armor3DModels.FAILED.incrementAndGet();
            if (!townextend$warned) {
                townextend$warned = true;
                System.err.println("[townextend/armor3d] fallo renderizando back "
                        + entry.model() + ", lo omito: " + t);
                t.printStackTrace();
            }
        }
    }

    /**
     * Runs before the original per-slot draw. vanillaDraws becomes false only when a 3D render
     * succeeds for an entry whose replace() is true. It stays true when the stack lacks the
     * component, when no entry matches, when the model is not loaded, when the render throws, or
     * when the entry does not replace, in which case both the 3D model and the vanilla armor
     * appear.
     */
    @Inject(method = "method_4169",
            at = @At("HEAD"), cancellable = true)
    private void townextend$renderArmor3d(class_4587 poseStack, class_4597 bufferSource, T entity,
                                          class_1304 slot, int light, A armorModel,
                                          CallbackInfo ci) {
        // Closes any piece left from an earlier slot so each slot starts with none open.
        ClientEmoteBend.endArmorPiece();
        class_1799 stack = entity.method_6118(slot);
        // An empty slot returns before beginArmorPiece, so no bend piece opens for it.
        if (stack.method_7960()) {
            return;
        }

        boolean vanillaDraws = true;

        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        if (cmd != null) {
            String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            Armor3DModels.Entry entry = Armor3DModels.lookup(item, cmd.comp_2382(), slot);
            Armor3DModels.Model model = entry != null ? Armor3DModels.model(entry.model()) : null;

            if (entry != null && model != null) {
                try {
                    Armor3DRenderer.render(poseStack, bufferSource, light, entity,
                            this.method_17165(), model, entry.piece(), this.townextend$partialTicks, entry);
                    // replace() is only checked after render returns normally, so a thrown render
                    // always falls back to the vanilla draw.
                    if (entry.replace()) {
                        ci.cancel();
                        // No bend piece is opened for a replaced slot because the vanilla draw it
                        // would wrap is cancelled.
                        vanillaDraws = false;
                    }
                } catch (Throwable t) {
                    Armor3DModels.FAILED.incrementAndGet();
                    if (!townextend$warned) {
                        townextend$warned = true;
                        System.err.println("[townextend/armor3d] fallo renderizando " + entry.model()
                                + "/" + entry.piece() + ", vuelvo al vanilla: " + t);
                        t.printStackTrace();
                    }
                }
            }
        }

        // Opens a bend piece pairing the parent model with this slot's armor model for the vanilla
        // draw that follows.
        if (vanillaDraws) {
            ClientEmoteBend.beginArmorPiece(
                    this.method_17165(), armorModel, slot);
        }
    }

    @Inject(method = "method_4169", at = @At("RETURN"))
    private void townextend$endArmorPiece(class_4587 poseStack, class_4597 bufferSource, T entity,
                                          class_1304 slot, int light, A armorModel,
                                          CallbackInfo ci) {
        // Closes the piece on each normal return. endArmorPiece is also called at several points
        // where no piece may be open, so calling it with none open must be harmless.
        ClientEmoteBend.endArmorPiece();
    }
}

/*
 * Swaps the item-entity renderer's own drawing for a 3D model when Armor3DModels has a ground
 * entry for the stack. At the head of method_3936 it reads the stack's class_9280 component,
 * builds a lookup key from the item's registry id and that component's comp_2382 value, and
 * resolves the entry's model. Any missing link returns early and vanilla draws as usual. Otherwise
 * Armor3DRenderer.renderGround draws the model and the vanilla call is cancelled.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.armor3d.Armor3DModels;
import com.ralverix.townextend.client.armor3d.Armor3DRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7923;
import net.minecraft.class_916;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A dropped item with a "back" or "held" 3D entry is drawn as its model in place of the vanilla item. */
@Environment(EnvType.CLIENT)
@Mixin(class_916.class)
public abstract class ItemEntityRenderer3DMixin {

    /**
     * cancellable is required because ci.cancel() at the end is what stops vanilla from also
     * drawing the item.
     */
    @Inject(method = "method_3936(Lnet/minecraft/class_1542;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"), cancellable = true)
    private void townextend$renderGround3d(class_1542 entity, float yaw, float partialTicks, class_4587 poseStack,
                                           class_4597 buffer, int light, CallbackInfo ci) {
        class_1799 stack = entity.method_6983();
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        // A stack without this component can never match, since the lookup needs its value.
        if (cmd == null) {
            return;
        }
        String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        Armor3DModels.Entry entry = Armor3DModels.lookupGround(item, cmd.comp_2382());
        Armor3DModels.Model model = entry != null ? Armor3DModels.model(entry.model()) : null;
        // A missing entry and an entry whose model is not loaded both leave the item to vanilla.
        if (model == null) {
            return;
        }
        // The entity's tick counter plus the partial tick gives a time that keeps moving smoothly
        // between ticks.
        Armor3DRenderer.renderGround(poseStack, buffer, light, entity.field_6012 + partialTicks, model, entry);
        ci.cancel();
    }
}

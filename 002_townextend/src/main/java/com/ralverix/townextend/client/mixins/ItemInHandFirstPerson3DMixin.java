/*
 * Replaces the vanilla drawing of a held stack with Armor3DRenderer.renderHeldFP when
 * Armor3DModels has a held entry for it. The item's registry id and the comp_2382 value of its
 * class_9280 component form the lookup key. The injection sits at the head of method_3233 and is
 * cancellable. It returns early for other display contexts, for stacks without the component and
 * when no model is loaded. In those cases the vanilla path runs unchanged.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.armor3d.Armor3DModels;
import com.ralverix.townextend.client.armor3d.Armor3DRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In first person, the held item's 3D model is drawn in place of the vanilla item when it has a "held" entry. */
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class ItemInHandFirstPerson3DMixin {

    @Inject(method = "method_3233", at = @At("HEAD"), cancellable = true)
    private void townextend$renderHeld3dFirstPerson(class_1309 entity, class_1799 stack, class_811 ctx,
                                                    boolean leftHand, class_4587 poseStack, class_4597 buffer,
                                                    int light, CallbackInfo ci) {
        // Only field_4321 and field_4322 go on, so any other display context passed to this method
        // keeps the vanilla path.
        if (ctx != class_811.field_4321 && ctx != class_811.field_4322) {
            return;
        }
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        if (cmd == null) {
            return;
        }
        String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        Armor3DModels.Entry entry = Armor3DModels.lookupHeld(item, cmd.comp_2382());
        // A missing entry and an entry whose model is not loaded both fall through to vanilla.
        Armor3DModels.Model model = entry != null ? Armor3DModels.model(entry.model()) : null;
        if (model == null) {
            return;
        }
        // renderHeldFP also gets the value of method_60637(false) on the client's method_60646 and
        // which hand is drawn, so it can place the model on either side.
        Armor3DRenderer.renderHeldFP(poseStack, buffer, light, entity, model, entry,
                class_310.method_1551().method_60646().method_60637(false), leftHand);
        ci.cancel();
    }
}

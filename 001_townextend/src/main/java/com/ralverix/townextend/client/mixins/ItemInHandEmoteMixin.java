/*
 * Two hooks on the hand renderer. Before method_22976, ClientEmoteFirstPersonArms.render may draw
 * emote arms. When it returns true, the buffer is flushed with method_22993 and the original
 * drawing is cancelled. Before each method_3233 call whose context is field_4320 or field_4323,
 * ClientEmoteHands.applyOffset adjusts the pose stack.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.emote.ClientEmoteFirstPersonArms;
import com.ralverix.townextend.client.emote.ClientEmoteHands;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public class ItemInHandEmoteMixin {

    @Inject(method = "method_22976", at = @At("HEAD"), cancellable = true)
    private void townextend$emoteFirstPersonArms(float partialTicks, class_4587 poseStack, class_4597.class_4598 buffer,
                                                 class_746 player, int light, CallbackInfo ci) {
        try {
            if (ClientEmoteFirstPersonArms.render(poseStack, buffer, player, light)) {
                // Flushes what was queued into the buffer before the original method is cancelled.
                buffer.method_22993();
                ci.cancel();
            }
        } catch (Throwable t) {
            System.err.println("[TownExtend] Fallo dibujando los brazos del emote: " + t.getMessage());
        }
    }

    @Inject(method = "method_3233", at = @At("HEAD"))
    private void townextend$emoteHandOffset(class_1309 entity, class_1799 stack, class_811 ctx,
                                            boolean leftHand, class_4587 poseStack, class_4597 buffer,
                                            int light, CallbackInfo ci) {
        // Other contexts keep their pose stack as passed; the offset is applied before any of the
        // original method's drawing.
        if (ctx == class_811.field_4320 || ctx == class_811.field_4323) {
            ClientEmoteHands.applyOffset(poseStack);
        }
    }
}

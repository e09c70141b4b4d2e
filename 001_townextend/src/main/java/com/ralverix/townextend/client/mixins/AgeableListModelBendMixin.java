/*
 * Wraps the target model's method_2828 so emote bending can act both before and after the original
 * body draws. At the head, ClientEmoteManager.reassert runs first, then
 * ClientEmoteBend.renderBefore. At the tail, ClientEmoteBend.renderAfter receives the same pose
 * stack, buffer, light, overlay and color the method was given. Both hooks pass this model
 * instance, so the before and after calls pair up on the same object for each call.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.emote.ClientEmoteBend;
import com.ralverix.townextend.client.emote.ClientEmoteManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4592;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4592.class)
public abstract class AgeableListModelBendMixin {

    @Inject(method = "method_2828(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V",
            at = @At("HEAD"))
    private void townextend$hideBentArmorLimbs(class_4587 poseStack, class_4588 buffer,
                                              int packedLight, int packedOverlay, int color,
                                              CallbackInfo ci) {
        // The order is fixed as written: the manager's reassert step runs before the bend helper's
        // pre-render step, and both run before any of the original body executes.
        ClientEmoteManager.reassert(this);
        ClientEmoteBend.renderBefore(this);
    }

    @Inject(method = "method_2828(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V",
            at = @At("TAIL"))
    private void townextend$renderBentLimbs(class_4587 poseStack, class_4588 buffer,
                                           int packedLight, int packedOverlay, int color,
                                           CallbackInfo ci) {
        // Runs after the original body has finished and reuses its exact arguments, so anything
        // drawn here shares the transform, lighting and color of that call.
        ClientEmoteBend.renderAfter(this, poseStack, buffer,
                packedLight, packedOverlay, color);
    }
}

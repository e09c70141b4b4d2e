/*
 * Hooks the end of the player model's method_17087. Because the hook is at TAIL, it runs after the
 * vanilla pose is set. For player entities it then applies the emote pose through
 * ClientEmoteManager.apply, passing ageInTicks. After that it passes the same model to
 * Armor3DSkinHider.apply.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.armor3d.Armor3DSkinHider;
import com.ralverix.townextend.client.emote.ClientEmoteManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the player model's vanilla pose: the emote pose, then the skin parts 3D armor hides. */
@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public abstract class PlayerModelEmoteMixin {

    @Inject(method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V", at = @At("TAIL"))
    private void townextend$emotePose(class_1309 entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                      float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Any other living entity drawn with this model keeps only the vanilla pose.
        if (entity instanceof class_742 player) {
            // The emote pose is applied before the skin hider, so the hider sees the model as the
            // emote left it.
            ClientEmoteManager.apply(player, (class_591<?>) (Object) this, ageInTicks);
            Armor3DSkinHider.apply(player, (class_591<?>) (Object) this);
        }
    }
}

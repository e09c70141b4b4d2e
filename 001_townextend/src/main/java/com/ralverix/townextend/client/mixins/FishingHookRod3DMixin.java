/*
 * Lets Armor3DRodTip supply the point that method_59755 returns for a player, cancelling the
 * original computation whenever a tip is available.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.armor3d.Armor3DRodTip;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_906;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_906.class)
public abstract class FishingHookRod3DMixin {

    @Inject(method = "method_59755", at = @At("HEAD"), cancellable = true, require = 0)
    private void townextend$rodTip3d(class_1657 player, float swing, float partialTick,
                                     CallbackInfoReturnable<class_243> cir) {
        // A null tip means no override, so the original method runs and its own result stands. The
        // swing and partialTick values are not forwarded, so the helper works from the player
        // alone.
        class_243 tip = Armor3DRodTip.get(player);
        if (tip != null) {
            cir.setReturnValue(tip);
        }
    }
}

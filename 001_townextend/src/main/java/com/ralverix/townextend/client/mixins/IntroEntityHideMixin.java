/*
 * Forces method_3950 to return false for any entity that IntroScene.hidesEntity selects, skipping
 * the original check; the frustum and camera position are not consulted for those entities.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.intro.IntroScene;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class IntroEntityHideMixin {

    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true, require = 0)
    private void townextend$introHide(class_1297 entity, class_4604 frustum, double camX,
                                      double camY, double camZ, CallbackInfoReturnable<Boolean> cir) {
        try {
            // If hidesEntity throws, the return value is not set and the original method runs, so
            // an error never hides an entity.
            if (IntroScene.hidesEntity(entity)) {
                cir.setReturnValue(false);
            }
        } catch (Throwable ignored) {
        }
    }
}

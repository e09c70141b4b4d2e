/*
 * Cancels method_5750 at HEAD for any entity that passes Pred.holds, so the three values passed in
 * are discarded for that entity. All other entities go through unchanged.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.xmasbattle.client.Pred;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class EntityPredictMixin {

    /** Velocity updates are ignored for predicted entities. */
    @Inject(method = "method_5750", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$noMotion(double dx, double dy, double dz, CallbackInfo cb) {
        if (Pred.holds((class_1297) (Object) this)) cb.cancel();
    }
}

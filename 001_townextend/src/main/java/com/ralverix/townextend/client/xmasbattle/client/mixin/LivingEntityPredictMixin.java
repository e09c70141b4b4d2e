/*
 * Hooks entity updates for Pred. method_6007 first runs Pred.step for entities that Pred.owns.
 * method_5759 and method_5683 are cancelled for entities that Pred.holds, so the values passed to
 * them are discarded.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.xmasbattle.client.Pred;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class LivingEntityPredictMixin {

    /**
     * The hook runs at HEAD without cancelling, so the prediction step runs before the normal
     * method_6007 body, which still runs afterwards. Any Throwable from step goes to Pred.failed
     * instead of propagating.
     */
    @Inject(method = "method_6007", at = @At("HEAD"), require = 0)
    private void xmasbattle$predict(CallbackInfo cb) {
        class_1309 self = (class_1309) (Object) this;
        if (Pred.owns(self)) {
            // Prediction must never be able to take the player's frame down.
            try { Pred.step(self); }
            catch (Throwable t) { Pred.failed(t); }
        }
    }

    /** Skip the server position lerp for predicted entities. */
    @Inject(method = "method_5759", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$noLerp(double x, double y, double z, float yaw, float pitch,
                                   int steps, CallbackInfo cb) {
        if (Pred.holds((class_1309) (Object) this)) cb.cancel();
    }

    /**
     * Same rule as method_5759, applied to the variant that takes yaw and steps.
     */
    @Inject(method = "method_5683", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$noHeadLerp(float yaw, int steps, CallbackInfo cb) {
        if (Pred.holds((class_1309) (Object) this)) cb.cancel();
    }
}

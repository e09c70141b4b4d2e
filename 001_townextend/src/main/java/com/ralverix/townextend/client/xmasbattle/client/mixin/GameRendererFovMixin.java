/*
 * Adjusts the double returned by method_3196, and calls XmasLanding.post() right after the call to
 * class_761.method_3254 inside method_3192.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.christmas.XmasLanding;
import com.ralverix.townextend.client.xmasbattle.client.Feel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererFovMixin {

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true, require = 0)
    private void xmasbattle$fov(class_4184 camera, float delta, boolean changing,
                                CallbackInfoReturnable<Double> cb) {
        // With changing false, the result is untouched. Otherwise a positive XmasLanding.fov()
        // replaces it outright, and Feel's multiplier is not applied. Example: vanilla 70 with
        // fovMul() 1.1 becomes 77, while a landing value of 50 yields 50 regardless.
        if (!changing) return;
        double landing = XmasLanding.fov();
        if (landing > 0) { cb.setReturnValue(landing); return; }
        cb.setReturnValue(cb.getReturnValue() * Feel.fovMul());
    }

    /** Runs the landing's post step right after the level has rendered. */
    @Inject(method = "method_3192", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_761;method_3254()V", shift = At.Shift.AFTER),
            require = 0)
    private void xmasbattle$landingPost(class_9779 delta, boolean track, CallbackInfo cb) {
        // Shift.AFTER places this call immediately after method_3254 returns, still inside
        // method_3192.
        XmasLanding.post();
    }
}

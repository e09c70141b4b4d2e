/*
 * Adjusts three renderer behaviours during the intro: the value method_3196 returns, whether
 * method_3172 runs, and whether method_3186 runs. An exception in the value hook leaves the
 * original result unchanged.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.intro.IntroFx;
import com.ralverix.townextend.client.intro.IntroScene;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class IntroGameRendererMixin {

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true, require = 0)
    private void townextend$introFov(class_4184 camera, float partialTick, boolean useFovSetting,
                                     CallbackInfoReturnable<Double> cir) {
        try {
            double fov = cir.getReturnValue();
            boolean changed = false;

            // The override only counts when useFovSetting is true and it exceeds 0.5, so 0 means
            // none. Example: base 70, override 50 and scale 1.2 give 60.
            double forced = useFovSetting ? IntroFx.fovOverride() : 0D;
            if (forced > 0.5) {
                fov = forced;
                changed = true;
            }

            // The scale applies after any override, to whichever value is current; exactly 1
            // leaves it alone.
            double k = IntroScene.fovScale();
            if (k != 1D) {
                fov *= k;
                changed = true;
            }

            // The return value is only replaced when an override or scale actually applied.
            if (changed) {
                cir.setReturnValue(fov);
            }
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true, require = 0)
    private void townextend$introHand(CallbackInfo ci) {
        if (IntroScene.hidesHand()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true, require = 0)
    private void townextend$introBob(CallbackInfo ci) {
        // method_3186 is skipped for as long as the intro camera is active, independently of the
        // hand check above.
        if (IntroScene.camActive()) {
            ci.cancel();
        }
    }
}

/*
 * Wraps method_1753. At the head, IntroLook.process runs whenever IntroLook is active. When
 * IntroFx is busy, the world blur is applied; if the HUD should also be hidden, the overlay is
 * drawn and the original is cancelled. Otherwise the overlay is drawn at the tail, on top of the
 * HUD.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.intro.IntroFx;
import com.ralverix.townextend.client.intro.IntroLook;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class IntroGuiMixin {

    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true, require = 0)
    private void townextend$introHideHud(class_332 graphics, class_9779 delta, CallbackInfo ci) {
        // This runs before the busy check, so IntroLook is processed even when IntroFx is idle.
        if (IntroLook.active()) {
            IntroLook.process(delta);
        }
        if (!IntroFx.busy()) {
            return;
        }
        IntroFx.blurWorld(delta);
        // Cancelling at the head also skips the tail hook, so the overlay is drawn here instead;
        // either way it is drawn once per call.
        if (IntroFx.hideHud()) {
            IntroFx.render(graphics, delta);
            ci.cancel();
        }
    }

    @Inject(method = "method_1753", at = @At("TAIL"), require = 0)
    private void townextend$introOverlay(class_332 graphics, class_9779 delta, CallbackInfo ci) {
        if (IntroFx.busy()) {
            IntroFx.render(graphics, delta);
        }
    }
}

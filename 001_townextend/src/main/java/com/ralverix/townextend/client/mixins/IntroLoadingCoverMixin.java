/*
 * After method_25394 finishes, fills the rectangle from (0,0) to method_51421 by method_51443 with
 * the colour from IntroScene.coverColor, over everything drawn before it. A colour of 0 skips the
 * fill, and any exception leaves the screen as drawn.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.intro.IntroScene;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_434;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_434.class)
public abstract class IntroLoadingCoverMixin {

    @Inject(method = "method_25394", at = @At("TAIL"), require = 0)
    private void townextend$introCover(class_332 g, int mouseX, int mouseY,
                                       float partialTick, CallbackInfo ci) {
        try {
            int color = IntroScene.coverColor();
            if (color != 0) {
                g.method_25294(0, 0, g.method_51421(), g.method_51443(), color);
            }
        } catch (Throwable ignored) {
        }
    }
}

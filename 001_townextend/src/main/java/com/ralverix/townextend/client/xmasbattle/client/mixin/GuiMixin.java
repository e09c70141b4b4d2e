/*
 * Gates parts of class_329's drawing. method_1736 is skipped while Ctrl.active(), method_1757
 * while Quiet.on(), and method_1753 hands control to XmasLanding. When XmasLanding.hud returns
 * true, the cancel at HEAD also keeps the TAIL hook from running, so hudAfter runs only on frames
 * where the regular method_1753 body ran.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.christmas.XmasLanding;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Quiet;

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
public abstract class GuiMixin {

    @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$noCrosshair(CallbackInfo cb) {
        if (Ctrl.active()) cb.cancel();
    }

    /** Lets the landing draw its own HUD in place of the regular one. */
    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$landing(class_332 graphics, class_9779 delta,
                                    CallbackInfo cb) {
        // hud(graphics) is called on every frame, and its return value alone decides whether the
        // regular body runs.
        if (XmasLanding.hud(graphics)) cb.cancel();
    }

    /**
     * Runs after the regular body, so anything hudAfter draws lands on top of it.
     */
    @Inject(method = "method_1753", at = @At("TAIL"), require = 0)
    private void xmasbattle$landingFade(class_332 graphics, class_9779 delta,
                                        CallbackInfo cb) {
        XmasLanding.hudAfter(graphics);
    }

    /** Hides the scoreboard sidebar while Quiet is on. */
    @Inject(method = "method_1757", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$quietScoreboard(CallbackInfo cb) {
        if (Quiet.on()) cb.cancel();
    }
}

/*
 * Turns vertical wheel input into CamRig.zoom changes while Ctrl.active() and field_1755 is null;
 * in every other case the vanilla handler runs untouched.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.xmasbattle.client.CamRig;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseHandlerMixin {

    /** Wheel = camera zoom while in control with no screen open; vanilla scrolling is skipped. */
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$zoom(long window, double h, double v, CallbackInfo cb) {
        if (!Ctrl.active() || class_310.method_1551().field_1755 != null) return;
        // Each call scales by a fixed step whatever v's size: positive v multiplies by 0.9,
        // negative by 1.1, clamped to 0.55–2.2. Example: 0.6 scrolled up gives 0.54, which clamps
        // to 0.55.
        if (v != 0) {
            CamRig.zoom = Math.max(0.55f, Math.min(2.2f,
                    CamRig.zoom * (v > 0 ? 0.9f : 1.1f)));
        }
        // The cancel also happens when only h was nonzero, so horizontal scrolling is swallowed
        // too.
        cb.cancel();
    }
}

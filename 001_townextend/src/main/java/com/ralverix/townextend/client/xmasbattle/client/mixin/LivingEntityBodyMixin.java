package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.xmasbattle.client.fx.BodyFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class LivingEntityBodyMixin {

    /** Inside the entity's pushed pose: this frame's gait and poses; a hidden body is not drawn. */
    @Inject(method = "method_4054", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22903()V", shift = At.Shift.AFTER),
            cancellable = true, require = 0)
    private void xmasbattle$pose(class_1309 entity, float yaw, float pt, class_4587 ps, class_4597 source, int light, CallbackInfo cb) {
        if (BodyFx.begin(entity, ps, pt) == 2) {
            // The pose pushed above is popped here, as the skipped rest of the method would.
            ps.method_22909();
            cb.cancel();
        }
    }

    /** The body and its layers take their buffers from the first one on, with begin's flash/glow tint. */
    @ModifyVariable(method = "method_4054", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4597;getBuffer(Lnet/minecraft/class_1921;)Lnet/minecraft/class_4588;"),
            argsOnly = true, require = 0)
    private class_4597 xmasbattle$tint(class_4597 source) {
        return BodyFx.buffers(source);
    }
}

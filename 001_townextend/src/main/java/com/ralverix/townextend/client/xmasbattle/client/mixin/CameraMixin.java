/*
 * Rewrites the camera after method_19321 has finished setting it up. Feel.frame() runs first on
 * every call. A non-null XmasLanding view then takes full control and ends the method. Otherwise a
 * non-null CamRig view sets rotation and position, and Feel.offsets adds extra rotation on top.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.christmas.XmasLanding;
import com.ralverix.townextend.client.xmasbattle.client.CamRig;
import com.ralverix.townextend.client.xmasbattle.client.Feel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow private boolean field_18719;
    @Shadow protected abstract void method_19325(float yaw, float pitch);
    @Shadow protected abstract void method_19327(double x, double y, double z);

    @Inject(method = "method_19321", at = @At("TAIL"), require = 0)
    private void xmasbattle$actionCamera(class_1922 level, class_1297 entity, boolean detached,
                                         boolean thirdPersonReverse, float tickDelta,
                                         CallbackInfo cb) {
        Feel.frame();
        XmasLanding.View lv = XmasLanding.view();
        if (lv != null) {
            field_18719 = true;
            method_19325(lv.yaw(), lv.pitch());
            method_19327(lv.x(), lv.y(), lv.z());
            // Roll is multiplied by 0.017453292 (π/180) to turn degrees into radians for rotateZ.
            // A roll of exactly zero skips the call.
            if (lv.roll() != 0f) {
                ((class_4184) (Object) this).method_23767().rotateZ(
                        lv.roll() * 0.017453292f);
            }
            // Returning here means neither CamRig nor the Feel offsets touch a landing view.
            return;
        }
        CamRig.View v = CamRig.compute(entity, tickDelta);
        if (v != null) {
            field_18719 = true;
            method_19325(v.yaw(), v.pitch());
            method_19327(v.pos().field_1352, v.pos().field_1351, v.pos().field_1350);
        }

        // Offsets apply even when CamRig returned null, and after any rotation set above, so they
        // stack on top of it. o[0] and o[1] are negated around Y and X; o[2] is used as is around
        // Z.
        float[] o = Feel.offsets(tickDelta);
        if (o != null) {
            float k = 0.017453292f;
            ((class_4184) (Object) this).method_23767()
                    .rotateY(-o[0] * k)
                    .rotateX(-o[1] * k)
                    .rotateZ(o[2] * k);
        }
    }
}

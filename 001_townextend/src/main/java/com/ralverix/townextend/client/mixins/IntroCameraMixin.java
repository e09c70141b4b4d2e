/*
 * At the end of method_19321, overrides the camera state for the intro and then layers effects on
 * top. When IntroScene.camActive is true, a scene frame supplies position, the field_18719 flag,
 * yaw, pitch and an optional roll; otherwise the camera's current yaw and pitch are kept. Shake
 * and sway offsets from IntroFx are added next, then pitch is clamped to [-90, 90]. A roll larger
 * than 0.01 degrees rotates the quaternion field_21518 and rebuilds the three direction vectors
 * from it. Any exception leaves the camera as the original method set it.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.intro.IntroFx;
import com.ralverix.townextend.client.intro.IntroScene;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class IntroCameraMixin {

    @Shadow private boolean field_18719;
    @Shadow @Final private Quaternionf field_21518;
    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;

    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow protected abstract void method_19325(float yaw, float pitch);
    @Shadow public abstract float method_19329();
    @Shadow public abstract float method_19330();

    @Inject(method = "method_19321", at = @At("TAIL"), require = 0)
    private void townextend$intro(class_1922 level, class_1297 entity, boolean detachedIn,
                                  boolean mirrored, float partialTick, CallbackInfo ci) {
        try {
            double[] scene = null;
            if (IntroScene.camActive()) {
                scene = IntroScene.frame(partialTick);
            }
            double[] shake = IntroFx.shake();
            double[] sway = IntroFx.sway();
            // With no scene and neither effect, the original result is left fully intact.
            if (scene == null && shake == null && sway == null) {
                return;
            }

            double roll = 0D;
            float yaw;
            float pitch;

            // Scene layout: [0..2] is the position, [3] yaw, [4] pitch, [5] the flag encoded as a
            // double, and an optional [6] roll in degrees.
            if (scene != null) {
                // A value above 0.5 means true, e.g. 1.0 sets field_18719 and 0.0 clears it.
                this.field_18719 = scene[5] > 0.5;
                this.method_19327(scene[0], scene[1], scene[2]);
                yaw = (float) scene[3];
                pitch = (float) scene[4];
                if (scene.length > 6) {
                    roll = scene[6];
                }
            } else {
                // Without a scene, method_19330 is read as the yaw and method_19329 as the pitch,
                // and the offsets apply to those.
                yaw = this.method_19330();
                pitch = this.method_19329();
            }

            if (shake != null) {
                yaw += (float) shake[0];
                pitch += (float) shake[1];
                // Roll offsets are subtracted here and negated again at rotateZ, so a positive
                // shake[2] of 3 becomes roll −3, then rotateZ(+3°).
                roll -= shake[2];
            }
            if (sway != null) {
                yaw += (float) sway[0];
                pitch += (float) sway[1];
                roll -= sway[2];
            }

            // Clamping happens after all offsets, e.g. a scene pitch of 88 plus a shake of 5
            // becomes 90. Roll is applied after this call, onto the quaternion as this call leaves
            // it.
            this.method_19325(yaw, class_3532.method_15363(pitch, -90F, 90F));

            // A roll of 0.01 degrees or less, e.g. a sway of 0.005, leaves the quaternion and
            // vectors untouched.
            if (Math.abs(roll) > 1.0E-2) {
                this.field_21518.rotateZ((float) Math.toRadians(-roll));
                // Fixed axes (0,0,−1), (0,1,0) and (−1,0,0) are rotated by the rolled quaternion
                // so the three vectors agree with it.
                this.field_18714.set(0F, 0F, -1F).rotate(this.field_21518);
                this.field_18715.set(0F, 1F, 0F).rotate(this.field_21518);
                this.field_18716.set(-1F, 0F, 0F).rotate(this.field_21518);
            }
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Hooks the first-person hand rendering of the player renderer so that emotes can change the arm's
 * pose. The method first performs the rotation write it intercepts, then works out which arm is
 * being drawn and hands the part to ClientEmoteFirstPerson.pose. That call can override the value
 * that was just written.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.emote.ClientEmoteFirstPerson;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerRendererFirstPersonMixin {

    /** Redirects the arm rotation write in first-person hand rendering so emotes can pose the arm. */
    @Redirect(
            method = "method_23205",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/class_630;field_3654:F",
                    opcode = Opcodes.PUTFIELD))
    private void townextend$firstPersonArm(
            class_630 part,
            float value,
            class_4587 poseStack,
            class_4597 buffer,
            int light,
            class_742 player,
            class_630 arm,
            class_630 armwear) {
        // The intercepted write must still happen, or the arm keeps whatever rotation it had
        // before. Doing it first lets pose read the normal value and replace it.
        part.field_3654 = value;
        class_1007 self = (class_1007) (Object) this;
        // The arm counts as right when it is the same instance as either of the two parts read
        // from the renderer's model. Comparing instances means a part that is equal but not
        // identical does not match.
        boolean rightArm = arm == self.method_4038().field_3401
                || arm == self.method_4038().field_3486;
        ClientEmoteFirstPerson.pose(player, part, rightArm);
    }
}

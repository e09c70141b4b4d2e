/*
 * After method_3129 returns, this forces field_3903 to false whenever Ctrl.active() is true;
 * otherwise the value the method computed stands.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.xmasbattle.client.Ctrl;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
public abstract class BattleInputMixin {

    /**
     * At TAIL the write comes after everything the method body assigns, so it has the last word.
     * require = 0 lets loading continue if no target matches.
     */
    @Inject(method = "method_3129(ZF)V", at = @At("TAIL"), require = 0)
    private void xmasbattle$noSneakOut(boolean slow, float sneak, CallbackInfo cb) {
        if (Ctrl.active()) ((class_744) (Object) this).field_3903 = false;
    }
}

package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.xmasbattle.battle.BattleManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1308.class)
public abstract class MobDriveMixin {

    /**
     * The server AI step of a mob a fighter owns: the fighter sets its movement instead of the
     * goals, navigation and move control, and the rest of aiStep moves it (integrated server only).
     */
    @Inject(method = "method_6023", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$drive(CallbackInfo cb) {
        class_1308 self = (class_1308) (Object) this;
        if (!self.method_37908().method_8608() && BattleManager.drive(self)) cb.cancel();
    }
}

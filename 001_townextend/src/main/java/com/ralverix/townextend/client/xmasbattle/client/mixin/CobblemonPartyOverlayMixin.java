package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.ralverix.townextend.client.xmasbattle.client.hud.CobbleHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides Cobblemon's party overlay while the battle HUD asks for it.
 * Pseudo so a missing target class does not fail.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/gui/PartyOverlay", remap = false)
public abstract class CobblemonPartyOverlayMixin {

    /**
     * Cancels the whole call at HEAD while CobbleHud.hidesParty() holds; require = 0 and remap =
     * false keep loading when the method is absent.
     */
    @Inject(method = {"method_1753", "method_1753"}, at = @At("HEAD"),
            cancellable = true, require = 0, remap = false)
    private void xmasbattle$hiddenWhileFighting(CallbackInfo cb) {
        if (CobbleHud.hidesParty()) cb.cancel();
    }
}

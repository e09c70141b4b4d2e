package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.cosmeticv2.CosmeticsV2Screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_476;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class CosmeticsV2ScreenMixin {

    /**
     * The vanilla chest screen of the server's cosmetics menu (by its title) becomes the cosmetics
     * GUI over the same menu; any other screen passes through.
     */
    @ModifyVariable(method = "method_1507", at = @At("HEAD"), argsOnly = true)
    private class_437 townextend$cosmeticsScreen(class_437 screen) {
        if (!(screen instanceof class_476 chest) || !CosmeticsV2Screen.isOurs(chest.method_25440())) {
            return screen;
        }
        class_310 mc = (class_310) (Object) this;
        return new CosmeticsV2Screen(chest.method_17577(), mc.field_1724.method_31548(), chest.method_25440());
    }
}

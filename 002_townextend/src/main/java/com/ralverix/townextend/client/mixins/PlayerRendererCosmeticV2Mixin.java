/*
 * Adds three extra render layers to every player renderer once its constructor has finished: one
 * CosmeticV2Layer for the WINGS slot, one for the BACKPACK slot, and a CosmeticV2BalloonLayer.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.cosmeticv2.CosmeticV2BalloonLayer;
import com.ralverix.townextend.client.cosmeticv2.CosmeticV2Layer;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerRendererCosmeticV2Mixin {

    /**
     * Injecting at TAIL means these layers are added after every layer the constructor registers
     * itself.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void townextend$addCosmeticV2Layers(class_5617.class_5618 context, boolean slim, CallbackInfo ci) {
        class_1007 self = (class_1007) (Object) this;
        // The renderer is cast to LivingEntityRendererInvoker because layers can only be added
        // through its invokeAddLayer method, which the mixin exposes on the renderer.
        var accessor = (LivingEntityRendererInvoker<class_742, class_591<class_742>>) this;
        accessor.invokeAddLayer(new CosmeticV2Layer(self, CosmeticV2Slot.WINGS));
        accessor.invokeAddLayer(new CosmeticV2Layer(self, CosmeticV2Slot.BACKPACK));
        accessor.invokeAddLayer(new CosmeticV2BalloonLayer(self));
    }
}

/*
 * Exposes the renderer's field_49567, of type class_279, through townextend$blurEffect so other
 * code can read it directly.
 */
package com.ralverix.townextend.client.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_279;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface IntroGameRendererAccessor {

    @Accessor("field_49567")
    class_279 townextend$blurEffect();
}

/*
 * Replaces the screen argument of method_1507 before the method uses it. An instance of exactly
 * class_490 becomes a TownInventoryScreen for the current field_1724. Null, any other class, or a
 * missing field_1724 pass through unchanged.
 */
package com.ralverix.townextend.client.mixins;

import com.ralverix.townextend.client.inventory.TownInventoryScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class InventoryMenuButtonMixin {

    @ModifyVariable(method = "method_1507", at = @At("HEAD"), argsOnly = true)
    private class_437 townextend$inventoryWithMenuButton(class_437 screen) {
        try {
            // Uses class equality rather than instanceof, so only that exact class is replaced and
            // its subclasses pass through.
            if (screen == null || screen.getClass() != class_490.class) {
                return screen;
            }
            class_310 mc = (class_310) (Object) this;
            if (mc.field_1724 == null) {
                return screen;
            }
            return new TownInventoryScreen(mc.field_1724);
        } catch (Throwable ignored) {
            return screen;
        }
    }
}

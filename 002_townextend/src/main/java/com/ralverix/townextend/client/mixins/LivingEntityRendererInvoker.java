/*
 * Mixin invoker for class_922: casting a renderer to this interface lets outside code call its
 * protected method_4046 and attach an extra class_3887 layer, getting that method's boolean back.
 */
package com.ralverix.townextend.client.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_3887;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Calls the living-entity renderer's protected addLayer. */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public interface LivingEntityRendererInvoker<T extends class_1309, M extends class_583<T>> {

    @Invoker("method_4046") boolean invokeAddLayer(class_3887<T, M> layer);
}

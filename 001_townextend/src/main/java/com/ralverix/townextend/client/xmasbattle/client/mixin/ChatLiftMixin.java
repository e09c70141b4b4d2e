/*
 * While CobbleHud.liftsChat() holds, this moves the chat drawn by method_55802 upward by
 * CobbleHud.CHAT_LIFT; while Quiet.hidesChat() holds, it skips that drawing entirely. The HEAD
 * hook flushes buffered draws, pushes and translates the model-view stack, and sets
 * xmasbattle$lifted. The RETURN hook pops only when that flag is set, so each push gets exactly
 * one pop.
 */
package com.ralverix.townextend.client.xmasbattle.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ralverix.townextend.client.xmasbattle.client.Quiet;
import com.ralverix.townextend.client.xmasbattle.client.hud.CobbleHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class ChatLiftMixin {

    /**
     * True only between a completed push at HEAD and its pop at RETURN; it also blocks a second
     * push before that pop.
     */
    @Unique private boolean xmasbattle$lifted;

    @Inject(method = "method_55802", at = @At("HEAD"), cancellable = true, require = 0)
    private void xmasbattle$liftChat(CallbackInfo cb) {
        if (Quiet.hidesChat()) { cb.cancel(); return; }
        if (xmasbattle$lifted || !CobbleHud.liftsChat()) return;
        // Flushing before the push keeps draws queued earlier from being moved by the translation.
        try {
            xmasbattle$drawPending();
            RenderSystem.getModelViewStack().pushMatrix();
            RenderSystem.getModelViewStack().translate(0f, -CobbleHud.CHAT_LIFT, 0f);
            RenderSystem.applyModelViewMatrix();
            xmasbattle$lifted = true;
        } catch (Throwable ignored) { }
    }

    @Inject(method = "method_55802", at = @At("RETURN"), require = 0)
    private void xmasbattle$dropChat(CallbackInfo cb) {
        if (!xmasbattle$lifted) return;
        xmasbattle$lifted = false;
        // Flushing before the pop draws the lifted chat while the translation is still in place.
        try { xmasbattle$drawPending(); } catch (Throwable ignored) { }
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** Flush buffered draws so they render under the current model-view matrix. */
    @Unique
    private static void xmasbattle$drawPending() {
        RenderSystem.disableDepthTest();
        class_310.method_1551().method_22940().method_23000().method_22993();
        RenderSystem.enableDepthTest();
    }
}

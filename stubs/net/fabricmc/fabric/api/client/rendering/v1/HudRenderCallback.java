// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Runs after the in-game HUD has drawn, each frame. */
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(l -> (g, delta) -> l.forEach(x -> x.onHudRender(g, delta)));

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}

// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Nothing here fires these events; in Fabric the world renderer invokes them every frame.
 */
public final class WorldRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(l -> c -> l.forEach(x -> x.afterEntities(c)));

    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = new Event<>(l -> c -> l.forEach(x -> x.afterTranslucent(c)));

    public static final Event<Last> LAST = new Event<>(l -> c -> l.forEach(x -> x.onLast(c)));

    private WorldRenderEvents() {}

    public interface AfterEntities { void afterEntities(WorldRenderContext context); }

    public interface AfterTranslucent { void afterTranslucent(WorldRenderContext context); }

    public interface Last { void onLast(WorldRenderContext context); }
}

// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

/**
 * Chunk load and unload events; invokers call listeners in registration order.
 */
public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(l -> (w, c) -> l.forEach(x -> x.onChunkLoad(w, c)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(l -> (w, c) -> l.forEach(x -> x.onChunkUnload(w, c)));

    private ClientChunkEvents() {}

    public interface Load { void onChunkLoad(class_638 world, class_2818 chunk); }
    public interface Unload { void onChunkUnload(class_638 world, class_2818 chunk); }
}

// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Nothing here fires these; Fabric invokes them as play connections open and close.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(l -> (h, s, srv) -> l.forEach(x -> x.onPlayReady(h, s, srv)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, srv) -> l.forEach(x -> x.onPlayDisconnect(h, srv)));

    private ServerPlayConnectionEvents() {}

    public interface Join { void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server); }
    public interface Disconnect { void onPlayDisconnect(class_3244 handler, MinecraftServer server); }
}

// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Client and world tick start and end events; each invoker calls its listeners in registration
 * order.
 */
public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = new Event<>(l -> c -> l.forEach(x -> x.onStartTick(c)));
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(l -> c -> l.forEach(x -> x.onEndTick(c)));
    public static final Event<StartWorldTick> START_WORLD_TICK = new Event<>(l -> w -> l.forEach(x -> x.onStartTick(w)));
    public static final Event<EndWorldTick> END_WORLD_TICK = new Event<>(l -> w -> l.forEach(x -> x.onEndTick(w)));

    private ClientTickEvents() {}

    public interface StartTick { void onStartTick(class_310 client); }
    public interface EndTick { void onEndTick(class_310 client); }
    public interface StartWorldTick { void onStartTick(class_638 world); }
    public interface EndWorldTick { void onEndTick(class_638 world); }
}

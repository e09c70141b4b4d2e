/*
 * Handles the client side of the spins packets. Receivers for list, data and result packets move
 * each packet onto the client thread. There they either forward it to the SpinsScreen that is
 * open, or open a new screen. The last list packet is cached so that a data packet arriving with
 * no screen open can still build one. Outgoing requests go through send, which discards any
 * failure.
 */
package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;
import com.ralverix.townextend.packets.spins.SpinOpenRequestPacket;
import com.ralverix.townextend.packets.spins.SpinPackets;
import com.ralverix.townextend.packets.spins.SpinResultPacket;
import com.ralverix.townextend.packets.spins.SpinRollRequestPacket;
import com.ralverix.townextend.packets.spins.SpinsListPacket;
import com.ralverix.townextend.packets.spins.SpinsListRequestPacket;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_8710;

@Environment(EnvType.CLIENT)
public final class SpinsClient {

    /**
     * Holds the most recent list packet. It is null before the first list arrives and again after
     * a disconnect, so onData can pass null to SpinsScreen.
     */
    private static SpinsListPacket list;

    private SpinsClient() {}

    public static void register() {
        // The packet types are registered before any receiver for them.
        SpinPackets.registerTypes();
        // Receivers run on the networking thread, so each handler is scheduled through the
        // client's execute, where screens can be opened safely.
        ClientPlayNetworking.registerGlobalReceiver(SpinsListPacket.TYPE, (packet, context) ->
                context.client().execute(() -> onList(packet)));
        ClientPlayNetworking.registerGlobalReceiver(SpinDataPacket.TYPE, (packet, context) ->
                context.client().execute(() -> onData(packet)));
        ClientPlayNetworking.registerGlobalReceiver(SpinResultPacket.TYPE, (packet, context) ->
                context.client().execute(() -> onResult(packet)));
        // Dropping the cache on disconnect keeps a list from one server out of a screen opened on
        // the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> list = null);
    }

    private static void onList(SpinsListPacket packet) {
        list = packet;
        // An open screen always receives the list. A new screen is opened only when the packet
        // asks for it and carries at least one spin.
        SpinsScreen screen = open();
        if (screen != null) {
            screen.onList(packet);
        } else if (packet.open() && !packet.spins().isEmpty()) {
            class_310.method_1551().method_1507(new SpinsScreen(packet, null));
        }
    }

    private static void onData(SpinDataPacket packet) {
        // When no screen is open, a successful data packet with the open flag builds a screen from
        // the cached list. It then asks for a fresh list, which reaches that screen through
        // onList.
        SpinsScreen screen = open();
        if (screen != null) {
            screen.onData(packet);
        } else if (packet.open() && packet.ok()) {
            class_310.method_1551().method_1507(new SpinsScreen(list, packet));
            send(new SpinsListRequestPacket());
        }
    }

    private static void onResult(SpinResultPacket packet) {
        SpinsScreen screen = open();
        if (screen != null) {
            screen.onResult(packet);
        }
    }

    /**
     * Returns the client's current screen only when it is a SpinsScreen, so result packets are
     * ignored while any other screen is shown.
     */
    private static SpinsScreen open() {
        return class_310.method_1551().field_1755 instanceof SpinsScreen screen ? screen : null;
    }

    public static void send(class_8710 payload) {
        // Every Throwable is caught, so a request made while unable to send is silently lost and
        // callers get no signal.
        try {
            ClientPlayNetworking.send(payload);
        } catch (Throwable ignored) {
            // Send failures are ignored.
        }
    }

    public static void requestList() {
        send(new SpinsListRequestPacket());
    }

    public static void requestOpen(String machineId) {
        // A null machine id is sent as an empty string, because the packet needs a non-null value.
        send(new SpinOpenRequestPacket(machineId == null ? "" : machineId));
    }

    public static void requestRoll(String machineId) {
        send(new SpinRollRequestPacket(machineId == null ? "" : machineId));
    }
}

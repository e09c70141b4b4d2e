package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;
import com.ralverix.townextend.packets.spins.SpinOpenRequestPacket;
import com.ralverix.townextend.packets.spins.SpinPackets;
import com.ralverix.townextend.packets.spins.SpinProgressPacket;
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

/** Lado cliente de los spins: registra los receivers y lleva cada estado del servidor a
 *  una sola pantalla. */
@Environment(EnvType.CLIENT)
public final class SpinsClient {

    /** Última lista recibida: la reutiliza la pantalla que abre un paquete de datos. */
    private static SpinsListPacket list;
    /** Último progreso recibido. */
    private static SpinProgressPacket progress;

    private SpinsClient() {
    }

    /** Último progreso del jugador recibido del servidor. */
    public static SpinProgressPacket progress() {
        return progress;
    }

    /** Registra los tipos y los receivers. */
    public static void register() {
        SpinPackets.registerTypes();
        ClientPlayNetworking.registerGlobalReceiver(SpinsListPacket.TYPE,
                (packet, context) -> context.client().execute(() -> onList(packet)));
        ClientPlayNetworking.registerGlobalReceiver(SpinDataPacket.TYPE,
                (packet, context) -> context.client().execute(() -> onData(packet)));
        ClientPlayNetworking.registerGlobalReceiver(SpinResultPacket.TYPE,
                (packet, context) -> context.client().execute(() -> onResult(packet)));
        ClientPlayNetworking.registerGlobalReceiver(SpinProgressPacket.TYPE,
                (packet, context) -> context.client().execute(() -> onProgress(packet)));
        // Al desconectar olvidamos el estado del jugador anterior.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Stops a screen opened on the next server from reusing the previous player's list or
            // progress.
            list = null;
            progress = null;
        });
    }

    /** Abre el catálogo, o lo pasa a la pantalla abierta. */
    private static void onList(SpinsListPacket packet) {
        list = packet;
        SpinsScreen screen = open();
        // An open screen receives every list packet, even one with open false or no spins.
        if (screen != null) {
            screen.onList(packet);
            return;
        }
        // A new screen opens only if the server asks and there is at least one spin.
        if (!packet.open() || packet.spins().isEmpty()) {
            return;
        }
        class_310.method_1551().method_1507(new SpinsScreen(packet, null));
    }

    /** Abre directamente la máquina y pide el catálogo para poder volver. */
    private static void onData(SpinDataPacket packet) {
        SpinsScreen screen = open();
        if (screen != null) {
            screen.onData(packet);
            return;
        }
        // Opening needs both open and ok.
        if (!packet.open() || !packet.ok()) {
            return;
        }
        // list may still be null, before any list arrives or after a disconnect. The request below
        // fetches it so the screen can go back to the catalogue.
        class_310.method_1551()
                .method_1507(new SpinsScreen(list, packet));
        send(new SpinsListRequestPacket());
    }

    private static void onProgress(SpinProgressPacket packet) {
        // Progress is stored even with no screen open, unlike results, which are dropped.
        progress = packet;
        SpinsScreen screen = open();
        if (screen != null) {
            screen.onProgress(packet);
        }
    }

    /** Hay premio: lo recibe la pantalla si está abierta. */
    private static void onResult(SpinResultPacket packet) {
        SpinsScreen screen = open();
        if (screen != null) {
            screen.onResult(packet);
        }
    }

    private static SpinsScreen open() {
        return class_310.method_1551().field_1755 instanceof SpinsScreen s
                ? s : null;
    }

    public static void send(class_8710 packet) {
        try {
            // Any send failure is swallowed, not only a missing channel.
            ClientPlayNetworking.send(packet);
        } catch (Throwable ignored) {
            // Sin canal: el envío se ignora.
        }
    }

    /** Helpers públicos para que los componentes no dependan de los records del protocolo. */
    public static void requestList() {
        send(new SpinsListRequestPacket());
    }

    public static void requestOpen(String machineId) {
        // A null id is sent as an empty string.
        send(new SpinOpenRequestPacket(machineId == null ? "" : machineId));
    }

    public static void requestRoll(String machineId) {
        send(new SpinRollRequestPacket(machineId == null ? "" : machineId));
    }
}

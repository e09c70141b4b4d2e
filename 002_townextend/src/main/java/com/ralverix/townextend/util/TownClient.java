/*
 * Gates server-to-client sends on whether the player's connection accepts a given payload type.
 * can() answers that question. has() uses the cosmetic sync packet type as its test for the mod
 * being present. send() drops a packet silently when can() is false.
 */
package com.ralverix.townextend.util;

import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2SyncPacket;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/** Helpers para mandar paquetes S2C solo a clientes con TownExtend. */
public final class TownClient {
    private TownClient() {}

    public static boolean has(class_3222 player) {
        return can(player, CosmeticV2SyncPacket.TYPE);
    }

    public static boolean can(class_3222 player, class_8710.class_9154<?> type) {
        // Null arguments, method_14239 returning true, or any exception from the check all count
        // as unable to receive.
        if (player == null || player.method_14239() || type == null) return false;
        try {
            return ServerPlayNetworking.canSend(player, type);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void send(class_3222 player, class_8710 packet) {
        if (player == null || packet == null || player.method_14239()) return;
        if (!can(player, packet.method_56479())) return;
        try {
            ServerPlayNetworking.send(player, packet);
        } catch (Throwable e) {
            // Failures are only logged with the payload id, never rethrown.
            System.err.println("[TownExtend] No se pudo mandar " + packet.method_56479().comp_2242()
                    + ": " + e.getMessage());
        }
    }
}

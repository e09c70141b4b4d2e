/*
 * Registers the spin payload types with Fabric's payload registry: three client-to-server request
 * types and four server-to-client types. Each goes through a helper that swallows any Throwable,
 * so one already-registered id does not stop the rest. A static flag makes later calls return
 * without doing anything.
 */
package com.ralverix.townextend.packets.spins;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Registro de los payloads de spins.
 */
public final class SpinPackets {
    private static boolean registered = false;

    private SpinPackets() {
    }

    /**
     * Registra los payloads. Idempotente: si un id ya estaba registrado,
     * la excepción se ignora.
     */
    public static void registerTypes() {
        if (registered) {
            return;
        }
        // Set before registering, so a call that hits errors is still never repeated.
        registered = true;
        // C2S
        c2s(SpinOpenRequestPacket.TYPE, SpinOpenRequestPacket.CODEC);
        c2s(SpinRollRequestPacket.TYPE, SpinRollRequestPacket.CODEC);
        c2s(SpinsListRequestPacket.TYPE, SpinsListRequestPacket.CODEC);
        // S2C
        s2c(SpinDataPacket.TYPE, SpinDataPacket.CODEC);
        s2c(SpinResultPacket.TYPE, SpinResultPacket.CODEC);
        s2c(SpinsListPacket.TYPE, SpinsListPacket.CODEC);
        s2c(SpinProgressPacket.TYPE, SpinProgressPacket.CODEC);
    }

    /**
     * Generic over the payload type, so the id and the codec passed together must describe the
     * same record.
     */
    private static <T extends class_8710> void c2s(class_8710.class_9154<T> type, class_9139<class_9129, T> codec) {
        try {
            PayloadTypeRegistry.playC2S().register(type, codec);
        } catch (Throwable ignored) {
            // ya registrado
        }
    }

    private static <T extends class_8710> void s2c(class_8710.class_9154<T> type, class_9139<class_9129, T> codec) {
        try {
            PayloadTypeRegistry.playS2C().register(type, codec);
        } catch (Throwable ignored) {
            // ya registrado
        }
    }
}

/*
 * Defines a client-to-server payload with no fields for a modpack use request, and registers its
 * type once with Fabric's play client-to-server registry. Because the payload carries nothing, its
 * arrival is the whole message.
 */
package com.ralverix.townextend.packets;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public class ModPackUseRequestPacket implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("townextend", "use_modpack");
    public static final class_8710.class_9154<ModPackUseRequestPacket> TYPE = new class_8710.class_9154<>(ID);
    /**
     * The writer does nothing and the reader builds a fresh instance, so the payload has no body
     * bytes.
     */
    public static final class_9139<class_2540, ModPackUseRequestPacket> CODEC = class_9139.method_56437((buf, pkt) -> {}, buf -> new ModPackUseRequestPacket());

    private static boolean registered = false;

    /**
     * The flag is set before the register call, so a failed registration is not retried on a later
     * call.
     */
    public static void registerType() {
        if (registered) return;
        registered = true;
        try {
            PayloadTypeRegistry.playC2S().register(TYPE, CODEC);
        } catch (Throwable ignored) {
            // registration failures are ignored
        }
    }

    @Override
    public @NotNull class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}

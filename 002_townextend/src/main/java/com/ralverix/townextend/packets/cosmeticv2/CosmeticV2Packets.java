/*
 * Registers the cosmetic payload types once. The sync and config packets are registered for
 * server-to-client play, and the request packet for client-to-server play.
 */
package com.ralverix.townextend.packets.cosmeticv2;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class CosmeticV2Packets {
    private static boolean registered = false;

    private CosmeticV2Packets() {
    }

    public static void registerTypes() {
        if (registered) return;
        // The flag is set before registering, so any later call returns at once, even if a
        // register call threw.
        registered = true;

        PayloadTypeRegistry.playS2C().register(CosmeticV2SyncPacket.TYPE, CosmeticV2SyncPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(CosmeticV2ConfigPacket.TYPE, CosmeticV2ConfigPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(CosmeticV2RequestPacket.TYPE, CosmeticV2RequestPacket.CODEC);
    }
}

/*
 * Registers the four emote server-to-client payload types with Fabric's play payload registry,
 * guarded by a static flag so repeated calls do nothing.
 */
package com.ralverix.townextend.packets.emote;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Registers all emote S2C payload types once.
 */
public final class EmotePackets {

    private static boolean registered;

    private EmotePackets() {
    }

    /**
     * No try/catch here, so a failing register call propagates; the flag is already true, so a
     * later call will not retry.
     */
    public static void registerTypes() {
        if (registered) return;
        registered = true;
        PayloadTypeRegistry.playS2C().register(EmotePlayPacket.TYPE, EmotePlayPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteModelPacket.TYPE, EmoteModelPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteStopPacket.TYPE, EmoteStopPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteStopScopePacket.TYPE, EmoteStopScopePacket.CODEC);
    }
}

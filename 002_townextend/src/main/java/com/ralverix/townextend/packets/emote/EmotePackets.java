/*
 * Registers the three emote payloads (play, model and stop) as server-to-client play types, once.
 */
package com.ralverix.townextend.packets.emote;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class EmotePackets {
    private static boolean registered;

    private EmotePackets() {
    }

    public static void registerTypes() {
        if (registered) return;
        // The flag is set first, so any later call returns at once, even if a register call threw.
        registered = true;

        PayloadTypeRegistry.playS2C().register(EmotePlayPacket.TYPE, EmotePlayPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteModelPacket.TYPE, EmoteModelPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteStopPacket.TYPE, EmoteStopPacket.CODEC);
    }
}

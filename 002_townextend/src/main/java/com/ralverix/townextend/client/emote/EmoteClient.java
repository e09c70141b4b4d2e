/*
 * Connects the client side of the emote system. Each of the three packet receivers defers its work
 * with ctx.client().execute, so model caching and play or stop handling run as client-thread tasks
 * instead of inside the receiver callback. A disconnect clears only the emote manager.
 * Registration then continues with the prop renderer, the effects and the /emotesignos command.
 */
package com.ralverix.townextend.client.emote;

import com.ralverix.townextend.packets.emote.EmoteModelPacket;
import com.ralverix.townextend.packets.emote.EmotePlayPacket;
import com.ralverix.townextend.packets.emote.EmoteStopPacket;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Registro de los receptores cliente del sistema de emotes. */
@Environment(EnvType.CLIENT)
public final class EmoteClient {
    private EmoteClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(EmoteModelPacket.TYPE,
                (packet, ctx) -> ctx.client().execute(() -> ClientPropModels.receive(packet)));
        ClientPlayNetworking.registerGlobalReceiver(EmotePlayPacket.TYPE,
                (packet, ctx) -> ctx.client().execute(() -> ClientEmoteManager.play(packet)));
        ClientPlayNetworking.registerGlobalReceiver(EmoteStopPacket.TYPE,
                (packet, ctx) -> ctx.client().execute(() -> ClientEmoteManager.stop(packet.playerId())));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientEmoteManager.clear());

        ClientEmotePropRenderer.register();
        ClientEmoteFx.register();
        EmoteSignCommand.register();
    }
}

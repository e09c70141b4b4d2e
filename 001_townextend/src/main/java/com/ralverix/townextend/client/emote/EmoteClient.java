/*
 * Wires the emote packets to client-side handlers. Each of the four receivers defers its work
 * through the client's execute, so prop models and emote state change only on the client thread.
 * The code also clears emote state on disconnect and then registers the prop renderer, effects and
 * sign command.
 */
package com.ralverix.townextend.client.emote;

import com.ralverix.townextend.packets.emote.EmoteModelPacket;
import com.ralverix.townextend.packets.emote.EmotePlayPacket;
import com.ralverix.townextend.packets.emote.EmoteStopPacket;
import com.ralverix.townextend.packets.emote.EmoteStopScopePacket;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client side of the emote system: registers the network receivers, clears emote state on
 * disconnect and brings up the prop renderer, the FX listener and the sign command.
 */
@Environment(EnvType.CLIENT)
public final class EmoteClient {

    private EmoteClient() {
    }

    /** Call once during client init. */
    public static void register() {
        // Prop model data arrives before or alongside plays; ClientPropModels keeps it for later
        // lookups by the renderer and manager.
        ClientPlayNetworking.registerGlobalReceiver(
                EmoteModelPacket.TYPE, (payload, ctx) -> ctx.client().execute(() -> ClientPropModels.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(
                EmotePlayPacket.TYPE, (payload, ctx) -> ctx.client().execute(() -> ClientEmoteManager.play(payload)));
        ClientPlayNetworking.registerGlobalReceiver(
                EmoteStopPacket.TYPE, (payload, ctx) -> ctx.client().execute(() -> ClientEmoteManager.stop(payload.playerId())));
        // A scoped stop carries the player id and a first-person flag, so one view's emote can end
        // while the other keeps running.
        ClientPlayNetworking.registerGlobalReceiver(
                EmoteStopScopePacket.TYPE, (payload, ctx) -> ctx.client().execute(() ->
                        ClientEmoteManager.stopScope(payload.playerId(), payload.firstPerson())));
        // Clearing on disconnect keeps emotes from one session from carrying into the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientEmoteManager.clear());
        ClientEmotePropRenderer.register();
        ClientEmoteFx.register();
        EmoteSignCommand.register();
    }
}

/*
 * Hooks the intro cinematic into the client. register() runs its body only once per run. It
 * registers the packet types, a receiver for server packets, and tick, chunk, entity, render and
 * connection listeners that forward to IntroScene, IntroFx and IntroEmotes. Each server packet
 * carries an op code and a JSON string; the receiver moves it onto the client thread, where
 * handle() parses it and dispatches by op. Replies go back through send(), which drops the message
 * when the channel is not open. Joining sends a hello, and disconnecting resets the scene and the
 * effects so their state does not carry into the next connection.
 */
package com.ralverix.townextend.client.intro;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.packets.intro.IntroPackets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * Client wiring for the cinematic. Incoming packets are handled on the client
 * thread and any failure while handling one is logged, not thrown.
 */
@Environment(EnvType.CLIENT)
public final class IntroClient {

    private static boolean registered;

    private IntroClient() {}

    public static void register() {
        // The flag turns repeated calls into no-ops, so the receiver and listeners are never added
        // twice and no event is delivered twice.
        if (registered) return;
        registered = true;
        IntroPackets.registerTypes();

        // The receiver lambda does not do the work itself but queues it with execute. The catch
        // also covers a body that parses to JSON other than an object, because getAsJsonObject
        // throws in that case.
        ClientPlayNetworking.registerGlobalReceiver(IntroPackets.S2C.TYPE, (p, ctx) -> ctx.client().execute(() -> {
            try {
                handle(p.op(), p.json());
            } catch (Throwable t) {
                IntroScene.LOG.error("[Intro] bad packet from the server", t);
            }
        }));

        ClientTickEvents.START_CLIENT_TICK.register(IntroScene::tickBegins);
        ClientTickEvents.END_CLIENT_TICK.register(IntroScene::tickAll);
        ClientTickEvents.START_WORLD_TICK.register(w -> IntroScene.worldTickBegins());
        ClientTickEvents.END_WORLD_TICK.register(w -> IntroScene.worldTickEnds());

        ClientChunkEvents.CHUNK_LOAD.register((w, c) -> IntroScene.chunkEvent(true));
        ClientChunkEvents.CHUNK_UNLOAD.register((w, c) -> IntroScene.chunkEvent(false));
        ClientEntityEvents.ENTITY_LOAD.register((e, w) -> IntroScene.entityEvent());

        WorldRenderEvents.AFTER_ENTITIES.register(IntroScene::renderAll);

        // Join → tell the server we're here.
        // Quit → reset the scene and the effects.
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> mc.execute(() -> send(IntroPackets.IN_HELLO, "intro-v1")));
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(() -> {
            IntroScene.reset();
            IntroFx.reset();
        }));
    }

    private static void handle(int op, String json) {
        // A null or empty body becomes "{}", so ops that need no fields still work and every
        // lookup falls back to its default; a missing session reads as 0.
        JsonObject o = JsonParser.parseString(json != null && !json.isEmpty() ? json : "{}").getAsJsonObject();
        int session = IntroJson.integer(o, "session", 0);
        switch (op) {
            case IntroPackets.OP_START -> {
                JsonObject body = IntroJson.obj(o, "scene");
                // Without a scene object the start is refused and the server is told
                // "<session>|empty", for example "7|empty".
                if (body == null) {
                    send(IntroPackets.IN_FAIL, session + "|empty");
                    return;
                }
                IntroScene.startFromServer(session, body);
            }
            case IntroPackets.OP_STOP -> IntroScene.stopFromServer(session);
            case IntroPackets.OP_STARTER -> IntroScene.starterFromServer(o);
            case IntroPackets.OP_EMOTE -> IntroEmotes.receive(session, o);
            // Unknown op codes are ignored without a reply.
            default -> {}
        }
    }

    static void send(int op, String body) {
        try {
            // Nothing is sent while the channel cannot carry the packet, and any exception is
            // swallowed, so callers never see a failure and cannot tell whether the message went
            // out.
            if (ClientPlayNetworking.canSend(IntroPackets.C2S.TYPE)) {
                ClientPlayNetworking.send(new IntroPackets.C2S(op, body));
            }
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Client-side startup that wires up the mod's client features at launch: the 3D armor renderer,
 * emote packets and handlers, cosmetics, spins and the pack-use request packet type. It also hooks
 * the server-join event so that the client sends one pack-use request each time it joins a server.
 */
package com.ralverix.townextend.client;

import com.ralverix.townextend.client.armor3d.Armor3DClient;
import com.ralverix.townextend.client.cosmeticv2.ClientCosmeticsV2;
import com.ralverix.townextend.client.emote.EmoteClient;
import com.ralverix.townextend.client.spins.SpinsClient;
import com.ralverix.townextend.packets.ModPackUseRequestPacket;
import com.ralverix.townextend.packets.emote.EmotePackets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

@Environment(EnvType.CLIENT)
public class MainClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Renderizado 3D de armor3d desde los recursos del cliente.
        Armor3DClient.init();
        EmotePackets.registerTypes();
        EmoteClient.register();
        ClientCosmeticsV2.register();
        SpinsClient.register();
        // The request type is registered here at startup, so it is in place before any join
        // handler below sends it.
        ModPackUseRequestPacket.registerType();

        // Al entrar a un servidor se pide el uso del pack del mod.
        ClientPlayConnectionEvents.JOIN.register(((clientPlayNetworkHandler, packetSender, minecraftClient) -> {
            System.out.println("Client joined!");
            // Runs on every join, including reconnects, so the request is sent again each time.
            packetSender.sendPacket(new ModPackUseRequestPacket());
        }));


    }
}

/*
 * Client initializer that registers an open-menu key bound to GLFW_KEY_X, polls it at the end of
 * every client tick to show MainMenuScreen, and then runs each feature's client registration in a
 * fixed order. XmasClient and CcbClient are set up only when XmasMixinPlugin.hubExtendPresent() is
 * false. The emote, spin-buy and mod-pack packet types are registered before the JOIN listener
 * that sends a ModPackUseRequestPacket on every play connection.
 */
package com.ralverix.townextend.client;

import com.ralverix.townextend.client.armor3d.Armor3DClient;
import com.ralverix.townextend.client.christmas.XmasClient;
import com.ralverix.townextend.client.cosmeticv2.ClientCosmeticsV2;
import com.ralverix.townextend.client.emote.EmoteClient;
import com.ralverix.townextend.client.intro.IntroClient;
import com.ralverix.townextend.client.mainmenu.MainMenuScreen;
import com.ralverix.townextend.client.minigames.MinigamesClient;
import com.ralverix.townextend.client.roulette.RouletteClient;
import com.ralverix.townextend.client.spins.SpinsClient;
import com.ralverix.townextend.client.xmasbattle.client.CcbClient;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.XmasMixinPlugin;
import com.ralverix.townextend.packets.ModPackUseRequestPacket;
import com.ralverix.townextend.packets.emote.EmotePackets;
import com.ralverix.townextend.spins.SpinBuyServer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_304;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class MainClient implements ClientModInitializer {
    /**
     * Assigned in onInitializeClient before the tick listener is added, so the listener never
     * reads it as null.
     */
    private class_304 openMenu;

    public void onInitializeClient() {
        // The object returned by registerKeyBinding is the one stored here, so method_1436 is
        // always asked of the registered instance.
        openMenu =  KeyBindingHelper.registerKeyBinding(new class_304("TownExtend Open Menu", GLFW.GLFW_KEY_X, "Open Menu"));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The menu opens only when field_1755 is null and field_1724 is set, so it never
            // replaces an open screen or opens before a player exists; nor in a battle, whose guard is X.
            if (openMenu.method_1436() && client.field_1755 == null && client.field_1724 != null && !Ctrl.active()) {
                client.method_1507(new MainMenuScreen());
            }
        });

        Armor3DClient.init();

        EmotePackets.registerTypes();

        // animation shit
        EmoteClient.register();

        // CosmeticV2

        ClientCosmeticsV2.register();

        SpinsClient.register();

        MinigamesClient.register();

        RouletteClient.register();

        // When this returns true, neither XmasClient.register() nor the CcbClient initializer runs
        // on this client.
        if (XmasMixinPlugin.hubExtendPresent()) {
            // HubExtend runs the Christmas event itself, so ours stays off.
            System.out.println("[TownExtend] christmas: HubExtend is installed too, it handles the Christmas event.");
        } else {
            XmasClient.register();
            new CcbClient().onInitializeClient();
        }
        IntroClient.register();
        // buy spins from mods
        SpinBuyServer.registerType();
        // Registered here, ahead of the JOIN listener below, so the packet type is known before
        // the first ModPackUseRequestPacket is sent.
        ModPackUseRequestPacket.registerType();
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> {
                    System.out.println("Client joined!");
                    // Sent on each join, so every reconnect sends the request again.
                    sender.sendPacket(new ModPackUseRequestPacket());
                }
        );
    }
}

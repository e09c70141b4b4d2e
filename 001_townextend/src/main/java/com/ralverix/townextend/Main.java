/*
 * Bootstraps the mod: onInitialize publishes this object through both static fields, creates the
 * config file when it is missing and loads it, then registers packet types, the emote, cosmetic,
 * spin and Discord services, and their commands. The config must be loaded before
 * DiscordLinkService.init runs, because that call reads discord.port and other keys through
 * Main.instance.getConfig(). The database and reward managers are only filled in once the server
 * has started, so the modpack-use receiver ignores packets that arrive before then. After that
 * point it thanks the sender and records their UUID in modPackPlayer.
 */
package com.ralverix.townextend;

import com.ralverix.customconnectionsdb.maanager.DatabaseManager;
import com.ralverix.townextend.commands.CosmeticsV2Command;
import com.ralverix.townextend.commands.DiscordLinkService;
import com.ralverix.townextend.commands.EmoteCommand;
import com.ralverix.townextend.commands.EmoteSyncCommand;
import com.ralverix.townextend.commands.ModPackCommand;
import com.ralverix.townextend.config.ConfigLoader;
import com.ralverix.townextend.config.YamlConfig;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Manager;
import com.ralverix.townextend.debug.PokemonDebugCommand;
import com.ralverix.townextend.debug.PokemonInteractWatcher;
import com.ralverix.townextend.emote.EmoteRegistry;
import com.ralverix.townextend.emote.EmoteServerManager;
import com.ralverix.townextend.emote.MountEmoteManager;
import com.ralverix.townextend.emotesync.EmoteSyncManager;
import com.ralverix.townextend.manager.ModpackRewardManager;
import com.ralverix.townextend.packets.ModPackUseRequestPacket;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2Packets;
import com.ralverix.townextend.packets.emote.EmotePackets;
import com.ralverix.townextend.spins.SpinBuyServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main implements ModInitializer {
    public static final String MOD_ID = "townextend";
    public static final Logger LOGGER = LoggerFactory.getLogger("TownExtend");
    public ConfigLoader configLoader;
    public YamlConfig config;
    public DatabaseManager databaseManager;
    public ModpackRewardManager modpackRewardManager;
    /**
     * Players whose client sent a modpack-use packet after server start. The receiver only ever
     * stores true, so the presence of a key is what marks a player.
     */
    public static Map<UUID, Boolean> modPackPlayer = new HashMap<>();

    /**
     * Both static fields receive this same object as the first step of onInitialize. Other code,
     * such as DiscordLinkService, reads instance.
     */
    public static Main instance;
    public static Main INSTANCE;
    /**
     * Null until SERVER_STARTED fires; DiscordLinkService uses it to run work on the server
     * thread.
     */
    public MinecraftServer minecraftServer;

    @Override
    public void onInitialize() {
        instance = this;
        INSTANCE = this;
        configLoader = new ConfigLoader();
        configLoader.createConfigIfNotExists();
        config = new YamlConfig(configLoader.getConfigPath());
        config.load();
        ModPackUseRequestPacket.registerType();
        EmotePackets.registerTypes();
        EmoteRegistry.load();
        MountEmoteManager.init();
        EmoteServerManager.init();
        EmoteCommand.register();
        EmoteSyncManager.init();
        EmoteSyncCommand.register();
        CosmeticV2Packets.registerTypes();
        CosmeticV2Manager.init();
        CosmeticsV2Command.register();
        SpinBuyServer.register();
        DiscordLinkService.init();
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> DiscordLinkService.shutdown());
        // Until this callback runs, databaseManager and modpackRewardManager stay null. The reward
        // manager is built from whatever database manager the other mod's Main.INSTANCE holds at
        // this moment.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            this.minecraftServer = server;
            this.databaseManager = com.ralverix.customconnectionsdb.Main.INSTANCE.databaseManager;
            this.modpackRewardManager = new ModpackRewardManager(databaseManager);
        });
        ModPackCommand.register();
        PokemonDebugCommand.register();
        PokemonInteractWatcher.init();
        ServerPlayNetworking.registerGlobalReceiver(ModPackUseRequestPacket.TYPE, (payload, context) -> {
            // A packet that arrives before server start is dropped with no message and no record.
            if (modpackRewardManager == null) return;
            UUID uuid = context.player().method_5667();
            context.player().method_43496(
                    class_2561.method_43470("§7Thanks for using the modpack.")
            );
            modPackPlayer.put(uuid, true);
        });
    }

    public ConfigLoader getConfigLoader() { return configLoader; }
    public YamlConfig getConfig() { return config; }
}

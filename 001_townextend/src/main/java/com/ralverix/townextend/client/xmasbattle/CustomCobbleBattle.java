package com.ralverix.townextend.client.xmasbattle;

import com.ralverix.townextend.client.xmasbattle.battle.BattleManager;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;
import com.ralverix.townextend.client.xmasbattle.net.Packets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CustomCobbleBattle — entry point of the Pokémon battle minigame: loads the config, registers
 * packets and starts the battle manager.
 */
@Environment(EnvType.CLIENT)
public final class CustomCobbleBattle {

    public static final Logger LOG = LoggerFactory.getLogger("xmasbattle");

    /**
     * Replaced by a new instance on each loadConfig, so a reference kept to an older instance
     * won't see reloaded values.
     */
    public static CcbConfig config = new CcbConfig();
    private static boolean started = false;

    private CustomCobbleBattle() {
    }

    /** (Re)load config from disk and apply the fixed overrides. Called by init() and reload(). */
    public static void loadConfig() {
        // The overrides below run after load() has written the file. config.json keeps the saved
        // values, and the overrides exist only in memory.
        config = CcbConfig.load();
        // the arena dimension is always off
        config.arena_dimension = false;
        // saved values are raised or clamped to the current floors and caps
        config.move_response = Math.max(config.move_response, 0.9);
        config.melee_dash_range = Math.max(config.melee_dash_range, 12.0);
        config.wall_climb = false;
        config.knockdown_seconds = Math.min(config.knockdown_seconds, 1.4);
    }

    public static void init() {
        // Repeat calls return here without re-reading anything. reload() is the way to re-read the
        // config.
        if (started) {
            return;
        }
        started = true;
        loadConfig();
        Packets.register();
        BattleManager.init();
        LOG.info("[XmasBattle] ready ({} moves with choreography)", MoveBook.all().size());
    }

    /** Reloads the config from disk. */
    public static void reload() {
        loadConfig();
    }
}

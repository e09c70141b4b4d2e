// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3222;

/** The open battles (a Kotlin object, reached through INSTANCE), by battle id. */
public final class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();

    private final Map<UUID, PokemonBattle> battles = new ConcurrentHashMap<>();

    private BattleRegistry() {
    }

    /**
     * Stand-in only: puts a battle in the registry. Cobblemon's startBattle builds the battle from a
     * format and two sides and starts Showdown; nothing here can do that.
     */
    public void register(PokemonBattle battle) {
        battles.put(battle.getBattleId(), battle);
    }

    public void closeBattle(PokemonBattle battle) {
        battles.remove(battle.getBattleId());
    }

    public PokemonBattle getBattleByParticipatingPlayer(class_3222 player) {
        return getBattleByParticipatingPlayerId(player.method_5667());
    }

    public PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle battle : battles.values()) {
            for (UUID id : battle.getPlayerUUIDs()) {
                if (id.equals(playerId)) return battle;
            }
        }
        return null;
    }
}

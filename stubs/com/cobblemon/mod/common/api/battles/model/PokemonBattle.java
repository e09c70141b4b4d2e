// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.battles.BattleRegistry;
import java.util.List;
import java.util.UUID;

/** A battle: its id and the players in it; end closes it in the registry. */
public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final List<UUID> playerUUIDs;

    public PokemonBattle(List<UUID> playerUUIDs) {
        this.playerUUIDs = playerUUIDs;
    }

    public UUID getBattleId() { return battleId; }

    public Iterable<UUID> getPlayerUUIDs() { return playerUUIDs; }

    public void end() {
        BattleRegistry.INSTANCE.closeBattle(this);
    }
}

// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** A player's party: up to six Pokémon, iterated in slot order; a Pokémon added to it is owned by the player. */
public class PlayerPartyStore implements Iterable<Pokemon> {
    private final UUID playerUUID;
    private final List<Pokemon> slots = new ArrayList<>();

    public PlayerPartyStore(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public boolean add(Pokemon pokemon) {
        if (slots.size() >= 6) return false;
        slots.add(pokemon);
        pokemon.setOwnerUUID(playerUUID);
        return true;
    }

    @Override
    public Iterator<Pokemon> iterator() { return slots.iterator(); }
}

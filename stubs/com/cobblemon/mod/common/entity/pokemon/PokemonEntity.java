// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2487;

/**
 * The entity of a Pokémon in the world: the Pokémon it holds and the state that keeps it from
 * interacting (battle id, busy locks, battle clone, uncatchable, tethering, beam mode).
 */
public class PokemonEntity extends class_1309 {
    private final Pokemon pokemon;
    private UUID battleId;
    private final List<Object> busyLocks = new ArrayList<>();

    public PokemonEntity(class_1937 level, Pokemon pokemon, class_1299<? extends PokemonEntity> type) {
        super(type, level);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() { return pokemon; }

    public UUID getBattleId() { return battleId; }
    public void setBattleId(UUID battleId) { this.battleId = battleId; }

    /** The live list. */
    public List<Object> getBusyLocks() { return busyLocks; }

    public boolean isBattleClone() { return false; }

    public boolean isUncatchable() { return false; }

    /** The pasture it is tethered to; never in the stand-in. */
    public Object getTethering() { return null; }

    public int getBeamMode() { return 0; }

    /** Saves the Pokémon with the entity. */
    @Override
    public class_2487 method_5647(class_2487 tag) {
        super.method_5647(tag);
        tag.method_10582("Species", pokemon.getSpecies() == null ? "" : pokemon.getSpecies().getName());
        tag.method_10569("Level", pokemon.getLevel());
        return tag;
    }
}

// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;

/** A species: its display name and standard form; create makes a fresh Pokémon of it. */
public class Species {
    private final String name;
    private final FormData standardForm = new FormData("Normal");

    public Species(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public FormData getStandardForm() { return standardForm; }

    /** Its types: the stand-in holds no type data. */
    public ElementalType getPrimaryType() { return null; }
    public ElementalType getSecondaryType() { return null; }

    /** A new wild Pokémon of this species at the level, at full health. */
    public Pokemon create(int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(this);
        pokemon.setLevel(level);
        pokemon.setCurrentHealth(pokemon.getMaxHealth());
        return pokemon;
    }
}

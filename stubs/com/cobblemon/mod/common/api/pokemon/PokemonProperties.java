// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.Locale;
import java.util.Set;

/** A description of a Pokémon (species, level, shininess, aspects) that can be applied to one. */
public class PokemonProperties {
    private String species;
    private Integer level;
    private Boolean shiny;
    private Set<String> aspects;

    public void setSpecies(String species) { this.species = species; }
    public void setLevel(Integer level) { this.level = level; }
    public void setShiny(Boolean shiny) { this.shiny = shiny; }
    public void setAspects(Set<String> aspects) { this.aspects = aspects; }

    /** Sets what is given on the Pokémon; an unknown species leaves it as it was. */
    public void apply(Pokemon pokemon) {
        Species s = species == null ? null : PokemonSpecies.getByName(species.toLowerCase(Locale.ROOT));
        if (s != null) pokemon.setSpecies(s);
        if (level != null) pokemon.setLevel(level);
        if (shiny != null) pokemon.setShiny(shiny);
        if (aspects != null) pokemon.getAspects().addAll(aspects);
    }

    public void applyCustomProperties(PokemonEntity entity) {}
}

// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * A Pokémon: species, form, level, shininess, health, aspects and owner. The owner is set when a
 * party takes the Pokémon (as Cobblemon takes it from the store the Pokémon is in); wild ones have none.
 */
public class Pokemon {
    private Species species;
    private FormData form;
    private int level = 1;
    private boolean shiny;
    private int currentHealth;
    private UUID ownerUUID;
    private final Set<String> aspects = new HashSet<>();

    public Species getSpecies() { return species; }

    public void setSpecies(Species species) {
        this.species = species;
        this.form = species.getStandardForm();
    }

    public FormData getForm() { return form; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }

    public boolean getShiny() { return shiny; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }

    /** Made on the client: a Pokémon for showing only. */
    public void setClient$common(boolean client) {}

    /** Fills what the properties left unset (moves, stats, abilities: none here). */
    public void initialize() {}

    /** HP stat by Cobblemon's formula for base 50 with no IVs or EVs: 2 × level + 10. */
    public int getMaxHealth() { return 2 * level + 10; }

    public int getCurrentHealth() { return currentHealth; }
    public void setCurrentHealth(int health) { this.currentHealth = Math.max(0, Math.min(health, getMaxHealth())); }

    public boolean isFainted() { return currentHealth <= 0; }

    /** The live set: add "alpha" and the like to it. */
    public Set<String> getAspects() { return aspects; }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    private PokemonEntity entity;

    /** Sends it out as an entity at the position (the ball's flight left out); it is its entity until recalled. */
    public PokemonEntity sendOut(class_3218 level, class_243 position) {
        recall();
        entity = new PokemonEntity(level, this, CobblemonEntities.POKEMON);
        entity.method_5814(position.field_1352, position.field_1351, position.field_1350);
        level.method_8649(entity);
        return entity;
    }

    /** Back into its ball: its entity leaves the world. */
    public void recall() {
        if (entity != null) entity.method_31472();
        entity = null;
    }
}

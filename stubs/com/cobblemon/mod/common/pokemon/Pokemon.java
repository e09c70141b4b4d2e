// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.pokemon;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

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

    /** HP stat by Cobblemon's formula for base 50 with no IVs or EVs: 2 × level + 10. */
    public int getMaxHealth() { return 2 * level + 10; }

    public int getCurrentHealth() { return currentHealth; }
    public void setCurrentHealth(int health) { this.currentHealth = Math.max(0, Math.min(health, getMaxHealth())); }

    public boolean isFainted() { return currentHealth <= 0; }

    /** The live set: add "alpha" and the like to it. */
    public Set<String> getAspects() { return aspects; }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }
}

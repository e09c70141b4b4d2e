// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.client.entity;

import net.minecraft.class_1297;

/** The client side of a Pokémon entity: its model state and animations (nothing is animated here). */
public class PokemonClientDelegate {
    private int age;

    /** One tick of its animations' age. */
    public void incrementAge(class_1297 entity) { age++; }

    /** Animations asked for, oldest first. */
    public final java.util.List<String> played = new java.util.ArrayList<>();

    /** Plays the first of the animations the model has. */
    public void addFirstAnimation(java.util.Set<String> names) {
        if (!names.isEmpty()) played.add(names.iterator().next());
    }
}

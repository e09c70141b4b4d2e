// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.class_1299;
import net.minecraft.class_2960;

/** Cobblemon's entity types. */
public final class CobblemonEntities {
    public static final class_1299<PokemonEntity> POKEMON = new class_1299<>(class_2960.method_60655("cobblemon", "pokemon"));

    private CobblemonEntities() {
    }
}

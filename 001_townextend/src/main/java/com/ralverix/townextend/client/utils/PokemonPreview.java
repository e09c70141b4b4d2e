package com.ralverix.townextend.client.utils;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;

/**
 * Builds a throwaway client-only Pokemon entity for preview rendering.
 */
@Environment(EnvType.CLIENT)
public final class PokemonPreview {

    private PokemonPreview() {
    }

    /**
     * Returns null when either argument is null. The entity is built but this method never adds it
     * to the level.
     */
    public static PokemonEntity create(PokemonProperties props, class_1937 level) {
        if (props == null || level == null) {
            return null;
        }
        Pokemon pokemon = new Pokemon();
        // The client flag is set before props are applied and before initialize, so both run on a
        // Pokemon already marked client-side.
        markAsClient(pokemon);
        props.apply(pokemon);
        pokemon.initialize();
        PokemonEntity entity = new PokemonEntity(level, pokemon, CobblemonEntities.POKEMON);
        props.applyCustomProperties(entity);
        return entity;
    }

    /**
     * Flags the Pokemon as client-side; falls back to setting the {@code isClient} field by
     * reflection when the accessor can't be called.
     */
    private static void markAsClient(Pokemon pokemon) {
        try {
            pokemon.setClient$common(true);
            return;
        } catch (Throwable ignored) {
        }
        // Either failure is swallowed. If both fail, the Pokemon stays unmarked and create still
        // continues.
        try {
            Field f = Pokemon.class.getDeclaredField("isClient");
            f.setAccessible(true);
            f.setBoolean(pokemon, true);
        } catch (Throwable ignored) {
        }
    }
}

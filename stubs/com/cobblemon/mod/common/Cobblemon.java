// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

/** The mod object (a Kotlin object, reached through INSTANCE): its Pokémon storage. */
public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PokemonStoreManager storage = new PokemonStoreManager();

    private Cobblemon() {
    }

    public PokemonStoreManager getStorage() { return storage; }
}

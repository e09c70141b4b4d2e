// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.api.pokedex.ClientPokedexManager;
import com.cobblemon.mod.common.client.storage.ClientStorageManager;

/** The client side of the mod (a Kotlin object, reached through INSTANCE): the player's own party and Pokédex. */
public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();

    private final ClientStorageManager storage = new ClientStorageManager();
    private final ClientPokedexManager clientPokedexData = new ClientPokedexManager();

    private CobblemonClient() {
    }

    public ClientStorageManager getStorage() { return storage; }

    public ClientPokedexManager getClientPokedexData() { return clientPokedexData; }
}

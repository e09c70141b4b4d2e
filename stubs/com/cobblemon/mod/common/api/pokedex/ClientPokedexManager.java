// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.api.pokedex;

/** The player's Pokédex as the client knows it (no entries here). */
public class ClientPokedexManager {
}

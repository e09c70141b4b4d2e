// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.client.pokedex;

/** The Pokédex item's colour, which the Pokédex screen is themed after. */
public enum PokedexType {
    RED
}

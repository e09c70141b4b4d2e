// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The party as the client knows it: six slots, empty ones null. */
public class ClientParty {
    private final List<Pokemon> slots = new ArrayList<>(Collections.nCopies(6, null));

    public List<Pokemon> getSlots() { return slots; }
}

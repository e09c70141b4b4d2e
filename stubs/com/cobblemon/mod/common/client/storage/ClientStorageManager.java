// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.client.storage;

/** The client's view of the player's storage: the party and the selected party slot. */
public class ClientStorageManager {
    private final ClientParty party = new ClientParty();
    private int selectedSlot;

    public ClientParty getParty() { return party; }

    public int getSelectedSlot() { return selectedSlot; }
}

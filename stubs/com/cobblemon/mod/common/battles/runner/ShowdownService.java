// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.battles.runner;

/** The Showdown battle engine's service (present so a scan finds it loaded); the stand-in runs no battles. */
public interface ShowdownService {
}

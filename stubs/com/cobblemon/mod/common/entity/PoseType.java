// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.entity;

/** The poses a Pokémon's model can take. */
public enum PoseType { STAND, WALK, SLEEP, HOVER, FLY, SWIM, FLOAT, PROFILE, PORTRAIT, NONE }

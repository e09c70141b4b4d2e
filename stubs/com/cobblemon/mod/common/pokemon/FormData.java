// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.pokemon;

/** A form of a species; the stand-in species have only their standard form, "Normal". */
public class FormData {
    private final String name;

    public FormData(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}

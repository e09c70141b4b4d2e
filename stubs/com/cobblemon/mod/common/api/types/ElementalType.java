// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.api.types;

import net.minecraft.class_2561;

/** An elemental type: its name and the text shown for it. */
public class ElementalType {
    private final String name;

    public ElementalType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public class_2561 getDisplayName() { return class_2561.method_43471("cobblemon.type." + name); }
}

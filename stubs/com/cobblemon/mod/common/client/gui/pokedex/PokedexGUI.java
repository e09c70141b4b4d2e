// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.client.gui.pokedex;

import com.cobblemon.mod.common.api.pokedex.ClientPokedexManager;
import com.cobblemon.mod.common.client.pokedex.PokedexType;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** The Pokédex screen: opened over the player's Pokédex (it draws nothing here). */
public class PokedexGUI extends class_437 {
    public static final Companion Companion = new Companion();

    private PokedexGUI() {
        super(class_2561.method_43471("cobblemon.ui.pokedex.title"));
    }

    public static final class Companion {
        private Companion() {
        }

        public void open(ClientPokedexManager pokedex, PokedexType type, class_2960 species, class_2338 blockPos) {
            class_310.method_1551().method_1507(new PokedexGUI());
        }
    }
}

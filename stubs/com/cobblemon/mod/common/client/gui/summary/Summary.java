// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.client.gui.summary;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Collection;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** The party summary screen: opened on the party at a selected slot (it draws nothing here). */
public class Summary extends class_437 {
    public static final Companion Companion = new Companion();

    private Summary() {
        super(class_2561.method_43471("cobblemon.ui.summary"));
    }

    public static final class Companion {
        private Companion() {
        }

        public void open(Collection<Pokemon> party, boolean editable, int selection) {
            class_310.method_1551().method_1507(new Summary());
        }
    }
}

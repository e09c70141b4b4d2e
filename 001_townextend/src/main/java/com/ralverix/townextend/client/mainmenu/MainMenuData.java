/*
 * Builds the Main Menu's content as plain data: nav() returns the top-level rail, whose Features
 * section takes its rows from features() and whose Discord item is a direct action. Each row pairs
 * a label with an icon slot number and either a command string or a client-side action. Both
 * methods build new immutable lists on every call, and the lambdas inside read client state only
 * when run, not when the list is built.
 */
package com.ralverix.townextend.client.mainmenu;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.gui.pokedex.PokedexGUI;
import com.cobblemon.mod.common.client.gui.summary.Summary;
import com.cobblemon.mod.common.client.pokedex.PokedexType;
import com.ralverix.townextend.client.spins.SpinsClient;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Static content of the Main Menu: icon indices, the entries of each section
 * and the top-level navigation.
 */
@Environment(EnvType.CLIENT)
public final class MainMenuData {
    /**
     * Private constructor, so the class is only used through its static members.
     */
    private MainMenuData() {}

    // ---- icon slots -----------------------------------------------------
    public static final int ICON_PC          = 0;
    /**
     * Icon slots are plain indices passed unchanged to each entry and nav item; two items given
     * the same number show the same icon.
     */
    public static final int ICON_DEX         = 1;
    public static final int ICON_WIKI        = 2;
    public static final int ICON_GTS         = 3;
    public static final int ICON_SHOP        = 4;
    public static final int ICON_STORE       = 5;
    public static final int ICON_PARTY       = 6;
    public static final int ICON_POKECENTER  = 7;
    public static final int ICON_HOMES       = 8;
    public static final int ICON_RANKED      = 9;
    public static final int ICON_SPINS       = 10;
    public static final int ICON_SHINE       = 11;
    public static final int ICON_LEGENDTRADE = 12;
    public static final int ICON_COSMETICS   = 13;
    public static final int ICON_EGGS        = 14;
    public static final int ICON_PLAYERWARPS = 15;
    public static final int ICON_FEATURES    = 16;
    public static final int ICON_DISCORD     = 17;
    public static final int ICON_PROFILE     = 18;
    public static final int ICON_SCROLL      = 19;

    // ---- entries --------------------------------------------------------

    public static List<MainMenuEntry> features() {
        // List.of gives an unmodifiable list that rejects null elements, and the order here is the
        // order the rows are listed in.
        return List.of(
                MainMenuEntry.cmd("PC", ICON_PC, "pc"),
                MainMenuEntry.run("Dex", ICON_DEX, () -> PokedexGUI.Companion.open(
                        CobblemonClient.INSTANCE.getClientPokedexData(),
                        PokedexType.RED,
                        null,
                        class_310.method_1551().field_1724.method_24515())),
                MainMenuEntry.cmd("Wiki", ICON_WIKI, "wiki"),
                MainMenuEntry.cmd("GTS", ICON_GTS, "gts"),
                MainMenuEntry.cmd("Shop", ICON_SHOP, "shop"),
                MainMenuEntry.cmd("Store", ICON_STORE, "store"),
                MainMenuEntry.run("Party", ICON_PARTY, () -> {
                    // Opens the summary on the current party slots, passing true and the currently
                    // selected slot, both read from Cobblemon's client storage when the row is
                    // activated.
                    Summary
                        .Companion.open(
                            CobblemonClient.INSTANCE.getStorage().getParty().getSlots(),
                            true,
                            CobblemonClient.INSTANCE.getStorage().getSelectedSlot()
                        );
                }),
                MainMenuEntry.cmd("Poke Center", ICON_POKECENTER, "warp pokecenter"),
                MainMenuEntry.cmd("Homes", ICON_HOMES, "homes"),
                MainMenuEntry.cmd("Ranked", ICON_RANKED, "ranked"),
                MainMenuEntry.run("Spins", ICON_SPINS, () -> SpinsClient.requestOpen("")),
                MainMenuEntry.cmd("Skin Exchange", ICON_SHINE, "skinexchange"),
                MainMenuEntry.cmd("Cosmetics", ICON_COSMETICS, "cosmetics"),
                MainMenuEntry.cmd("Eggs", ICON_EGGS, "eggs"),
                MainMenuEntry.cmd("Player Warps", ICON_PLAYERWARPS, "playerwarps")
        );
    }

    /** Top-level rail item: either a section with entries or a direct action. */
    @Environment(EnvType.CLIENT)
    public record Nav(String label, int icon, List<MainMenuEntry> entries, Runnable action) {
        /**
         * A section has entries and a null action.
         */
        public static Nav section(String label, int icon, List<MainMenuEntry> entries) {
            return new Nav(label, icon, entries, null);
        }

        /**
         * An action item has null entries, so isSection reports false for it.
         */
        public static Nav action(String label, int icon, Runnable action) {
            return new Nav(label, icon, null, action);
        }

        /**
         * Only entries is checked, so the action field plays no part in deciding which kind an
         * item is.
         */
        public boolean isSection() {
            return entries != null;
        }
    }

    /**
     * Features comes first and Discord second, and features() is called again each time nav()
     * runs.
     */
    public static List<Nav> nav() {
        return List.of(
                Nav.section("Features", ICON_FEATURES, features()),
                Nav.action("Discord", ICON_DISCORD, () -> {
                    class_310 mc = class_310.method_1551();
                    // Does nothing when there is no local player, and sends "discord" without a
                    // leading slash, the same call command rows make after stripping "/".
                    if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730("discord");
                })
        );
    }

    public static final String TITLE = "Main Menu";
    /**
     * Points players to the same discord command that the Discord rail action sends.
     */
    public static final String NOTICE = "Need help? Use /discord for support";
}

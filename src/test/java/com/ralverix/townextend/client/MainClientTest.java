/*
 * Drives the booted game through Game.run text commands (keys, clicks, ticks, esc) and checks what
 * the client shows or sends. Results are read from the first line of the "screen" command, from
 * chat lines in Launch.log and from the host server's performed list of commands. Every test
 * begins after the @BeforeEach loop has escaped any open screen. The booted game, its log and the
 * performed list are shared and keep growing across tests, so checks look only at the first chat
 * line or the last command performed. pick drives the main menu by keyboard, and noScreenAfter
 * confirms a clean state between entries of one test.
 */
package com.ralverix.townextend.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.Game;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.packets.christmas.XmasPackets;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2SyncPacket;
import com.ralverix.townextend.packets.emote.EmotePlayPacket;
import com.ralverix.townextend.packets.intro.IntroPackets;
import com.ralverix.townextend.packets.minigames.MinigamesPacket;
import com.ralverix.townextend.packets.roulette.RoulettePackets;
import com.ralverix.townextend.packets.spins.SpinDataPacket;
import host.Launch;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client as the host starts it, from fabric.mod.json's client entrypoint (MainClient): the
 * menu key, the main menu's entries and the inventory's menu button, as a player uses them.
 */
class MainClientTest {
    @BeforeEach
    void noScreen() throws Exception {
        // Game.boot runs before every test; the loop then sends esc and five ticks while a screen
        // is still open, at most four times, so a nested screen left by the previous test is
        // closed first.
        Game.boot();
        for (int i = 0; i < 4 && class_310.method_1551().field_1755 != null; i++) Game.run("esc", "tick 5");
    }

    static String screen() {
        // Only the first output line is compared, in full, for example "[screen] MainMenuScreen"
        // or "[screen] none".
        return Game.run("screen").get(0);
    }

    static List<String> performed() {
        // Read afresh on each call; tests compare only its last element, the command sent most
        // recently.
        return Launch.server.method_3734().performed;
    }

    /** Opens the main menu with X, moves down to the entry and picks it; the menu closes, then it runs. */
    static List<String> pick(int entry) {
        Game.run("key x");
        // Entry 0 needs no down press and entry n takes n presses, so indices follow the menu's
        // order, counting entries that send no command.
        for (int i = 0; i < entry; i++) Game.run("key down");
        // The five ticks let the closing menu run the entry; the returned lines are what
        // spinsOpensTheSpins searches for the outgoing packet.
        return Game.run("key enter", "tick 5");
    }

    @Test
    void theClientStartsEveryPartMainClientRegisters() {
        // Each payload type must have a client receiver registered under its id; the id is also
        // the failure message, so a missing receiver is named.
        for (class_8710.class_9154<?> type : List.of(EmotePlayPacket.TYPE, CosmeticV2SyncPacket.TYPE, SpinDataPacket.TYPE,
                MinigamesPacket.TYPE, RoulettePackets.S2C.TYPE, XmasPackets.S2C.TYPE, Packets.StateS2C.TYPE, IntroPackets.S2C.TYPE)) {
            assertNotNull(ClientPlayNetworking.receiver(type.comp_2242()), type.comp_2242().toString());
        }
        // armor3d must be a child of the active client command dispatcher's root.
        assertNotNull(ClientCommandManager.getActiveDispatcher().getRoot().getChild("armor3d"));
    }

    @Test
    void joiningSendsUseModpackAndThePlayerIsThanked() {
        // Only the first chat line from Player is checked, so chat that other tests add to the
        // shared log does not matter.
        String firstChat = Launch.log.stream().filter(l -> l.startsWith("[chat Player]")).findFirst().orElse(null);
        assertEquals("[chat Player] §7Thanks for using the modpack.", firstChat);
    }

    @Test
    void theMenuKeyOpensTheMainMenuOnlyWithNoScreenOpenAndAPlayer() {
        Game.run("key x");
        assertEquals("[screen] MainMenuScreen", screen());
        // Pressing x with the inventory open leaves the inventory showing, because the key acts
        // only when no screen is open.
        Game.run("esc", "tick 5", "key e", "key x");
        assertEquals("[screen] TownInventoryScreen", screen());
        Game.run("esc");

        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        // With the player field cleared, x must open nothing; the finally restores the player so
        // later tests still have one even if the assertion fails.
        mc.field_1724 = null;
        try {
            Game.run("key x");
            assertEquals("[screen] none", screen());
        } finally {
            mc.field_1724 = player;
        }
    }

    @Test
    void theCommandEntriesAndTheDiscordRailSendTheirCommands() {
        // Indices match menu positions for pick; empty strings mark entries that open screens or
        // send packets instead (1 and 6 in dexAndPartyOpenTheCobblemonScreens, 10 in
        // spinsOpensTheSpins).
        List<String> commands = List.of("pc", "", "wiki", "gts", "shop", "store", "", "warp pokecenter", "homes", "ranked", "",
                "skinexchange", "cosmetics", "eggs", "playerwarps");
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).isEmpty()) continue;
            // Each entry starts from no screen, since the previous entry may have opened one.
            noScreenAfter(i);
            pick(i);
            assertEquals(commands.get(i), performed().get(performed().size() - 1));
        }

        noScreenAfter(0);
        // The screen dump lists the Discord rail as a line beginning "DISCORD @" followed by
        // comma-separated numbers; eight ticks let it be laid out before the dump.
        String discord = Game.run("key x", "tick 8", "screen").stream().filter(l -> l.trim().startsWith("DISCORD @")).findFirst().orElseThrow();
        // Only the first two numbers are used, as x and y: "@12,30" would give "click 12 30".
        String[] at = discord.substring(discord.indexOf('@') + 1).split(",");
        Game.run("click " + at[0] + " " + at[1], "tick 5");
        assertEquals("discord", performed().get(performed().size() - 1));
    }

    private void noScreenAfter(int entry) {
        // Same escape loop as the @BeforeEach, but the result is asserted, with the entry index in
        // the message.
        for (int i = 0; i < 4 && class_310.method_1551().field_1755 != null; i++) Game.run("esc", "tick 5");
        assertEquals("[screen] none", screen(), "before entry " + entry);
    }

    @Test
    void dexAndPartyOpenTheCobblemonScreens() {
        pick(1);
        assertEquals("[screen] PokedexGUI", screen());
        // A single esc separates the two picks, and pick(6) relies on it having closed the Pokedex
        // screen.
        Game.run("esc");
        pick(6);
        assertEquals("[screen] Summary", screen());
    }

    @Test
    void spinsOpensTheSpins() {
        // The search is for the request packet among the lines pick returns; it is sent with an
        // empty machineId.
        assertTrue(pick(10).contains("[to server] SpinOpenRequestPacket[machineId=]"));
    }

    @Test
    void theInventoryKeyOpensTheTownInventory() {
        Game.run("key e");
        assertEquals("[screen] TownInventoryScreen", screen());
    }

    @Test
    void theInventoryMenuButtonOpensTheMainMenu() {
        Game.run("key e");
        // The 176x166 panel sits in the middle of the 480x270 GUI; the 24-pixel button is
        // right-aligned with it, 3 pixels above it: x 304-327, y 25-48.
        Game.run("click 316 37");
        assertEquals("[screen] MainMenuScreen", screen());
    }

    @Test
    void theDataGeneratorEntrypointRuns() {
        // The data generator entrypoint runs during boot, so this log line is already present.
        assertTrue(Launch.log.contains("[datagen] com.ralverix.townextend.client.MainDataGenerator: 1 pack(s)"));
    }
}

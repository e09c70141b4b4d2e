/*
 * Drives the spins client through Game: s2c lines feed server packets, and click, tick, esc and
 * screen commands play the player. Lines starting "[to server]" in the output show what the client
 * sent. LIST and DATA are the two payloads most tests start from, and openMachine feeds both so
 * the "anime" machine screen is up. Before each test the host is booted and up to four open
 * screens are closed. Launch.log and the server's performed list are shared, so tests record where
 * they start reading.
 */
package com.ralverix.townextend.client.spins;

import static com.ralverix.townextend.Game.at;
import static com.ralverix.townextend.Game.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.Game;
import host.Launch;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The spins client as the player meets it: SpinsClient.register() runs as the host's client part, the
 * customspins server is stood in for by s2c lines, and what the client sends prints as [to server].
 */
class SpinsClientTest {
    /**
     * Two machines for the list screen; "rewards" and "amount" are what a tile draws, as the
     * checks on "12 REWARDS" and "7" show.
     */
    static final String LIST = "s2c SpinsListPacket {\"open\":true,\"spins\":["
            + "{\"id\":\"anime\",\"title\":\"Anime Vault\",\"icon\":\"minecraft:diamond\",\"rewards\":3,\"amount\":7},"
            + "{\"id\":\"eggs\",\"title\":\"Egg Vault\",\"icon\":\"minecraft:egg\",\"rewards\":12,\"amount\":7}]}";
    /**
     * Machine data for "anime" with a balance of 5. The three "chance" fields are weights summing
     * to 40, and reward positions 0, 1 and 2 are the values a SpinResultPacket grid uses.
     */
    static final String DATA = "s2c SpinDataPacket {\"open\":true,\"ok\":true,\"machineId\":\"anime\",\"title\":\"Anime Vault\",\"spins\":5,"
            + "\"rewards\":[{\"stack\":\"minecraft:apple\",\"name\":\"Apple\",\"rarity\":0,\"chance\":1},"
            + "{\"stack\":\"minecraft:bread\",\"name\":\"Bread\",\"rarity\":1,\"chance\":3},"
            + "{\"stack\":\"minecraft:carrot\",\"name\":\"Carrot\",\"rarity\":2,\"chance\":36}]}";

    @BeforeEach
    void closeScreens() throws Exception {
        Game.boot();
        Game.run("tick 100");
        // A screen left open by an earlier test would sit under the next clicks. The cap of four
        // stops the loop if a screen will not close.
        for (int i = 0; i < 4 && class_310.method_1551().field_1755 != null; i++) Game.run("esc");
    }

    /** The machine "anime" open, as after picking it: its data, and the list the client asks for. */
    static void openMachine() {
        // The list is sent with "open" false, as the answer to the list request DATA triggers. It
        // supplies the machines the later esc back to the list relies on, while the machine screen
        // stays up.
        Game.run(DATA, LIST.replace("\"open\":true", "\"open\":false"), "tick 20");
    }

    @Test
    void openingFromTheMainMenuSendsTheOpenRequest() throws Exception {
        // Marks where the log ends so only lines added by this call are searched.
        int from = Launch.log.size();
        // An empty machine id is what the main menu sends, and it prints as a blank machineId.
        SpinsClient.requestOpen("");
        assertTrue(Launch.log.subList(from, Launch.log.size()).contains("[to server] SpinOpenRequestPacket[machineId=]"));
    }

    @Test
    void theListShowsTheMachinesAndPickingOneSendsItsOpenRequest() {
        Game.run(LIST, "tick 20");
        List<String> screen = Game.run("screen");
        assertTrue(screen.contains("[screen] SpinsScreen"), screen.toString());
        assertTrue(drawn(screen, "Anime Vault") && drawn(screen, "Egg Vault"), screen.toString());
        assertTrue(drawn(screen, "12 REWARDS") && drawn(screen, "7"), screen.toString());

        // Game.at gives the drawn position of the title, so the click lands on the Egg Vault tile.
        List<String> out = Game.run("click " + at("Egg Vault"));
        assertTrue(out.contains("[to server] SpinOpenRequestPacket[machineId=eggs]"), out.toString());
    }

    @Test
    void dataOpensTheMachineWithItsRewardsChancesAndBalance() {
        List<String> out = Game.run(DATA);
        // Machine data on its own already makes the client ask for the list.
        assertTrue(out.contains("[to server] SpinsListRequestPacket[]"), out.toString());
        openMachine();
        List<String> screen = Game.run("screen");
        assertTrue(drawn(screen, "ANIME VAULT") && drawn(screen, "ANIME - 1 SPIN = 3 REWARDS - 3 IN POOL"), screen.toString());
        // The balance 5 shown beside SPIN comes straight from DATA's "spins".
        assertTrue(drawn(screen, "MACHINE READY") && drawn(screen, "SPIN") && drawn(screen, "5"), screen.toString());

        Game.run("click " + at("VIEW REWARDS"), "tick 20");
        screen = Game.run("screen");
        assertTrue(drawn(screen, "REWARD POOL"), screen.toString());
        // Chances are weights: 1, 3 and 36 of 40.
        int apple = screen.indexOf(screen.stream().filter(l -> l.startsWith("  APPLE @")).findFirst().orElseThrow());
        // The percentage is drawn on the line right after the name, so the pair is matched by
        // position: 1 of 40 is 2.50%.
        assertTrue(screen.get(apple + 1).startsWith("  2.50% @"), screen.toString());
        // 3 of 40 is 7.50% with two decimals, while 36 of 40 is 90% as a whole number, following
        // the ten-percent switch in SpinsRewardsList.pct.
        assertTrue(drawn(screen, "BREAD") && drawn(screen, "7.50%") && drawn(screen, "CARROT") && drawn(screen, "90%"), screen.toString());
    }

    @Test
    void progressFillsTheMachineAndTheIdleRefreshAsksAgain() {
        openMachine();
        // Progress for "anime": 3 opens towards a tier at 5 spins and 3 in total, plus one recent
        // win, which gives the header "3 / 5 SPINS - 3 TOTAL".
        Game.run("s2c SpinProgressPacket {\"ok\":true,\"machineId\":\"anime\",\"totalOpens\":3,\"tracks\":[{\"machineId\":\"anime\","
                + "\"title\":\"Anime Vault\",\"opens\":3,\"every\":0,\"tiers\":[{\"spins\":5,\"rewardId\":\"star\",\"name\":\"Star\","
                + "\"icon\":\"minecraft:nether_star\",\"rarity\":4}]}],\"wins\":[{\"player\":\"Ana\",\"machineId\":\"anime\","
                + "\"machineTitle\":\"Anime Vault\",\"rewardId\":\"bread\",\"name\":\"Bread\",\"icon\":\"minecraft:bread\",\"rarity\":1,"
                + "\"time\":1700000000000,\"chance\":7.5,\"today\":1}]}", "tick 20");
        List<String> screen = Game.run("screen");
        assertTrue(drawn(screen, "SPIN PROGRESSION - ANIME VAULT") && drawn(screen, "3 / 5 SPINS - 3 TOTAL"), screen.toString());

        // After 320 idle ticks the open machine asks for its own data again, sending the same open
        // request as picking it.
        List<String> out = Game.run("tick 320");
        assertTrue(out.contains("[to server] SpinOpenRequestPacket[machineId=anime]"), out.toString());
    }

    @Test
    void spinSendsTheRollAndTheResultStopsTheReelsOnTheGrid() {
        openMachine();
        List<String> out = Game.run("click " + at("SPIN"));
        assertTrue(out.contains("[to server] SpinRollRequestPacket[machineId=anime]"), out.toString());

        // Centre cells 1, 4 and 7: Carrot, Apple, Bread.
        Game.run("s2c SpinResultPacket {\"ok\":true,\"spins\":4,\"tension\":false,\"grid\":[0,2,1,1,0,2,2,1,0]}", "tick 80");
        // 80 ticks let all three reels stop. The centre row reads grid cells 1, 4 and 7 (values 2,
        // 0, 1), that is Carrot, Apple and Bread, and the balance shown becomes the result's 4.
        List<String> screen = Game.run("screen");
        assertTrue(drawn(screen, "3 REWARDS ADDED TO YOUR INVENTORY") && drawn(screen, "SPIN AGAIN") && drawn(screen, "4"), screen.toString());
        // Keeps only reward-name lines, in the order the screen drew them, and cuts the position
        // off after the name.
        List<String> names = screen.stream().filter(l -> l.matches("  (APPLE|BREAD|CARROT) @.*")).map(l -> l.trim().split(" ")[0]).toList();
        assertEquals(List.of("CARROT", "APPLE", "BREAD"), names);
    }

    @Test
    void aResultForAMachineLeftBeforeItCameIsNotPlayedOnTheNextOne() {
        openMachine();
        assertTrue(Game.run("click " + at("SPIN")).contains("[to server] SpinRollRequestPacket[machineId=anime]"));
        Game.run("esc", "tick 20");
        assertTrue(Game.run("click " + at("Egg Vault")).contains("[to server] SpinOpenRequestPacket[machineId=eggs]"));
        // The egg machine gets 9 spins so its screen can be told apart from anime's 5 and the late
        // result's 4.
        Game.run(DATA.replace("anime", "eggs").replace("Anime Vault", "Egg Vault").replace("\"spins\":5", "\"spins\":9"), "tick 20");

        // This result answers the roll sent from anime, and it arrives while eggs is open; the
        // checks below require it to be dropped.
        Game.run("s2c SpinResultPacket {\"ok\":true,\"spins\":4,\"tension\":false,\"grid\":[0,2,1,1,0,2,2,1,0]}", "tick 80");
        List<String> screen = Game.run("screen");
        assertTrue(drawn(screen, "EGG VAULT") && drawn(screen, "9"), screen.toString());
        assertFalse(drawn(screen, "3 REWARDS ADDED TO YOUR INVENTORY"), screen.toString());
    }

    @Test
    void aRejectedRollShowsItsMessage() {
        openMachine();
        assertTrue(Game.run("click " + at("SPIN")).contains("[to server] SpinRollRequestPacket[machineId=anime]"));
        // A refused roll carries a message and a zero balance; the screen shows the message and
        // the button reads NO SPINS.
        Game.run("s2c SpinResultPacket {\"ok\":false,\"message\":\"Come back tomorrow\",\"spins\":0}", "tick 10");
        List<String> screen = Game.run("screen");
        assertTrue(drawn(screen, "Come back tomorrow") && drawn(screen, "NO SPINS"), screen.toString());
    }

    @Test
    void buyRunsTheBuyCommandsOfSpinsJson() throws Exception {
        // spins.json is written before the list opens so its buy_commands are in place when BUY is
        // clicked.
        Path file = Game.dir.resolve("config/townextend/spins.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"buy_commands\": [\"give %player% minecraft:diamond 1\", \"/say %player% bought spins\"]}");
        Game.run(LIST, "tick 20");
        // performed collects each command the host's server runs, and "from" marks where this
        // test's commands begin.
        List<String> performed = Launch.server.method_3734().performed;
        int from = performed.size();

        List<String> out = Game.run("click " + at("BUY"));
        // BUY sends no packet. The commands run through the server's command manager with %player%
        // replaced by the name "Player" and the leading slash dropped.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[to server]")), out.toString());
        assertEquals(List.of("give Player minecraft:diamond 1", "say Player bought spins"), performed.subList(from, performed.size()));
    }
}

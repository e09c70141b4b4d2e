/*
 * Drives the minigames menu client end to end through the Game harness: s2c() builds menu payloads
 * from single-quoted JSON, screen() reads the harness's screen dump and joins letter-spaced words
 * back up, click() turns a text's drawn position into a click command, and sent() builds the line
 * a client message is expected to log. The first two tests walk one menu through its modes,
 * search, room, chat, shop and leaderboard, checking each button's op. The last loads a second
 * copy of the classes with "hubextend" added as a mod and checks register() registers nothing and
 * prints a single notice.
 */
package com.ralverix.townextend.client.minigames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.Game;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The minigames menu as the player meets it: MinigamesClient.register() runs as the host's client
 * part, the customminigames server is stood in for by s2c lines, and what the client sends prints as
 * [to server].
 */
class MinigamesClientTest {
    /**
     * Single-quoted JSON, turned into double quotes by s2c().
     */
    static final String MODES = "{'open':true,'coins':1500,'shop':true,'leaderboard':true,'modes':["
            + "{'type':'spleef','name':'Spleef','open':true,'minPlayers':2,'maxPlayers':8,'minutes':5}]}";
    /**
     * "Player", flagged you, is this client; ready 1 of total 2 is what draws as "1/2READY".
     */
    static final String ROOM = "{'room':{'id':'r1','type':'spleef','title':'Spleef 1','ready':1,'total':2,'canReady':true,"
            + "'status':'Waiting for players','groups':[{'name':'Players','max':8,'players':[{'name':'Player','you':true},"
            + "{'name':'Ana'}]}]}}";

    /** A menu payload from the server: op and its JSON (single quotes for double). */
    static String s2c(int op, String json) {
        // Every apostrophe becomes a double quote, so no JSON value here can hold one.
        return Game.s2c("MinigamesPacket", op, json.replace('\'', '"'));
    }

    static String sent(int op, String text) {
        return "[to server] MinigamesInputPacket[op=" + op + ", text=" + text + "]";
    }

    @BeforeEach
    void closeScreens() throws Exception {
        Game.boot();
        // Sends op 2 and op 4 with empty JSON and ticks 100 times, then presses esc up to four
        // times while field_1755 is non-null.
        Game.run(s2c(2, "{}"), s2c(4, "{}"), "tick 100");
        for (int i = 0; i < 4 && class_310.method_1551().field_1755 != null; i++) Game.run("esc");
    }

    /**
     * The texts of the open screen, with letter-spaced words (drawn a letter at a time) joined and
     * their spaces dropped: each as "text @x,y", at its centre.
     */
    static List<String> screen() {
        // A drawn line: two-space indent, the text, then " @x,y" with signed integers.
        Pattern p = Pattern.compile(" {2}(.+) @(-?\\d+),(-?\\d+)");
        List<String> out = new ArrayList<>();
        String word = null;
        int x0 = 0, x1 = 0, y = 0;
        for (String l : Game.run("screen")) {
            Matcher m = p.matcher(l);
            // Single-character texts are treated as letters of a spaced word.
            boolean letter = m.matches() && m.group(1).length() == 1;
            int x = letter ? Integer.parseInt(m.group(2)) : 0, ly = letter ? Integer.parseInt(m.group(3)) : 0;
            // A letter joins the word only on the same y, right of the last letter and at most 6
            // pixels on: letters at 10 and 16 join, one at 23 starts a new word.
            if (word != null && letter && ly == y && x > x1 && x - x1 <= 6) {
                word += m.group(1);
                x1 = x;
                continue;
            }
            // The word is placed at the midpoint of its first and last letters, by integer
            // division: letters from 10 to 40 give 25.
            if (word != null) out.add(word + " @" + (x0 + x1) / 2 + "," + y);
            word = null;
            if (letter) {
                word = m.group(1);
                x0 = x1 = x;
                y = ly;
            } else {
                // Longer texts keep their own position; lines that don't match, such as "[screen]
                // MinigamesScreen", pass through unchanged.
                out.add(m.matches() ? m.group(1) + " @" + m.group(2) + "," + m.group(3) : l);
            }
        }
        // The word still open at the end of the dump is added too.
        if (word != null) out.add(word + " @" + (x0 + x1) / 2 + "," + y);
        return out;
    }

    static boolean drawn(List<String> screen, String text) {
        // Needs the whole text before " @", so "Ana" does not match "Ana:".
        return screen.stream().anyMatch(l -> l.startsWith(text + " @"));
    }

    /** "click x y" at the first place the open screen drew this text. */
    static String click(String text) {
        for (String l : screen()) {
            // The rest after "text @" is "x,y", turned into "x y".
            if (l.startsWith(text + " @")) return "click " + l.substring(text.length() + 2).replace(',', ' ');
        }
        throw new AssertionError(text + " is not on screen: " + screen());
    }

    @Test
    void theMenuOpensOnItsGamesAndRoomAndItsButtonsSendTheirOps() {
        Game.run(s2c(1, MODES), "tick 10");
        List<String> screen = screen();
        // Coins draw grouped as "1,500", and the mode's name upper-case and letter-spaced, so
        // "SPLEEF".
        assertTrue(screen.contains("[screen] MinigamesScreen") && drawn(screen, "SPLEEF") && drawn(screen, "1,500"), screen.toString());
        // PLAY sends op 3 with the mode's type.
        assertTrue(Game.run(click("PLAY")).contains(sent(3, "spleef")));

        Game.run(s2c(4, "{'active':true,'type':'spleef','text':'Looking for players','pct':40}"), "tick");
        screen = screen();
        assertTrue(drawn(screen, "SEARCHING") && drawn(screen, "Looking for players"), screen.toString());
        // Cancelling the search sends op 8 with no text.
        assertTrue(Game.run(click("Click to cancel")).contains(sent(8, "")));

        // op 4 with {} clears the search and op 2 opens the room, then op 3 adds a chat line and
        // op 5 a notice.
        Game.run(s2c(4, "{}"), s2c(2, ROOM), "tick 10", s2c(3, "{'name':'Ana','text':'hi all'}"), s2c(5, "{'text':'Match soon'}"), "tick");
        screen = screen();
        assertTrue(drawn(screen, "Waiting for players") && drawn(screen, "Ana") && drawn(screen, "1/2READY"), screen.toString());
        assertTrue(drawn(screen, "Ana:") && drawn(screen, "hi all") && drawn(screen, "Match soon"), screen.toString());
        assertTrue(Game.run(click("I'M")).contains(sent(4, "")));
        // Letter-spaced words lose their spaces, so "Other room" is matched as "↻OTHERROOM".
        assertTrue(Game.run(click("↻OTHERROOM")).contains(sent(6, "")));
        assertTrue(Game.run(click("LEAVE")).contains(sent(5, "")));
        // t opens the chat line; the characters then go straight to method_25400 of the open
        // field_1755.
        Game.run("key t");
        for (char c : "gg all".toCharArray()) class_310.method_1551().field_1755.method_25400(c, 0);
        // enter sends the typed text with op 7.
        assertTrue(Game.run("key enter").contains(sent(7, "gg all")));

        // op 6 closes the menu without the client sending anything back.
        List<String> out = Game.run(s2c(6, "{}"));
        assertNull(class_310.method_1551().field_1755);
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[to server]")), out.toString());
        Game.run(s2c(1, MODES));
        // Closing the menu with esc is sent as op 2.
        assertTrue(Game.run("esc").contains(sent(2, "")));
    }

    @Test
    void theShopAndLeaderboardAskForTheirPagesAndBuyAfterAConfirm() {
        // A tab of "shop" opens on the shop, which asks at once for page 0 with op 20; the part
        // before the bar is empty.
        assertTrue(Game.run(s2c(1, MODES.replace("'open':true,'coins'", "'open':true,'tab':'shop','coins'"))).contains(sent(20, "|0")));
        Game.run(s2c(20, "{'enabled':true,'coins':1500,'page':0,'pages':2,'total':5,"
                + "'items':[{'id':'hat','name':'Top Hat','price':500,'categoryName':'Hats'}]}"), "tick 10");
        List<String> screen = screen();
        assertTrue(drawn(screen, "TOPHAT") && drawn(screen, "PAGE1/2") && drawn(screen, "500"), screen.toString());
        // The arrow asks for page 1.
        assertTrue(Game.run(click("▶")).contains(sent(20, "|1")));
        Game.run(click("BUY"));
        // BUY alone sends nothing; only CONFIRM sends op 21 with the item's id.
        assertTrue(Game.run(click("CONFIRM")).contains(sent(21, "hat")));
        // op 22 updates the coins, redrawn as "1,000".
        Game.run(s2c(22, "{'coins':1000}"));
        assertTrue(drawn(screen(), "1,000"));

        // TOP asks for the leaderboard with op 22, empty board and page 0.
        assertTrue(Game.run(click("TOP")).contains(sent(22, "|0")));
        Game.run(s2c(21, "{'enabled':true,'page':0,'pages':2,'total':12,'boards':[{'id':'wins','name':'Wins'}],"
                + "'board':{'id':'wins','name':'Wins','label':'wins'},'rows':[{'rank':1,'name':'Ana','value':'12'}],"
                + "'you':{'rank':14,'value':'3','page':1}}"), "tick 10");
        screen = screen();
        assertTrue(drawn(screen, "#1") && drawn(screen, "Ana") && drawn(screen, "12") && drawn(screen, "#14"), screen.toString());
        // FIND asks for the board's id and the page of your rank, 1.
        assertTrue(Game.run(click("FIND")).contains(sent(22, "wins|1")));
    }

    @Test
    void withHubExtendLoadedNothingOfTheMenuIsRegistered() throws Exception {
        // A fresh copy of the client classes and the loader, in which HubExtend is one of the mods.
        List<URL> urls = new ArrayList<>();
        // Every class path entry becomes a URL for the new loader.
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(path).toURI().toURL());
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With the platform loader as parent, this loader defines its own copies of the game,
        // loader and mod classes, so their static state starts empty and apart from the tests'
        // own.
        try (URLClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Class<?> loader = fresh.loadClass("net.fabricmc.loader.api.FabricLoader");
            Class<?> mod = fresh.loadClass("net.fabricmc.loader.api.ModContainer");
            Object instance = loader.getMethod("getInstance").invoke(null);
            // Adds a ModContainer with id "hubextend", version "1.0.0" and an empty list to the
            // fresh FabricLoader.
            loader.getMethod("addMod", mod).invoke(instance, mod.getConstructor(String.class, String.class, List.class)
                    .newInstance("hubextend", "1.0.0", List.of()));
            // Output is caught only while the fresh copy registers.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            fresh.loadClass(MinigamesClient.class.getName()).getMethod("register").invoke(null);

            Object registry = fresh.loadClass("net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry").getMethod("playS2C").invoke(null);
            Object id = fresh.loadClass("net.minecraft.class_2960").getMethod("method_60655", String.class, String.class)
                    .invoke(null, "customminigames", "menu1");
            // Neither the payload type customminigames:menu1 nor a receiver for it was registered.
            assertNull(registry.getClass().getMethod("get", id.getClass()).invoke(registry, id));
            assertNull(fresh.loadClass("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking")
                    .getMethod("receiver", id.getClass()).invoke(null, id));
        } finally {
            // stdout comes back even when a check above fails.
            System.setOut(stdout);
        }
        // register() prints exactly this one line.
        assertEquals("[TownExtend] minigames menu: HubExtend is installed too, it handles the menu.",
                printed.toString(StandardCharsets.UTF_8).trim());
    }
}

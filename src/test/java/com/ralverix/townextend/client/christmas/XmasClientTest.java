/*
 * Drives the Christmas client end to end through the Game host. Each test feeds server payloads
 * built by s2c, ticks, then clicks, presses keys or reads the drawn screen and the [to server]
 * lines the client prints. The op number picks the screen or effect: 1 menu, 2 draft, 3 choice, 4
 * run HUD, 5 result, 41 shop, 42 and 43 Time Rift, 44 elves, 45 shake, 40 ult, 46 landing and 6
 * closes them. Replies come back as C2S ops 1 to 8 with a text. Client state carries over between
 * tests, so every test starts and ends with XmasClient.reset().
 */
package com.ralverix.townextend.client.christmas;

import static com.ralverix.townextend.Game.at;
import static com.ralverix.townextend.Game.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.Game;
import com.ralverix.townextend.client.xmasbattle.client.fx.FxEngine;
import com.ralverix.townextend.client.xmasbattle.client.fx.Shake;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Christmas client as the player meets it: XmasClient.register() runs as the host's client part,
 * the customchristmas server is stood in for by s2c lines, and what the client sends prints as
 * [to server].
 */
class XmasClientTest {
    /**
     * One menu payload that covers every tab the menu test clicks: a toast that must be drawn, the
     * player's stock, one store entry whose price 100 is the click target, and a ready sleigh with
     * the player as host, which must offer 'Start the sleigh'.
     */
    static final String MENU = "{\"open\":true,\"toast\":{\"text\":\"Gifts delivered!\",\"kind\":\"ok\"},"
            + "\"me\":{\"loaded\":true,\"reins\":3,\"snowflakes\":1200,\"green\":4},"
            + "\"values\":{\"giftsPerReins\":10,\"green\":5,\"blue\":20,\"gold\":50},\"features\":{\"defense\":true},"
            + "\"store\":[{\"id\":\"hat\",\"name\":\"Santa Hat\",\"icon\":\"star\",\"state\":\"buy\",\"price\":100}],"
            + "\"sleigh\":{\"ready\":true,\"max\":4,\"host\":\"Player\",\"isHost\":true,\"members\":[\"Player\"]}}";
    /**
     * Run HUD state shared by the HUD, key and reset tests: Santa's 750 of 1000 must be drawn as
     * '750 / 1,000', wave and type as 'Wave 3 · Blizzard', and the single item's id 'bell' is what
     * the items screen's Use button sends.
     */
    static final String HUD = "{\"on\":true,\"phase\":\"wave\",\"wave\":3,\"left\":12,\"santa\":{\"hp\":750,\"max\":1000},"
            + "\"type\":{\"id\":\"blizzard\",\"name\":\"Blizzard\"},\"champ\":{\"name\":\"Pikachu\",\"level\":7},"
            + "\"team\":[{\"player\":\"Ana\",\"name\":\"Eevee\",\"level\":6,\"hp\":0.5}],"
            + "\"items\":[{\"id\":\"bell\",\"name\":\"Jingle Bell\",\"description\":\"Stuns nearby foes\",\"count\":2}]}";

    @BeforeEach
    void clear() throws Exception {
        Game.boot();
        // Clears the client's state first, so a HUD, rift or show left by an earlier test does not
        // carry into this one.
        XmasClient.reset();
        // Up to four esc presses close whatever screen an earlier test left open, stopping as soon
        // as none is showing; the bound ends the loop even if esc never clears the screen.
        for (int i = 0; i < 4 && class_310.method_1551().field_1755 != null; i++) Game.run("esc");
        Game.run("tick");
    }

    /** No run HUD is left on for the next tests: it would take the keys C, G, H and R. */
    @AfterEach
    void leave() {
        XmasClient.reset();
    }

    /** The host line that delivers one customchristmas:menu1 payload. */
    static String s2c(int op, String json) {
        return Game.s2c("XmasPackets$S2C", op, json);
    }

    static String sent(int op, String text) {
        // Builds the exact line the host prints for a C2S packet, so tests match it with
        // contains() against the whole output; a close with no text prints as 'text=' with nothing
        // after it.
        return "[to server] C2S[op=" + op + ", text=" + text + "]";
    }

    static String screen() {
        // Compares the open screen by its simple class name rather than by instance, with 'none'
        // when no screen is showing.
        Object s = class_310.method_1551().field_1755;
        return s == null ? "none" : s.getClass().getSimpleName();
    }

    @Test
    void theMenuOpensItsTabsAndActionsSendAndClosingSendsEight() {
        Game.run(s2c(1, MENU), "tick");
        List<String> shown = Game.run("screen");
        assertTrue(shown.contains("[screen] XmasScreen") && drawn(shown, "Gifts delivered!"), shown.toString());

        // Each tab and action sends its own op: 1 names the tab, 2 hands in gifts of a colour, 3
        // buys a store id and 4 starts the sleigh.
        assertTrue(Game.run("click " + at("Elf")).contains(sent(1, "elf")));
        assertTrue(Game.run("click " + at("Hand in")).contains(sent(2, "deliver:green")));
        assertTrue(Game.run("click " + at("Store")).contains(sent(1, "store")));
        assertTrue(Game.run("click " + at("100")).contains(sent(3, "hat")));
        assertTrue(Game.run("click " + at("Sleigh")).contains(sent(1, "sleigh")));
        assertTrue(Game.run("click " + at("Start the sleigh")).contains(sent(4, "start")));
        // Closing the menu with esc reports op 8 with an empty text and leaves no screen open.
        assertTrue(Game.run("esc").contains(sent(8, "")));
        assertEquals("none", screen());
    }

    @Test
    void theDraftSendsPickRerollAndSkip() {
        // With two cards, 'Big Battery' is index 1, so picking it sends pick:1; canReroll and
        // canSkip are set because the test clicks both the Reroll and the No card buttons.
        String draft = "{\"seconds\":20,\"canReroll\":true,\"canSkip\":true,\"champ\":{\"name\":\"Pikachu\",\"level\":5},"
                + "\"cards\":[{\"kind\":\"damage\",\"name\":\"Sharp Claws\",\"lines\":[\"+10% damage\"]},"
                + "{\"kind\":\"energy\",\"name\":\"Big Battery\",\"lines\":[\"+1 energy\"]}]}";
        Game.run(s2c(2, draft), "tick");
        assertEquals("XmasDraftScreen", screen());
        // The reroll button is labelled with the rerolls left, and a reroll keeps the draft open,
        // since the pick that follows still finds its card.
        assertTrue(Game.run("click " + at("Reroll · 1 left")).contains(sent(5, "reroll")));
        assertTrue(Game.run("click " + at("Big Battery")).contains(sent(5, "pick:1")));
        assertEquals("none", screen());

        // The draft is sent again because the pick closed the screen.
        Game.run(s2c(2, draft), "tick");
        assertTrue(Game.run("click " + at("No card")).contains(sent(5, "skip")));
    }

    @Test
    void theChoiceSendsExtractOrContinue() {
        // The heading 'Wave 5 cleared' and the '40 snowflakes' line come from this payload;
        // substring(1) drops its opening brace so a "mine" field can be spliced in front of the
        // same fields.
        String choice = "{\"wave\":5,\"seconds\":15,\"sack\":{\"snowflakes\":40,\"fragments\":2},\"santa\":{\"hp\":800,\"max\":1000}}";
        Game.run(s2c(3, choice), "tick");
        List<String> shown = Game.run("screen");
        assertTrue(drawn(shown, "Wave 5 cleared") && drawn(shown, "40 snowflakes"), shown.toString());
        assertTrue(Game.run("click " + at("Extract with everything")).contains(sent(6, "extract")));
        // The vote is locked until the server's refresh, which keeps the screen and counts the vote.
        Game.run(s2c(3, "{\"mine\":\"extract\"," + choice.substring(1)), "tick");
        assertEquals("XmasChoiceScreen", screen());
        // The refreshed screen still offers the other option, so a second vote goes out as
        // continue.
        assertTrue(Game.run("click " + at("Continue and choose a card")).contains(sent(6, "continue")));
    }

    @Test
    void theResultScreenShowsTheRun() {
        // timeMs 600000 is ten minutes and must read '10:00', with size 2 shown as 'group of 2'.
        Game.run(s2c(5, "{\"outcome\":\"extracted\",\"wave\":10,\"timeMs\":600000,\"size\":2,"
                + "\"kept\":{\"snowflakes\":120,\"fragments\":3}}"), "tick");
        List<String> shown = Game.run("screen");
        assertTrue(shown.contains("[screen] XmasResultScreen"), shown.toString());
        assertTrue(drawn(shown, "Extracted!") && drawn(shown, "completed in 10:00 · group of 2") && drawn(shown, "120 snowflakes"),
                shown.toString());
    }

    @Test
    void theShopSendsReadyContractAttributesAndMoves() {
        // One attribute makes '+' and '-' unique click targets; the pool move's label joins name,
        // type and power as 'Flamethrower  fire 90', and picking it sends move:0 followed by the
        // move's id.
        Game.run(s2c(41, "{\"window\":true,\"seconds\":30,\"nextWave\":6,\"contractText\":\"Double or nothing\",\"points\":3,"
                + "\"max\":5,\"attrs\":[{\"id\":\"atk\",\"name\":\"Attack\",\"effect\":\"+5% damage\",\"level\":1}],\"kills\":10,"
                + "\"cost\":1,\"moves\":[\"Tackle\",\"Ember\",\"\",\"\"],\"pool\":[{\"id\":\"flamethrower\",\"name\":\"Flamethrower\","
                + "\"type\":\"fire\",\"power\":90}]}"), "tick");
        assertEquals("XmasShopScreen", screen());
        assertTrue(Game.run("click " + at("Ready")).contains(sent(7, "ready")));
        assertTrue(Game.run("click " + at("Sign risk contract")).contains(sent(7, "contract")));
        assertTrue(Game.run("click " + at("+")).contains(sent(7, "attr:atk+")));
        assertTrue(Game.run("click " + at("-")).contains(sent(7, "attr:atk-")));
        assertTrue(Game.run("click " + at("Flamethrower  fire 90")).contains(sent(7, "move:0flamethrower")));
    }

    @Test
    void opSixClosesAnyOfThem() {
        // Every screen tested here is closed by op 6; the single payload sets both open and
        // window, so the same JSON serves each op.
        for (int op : new int[] {1, 2, 3, 5, 41}) {
            Game.run(s2c(op, "{\"open\":true,\"window\":true}"), "tick");
            assertTrue(screen().startsWith("Xmas"), op + ": " + screen());
            // No tick follows op 6: the screen is already gone when it is checked.
            Game.run(s2c(6, "{}"));
            assertEquals("none", screen(), "op " + op);
        }
    }

    @Test
    void opFourTurnsTheRunHudOn() {
        // Before op 4 no Santa bar is drawn, so the text checked afterwards can only come from the
        // HUD payload.
        assertFalse(drawn(Game.run("hud"), "Snorlax Santa"));
        Game.run(s2c(4, HUD), "tick");
        List<String> hud = Game.run("hud");
        assertTrue(drawn(hud, "Snorlax Santa") && drawn(hud, "750 / 1,000"), hud.toString());
        assertTrue(drawn(hud, "Wave 3 · Blizzard") && drawn(hud, "12 left"), hud.toString());
        assertTrue(drawn(hud, "Pikachu") && drawn(hud, "Ana") && drawn(hud, "[G] use an item"), hud.toString());
    }

    @Test
    void whileTheHudIsOnGOpensTheItemsAndHRAndCSendTheirTexts() {
        // With no HUD on, H sends nothing, so the item keys only act while the run HUD is shown.
        assertTrue(Game.run("key h").stream().noneMatch(l -> l.startsWith("[to server]")));
        Game.run(s2c(4, HUD), "tick");
        Game.run("key g");
        List<String> shown = Game.run("screen");
        assertTrue(shown.contains("[screen] XmasItemsScreen") && drawn(shown, "Jingle Bell"), shown.toString());
        // Use sends the item's id with op 7, the same op that the H, R and C keys use for potion,
        // mega and ult.
        assertTrue(Game.run("click " + at("Use")).contains(sent(7, "bell")));
        Game.run("esc");
        assertTrue(Game.run("key h").contains(sent(7, "potion")));
        assertTrue(Game.run("key r").contains(sent(7, "mega")));
        assertTrue(Game.run("key c").contains(sent(7, "ult")));
    }

    @Test
    void theTimeRiftSaysHelloPlaysTheChartReportsOnceAndTheResultClosesIt() {
        // The ship follows the mouse: at the screen's centre it flies at (0, -0.34), where the chart
        // puts a golden ring and then a shard.
        Game.run("click 240 135");
        // The chart lists notes as tick,kind,x,y, with x and y in hundredths, so -34 is the ship's
        // -0.34; a ring comes at tick 40 and a shard at tick 70, par is 30, and the Gold rank
        // needs 30.
        List<String> out = Game.run(s2c(42, "{\"chart\":\"40,g,0,-34;70,s,0,-34;\",\"seconds\":5,\"par\":30,"
                + "\"ranks\":[{\"name\":\"Gold\",\"min\":30,\"boost\":20}]}"), "tick");
        // The rift greets the server with rift:hello in the same output that opens RiftScreen.
        assertTrue(out.contains(sent(7, "rift:hello")) && screen().equals("RiftScreen"), out.toString());

        // 240 ticks, twelve seconds at Minecraft's 20 a second, outlast the 5-second run, and
        // exactly one report is sent; its first field is 30: the ring's 20 plus the shard's 10,
        // both at multiplier 1.
        out = Game.run("tick 240");
        assertEquals(List.of(sent(7, "rift:30,1,1,0,2,0")), out.stream().filter(l -> l.startsWith("[to server]")).toList());
        // The result payload (op 43) sends nothing back and shows the rank and its boost as '+20%
        // damage'; the screen is gone after the 40 ticks that follow.
        out = Game.run(s2c(43, "{\"rank\":\"Gold\",\"boost\":20,\"close\":2}"), "tick");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[to server]")), out.toString());
        List<String> shown = Game.run("screen");
        assertTrue(drawn(shown, "Gold") && drawn(shown, "+20% damage"), shown.toString());
        Game.run("tick 40");
        assertEquals("none", screen());
    }

    @Test
    void elvesAppearAndVanishAfterTheirTimeout() throws Exception {
        class_746 me = class_310.method_1551().field_1724;
        // The elf stands at the player's own position, so its lantern's light block is found 1.1
        // above the player's feet.
        String elf = "{\"l\":[{\"i\":1,\"m\":\"elf\",\"x\":" + me.method_23317() + ",\"y\":" + me.method_23318() + ",\"z\":"
                + me.method_23321() + ",\"lm\":1,\"n\":\"Jingle\",\"d\":\"Hello!\"}]}";
        class_2338 lamp = class_2338.method_49637(me.method_23317(), me.method_23318() + 1.1, me.method_23321());
        class_638 level = class_310.method_1551().field_1687;
        Game.run(s2c(44, elf), "tick");
        assertTrue(level.method_8320(lamp).method_27852(class_2246.field_31037), "the elf's lantern lights her spot");

        // The timeout runs on wall-clock time: 6.1 real seconds pass, and then a single tick
        // removes the elf and its light.
        Thread.sleep(6100);
        Game.run("tick");
        assertTrue(level.method_8320(lamp).method_26215(), "six seconds without news: the elf and her light are gone");
    }

    @Test
    void opFortyFiveShakesTheCameraNearItsSource() {
        net.minecraft.class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
        // The source is the camera's own position with only x filled in by format, so the two
        // sends differ only in their distance along x.
        String shake = "{\"x\":%s,\"y\":" + cam.field_1351 + ",\"z\":" + cam.field_1350 + ",\"r\":60}";
        // Shake acts without a tick and is read at once through Shake.offsets.
        Game.run(s2c(45, String.format(shake, cam.field_1352 + 100)));
        assertNull(Shake.offsets(0f), "100 blocks away, past the 60-block radius");
        Game.run(s2c(45, String.format(shake, cam.field_1352)));
        assertNotNull(Shake.offsets(0f));
    }

    @Test
    void opFortyPlaysTheUltShowUntilItsEnd() {
        // A caster's show runs as cast 900000 + (id & 0xFFFF).
        String ult = "{\"kind\":\"storm\",\"element\":\"electric\",\"id\":7,\"seconds\":2,\"radius\":6,\"x\":0,\"y\":64,\"z\":0}";
        Game.run(s2c(40, ult), "tick");
        // id 7 gives cast 900007; the end stage with the same id clears that cast's effects
        // without a tick.
        assertFalse(FxEngine.ofCast(900007).isEmpty());
        Game.run(s2c(40, "{\"stage\":\"end\",\"id\":7}"));
        assertTrue(FxEngine.ofCast(900007).isEmpty());
    }

    @Test
    void opFortySixPlaysTheLandingAndEnds() throws Exception {
        class_746 me = class_310.method_1551().field_1724;
        class_2338 light = class_2338.method_49637(me.method_23317(), me.method_23318() + 2.2, me.method_23321());
        class_638 level = class_310.method_1551().field_1687;
        // op 46 takes the camera as soon as it arrives, before any tick.
        Game.run(s2c(46, "{\"dur\":4,\"title\":\"Defend Snorlax Santa\"}"));
        assertNotNull(XmasLanding.view(), "the show takes the camera");
        // The landing runs on wall-clock time: 0.3 seconds in, a tick shows the beam's light 2.2
        // above the player, and after 4 more seconds, past dur 4, the show ends and removes it.
        Thread.sleep(300);
        Game.run("tick");
        assertTrue(level.method_8320(light).method_27852(class_2246.field_31037), "the beam lights the landing spot");

        Thread.sleep(4000);
        Game.run("tick");
        assertNull(XmasLanding.view(), "the camera is the player's again");
        assertTrue(level.method_8320(light).method_26215());
    }

    @Test
    void disconnectingOrLosingTheWorldResetsAllOfIt() {
        class_310 mc = class_310.method_1551();
        Game.run(s2c(4, HUD), s2c(1, MENU), "tick");
        // A DISCONNECT event must close the menu and switch off the HUD.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), mc);
        Game.run("tick");
        assertEquals("none", screen());
        assertFalse(drawn(Game.run("hud"), "Snorlax Santa"));

        Game.run(s2c(4, HUD), s2c(3, "{\"wave\":5}"), "tick");
        class_638 level = mc.field_1687;
        // A tick with no world must reset as well; the world is put back right after, so later
        // tests still have one.
        mc.field_1687 = null;
        Game.run("tick");
        mc.field_1687 = level;
        assertEquals("none", screen());
        assertFalse(drawn(Game.run("hud"), "Snorlax Santa"));
    }
}

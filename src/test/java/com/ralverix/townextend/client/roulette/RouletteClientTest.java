package com.ralverix.townextend.client.roulette;

import static com.ralverix.townextend.Game.drawn;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.Game;
import java.util.List;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The roulette as the player meets it: RouletteClient.register() runs as the host's client part, the
 * customtutorialtown server is stood in for by s2c lines, and what the client sends prints as
 * [to server].
 */
class RouletteClientTest {
    static final String SLICES = "'slices':[{'pct':60,'name':'Apple','item':'minecraft:apple','count':3},"
            + "{'pct':39.5,'name':'Rare Candy','item':'minecraft:diamond'},"
            + "{'leg':true,'pct':0.5,'name':'Mewtwo','species':'mewtwo','level':70}]";

    /** A roulette payload from the server: op and its JSON (single quotes for double). */
    static String s2c(int op, String json) {
        return Game.s2c("RoulettePackets$S2C", op, json.replace('\'', '"'));
    }

    static String state(String status, String more) {
        return s2c(1, "{'open':true,'status':'" + status + "','spin':1,'spins':3,'chance':0.5," + more + SLICES + "}");
    }

    @BeforeEach
    void closeScreens() throws Exception {
        Game.boot();
        Game.run("tick 200");
        for (int i = 0; i < 4 && class_310.method_1551().field_1755 != null; i++) Game.run("esc");
    }

    /** The "x y" centre of the last place the open screen drew this text. */
    static String at(String text) {
        String found = null;
        for (String l : Game.run("screen")) {
            int i = l.lastIndexOf(" @");
            if (i > 0 && l.substring(0, i).trim().equals(text)) found = l.substring(i + 2).replace(',', ' ');
        }
        if (found == null) throw new AssertionError(text + " is not on screen");
        return found;
    }

    @Test
    void theWheelOpensSpinsLandsOnItsSliceAsksAgainAfterTheCooldownAndCloses() {
        Game.run(state("ready", ""), "tick");
        List<String> screen = Game.run("screen");
        assertTrue(screen.contains("[screen] RouletteScreen"), screen.toString());
        assertTrue(drawn(screen, "1/3") && drawn(screen, "0.5%") && drawn(screen, "1 free spin today"), screen.toString());
        // Pointing at the legendary's wedge (just left of 12 o'clock) shows its card and chance.
        Game.run("click 235 95");
        screen = Game.run("screen");
        assertTrue(drawn(screen, "Mewtwo") && drawn(screen, "LEGENDARY") && drawn(screen, "Lv. 70"), screen.toString());

        List<String> out = Game.run("click " + at("SPIN"));
        assertTrue(out.contains("[to server] C2S[op=2, text=]"), out.toString());
        Game.run(s2c(2, "{'slice':2,'legendary':true,'name':'Mewtwo','state':{'status':'done','won':'Mewtwo'," + SLICES + "}}"),
                "tick 130");
        screen = Game.run("screen");
        assertTrue(drawn(screen, "LEGENDARY!") && drawn(screen, "Mewtwo") && drawn(screen, "The roulette is complete."),
                screen.toString());
        // Dismissed by a click just under the needle: the wedge there is the one won.
        Game.run("click 240 91");
        screen = Game.run("screen");
        assertTrue(drawn(screen, "COMPLETE") && drawn(screen, "You won Mewtwo"), screen.toString());
        assertTrue(drawn(screen, "Mewtwo") && drawn(screen, "0.5%"), screen.toString());

        Game.run(state("cooldown", "'next':2,"));
        screen = Game.run("screen");
        assertTrue(drawn(screen, "NEXT SPIN") && screen.stream().anyMatch(l -> l.startsWith("  in 00:00:0")), screen.toString());
        out = Game.run("tick 41");
        assertTrue(out.contains("[to server] C2S[op=1, text=]"), out.toString());

        out = Game.run("esc");
        assertTrue(out.contains("[to server] C2S[op=3, text=]") && class_310.method_1551().field_1755 == null, out.toString());
        Game.run(state("ready", ""), s2c(3, "{}"));
        assertTrue(class_310.method_1551().field_1755 == null);
    }
}

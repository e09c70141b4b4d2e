/*
 * Pins down the roulette's client-side rules. RouletteClient.parse gives an empty object for
 * malformed text, a JSON array or null. RouletteScreen.pct shows whole percents for larger shares,
 * one decimal for small ones and 0% for negatives. The C2S codec cuts text to 64 characters and
 * writes null as empty, and an S2C payload with a 70000-character value comes back as "{}".
 */
package com.ralverix.townextend.client.roulette;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralverix.townextend.packets.roulette.RoulettePackets;
import net.minecraft.class_9129;
import org.junit.jupiter.api.Test;

/** The rules the roulette rests on: what a payload parses to, how chances read, what the client sends. */
class RouletteRulesTest {
    @Test
    void anythingButAJsonObjectParsesAsAnEmptyState() {
        assertEquals("{}", RouletteClient.parse("not json {").toString());
        assertEquals("{}", RouletteClient.parse("[1,2]").toString());
        assertEquals("{}", RouletteClient.parse(null).toString());
        // A real object parses through with its keys, so the fallback only covers input that is
        // not a JSON object.
        assertEquals("ready", RouletteClient.parse("{\"status\":\"ready\"}").get("status").getAsString());
    }

    @Test
    void chancesShowWholePercentsAndOneDecimalForSmallShares() {
        assertEquals("60%", RouletteScreen.pct(60f));
        assertEquals("25%", RouletteScreen.pct(25.02f));
        assertEquals("12%", RouletteScreen.pct(12.4f));
        assertEquals("0.5%", RouletteScreen.pct(0.5f));
        // 0.08 rounds to one decimal, giving 0.1 rather than a whole 0, and a negative share is
        // clamped to 0%.
        assertEquals("0.1%", RouletteScreen.pct(0.08f));
        assertEquals("0%", RouletteScreen.pct(-3f));
    }

    @Test
    void theClientsTextIsCutToSixtyFourCharactersAndOversizedJsonBecomesEmpty() {
        class_9129 buf = new class_9129();
        RoulettePackets.C2S.CODEC.encode(buf, new RoulettePackets.C2S(2, "x".repeat(100)));
        RoulettePackets.C2S.CODEC.encode(buf, new RoulettePackets.C2S(3, null));
        assertEquals(new RoulettePackets.C2S(2, "x".repeat(64)), RoulettePackets.C2S.CODEC.decode(buf));
        assertEquals(new RoulettePackets.C2S(3, ""), RoulettePackets.C2S.CODEC.decode(buf));

        // The 70000-character value makes the server payload oversized, and the decoded packet
        // keeps its op 1 but carries "{}" instead of the text.
        RoulettePackets.S2C.CODEC.encode(buf, new RoulettePackets.S2C(1, "{\"a\":\"" + "x".repeat(70000) + "\"}"));
        assertEquals(new RoulettePackets.S2C(1, "{}"), RoulettePackets.S2C.CODEC.decode(buf));
    }
}

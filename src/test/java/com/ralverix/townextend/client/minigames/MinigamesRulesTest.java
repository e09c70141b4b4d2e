/*
 * Checks, without a running game, two rules of the minigames menu. MinigamesClient's helpers turn
 * a bad payload into an empty object, and they read wrong-typed, null or absent keys as zero,
 * false, empty text or no objects. MinigamesInputPacket's codec cuts the text to 256 characters
 * and writes null as empty.
 */
package com.ralverix.townextend.client.minigames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.ralverix.townextend.packets.minigames.MinigamesInputPacket;
import net.minecraft.class_9129;
import org.junit.jupiter.api.Test;

/** The rules the menu rests on: what a payload parses to and what the client's input carries. */
class MinigamesRulesTest {
    @Test
    void aBadPayloadIsAnEmptyStateAndMissingOrWrongValuesReadAsDefaults() {
        assertEquals(0, MinigamesClient.parse("{oops").size());
        assertEquals(0, MinigamesClient.parse("\"text\"").size());
        // Every key here holds the wrong kind of value, and "tab" is absent altogether, so each
        // read falls back to its default.
        JsonObject o = MinigamesClient.parse("{\"coins\":\"lots\",\"pct\":null,\"open\":\"yes\",\"modes\":{}}");
        assertEquals(0, MinigamesClient.lng(o, "coins"));
        assertEquals(0, MinigamesClient.num(o, "pct"));
        assertFalse(MinigamesClient.bool(o, "open"));
        assertEquals("", MinigamesClient.str(o, "tab"));
        assertEquals(0, MinigamesClient.objects(o, "modes").size());
    }

    @Test
    void theInputTextIsCutTo256CharactersAndNullIsSentEmpty() {
        class_9129 buf = new class_9129();
        // Both packets go into one buffer, so the decode calls below return them in the order they
        // were encoded.
        MinigamesInputPacket.CODEC.encode(buf, new MinigamesInputPacket(7, "x".repeat(300)));
        MinigamesInputPacket.CODEC.encode(buf, new MinigamesInputPacket(2, null));
        assertEquals(new MinigamesInputPacket(7, "x".repeat(256)), MinigamesInputPacket.CODEC.decode(buf));
        assertEquals(new MinigamesInputPacket(2, ""), MinigamesInputPacket.CODEC.decode(buf));
    }
}

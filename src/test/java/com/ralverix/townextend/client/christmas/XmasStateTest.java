/*
 * Pins the JSON readers used on every server payload: XmasClient.parse turns any text that is not
 * a JSON object into an empty object, and the XmasUi getters return "", 0, false or an empty
 * container when a field is missing, null or of another type. It also pins the clock and number
 * formats the screens print.
 */
package com.ralverix.townextend.client.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

/** How the client reads the server's state: anything missing or malformed reads as empty. */
class XmasStateTest {
    @Test
    void aPayloadThatIsNotAnObjectReadsAsEmpty() {
        // An array, broken text and null all give an empty JsonObject instead of throwing.
        assertEquals(new JsonObject(), XmasClient.parse("[1,2]"));
        assertEquals(new JsonObject(), XmasClient.parse("{broken"));
        assertEquals(new JsonObject(), XmasClient.parse(null));
        assertEquals(3, XmasClient.parse("{\"wave\":3}").get("wave").getAsInt());
    }

    @Test
    void fieldsReadWithTheirDefaults() {
        JsonObject o = XmasClient.parse("{\"name\":\"Santa\",\"hp\":750,\"on\":true,\"off\":\"maybe\",\"n\":null,"
                + "\"team\":[1,2],\"champ\":{\"level\":7}}");
        assertEquals("Santa", XmasUi.str(o, "name"));
        assertEquals("", XmasUi.str(o, "n"));
        assertEquals(750, XmasUi.num(o, "hp"));
        // A string read as a number gives 0, and "maybe" read as a boolean gives false.
        assertEquals(0, XmasUi.num(o, "name"));
        assertTrue(XmasUi.bool(o, "on"));
        assertFalse(XmasUi.bool(o, "off"));
        assertFalse(XmasUi.bool(o, "missing"));
        assertEquals(2, XmasUi.arr(o, "team").size());
        assertEquals(0, XmasUi.arr(o, "champ").size());
        assertEquals(7, XmasUi.num(XmasUi.obj(o, "champ"), "level"));
        assertEquals(0, XmasUi.obj(o, "team").size());
    }

    @Test
    void timesAndNumbersReadAsTheScreensShowThem() {
        // clock keeps the two largest units: 90061 s is 1 day, 1 hour, 1 minute and 1 second,
        // shown as '1d 1h'; 3725 s gives '1h 2m', and negatives give '0s'.
        assertEquals("1d 1h", XmasUi.clock(90061));
        assertEquals("1h 2m", XmasUi.clock(3725));
        assertEquals("45s", XmasUi.clock(45));
        assertEquals("0s", XmasUi.clock(-5));
        assertEquals("1,200", XmasUi.number(1200));
    }
}

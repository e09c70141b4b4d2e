/*
 * Tests SpinsRoll's timeline against SpinTiming's constants by moving the clock with
 * class_156.skip, and checks SpinsRewardsList.pct's formatting. A roll started from machine data
 * and a result locks one reel at each stop time and reports "LOCKED n / 3" meanwhile. It holds the
 * third reel longer on a tension result and stays active until its popup time, when the status
 * turns into the rewards line.
 */
package com.ralverix.townextend.client.spins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.packets.spins.SpinDataPacket;
import com.ralverix.townextend.packets.spins.SpinResultPacket;
import com.ralverix.townextend.spins.SpinTiming;
import java.util.List;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_7923;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

/** The rules the spins screens rest on: the roll's timing and the reward chances as percentages. */
class SpinsRulesTest {
    /**
     * Only the item stack and name matter to these tests; the other entry fields are zero, 1 or
     * empty.
     */
    static SpinDataPacket.Entry entry(String name) {
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", name)));
        return new SpinDataPacket.Entry(stack, class_2561.method_43470(name), 0, 1f, 0, 0, List.of());
    }

    static final SpinDataPacket DATA = new SpinDataPacket(true, true, "anime", "Anime", 5,
            List.of(entry("apple"), entry("bread"), entry("carrot")));

    /** Moves the clock to ms after the roll started (the real clock only adds a few ms). */
    static long at(long startedAt, long ms) {
        // skip takes the gap between now and the target, so the clock lands on startedAt + ms.
        // Each check sits 30 ms from a boundary to stay on the intended side of it.
        class_156.skip(startedAt + ms - class_156.method_658());
        return ms;
    }

    @Test
    void theReelsLockOnSpinTimingsStopsAndTheRollEndsAtItsPopup() {
        SpinsRoll roll = new SpinsRoll();
        long start = class_156.method_658();
        // Grid cells 1, 4 and 7 hold 2, 0 and 1, so the reels show carrot, apple and bread in
        // DATA's order.
        roll.start(DATA, new SpinResultPacket(true, "", 4, false, new int[]{0, 2, 0, 0, 0, 0, 0, 1, 0}));
        assertEquals("LOCKED 0 / 3", roll.status());
        at(start, SpinTiming.STOP_1 - 30);
        assertEquals(0, roll.lockedCount());
        at(start, SpinTiming.STOP_1 + 30);
        assertEquals(1, roll.lockedCount());
        // The first reel to lock is slot 0, and it shows cell 1's reward.
        assertEquals("CARROT", roll.slot(0).name().toUpperCase());
        at(start, SpinTiming.STOP_3 + 30);
        assertEquals("LOCKED 3 / 3", roll.status());
        assertTrue(roll.active());
        // popupAt(false) is the end time for a roll without tension; 30 ms past it the roll is
        // over.
        at(start, SpinTiming.popupAt(false) + 30);
        assertFalse(roll.active());
        assertEquals("3 REWARDS ADDED TO YOUR INVENTORY", roll.status());
        assertEquals(List.of("carrot", "apple", "bread"),
                List.of(roll.slot(0).name(), roll.slot(1).name(), roll.slot(2).name()));
    }

    @Test
    void aTensionRollHoldsTheThirdReelAndEndsLater() {
        SpinsRoll roll = new SpinsRoll();
        long start = class_156.method_658();
        // The same kind of roll, but with tension set, so the third reel is held.
        roll.start(DATA, new SpinResultPacket(true, "", 4, true, new int[]{0, 0, 0, 0, 1, 0, 0, 2, 0}));
        at(start, SpinTiming.STOP_3 + 30);
        assertEquals(2, roll.lockedCount());
        // At STOP_3 the third reel is still running, and its tension value is positive.
        assertTrue(roll.tension(2) > 0);
        at(start, SpinTiming.STOP_3 + SpinTiming.TENSION_EXTRA + 30);
        assertEquals(3, roll.lockedCount());
        // A tension roll outlasts the normal popup time and only ends at popupAt(true).
        at(start, SpinTiming.popupAt(false) + 30);
        assertTrue(roll.active());
        at(start, SpinTiming.popupAt(true) + 30);
        assertFalse(roll.active());
    }

    @Test
    void chancesShowWholePercentsFromTenAndTwoDecimalsBelow() {
        // From ten percent up the share is a whole percent (12.4 gives 12%); below ten it keeps
        // two decimals (3.456 gives 3.46%).
        assertEquals("90%", SpinsRewardsList.pct(90f));
        assertEquals("12%", SpinsRewardsList.pct(12.4f));
        assertEquals("7.50%", SpinsRewardsList.pct(7.5f));
        assertEquals("3.46%", SpinsRewardsList.pct(3.456f));
        assertEquals("0.50%", SpinsRewardsList.pct(0.5f));
    }
}

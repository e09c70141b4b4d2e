package com.ralverix.townextend.client.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The Time Rift's scoring: combo tiers, a miss, the chart format and the par. */
class RiftRulesTest {
    @Test
    void theComboClimbsItsTiersAndAMissDropsOne() {
        assertEquals(List.of(1, 2, 2, 3, 3, 4), List.of(RiftRules.multiplier(4), RiftRules.multiplier(5), RiftRules.multiplier(11),
                RiftRules.multiplier(12), RiftRules.multiplier(21), RiftRules.multiplier(22)));
        assertEquals(List.of(0, 5, 12), List.of(RiftRules.afterMiss(11), RiftRules.afterMiss(15), RiftRules.afterMiss(30)));
        assertEquals(List.of(5, 5, 10, 0), List.of(RiftRules.toNext(0), RiftRules.toNext(7), RiftRules.toNext(12), RiftRules.toNext(22)));
    }

    @Test
    void theChartKeepsGoodNotesInTickOrder() {
        List<RiftRules.Note> notes = RiftRules.decode("90,g,60,-8;30,s,-120,15;10,x,0,0;5,s,300,0;bad;40,c,0,0");
        assertEquals(3, notes.size());
        assertEquals(30, notes.get(0).tick);
        assertEquals('s', notes.get(0).kind);
        assertEquals(-1.2f, notes.get(0).x);
        assertEquals(0.15f, notes.get(0).y);
        assertEquals('c', notes.get(1).kind);
        assertEquals("30,s,-120,15;40,c,0,0;90,g,60,-8;", RiftRules.encode(notes));
    }

    @Test
    void theParCatchesEveryShardAndRingInOneStreak() {
        StringBuilder chart = new StringBuilder();
        for (int i = 0; i < 5; i++) chart.append(i * 10).append(",s,0,0;");
        chart.append("60,g,0,0;70,h,0,0;");
        // Five shards at x1, then the ring at x2; a storm scores nothing.
        assertEquals(5 * 10 + 20 * 2, RiftRules.par(RiftRules.decode(chart.toString()), 8));
        // A core adds its bonus and its hits once.
        assertEquals(90 + 200 + 8 * 5, RiftRules.par(RiftRules.decode(chart + "80,c,0,0;90,c,0,0;"), 8));
    }
}

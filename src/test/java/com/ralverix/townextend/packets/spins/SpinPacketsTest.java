/*
 * Round-trips each spins packet through its codec and checks the decoded value. Records are
 * compared whole where equals covers them, and field by field otherwise. Items are built from the
 * registry by id and texts from literal strings. Stacks are compared through toString, which gives
 * count then id, as in 2 minecraft:diamond.
 */
package com.ralverix.townextend.packets.spins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import org.junit.jupiter.api.Test;

/** Every spins payload comes out of its codec as it went in. */
class SpinPacketsTest {
    /**
     * Encodes into a fresh buffer and decodes from the same one. Zero bytes left means decode read
     * exactly what encode wrote, so a field that is written but never read fails here.
     */
    static <T> T roundTrip(class_9139<class_9129, T> codec, T value) {
        class_9129 buf = new class_9129();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return back;
    }

    static class_1799 stack(String id, int count) {
        return new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(id)), count);
    }

    @Test
    void requestsCarryTheirMachineId() {
        assertEquals(new SpinsListRequestPacket(), roundTrip(SpinsListRequestPacket.CODEC, new SpinsListRequestPacket()));
        assertEquals(new SpinOpenRequestPacket("anime"), roundTrip(SpinOpenRequestPacket.CODEC, new SpinOpenRequestPacket("anime")));
        // A null machine id comes back as the empty string, so the decoded packet equals one built
        // with an empty id.
        assertEquals(new SpinOpenRequestPacket(""), roundTrip(SpinOpenRequestPacket.CODEC, new SpinOpenRequestPacket(null)));
        assertEquals(new SpinRollRequestPacket("eggs"), roundTrip(SpinRollRequestPacket.CODEC, new SpinRollRequestPacket("eggs")));
    }

    @Test
    void theListKeepsEachMachine() {
        SpinsListPacket back = roundTrip(SpinsListPacket.CODEC, new SpinsListPacket(true,
                List.of(new SpinsListPacket.Entry("anime", "§6Anime", stack("minecraft:diamond", 2), 12, 7))));
        assertEquals(true, back.open());
        SpinsListPacket.Entry e = back.spins().get(0);
        assertEquals(List.of("anime", "§6Anime", "2 minecraft:diamond", 12, 7),
                List.of(e.id(), e.title(), e.icon().toString(), e.rewards(), e.amount()));
    }

    @Test
    void theDataKeepsEachReward() {
        SpinDataPacket back = roundTrip(SpinDataPacket.CODEC, new SpinDataPacket(true, false, "anime", "Anime", 5, List.of(
                new SpinDataPacket.Entry(stack("minecraft:apple", 1), class_2561.method_43470("Apple"), 4, 2.5f, 10, 3,
                        List.of(class_2561.method_43470("Crunchy"))),
                new SpinDataPacket.Entry(null, null, 0, 1f, 0, 0, null))));
        assertEquals(List.of(true, false, "anime", "Anime", 5), List.of(back.open(), back.ok(), back.machineId(), back.title(), back.spins()));
        SpinDataPacket.Entry a = back.rewards().get(0);
        assertEquals(List.of("1 minecraft:apple", "Apple", 4, 2.5f, 10, 3, "Crunchy"), List.of(a.stack().toString(),
                a.name().getString(), a.rarity(), a.chance(), a.limit(), a.remaining(), a.lore().get(0).getString()));
        SpinDataPacket.Entry b = back.rewards().get(1);
        // The entry built with nulls decodes to an empty stack, an empty name and an empty lore
        // list.
        assertEquals(List.of(true, "", List.of()), List.of(b.stack().method_7960(), b.name().getString(), b.lore()));
    }

    @Test
    void theResultKeepsItsGrid() {
        SpinResultPacket back = roundTrip(SpinResultPacket.CODEC,
                new SpinResultPacket(false, "§cNo spins", 0, true, new int[]{3, 1, -1, 0, 2, 5, 4, 4, 7}));
        assertEquals(List.of(false, "§cNo spins", 0, true), List.of(back.ok(), back.message(), back.spins(), back.tension()));
        assertArrayEquals(new int[]{3, 1, -1, 0, 2, 5, 4, 4, 7}, back.grid());
    }
}

/*
 * Sends the machine catalogue from server to client: an open flag, a count, then that many
 * entries. Each entry holds an id, a title, an icon stack, a reward count and the player's spin
 * amount. write and read keep the same field order. write caps the list at 64, clamps negative
 * counts to zero and replaces a null icon. read clamps the count it receives and returns an
 * unmodifiable list.
 */
package com.ralverix.townextend.packets.spins;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * S2C: catálogo de máquinas.
 *
 * payload:
 *  boolean open        // true = el servidor pide abrir la pantalla
 *  List<Entry> spins   // id, título, icono, premios en el pool, spins del jugador
 */
public record SpinsListPacket(boolean open, List<Entry> spins) implements class_8710 {

    /** Una máquina del catálogo. */
    public record Entry(String id, String title, class_1799 icon, int rewards, int amount) {
    }

    public static final class_8710.class_9154<SpinsListPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("customspins", "spins_list"));

    /**
     * The writer trims to this cap and the reader clamps to it, so at most 64 machines travel in
     * one packet.
     */
    public static final int MAX_SPINS = 64;

    public static final class_9139<class_9129, SpinsListPacket> CODEC =
            class_9139.method_56437(SpinsListPacket::write, SpinsListPacket::read);

    private static void write(class_9129 buf, SpinsListPacket packet) {
        buf.method_52964(packet.open);
        List<Entry> es = packet.spins == null ? List.of() : packet.spins;
        // Any entry past MAX_SPINS is dropped, so the count matches what follows.
        if (es.size() > MAX_SPINS) {
            es = es.subList(0, MAX_SPINS);
        }
        buf.method_10804(es.size());
        for (Entry e : es) {
            // The id (64) and title (128) bounds match the lengths that read passes to
            // method_10800.
            buf.method_10788(SpinProgressPacket.cut(e.id(), 64), 64);
            buf.method_10788(SpinProgressPacket.cut(e.title(), 128), 128);
            class_1799.field_49268.encode(buf, e.icon() == null ? class_1799.field_8037 : e.icon());
            // A negative reward count or amount goes out as 0.
            buf.method_10804(Math.max(0, e.rewards()));
            buf.method_10804(Math.max(0, e.amount()));
        }
    }

    private static SpinsListPacket read(class_9129 buf) {
        boolean open = buf.readBoolean();
        // The count is clamped to 0..64. A negative varint means an empty catalogue, and a larger
        // one cannot extend the loop.
        int count = Math.max(0, Math.min(MAX_SPINS, buf.method_10816()));
        List<Entry> es = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String id = buf.method_10800(64);
            String title = buf.method_10800(128);
            class_1799 icon = class_1799.field_49268.decode(buf);
            int rewards = buf.method_10816();
            int amount = buf.method_10816();
            es.add(new Entry(id, title, icon, rewards, amount));
        }
        return new SpinsListPacket(open, List.copyOf(es));
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}

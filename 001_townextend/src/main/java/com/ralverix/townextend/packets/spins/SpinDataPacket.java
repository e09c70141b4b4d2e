/*
 * Carries one machine's reward pool and the player's spin balance from server to client. write and
 * read walk the fields in the same fixed order, and each entry nests its own counted lore list.
 * write clamps negative ints and the chance to zero, replaces null stacks and text with empty
 * values, and caps rewards at 256 and lore at 16 lines per entry. read applies the same caps to
 * the counts it receives and returns unmodifiable lists.
 */
package com.ralverix.townextend.packets.spins;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_8824;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * S2C: el pool de una máquina y el saldo del jugador.
 *
 * payload:
 *  boolean open        // true = abrir la pantalla si no hay una
 *  boolean ok          // false = la máquina no se puede usar
 *  String  machineId
 *  String  title
 *  int     spins       // saldo
 *  List<Entry> rewards // en orden: el grid del resultado indexa esta lista
 */
public record SpinDataPacket(
        boolean open,
        boolean ok,
        String machineId,
        String title,
        int spins,
        List<Entry> rewards
) implements class_8710 {

    /** Un premio del pool; chance es un peso (la UI muestra chance / suma). */
    public record Entry(
            class_1799 stack,
            class_2561 name,
            int rarity,
            float chance,
            int limit,
            int remaining,
            List<class_2561> lore
    ) {
    }

    /**
     * The "customspins:spin_data" id tells this payload apart from the others. Client and server
     * must register the same id.
     */
    public static final class_8710.class_9154<SpinDataPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("customspins", "spin_data"));

    /**
     * Both sides use these caps. The writer trims its lists to them, and the reader clamps the
     * count it receives, so decoding allocates and loops at most this many times.
     */
    public static final int MAX_REWARDS = 256;
    public static final int MAX_LORE = 16;

    public static final class_9139<class_9129, SpinDataPacket> CODEC =
            class_9139.method_56437(SpinDataPacket::write, SpinDataPacket::read);

    private static void write(class_9129 buf, SpinDataPacket packet) {
        buf.method_52964(packet.open);
        buf.method_52964(packet.ok);
        // The id goes through SpinProgressPacket.cut with the same bound, 64, that read passes to
        // method_10800 (title uses 128). The two sides therefore agree on the limit.
        buf.method_10788(SpinProgressPacket.cut(packet.machineId, 64), 64);
        buf.method_10788(SpinProgressPacket.cut(packet.title, 128), 128);
        // A negative balance is sent as 0. For example, -3 arrives as 0, which is why read does no
        // clamping of its own.
        buf.method_10804(Math.max(0, packet.spins));
        List<Entry> es = packet.rewards == null ? List.of() : packet.rewards;
        if (es.size() > MAX_REWARDS) {
            // The count written next is the size after trimming, so it always matches the number
            // of entries that follow.
            es = es.subList(0, MAX_REWARDS);
        }
        buf.method_10804(es.size());
        for (Entry e : es) {
            // A null stack or name is replaced so the codec always has a value to encode.
            class_1799.field_49268.encode(buf, e.stack() == null ? class_1799.field_8037 : e.stack());
            class_8824.field_48540.encode(buf, e.name() == null ? class_2561.method_43473() : e.name());
            buf.method_10804(Math.max(0, e.rarity()));
            // Chance is a weight that the UI divides by the sum. Clamping it to 0 keeps the sum
            // from shrinking through negative weights; for example, -1 becomes 0.
            buf.method_52941(Math.max(0f, e.chance()));
            buf.method_10804(Math.max(0, e.limit()));
            buf.method_10804(Math.max(0, e.remaining()));
            // Lore follows the same rules as rewards: null becomes an empty list, and the list is
            // trimmed to MAX_LORE before its count is written.
            List<class_2561> lore = e.lore() == null ? List.of() : e.lore();
            if (lore.size() > MAX_LORE) {
                lore = lore.subList(0, MAX_LORE);
            }
            buf.method_10804(lore.size());
            for (class_2561 line : lore) {
                class_8824.field_48540.encode(buf, line == null ? class_2561.method_43473() : line);
            }
        }
    }

    private static SpinDataPacket read(class_9129 buf) {
        boolean open = buf.readBoolean();
        boolean ok = buf.readBoolean();
        String machineId = buf.method_10800(64);
        String title = buf.method_10800(128);
        int spins = buf.method_10816();
        // The received count is clamped to 0..256. A varint that decodes as negative therefore
        // means no entries, and a larger value cannot grow the loop.
        int count = Math.max(0, Math.min(MAX_REWARDS, buf.method_10816()));
        List<Entry> es = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            class_1799 stack = class_1799.field_49268.decode(buf);
            class_2561 name = class_8824.field_48540.decode(buf);
            int rarity = buf.method_10816();
            float chance = buf.readFloat();
            int limit = buf.method_10816();
            int remaining = buf.method_10816();
            // The lore count is clamped the same way, to 0..16.
            int lines = Math.max(0, Math.min(MAX_LORE, buf.method_10816()));
            List<class_2561> lore = new ArrayList<>(lines);
            for (int j = 0; j < lines; j++) {
                lore.add(class_8824.field_48540.decode(buf));
            }
            es.add(new Entry(stack, name, rarity, chance, limit, remaining, List.copyOf(lore)));
        }
        // List.copyOf returns unmodifiable lists, so the decoded packet cannot be changed after it
        // is read.
        return new SpinDataPacket(open, ok, machineId, title, spins, List.copyOf(es));
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}

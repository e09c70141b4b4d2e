/*
 * Carries the spin progress panel from server to client: a flag, a default machine id, a total
 * open count, up to 16 tracks each with up to 32 tiers, and up to 10 recent wins. The hand-written
 * write and read methods form the CODEC. They must walk the fields, including the nested
 * count-prefixed lists, in exactly the same order. The accessors self, tiers, opens and every
 * resolve the default track by id and fall back to the first track, so the client can read one row
 * without searching.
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
 * S2C: progreso de spins — todas las tracks con sus tiers, y los últimos wins.
 *
 * payload:
 *  boolean ok          // false = no se puede abrir el panel
 *  String  machineId   // track por defecto
 *  int     totalOpens  // opens totales
 *  List<Track>
 *  List<Win>
 *
 * Cantidades (tracks, tiers, wins) y longitudes de strings se limitan
 * al escribir y al leer; los strings se truncan.
 */
public record SpinProgressPacket(
        boolean ok,
        String machineId,
        int totalOpens,
        List<Track> tracks,
        List<Win> wins
) implements class_8710 {

    /** Una fila del panel. */
    public record Track(
            String machineId,
            String title,
            int opens,
            int every,
            List<Tier> tiers
    ) {
        /** Los spins del último tier, 0 si no hay tiers. */
        public int last() {
            // Null and empty tier lists both give 0, so callers need no null check. Otherwise,
            // tiers with 5, 10 and 25 spins give 25.
            if (tiers == null || tiers.isEmpty()) {
                return 0;
            }
            return tiers.get(tiers.size() - 1).spins();
        }
    }

    /** Un tier de la track. */
    public record Tier(int spins, String rewardId, class_2561 name, class_1799 icon, int rarity) {
    }

    /** Un win global. */
    public record Win(
            String player,
            String machineId,
            String machineTitle,
            String rewardId,
            class_2561 name,
            class_1799 icon,
            int rarity,
            long time,
            float chance,
            int today
    ) {
    }

    public static final class_8710.class_9154<SpinProgressPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("customspins", "spin_progress"));

    public static final int MAX_TRACKS = 16;
    public static final int MAX_TIERS = 32;
    public static final int MAX_WINS = 10;
    public static final int MAX_NAME_CHARS = 96;

    /**
     * Builds the ok=false packet with no tracks or wins. A null id becomes an empty string.
     */
    public static SpinProgressPacket empty(String machineId) {
        return new SpinProgressPacket(false,
                machineId == null ? "" : machineId, 0, List.of(), List.of());
    }

    /** La track de machineId, o la primera si no existe. */
    public Track self() {
        // Falls back to tracks.get(0) when machineId matches no track, and returns null only when
        // there are no tracks at all. The tiers, opens and every accessors turn that null into an
        // empty list or 0.
        Track t = track(machineId);
        return t != null ? t : (tracks == null || tracks.isEmpty() ? null : tracks.get(0));
    }

    public List<Tier> tiers() {
        Track t = self();
        return t == null || t.tiers() == null ? List.of() : t.tiers();
    }

    public int opens() {
        Track t = self();
        return t == null ? 0 : t.opens();
    }

    public int every() {
        Track t = self();
        return t == null ? 0 : t.every();
    }

    public Track track(String id) {
        if (tracks == null || id == null) {
            return null;
        }
        for (Track t : tracks) {
            // Matching ignores case, so the id "Gold" finds a track stored as "gold". When ids
            // differ only by case, the first match in list order wins.
            if (t.machineId().equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Used by the writer: null becomes "" and longer strings keep their first max chars, e.g.
     * cut("abcdef", 4) gives "abcd". Each call passes the same cap as the string write that
     * follows it.
     */
    static String cut(String value, int max) {
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max);
    }

    public static final class_9139<class_9129, SpinProgressPacket> CODEC =
            class_9139.method_56437(SpinProgressPacket::write, SpinProgressPacket::read);

    private static void write(class_9129 buf, SpinProgressPacket packet) {
        buf.method_52964(packet.ok);
        buf.method_10788(cut(packet.machineId, 64), 64);
        // Negative values are clamped to 0 before writing, so -3 is sent as 0. The reader does not
        // clamp this value.
        buf.method_10804(Math.max(0, packet.totalOpens));

        List<Track> tks = packet.tracks == null ? List.of() : packet.tracks;
        // Truncating to MAX_TRACKS here matches the clamp in read. The count written then equals
        // the number of entries that follow, which keeps the reader aligned. With 20 tracks, only
        // the first 16 are sent.
        if (tks.size() > MAX_TRACKS) {
            tks = tks.subList(0, MAX_TRACKS);
        }
        buf.method_10804(tks.size());
        for (Track t : tks) {
            buf.method_10788(cut(t.machineId(), 64), 64);
            buf.method_10788(cut(t.title(), 128), 128);
            buf.method_10804(Math.max(0, t.opens()));
            buf.method_10804(Math.max(0, t.every()));
            List<Tier> tiers = t.tiers() == null ? List.of() : t.tiers();
            if (tiers.size() > MAX_TIERS) {
                tiers = tiers.subList(0, MAX_TIERS);
            }
            buf.method_10804(tiers.size());
            for (Tier ti : tiers) {
                buf.method_10804(Math.max(0, ti.spins()));
                buf.method_10788(cut(ti.rewardId(), 64), 64);
                // Null names and icons are replaced with fixed default values, so a null never
                // reaches the encoders.
                class_8824.field_48540.encode(buf, ti.name() == null ? class_2561.method_43473() : ti.name());
                class_1799.field_49268.encode(buf, ti.icon() == null ? class_1799.field_8037 : ti.icon());
                buf.method_10804(Math.max(0, ti.rarity()));
            }
        }

        List<Win> ws = packet.wins == null ? List.of() : packet.wins;
        if (ws.size() > MAX_WINS) {
            ws = ws.subList(0, MAX_WINS);
        }
        buf.method_10804(ws.size());
        for (Win w : ws) {
            // Player names are capped at 16 chars, ids at 64 and titles at 128. read uses the same
            // cap for each field.
            buf.method_10788(cut(w.player(), 16), 16);
            buf.method_10788(cut(w.machineId(), 64), 64);
            buf.method_10788(cut(w.machineTitle(), 128), 128);
            buf.method_10788(cut(w.rewardId(), 64), 64);
            class_8824.field_48540.encode(buf, w.name() == null ? class_2561.method_43473() : w.name());
            class_1799.field_49268.encode(buf, w.icon() == null ? class_1799.field_8037 : w.icon());
            buf.method_10804(Math.max(0, w.rarity()));
            buf.method_52974(w.time());
            // Chance is clamped to at least 0, so -0.5 is sent as 0. The time is sent unchanged.
            buf.method_52941(Math.max(0f, w.chance()));
            buf.method_10804(Math.max(0, w.today()));
        }
    }

    private static SpinProgressPacket read(class_9129 buf) {
        // Fields are read in the order write produced them. Reordering one side without the other
        // shifts every later field.
        boolean ok = buf.readBoolean();
        String machineId = buf.method_10800(64);
        int totalOpens = buf.method_10816();

        // Counts from the wire are clamped into 0..MAX before the lists are sized, so a huge count
        // cannot make the loops allocate or run past the caps.
        int trackCount = Math.max(0, Math.min(MAX_TRACKS, buf.method_10816()));
        List<Track> tks = new ArrayList<>(trackCount);
        for (int i = 0; i < trackCount; i++) {
            String tmid = buf.method_10800(64);
            String title = buf.method_10800(128);
            int topens = buf.method_10816();
            int every = buf.method_10816();
            int tierCount = Math.max(0, Math.min(MAX_TIERS, buf.method_10816()));
            List<Tier> tiers = new ArrayList<>(tierCount);
            for (int j = 0; j < tierCount; j++) {
                int spins = buf.method_10816();
                String rewardId = buf.method_10800(64);
                class_2561 name = class_8824.field_48540.decode(buf);
                class_1799 icon = class_1799.field_49268.decode(buf);
                int rarity = buf.method_10816();
                tiers.add(new Tier(spins, rewardId, name, icon, rarity));
            }
            // List.copyOf gives unmodifiable lists, so the decoded packet's tiers, tracks and wins
            // cannot be altered by code that receives it.
            tks.add(new Track(tmid, title, topens, every, List.copyOf(tiers)));
        }

        int winCount = Math.max(0, Math.min(MAX_WINS, buf.method_10816()));
        List<Win> ws = new ArrayList<>(winCount);
        for (int i = 0; i < winCount; i++) {
            String player = buf.method_10800(16);
            String wm = buf.method_10800(64);
            String wtitle = buf.method_10800(128);
            String rewardId = buf.method_10800(64);
            class_2561 name = class_8824.field_48540.decode(buf);
            class_1799 icon = class_1799.field_49268.decode(buf);
            int rarity = buf.method_10816();
            long time = buf.readLong();
            float chance = buf.readFloat();
            int today = buf.method_10816();
            ws.add(new Win(player, wm, wtitle, rewardId, name, icon, rarity, time, chance, today));
        }
        return new SpinProgressPacket(ok, machineId, totalOpens, List.copyOf(tks), List.copyOf(ws));
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}

package com.ralverix.townextend.client.christmas;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The Time Rift scoring rules and chart format. The chart is encoded as plain text like
 * {@code 52,s,-120,15;104,g,60,-8;} — tick, note kind, x and y in hundredths, ';'-ended.
 */
@Environment(EnvType.CLIENT)
public final class RiftRules {
    /** Note kinds: shards are caught, gates are dived, hazards are dodged, the core is hit. */
    public static final char SHARD = 's', RING = 'g', HAZARD = 'h', CORE = 'c';

    public static final int SHARD_POINTS = 10;
    public static final int RING_POINTS = 20;
    public static final int CORE_HIT_POINTS = 5;
    public static final int CORE_BONUS = 200;
    public static final int HAZARD_PENALTY = 30;

    /**
     * How many ticks a note takes to travel in. Nothing in this class reads it.
     */
    public static final int TRAVEL_TICKS = 52;

    /**
     * The cap counts kept notes only. Malformed parts don't use it up, and every part after the
     * 600th kept note is ignored.
     */
    private static final int MAX_NOTES = 600;

    private RiftRules() {}

    /** Score multiplier for the combo level: x1 / x2 (5+) / x3 (12+) / x4 (22+). */
    public static int multiplier(int combo) {
        // These tier thresholds (5, 12, 22) must match afterMiss and toNext. For example, combo 12
        // gives x3 and combo 11 gives x2.
        return combo >= 22 ? 4 : combo >= 12 ? 3 : combo >= 5 ? 2 : 1;
    }

    /** The combo left after a missed note: the top tiers drop one tier, the rest reset. */
    public static int afterMiss(int combo) {
        // For example, a miss at combo 30 leaves 12 (still x3), a miss at 15 leaves 5 (x2), and a
        // miss at 11 leaves 0.
        return combo >= 22 ? 12 : combo >= 12 ? 5 : 0;
    }

    /** Catches needed to reach the next combo tier (0 at the top tier). */
    public static int toNext(int combo) {
        // For example, combo 7 needs 5 more catches to reach 12.
        return combo >= 22 ? 0 : combo >= 12 ? 22 - combo : combo >= 5 ? 12 - combo : 5 - combo;
    }

    /** One charted note. */
    @Environment(EnvType.CLIENT)
    public static final class Note {
        public final int tick;
        public final char kind;
        public final float x, y;

        public Note(int tick, char kind, float x, float y) {
            this.tick = tick;
            this.kind = kind;
            // Rounding here matches encode, so a note survives encode then decode unchanged. For
            // example, 0.127 is stored as 0.13.
            this.x = Math.round(x * 100) / 100f;    // the wire carries hundredths
            this.y = Math.round(y * 100) / 100f;
        }
    }

    /** Encodes a chart in the wire format. */
    public static String encode(List<Note> notes) {
        StringBuilder b = new StringBuilder();
        for (Note n : notes)
            b.append(n.tick).append(',').append(n.kind).append(',')
                    .append(Math.round(n.x * 100)).append(',')
                    .append(Math.round(n.y * 100)).append(';');
        return b.toString();
    }

    /** Decodes a wire chart, dropping anything malformed, out of range, or over the cap. */
    public static List<Note> decode(String chart) {
        List<Note> notes = new ArrayList<>();
        if (chart == null) return notes;
        // split drops trailing empty strings, so the closing ';' adds no part. An empty chart
        // yields one empty part, which the field-count check rejects.
        for (String part : chart.split(";")) {
            if (notes.size() >= MAX_NOTES) break;
            String[] f = part.split(",");
            if (f.length != 4 || f[1].length() != 1) continue;
            try {
                char kind = f[1].charAt(0);
                if (kind != SHARD && kind != RING && kind != HAZARD && kind != CORE) continue;
                int tick = Integer.parseInt(f[0].trim());
                // For example, the field "-120" becomes x = -1.2.
                float x = Integer.parseInt(f[2].trim()) / 100f;
                float y = Integer.parseInt(f[3].trim()) / 100f;
                // Loose bounds on tick and position.
                if (tick < 0 || tick > 12000 || Math.abs(x) > 2f || Math.abs(y) > 2f) continue;
                notes.add(new Note(tick, kind, x, y));
            } catch (NumberFormatException ignored) {}
        }
        // List.sort is stable, so notes on the same tick keep their wire order. The par depends on
        // that order.
        notes.sort((a, b) -> Integer.compare(a.tick, b.tick));
        return notes;
    }

    /**
     * The par: catching every shard and gate in chart order in one streak as the combo climbs
     * its tiers, plus the core bonus and core hits when the chart has a core.
     */
    public static int par(List<Note> notes, int coreHits) {
        int score = 0, combo = 0;
        boolean core = false;
        for (Note n : notes) {
            if (n.kind == SHARD || n.kind == RING) {
                // The multiplier uses the combo before this catch, so the 6th catch (combo 5) is
                // the first one worth x2.
                score += (n.kind == SHARD ? SHARD_POINTS : RING_POINTS) * multiplier(combo);
                combo++;
            } else if (n.kind == CORE) {
                core = true;
            }
        }
        // Several core notes still earn one bonus. Negative core hits count as zero.
        return score + (core ? CORE_BONUS + Math.max(0, coreHits) * CORE_HIT_POINTS : 0);
    }

    /**
     * Every shard and gate caught in one streak, shards counted first, plus the core bonus and
     * core hits when the chart has a core.
     */
    public static int bound(List<Note> notes, int coreHits) {
        int shards = 0, rings = 0;
        boolean core = false;
        for (Note n : notes) {
            if (n.kind == SHARD) shards++;
            else if (n.kind == RING) rings++;
            else if (n.kind == CORE) core = true;
        }
        int score = 0;
        // Putting shards first gives the cheaper notes the lower multipliers, so this is never
        // below par. For example, 5 shards and 1 gate score 90 here, but 80 with the gate first.
        for (int k = 0; k < shards + rings; k++)
            score += (k < shards ? SHARD_POINTS : RING_POINTS) * multiplier(k);
        return score + (core ? CORE_BONUS + Math.max(0, coreHits) * CORE_HIT_POINTS : 0);
    }
}

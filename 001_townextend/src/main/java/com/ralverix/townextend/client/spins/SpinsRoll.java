package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;
import com.ralverix.townextend.packets.spins.SpinResultPacket;
import com.ralverix.townextend.spins.SpinTiming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_3417;

/**
 * Client-side animation state for one 3-reel spin. Reel positions are computed
 * from the elapsed time since start(), so any frame can be rendered directly.
 * Each reel locks at a fixed time; tension spins hold the third reel longer.
 * Sounds for locks, reel ticks and the final celebration fire from tick().
 */
@Environment(EnvType.CLIENT)
public final class SpinsRoll {

    /**
     * Reel count. prizeIndex reads grid cells 1, 4 and 7, so a result grid shorter than 8 leaves
     * reel 3 without a prize.
     */
    public static final int SLOTS = 3;

    private long start;
    private boolean running;
    private int locked;
    private boolean celebrated;

    /** What one slot is doing this frame. */
    @Environment(EnvType.CLIENT)
    public enum State { IDLE, ROLLING, LOCKED }

    /** One slot's render input for the frame. */
    @Environment(EnvType.CLIENT)
    public record Slot(State state, class_1799 stack, String name, int rarity,
                       int limit, int remaining, long lockedAgo) {
        public boolean limited() { return limit > 0; }
        public boolean soldOut() { return limit > 0 && remaining <= 0; }
    }
    private SpinDataPacket data;
    private SpinResultPacket result;
    private final List<SpinDataPacket.Entry> prizes = new ArrayList<>();

    /**
     * This turns false at the popup time, while showing() stays true until clear(); done() covers
     * that gap.
     */
    public boolean active() { return running && elapsed() < popupAt(); }
    public boolean showing() { return running; }
    /**
     * data is kept, so idle reels still show entries after a clear.
     */
    public void clear() {
        running = false;
        locked = 0;
        celebrated = false;
        prizes.clear();
        result = null;
    }

    /**
     * Ignored mid-spin because reelEntry and prizeIndex index into data.rewards(); swapping the
     * list would shift the strips and could change the shown prize.
     */
    public void attach(SpinDataPacket data) {
        if (!running)
            this.data = data;
    }

    public void start(SpinDataPacket data, SpinResultPacket result) {
        this.data = data;
        this.result = result;
        this.start = class_156.method_658();
        this.running = true;
        this.locked = 0;
        this.celebrated = false;
        this.prizes.clear();
        // MIN_VALUE marks "no cell seen yet", which keeps each reel's first crossing silent in
        // tick().
        Arrays.fill(lastTick, Integer.MIN_VALUE);
    }

    // ---- reel physics -----------------------------------------------------

    /** Milliseconds per cell at top speed. */
    private static final float REEL_MS = 55f;
    /** Length of the slowdown before each reel locks, in milliseconds. */
    private static final long DECEL_MS = 720;

    private final int[] lastTick = new int[SLOTS];
    /** Speed right at the lock, as a fraction of top speed. */
    private static final float END_SPEED = 0.1f;

    /**
     * Position in cells at t ms: linear at top speed until the slowdown
     * window, then the speed eases down to END_SPEED at the lock. This is the
     * integral of reelSpeed().
     */
    private float rawPos(int slot, long t) {
        long lock = lockAt(slot);
        // d is capped by the lock time so the slowdown never starts before t = 0.
        long d = Math.min(DECEL_MS, lock);
        long t1 = lock - d;
        float v0 = 1f / REEL_MS;
        // Clamped to [0, lock]: the position is 0 before the start and frozen after the lock.
        long tc = Math.max(0, Math.min(t, lock));
        if (tc <= t1) return v0 * tc;
        float s = (float) (tc - t1) / (float) d;
        float inv = 1 - s;
        // This is the integral of END_SPEED + (1 - END_SPEED)(1 - s)^2 over s. At s = 1 eased is
        // 0.3 + 0.1 = 0.4, so reel 1 (lock 1150, t1 430) ends at 430/55 + 720/55 * 0.4, about 7.82
        // + 5.24 = 13.05 cells.
        float eased = (1 - END_SPEED) * (1 - inv * inv * inv) / 3f + END_SPEED * s;
        return v0 * t1 + v0 * (float) d * eased;
    }

    /** Strip position in cells, shifted so the reel stops exactly on a cell. */
    public float reelPos(int slot) {
        if (!running) return 0;
        // The phase lies in [0, 1). An end of 13.05 gives 0.95, so the reel stops on cell 14
        // exactly.
        float end = rawPos(slot, lockAt(slot));
        float phase = (float) Math.ceil(end) - end; // pin the lock on the cell
        return rawPos(slot, elapsed()) + phase;
    }

    // ---- continuous audio feed --------------------------------------------

    /** Reel speed relative to top speed: 1 while rolling, easing to 0.1, 0 once locked. */
    public float reelSpeed(int slot) {
        if (!running) return 0;
        long t = elapsed();
        long lock = lockAt(slot);
        if (t >= lock) return 0f;
        long d = Math.min(DECEL_MS, lock);
        long t1 = lock - d;
        if (t <= t1) return 1f;
        float s = (float) (t - t1) / (float) d;
        return END_SPEED + (1 - END_SPEED) * (1 - s) * (1 - s);
    }

    /**
     * The entry shown at strip cell k of a reel. The strip is offset so the
     * prize lands on the cell where the reel stops; without a known prize the
     * reels use different fixed offsets.
     */
    public SpinDataPacket.Entry reelEntry(int slot, int k) {
        List<SpinDataPacket.Entry> pool = data == null ? List.of() : data.rewards();
        if (pool.isEmpty()) return null;
        // This equals reelPos at the lock, because the phase lifts the end position to its
        // ceiling.
        int landing = (int) Math.ceil(rawPos(slot, lockAt(slot)));
        int prize = prizeIndex(slot);
        // With a known prize, cell landing maps to pool index prize; floorMod keeps a negative k +
        // off inside the pool.
        int off = prize >= 0 ? prize - landing : slot * 3;
        return pool.get(Math.floorMod(k + off, pool.size()));
    }

    /**
     * Tension 0..1 on reel 3 of a tension spin, rising between the lock of
     * reel 2 and the lock of reel 3. 0 otherwise.
     */
    public float tension(int slot) {
        if (!running || result == null || !result.tension() || slot != 2) return 0f;
        long t = elapsed();
        long from = lockAt(1);
        long to = lockAt(slot);
        if (t < from || t >= to) return 0f;
        // On a tension spin this rises over 3650 - 1950 = 1700 ms; max(1, ...) guards a zero span.
        return SpinsTheme.clamp01((float) (t - from) / Math.max(1, to - from));
    }

    /** The prize's entry index for a slot, or -1 when unknown. */
    private int prizeIndex(int slot) {
        if (result == null || data == null) return -1;
        int[] grid = result.grid();
        // The grid holds three rows per reel, so the center cells are 1, 4 and 7.
        int idx = 1 + slot * 3; // center row
        if (grid == null || idx >= grid.length) return -1;
        int r = grid[idx];
        return r >= 0 && r < data.rewards().size() ? r : -1;
    }

    private long elapsed() { return class_156.method_658() - start; }
    private long popupAt() { return SpinTiming.popupAt(result != null && result.tension()); }
    private long lockAt(int slot) {
        // Reels lock 800 ms apart. Lock times must rise with slot, because lockedCount() and
        // tick() treat the first n reels as the locked ones.
        long base = switch (slot) { case 0 -> 1150; case 1 -> 1950; default -> 2750; };
        // tension spins hold reel 3 for an extra 900ms
        return slot == 2 && result != null && result.tension() ? base + 900 : base;
    }

    public Slot slot(int slot) {
        List<SpinDataPacket.Entry> pool = data == null ? List.of() : data.rewards();
        if (pool.isEmpty()) return new Slot(State.IDLE, class_1799.field_8037, "", 0, 0, 0, 0);
        if (!running) {
            // Before a spin, each reel shows a different entry picked by slot.
            SpinDataPacket.Entry e = pool.get(slot % pool.size());
            return new Slot(State.IDLE, e.stack(), SpinsTheme.prizeName(e.name(), e.stack()),
                e.rarity(), e.limit(), e.remaining(), 0);
        }
        long t = elapsed();
        if (t < lockAt(slot)) {
            SpinDataPacket.Entry e = reelEntry(slot, java.lang.Math.round(reelPos(slot)));
            if (e == null) e = pool.get(0);
            // Rolling slots carry no name and limit 0, so no limited badge shows while spinning.
            return new Slot(State.ROLLING, e.stack(), "", e.rarity(), 0, 0, 0);
        }
        SpinDataPacket.Entry e = prize(slot);
        // A locked reel whose prize is unknown falls back to IDLE.
        if (e == null) return new Slot(State.IDLE, class_1799.field_8037, "", 0, 0, 0, 0);
        return new Slot(State.LOCKED, e.stack(), SpinsTheme.prizeName(e.name(), e.stack()),
            e.rarity(), e.limit(), e.remaining(), t - lockAt(slot));
    }

    private SpinDataPacket.Entry prize(int slot) {
        int r = prizeIndex(slot);
        return r < 0 ? null : data.rewards().get(r);
    }

    /** Number of reels that have locked so far. */
    public int lockedCount() {
        if (!running) return 0;
        long t = elapsed();
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (t >= lockAt(i)) n++;
        }
        return n;
    }

    public boolean done() { return running && elapsed() >= popupAt(); }

    public String status() {
        if (!running) return "MACHINE READY";
        if (done()) return "3 REWARDS ADDED TO YOUR INVENTORY";
        return "LOCKED " + lockedCount() + " / 3";
    }

    // ---- state-change events ----------------------------------------------

    /** Fires sounds on reel locks, reel ticks and the final celebration. */
    public void tick() {
        if (!running) return;
        int ahora = lockedCount();
        // If several reels lock between two ticks, the lock sound plays once, only for the highest
        // locked reel.
        if (ahora > locked) {
            locked = ahora;
            // Pitch rises per reel: 0.9, 1.15, 1.4.
            SpinsTheme.sound(class_3417.field_14793.comp_349(), 0.9f + 0.25f * (locked - 1));
            SpinDataPacket.Entry e = prize(locked - 1);
            if (e != null && (e.rarity() >= 3 || e.limit() > 0))
                SpinsTheme.sound(class_3417.field_26980, 1.2f + 0.1f * e.rarity(), 0.9f);
        }
        // tick sound each time the first still-rolling reel crosses a cell
        // while slow; the first crossing after start is silent
        long t = elapsed();
        for (int i = 0; i < SLOTS; i++) {
            if (t >= lockAt(i)) continue;
            int k = (int) Math.floor(reelPos(i));
            if (k != lastTick[i]) {
                boolean first = lastTick[i] == Integer.MIN_VALUE;
                lastTick[i] = k;
                float speed = reelSpeed(i);
                // Speed drops under 0.5 once (1 - s)^2 < 4/9, past the first third of the
                // slowdown, so ticks sound only in about the last 480 ms before a lock.
                if (!first && speed < 0.5f)
                    SpinsTheme.sound(class_3417.field_15204.comp_349(), 1.5f + 0.5f * (1f - speed), 0.14f);
            }
            // Only the first reel still rolling is checked each tick.
            break;
        }
        // celebrated limits the fanfare to once per start().
        if (done() && !celebrated) {
            celebrated = true;
            SpinsTheme.sound(class_3417.field_14709, 1f);
        }
    }

    /** Grand awards of the current roll: limited prizes and rarity tiers 3+. */
    public List<SpinDataPacket.Entry> celebratedPrizes() {
        // Rebuilt on every call and returned as a copy; unlike limitedBadge(), this does not wait
        // for the reels to lock.
        prizes.clear();
        for (int i = 0; i < SLOTS; i++) {
            SpinDataPacket.Entry e = prize(i);
            if (e != null && (e.limit() > 0 || e.rarity() >= 3)) prizes.add(e);
        }
        return new ArrayList<>(prizes);
    }

    /** Badge text for the first locked limited prize, or "" when there is none. */
    public String limitedBadge() {
        for (int i = 0; i < SLOTS; i++) {
            SpinDataPacket.Entry e = prize(i);
            // Only reels already locked count; the first one in slot order wins.
            if (e != null && e.limit() > 0 && elapsed() >= lockAt(i))
                return "LIMITED - " + SpinsTheme.prizeName(e.name(), e.stack()).toUpperCase(Locale.ROOT)
                    + " " + e.remaining() + "/" + e.limit();
        }
        return "";
    }
}

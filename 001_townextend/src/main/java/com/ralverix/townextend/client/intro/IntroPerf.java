package com.ralverix.townextend.client.intro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The measurements of the current ride: how long each frame has taken (two rides with the same average
 * can be like night and day: one fluid, the other with pauses), plus ticks, chunks, entities and the seat,
 * kept in total and per half second.
 */
@Environment(EnvType.CLIENT)
final class IntroPerf {

    /** What happened in one half second of the ride. */
    @Environment(EnvType.CLIENT)
    private static final class Slot {
        int frames;
        int ticks;
        int chunksIn;
        int chunksOut;
        int entitiesIn;
        int entities;
        double time;
        double worst;
        double tickSum;
        double tickMax;
        double worldSum;
        double stepSum;
        double stepMax;
        double seat;
    }

    private float[] frames = new float[4096];
    private float[] ticks = new float[1024];
    private int nFrames;
    private int nTicks;
    private int nStep;
    private int nDraw;
    /** How long the ride has lasted so far, in seconds. */
    private double time;
    /** How much was spent in ticks. */
    private double tickTime;
    private double stepSum;
    private double stepMax;
    private double drawSum;
    private double drawMax;
    /** How many times the body moved, and how many chunk borders it crossed. */
    int bodyMoves;
    int bodyChunks;
    String body = "";
    String world = "";
    int chunksIn;
    int chunksOut;
    int entitiesIn;
    int entities;
    /** How much of the game's tick it took to move the entities. */
    private double worldSum;
    private double worldMax;
    private int nWorld;
    /** The biggest jump that the seat has made from one frame to the next. */
    double seatMost;
    /** One slot per half second of ride time. */
    private final List<Slot> slots = new ArrayList<>();

    /**
     * The slot index is time / SLOT, so 1.3 s falls in slot 2. Every missing slot up to it is
     * created, so a long gap leaves slots without frames, which timeline and jerks skip. frame
     * calls this before advancing time, so a frame is filed in the slot where it starts.
     */
    private Slot slot() {
        int i = (int) (this.time / SLOT);
        while (this.slots.size() <= i) this.slots.add(new Slot());
        return this.slots.get(i);
    }

    void frame(double seconds) {
        // Frame times must be positive, while tick and worldTick also accept 0.
        if (seconds <= 0 || seconds > 5) return; // implausible frame times are ignored
        // The arrays start at 4096 frames and 1024 ticks and double when full, so every frame and
        // tick of a ride is kept.
        if (this.nFrames == this.frames.length) this.frames = Arrays.copyOf(this.frames, this.nFrames * 2);
        this.frames[this.nFrames++] = (float) seconds;
        Slot sl = slot();
        sl.frames++;
        sl.time += seconds;
        sl.worst = Math.max(sl.worst, seconds);
        // A snapshot of the entities field, which is set from outside; a slot keeps the value from
        // its last frame.
        sl.entities = this.entities; // how many entities there are at this frame
        this.time += seconds;
    }

    void tick(double seconds) {
        if (seconds < 0 || seconds > 5) return;
        if (this.nTicks == this.ticks.length) this.ticks = Arrays.copyOf(this.ticks, this.nTicks * 2);
        this.ticks[this.nTicks++] = (float) seconds;
        this.tickTime += seconds;
        Slot sl = slot();
        sl.ticks++;
        sl.tickSum += seconds;
        sl.tickMax = Math.max(sl.tickMax, seconds);
    }

    void worldTick(double seconds) {
        if (seconds < 0 || seconds > 5) return;
        this.worldSum += seconds;
        this.worldMax = Math.max(this.worldMax, seconds);
        this.nWorld++;
        slot().worldSum += seconds;
    }

    void chunk(boolean in) {
        if (in) { this.chunksIn++; slot().chunksIn++; }
        else { this.chunksOut++; slot().chunksOut++; }
    }

    void seat(double moved) {
        // !(moved >= 0) also rejects NaN, which a plain moved < 0 test would let through.
        if (!(moved >= 0) || moved > 1000) return;
        this.seatMost = Math.max(this.seatMost, moved);
        Slot sl = slot();
        sl.seat = Math.max(sl.seat, moved);
    }

    void entity() {
        this.entitiesIn++;
        slot().entitiesIn++;
    }

    void step(double seconds) {
        this.stepSum += seconds;
        this.stepMax = Math.max(this.stepMax, seconds);
        this.nStep++;
        Slot sl = slot();
        sl.stepSum += seconds;
        sl.stepMax = Math.max(sl.stepMax, seconds);
    }

    void draw(double seconds) {
        this.drawSum += seconds;
        this.drawMax = Math.max(this.drawMax, seconds);
        this.nDraw++;
    }

    int frames() {
        return this.nFrames;
    }

    double seconds() {
        return this.time;
    }

    /** The value at the quantile {@code q} (0..1) of an already sorted array. */
    private static double at(float[] sorted, int n, double q) {
        // Nearest-rank index round(q * (n - 1)). With n = 100, q 0.5 gives 50, q 0.9 gives 89 and
        // q 0.99 gives 98. An empty array returns 0.
        return n == 0 ? 0 : sorted[Math.max(0, Math.min(n - 1, (int) Math.floor(q * (n - 1) + 0.5)))];
    }

    /** How many of the accumulated frames took longer than that many seconds. */
    int longer(double seconds) {
        int c = 0;
        for (int i = 0; i < this.nFrames; i++) if (this.frames[i] > seconds) c++;
        return c;
    }

    /** The uneven part of the ride: what fraction of the time went in frames more than 1.5 times longer than
     *  the median. */
    double uneven() {
        if (this.nFrames < 8 || this.time <= 0) return 0;
        float[] s = Arrays.copyOf(this.frames, this.nFrames);
        Arrays.sort(s);
        double usual = at(s, this.nFrames, 0.5);
        double over = 0;
        // With a median of 16 ms, frames over 24 ms count, and each counts in full, not just its
        // excess. time is the sum of all recorded frames, so the result stays within 0..1.
        for (int i = 0; i < this.nFrames; i++) if (this.frames[i] > usual * 1.5) over += this.frames[i];
        return over / this.time;
    }

    /**
     * The whole report of the ride: how many frames there were and how long they took, the ticks, the
     * scene, the chunks and entities that arrived, the seat and the body. With fewer than 8 frames it only
     * says that the ride was too short.
     */
    String summary(String name) {
        // This is the same 8-frame minimum as uneven, jerks and shortLine.
        if (this.nFrames < 8 || this.time <= 0) {
            return "ride '" + name + "': too short to say how its frames were";
        }
        // Sorted copies keep frames in arrival order, which longer and uneven read; after sorting,
        // the last element is the longest.
        float[] f = Arrays.copyOf(this.frames, this.nFrames);
        float[] t = Arrays.copyOf(this.ticks, this.nTicks);
        Arrays.sort(f);
        Arrays.sort(t);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT,
                "ride '%s': %.1f s, %d frames = %.0f a second; a frame took %.0f ms (median), %.0f (9 in 10), %.0f (99 in 100), %.0f at most; %d frames over 40 ms; uneven %.0f%%",
                name, this.time, this.nFrames, this.nFrames / this.time,
                at(f, this.nFrames, 0.5) * 1000, at(f, this.nFrames, 0.9) * 1000,
                at(f, this.nFrames, 0.99) * 1000, f[this.nFrames - 1] * 1000.0,
                longer(0.04), uneven() * 100));
        // Guards t[nTicks - 1], which needs at least one tick.
        if (this.nTicks > 0) {
            sb.append(String.format(Locale.ROOT,
                    " | the game's ticks: %.0f ms (median), %.0f (9 in 10), %.0f at most = %.0f%% of the time",
                    at(t, this.nTicks, 0.5) * 1000, at(t, this.nTicks, 0.9) * 1000,
                    t[this.nTicks - 1] * 1000.0, 100.0 * this.tickTime / this.time));
        }
        if (this.nStep > 0) {
            sb.append(String.format(Locale.ROOT, " | this scene: %.2f ms a frame (%.1f at most)",
                    1000.0 * this.stepSum / this.nStep, 1000.0 * this.stepMax));
        }
        if (this.nDraw > 0) {
            sb.append(String.format(Locale.ROOT, " + %.2f ms drawing (%.1f at most)",
                    1000.0 * this.drawSum / this.nDraw, 1000.0 * this.drawMax));
        }
        if (this.nWorld > 0) {
            sb.append(String.format(Locale.ROOT,
                    " | of a tick, moving the entities: %.1f ms (%.0f at most), %d entities",
                    1000.0 * this.worldSum / this.nWorld, 1000.0 * this.worldMax, this.entities));
        }
        sb.append(String.format(Locale.ROOT, " | arrived on the way: %d chunks (%d dropped), %d entities",
                this.chunksIn, this.chunksOut, this.entitiesIn));
        sb.append(String.format(Locale.ROOT,
                " | the seat moved on its back by %.2f blocks at most from a frame to the next",
                this.seatMost));
        // An empty body prints as "?".
        sb.append(String.format(Locale.ROOT, " | your body: %s; moved %d time(s), crossed %d chunk border(s)",
                this.body.isEmpty() ? "?" : this.body, this.bodyMoves, this.bodyChunks));
        if (!this.world.isEmpty()) sb.append(" | ").append(this.world);
        return sb.toString();
    }

    /** The frame time that on its own counts as a jerk: twice the median, with a 40 ms floor. */
    private double jerk() {
        // For example, a median of 16 ms gives 32 ms, which is raised to the 40 ms floor; a median
        // of 30 ms gives 60 ms.
        float[] f = Arrays.copyOf(this.frames, this.nFrames);
        Arrays.sort(f);
        return Math.max(0.04, 2 * at(f, this.nFrames, 0.5));
    }

    /** The ride as a timeline: one line per half second with what happened in it; a half second with a
     *  jerk is marked with an exclamation mark. */
    List<String> timeline() {
        List<String> out = new ArrayList<>();
        // With fewer than 8 frames no median is taken, and the 40 ms floor alone is the threshold.
        double jerk = this.nFrames < 8 ? 0.04 : jerk();
        for (int i = 0; i < this.slots.size(); i++) {
            Slot sl = this.slots.get(i);
            if (sl.frames == 0) continue;
            // fps is frames over the time they took. The entities figure divides worldSum by the
            // slot's tick count, giving an average per tick. Scene time is an average per frame.
            out.add(String.format(Locale.ROOT,
                    "%5.1f s  %3.0f fps  longest frame %3.0f ms%s  tick %2.0f ms (%2.0f at most; entities %2.0f)  scene %.1f ms (%.0f at most)  chunks +%d -%d  entities +%d (%d)  seat %.2f",
                    i * SLOT, sl.frames / Math.max(1e-6, sl.time),
                    sl.worst * 1000, sl.worst > jerk ? " !" : "  ",
                    sl.ticks == 0 ? 0 : 1000 * sl.tickSum / sl.ticks, 1000 * sl.tickMax,
                    sl.ticks == 0 ? 0 : 1000 * sl.worldSum / sl.ticks,
                    1000 * sl.stepSum / sl.frames, 1000 * sl.stepMax,
                    sl.chunksIn, sl.chunksOut, sl.entitiesIn, sl.entities, sl.seat));
        }
        return out;
    }

    /**
     * The jerks, and what they coincide with: {half seconds with a jerk, half seconds with frames,
     * half seconds with a jerk that also had chunks arriving, half seconds with a jerk that also had a long
     * tick, half seconds with a jerk that also had a long scene}. All zero with fewer than 8 frames.
     */
    int[] jerks() {
        // Indices: 0 half seconds with a jerk, 1 with frames, 2 with a jerk and chunks, 3 with a
        // jerk and a long tick, 4 with a jerk and a long scene.
        int[] r = new int[]{ 0, 0, 0, 0, 0 };
        if (this.nFrames < 8) return r;
        double jerk = jerk();
        for (Slot sl : this.slots) {
            if (sl.frames == 0) continue;
            r[1]++;
            if (sl.worst <= jerk) continue;
            r[0]++;
            if (sl.chunksIn > 0) r[2]++;
            // A jerk counts against the tick when the longest tick reached 60% of the worst frame,
            // and against the scene when the longest step reached 50%. One jerk can count for
            // chunks, tick and scene at once, so r[2..4] need not add up to r[0].
            if (sl.tickMax >= 0.6 * sl.worst) r[3]++;
            if (sl.stepMax >= 0.5 * sl.worst) r[4]++;
        }
        return r;
    }

    /** The last two half seconds of the ride in one line; empty while there are no frames yet. */
    String live() {
        // Reads the last two slots, about the last second of the ride; the newest one may still be
        // filling.
        int n = this.slots.size();
        if (n == 0) return "";
        int frames = 0, ticks = 0, in = 0;
        double t = 0, worst = 0, tick = 0, world = 0, step = 0, seat = 0;
        for (int i = Math.max(0, n - 2); i < n; i++) {
            Slot sl = this.slots.get(i);
            frames += sl.frames;
            ticks += sl.ticks;
            in += sl.chunksIn;
            t += sl.time;
            worst = Math.max(worst, sl.worst);
            tick += sl.tickSum;
            world += sl.worldSum;
            step = Math.max(step, sl.stepMax);
            seat = Math.max(seat, sl.seat);
        }
        // Returns empty when those two slots hold no frames.
        if (frames == 0 || t <= 0) return "";
        return String.format(Locale.ROOT,
                "%.0f fps  peor fotograma %.0f ms  tick %.0f ms  escena %.0f ms  chunks +%.0f/s  asiento %.2f",
                frames / t, worst * 1000, ticks == 0 ? 0 : 1000 * tick / ticks,
                step * 1000, in / t, seat);
    }

    /**
     * The whole ride in a single line: figures + where the jerks come from + the seat. Empty with fewer
     * than 8 frames.
     */
    String shortLine() {
        if (this.nFrames < 8 || this.time <= 0) return "";
        float[] f = Arrays.copyOf(this.frames, this.nFrames);
        Arrays.sort(f);
        return String.format(Locale.ROOT,
                "%.0f fps de media; fotograma normal %.0f ms, de los largos %.0f ms (el peor %.0f); irregular %.0f%%; ticks %.0f%% del tiempo; cuerpo: %d cambio(s) de sitio, %d bordes de chunk",
                this.nFrames / this.time,
                at(f, this.nFrames, 0.5) * 1000, at(f, this.nFrames, 0.99) * 1000,
                f[this.nFrames - 1] * 1000.0, uneven() * 100,
                100.0 * this.tickTime / Math.max(1e-9, this.time),
                this.bodyMoves, this.bodyChunks)
                + String.format(Locale.ROOT, "; llegaron %d chunks y %d entidades",
                this.chunksIn, this.entitiesIn)
                + where()
                + (this.seatMost > 0.25
                ? String.format(Locale.ROOT, "; ¡el asiento salta %.1f bloques de un fotograma a otro!", this.seatMost)
                : String.format(Locale.ROOT, "; el asiento se mueve %.2f bloques como mucho", this.seatMost));
    }

    /**
     * Where the jerks have come from, as a single phrase: nothing if there are no half seconds with
     * frames, {@code "; sin tirones"} if there are no jerks, otherwise how many half seconds had jerks and
     * how many of them coincided with chunks, the game's tick or the scene itself.
     */
    private String where() {
        int[] j = jerks();
        if (j[1] == 0) return "";
        if (j[0] == 0) return "; sin tirones";
        return String.format(Locale.ROOT,
                "; tirones en %d de %d medios segundos: en %d llegaban chunks, en %d el par\u00f3n fue el tick del juego, en %d la propia escena",
                j[0], j[1], j[2], j[3], j[4]);
    }

    /** The size of the timeline slot, in seconds. */
    static final double SLOT = 0.5;
}

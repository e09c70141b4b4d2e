package com.ralverix.townextend.client.christmas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The rift race, as pure state: stepped at {@link #HZ} from the outside, knowing nothing about rendering.
 * The flow runs intro → flight → exit → result.
 *
 * Units: the world is metres. The ship sits near z≈1, obstacles close in from {@link #Z_FAR}, shots travel
 * z 1.25 → 10.5 at {@link #SHOT_SPEED}. One tick = one fixed {@link #HZ}th of a second.
 */
@Environment(EnvType.CLIENT)
final class RiftGame {

    final static int HZ = 60;
    final static float Z_FAR = 14F;          // where things appear
    final static float Z_NEAR = 0.35F;       // behind the ship: despawned
    final static float SPEED = 5F;
    final static float SHOT_SPEED = 30F;
    final static float MOVE_SPEED = 3.6F;    // ship glides at most this far per second (it banks inside it)
    final static float REACH = 0.85F;        // aim is clamped to a circle this big
    final static float SHARD_R = 0.15F;
    final static float RING_R = 0.27F;
    final static float STORM_R = 0.20F;
    final static float CORE_R = 0.28F;
    final static float CORE_Z = 5.5F;        // where the core stops and waits
    final static float RANGE = 10F;          // objects further than this cannot be shot
    final static int FIRE_EVERY = 9;         // ticks between shots — ~6.7/s
    final static int EMOTE_STEPS = 36;
    /** Steps a hazard takes to close the room from {@link #Z_FAR} to the ship plane. */
    final static int TRAVEL = 156;

    static final float MUZZLE_X = 0.038F, MUZZLE_Y = -0.178F; // gun muzzle offset from the ship
    static final int INTRO = 0, FLIGHT = 1, EXIT = 2, RESULT = 3;
    final static int INTRO_STEPS = 210;
    final static int EXIT_STEPS = 120;

    // sound ids — queued in {@link #sounds} for the host to play
    static final int S_ENTER = 0, S_GO = 1, S_SHARD = 2, S_RING = 3, S_HURT = 4, S_MULT = 5,
        S_CORE_HIT = 6, S_CORE_DOWN = 7, S_EXIT = 8, S_RANK = 9, S_DIVE = 10;

    @Environment(EnvType.CLIENT)
    static final class Obj {

        char kind;            // 's' shard, 'g' ring, 'h' storm, 'c' core
        float x, y, z;
        int arrive;           // step the ship meets it
        int hp;               // coreMax for the core, 1 otherwise
        int id;
        int flash;
        boolean dead, passed;
    }

    @Environment(EnvType.CLIENT)
    static final class Shot {

        float x, y, z;
        boolean dead;
        int age;
    }

    /** A particle: a sprite with {@link #frames} animation frames, moved by simple ballistics. */
    @Environment(EnvType.CLIENT)
    static final class Bit {

        float x, y, z, vx, vy, vz, size, size1, spin, turn, drag, fall;
        int life, max, sprite, rgb, rgb1, frames;
        boolean add;
    }

    @Environment(EnvType.CLIENT)
    static final class Pop {

        float x, y, z;
        int life, rgb;
        String text;
    }

    // === phase ===
    int phase = INTRO, step, total;

    // === ship ===
    float px, py = 0.25F, vx, vy; // smoothed toward {@link #move}; the ship glides, keeps a little momentum
    float bank;                   // eased off lateral velocity, so it leans into the turn and settles out of it

    // === run ===
    int score, combo, bestCombo, shards, shardsTotal, rings, ringsTotal, hurt, coreHp, missed;
    boolean coreSeen, coreDead;   // the wave brings the core: nothing to shoot until it arrives
    int hurtFlash, multFlash, lastMult = 1, shake, flash, muzzle;

    // === world ===
    final List<Obj> objs = new ArrayList<Obj>();
    final List<Shot> shots = new ArrayList<Shot>();
    final List<Bit> bits = new ArrayList<Bit>();
    final List<Pop> pops = new ArrayList<Pop>();
    /** Sounds to play, oldest first: {id, param}. The host drains it. */
    final List<int[]> sounds = new ArrayList<int[]>();

    // === result ===
    String serverRank;
    int serverBoost = -1;
    boolean shared;
    final List<String[]> team = new ArrayList<String[]>();

    private final List<RiftRules.Note> notes;
    private int nextNote, ids;
    /**
     * A fixed seed, used only for effects, so gameplay never depends on it.
     */
    private final Random fx = new Random(7);

    final int flightSteps, coreMax, par, boostWaves;
    final String[] rankName;
    final int[] rankMin, rankBoost;

    RiftGame(String chart, int seconds, int coreHits, int par, String[] rankName, int[] rankMin, int[] rankBoost, int boostWaves) {
        this.notes = RiftRules.decode(chart);
        // Flight length is clamped to 5–120 seconds, so flightSteps is 300 to 7200.
        this.flightSteps = Math.max(5, Math.min(120, seconds)) * HZ;
        // A value of 0 or less means no core; spawn() then skips core notes.
        this.coreMax = Math.max(0, coreHits);
        this.par = Math.max(1, par);
        this.rankName = rankName;
        this.rankMin = rankMin;
        this.rankBoost = rankBoost;
        this.boostWaves = boostWaves;
        for (RiftRules.Note n : notes) {
            if (n.kind == 's') shardsTotal++;
            else if (n.kind == 'g') ringsTotal++;
        }
    }

    int multiplier() {
        return RiftRules.multiplier(combo);
    }

    int rank() {
        // The first entry the score reaches wins, and -1 means none was reached.
        for (int i = 0; i < rankMin.length; i++)
            if (score >= rankMin[i]) return i;
        return -1;
    }

    String rankLabel() {
        // the server's word wins; otherwise fall back to the local estimate
        if (serverRank != null) return serverRank.isEmpty() ? "-" : serverRank;
        int r = rank();
        return r < 0 ? "-" : rankName[r];
    }

    int boost() {
        // -1 means no server result yet; results() never stores a negative value.
        if (serverBoost >= 0) return serverBoost;
        int r = rank();
        return r < 0 ? 0 : rankBoost[r];
    }

    /** 1 → 0 over the flight. */
    float flightLeft() {
        return phase == INTRO ? 1F : phase == FLIGHT ? 1F - step / (float) flightSteps : 0F;
    }

    /** The core, once the wave has brought it out. */
    Obj core() {
        for (Obj o : objs)
            if (o.kind == 'c' && !o.dead) return o;
        return null;
    }

    /** {@code score,shards,rings,storms,streak,1|0} — the run summary. */
    String report() {
        return score + "," + shards + "," + rings + "," + hurt + "," + bestCombo + "," + (coreDead ? 1 : 0);
    }

    /** The server's result: rank, boost and the team table; jumps to the result phase if not there yet. */
    void results(String rank, int boost, boolean shared, java.util.List<String[]> table) {
        this.serverRank = rank == null ? "" : rank;
        // Clamped so that a server reply always counts as received.
        this.serverBoost = Math.max(0, boost);
        this.shared = shared;
        team.clear();
        team.addAll(table);
        // Repeat results only replace the data; the phase reset and the rank sound happen once.
        if (phase != RESULT) {
            phase = RESULT;
            step = 0;
            objs.clear();
            shots.clear();
            sound(S_RANK, 0);
        }
    }

    /** Emote time in seconds, cycling every {@link #EMOTE_STEPS} ticks in flight; a fixed 0.1 otherwise. */
    float emoteTime() {
        // Runs from 0 to 0.583 s and then wraps.
        return phase == FLIGHT ? (total % EMOTE_STEPS) / (float) HZ : 0.1F;
    }

    /**
     * One tick. {@code aimX/aimY} is where the player wants the ship (env-space, metres).
     * In flight it scrolls the chart and spawns; in exit the remaining objects drift past; in intro/result it just ticks.
     */
    void step(float aimX, float aimY) {
        total++;
        step++;
        if (muzzle > 0) muzzle--;
        if (hurtFlash > 0) hurtFlash--;
        if (multFlash > 0) multFlash--;
        if (shake > 0) shake--;
        if (flash > 0) flash--;

        switch (phase) {
            case INTRO: {
                // step is incremented first, so the first intro tick is 1.
                if (step == 1) sound(S_ENTER, 0);
                if (step == 80) sound(S_DIVE, 0);
                // settle into the standing position and hold it
                move(0, 0.25F);
                // The intro lasts 3.5 s and the exit 2 s (EXIT_STEPS 120).
                if (step >= INTRO_STEPS) {
                    phase = FLIGHT;
                    step = 0;
                    flash = 24;
                    sound(S_GO, 0);
                }
                break;
            }
            case FLIGHT: {
                move(aimX, aimY);
                spawn();
                // auto-fire every FIRE_EVERY ticks
                if (total % FIRE_EVERY == 0 && shots.size() < 40) {
                    Shot s = new Shot();
                    s.x = px;
                    s.y = py;
                    s.z = 1.25F;
                    shots.add(s);
                    muzzle = 6;
                }
                objects();
                shots();
                trail();
                if (step >= flightSteps) {
                    phase = EXIT;
                    step = 0;
                    sound(S_EXIT, 0);
                }
                break;
            }
            case EXIT: {
                // the remaining objects drift past the ship, shots are gone
                move(0, 0.2F);
                trail();
                for (Obj o : objs)
                    o.z -= SPEED * 2 / HZ;
                objs.removeIf(o -> o.z < Z_NEAR);
                shots.clear();
                if (step >= EXIT_STEPS) {
                    phase = RESULT;
                    step = 0;
                    flash = 40;
                    objs.clear();
                    sound(S_RANK, 0);
                }
                break;
            }
            case RESULT:
                break;
        }

        // particles: simple ballistics
        for (Bit b : bits) {
            b.x += b.vx / HZ;
            b.y += b.vy / HZ;
            // vz is speed against the world's flow. A particle with vz below SPEED still drifts
            // toward the ship; a burst's vz = 4 nets 1 m/s.
            b.z += (b.vz - SPEED) / HZ;
            b.vx *= b.drag;
            b.vy = b.vy * b.drag + b.fall / HZ;
            b.turn += b.spin / HZ;
            b.life--;
        }
        bits.removeIf(b -> b.life <= 0 || b.z < 0.22F);
        for (Pop p : pops) {
            p.y -= 0.25F / HZ;
            p.z -= SPEED * 0.35F / HZ;
            p.life--;
        }
        pops.removeIf(p -> p.life <= 0 || p.z < Z_NEAR + 0.15F);

        // lastMult updates every tick, so after a miss lowers the multiplier, climbing back raises
        // the flash and sound again.
        int m = multiplier();
        if (m > lastMult) {
            multFlash = 45;
            sound(S_MULT, m);
        }
        lastMult = m;
    }

    private void move(float aimX, float aimY) {
        // clamp the aim to the reachable circle
        float len = (float) Math.sqrt(aimX * aimX + aimY * aimY);
        if (len > REACH) {
            aimX *= REACH / len;
            aimY *= REACH / len;
        }
        // Proportional pull: 0.1 m off asks for 1.4 m/s, capped at MOVE_SPEED.
        float wantX = (aimX - px) * 14F, wantY = (aimY - py) * 14F;
        float want = (float) Math.sqrt(wantX * wantX + wantY * wantY);
        if (want > MOVE_SPEED) {
            wantX *= MOVE_SPEED / want;
            wantY *= MOVE_SPEED / want;
        }
        // Velocity eases 35% per tick toward the wanted value, which gives the ship its slight
        // momentum.
        vx += (wantX - vx) * 0.35F;
        vy += (wantY - vy) * 0.35F;
        px += vx / HZ;
        py += vy / HZ;
        // The lean targets vx × 0.16, clamped to ±0.42 (full speed, 3.6 × 0.16 = 0.576, is
        // clamped). It eases in at 16% per tick.
        bank += (Math.max(-0.42F, Math.min(0.42F, vx * 0.16F)) - bank) * 0.16F;
    }

    private void spawn() {
        // Notes are consumed in list order and the loop stops at the first one not yet due, so the
        // chart must be sorted by tick. Each note spawns TRAVEL steps before it arrives, which
        // puts it at z = 1 + 5 × 156 / 60 = 14, exactly Z_FAR.
        while (nextNote < notes.size() && step >= notes.get(nextNote).tick * 3 - TRAVEL) {
            RiftRules.Note n = notes.get(nextNote++);
            if (n.kind == 'c') {
                // no core configured: skip it
                if (coreMax <= 0) continue;
            }
            Obj o = new Obj();
            o.kind = n.kind;
            o.x = n.x;
            o.y = n.y;
            // Chart ticks are three steps each, 20 per second at HZ = 60.
            o.arrive = n.tick * 3;
            o.id = ids++;
            o.hp = n.kind == 'c' ? coreMax : 1;
            // far out until objects() places it
            o.z = 20F;
            if (n.kind == 'c') {
                coreSeen = true;
                coreHp = coreMax;
            }
            objs.add(o);
        }
    }

    private void objects() {
        for (Obj o : objs) {
            if (o.flash > 0) o.flash -= 1;

            // The core drifts across the horizon while it waits: it is a thing to find, not a fixed target
            if (o.kind == 'c') {
                // Seconds the core has been waiting at CORE_Z; this stays 0 while it approaches.
                float t = Math.max(0, step - o.arrive) / (float) HZ;
                // The core approaches at SPEED like the others but stops at CORE_Z instead of the
                // ship plane. Spawned TRAVEL steps early, it first sits at 5.5 + 13 = 18.5.
                o.z = CORE_Z + (float) Math.max(0, o.arrive - step) / HZ * SPEED;
                o.x = 0.42F * (float) Math.sin(t * 1.25F);
                // The last term cancels the sine's offset at t = 0, so the core starts its wander
                // at (0, 0) with no jump and blends into the full motion over the first second.
                o.y = 0.26F * (float) Math.sin(t * 2.0F + 0.6F) - 0.26F * (float) Math.sin(0.6F) * Math.max(0F, 1F - t);
                continue;
            }
            // Everything else approaches at SPEED, reaching the ship plane at its arrive step
            o.z = 1F + SPEED * (o.arrive - step) / HZ;

            // a shard you did not take: record it once, the moment it scrolls past
            if (!o.dead && !o.passed && o.kind == 's' && o.z < 0.8F) {
                o.passed = true;
                missed++;
                combo = RiftRules.afterMiss(combo);
            }
            // The fly-through window runs from z 1.1 down to 0.82, about 1.2 steps before arrival
            // to about 2.2 steps after.
            if (o.dead || o.z > 1.1F || o.z < 0.82F) continue; // only at the plane you can fly through

            float dx = o.x - px, dy = o.y - py;
            float d = (float) Math.sqrt(dx * dx + dy * dy);

            if (o.kind == 'g' && d < RING_R) {
                o.dead = true;
                rings++;
                // The ring continues the streak
                int gain = 20 * multiplier();
                score += gain;
                chain();
                pop(o, "+" + gain, 0xFFE08A);
                for (int i = 0; i < 10; i++)
                    spark(o.x, o.y, 1.05F, 12, 5, 0xFFFFFF, 0xFFB02E, 1.7F, 0.09F, 0.05F, 30);
                for (int i = 0; i < 5; i++)
                    spark(o.x, o.y, 1.05F, 13, 1, 0xFFF2A8, 0xFF8A1E, 1.1F, 0.05F, 0.01F, 24);
                burst(o.x, o.y, 1.05F, 0xFFE08A, 0.9F);
                sound(S_RING, multiplier());
                continue;
            }
            if (o.kind == 'h' && d < STORM_R) {
                o.dead = true;
                hurt++;
                // A storm resets the streak outright, unlike a missed shard, which goes through
                // RiftRules.afterMiss.
                combo = 0;                 // one false move and the streak is gone
                // The score never drops below 0.
                score = Math.max(0, score - 30);
                hurtFlash = 36;
                shake = 24;
                pop(o, "-30", 0xFF5C8A);
                for (int i = 0; i < 12; i++)
                    spark(px, py, 1.0F, 17, 4, 0xFFFFFF, 0xFF3B7F, 2.4F, 0.07F, 0.03F, 30);
                for (int i = 0; i < 3; i++)
                    cloud(px, py, 1.0F, 0xFF5C9A, 0x5A1060, 0.14F, 0.34F, 26);
                sound(S_HURT, 0);
            }
        }
        // drop the dead, and everything but the core once it is behind the ship
        objs.removeIf(o -> o.dead || (o.kind != 'c' && o.z < Z_NEAR));
    }

    private void shots() {
        for (Shot s : shots) {
            float from = s.z;
            s.z += SHOT_SPEED / HZ;
            s.age++;

            if (s.age % 4 == 0)
                spark(s.x, s.y, s.z, 13, 1, 0xBFF6FF, 0x3D7BFF, 0.25F, 0.035F, 0.008F, 12);
            // Z_FAR × 0.75 = 10.5. Shots die here, just beyond RANGE.
            if (s.z > Z_FAR * 0.75F) {
                s.dead = true;
                continue;
            }

            for (Obj o : objs) {
                // The shot moved 0.5 m this tick (30 / 60), so the test covers its whole sweep,
                // from-0.15 to z+0.05, rather than one point. Without that a shard could slip
                // between two positions. Example: from 3.0 to 3.5 catches objects at z 2.85 to
                // 3.55.
                if (o.dead || (o.kind != 's' && o.kind != 'c') || o.z < from - 0.15F || o.z > s.z + 0.05F || o.z > RANGE) continue;
                float dx = o.x - s.x, dy = o.y - s.y;
                float reach = o.kind == 'c' ? CORE_R : SHARD_R;
                if (dx * dx + dy * dy > reach * reach) continue;
                s.dead = true;
                if (o.kind == 's') shatter(o);
                else hitCore(o, s);
                // One shot hits at most one object.
                break;
            }
        }
        shots.removeIf(s -> s.dead);
        // Also drops storms that hitCore() cleared, with no penalty.
        objs.removeIf(o -> o.dead);
    }

    private void shatter(Obj o) {
        o.dead = true;
        shards++;
        int gain = 10 * multiplier();
        score += gain;
        chain();
        pop(o, "+" + gain, 0xBFF6FF);
        for (int i = 0; i < 6; i++)
            spark(o.x, o.y, o.z, 17, 4, 0xFFFFFF, 0x3D9BFF, 1.6F, 0.085F, 0.04F, 34);
        for (int i = 0; i < 4; i++)
            spark(o.x, o.y, o.z, 12, 5, 0xFFFFFF, 0x7FE7FF, 1.0F, 0.08F, 0.05F, 26);
        for (int i = 0; i < 2; i++)
            spark(o.x, o.y, o.z, 14, 1, 0xFFFFFF, 0xA9F1FF, 0.7F, 0.07F, 0.05F, 40);
        cloud(o.x, o.y, o.z, 0xDDF8FF, 0x5CC8FF, 0.16F, 0.36F, 24);
        burst(o.x, o.y, o.z, 0xA9F1FF, 0.75F);
        sound(S_SHARD, multiplier());
    }

    private void hitCore(Obj o, Shot s) {
        o.hp--;
        // coreHp mirrors the live core for readers outside, floored at 0.
        coreHp = Math.max(0, o.hp);
        o.flash = 6;
        score += 5; // small, steady reward per hit
        for (int i = 0; i < 2; i++)
            spark(s.x, s.y, o.z - 0.2F, 12, 5, 0xFFFFFF, 0xD45CFF, 1.3F, 0.09F, 0.05F, 22);
        spark(s.x, s.y, o.z - 0.2F, 17, 4, 0xFFE0FB, 0x7B2FD6, 1.6F, 0.07F, 0.03F, 26);
        // Plays on every other hit, including the hit that brings hp to 0.
        if (o.hp % 2 == 0) sound(S_CORE_HIT, 0);
        if (o.hp > 0) return;

        o.dead = true;
        coreDead = true;
        score += 200;
        shake = 36;
        flash = 30;
        pop(o, "+200", 0xFFB3F5);
        // the core's explosion, from the core outward
        for (int i = 0; i < 22; i++)
            spark(o.x, o.y, o.z, 17, 4, 0xFFFFFF, i % 2 == 0 ? 0xD45CFF : 0xFFB3F5, 3.6F, 0.13F, 0.05F, 62);
        for (int i = 0; i < 16; i++)
            spark(o.x, o.y, o.z, 12, 5, 0xFFFFFF, 0xFFD86B, 2.6F, 0.14F, 0.08F, 50);
        for (int i = 0; i < 8; i++)
            spark(o.x, o.y, o.z, 14, 1, 0xFFFFFF, 0xFFB3F5, 1.8F, 0.1F, 0.07F, 70);
        for (int i = 0; i < 6; i++)
            cloud(o.x + (fx.nextFloat() - 0.5F) * 0.3F, o.y + (fx.nextFloat() - 0.5F) * 0.3F, o.z,
                    0xFFE0FB, 0x7B2FD6, 0.30F, 0.80F, 40);
        burst(o.x, o.y, o.z, 0xFFFFFF, 2.6F);
        burst(o.x, o.y, o.z - 0.3F, 0xFFB3F5, 1.7F);
        burst(o.x, o.y, o.z - 0.6F, 0xD45CFF, 1.1F);
        // and the remaining storms go down with it
        for (Obj h : objs)
            if (h.kind == 'h' && !h.dead) {
                h.dead = true;
                for (int i = 0; i < 5; i++)
                    spark(h.x, h.y, h.z, 12, 5, 0xFFFFFF, 0xFF5C9A, 1.2F, 0.09F, 0.04F, 28);
                cloud(h.x, h.y, h.z, 0xFF9DC4, 0x5A1060, 0.20F, 0.45F, 26);
            }
        sound(S_CORE_DOWN, 0);
    }

    private void chain() {
        combo++;
        bestCombo = Math.max(bestCombo, combo);
    }

    private Bit bit(float x, float y, float z, int sprite, int frames, int rgb, int rgb1, float size, float size1, int life) {
        // Past 300 particles the oldest are dropped first.
        if (bits.size() >= 300) bits.remove(0);
        Bit b = new Bit();
        b.x = x;
        b.y = y;
        b.z = z;
        b.sprite = sprite;
        b.frames = frames;
        b.rgb = rgb;
        b.rgb1 = rgb1;
        b.size = size;
        b.size1 = size1;
        b.max = life;
        b.life = life;
        b.drag = 1F;
        b.add = true;
        bits.add(b);
        return b;
    }

    /** One spark: thrown into the page (the {@link #SPEED} you are flying still washes it down the room),
     * a little sideways, with a random spin except for sprites 12 and 13. */
    private void spark(float x, float y, float z, int sprite, int frames, int rgb, int rgb1, float speed, float size, float size1, int life) {
        double a = fx.nextDouble() * Math.PI * 2D;
        float v = speed * (0.35F + fx.nextFloat() * 0.65F);
        float k = 0.75F + fx.nextFloat() * 0.5F;
        // Lifetime gets 0–9 extra ticks; speed is scaled 0.35–1.0 and size 0.75–1.25.
        Bit b = bit(x, y, z, sprite, frames, rgb, rgb1, size * k, size1 * k, life + fx.nextInt(10));
        b.vx = (float) Math.cos(a) * v * 0.45F;
        b.vy = (float) Math.sin(a) * v * 0.45F;
        b.vz = SPEED * (0.55F + fx.nextFloat() * 0.4F);
        b.drag = 0.955F;
        b.spin = sprite == 12 || sprite == 13 ? 0 : (fx.nextFloat() - 0.5F) * 420F;
        b.turn = sprite == 12 ? 0 : fx.nextFloat() * 360F;
    }

    /** A slow, shaded smoke puff. */
    private void cloud(float x, float y, float z, int rgb, int rgb1, float size, float size1, int life) {
        Bit b = bit(x, y, z, 16, 5, rgb, rgb1, size, size1, life);
        b.vx = (fx.nextFloat() - 0.5F) * 0.3F;
        b.vy = (fx.nextFloat() - 0.5F) * 0.3F;
        b.vz = SPEED * 0.75F;
        b.turn = fx.nextFloat() * 360F;
        b.spin = (fx.nextFloat() - 0.5F) * 60F;
        b.add = false;
    }

    /** A short, growing flash. */
    private void burst(float x, float y, float z, int rgb, float size) {
        Bit b = bit(x, y, z, 15, 6, rgb, rgb, size, size * 1.15F, 21);
        b.vz = 4F;
    }

    private void trail() {
        // engine exhaust, leaning against the ship's motion
        if (total % 2 == 0) {
            for (int side = -1; side <= 1; side += 2) {
                Bit b = bit(px + side * 0.04F + (fx.nextFloat() - 0.5F) * 0.025F, py + 0.22F, 0.97F, 13, 1,
                        0xDFFBFF, 0x4F8CFF, 0.04F, 0.008F, 15);
                b.vx = -vx * 0.12F + side * 0.04F;
                b.vy = 0.12F + fx.nextFloat() * 0.1F;
                b.vz = SPEED * 0.5F;
            }
        }
        // the busy glints towards the engines
        if (total % 7 == 0) {
            Bit s = bit(px + (fx.nextFloat() - 0.5F) * 0.14F, py + 0.24F, 0.96F, 12, 5, 0xFFFFFF, 0x7FE7FF, 0.07F, 0.05F, 20);
            s.vy = 0.15F;
            s.vz = SPEED * 0.42F;
        }
        // a rare star-streak: a hint of speed without cluttering the view
        if (total % 16 == 0) {
            Bit s = bit(px + (fx.nextFloat() - 0.5F) * 0.20F, py + 0.20F, 0.96F, 14, 1, 0xFFFFFF, 0xBFF6FF, 0.045F, 0.04F, 26);
            s.vy = 0.10F;
            s.vz = SPEED * 0.35F;
            s.spin = 200F;
        }
    }

    private void pop(Obj o, String text, int rgb) {
        Pop p = new Pop();
        p.x = o.x;
        p.y = o.y - 0.10F;
        // Starting no nearer than 1.1, the popup lasts about 21 ticks at 0.029 m per tick before
        // the 0.5 cut, sooner than its 42-tick life.
        p.z = Math.max(1.1F, o.z);
        p.life = 42;
        p.text = text;
        p.rgb = rgb;
        pops.add(p);
        // The oldest is removed after the add, so the list holds at most 14.
        if (pops.size() > 14) pops.remove(0); // keep only the newest popups
    }

    private void sound(int id, int arg) {
        // Past 24 queued, new sounds are dropped until the host drains the list.
        if (sounds.size() < 24) sounds.add(new int[]{id, arg});
    }
}

package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

/**
 * The server's record of one player-controlled Pokemon in a battle.
 *
 * While the client owns movement, it proposes the mob's position with each input frame and the
 * server checks the step against the mob's own speed for the frames that have passed. A step that
 * is too fast, rises or falls too far, or overspends the budget is refused, and the client is put
 * back where the server last accepted it.
 */
@Environment(EnvType.CLIENT)
public final class Session extends Fighter {

    public final UUID playerId;
    public final String playerName;

    /** Where the player was and how they were standing, so the battle can hand them back. */
    final class_1934 prevMode;
    final class_5321<class_1937> startDim;
    final double sx, sy, sz;
    final float syaw, spitch;

    /** Whether this is a disposable battle. */
    final boolean temporary;

    public final String species;

    /** True when the loadout did not come from a saved one. */
    boolean ownMoves;

    /** When the last input was received. */
    long lastInput;

    /** Last state packet that was sent, so we only resend when something actually changed. */
    String lastState = "";
    long lastStateAt;

    /** True once the fight has ended. */
    boolean ended;

    // ---- client-side prediction state ----

    /** Whether the client currently owns movement. */
    boolean clientAuth;

    /** Bumped on every handover and correction so the client can ignore traffic sent before it. */
    int epoch;

    /** Last input sequence number accepted. */
    int lastSeq = -1;

    /** Accepted server-side position used to adjudicate the next step. */
    @Nullable class_243 accepted;

    // ---- knockback: grants headroom until the displacement is spent ----

    /** Grant horizontal headroom for a dodge until then. */
    long dodgeAllowUntil;

    /** Knock grant: the speed that was given, so re-hits raise rather than pile up. */
    long knockAllowUntil;
    double knockAllow;

    /** Speed from the last accepted step. */
    double clientSpeed;

    /** What the client last reported about ground and water. */
    boolean cGround = true, cWater;
    double stepAcc;

    // ---- the client-authority bucket: accrues at the mob's speed, spent by accepted steps ----

    /** When the last client tick ran, in nanoseconds. */
    private long lastTickNs;

    /** Refused steps in the current window; three make the checks lenient for a while. */
    private int refusals;

    /** Times something other than the client moved the mob since the last log line. */
    private int drifts;

    /** Refused steps since the last log line. */
    private int refusedTotal;

    /** Start of the current refusal window. */
    private long refusalsFrom;

    /** Until this moment the checks are lenient, after three refused steps in a window. */
    private long trustUntil;

    /** When the last summary was logged, so it is logged at most every 100 ticks. */
    private long lastMoveLog;

    public boolean temporary() {
        return temporary;
    }

    /** Everything a battle needs to remember the player by when it is restarted. */
    @Environment(EnvType.CLIENT)
    public record Carry(class_1934 prevMode, class_5321<class_1937> startDim, double sx, double sy, double sz, float syaw, float spitch) {}

    public Carry carry() {
        return new Carry(prevMode, startDim, sx, sy, sz, syaw, spitch);
    }

    public class_243 backPos = class_243.field_1353;
    public float backYaw;
    public long itemReadyAt;
    boolean noPred;

    public @Nullable class_5321<class_1937> backDim;

    Session(class_3222 owner, class_1308 mob, boolean temporary) {
        this(owner, mob, temporary, null);
    }

    Session(class_3222 owner, class_1308 mob, boolean temporary, @Nullable Carry carry) {
        super(mob);
        this.playerId = owner.method_5667();
        this.playerName = owner.method_7334().getName();
        // A carried record keeps the player's original return point across a restart instead of
        // recording where the battle left them.
        this.prevMode = carry != null ? carry.prevMode() : owner.field_13974.method_14257();
        this.startDim = carry != null ? carry.startDim() : owner.method_37908().method_27983();
        this.sx = carry != null ? carry.sx() : owner.method_23317();
        this.sy = carry != null ? carry.sy() : owner.method_23318();
        this.sz = carry != null ? carry.sz() : owner.method_23321();
        this.syaw = carry != null ? carry.syaw() : owner.method_36454();
        this.spitch = carry != null ? carry.spitch() : owner.method_36455();
        this.temporary = temporary;
        this.species = Cobble.species(mob);
        this.lastInput = BattleManager.now();
        loadSlots();
    }

    @Override
    public @Nullable class_3222 player() {
        // Null when the server is unavailable or the player is not online; callers skip sending in
        // that case.
        return mob.method_5682() == null ? null : mob.method_5682().method_3760().method_14602(playerId);
    }

    @Override
    public boolean isAi() {
        return false;
    }

    /** Whether the server must own movement this tick rather than the client. */
    boolean wantsServer() {
        Combatant c = combatant();
        if (c.fainted || noPred) return true;
        return c.helpless()
                || c.introUntil > BattleManager.now()
                || airCast != null
                || cast != null && cast.ownsMovement();
    }

    /** Hand movement to the server. */
    void toServer() {
        Floor.free(mob);
        clientAuth = false;
        epoch++;
        sendSync(Proto.AUTH_SERVER, mob.method_19538(), mob.method_18798());
    }

    /** Hand movement to the client, starting from the mob's current position. */
    void toClient() {
        Floor.free(mob);
        cGround = mob.method_24828();
        clientAuth = true;
        epoch++;
        // Resetting the sequence makes the next frame count as the first one: dt 1 and slack 2.5.
        lastSeq = -1;
        // Start with three ticks' worth of budget.
        moveBudget = maxStep(BattleManager.now()) * 3.0;
        accepted = mob.method_19538();
        sendSync(Proto.AUTH_CLIENT, accepted, mob.method_18798());
    }

    private void sendSync(int mode, class_243 pos, class_243 vel) {
        class_3222 p = player();
        // Bit 1 is flying and bit 2 is grounded. Under client authority, grounded echoes the
        // client's last report rather than the mob's own flag.
        int flags = (flying ? 1 : 0) | ((clientAuth ? cGround : mob.method_24828()) ? 2 : 0);
        if (p != null) {
            Net.send(p, new Packets.SyncS2C(epoch, mode, pos.field_1352, pos.field_1351, pos.field_1350,
                    (float) vel.field_1352, (float) vel.field_1351, (float) vel.field_1350, bodyYaw, flags));
        }
    }

    /** Send the mob's current position and velocity to its player. */
    void streamServer() {
        sendSync(Proto.AUTH_SERVER, mob.method_19538(), mob.method_18798());
    }

    /** Handle the client's request for a resync after getting stuck. */
    void resync() {
        if (ended) return;
        long now = BattleManager.now();
        lastWhy = "the client asked for a resync (stuck)";
        refusedWhy.merge("resync", 1, Integer::sum); refusedTotal++;
        epoch++;
        if (clientAuth) {
            lastSeq = -1;
            // At least three ticks of budget, and lenient checks for a while.
            moveBudget = Math.max(moveBudget, maxStep(now) * 3.0);
            trustUntil = now + 60L;
            // The client is snapped to the last accepted position with zero velocity, or to the
            // mob itself if no step was ever accepted.
            sendSync(Proto.AUTH_CLIENT, accepted != null ? accepted : mob.method_19538(), class_243.field_1353);
        } else {
            sendSync(Proto.AUTH_SERVER, mob.method_19538(), mob.method_18798());
        }
        logMoves(now);
    }

    /** Refuse a step: snap the client to the last accepted position and re-seed its base. */
    void correct() {
        epoch++;
        lastSeq = -1;
        // Clear any overdraft.
        moveBudget = Math.max(moveBudget, 0.0);
        sendSync(Proto.AUTH_CLIENT, accepted != null ? accepted : mob.method_19538(), class_243.field_1353);
    }

    private final Map<String, Integer> refusedWhy = new TreeMap<>();
    private String lastWhy = "";

    /** The budget that step proposals are spent against; refilled in clientTick, spent in applyClientMove. */
    double moveBudget;

    /**
     * Refill the step budget, and put the mob back at the accepted position if something other than
     * the client moved it.
     */
    void clientTick(long now) {
        double per = maxStep(now);
        // Credit the time that actually passed, in 50ms ticks, clamped to 1-6.
        long ns = System.nanoTime();
        // Elapsed wall time in 50 ms ticks, clamped to 1-6. A 120 ms gap credits 2.4 ticks, and a
        // 2 s stall credits only 6, so a stall cannot bank a long sprint.
        double ticks = lastTickNs == 0 ? 1.0 : class_3532.method_15350((ns - lastTickNs) / 5.0E7, 1.0, 6.0);
        lastTickNs = ns;
        // The balance is capped at twelve ticks plus one block. With per 0.5 the cap is 7.0.
        moveBudget = Math.min(moveBudget + per * ticks, per * 12 + 1);
        mob.method_24830(cGround);
        if (accepted != null) {
            double dr = mob.method_19538().method_1025(accepted);
            // dr is a squared distance, so 64 means eight blocks and 0.04 means 0.2 blocks.
            if (dr > 64) {
                // Past eight blocks it is a teleport: adopt the new position and resync the client.
                lastWhy = String.format("teleported %.1f blocks", Math.sqrt(dr));
                accepted = mob.method_19538();
                correct();
            } else if (dr > 0.04) {
                // Moved by something else: put it back at the accepted position.
                drifts++;
                lastWhy = String.format("moved %.2f blocks by something else", Math.sqrt(dr));
                // The accepted position wins over any server-side push while the client owns
                // movement.
                mob.method_5814(accepted.field_1352, accepted.field_1351, accepted.field_1350);
                mob.method_18799(class_243.field_1353);
            }
        }
        logMoves(now);
    }

    /** Stop the mob in place and keep it facing the cast's target point. */
    void holdStill() {
        mob.method_6100(false);
        mob.method_18799(class_243.field_1353);
        if (cast != null && cast.facePoint() != null) face(cast.facePoint());
    }

    /** Allow the dodge's displacement for a moment. */
    void allowDodge(long now) {
        // The dodge window is 7 ticks plus 16 ticks of latency margin, 23 in all.
        dodgeAllowUntil = now + Proto.DODGE_TICKS + 16;
    }

    /**
     * A force was applied to the mob (knockback): deliver it to the client and let the resulting
     * displacement past for a limited time.
     */
    void kick(class_243 velocity, int ticks) {
        long now = BattleManager.now();
        double h = Math.sqrt(velocity.field_1352 * velocity.field_1352
                + velocity.field_1350 * velocity.field_1350);
        // A re-hit inside a live grant keeps the larger speed rather than adding the two. Hits of
        // 0.8 then 0.5 leave 0.8.
        knockAllow = knockAllowUntil > now ? Math.max(knockAllow, h) : h;
        knockAllowUntil = now + ticks + 16;
        class_3222 p = player();
        if (p != null) {
            Net.send(p, new Packets.KickS2C(epoch, (float) velocity.field_1352,
                    (float) velocity.field_1351, (float) velocity.field_1350, ticks));
        }
    }

    /**
     * Per-tick horizontal headroom: the mob's move speed (stat x sprint) plus margin, raised while
     * flying, swimming, dodging or knocked back.
     */
    double maxStep(long now) {
        // For example, 4.3 blocks/s with a sprint multiplier of 1.3 gives 4.3*1.3/20*1.35+0.1,
        // about 0.48 blocks per tick. Flying or water makes it about 0.72.
        double per = moveBps() * CustomCobbleBattle.config.sprint_multiplier / 20.0 * 1.35 + 0.1;
        if (flying || cWater) per *= 1.5;
        // Dodge and knock grants only raise the limit, never lower it.
        if (now < dodgeAllowUntil) per = Math.max(per, 0.9);
        if (now < knockAllowUntil) per = Math.max(per, knockAllow + 0.25);
        return per;
    }

    /**
     * Adjudicate one input frame.
     *
     * A step is refused when it is faster than the mob can move in the frames that passed, when it
     * rises or falls too far, or when it exceeds the accrued budget.
     */
    void applyClientMove(Packets.InputC2S in) {
        long now = BattleManager.now();
        // The client never sends a negative seq.
        if (in.seq() < 0) return;
        // Frames since the last accepted one, clamped to 1-20.
        boolean first = lastSeq < 0;
        // A gap of zero or less counts as one frame, and a gap over 20 counts as 20. Skipped
        // frames therefore buy at most 20 ticks of distance.
        int dt = first ? 1 : class_3532.method_15340(in.seq() - lastSeq, 1, 20);
        lastSeq = in.seq();
        // A non-finite coordinate is refused before it can reach the mob's position or the budget.
        if (!Double.isFinite(in.x()) || !Double.isFinite(in.y()) || !Double.isFinite(in.z())) {
            correct();
            return;
        }
        class_243 to = new class_243(in.x(), in.y(), in.z());
        // Steps are always measured from the last accepted point, not from wherever the mob is
        // now.
        class_243 from = accepted != null ? accepted : mob.method_19538();
        double dx = to.field_1352 - from.field_1352;
        double dy = to.field_1351 - from.field_1351;
        double dz = to.field_1350 - from.field_1350;
        double h = Math.sqrt(dx * dx + dz * dz);

        boolean trusting = now < trustUntil;
        // Room for jitter, more on the first frame and while lenient.
        double slack = first ? 2.5 : (trusting ? 1.5 : 0.75);
        String why = null;
        // With maxStep 0.5, dt 2 and slack 0.75, the limit is 1.75 blocks. While lenient it is
        // (1.0+1.5)*1.5 = 3.75 blocks.
        if (h > (maxStep(now) * dt + slack) * (trusting ? 1.5 : 1.0)) why = "speed";
        else if (dy > 0.9 * dt + slack || dy < -(3.9 * dt + slack + 1)) why = "height";
        else if (!trusting && h > moveBudget + slack) why = "budget";

        class_243 cur = mob.method_19538();
        // Squared distance; anything under 1e-10 is treated as standing still, so the position is
        // not rewritten.
        boolean moved = to.method_1025(cur) > 1.0e-10;
        // The refusal happens before any state changes, so a refused frame leaves the budget,
        // ground flag and accepted position untouched. Only lastSeq advances.
        if (why != null) { refuse(now, why, h, dy, dt); return; }
        // A step into a wall by the server's collision is only counted and logged; it is still accepted.
        if (moved && !trusting) {
            String hit = blocked(cur, to, h);
            if (hit != null) { refusedWhy.merge("wall (let through)", 1, Integer::sum); refusedTotal++;
                lastWhy = String.format("%s by the server's box at %.1f %.1f %.1f (let through)",
                        hit, to.field_1352, to.field_1351, to.field_1350); }
        }

        // Ground, water and flying are taken from the client's report.
        int flags = in.flags();
        // Input flag bits: 1 grounded, 2 wants to fly, 4 jumped, 8 in water.
        cGround = (flags & Proto.IN_GROUND) != 0;
        cWater = (flags & Proto.IN_WATER) != 0;
        // Spend the step; the budget may go down to -1.
        moveBudget = Math.max(-1.0, moveBudget - h);
        if (moved) mob.method_5814(to.field_1352, to.field_1351, to.field_1350);
        mob.method_24830(cGround);
        if (cGround) mob.method_38785();
        clientSpeed = h / dt;
        accepted = to;

        // A fly request from a mob that cannot fly is ignored.
        boolean wantFly = canFly && (flags & Proto.IN_FLYING) != 0;
        if (wantFly != flying) setFlying(wantFly);

        // A running cast keeps control of facing, so the client's yaw is ignored while one is
        // active.
        if (cast == null && Float.isFinite(in.bodyYaw())) {
            bodyYaw = class_3532.method_15393(in.bodyYaw());
            mob.method_36456(bodyYaw);
            mob.method_5636(bodyYaw);
            // The head may turn at most 50 degrees either side of the body; pitch is held to 30
            // degrees.
            mob.method_5847(bodyYaw + class_3532.method_15363(class_3532.method_15393(yaw - bodyYaw), -50f, 50f));
        }
        mob.method_36457(class_3532.method_15363(pitch, -30f, 30f));

        // Jump clip, at most once every 8 ticks.
        if ((flags & Proto.IN_JUMPED) != 0 && now - lastJumpClip > 8) {
            lastJumpClip = now;
            Cobble.clip(mob, "jump");
        }
        footsteps(h, cGround && !flying && !cWater);
    }

    /**
     * Whether the server's collision would stop the step: a shrunken core of the hitbox is swept from
     * cur to to in half-block increments. Returns "wall" if it is stopped, otherwise null.
     */
    @Nullable
    private String blocked(class_243 from, class_243 to, double h) {
        class_238 box = mob.method_5829();
        // For a 0.6-wide, 1.8-tall box: margin 0.18, entry 0.6, collide 1.35. The tested core
        // spans 0.6 to 1.35 above the feet and is shrunk 0.18 on each side.
        double wd = Math.min(box.field_1320 - box.field_1323, box.field_1324 - box.field_1321);
        double ht = box.field_1325 - box.field_1322;
        double margin = Math.max(0.05, wd * 0.3);
        // The core starts above the feet so stairs and slabs do not count as walls.
        double entry = Math.min(0.6, ht * 0.4);
        double collide = Math.max(entry + 0.1, Math.min(ht * 0.75, entry + 0.8));
        class_238 hull = new class_238(box.field_1323 + margin, box.field_1322 + entry, box.field_1321 + margin,
                box.field_1320 - margin, box.field_1322 + collide, box.field_1324 - margin);
        class_1937 w = mob.method_37908();
        // If the core already fails the test at the starting point, no verdict is given.
        if (!w.method_8587(mob, hull)) return null;
        class_243 d = to.method_1020(from);
        // Half-block sampling: a 1.2-block step is tested at 3 points.
        int steps = Math.max(1, (int) Math.ceil(h / 0.5));
        for (int i = 1; i <= steps; i++) {
            class_238 b = hull.method_997(d.method_1021((double) i / steps));
            if (w.method_8587(mob, b)) continue;
            // An intermediate point that would fit a block higher counts as a step-up.
            if (i != steps && w.method_8587(mob, b.method_989(0, 1.05, 0))) continue;
            return "wall";
        }
        return null;
    }

    private void refuse(long now, String why, double h, double dy, int dt) {
        // Refusals count in 40-tick windows that restart at the first refusal after the window
        // lapses.
        if (now - refusalsFrom > 40) { refusalsFrom = now; refusals = 0; }
        refusals++;
        refusedTotal++; refusedWhy.merge(why, 1, Integer::sum);
        lastWhy = String.format("%s (step %.2f in %d ticks, up %.2f, max %.2f, budget %.2f)",
                why, h, dt, dy, maxStep(now) * dt, moveBudget);
        // Three refused steps inside the window make the checks lenient for a while.
        if (refusals >= 3) trustUntil = now + 60L;
        correct();
        logMoves(now);
    }

    private void logMoves(long now) {
        // Nothing is logged while there is nothing to report, and at most once per 100 ticks.
        // Counters reset only when a line is written.
        if (refusedTotal == 0 && drifts == 0 || now - lastMoveLog < 100) return;
        lastMoveLog = now;
        CustomCobbleBattle.LOG.warn("[CustomCobbleBattle] {} / {}: {} step(s) of the client refused {}, moved by something else {} time(s); last: {}",
                playerName, species, refusedTotal, refusedWhy, drifts, lastWhy);
        refusedTotal = 0; drifts = 0; refusedWhy.clear();
    }

    private void footsteps(double h, boolean grounded) {
        if (!grounded) { stepAcc = 0; return; }
        stepAcc += h;
        // The stride grows with width. Width 0.6 gives one sound per 1.56 blocks walked.
        double stride = 1.2 + mob.method_17681() * 0.6;
        if (stepAcc < stride) return;
        stepAcc = 0;
        try {
            class_2338 below = mob.method_23312();
            class_2680 state = mob.method_37908().method_8320(below);
            if (state.method_26215()) return;
            class_2498 sound = state.method_26231();
            mob.method_37908().method_43128(player(), mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    sound.method_10594(), mob.method_5634(), sound.method_10597() * 0.3f, sound.method_10599());
        } catch (Throwable ignored) {}
    }

    /** Cooldowns of moves taken off the wheel in this session, by move id. */
    private final java.util.Map<String, long[]> benched = new java.util.HashMap<>();

    /**
     * Replace the loadout, keeping the cooldowns of moves that stay and of benched moves that come
     * back. With penalty set, a move that was not already equipped waits at least 40 ticks.
     */
    void setSlots(Move[] next, boolean penalty) {
        long now = BattleManager.now();
        // Cooldowns of the moves currently on the wheel.
        java.util.Map<Move, long[]> kept = new java.util.HashMap<>();
        for (int i = 0; i < 4; i++) if (slots[i] != null) kept.put(slots[i], new long[] {readyAt[i], cdTotal[i]});
        for (var e : kept.entrySet()) {
            boolean still = false;
            // Identity comparison: a move counts as staying only if it is the same instance.
            for (Move m : next) if (m == e.getKey()) still = true;
            if (!still) benched.put(e.getKey().id, e.getValue());
        }
        for (int i = 0; i < 4; i++) {
            Move m = i < next.length ? next[i] : null;
            slots[i] = m;
            long[] t = m == null ? null : kept.get(m);
            boolean wasIn = t != null;
            // A benched move returning to the wheel takes back its remaining cooldown and is
            // removed from the bench.
            if (t == null && m != null) t = benched.remove(m.id);
            long ready = t != null ? t[0] : 0;
            long total = t != null ? t[1] : 0;
            // A move that was not already equipped gets a short swap delay.
            if (penalty && m != null && !wasIn && ready < now + 40) {
                ready = now + 40;
                total = Math.max(total, 40);
            }
            readyAt[i] = ready;
            cdTotal[i] = (int) total;
        }
    }

    void loadSlots() {
        loadSlots(false);
    }

    void loadSlots(boolean stepBack) {
        List<String> stored = Loadouts.get(playerId, species);
        List<Move> moves = new ArrayList<>();
        ownMoves = stored == null;
        if (stored != null) {
            // A stored id that no longer resolves becomes an empty slot rather than being skipped,
            // so the other slots keep their positions.
            for (String id : stored) moves.add(resolve(id));
        } else if (temporary && !MoveBook.defaults(species).isEmpty()) {
            for (String id : MoveBook.defaults(species)) moves.add(MoveBook.get(id));
        } else {
            for (Cobble.MoveInfo info : Cobble.moves(mob)) moves.add(MoveBook.of(info));
            if (moves.isEmpty()) {
                for (String id : MoveBook.defaults(species)) moves.add(MoveBook.get(id));
            }
        }
        Move[] next = new Move[4];
        // Only the first four moves are used; missing ones leave null slots.
        for (int i = 0; i < 4; i++) next[i] = i < moves.size() ? moves.get(i) : null;
        setSlots(next, stepBack);
    }

    @Nullable
    Move resolve(String id) {
        if (id == null || id.isEmpty()) return null;
        Move m = MoveBook.get(id);
        if (m != null) return m;
        for (Cobble.MoveInfo info : Cobble.moves(mob)) {
            if (info.id().equals(id)) return MoveBook.of(info);
        }
        // A move this mob doesn't know.
        return null;
    }

    /**
     * Moves this species may use: its learnset, plus whatever its pawn actually knows. The
     * free_loadout setting opens the book outright.
     */
    List<Move> allowed() {
        List<Move> out = new ArrayList<>();
        for (String id : MoveBook.learnset(species)) {
            Move m = MoveBook.get(id);
            if (m != null && !out.contains(m)) out.add(m);
        }
        for (Cobble.MoveInfo info : Cobble.knownMoves(mob)) {
            Move m = MoveBook.of(info);
            if (!out.contains(m)) out.add(m);
        }
        if (CustomCobbleBattle.config.free_loadout) {
            for (Move m : MoveBook.all()) if (!out.contains(m)) out.add(m);
        }
        return out;
    }

    Packets.StateS2C state() {
        long now = BattleManager.now();
        Combatant c = combatant();
        List<String> slotIds = new ArrayList<>(4);
        int[] ready = new int[4];
        int[] total = new int[4];
        for (int i = 0; i < 4; i++) {
            slotIds.add(slots[i] == null ? "" : slots[i].wire());
            // Remaining cooldown is sent as ticks from now and never goes below 0.
            ready[i] = (int) Math.max(0, readyAt[i] - now);
            total[i] = cdTotal[i];
        }
        int hp = Combat.hp(mob);
        int maxHp = Combat.maxHp(mob);
        class_1309 lock = locked();
        int lockHp = 0;
        int lockMax = 0;
        String lockName = "";
        String lockTypes = "";
        if (lock != null) {
            lockHp = Combat.hp(lock);
            lockMax = Combat.maxHp(lock);
            lockName = Combat.label(lock);
            lockTypes = String.join(",", Combat.types(lock));
        }
        int flags = (canFly ? Proto.SF_FLYER : 0) | (swimmer ? Proto.SF_SWIMMER : 0) | (temporary ? Proto.SF_TEMP : 0);
        int status = c.statusBits(now) | (cast != null ? Proto.ST_CASTING : 0);
        // Guard up, guard broken, and the shield level in the top bits.
        if (guard) status |= Proto.ST_GUARD;
        if (shieldBroken) status |= Proto.ST_SHIELD_BROKEN;
        // The shield is clamped to 0-1 and scaled to 0-31, filling bits 26-30. A shield of 0.5
        // gives 16.
        status |= (int) Math.round(Math.max(0.0, Math.min(1.0, shield)) * Proto.ST_SHIELD_MAX) << Proto.ST_SHIELD_SHIFT;
        // Bit 14 marks that the mob cannot act this tick.
        if (c.stunUntil > now || c.immobile(now) || c.helpless() || c.introUntil > now) status |= (1 << 14);
        return new Packets.StateS2C(
                mob.method_5628(), flags, Cobble.displayName(mob), pokeLevel(),
                String.join(",", types()), hp, maxHp, status, Proto.packStages(c.stages),
                lock == null ? -1 : lock.method_5628(), slotIds, ready, total,
                castSlot, lockHp, lockMax, lockName, lockTypes,
                (float) moveBps(), (float) CustomCobbleBattle.config.sprint_multiplier);
    }

    /** Resend the state packet only if something about it changed. */
    public void sendState(boolean force) {
        class_3222 p = player();
        if (p == null) return;
        Packets.StateS2C s = state();
        // Remaining cooldown ticks are left out of the fingerprint, so a countdown alone never
        // forces a resend.
        String fingerprint = s.entity() + "|" + s.hp() + "|" + s.status() + "|" + s.stages() + "|"
                + s.lock() + "|" + s.lockHp() + "|" + s.casting() + "|" + String.join(";", s.slots())
                + "|" + java.util.Arrays.toString(s.cdTotal())
                + "|" + s.maxHp() + "|" + s.speed();
        long now = BattleManager.now();
        // An unchanged state is still resent every 20 ticks.
        if (!force && fingerprint.equals(lastState) && now - lastStateAt < 20) return;
        lastState = fingerprint;
        lastStateAt = now;
        Net.send(p, s);
    }
}

package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.moves.Cast;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Shared engine for one free-to-move battler — a human ({@link Session}) or an
 * AI-driven one. Owns the four move slots and their casts, dodge, guard,
 * lock-on, knockback, the combo chain and basic string, and the movement
 * model (grounded locomotion plus toggleable flight).
 */
@Environment(EnvType.CLIENT)
public abstract class Fighter {

    public final class_1308 mob;
    /** Equipped moves by slot 0..3 (null = empty). */
    public final Move[] slots = new Move[4];
    public final long[] readyAt = new long[4];
    /** Slot cooldown spans. */
    public final int[] cdTotal = new int[4];
    public Cast cast;
    /** Slot whose use produced {@link #cast} (-1 for slot-less casts). Cooldowns bill to this slot. */
    public int castSlot = -1;
    public float yaw, pitch;
    public float forward, strafe;
    public int keys;
    public int lockId = -1;
    public boolean guard;
    public boolean shieldBroken;
    public long guardSince;
    public long guardEndedAt = -100;
    /** Shield integrity 0..1. */
    public double shield = 1.0;
    long dodgeUntil, dodgeReadyAt;
    class_243 dodgeDir = class_243.field_1353;

    // Passive knockback shove: its horizontal part is decayed each tick in drive(),
    // its vertical part is applied once when the knock arrives.
    class_243 knock = class_243.field_1353;
    double glideX, glideZ;
    int knockTicks;

    /** Body yaw the model renders; eases toward the steering target in drive(). */
    public float bodyYaw;

    // Movement model. Flight is toggled by jumping: repeated airborne jump presses take off,
    // jump climbs, sneak descends. Water breathers get {@link #swimmer}, which lets them swim.
    final boolean canFly, swimmer;
    boolean flying;
    int airJump;                // consecutive airborne jump-presses, toward takeoff
    int landTicks;              // consecutive grounded ticks while flying, toward auto-land

    // Cached stats/types of the mounted pokémon, refreshed on the battle clock.
    int[] statsCache; List<String> typesCache; long statsAt = -1000;

    // Pose resolution: {@link #lastPose} caches the last published pose, {@link #poseHold}
    // damps its changes, and {@link #airTicks} counts ticks spent airborne.
    final Gait.Hold poseHold = new Gait.Hold();
    String lastPose = "";
    int airTicks;
    // Throttle for the jump clip, against the battle clock.
    long lastJumpClip = -100;

    /** Target of the open combo chain, and how long it stays open. */
    public @Nullable class_1309 chainTarget;
    /** The move that opened the chain. */
    @Nullable Move chainFrom;
    public long chainUntil;
    /** Last signalled stage (0 closed, 1 ground, 2 air, 3 smash); only changes are sent. */
    int chainShown;
    /** Short-lived input buffer for a chain press made during a cast. */
    long chainAskedAt = -100;
    /** Until this tick fall distance is reset every tick. */
    long softLandingUntil;
    /** Slot of the currently held cast, or -1. */
    public int holdSlot = -1;
    /** Position in the basic-attack string (0 = none, 1..2 = steps done). */
    int basicStep;
    long basicAt;
    /** Buffered basic press made during a cast, fired when the cast completes. */
    long basicAskedAt = -100;
    @Nullable class_1309 basicWanted;
    public boolean climbing;
    protected double pace = 1.0;

    /** Cast started from an airborne idle; while it runs the body is held still in the air. */
    @Nullable Cast airCast;

    public static final int CHAIN_WINDOW = 18;
    /** Maximum gap between basic taps that still continues the string. */
    public static final int STRING_WINDOW = 14;

    protected Fighter(class_1308 mob) {
        this.mob = mob;
        this.yaw = mob.method_5791(); this.pitch = mob.method_36455();
        this.bodyYaw = mob.method_36454();
        // Grounded pokémon can never fly; their gravity and flight flags are reset here.
        canFly = !EventHooks.grounded(mob) && (Cobble.canFly(mob) || EventHooks.flies(mob));
        // Grounded pokémon have gravity and the flight flag forced off, even if they were flying
        // before.
        if (EventHooks.grounded(mob)) { mob.method_5875(false); Cobble.setFlying(mob, false); }
        swimmer = Cobble.breathesUnderwater(mob);
    }

    /** The driving human, or null (AI fighter). */
    public abstract @Nullable class_3222 player();
    /** Whether an AI brain drives this fighter. */
    public abstract boolean isAi();

    public class_3218 level() { return (class_3218) mob.method_37908(); }

    public Combatant combatant() { return Combat.get(mob); }

    /** Base stats of the mounted pokémon, cached for 100 ticks. */
    public int[] stats() {
        long now = BattleManager.now();
        // statsAt starts at -1000 so the first call always loads. types() goes through here, so
        // typesCache is filled whenever it is read.
        if (statsCache == null || now - statsAt > 100) {
            statsCache = Cobble.stats(mob);
            typesCache = Cobble.types(mob);
            statsAt = now;
        }
        return statsCache;
    }

    /** Type names of the mounted pokémon. */
    public List<String> types() { stats(); return typesCache; }

    /** The mounted pokémon's level. */
    public int pokeLevel() { return Cobble.level(mob); }

    /** Unable to act: casting, stunned, fainted, immobile, helpless, or in the intro. */
    public boolean busy(long gt) {
        Combatant c = combatant();
        return cast != null || c.stunUntil > gt || c.fainted || c.immobile(gt) || c.helpless()
                || c.introUntil > gt;
    }

    /** The locked target, if it still exists, is alive and not fainted;
     *  clears the lock otherwise. */
    public @Nullable class_1309 locked() {
        if (lockId < 0) return null;
        class_1297 e = mob.method_37908().method_8469(lockId);
        // Excluding the mob itself keeps a fighter from locking onto its own body.
        if (e instanceof class_1309 le && le.method_5805() && !Combat.get(le).fainted && le != mob) return le;
        lockId = -1;
        return null;
    }

    /** Origin for body-emitted effects: 0.62 of the height, offset along the body's forward vector. */
    public class_243 mouth() {
        class_243 dir = class_243.method_1030(0.0F, bodyYaw);
        // The point sits 0.45 of the width ahead of the body and 0.62 of the height up.
        return mob.method_19538().method_1031(dir.field_1352 * mob.method_17681() * 0.45, mob.method_17682() * 0.62,
                dir.field_1350 * mob.method_17681() * 0.45);
    }
    /** Body center. */
    public class_243 center() { return mob.method_19538().method_1031(0.0, mob.method_17682() * 0.5, 0.0); }

    // ---------- moves ----------

    /** Try to use a slot: checks busy/cooldown, may fail to confusion, then starts the move's cast.
     *  Returns null on success, otherwise the reason. */
    public @Nullable String tryCast(int slot,
                                    @Nullable class_1309 wanted,
                                    @Nullable class_243 aim) {
        long gt = BattleManager.now();
        if (slot < 0 || slot > 3 || slots[slot] == null) return "empty";
        // Guard drops on every attempt, including ones that fail below.
        Guard.lower(this);
        // A ready slot pressed while a cast idles in the air ends that airborne idle first.
        class_1309 juggled = null;
        // Only a ready slot may break an airborne idle. The juggled target is read before endAir,
        // and endAir runs before the busy check below.
        boolean bypass = cast != null && cast.airIdle() && readyAt[slot] <= gt;
        if (bypass) {
            juggled = cast.aimedAt();
            chainAskedAt = -100; basicAskedAt = -100;
            cast.endAir();
        }
        if (busy(gt)) return "busy";
        if (readyAt[slot] > gt) return "cooldown";
        Combatant me = combatant();
        if (me.underUntil > gt) return "busy";
        Move m = slots[slot];
        // Confusion: one in three casts turns into a self-hit that still costs a short cooldown.
        if (me.confUntil > gt && mob.method_59922().method_43048(3) == 0) {
            int mx = Combat.maxHp(mob), hp = Combat.hp(mob);
            // Confusion costs 1/14 of max HP but never drops below 1 HP. For example, max 140 and
            // hp 5 gives self 10 and remain 1, and the hit reported is hp - remain = 4.
            int self = Math.max(1, mx / 14);
            int remain = Math.max(1, hp - self);
            Combat.setHpPublic(mob, remain);
            Net.hit(level(), mob, hp - remain, remain, mx, 1024);
            Net.fx(level(), 0, "~status", 6, mob, null, mob.method_19538(), null, 0, 0, 0);
            // A confused cast costs a 20-tick cooldown and at least 10 ticks of stun.
            readyAt[slot] = gt + 20; cdTotal[slot] = 20;
            me.stunUntil = Math.max(me.stunUntil, gt + 10);
            return "confused";
        }
        Cast c = Cast.start(this, m, slot, wanted, aim);
        if (c == null) return "fail";
        this.cast = c;
        this.castSlot = slot;
        holdSlot = c.holds() ? slot : -1;
        me.lastCombat = gt;
        if (bypass) {
            airCast = c;
            // Fall distance is cleared for up to 200 ticks while the airborne cast runs.
            softLandingUntil = gt + 200;
            // Keep a chaseable juggled target in the air through the windup.
            Tumble tb = juggled == null ? null : Combat.get(juggled).tumble;
            if (tb != null && tb.chaseable())
                tb.hold(java.lang.Math.min(24, m.windup + 8));
        }
        return null;
    }

    /** The held slot was released: re-aim its cast if it is still the one running. */
    public void letGo(int slot, @Nullable class_1309 wanted, @Nullable class_243 aim) {
        // A release for any slot but the held one is ignored.
        if (holdSlot != slot) return;
        holdSlot = -1;
        if (cast != null && castSlot == slot) cast.reaim(wanted, aim);
    }

    /** A cast finished or was interrupted. Stamps the cooldown on the slot that
     *  still holds the cast's move, then fires any buffered basic or chain press. */
    public void castDone(Cast c, boolean interrupted) {
        // A cast that was already replaced reports nothing here.
        if (this.cast != c) return;
        long gt = BattleManager.now();
        // The recorded slot is trusted only if it still holds the cast's move, since a slot can be
        // re-equipped mid-cast. Otherwise the first slot holding that move is billed. If no slot
        // holds it (a chain or basic cast), no cooldown is stamped.
        int slot = (castSlot >= 0 && castSlot < 4 && slots[castSlot] == c.move) ? castSlot : -1;
        if (slot < 0)
            for (int i = 0; i < 4; i++)
                if (slots[i] == c.move) { slot = i; break; }
        if (slot >= 0) {
            int cd = EventHooks.cooldown(this, c.move.cooldownTicks());
            readyAt[slot] = gt + cd;
            cdTotal[slot] = cd;
        }
        cast = null;
        castSlot = -1;
        holdSlot = -1;
        if (c.move.chain) {
            softLandingUntil = gt + 60;
            // A PURSUE chain move spends the chain when it ends.
            if (c.shape() == Move.Shape.PURSUE) closeChain();
        }
        if (c == airCast) { airCast = null; softLandingUntil = gt + 60; }
        if (c.move.basic) basicAt = gt; // string window opens even on an interrupt
        // Buffered presses only fire after a normal completion.
        if (!interrupted && gt - basicAskedAt <= 8) {
            basicAskedAt = -100; class_1309 w = basicWanted; basicWanted = null;
            if (tryBasic(w, null)) return;
        }
        if (!interrupted && chainTarget != null && gt - chainAskedAt <= 8) {
            chainAskedAt = -100; followUp(gt);
        }
    }

    /** Cancel the active cast. */
    public void interrupt() { if (cast != null) cast.cancel(); }

    /** Open (or extend) the combo chain onto {@code target} after a hit by {@code from}.
     *  While a chain opened by a non-basic move is still open on the same target,
     *  a basic hit keeps the original opener. */
    public void offerChain(class_1309 target, Move from) {
        if (!CustomCobbleBattle.config.combo_chain) return;
        if (target == mob) return;
        long gt = BattleManager.now();
        Combatant tc = Combat.get(target);
        if (tc.fainted || !Tumble.launchable(target, tc, gt)) return;
        boolean air = tc.tumble != null;
        if (air && !tc.tumble.chaseable()) return;
        int ticks = air ? 40 : CHAIN_WINDOW;
        // A basic hit on the same still-open target keeps a non-basic opener, so the follow-up is
        // chosen from the stronger move.
        boolean keep = from.basic && chainTarget == target
                && chainFrom != null && !chainFrom.basic
                && gt <= chainUntil;
        chainTarget = target;
        if (!keep) chainFrom = from;
        // Extending never shortens a window already open longer.
        chainUntil = Math.max(chainUntil, gt + ticks);
        showChain(air ? 2 : 1, ticks);
    }

    /** Switch the open chain on {@code target} to the air stage for {@code ticks}. */
    public void chainAirborne(class_1309 target, int ticks) {
        if (chainTarget != target || chainFrom == null) return;
        chainUntil = BattleManager.now() + ticks;
        showChain(2, ticks);
    }

    /** Set the chain to the smash stage for {@code ticks}. */
    public void chainSmash(int ticks) {
        chainUntil = BattleManager.now() + ticks;
        showChain(3, ticks);
    }

    /** The chained target landed: close the chain unless a chain move is running. */
    void chainLanded(class_1309 target) {
        if (chainTarget == target && (cast == null || !cast.move.chain)) closeChain();
    }

    public void closeChain() {
        boolean was = chainTarget != null;
        chainTarget = null; chainFrom = null; chainUntil = 0; chainAskedAt = -100;
        if (was || chainShown != 0) showChain(0, 0);
    }
    /** Send the chain stage to clients; {@code stage}: 0 closed, 1 ground, 2 air, 3 smash.
     *  A repeated closed stage is not sent. */
    private void showChain(int stage, int ticks) {
        // Only a repeated closed stage is suppressed. Repeated open stages are re-sent so clients
        // get the new tick count.
        if (stage == chainShown && stage == 0) return;
        chainShown = stage;
        Net.fx(level(), 0, "~chain", 4,
                mob, stage == 0 ? null : chainTarget, mob.method_19538(), null, 0, Math.max(0, ticks), stage);
    }

    /** Chain press: during a cast it is offered to the cast or buffered; otherwise fires the follow-up. */
    public boolean tryChain() {
        long gt = BattleManager.now();
        Guard.lower(this);
        if (cast != null) {
            if (cast.chainInput()) return true;
            if (chainTarget != null && gt <= chainUntil) chainAskedAt = gt;
            return false;
        }
        return followUp(gt);
    }

    /** Fire the chain's follow-up move onto the chain target. */
    private boolean followUp(long gt) {
        class_1309 tg = chainTarget;
        Move from = chainFrom;
        if (tg == null || from == null || gt > chainUntil || cast != null) return false;
        // A target that is gone, dead, in another world or untargetable closes the chain.
        if (!tg.method_5805() || tg.method_31481() || tg.method_37908() != mob.method_37908() || !Combat.targetable(this, tg)) { closeChain(); return false; }
        Combatant me = combatant();
        Combatant tc = Combat.get(tg);
        if (me.stunUntil > gt || me.fainted || me.immobile(gt) || me.helpless()
                || me.underUntil > gt) return false;
        boolean air = tc.tumble != null;
        if (air && !tc.tumble.chaseable()) return false;
        if (!air && !Tumble.launchable(tg, tc, gt)) { closeChain(); return false; }
        // Air reach is 30 blocks and ground reach is 7.5, each plus the target's width.
        double reach = (air ? 30.0 : 7.5) + tg.method_17681();
        // Being out of range is the one refusal that leaves the chain open for a later press.
        if (mob.method_5739(tg) > reach) return false; // out of range: the chain stays open
        Cast c = Cast.follow(this, MoveBook.chain(air, from), tg);
        if (c == null) return false;
        this.cast = c;
        this.castSlot = -1;
        holdSlot = -1;
        // The window is pushed 80 ticks out so the chain stays open while the follow-up runs.
        me.lastCombat = gt; chainUntil = gt + 80;
        return true;
    }

    /** First type name, "normal" if none. */
    private String lookType() {
        List<String> t = types();
        return t.isEmpty() ? "normal" : t.get(0);
    }

    /** The airborne victim a basic should answer: the locked target first, then
     *  {@code wanted}, then the chain target — the first one in range that is
     *  tumbling and chaseable. */
    private @Nullable class_1309 airborne(@Nullable class_1309 wanted) {
        class_1297 locked = lockId >= 0 ? level().method_8469(lockId) : null;
        // Candidates are checked in order: locked target, wanted, then chain target. The first
        // that qualifies wins.
        for (class_1309 e : new class_1309[] {locked instanceof class_1309 le ? le : null, wanted, chainTarget}) {
            if (e == null || e == mob || e.method_31481() || !e.method_5805()
                    || e.method_37908() != mob.method_37908() || !Combat.targetable(this, e)) continue;
            Combatant tc = Combat.get(e);
            if (tc.fainted || tc.tumble == null || !tc.tumble.chaseable()) continue;
            if (mob.method_5739(e) <= 30.0F + e.method_17681()) return e;
        }
        return null;
    }

    /** Basic attack. During a cast the press is offered to the cast or buffered.
     *  An airborne victim gets an air chain move; otherwise the press advances
     *  the three-step basic string, whose third step fires the chain follow-up
     *  when a chain is open. */
    public boolean tryBasic(@Nullable class_1309 wanted, @Nullable class_243 aim) {
        if (!CustomCobbleBattle.config.basic_attacks) return false;
        long gt = BattleManager.now();
        Guard.lower(this);
        if (cast != null) {
            if (cast.basicInput()) return true;
            basicAskedAt = gt; basicWanted = wanted; return false;
        }
        Combatant me = combatant();
        if (me.stunUntil > gt || me.fainted || me.immobile(gt) || me.helpless()
                || me.underUntil > gt || me.introUntil > gt) return false;
        class_1309 up = airborne(wanted);
        if (up != null) {
            // The chain's own opener is reused when it is the same target; otherwise the first
            // basic of the fighter's type stands in.
            Move from = chainTarget == up && chainFrom != null ? chainFrom : MoveBook.basic(1, lookType());
            Cast c = Cast.follow(this, MoveBook.chain(true, from), up);
            if (c != null) {
                // An air move resets the ground string.
                c.manual = true; cast = c; castSlot = -1; holdSlot = -1; basicStep = 0;
                me.lastCombat = gt; chainTarget = up; chainFrom = from; chainUntil = gt + 80;
                return true;
            }
            // No air move could start: fall through to the ground string.
        }
        // The string advances only from step 1 or 2 pressed within STRING_WINDOW ticks; anything
        // else restarts at 1. With basicStep 1 and a press 10 ticks later, the step is 2; 20 ticks
        // later, it is 1.
        int step = basicStep > 0 && basicStep < 3 && gt - basicAt <= STRING_WINDOW
                ? basicStep + 1 : 1;
        // An open chain turns the third step into the follow-up. If followUp refuses, the ordinary
        // third basic runs instead.
        if (step == 3 && chainTarget != null && gt <= chainUntil && followUp(gt)) {
            basicStep = 0;
            return true;
        }
        Cast c = Cast.start(this, MoveBook.basic(step, lookType()), -1, wanted, aim);
        if (c == null) return false;
        // Step 3 resets the string, so the next press starts again at step 1.
        cast = c; castSlot = -1; holdSlot = -1; basicStep = step >= 3 ? 0 : step;
        me.lastCombat = gt;
        return true;
    }

    /** The fighter was thrown: drop the cast, the chain, the string, knockback and dodge state, and flight. */
    void thrown() {
        interrupt();
        closeChain();
        holdSlot = -1; basicStep = 0; basicAskedAt = -100; airCast = null; knockTicks = 0;
        dodgeUntil = 0;
        Guard.lower(this);
        if (flying) setFlying(false);
    }

    // ---------- dodge ----------

    /** Short i-framed dash along the horizontal part of {@code d}; backsteps when it is
     *  near zero. Client-authoritative sessions move themselves and skip the ground check. */
    public void dodge(class_243 d) {
        long gt = BattleManager.now();
        Guard.lower(this);
        boolean remoteHuman = this instanceof Session session && session.clientAuth;
        boolean localGround = remoteHuman ? ((Session) this).cGround || ((Session) this).cWater
                : mob.method_24828();
        // Remote humans get a 3-tick grace on the dodge cooldown and skip the ground check. The
        // cooldown is 14 ticks, so there are 7 ticks between the dash ending and the next dash.
        if (gt < dodgeReadyAt - (remoteHuman ? 3 : 0) || busy(gt) || !(localGround || remoteHuman)) return;
        class_243 flat = new class_243(d.field_1352, 0.0, d.field_1350);
        if (flat.method_1027() < 1.0E-4) flat = class_243.method_1030(0.0F, yaw).method_1021(-1.0); // backstep
        dodgeDir = flat.method_1029();
        dodgeUntil = gt + 7;
        dodgeReadyAt = gt + 14;
        // i-frames run one tick past the 7-tick dash.
        combatant().iframesUntil = gt + 7 + 1; // i-frames cover the dash
        if (this instanceof Session s && s.clientAuth) {
            s.allowDodge(gt);
        } else {
            mob.method_18800(dodgeDir.field_1352 * 0.75, 0.1, dodgeDir.field_1350 * 0.75);
            mob.field_6007 = true;
        }
        Net.fx(level(), 0, "~dodge", 1, mob, null, mob.method_19538(), dodgeDir, 0, 7, 0);
    }

    // ---------- knockback ----------

    /** Knockback {@code v} for {@code ticks}: the horizontal part decays in drive(),
     *  an upward part is applied at once. Helpless bodies ignore it. */
    public void knock(class_243 v, int ticks) {
        if (combatant().helpless()) return;
        if (this instanceof Session s && s.clientAuth) {
            s.kick(v, ticks);
            return;
        }
        knock = v;
        knockTicks = ticks;
        // Only an upward part above 0.05 is applied, and current horizontal velocity is kept;
        // downward parts are ignored.
        if (v.field_1351 > 0.05) mob.method_18800(mob.method_18798().field_1352, v.field_1351, mob.method_18798().field_1350);
    }

    // ---------- facing ----------

    /** Turn body, yaw and head toward a world point. */
    public void face(class_243 at) {
        class_243 d = at.method_1020(mob.method_19538());
        if (d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 < 1.0E-4) return;
        // atan2 minus 90° inverts ground(): a +Z direction gives 90 - 90 = yaw 0.
        bodyYaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 57.29577951308232) - 90f;
        mob.method_36456(bodyYaw);
        mob.method_5636(bodyYaw);
        mob.method_5847(bodyYaw);
    }

    // ---------- drive ----------

    /** Per-tick movement: tumble, client authority, the cast, knockback and dodge
     *  take precedence in that order; otherwise the input is applied through the
     *  ground or flight model and the body turns toward the movement or lock. */
    public void drive() {
        class_1308 m = mob;
        long gt = BattleManager.now();
        Guard.tick(this, gt);
        // Inputs are zeroed before any branch returns, so no path keeps last tick's values.
        m.field_6212 = 0; m.field_6227 = 0; m.field_6250 = 0;
        Combatant me = combatant();
        if (me.tumble != null) { me.tumble.drive(m); return; } // the tumble owns the body
        if (this instanceof Session s && s.clientAuth) {
            s.holdStill();
            return;
        }
        m.field_6007 = true;
        // Soft landing clears fall distance every tick until it expires.
        if (gt < softLandingUntil) m.method_38785();
        if (me.fainted || me.down || me.introUntil > gt) {
            m.method_18800(0.0, m.method_18798().field_1351, 0.0);
            m.method_6100(false);
            return;
        }
        if (cast != null && cast.ownsMovement()) {
            m.method_6100(false);
            cast.drive(m);
            // The glide is zeroed so ground easing restarts from rest once the cast releases the
            // body.
            glideZ = 0; glideX = 0;
            return;
        }
        // While the airborne cast runs the body is held still in the air.
        if (airCast != null) {
            if (cast == airCast) { m.method_18799(class_243.field_1353); m.method_6100(false); m.method_38785(); return; }
            airCast = null;
        }

        class_243 dv = m.method_18798();
        if (knockTicks > 0) {
            knockTicks--;
            // Each tick keeps 82% of the shove: 1.0, 0.82, then about 0.67. The vertical part is
            // zeroed because knock() already applied it once.
            knock = new class_243(knock.field_1352 * 0.82, 0.0, knock.field_1350 * 0.82);
            m.method_18800(knock.field_1352, dv.field_1351, knock.field_1350);
            m.method_6100(false);
            // The glide takes the shove's speed so ground easing continues from it when the knock
            // ends.
            glideX = knock.field_1352; glideZ = knock.field_1350;
            return;
        }
        if (dodgeUntil > gt) {
            // k falls from 1 to 1/7 over the dash, so horizontal speed eases from 0.8 down to
            // about 0.41 per tick.
            double k = (dodgeUntil - gt) / 7.0;
            m.method_18800(dodgeDir.field_1352 * (0.35 + 0.45 * k), dv.field_1351, dodgeDir.field_1350 * (0.35 + 0.45 * k));
            m.method_6100(false);
            glideX = m.method_18798().field_1352; glideZ = m.method_18798().field_1350;
            return;
        }
        boolean rooted = me.stunUntil > gt || me.immobile(gt)
                || (cast != null && cast.roots() && !(this instanceof Session));
        if (cast != null && cast.facePoint() != null) face(cast.facePoint());
        float fwd = rooted ? 0 : forward, str = rooted ? 0 : strafe;
        boolean moving = Math.abs(fwd) > 0.001 || Math.abs(str) > 0.001;
        double bps = moveBps();
        if ((keys & 2) != 0) bps *= CustomCobbleBattle.config.sprint_multiplier;
        bps *= pace;
        // While casting, humans keep full speed (0.55 for an ult) and AI fighters move at 0.35.
        if (cast != null) bps *= this instanceof Session ? cast.move.ult ? 0.55 : 1.0 : 0.35;
        if (cast != null && cast.charging()) bps *= 0.55;
        if (guard) bps *= 0.35;
        boolean inWater = m.method_5799();
        if (canFly) updateFlight(m, (keys & 1) != 0, inWater);
        double[] hd = ground(fwd, str, yaw, bps / 20.0);
        if (flying || (swimmer && inWater)) {
            // Vertical target in priority order: jump climbs 0.25, sneak sinks 0.32, looking down
            // past 35° while moving dives 0.2. Otherwise flight sinks slowly at 0.02 and swimming
            // holds level.
            double vy = (keys & 1) != 0 ? 0.25 : (keys & 4) != 0 ? -0.32
                    : pitch > 35f && moving ? -0.2 : flying ? -0.02 : 0.0;
            // Flight and swimming give a 1.3x horizontal boost, eased at half the gap per tick.
            m.method_18800(approach(dv.field_1352, hd[0] * 1.3, 0.5), approach(dv.field_1351, vy, 0.4), approach(dv.field_1350, hd[1] * 1.3, 0.5));
            m.method_6100(false);
            glideX = m.method_18798().field_1352; glideZ = m.method_18798().field_1350;
        } else {
            if (inWater) { hd[0] *= 0.6; hd[1] *= 0.6; }  // wade
            if (!m.method_24828() && !inWater) {
                // Airborne: blend toward the input instead of turning instantly.
                m.method_18800(approach(dv.field_1352, hd[0], 0.25), dv.field_1351, approach(dv.field_1350, hd[1], 0.25));
                glideX = m.method_18798().field_1352; glideZ = m.method_18798().field_1350;
            } else {
                // The response is clamped to 0.15..1 and is 1.3x faster when stopping. For
                // example, 0.5 becomes 0.65.
                double approach = class_3532.method_15350(CustomCobbleBattle.config.move_response, 0.15, 1.0);
                if (!moving) approach = Math.min(1.0, approach * 1.3);
                glideX += (hd[0] - glideX) * approach;
                glideZ += (hd[1] - glideZ) * approach;
                // Drift under 0.02 blocks per tick is snapped to zero so the body comes to rest.
                if (!moving && glideX * glideX + glideZ * glideZ < 4.0E-4) {
                    glideX = 0; glideZ = 0;
                }
                m.method_18800(glideX, dv.field_1351, glideZ);
            }
            // Jump on the jump key, or automatically when moving into a wall on the ground.
            boolean jump = !rooted && ((keys & 1) != 0 || (moving && m.method_24828() && m.field_5976));
            m.method_6100(jump);
            // Wall climb: airborne and pushing into a wall gives an upward push.
            climbing = CustomCobbleBattle.config.wall_climb && !rooted && moving && m.field_5976
                    && !m.method_24828() && !inWater;
            if (climbing) {
                class_243 cv = m.method_18798();
                m.method_18800(cv.field_1352, Math.max(cv.field_1351, 0.2), cv.field_1350);
                m.method_38785();
            }
            // The jump clip plays at most once every 8 ticks.
            if (jump && m.method_24828() && gt - lastJumpClip > 8) {
                lastJumpClip = gt;
                Cobble.clip(m, "jump");
            }
        }
        // Turn the body toward the movement direction, or toward the locked target when standing.
        float desired = bodyYaw;
        if (moving) desired = (float) (class_3532.method_15349(hd[1], hd[0]) * 57.29577951308232) - 90f;
        else if (locked() != null) {
            class_243 d = locked().method_19538().method_1020(m.method_19538());
            desired = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 57.29577951308232) - 90f;
        }
        float delta = class_3532.method_15393(desired - bodyYaw);
        // The body turns 60% of the remaining gap per tick, capped at 40°. A 30° gap turns 18°; a
        // 100° gap turns 40°.
        bodyYaw += class_3532.method_15363(delta * 0.6f, -40f, 40f);
        m.method_36456(bodyYaw);
        m.method_5636(bodyYaw);
        // The head follows the camera yaw, at most 50 degrees off the body.
        m.method_5847(bodyYaw + class_3532.method_15363(class_3532.method_15393(yaw - bodyYaw), -50f, 50f));
        // Only the model's pitch is clamped to ±30°; the input pitch keeps its full range.
        m.method_36457(class_3532.method_15363(pitch, -30f, 30f));
    }

    /** Walking speed in blocks per second: configured walk speed scaled by body size,
     *  the speed stat stage (never below 1x when unslowed), paralysis, and event hooks. */
    public double moveBps() {
        Combatant me = combatant();
        boolean unslowed = EventHooks.unslowed(mob);
        double stage = Combatant.statMult(me.stages[4]);
        // Unslowed bodies ignore lowered speed stages but still gain from raised ones.
        double bps = CustomCobbleBattle.config.walk_speed_bps * sizeSpeed() * (unslowed ? Math.max(1, stage) : stage);
        if (!unslowed && me.paralyzed(BattleManager.now())) bps *= 0.55;
        return bps * EventHooks.speed(this);
    }

    // ---------- pose ----------

    /** Resolve and publish the body pose and the sprinting flag. */
    void updatePose(boolean onGround, boolean inWater, double speedBps) {
        airTicks = (onGround || inWater || flying) ? 0 : airTicks + 1;
        String p = poseHold.next(combatant().slpUntil > BattleManager.now() ? "SLEEP"
                : Gait.pose(flying, inWater, onGround, airTicks, speedBps, poseHold.pose));
        // Publish on change, and again every 40 ticks.
        if (!p.equals(lastPose) || BattleManager.now() % 40 == 0) { Cobble.setPose(mob, p); lastPose = p; }
        // The running flag is judged against the per-tick walking speed, and only on the ground
        // outside flight and water.
        boolean run = Gait.running(onGround && !flying && !inWater, speedBps, moveBps() / 20.0);
        if (run != mob.method_5624()) mob.method_5728(run);
    }

    /** Speed factor from body width: 1.0 at 0.6 wide, narrower is faster, clamped to 0.85..1.12. */
    double sizeSpeed() {
        double w = mob.method_17681();
        // Width 1.4 gives 0.8, clamped to 0.85. Width 0.2 gives 1.1.
        double s = 1.0 + (0.6 - w) * 0.25;
        return class_3532.method_15350(s, 0.85, 1.12);
    }

    // ---------- movement model ----------

    /** Toggled flight: four airborne jump presses in a row take off; entering water or
     *  three grounded ticks without jump lands. */
    private void updateFlight(class_1308 m, boolean jumping, boolean inWater) {
        if (!flying) {
            if (jumping && !m.method_24828() && !inWater) {
                // This counts consecutive airborne ticks with the jump bit set. Holding jump for
                // four airborne ticks therefore also takes off.
                if (++airJump >= 4) setFlying(true);
            } else airJump = 0;
        } else if (inWater) {
            setFlying(false);
        } else if (m.method_24828() && !jumping) {
            // Landing needs three grounded ticks in a row without jump; pressing jump resets the
            // count.
            if (++landTicks >= 3) setFlying(false);
        } else landTicks = 0;
    }

    /** Set flight on the entity's gravity flag and the Cobblemon layer. */
    void setFlying(boolean v) {
        flying = v;
        airJump = 0; landTicks = 0;
        mob.method_5875(v);
        Cobble.setFlying(mob, v);
    }

    /** World-plane velocity from forward/strafe input and a yaw in degrees; diagonal input is normalized. */
    public static double[] ground(float forward, float strafe, float yawDeg, double speed) {
        double f = forward;
        double s = strafe;
        double len = Math.sqrt(f * f + s * s);
        if (len < 1.0E-4 || speed <= 0) return new double[] {0, 0};
        // Only input longer than 1 is normalized, so partial input keeps its smaller magnitude.
        // For example, f = s = 1 becomes about 0.707 each.
        if (len > 1) {
            f /= len;
            s /= len;
        }
        double r = Math.toRadians(yawDeg);
        double sin = Math.sin(r), cos = Math.cos(r);
        // At yaw 0, forward maps to +Z and strafe to +X.
        return new double[] {(s * cos - f * sin) * speed, (f * cos + s * sin) * speed};
    }

    /** Move {@code cur} toward {@code to} by fraction {@code f}. */
    static double approach(double cur, double to, double f) {
        return cur + (to - cur) * f;
    }

    // ---------- lifecycle ----------

    /** Clear battle-owned state. Entity resets are best-effort; failures there don't skip the bookkeeping. */
    void release() {
        // Entity resets are grouped so a throw there cannot skip the cast cancel and field
        // clearing below.
        try { mob.method_6100(false); mob.field_6212 = 0; mob.field_6250 = 0; if (flying) setFlying(false);
            mob.method_5648(false); mob.method_5728(false); Cobble.releasePose(mob); } catch (Throwable ignored) { }
        if (cast != null) cast.cancel();
        chainTarget = null; chainFrom = null; holdSlot = -1;
        basicStep = 0; basicAskedAt = -100; basicWanted = null;
        airCast = null;
    }
}

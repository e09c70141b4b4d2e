/*
 * Runs one use of a move by one fighter on the client. The use moves from windup, through an
 * optional hold-to-charge phase and the release, into the per-tick behaviour of the move's shape,
 * and ends in finish. Callers create it with start or follow, call tick once per game tick, and
 * call drive to steer the mob while ownsMovement is true. release fixes the direction and
 * dispatches on move.shape. The tickX methods then advance that shape and send every hit through
 * impact, which pairs Combat.hit with Net.fx and Official effects, and finish reports to
 * fighter.castDone once.
 */
package com.ralverix.townextend.client.xmasbattle.moves;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.Ballistics;
import com.ralverix.townextend.client.xmasbattle.battle.BattleManager;
import com.ralverix.townextend.client.xmasbattle.battle.Cobble;
import com.ralverix.townextend.client.xmasbattle.battle.Combat;
import com.ralverix.townextend.client.xmasbattle.battle.Combatant;
import com.ralverix.townextend.client.xmasbattle.battle.EventHooks;
import com.ralverix.townextend.client.xmasbattle.battle.Fighter;
import com.ralverix.townextend.client.xmasbattle.battle.Net;
import com.ralverix.townextend.client.xmasbattle.fx.Official;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class Cast {
    /**
     * Shared by every cast; the constructor masks the sign bit, so ids stay non-negative after the
     * counter wraps, though they can then repeat.
     */
    private static int nextId = 1;
    public final int id;
    public final Fighter fighter;
    public final Move move;
    /**
     * Holds -1 for casts made by follow; holding compares this against fighter.holdSlot to decide
     * whether a player is still holding.
     */
    public final int slot;
    final class_3218 level;
    /**
     * Drawn once from the mob's random source and sent with every Net.fx call; per-projectile and
     * per-strike effects offset it by idx * 31 or strikes * 31 so that each piece varies.
     */
    final int seed;

    /**
     * t counts ticks since creation, windup included; rt stays -1 until release sets it to 0, and
     * tick increments it before dispatching, so the first shape tick sees rt == 1.
     */
    int t;
    int rt = -1;
    /**
     * done guards nearly every public entry point; cancelled is set only by cancel and changes
     * which end effect finish plays.
     */
    boolean released, done, cancelled;
    public boolean selfStatDone;
    public boolean healDone;

    @Nullable
    class_1309 target;
    class_243 aim;
    class_243 dir = class_243.field_1353;

    /**
     * Entity ids already struck by a dash or wave sweep, so that each entity takes that sweep's
     * hit only once.
     */
    final java.util.Set<Integer> hitIds = new java.util.HashSet<>();

    /**
     * Entity ids that have already received full hit effects from impact; a repeat hit on the same
     * id gets reduced or no follow-up effects.
     */
    private final java.util.Set<Integer> fxHit = new java.util.HashSet<>();

    /**
     * traveled adds the nominal move.speed each dash tick rather than the distance actually
     * covered; blockedTicks counts consecutive ticks with field_5976 set and resets to zero
     * otherwise.
     */
    double traveled;
    int blockedTicks, moveTicks, maxMoveTicks;

    /**
     * leapVel is fixed at release, and drive re-applies its horizontal part every tick. point is
     * the leap landing spot, the wave origin or the grounded strike centre, depending on the
     * shape.
     */
    class_243 leapVel = class_243.field_1353;
    class_243 point;
    boolean striking;
    int strikes;

    /**
     * Projectiles are flagged dead rather than removed, so the list only grows during a cast and
     * tickProjs skips dead entries.
     */
    final List<Proj> projs = new ArrayList<>();
    int launched;
    /**
     * Countdown of backward-hop ticks started by startRetreat; while it is above zero, DASH and
     * SWITCH ticks only count it down, and finish when it reaches zero.
     */
    int retreat;
    boolean erupted;
    /**
     * rushPhase is 0 while a RUSH closes in and 1 once its combo starts, and airIdle treats a
     * value of 2 as idle for PURSUE. nextStrikeAt and endAfter are rt values that schedule combo
     * strikes and the end of the combo.
     */
    int rushPhase;
    int nextStrikeAt;
    int endAfter = -1;
    /**
     * Raised only around individual impact calls and always reset to 1.0 afterwards, so
     * knockScale() reports a boost only while a hit is being resolved.
     */
    double knockScale = 1;
    boolean anyHit;

    /**
     * holdMax is the hold-charge length in ticks and 0 for moves that cannot be held; aiHold is
     * how long an AI fighter keeps holding, rolled once in start.
     */
    int holdMax;
    int aiHold;
    /**
     * Extra ticks a hold may run past holdMax before release is forced; it also caps the
     * configured minimum AI windup.
     */
    static final int HOLD_GRACE = 40;

    /**
     * charge runs from 0 to 1 and is fixed at release. power multiplies every damage call, and the
     * c-prefixed values are copies of the move's stats that release may scale by charge.
     */
    public double charge;
    double power = 1.0;
    double cRange, cRadius, cSpeed;
    int cDur, cHits;
    /**
     * Set by chainInput and basicInput on PURSUE casts; nothing else in this class reads them.
     */
    boolean smashAsked;
    public boolean manual;
    boolean blowAsked;
    int pending;
    int aiBlows;

    /**
     * Effective windup in ticks, which may be longer than move.windup for AI fighters.
     */
    public final int windup;

    @Environment(EnvType.CLIENT)
    static final class Proj {
        class_243 pos, vel;
        final int idx;
        int life;
        boolean dead;

        Proj(class_243 pos, class_243 vel, int idx, int life) {
            this.pos = pos;
            this.vel = vel;
            this.idx = idx;
            this.life = life;
        }
    }

    /**
     * Horizontal distance between centres minus half the sum of the two method_17681 sizes; for
     * centres 3 apart with sizes 1 and 2 the result is 3 - 1.5 = 1.5, and it goes negative when
     * the boxes overlap.
     */
    public static double gap(class_1297 a, class_1297 b) {
        double dx = a.method_23317() - b.method_23317();
        double dz = a.method_23321() - b.method_23321();
        return Math.sqrt(dx * dx + dz * dz) - (a.method_17681() + b.method_17681()) * 0.5;
    }

    /**
     * Reach grows with the mob's size, capped at 3: size 2 with slack 0.3 gives 1 + 0.6 + 0.3 =
     * 1.9. The height window rejects targets more than the mob's height + 0.8 above or the
     * target's height + 0.8 below.
     */
    public static boolean inArm(class_1297 mob, class_1297 tgt, double slack) {
        double reach = 1.0 + 0.30 * Math.min(3.0f, mob.method_17681()) + slack;
        double dy = tgt.method_23318() - mob.method_23318();
        return gap(mob, tgt) <= reach
                && dy < mob.method_17682() + 0.8 && dy > -(tgt.method_17682() + 0.8);
    }

    /**
     * Starts every stat copy from the move, so a cast that is never charged uses the move's own
     * values unchanged.
     */
    private Cast(Fighter f, Move m, int slot) {
        this.id = nextId++ & 0x7fffffff;
        this.fighter = f;
        this.move = m;
        // Only AI fighters using damaging moves that are neither chain nor basic get the
        // configured minimum windup; players and such follow-ups keep the move's own windup.
        int min = (f.isAi() && m.power > 0 && !m.chain && !m.basic)
                ? CustomCobbleBattle.config.ai_min_windup_ticks : 0;
        // Example: a configured minimum of 60 and a move windup of 10 give max(10, min(40, 60)) =
        // 40.
        this.windup = Math.max(m.windup, Math.min(HOLD_GRACE, min));
        this.slot = slot;
        this.level = f.level();
        this.seed = f.mob.method_59922().method_43054();
        this.cRange = m.range;
        this.cRadius = m.radius;
        this.cSpeed = m.speed;
        this.cDur = m.dur;
        this.cHits = m.hits;
    }

    /**
     * Returns null when a substitute cannot be afforded, so callers must handle a null result.
     */
    @Nullable
    public static Cast start(Fighter f, Move m, int slot,
                             @Nullable class_1309 target, @Nullable class_243 aim) {
        Cast c = new Cast(f, m, slot);
        class_243 o = f.center();
        // The given aim is kept only within move.range + 24 of the fighter centre (a squared
        // comparison), otherwise a point along the fighter's pitch and yaw at max(4, range) is
        // used; with range 10, aims up to 34 blocks away are accepted.
        c.aim = aim != null && aim.method_1025(o)
                < (m.range + 24) * (m.range + 24)
                ? aim
                : o.method_1019(class_243.method_1030(f.pitch, f.yaw).method_1021(Math.max(4, m.range)));

        // The target search radius is wider than the move: range 10 gives max(4, 15.5) = 15.5. aim
        // is assigned first because pickTarget measures its cone around it.
        c.target = c.pickTarget(target, Math.max(4, m.range * 1.35 + 2));
        if ("substitute".equals(m.special)) {
            int hp = Combat.hp(f.mob), max = Combat.maxHp(f.mob);
            // Refused at or below a quarter of max HP plus one, or while a substitute is still up:
            // max 100 refuses at 26 HP or less. The phase-6 effect plays and no cast is created.
            if (hp <= max / 4 + 1 || f.combatant().subHp > 0) {
                Net.fx(c.level, c.id, m.fx(), 6,
                        f.mob, null, f.center(), null, c.seed, 0, 0);
                return null;
            }
        }

        // Hold-charge needs both a hold length on the move and the config switch; otherwise
        // holdMax stays 0 and the cast releases right after windup.
        if (m.hold > 0 && CustomCobbleBattle.config.hold_charge) {
            c.holdMax = m.hold;
            if (f.isAi()) c.aiHold = c.aiHoldTicks();
        }
        c.begin();
        return c;
    }

    /**
     * Builds a follow-up cast with slot -1 that takes the given target as is, without pickTarget
     * or an aim range check, and never enters hold-charge.
     */
    @Nullable
    public static Cast follow(Fighter f, Move m, class_1309 target) {
        Cast c = new Cast(f, m, -1);
        c.target = target;
        c.aim = targetCenter(target);
        c.begin();
        return c;
    }

    /**
     * Decides how long an AI holds a charge, drawing with method_43048 on the mob's random source.
     */
    private int aiHoldTicks() {
        var rnd = fighter.mob.method_59922();
        if (target != null) {
            Combatant tc = Combat.get(target);
            // A target that cannot act or move gets a full charge, since it cannot dodge the wait.
            if (tc.helpless() || tc.immobile(BattleManager.now())) return holdMax;
            // Beyond 9 blocks the bound is holdMax + 1, so any hold length up to full is possible.
            if (fighter.mob.method_5739(target) > 9) return rnd.method_43048(holdMax + 1);
        }
        // Up close, or with no target, the hold stays short: holdMax 30 bounds the draw at 11.
        return rnd.method_43048(holdMax / 3 + 1);
    }

    public Move.Shape shape() {
        return move.shape;
    }

    /**
     * Also true while charging, since charging happens before release.
     */
    public boolean inWindup() {
        return !released && !done;
    }

    public boolean holds() {
        return holdMax > 0;
    }

    public boolean charging() {
        return !released && !done && holdMax > 0 && t >= windup;
    }

    /**
     * over counts ticks past windup. With windup 10 and holdMax 30, release is forced by t = 80
     * whatever the input.
     */
    private boolean holding() {
        if (holdMax <= 0) return false;
        int over = t - windup;
        if (over >= holdMax + HOLD_GRACE) return false;
        if (fighter.isAi()) return over < aiHold;
        // A player keeps charging only while the held slot still matches this cast's slot.
        return fighter.holdSlot == slot;
    }

    /**
     * Has an effect only during windup and charge. The acceptance radius (range + 32) and target
     * radius (range * 1.7 + 2) are looser than in start, so steering during windup is not dropped
     * as the fighter drifts.
     */
    public void reaim(@Nullable class_1309 target, @Nullable class_243 aim) {
        if (released || done) return;
        class_243 o = fighter.center();
        this.aim = aim != null && aim.method_1025(o)
                < (move.range + 32) * (move.range + 32)
                ? aim
                : o.method_1019(class_243.method_1030(fighter.pitch, fighter.yaw)
                .method_1021(Math.max(4, move.range)));
        this.target = pickTarget(target, Math.max(4, move.range * 1.7 + 2));
    }

    /**
     * Accepted for a PURSUE cast at any stage until it is done, including after release.
     */
    public boolean chainInput() {
        if (done || move.shape != Move.Shape.PURSUE) return false;
        smashAsked = true;
        return true;
    }

    /**
     * Refused once the pursue sequence has gone past rushPhase 2.
     */
    public boolean basicInput() {
        if (done || move.shape != Move.Shape.PURSUE || rushPhase > 2) return false;
        blowAsked = true;
        return true;
    }

    @Nullable
    public class_1309 aimedAt() {
        return target;
    }

    public boolean airIdle() {
        return !done && released && move.shape == Move.Shape.PURSUE && rushPhase == 2;
    }

    /**
     * Ends a PURSUE cast by playing its phase-3 end effect at the mob's feet and then calling
     * finish.
     */
    public void endAir() {
        if (done || move.shape != Move.Shape.PURSUE) return;
        Net.fx(level, id, move.fx(), 3,
                fighter.mob, null, fighter.mob.method_19538(), dir, seed, 0, 0);
        finish();
    }

    /**
     * Tells whether drive should override the mob's velocity this tick.
     */
    public boolean ownsMovement() {
        if (done) return false;
        return switch (move.shape) {
            case DASH, LEAP, WAVE, DIG, RUSH -> released;
            // These shapes steer only during their approach, that is, while moveTicks is below
            // maxMoveTicks.
            case MELEE, LAUNCH, JAB -> released && moveTicks < maxMoveTicks;
            // PURSUE claims movement for its whole life, windup included.
            case PURSUE -> true;
            case SWITCH -> retreat > 0;
            default -> false;
        };
    }

    /**
     * Before release, ultimate moves, windups of 14 ticks or more, and charging all root the
     * fighter; after release only an ultimate BEAM does.
     */
    public boolean roots() {
        if (done) return false;
        if (!released) return move.ult || windup >= 14 || charging();
        return move.ult && move.shape == Move.Shape.BEAM;
    }

    /**
     * Prefers a living target's position, falls back to aim only before release, and returns null
     * once the cast is done.
     */
    @Nullable
    public class_243 facePoint() {
        if (done) return null;
        if (target != null && target.method_5805()) return target.method_19538();
        if (!released) return aim;
        return null;
    }

    @Nullable
    public class_1309 target() {
        return target;
    }

    public double knockScale() {
        return knockScale;
    }

    /**
     * Shapes that hit around the mob push from its feet, STRIKE pushes from its impact point, and
     * the rest push from half a block behind the mob along dir.
     */
    public class_243 knockFrom() {
        return switch (move.shape) {
            case LEAP, DIG, NOVA -> fighter.mob.method_19538();
            case STRIKE -> point != null ? point : fighter.mob.method_19538();
            default -> fighter.mob.method_19538().method_1020(dir.method_1021(0.5));
        };
    }

    public void cancel() {
        if (done) return;
        cancelled = true;
        finish();
    }

    /**
     * Runs once at creation: it faces the target or aim and plays the phase-0 effect with a
     * duration of windup + holdMax. The effect's flag word combines move.cat with 4096 for
     * ultimates and 8192 for hold moves.
     */
    private void begin() {
        class_1308 m = fighter.mob;
        class_243 face = target != null ? target.method_19538() : aim;
        fighter.face(face);
        Net.fx(level, id, move.fx(), 0,
                m, target, fighter.mouth(), aim, seed, windup + holdMax,
                move.cat | (move.ult ? 4096 : 0)
                        | (holdMax > 0 ? 8192 : 0));
        official(0, target, null);
        com.ralverix.townextend.client.xmasbattle.battle.Cobble.clip(m, Clips.windup(move));
        // A cry plays for heavy, ultimate, charge or sound-look moves, but never on chain moves.
        if (!move.chain && (move.ult || move.power >= 100 || move.has("charge")
                || "sound".equals(move.look()))) com.ralverix.townextend.client.xmasbattle.battle.Cobble.cry(m);
        // A DASH whose first self-stat entry has id 1 applies it at windup start; selfStatDone
        // then makes the later applySelfStats call a no-op.
        if (move.selfStat != null && move.shape == Move.Shape.DASH && move.selfStat[0] == 1) {
            Combat.stat(m, move.selfStat[0], move.selfStat[1], m);
            selfStatDone = true;
        }
        // The underground window covers the windup, the move duration and 20 more ticks; eruption
        // or finish clears it early.
        if (move.shape == Move.Shape.DIG) {
            Combatant c = fighter.combatant();
            c.underUntil = BattleManager.now() + windup + move.dur + 20;
        }
    }

    private void anim(String... loops) {
        Cobble.anim(fighter.mob, Net.near(level, fighter.mob.method_19538()), loops);
    }

    /**
     * Called once per tick by the owner; each call does only one of three things: windup or hold,
     * release, or one shape tick.
     */
    public void tick() {
        if (done) return;
        class_1308 m = fighter.mob;
        // A mob that fails method_5805 or returns true from method_31481 cancels the cast, so
        // finish and castDone still run.
        if (!m.method_5805() || m.method_31481()) {
            cancel();
            return;
        }
        t++;
        if (!released) {
            // A windup target that fails method_5805 is dropped, so release aims at aim instead.
            if (target != null && !target.method_5805()) target = null;
            if (t < windup) return;
            // While holding with no target, aim follows the fighter's current facing, so a
            // player's turning steers the charged shot.
            if (holding()) {
                if (target == null) {
                    aim = fighter.center().method_1019(class_243.method_1030(fighter.pitch, fighter.yaw)
                            .method_1021(Math.max(4, move.range)));
                }
                return;
            }
            // Release takes up this whole tick; shape ticks begin on the next one.
            release();
            return;
        }
        rt++;
        switch (move.shape) {
            case DASH -> {
                if (retreat > 0) {
                    if (--retreat <= 0) finish();
                } else tickDash();
            }
            case LEAP -> tickLeap();
            case WAVE -> tickWave();
            case DIG -> tickDig();
            case RUSH -> tickRush();
            case MELEE -> tickMelee();
            case LAUNCH, JAB -> Chains.tickLaunch(this);
            case PURSUE -> Chains.tickAir(this);
            case SWITCH -> {
                if (retreat > 0) {
                    if (--retreat <= 0) finish();
                } else tickProjs();
            }
            case STRIKE -> tickStrike();
            case BEAM -> tickBeam();
            case PROJ, MULTI -> tickProjs();
            // A released shape with no per-tick step ends on its first tick after release.
            default -> finish();
        }
    }

    private void release() {
        released = true;
        rt = 0;
        class_1308 m = fighter.mob;
        if (holdMax > 0) {
            // Example: windup 10 and holdMax 30, released at t = 25, gives charge 0.5; releasing
            // past the hold window still clamps to 1.
            charge = class_3532.method_15350((double) (t - windup) / holdMax, 0, 1);
            power = Ballistics.chargeDamage(charge, move.ult);
            cRange = move.range * Ballistics.chargeRange(charge);
            if (move.shape == Move.Shape.BEAM) {
                cDur = (int) Math.round(move.dur * Ballistics.chargeBeamTime(charge));
                cHits = Ballistics.chargeBeamHits(move.hits, charge);
            } else {
                cRadius = move.radius * Ballistics.chargeRadius(charge);
                cSpeed = move.speed * (1 + 0.25 * charge);
            }
            // Sends the hold-release marker with the tick count and the charge as a whole
            // percentage (0.5 sends 50).
            Net.fx(level, id, "~hold", 1,
                    m, target, fighter.mouth(), null, seed, t,
                    (int) Math.round(charge * 100.0));
        }
        class_243 o = fighter.mouth();
        // Drops a target that fails method_5805 or is no longer targetable at the moment of
        // release, so the shot follows aim instead.
        if (target != null && (!target.method_5805() || !Combat.targetable(fighter, target))) {
            target = null;
        }
        class_243 goal = target != null ? targetCenter(target) : aim;
        dir = goal.method_1020(o);
        // When the goal sits on the mouth point, the normalise would fail, so the fighter's pitch
        // and yaw give the direction.
        if (dir.method_1027() < 1.0e-4) dir = class_243.method_1030(fighter.pitch, fighter.yaw);
        dir = dir.method_1029();
        class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
        com.ralverix.townextend.client.xmasbattle.battle.Cobble.clip(m, Clips.release(move));
        if ("growl".equals(move.id) || "nastyplot".equals(move.id)) com.ralverix.townextend.client.xmasbattle.battle.Cobble.cry(m);
        // BOLT and STRIKE play their phase-1 effect later, once their end point is known.
        if (move.shape != Move.Shape.BOLT && move.shape != Move.Shape.STRIKE) {
            official(1, target, null);
        }
        switch (move.shape) {
            case DASH -> {
                dir = flat.method_1027() < 1e-4
                        ? class_243.method_1030(0, fighter.bodyYaw)
                        : flat.method_1029();
                fighter.face(m.method_19538().method_1019(dir));
                // The tick budget is the distance over speed plus 3 spare ticks: range 8 at speed
                // 1 gives 11.
                maxMoveTicks = (int) Math.ceil(move.range / move.speed) + 3;
                Net.fx(level, id, move.fx(), 1,
                        m, target, m.method_19538(), dir, seed, maxMoveTicks, 0);
            }
            case LEAP -> releaseLeap();
            case WAVE -> {
                dir = flat.method_1027() < 1e-4
                        ? class_243.method_1030(0, fighter.bodyYaw)
                        : flat.method_1029();
                fighter.face(m.method_19538().method_1019(dir));
                // The wave starts one block behind the mob, and tickWave pushes its front forward
                // from here.
                point = m.method_19538().method_1020(dir.method_1021(1.0));
                maxMoveTicks = (int) Math.ceil(move.range / move.speed);
                Net.fx(level, id, move.fx(), 1, m, target, point, dir, seed,
                        maxMoveTicks, (int) Math.round(move.radius * 10));
            }
            // method_5648 is switched on for the burrow; tickDig and finish switch it off again.
            case DIG -> {
                m.method_5648(true);
                maxMoveTicks = move.dur;
                Net.fx(level, id, move.fx(), 1, m, target, m.method_19538(), dir, seed, move.dur, 0);
            }
            case RUSH -> releaseRush();
            // Aims flat at the target, searching ahead within melee_dash_range if there is none,
            // then sizes a short lunge from the remaining gap.
            case MELEE -> {
                dir = flat.method_1027() < 1e-4
                        ? class_243.method_1030(0, fighter.bodyYaw)
                        : flat.method_1029();
                if (target == null || !target.method_5805())
                    target = nearestAhead(CustomCobbleBattle.config.melee_dash_range, dir);
                if (target != null) {
                    class_243 toIt = new class_243(target.method_23317() - m.method_23317(), 0,
                            target.method_23321() - m.method_23321());
                    if (toIt.method_1027() > 1.0e-4) {
                        dir = toIt.method_1029();
                        fighter.face(m.method_19538().method_1019(dir));
                    }
                }
                // The gap keeps 0.6 in hand. Example: distance 6 with both sizes 1 gives 6 - 1 -
                // 0.6 = 4.4; with no target a fixed 1.2 is used.
                double gap = target != null
                        ? m.method_5739(target) - (m.method_17681() + target.method_17681()) * 0.5 - 0.60
                        : 1.2;
                double far = CustomCobbleBattle.config.melee_dash_range;
                // Only gaps between 3.3 and melee_dash_range get a fast lunge: 4.4 gives min(1.7,
                // max(0.55, 0.733)) = 0.733.
                meleeSpeed = target != null && gap > 3.3 && gap <= far
                        ? Math.min(1.7, Math.max(0.55, gap / 6.0))
                        : 0.55;
                // The lunge is capped at 8 ticks when fast and 6 when slow: 4.4 at 0.733 gives
                // min(8, 6) = 6, and no target gives min(6, ceil(1.2 / 0.55) = 3) = 3.
                maxMoveTicks = gap > 0.20
                        ? Math.min(meleeSpeed > 0.56 ? 8 : 6,
                        (int) Math.ceil(gap / meleeSpeed)) : 0;
                Net.fx(level, id, move.fx(), 1, m, target, m.method_19538(), dir, seed, maxMoveTicks, 0);
                // A gap of 0.2 or less gives no approach, so the first strike lands on the release
                // tick.
                if (maxMoveTicks == 0) strikeMelee();
            }
            case LAUNCH, JAB -> Chains.releaseLaunch(this);
            case PURSUE -> Chains.releaseAir(this);
            // A single projectile, index 0, leaves from the mouth; tickProjs flies it.
            case SWITCH, PROJ -> launch(o, dir, 0);
            // NOVA resolves entirely on the release tick: blast, area hits around the centre, an
            // optional half-max-HP self cost for explode, then finish.
            case NOVA -> {
                Net.fx(level, id, move.fx(), 1, m, null, fighter.center(), new class_243(move.radius, 0, 0), seed, 0, 0);
                Clash.blast(this, fighter.center(), move.radius);
                for (class_1309 e : around(fighter.center(), move.radius)) impact(e, 1.0);
                if (move.has("explode")) selfCost(0.5);
                finish();
            }
            case STRIKE -> {
                class_243 p = target != null ? target.method_19538() : aim;
                // An aim beyond move.range is pulled back along the same line to exactly
                // move.range.
                if (p.method_1022(m.method_19538()) > move.range) {
                    p = m.method_19538().method_1019(p.method_1020(m.method_19538()).method_1029().method_1021(move.range));
                }
                // The point is snapped to the ground, and tickStrike lands the hits there after
                // move.dur ticks.
                point = ground(p);
                Net.fx(level, id, move.fx(), 1, m, target, point, new class_243(move.radius, 0, 0), seed, move.dur, 0);
                official(1, target, point.method_1031(0, 0.2, 0));
            }
            case BEAM -> Net.fx(level, id, move.fx(), 1, m, target, o, endOfRay(o, dir, cRange), seed, cDur, 0);
            // MULTI fires nothing now; tickProjs emits its volley over the following ticks.
            case MULTI -> launched = 0;
            case BOLT -> releaseBolt(o);
            // CONE hits everything within move.range whose flat direction lies within half of
            // move.angle of the aim; entities straight above or below are skipped.
            case CONE -> {
                Net.fx(level, id, move.fx(), 1, m, target, o, flat.method_1027() < 1e-4 ? dir : flat.method_1029(), seed, 0, 0);
                for (class_1309 e : around(fighter.center(), move.range)) {
                    class_243 to = e.method_19538().method_1020(m.method_19538());
                    class_243 tf = new class_243(to.field_1352, 0, to.field_1350);
                    if (tf.method_1027() < 1e-4 || flat.method_1027() < 1e-4) continue;
                    double cos = tf.method_1029().method_1026(flat.method_1029());
                    // With angle 90 the test is cos >= cos 45°, about 0.707.
                    if (cos >= Math.cos(Math.toRadians(move.angle / 2.0))) impact(e, 1.0);
                }
                finish();
            }
            case SELF -> {
                releaseSelf();
                finish();
            }
            default -> {
            }
        }
    }

    /**
     * Resolves the bolt at once: an instant hit on the target, on the first entity along the ray,
     * or a miss effect at the ray's end.
     */
    private void releaseBolt(class_243 o) {
        class_1308 m = fighter.mob;
        class_1309 tg = target;
        class_243 end;
        // The chosen target is kept only within range * 1.3 + 1 (14 blocks for range 10) and with
        // a clear block line to its centre.
        if (tg != null && tg.method_5739(m) <= move.range * 1.3 + 1 && sees(o, targetCenter(tg))) {
            end = targetCenter(tg);
        } else {
            tg = null;
            end = endOfRay(o, dir, move.range);
            class_1309 onRay = firstOnRay(o, end);
            if (onRay != null) {
                tg = onRay;
                end = targetCenter(onRay);
            }
        }
        Net.fx(level, id, move.fx(), 1, m, tg, o, end, seed, 0, 0);
        official(1, tg, end);
        if (tg != null) impact(tg, 1.0);
        else {
            Net.fx(level, id, move.fx(), 2, m, null, end, dir, seed, 0, 0);
            official(2, null, end);
        }
        finish();
    }

    /**
     * Picks the entity that best balances distance and alignment with the given direction, falling
     * back to the body yaw when the direction is near zero.
     */
    @Nullable
    private class_1309 nearestAhead(double range, class_243 ahead) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        class_243 a = ahead != null && ahead.method_1027() >= 1e-4
                ? ahead.method_1029() : class_243.method_1030(0, fighter.bodyYaw);
        for (class_1309 e : around(fighter.center(), range)) {
            class_243 flat = new class_243(e.method_23317() - fighter.mob.method_23317(), 0,
                    e.method_23321() - fighter.mob.method_23321());
            double dist = flat.method_1033();
            // An entity standing on the mob's own horizontal spot wins outright, since it has no
            // direction to score.
            if (dist < 1e-3) return e;
            double cos = flat.method_1029().method_1026(a);
            // Entities behind the mob, below cos -0.2, are ignored.
            if (cos < -0.2) continue;
            // Lower scores win. Straight ahead at 4 blocks scores 4 × 0.6 = 2.4, which beats
            // sideways at 2 blocks, 2 × 1.6 = 3.2.
            double score = dist * (1.6 - cos);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /**
     * Computes a ballistic hop toward the target or aim with a fixed flight time T; drive keeps
     * the horizontal speed and tickLeap detects the landing.
     */
    private void releaseLeap() {
        class_1308 m = fighter.mob;
        // With no target, one is searched for within range + 3 in the direction of the aim.
        if ((target == null || !target.method_5805()) && aim != null)
            target = nearestAhead(move.range + 3,
                    new class_243(aim.field_1352 - m.method_23317(), 0, aim.field_1350 - m.method_23321()));
        class_243 p = target != null ? target.method_19538() : aim;
        class_243 d = p.method_1020(m.method_19538());
        class_243 flat = new class_243(d.field_1352, 0, d.field_1350);
        double dist = Math.min(move.range, flat.method_1033());
        // The hop stops short of a target by 40% of its size, so the mob lands beside it rather
        // than on it.
        if (target != null) dist = Math.max(0, dist - target.method_17681() * 0.4);
        class_243 fdir = flat.method_1027() < 1e-4
                ? class_243.method_1030(0, fighter.bodyYaw) : flat.method_1029();
        dir = fdir;
        fighter.face(m.method_19538().method_1019(fdir));
        boolean high = "dive".equals(move.look());
        // Normal leap: distance 6 gives round(12) = 12, inside the 8 to 16 clamp; a dive uses 0.4
        // per tick clamped to 14 to 22.
        int T = high
                ? class_3532.method_15340((int) Math.round(dist / 0.4), 14, 22)
                : class_3532.method_15340((int) Math.round(dist / 0.5), 8, 16);
        // With T = 12, vy = 0.48 + 0.06 = 0.54, and the horizontal speed is 6 / 12 = 0.5 per tick.
        double vy = 0.08 * T * 0.5 + 0.06;
        leapVel = new class_243(fdir.field_1352 * dist / T, vy, fdir.field_1350 * dist / T);
        point = m.method_19538().method_1019(fdir.method_1021(dist));
        // Twelve spare ticks, so tickLeap still ends the leap if no landing is ever detected.
        maxMoveTicks = T + 12;
        m.method_18799(leapVel);
        m.field_6007 = true;
        Net.fx(level, id, move.fx(), 1, m, target, m.method_19538(), point, seed, T, 0);
    }

    /**
     * Applies every self effect the move carries; dur is only what the release effect is told and
     * is overridden by charge, substitute and field.
     */
    private void releaseSelf() {
        class_1308 m = fighter.mob;
        Combatant c = fighter.combatant();
        long now = BattleManager.now();
        int dur = move.dur;
        if (move.has("protect")) c.protectUntil = now + Math.max(10, dur);
        if (move.has("endure")) c.endureUntil = now + Math.max(40, dur);
        // Timed buffs get minimum lengths (10, 40, 160 ticks), so a move with a short or zero dur
        // still grants a usable window.
        if (move.has("lightscreen") || move.has("auroraveil"))
            c.lightUntil = now + Math.max(160, dur);
        if (move.has("reflect") || move.has("auroraveil"))
            c.reflectUntil = now + Math.max(160, dur);
        if (move.has("charge")) {
            c.chargedUntil = now + 300;
            dur = 300;
        }
        // Costs a quarter of max HP but never drops HP below 1: max 100 at 60 HP leaves 35 HP and
        // sets subHp to 26.
        if (move.has("substitute")) {
            int max = Combat.maxHp(m), hp = Combat.hp(m);
            int cost = Math.max(1, max / 4);
            Cobble.setHp(m, Math.max(1, hp - cost));
            c.subHp = cost + 1;
            Net.hit(level, m, cost, Math.max(1, hp - cost), max, 0);
            dur = 1200;
        }
        String field = move.param("field");
        // A field parameter names the field type and holds it for 400 ticks.
        if (field != null) { c.fieldType = field; c.fieldUntil = now + 400; dur = 400; }
        if (move.has("focus")) c.focusUntil = now + 200;
        if (move.has("bellydrum")) selfCost(0.5);
        if (move.has("rest")) {
            Combat.cureMajor(c);
            c.slpUntil = now + 3 * 20;
            c.slpSince = now;
        }
        // Heals a fraction of max HP, rounded and at least 1: 0.5 of 80 heals 40.
        if (move.heal > 0) Combat.heal(m, (int) Math.max(1, Math.round(Combat.maxHp(m) * move.heal)), true);
        Net.fx(level, id, move.fx(), 1,
                m, null, m.method_19538(), null, seed, dur, 0);
        applySelfStats();
        c.lastCombat = now;
    }

    /**
     * Runs at most once per cast, whichever of release, dash end or rush end reaches it first.
     */
    public void applySelfStats() {
        if (selfStatDone) return;
        selfStatDone = true;
        class_1308 m = fighter.mob;
        for (int[] st : move.selfStats) {
            // Each entry is rolled on its own: it applies when a draw bounded by 100 falls below
            // st[2].
            if (m.method_59922().method_43048(100) < st[2]) Combat.stat(m, st[0], st[1], m);
        }
    }

    /**
     * Takes part of max HP but never goes below 1 HP, and sends no hit when nothing would be lost.
     */
    private void selfCost(double part) {
        class_1308 m = fighter.mob;
        int max = Combat.maxHp(m), hp = Combat.hp(m);
        int left = Math.max(1, hp - (int) Math.round(max * part));
        // Example: max 80, part 0.5, at 30 HP leaves max(1, -10) = 1, a loss of 29; already at 1
        // HP the method returns here.
        if (left >= hp) return;
        Combat.setHpPublic(m, left);
        Net.hit(level, m, hp - left, left, max, 0);
    }

    /**
     * Replaces the mob's horizontal velocity each tick while keeping its vertical part; callers
     * use it while ownsMovement is true.
     */
    public void drive(class_1308 m) {
        class_243 cur = m.method_18798();
        // The backward hop overrides whatever the shape would do, at 0.85 per tick away from dir.
        if (retreat > 0 && move.shape == Move.Shape.DASH) {
            m.method_18800(-dir.field_1352 * 0.85, cur.field_1351, -dir.field_1350 * 0.85);
            m.field_6007 = true;
            return;
        }
        switch (move.shape) {
            case DASH -> {
                // The first two dash ticks run at 70% speed before full speed.
                double sp = move.speed * (moveTicks < 2 ? 0.7 : 1.0);
                m.method_18800(dir.field_1352 * sp, cur.field_1351, dir.field_1350 * sp);
                m.method_6100(m.field_5976 && m.method_24828());
            }
            case LEAP -> m.method_18800(leapVel.field_1352, cur.field_1351, leapVel.field_1350);
            case WAVE -> m.method_18800(dir.field_1352 * move.speed, cur.field_1351, dir.field_1350 * move.speed);
            // A burrowing DIG homes on the target's current position; after eruption only the
            // horizontal motion is zeroed.
            case DIG -> {
                if (erupted) {
                    m.method_18800(0, cur.field_1351, 0);
                    return;
                }
                class_243 to = target != null ? target.method_19538().method_1020(m.method_19538()) : dir;
                class_243 f = new class_243(to.field_1352, 0, to.field_1350);
                if (f.method_1027() > 1e-4) f = f.method_1029();
                m.method_18800(f.field_1352 * move.speed, cur.field_1351, f.field_1350 * move.speed);
                m.method_6100(m.field_5976 && m.method_24828());
            }
            case RUSH -> {
                // Phase 0 charges at speed; once the combo starts only a 0.04 creep toward dir
                // remains, so the mob stays in reach.
                if (rushPhase == 0) {
                    double sp = move.speed * (moveTicks < 2 ? 0.75 : 1.0);
                    m.method_18800(dir.field_1352 * sp, cur.field_1351, dir.field_1350 * sp);
                    m.method_6100(m.field_5976 && m.method_24828());
                } else m.method_18800(dir.field_1352 * 0.04, cur.field_1351, dir.field_1350 * 0.04);
            }
            case MELEE -> {
                if (target != null && target.method_5805()) {
                    class_243 to = new class_243(target.method_23317() - m.method_23317(), 0,
                            target.method_23321() - m.method_23321());
                    // dir is updated only when the target is more than 0.2 blocks away
                    // horizontally, which avoids jitter when the two overlap.
                    if (to.method_1027() > 0.04) dir = to.method_1029();
                    fighter.face(m.method_19538().method_1019(dir));
                }
                m.method_18800(dir.field_1352 * meleeSpeed, cur.field_1351, dir.field_1350 * meleeSpeed);
                m.method_6100(m.field_5976 && m.method_24828());
            }
            case LAUNCH, JAB, PURSUE -> Chains.drive(this, m);
            case SWITCH -> m.method_18800(-dir.field_1352 * 0.85, cur.field_1351, -dir.field_1350 * 0.85);
            default -> {
            }
        }
        // Every path reaches this line except the retreat and erupted-DIG early returns; the
        // retreat path sets it itself.
        m.field_6007 = true;
    }


    /**
     * Sweeps a ray each tick for cDur ticks and deals cHits evenly spaced hits, each worth
     * 1/cHits, to the first entity on it.
     */
    private void tickBeam() {
        class_1308 m = fighter.mob;
        class_243 o = fighter.mouth();
        // A living target steers the beam; without one it holds the release direction.
        if (target != null && target.method_5805()) dir = targetCenter(target).method_1020(o).method_1029();
        class_243 end = endOfRay(o, dir, cRange);
        class_1309 on = firstOnRay(o, end);
        if (on != null) end = targetCenter(on);
        Clash.sweep(this, o, end, 0.5);
        // cDur 40 with cHits 5 hits every 8 ticks, at rt 8, 16, 24, 32 and 40, while the ray finds
        // an entity.
        int every = Math.max(2, cDur / Math.max(1, cHits));
        if (rt % 2 == 0) Net.fx(level, id, move.fx(), 4,
                m, on, o, end, seed, cDur - rt, 0);
        // A tick with nothing on the ray just skips its slot, so a beam can end with fewer than
        // cHits hits.
        if (on != null && rt % every == 0 && strikes < cHits) {
            strikes++;
            // The last hit knocks with 1 + 1.6 × charge and earlier hits with 1 + 0.6 × charge;
            // without charge both are 1.
            knockScale = 1.0 + charge * (strikes >= cHits ? 1.6 : 0.6);
            impact(on, 1.0 / cHits);
            knockScale = 1.0;
        }
        // On the final tick both the last hit and the end happen, since the hit check comes first.
        if (rt >= cDur) {
            Net.fx(level, id, move.fx(), 3, m, null, end, null, seed, 0, 0);
            finish();
        }
    }


    /**
     * Adds one projectile moving at cSpeed along d.
     */
    private void launch(class_243 o, class_243 d, int idx) {
        // Lifetime covers the range plus 6 ticks: cRange 20 at cSpeed 2 gives 16 ticks.
        int life = (int) Math.ceil(cRange / cSpeed) + 6;
        class_243 v = d.method_1029().method_1021(cSpeed);
        projs.add(new Proj(o, v, idx, life));
        Net.fx(level, id, move.fx(), 1,
                fighter.mob, target, o, v, seed + idx * 31, life, idx);
    }

    /**
     * Moves every live projectile one step, resolving entity, block and expiry hits, and for MULTI
     * also emits the volley over time.
     */
    private void tickProjs() {
        class_1308 m = fighter.mob;
        // MULTI fires one projectile on every even rt, so 5 hits leave at rt 2, 4, 6, 8 and 10.
        if (move.shape == Move.Shape.MULTI && launched < move.hits && rt % 2 == 0) {
            // Offsets are centred on the aim: 5 projectiles spread at -1.1, -0.55, 0, 0.55 and 1.1
            // sideways.
            double spread = (launched - (move.hits - 1) / 2.0) * 0.55;
            class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352).method_1029();
            // Alternating lift values of 0.35 and 0.6 arch neighbouring projectiles differently.
            class_243 d0 = dir.method_1019(side.method_1021(spread)).method_1031(0, 0.35 + (launched % 2) * 0.25, 0);
            launch(fighter.mouth(), d0, launched);
            launched++;
        }
        boolean any = false;
        for (Proj p : projs) {
            if (p.dead) continue;
            any = true;
            // Homing and MULTI projectiles blend toward the target each tick (22% for MULTI, 12%
            // otherwise) and are then rescaled to cSpeed.
            if ((move.homing || move.shape == Move.Shape.MULTI) && target != null && target.method_5805()) {
                class_243 want = targetCenter(target).method_1020(p.pos).method_1029().method_1021(cSpeed);
                double k = move.shape == Move.Shape.MULTI ? 0.22 : 0.12;
                p.vel = p.vel.method_1021(1 - k).method_1019(want.method_1021(k));
                double len = p.vel.method_1033();
                if (len > 1.0e-4) p.vel = p.vel.method_1021(cSpeed / len);
            }
            class_243 next = p.pos.method_1019(p.vel);
            // When Clash.meet returns true, this projectile is skipped for the rest of the tick
            // and does not advance.
            if (Clash.meet(this, p, next)) continue;
            class_1309 hitE = null;
            class_243 hitAt = null;
            double best = Double.MAX_VALUE;
            // Entities are gathered from a box around the tick's path; each candidate's own box is
            // padded by 0.55 plus up to 0.5 more for wide projectiles.
            class_238 sweep = new class_238(p.pos, next).method_1014(Math.max(0.6, cRadius * 0.5) + 0.4);
            for (class_1297 e : level.method_8333(m, sweep, x -> Combat.targetable(fighter, x))) {
                class_238 bb = e.method_5829().method_1014(0.55 + Math.min(0.5, cRadius * 0.2));
                Optional<class_243> c = bb.method_992(p.pos, next);
                // A projectile already inside a box counts as hitting at its current position,
                // distance zero.
                class_243 at = bb.method_1006(p.pos) ? p.pos : c.orElse(null);
                if (at == null) continue;
                double dsq = p.pos.method_1025(at);
                if (dsq < best) {
                    best = dsq;
                    hitE = (class_1309) e;
                    hitAt = at;
                }
            }
            class_3965 block = level.method_17742(new class_3959(p.pos, next,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, m));
            // A block wins over an entity only when the block hit is closer, so a projectile never
            // passes through a wall to reach someone.
            boolean wall = block.method_17783() != class_239.class_240.field_1333
                    && (hitE == null || p.pos.method_1025(block.method_17784()) < best);
            if (hitE != null && !wall) {
                p.dead = true;
                projImpact(p, hitAt, hitE);
                continue;
            }
            if (wall) {
                p.dead = true;
                projImpact(p, block.method_17784(), null);
                continue;
            }
            p.pos = next;
            // On expiry, large projectiles or ones with an EventHooks blast still detonate where
            // they are; the rest play a fizzle effect.
            if (--p.life <= 0) {
                p.dead = true;
                if (cRadius >= 2.0 || EventHooks.blast(fighter, charge) > 0) {
                    projImpact(p, p.pos, null);
                } else {
                    Net.fx(level, id, move.fx(), 3,
                            m, null, p.pos, null, seed + p.idx * 31, 0, p.idx);
                }
                // A SWITCH starts its retreat even when the projectile expired without hitting.
                if (move.shape == Move.Shape.SWITCH) startRetreat();
            }
        }
        // The cast ends once no projectile is live, the whole MULTI volley has left, and no
        // retreat is running.
        boolean allOut = move.shape != Move.Shape.MULTI || launched >= move.hits;
        if (!any && allOut && retreat <= 0) finish();
    }

    /**
     * Resolves a projectile hit either as an area blast around at or as a single direct hit, with
     * a miss effect when neither applies.
     */
    private void projImpact(Proj p, class_243 at, @Nullable class_1309 direct) {
        class_1308 m = fighter.mob;
        // Each MULTI projectile deals 1/hits of the damage, so a full volley adds up to one hit.
        double mul = move.shape == Move.Shape.MULTI ? 1.0 / move.hits : 1.0;
        knockScale = 1.0 + charge * 1.6;
        // The blast radius is the larger of the projectile radius and any EventHooks blast, so a
        // hook can turn a small shot into an area hit.
        double blast = Math.max(cRadius, EventHooks.blast(fighter, charge));
        if (cRadius >= 2.0 || blast > cRadius) {
            Net.fx(level, id, move.fx(), 8,
                    m, direct, at, null, seed + p.idx * 31, p.idx, 0);
            if (cRadius < 2.0) Net.fx(level, id, move.fx(), 2,
                    m, direct, at, p.vel, seed + p.idx * 31, p.idx, 0);
            official(3, direct, at);
            boolean got = false;
            for (class_1309 e : around(at, blast)) {
                if (e == direct) got = true;
                impact(e, mul, p.idx);
            }
            // A direct target outside the blast sphere still takes its hit, once.
            if (direct != null && !got) impact(direct, mul, p.idx);
        } else if (direct != null) {
            impact(direct, mul, p.idx);
        } else {
            Net.fx(level, id, move.fx(), 2,
                    m, null, at, p.vel, seed + p.idx * 31, p.idx, 0);
            // For MULTI only the first projectile's miss plays the official effect, so the sound
            // does not repeat across the volley.
            if (p.idx == 0 || move.shape != Move.Shape.MULTI) official(2, null, at);
        }
        knockScale = 1.0;
        if (move.shape == Move.Shape.SWITCH) startRetreat();
    }

    /**
     * Hops the mob back and up, grants 6 ticks of iframesUntil and runs for 9 ticks; calls made
     * while a retreat is running do nothing.
     */
    private void startRetreat() {
        if (retreat > 0) return;
        retreat = 9;
        class_1308 m = fighter.mob;
        m.method_18800(-dir.field_1352 * 0.85, 0.42, -dir.field_1350 * 0.85);
        m.field_6007 = true;
        fighter.combatant().iframesUntil = BattleManager.now() + 6;
        Net.fx(level, id, move.fx(), 4,
                m, null, m.method_19538(), dir, seed, retreat, 1);
    }


    /**
     * Moves the dash forward and hits, nearest first, everything in a padded box reaching 0.9 ×
     * speed ahead.
     */
    private void tickDash() {
        class_1308 m = fighter.mob;
        moveTicks++;
        traveled += move.speed;
        // The box looks ahead along dir so that hits register before the mob walks into the
        // target.
        class_238 box = m.method_5829().method_1014(0.8).method_18804(dir.method_1021(move.speed * 0.9));
        List<class_1297> hits = level.method_8333(m, box,
                x -> Combat.targetable(fighter, x) && !hitIds.contains(x.method_5628()));
        hits.sort(Comparator.comparingDouble(e -> e.method_5858(m)));
        for (class_1297 e : hits) {
            hitIds.add(e.method_5628());
            impact((class_1309) e, 1.0);
            // A retreat move stops at the first hit and hops back instead of ending the dash here.
            if (move.has("retreat")) {
                Net.fx(level, id, move.fx(), 3,
                        m, null, m.method_19538(), dir, seed, 0, 0);
                applySelfStats();
                startRetreat();
                return;
            }
            // Without pierce, the first hit recoils the fighter and ends the dash; pierce lets the
            // loop hit every entity in the box.
            if (!move.pierce) {
                fighter.knock(new class_243(-dir.field_1352 * 0.35, 0.15, -dir.field_1350 * 0.35), 4);
                endDash();
                return;
            }
        }
        if (m.field_5976) blockedTicks++;
        else blockedTicks = 0;
        // The dash ends after covering its nominal range, running out of ticks, or being blocked
        // for 3 ticks in a row.
        if (traveled >= move.range || moveTicks >= maxMoveTicks || blockedTicks >= 3)
            endDash();
    }

    /**
     * Also ends a RUSH that never reached combo range.
     */
    private void endDash() {
        class_1308 m = fighter.mob;
        Net.fx(level, id, move.fx(), 3,
                m, null, m.method_19538(), dir, seed, 0, 0);
        applySelfStats();
        finish();
    }


    /**
     * First runs the approach ticks and strikes when they run out; then each further strike comes
     * every 5 rt ticks until move.hits is reached.
     */
    private void tickMelee() {
        if (moveTicks < maxMoveTicks) {
            moveTicks++;
            // A fast lunge stops early once the target is within reach plus 0.3, so the mob does
            // not overrun it.
            if (meleeSpeed > 0.56 && target != null && target.method_5805()
                    && inArm(fighter.mob, target, 0.30))
                moveTicks = maxMoveTicks;
            if (moveTicks >= maxMoveTicks) strikeMelee();
            return;
        }
        if (strikes > 0 && strikes < move.hits && rt % 5 == 0) strikeMelee();
        else if (strikes >= move.hits || strikes == 0) finish();
    }

    /**
     * Set at release and read by drive and tickMelee; 0.55 is the slow default, which the 0.56
     * checks tell apart from a fast lunge.
     */
    private double meleeSpeed = 0.55;

    /**
     * Each call is one strike of the combo and deals 1/hits of the damage.
     */
    private void strikeMelee() {
        class_1308 m = fighter.mob;
        Clash.swat(this, move.range);
        strikes++;
        com.ralverix.townextend.client.xmasbattle.battle.Cobble.clip(m, Clips.strike(move, strikes - 1,
                strikes >= move.hits && move.hits > 1));
        // The current target is kept while within reach plus 1.7; otherwise the nearest entity in
        // a sphere in front of the mob is taken.
        class_1309 tg = target != null && target.method_5805()
                && inArm(m, target, 1.7) ? target : null;
        if (tg == null) {
            // The sphere sits half the mob's size plus 1.5 ahead at mid-height, with radius 2.4 +
            // 0.5 × min(3, size): size 2 gives 3.4.
            class_243 c = m.method_19538().method_1019(dir.method_1021(m.method_17681() * 0.5 + 1.5));
            for (class_1309 e : around(c.method_1031(0, m.method_17682() * 0.5, 0), 2.4
                    + 0.5 * Math.min(3.0f, m.method_17681())))
                if (tg == null || e.method_5858(m) < tg.method_5858(m)) tg = e;
        }
        if (tg != null) {
            target = tg;
            impact(tg, 1.0 / Math.max(1, move.hits), strikes - 1);
        } else {
            class_243 at = fighter.center().method_1019(dir.method_1021(Math.max(1.2, m.method_17681() + 0.8)));
            Net.fx(level, id, move.fx(), 2, m, null, at, dir, seed, strikes - 1, 32);
            // A whiff ends the combo, because tickMelee sees strikes >= hits and finishes.
            strikes = move.hits;
        }
        // Single-hit melee finishes here; multi-hit melee is finished by tickMelee.
        if (strikes >= move.hits && move.hits <= 1) finish();
    }


    /**
     * Lands the leap and deals area hits of move.radius around the landing spot, centred half a
     * block up.
     */
    private void tickLeap() {
        class_1308 m = fighter.mob;
        moveTicks++;
        // Ground contact only counts after 3 ticks, because the mob is still on the ground when it
        // takes off; timeout and method_5799 also end the leap.
        if ((m.method_24828() && moveTicks > 3) || moveTicks > maxMoveTicks || m.method_5799()) {
            class_243 at = m.method_19538();
            com.ralverix.townextend.client.xmasbattle.battle.Cobble.clip(m, Clips.land(move));
            Net.fx(level, id, move.fx(), 8,
                    m, target, at, new class_243(move.radius, 0, 0), seed, 0, 0);
            official(3, null, at.method_1031(0, 0.1, 0));
            for (class_1309 e : around(at.method_1031(0, 0.5, 0), move.radius)) impact(e, 1.0);
            m.method_18800(0, m.method_18798().field_1351, 0);
            finish();
        }
    }


    /**
     * Waits move.dur ticks after release, then drops either one area hit at point or a series of
     * scattered hits.
     */
    private void tickStrike() {
        if (rt < move.dur) return;
        class_1308 m = fighter.mob;
        if (move.hits <= 1) {
            Net.fx(level, id, move.fx(), 8,
                    m, null, point, new class_243(move.radius, 0, 0), seed, 0, 0);
            official(3, null, point.method_1031(0, 0.1, 0));
            for (class_1309 e : around(point.method_1031(0, 0.8, 0), move.radius)) impact(e, 1.0);
            finish();
            return;
        }
        // Storm and wind looks strike every 4 ticks at full radius; other looks strike every 3
        // ticks at the smaller radius.
        boolean storm = "storm".equals(move.look()) || "wind".equals(move.look());
        int gap = storm ? 4 : 3;
        // The first strike falls on the tick rt reaches move.dur, since (rt - dur) is then 0.
        if ((rt - move.dur) % gap == 0 && strikes < move.hits) {
            strikes++;
            class_243 at = point;
            if (strikes > 1) {
                double a = m.method_59922().method_43058() * Math.PI * 2;
                // Later strikes land scattered within 0.6 × radius of point; the square root
                // spreads them evenly over the disc instead of bunching them at the centre.
                double d = Math.sqrt(m.method_59922().method_43058()) * move.radius * 0.6;
                at = ground(point.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d));
            }
            Net.fx(level, id, move.fx(), 8,
                    m, null, at, new class_243(move.radius, 0, 0), seed + strikes * 31, strikes - 1, 0);
            if (strikes == 1) official(3, null, at.method_1031(0, 0.1, 0));
            // For non-storm looks, radius 4 gives max(1.6, 2.4) = 2.4 per strike.
            double r = storm ? move.radius : Math.max(1.6, move.radius * 0.6);
            for (class_1309 e : around(at.method_1031(0, 0.8, 0), r))
                impact(e, 1.0 / move.hits, strikes - 1);
        }
        if (strikes >= move.hits) finish();
    }


    /**
     * Aims flat at the target or along dir and sets the charge's tick budget from range and speed,
     * with speed floored at 0.3.
     */
    private void releaseRush() {
        class_1308 m = fighter.mob;
        class_243 to = target != null ? target.method_19538().method_1020(m.method_19538()) : dir;
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        dir = flat.method_1027() < 1e-4
                ? class_243.method_1030(0, fighter.bodyYaw) : flat.method_1029();
        fighter.face(m.method_19538().method_1019(dir));
        rushPhase = 0;
        // Example: range 6 at speed 0.2 uses 0.3, giving 20 + 4 = 24 ticks.
        maxMoveTicks = (int) Math.ceil(move.range / Math.max(0.3, move.speed)) + 4;
        Net.fx(level, id, move.fx(), 1,
                m, target, m.method_19538(), dir, seed, maxMoveTicks, move.hits);
    }

    /**
     * Phase 0 charges until in range and then starts the combo; phase 1 lands move.hits timed
     * strikes and ends 6 ticks after the last one.
     */
    private void tickRush() {
        class_1308 m = fighter.mob;
        if (rushPhase == 0) {
            moveTicks++;
            class_1309 tg = target != null && target.method_5805()
                    && Combat.targetable(fighter, target) ? target : null;
            if (tg != null) {
                double gap = m.method_5739(tg) - (m.method_17681() + tg.method_17681()) * 0.5;
                // A gap under 1.1 starts the combo right away.
                if (gap < 1.1) {
                    startCombo();
                    return;
                }
                class_243 to = tg.method_19538().method_1020(m.method_19538());
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                if (flat.method_1027() > 1e-4) dir = flat.method_1029();
            } else {
                // With no usable target, the first targetable entity in the box ahead becomes the
                // target and the combo starts.
                class_238 box = m.method_5829().method_1014(0.8).method_18804(dir.method_1021(move.speed * 0.9));
                for (class_1297 e : level.method_8333(m, box, x -> Combat.targetable(fighter, x))) {
                    target = (class_1309) e;
                    startCombo();
                    return;
                }
            }
            if (m.field_5976) blockedTicks++;
            else blockedTicks = 0;
            // Out of time or blocked, the combo still starts if the target is within reach plus
            // 0.9; otherwise the rush ends like a dash.
            if (moveTicks >= maxMoveTicks || blockedTicks >= 3) {
                if (target != null && target.method_5805() && inArm(m, target, 0.9)) startCombo();
                else endDash();
            }
            return;
        }
        if (rt >= nextStrikeAt && strikes < move.hits) {
            boolean last = strikes == move.hits - 1;
            strikes++;
            com.ralverix.townextend.client.xmasbattle.battle.Cobble.clip(m, Clips.strike(move, strikes - 1, last));
            class_1309 tg = target;
            if (tg != null && tg.method_5805() && Combat.targetable(fighter, tg) && inArm(m, tg, 1.3)) {
                fighter.face(tg.method_19538());
                class_243 to = tg.method_19538().method_1020(m.method_19538());
                if (to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350 > 1.0e-4)
                    dir = new class_243(to.field_1352, 0, to.field_1350).method_1029();
                if (!last) {
                    // Every strike but the last stuns the target, so the combo is not escaped
                    // halfway.
                    Combatant tc = Combat.get(tg);
                    tc.stunUntil = Math.max(tc.stunUntil,
                            BattleManager.now() + Combat.stunTicks(tg, 9));
                }
                // Earlier strikes barely knock (0.12), keeping the target in reach; the last one
                // knocks at 1.0, or 1.6 for an ultimate.
                knockScale = last ? (move.ult ? 1.6 : 1.0) : 0.12;
                impact(tg, 1.0 / move.hits, strikes - 1);
                knockScale = 1.0;
            } else {
                class_243 at = fighter.center().method_1019(dir.method_1021(Math.max(1.2, m.method_17681() + 0.8)));
                Net.fx(level, id, move.fx(), 2, m, null, at, dir, seed, strikes - 1, 32);
            }
            // Strikes are spaced 4 ticks for ultimates and 5 otherwise; a whiff still uses its
            // slot.
            nextStrikeAt = rt + (move.ult ? 4 : 5);
            if (last) endAfter = rt + 6;
        }
        // endAfter is -1 until the last strike, but strikes >= hits already gates this check.
        if (strikes >= move.hits && rt >= endAfter) {
            Net.fx(level, id, move.fx(), 3,
                    m, null, m.method_19538(), dir, seed, 0, 0);
            applySelfStats();
            finish();
        }
    }

    /**
     * Switches the rush into its combo and stops horizontal motion; drive then only creeps.
     */
    private void startCombo() {
        rushPhase = 1;
        // startCombo is called from a phase-0 tick that returns straight after, so the first
        // strike comes on the next tick, when rt has passed nextStrikeAt.
        nextStrikeAt = rt;
        class_1308 m = fighter.mob;
        m.method_18800(0, m.method_18798().field_1351, 0);
        Net.fx(level, id, move.fx(), 4, m, target, m.method_19538(), dir, seed, move.hits, 2);
    }


    /**
     * Pushes a hitbox forward from point at move.speed per tick and hits each entity inside once.
     */
    private void tickWave() {
        class_1308 m = fighter.mob;
        moveTicks++;
        // Example: speed 0.8 on the 5th tick puts the front 5.2 blocks ahead of point.
        double front = moveTicks * move.speed + 1.2;
        class_243 c = point.method_1019(dir.method_1021(front));
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        // The box spans move.radius to each side, from 1.6 behind the front to 1.0 ahead, and 3.2
        // tall.
        class_243 a = c.method_1019(side.method_1021(move.radius)).method_1020(dir.method_1021(1.6));
        class_243 b = c.method_1020(side.method_1021(move.radius)).method_1019(dir.method_1021(1.0)).method_1031(0, 3.2, 0);
        // Padded 0.2 horizontally and lowered 0.8, so entities a little below the wave are still
        // caught.
        class_238 box = new class_238(a, b).method_1009(0.2, 0, 0.2).method_1012(0, -0.8, 0);
        for (class_1297 e : level.method_8333(m, box,
                x -> Combat.targetable(fighter, x) && !hitIds.contains(x.method_5628()))) {
            hitIds.add(e.method_5628());
            impact((class_1309) e, 1.0);
        }
        if (moveTicks >= maxMoveTicks) {
            Net.fx(level, id, move.fx(), 3, m, null, c, dir, seed, 0, 0);
            finish();
        }
    }


    /**
     * Burrows toward the target, erupts with an area hit, then keeps the cast alive for 8 more
     * ticks while the mob pops up.
     */
    private void tickDig() {
        class_1308 m = fighter.mob;
        moveTicks++;
        if (!erupted) {
            boolean close = target != null && target.method_5805()
                    && horizontalDist(m.method_19538(), target.method_19538()) < 1.0;
            // Eruption happens within 1 block of a living target, at move.dur ticks, or at half of
            // move.dur without a target: dur 40 gives 20.
            if (close || moveTicks >= maxMoveTicks
                    || (target == null && moveTicks >= maxMoveTicks / 2)) {
                erupted = true;
                m.method_5648(false);
                fighter.combatant().underUntil = 0;
                m.method_18800(0, 0.55, 0);
                m.field_6007 = true;
                class_243 at = m.method_19538();
                Net.fx(level, id, move.fx(), 8,
                        m, target, at, new class_243(move.radius, 0, 0), seed, 0, 0);
                official(3, null, at.method_1031(0, 0.1, 0));
                for (class_1309 e : around(at.method_1031(0, 0.5, 0), move.radius)) impact(e, 1.0);
                // The counter restarts so the 8-tick wind-down counts from the eruption.
                moveTicks = 0;
            }
        } else if (moveTicks > 8) finish();
    }

    private void impact(class_1309 e, double mul) {
        impact(e, mul, 0);
    }

    /**
     * Hits e for mul × power and always sends the hit effect with the result flags; sub picks the
     * strike or projectile index for the effect.
     */
    Combat.Result impact(class_1309 e, double mul, int sub) {
        Combat.Result r = Combat.hit(this, e, mul * power);
        if (r.landed()) anyHit = true;
        Net.fx(level, id, move.fx(), 2, fighter.mob, e, targetCenter(e), dir, seed, sub, r.flags());
        // results flagged in these bits get no follow-up hit effects
        if ((r.flags() & 0x68) != 0) return r;
        // Set.add returns false for an id already in fxHit, which marks a repeat hit on the same
        // entity.
        boolean again = !fxHit.add(e.method_5628());
        // Repeat beam and volley hits get no further effects.
        if ((move.shape == Move.Shape.BEAM || move.shape == Move.Shape.MULTI) && again) return r;
        // Repeat combo hits get only the generic hit effect, except the final RUSH strike, which
        // falls through to the move's own effect.
        if (again
                && (move.shape == Move.Shape.RUSH || move.shape == Move.Shape.MELEE
                || move.shape == Move.Shape.STRIKE)
                && !(move.shape == Move.Shape.RUSH && strikes >= move.hits)) {
            if (move.cat != 2)
                Official.genericHit(move.type, move.cat == 0, fighter.mob, e, targetCenter(e), quietFx());
            return r;
        }
        // Moves with their own effect play phase 2 at the target; others with cat other than 2 get
        // the generic typed hit.
        if (Official.has(move.id)) official(2, e, targetCenter(e));
        else if (move.cat != 2)
            Official.genericHit(move.type, move.cat == 0, fighter.mob, e, targetCenter(e), quietFx());
        return r;
    }

    private boolean quietFx() {
        return EventHooks.quietFx(fighter.mob);
    }

    /**
     * Plays the move's own effect for phase, or only its sounds when effects are quiet for this
     * mob. The lambda stops playback once the cast is cancelled, and any Throwable is swallowed so
     * tick and finish keep running.
     */
    private void official(int phase, @Nullable class_1297 on, @Nullable class_243 at) {
        try {
            if (!Official.has(move.id)) return;
            if (quietFx()) {
                Official.sounds(move.id, phase, fighter.mob, at, () -> !cancelled);
                return;
            }
            Official.play(move.id, phase, fighter.mob, on, at, () -> !cancelled);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Runs at most once; it undoes DIG state, plays the cancel or phase-4 end effect, and calls
     * fighter.castDone last so the fighter sees the final state.
     */
    void finish() {
        if (done) return;
        done = true;
        class_1308 m = fighter.mob;
        if (move.shape == Move.Shape.DIG) {
            m.method_5648(false);
            fighter.combatant().underUntil = 0;
        }
        // A cancelled cast sends a phase-3 effect carrying flag 1048576 instead of the phase-4
        // official end.
        if (cancelled) Net.fx(level, id, move.fx(), 3,
                m, null, m.method_19538(), null, seed, 0, 1048576);
        else official(4, target, m.method_19538());
        // A crash move that was released, not cancelled and landed no hit costs a quarter of max
        // HP.
        if (!cancelled && released && !anyHit && move.has("crash")) selfCost(0.25);
        fighter.castDone(this, cancelled);
    }


    /**
     * Prefers the given target, then the fighter's lock, both within range; otherwise it searches
     * a cone around aim, which must already be set.
     */
    @Nullable
    private class_1309 pickTarget(@Nullable class_1309 preferred, double range) {
        class_1308 m = fighter.mob;
        if (preferred != null && Combat.targetable(fighter, preferred)
                && preferred.method_5739(m) <= range)
            return preferred;
        class_1309 lk = fighter.locked();
        if (lk != null && Combat.targetable(fighter, lk) && lk.method_5739(m) <= range)
            return lk;
        // SELF and NOVA never search, because they do not aim at anyone.
        if (move.shape == Move.Shape.SELF || move.shape == Move.Shape.NOVA) return null;
        class_243 o = fighter.center();
        class_243 d = aim.method_1020(o);
        if (d.method_1027() < 1.0e-4) return null;
        d = d.method_1029();
        class_1309 best = null;
        // Below every cosine, so the first entity inside its cone is taken.
        double bestCos = -1;
        // Among visible entities in the cone, the one most closely aligned with aim wins,
        // regardless of distance.
        for (class_1309 e : around(o, range)) {
            class_243 to = targetCenter(e).method_1020(o);
            double len = to.method_1033();
            if (len < 1.0e-3) continue;
            double cos = to.method_1021(1.0 / len).method_1026(d);
            // The cone narrows with distance: 20 / max(1, len) gives 36° at 1 block or closer, 18°
            // at 10, and never more than 40°.
            double need = Math.cos(Math.toRadians(Math.min(40, 16 + 20 / Math.max(1, len))));
            if (cos > need && cos > bestCos && sees(o, targetCenter(e))) {
                bestCos = cos;
                best = e;
            }
        }
        return best;
    }

    /**
     * Box query first, then an exact check on the distance from c to the nearest point of each
     * entity's box, so large entities count from their edge.
     */
    private List<class_1309> around(class_243 c, double r) {
        List<class_1309> out = new ArrayList<>();
        for (class_1297 e : level.method_8333(fighter.mob, new class_238(c, c).method_1014(r),
                x -> Combat.targetable(fighter, x))) {
            class_238 bb = e.method_5829();
            // Each axis gives 0 when c is inside the box's span: x from 2 to 3 with c.x 0 gives dx
            // 2.
            double dx = Math.max(Math.max(bb.field_1323 - c.field_1352, 0), c.field_1352 - bb.field_1320);
            double dy = Math.max(Math.max(bb.field_1322 - c.field_1351, 0), c.field_1351 - bb.field_1325);
            double dz = Math.max(Math.max(bb.field_1321 - c.field_1350, 0), c.field_1350 - bb.field_1324);
            if (dx * dx + dy * dy + dz * dz <= r * r) out.add((class_1309) e);
        }
        return out;
    }

    /**
     * Returns the point range along d, or where the first block on the way is hit.
     */
    private class_243 endOfRay(class_243 o, class_243 d, double range) {
        class_243 end = o.method_1019(d.method_1021(range));
        class_3965 b = level.method_17742(new class_3959(o, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, fighter.mob));
        return b.method_17783() == class_239.class_240.field_1333 ? end : b.method_17784();
    }

    /**
     * Returns the entity whose padded box the segment enters first, measured from o.
     */
    @Nullable
    private class_1309 firstOnRay(class_243 o, class_243 end) {
        class_1309 best = null;
        double bestSq = Double.MAX_VALUE;
        class_238 sweep = new class_238(o, end).method_1014(1.0);
        for (class_1297 e : level.method_8333(fighter.mob, sweep, x -> Combat.targetable(fighter, x))) {
            // Boxes are padded 0.6, so a thin ray still hits slightly off-centre entities.
            class_238 bb = e.method_5829().method_1014(0.6);
            Optional<class_243> hit = bb.method_992(o, end);
            class_243 at = bb.method_1006(o) ? o : hit.orElse(null);
            if (at == null) continue;
            double sq = o.method_1025(at);
            if (sq < bestSq) {
                bestSq = sq;
                best = (class_1309) e;
            }
        }
        return best;
    }

    /**
     * True when no block lies between the two points; entities do not block.
     */
    private boolean sees(class_243 from, class_243 to) {
        return level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, fighter.mob)).method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Drops p onto the first block within 12 blocks below a point 2 above it; with none, p is
     * returned unchanged.
     */
    private class_243 ground(class_243 p) {
        class_243 from = p.method_1031(0, 2, 0);
        class_3965 b = level.method_17742(new class_3959(from, from.method_1031(0, -12, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, fighter.mob));
        return b.method_17783() == class_239.class_240.field_1333 ? p : b.method_17784();
    }

    /**
     * Aims at 55% of the entity's height: height 2 gives a point 1.1 above its feet.
     */
    static class_243 targetCenter(class_1297 e) {
        return e.method_19538().method_1031(0, e.method_17682() * 0.55, 0);
    }

    /**
     * Distance on the horizontal plane only, ignoring height.
     */
    static double horizontalDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }
}

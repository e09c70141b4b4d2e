package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.moves.Cast;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

import org.jetbrains.annotations.Nullable;

/**
 * A wild mon with a brain. Each think it reads the situation (distance, what's ready, what's
 * coming at it), steps in and out to keep its preferred range, and picks a move that matches.
 */
@Environment(EnvType.CLIENT)
public final class AiFighter extends Fighter {
    /**
     * Nullable. think() clears it when the target is dead, fainted or in another world, and
     * bored() then gives up 60 ticks after lastSawTarget.
     */
    class_1309 target;
    final boolean temporary, passive;
    /**
     * All of these are BattleManager.now() ticks; bored() converts seconds to ticks at 20 per
     * second.
     */
    long nextThink, nextCast, lastSawTarget, strafeFlipAt, nextDodgeCheck, chainThinkAt, comboReadyAt, basicThinkAt, stringReadyAt;
    private class_243 lastSpot = class_243.field_1353;
    private long spotAt, aroundUntil, nextLunge;
    int strafeDir = 1;
    final long startedAt;
    /** In a duel: never give up. */
    public boolean duel;
    /** How hard this brain hunts: higher means shorter waits between lunges and casts. */
    public double aggro = 1.0;
    /** Where this fighter walks to when it has no target. */
    public class_243 runTo;
    public double runPace = 1.0;
    private long guardUntil;

    /**
     * Refreshing lastSawTarget restarts the give-up clock, so a newly set target gets its full
     * time before bored() fires.
     */
    public void setTarget(@Nullable class_1309 t) {
        target = t;
        lastSawTarget = BattleManager.now();
    }

    public boolean temporary() { return temporary; }

    public boolean passive() { return passive; }

    AiFighter(class_1308 mob, @Nullable class_1309 target, boolean temporary, boolean passive) {
        super(mob);
        this.target = target;
        this.temporary = temporary;
        this.passive = passive;
        startedAt = BattleManager.now();
        lastSawTarget = startedAt;
        pickMoves();
    }

    @Override
    @Nullable
    public class_3222 player() {
        return null;
    }

    @Override
    public boolean isAi() {
        return true;
    }

    /** Fills the four slots from the species learnset, or from the rolled moves when there is none. */
    private void pickMoves() {
        String sp = Cobble.species(mob);
        List<Move> pool = new ArrayList<>();
        // Deterministic per mob: the shuffles are seeded from its UUID. Up to three preferred
        // moves go in first, the rest of the learnset fills the remaining slots.
        List<String> learn = MoveBook.learnset(sp);
        if (!learn.isEmpty()) {
            List<String> pick = new ArrayList<>(learn);
            // Seeded from the mob's UUID, so the same mob always gets the same moves.
            Collections.shuffle(pick, new Random(mob.method_5667().getLeastSignificantBits()));
            // Only names also in the learnset are taken, at most three; the loop below fills up to
            // four and skips duplicates.
            List<String> shuffled = new ArrayList<>(List.of("thunderbolt","quickattack","irontail","thunder","volttackle","swift","electroweb","spark"));
            Collections.shuffle(shuffled, new Random(mob.method_5667().getMostSignificantBits()));
            for (String s : shuffled) {
                if (pool.size() >= 3) break;
                Move m = MoveBook.get(s);
                if (m != null && learn.contains(s)) pool.add(m);
            }
            for (String s : pick) {
                if (pool.size() >= 4) break;
                Move m = MoveBook.get(s);
                if (m != null && !pool.contains(m)) pool.add(m);
            }
        } else {
            // With no learnset, every rolled move is kept here, but only the first four reach the
            // slots.
            for (Cobble.MoveInfo mi : Cobble.moves(mob)) pool.add(MoveBook.of(mi));
        }
        // Slots past the pool size become null, and every slot loop skips nulls.
        for (int i = 0; i < 4; i++) slots[i] = i < pool.size() ? pool.get(i) : null;
    }

    /** Run one decision: writes the movement output (yaw/strafe/forward/keys/pace) and decides casts. */
    void think() {
        long now = BattleManager.now();
        Combatant me = combatant();
        if (me.fainted) return;
        updatePose(mob.method_24828(), mob.method_5799(),
            Math.sqrt(BattleManager.sq(mob.method_23317() - mob.field_6014) + BattleManager.sq(mob.method_23321() - mob.field_5969)));
        // While helpless or in its intro, the mob stands still and makes no decision.
        if (me.helpless() || me.introUntil > now) { strafe = forward = 0; keys = 0; return; }
        if (target == null || !target.method_5805() || Combat.get(target).fainted
            || target.method_37908() != mob.method_37908()) {
            target = null;
            strafe = forward = 0;
            if (runTo != null) run(now);
            return;
        }

        double dist = mob.method_5739(target);
        boolean see = sees(target);
        // Sight only counts within 40 blocks; a visible target farther away still runs down the
        // bored() clock.
        if (see && dist < 40) lastSawTarget = now;

        // Aim at the target.
        lockId = target.method_5628();
        class_243 d = target.method_19538().method_1020(mob.method_19538());
        // atan2 in degrees minus 90. A target straight along +z gives atan2(1, 0) = 90°, so yaw is
        // 0.
        yaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 57.29577951308232) - 90.0F;
        pitch = 0;

        // A passive fighter only turns to face its target.
        if (passive) { strafe = forward = 0; return; }

        // Where we want to stand: the comfortable range of the strongest ready move. Melee wants
        // to be on them; a ranged move wants to stand off.
        double want = 7.5;
        Move best = null;
        for (int i = 0; i < 4; i++) {
            Move mv = slots[i];
            if (mv == null || readyAt[i] > now) continue;
            if (best == null || mv.power > best.power) best = mv;
        }
        if (best != null) {
            double stand;
            switch (best.shape) {
                case MELEE -> stand = 2.2;
                // A dash/leap/rush is itself the approach, so stand a step inside its reach.
                case DASH, LEAP, RUSH -> stand = Math.min(best.range * 0.7, 6.0);
                case NOVA -> stand = Math.max(2.0, best.radius * 0.6);
                case CONE -> stand = Math.max(2.0, best.range * 0.6);
                default -> stand = Math.min(best.range * 0.55, 9.0);
            }
            want = stand;
        }
        if (now > strafeFlipAt) {
            strafeDir = mob.method_59922().method_43056() ? 1 : -1;
            // The circling direction is re-rolled every 30 to 79 ticks.
            strafeFlipAt = now + 30 + mob.method_59922().method_43048(50);
        }
        double gap = dist - want;
        // Close when far, back off when crowded, circle when on range.
        forward = gap > 1.5 ? 1 : gap < -1.5 ? -0.7F : 0;
        strafe = Math.abs(gap) < 3 ? strafeDir * 0.75F
            : gap > 0 ? 0 : strafeDir * 0.3F;
        // keys is a bit set: 2 when more than 3 blocks beyond range, and 1 is added below while
        // sliding around an obstacle.
        keys = gap > 3 ? 2 : 0;
        pace = gap > 14 ? 1.35 : gap > 7 ? 1.2 : 1.0;
        // Judge being stuck over a second, not a couple of ticks.
        if (now - spotAt >= 20) {
            // Under 0.7 blocks of progress in 20 ticks while pushing forward counts as stuck,
            // which gives 24 ticks of sidestep in the flipped direction.
            if (forward > 0 && gap > 2 && mob.method_19538().method_1022(lastSpot) < 0.7
                && cast == null && !me.helpless()) {
                aroundUntil = now + 24;
                strafeDir = -strafeDir;
            }
            lastSpot = mob.method_19538();
            spotAt = now;
        }
        // Stuck on the chosen line: slide around the obstacle instead.
        if (now < aroundUntil) { strafe = strafeDir; keys |= 1; }

        // Far away: close the gap with a ready dash/leap/rush if the target is within its lunge reach.
        if (see && gap > 4 && now >= nextLunge && now >= nextCast && !busy(now)) {
            // Set before the scan, so even a scan that casts nothing waits 40 / aggro ticks. The
            // 0.25 floor caps the wait at 160.
            nextLunge = now + (long) (40 / Math.max(0.25, aggro));
            for (int i = 0; i < 4; i++) {
                Move mv = slots[i];
                if (mv != null && readyAt[i] <= now && mv.power > 0) {
                    boolean closer = mv.shape == Move.Shape.DASH || mv.shape == Move.Shape.LEAP
                        || mv.shape == Move.Shape.RUSH;
                    // Lunges only from past reach but within about double it. A range-5 move
                    // lunges from 6 to 13 blocks.
                    if (closer && dist <= mv.range * 2.2 + 2.0 && dist > mv.range + 1.0
                        && tryCast(i, target, null) == null) {
                        nextCast = now + 20;
                        return;
                    }
                }
            }
        }
        // Dodge sideways, or raise a guard, against an incoming cast still winding up.
        if (now >= nextDodgeCheck) {
            // Threats are checked every 4 ticks. A third of the time the mob dodges; otherwise it
            // may raise a guard if the shield is above 0.35.
            nextDodgeCheck = now + 4;
            Cast threat = BattleManager.castAt(mob);
            if (threat != null && threat.inWindup() && mob.method_59922().method_43057() < 0.33F) {
                dodge(class_243.method_1030(0, yaw + 90 * strafeDir));
            } else if (threat != null && threat.inWindup() && cast == null && !guard
                && shield > 0.35 && mob.method_59922().method_43057() < CustomCobbleBattle.config.ai_guard
                && Guard.raise(this)) {
                guardUntil = now + 12 + mob.method_59922().method_43048(14);
            }
        }
        if (guard && now >= guardUntil) Guard.lower(this);

        // Follow up on a chain target: always considered while it's tumbling, otherwise rate-limited by comboReadyAt.
        if (CustomCobbleBattle.config.ai_combos && chainTarget != null && now <= chainUntil
            && now >= chainThinkAt) {
            chainThinkAt = now + 4;
            boolean followUp = Combat.get(chainTarget).tumble != null;
            float roll = mob.method_59922().method_43057();
            // tryChain runs only if the roll passes. Only a successful non-follow-up chain sets
            // the 200-tick combo cooldown.
            if ((followUp ? roll < 0.5f
                    : now >= comboReadyAt && roll < 0.4f) && tryChain() && !followUp)
                comboReadyAt = now + 200;
        }

        // Basic attack strings when close, or juggling a target we launched.
        if (CustomCobbleBattle.config.ai_combos && CustomCobbleBattle.config.basic_attacks && see && now >= basicThinkAt && !busy(now)) {
            basicThinkAt = now + 5;
            boolean juggled = Combat.get(target).tumble != null;
            boolean close = dist <= 3.2 + (mob.method_17681() + target.method_17681()) * 0.5;
            float roll = mob.method_59922().method_43057();
            // The three cases are: a juggle needs our own chain target; mid-string steps go on at
            // 80%; a new string waits for stringReadyAt and rolls min(0.9, 0.3 × aggro).
            if (juggled ? chainTarget == target && roll < 0.45f
                : close && (basicStep > 0 ? roll < 0.8f
                    : now >= stringReadyAt && roll < (float) Math.min(0.9, 0.3 * aggro))) {
                boolean opening = basicStep == 0 && !juggled;
                if (tryBasic(target, null) && opening) stringReadyAt = now + 100;
                // Returns whether or not the hit landed, so no cast is tried in this think.
                return;
            }
        }

        if (now < nextCast || busy(now) || !see) return;

        int slot = choose(dist, now);
        if (slot < 0) return;
        class_243 aim = target.method_19538().method_1031(0, target.method_17682() * 0.5, 0);
        String why = tryCast(slot, target, aim);
        // After a success the wait is (30..69) / aggro ticks, e.g. 15..34 at aggro 2. After a
        // failure the mob retries in 8 ticks.
        if (why == null) nextCast = now + (long) ((30 + mob.method_59922().method_43048(40)) / Math.max(0.25, aggro));
        else nextCast = now + 8;
    }

    /** Walk toward {@code runTo}, stopping within a block of it. */
    private void run(long now) {
        class_243 d = runTo.method_1020(mob.method_19538());
        // Horizontal distance only; within one block, the mob stops.
        if (d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 < 1.0) { keys = 0; return; }
        // Steer straight toward the spot.
        yaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 57.29577951308232) - 90.0F;
        pitch = 0;
        forward = 1;
        keys = 2;
        pace = runPace;
        // The same stuck test as in think(), without the gap or cast conditions.
        if (now - spotAt >= 20) {   // physically stuck → side-step
            if (mob.method_19538().method_1022(lastSpot) < 0.7) {
                aroundUntil = now + 24;
                strafeDir = -strafeDir;
            }
            lastSpot = mob.method_19538();
            spotAt = now;
        }
        if (now < aroundUntil) { strafe = strafeDir; keys |= 1; }
    }

    /** Score every ready slot against the situation and take the best. */
    private int choose(double dist, long now) {
        int best = -1;
        // Starting at 0 means a move scoring 0 is never taken; -1 means no cast.
        double bestScore = 0;
        Combatant me = combatant();
        Combatant them = Combat.get(target);
        for (int i = 0; i < 4; i++) {
            Move mv = slots[i];
            if (mv == null || readyAt[i] > now) continue;
            double score;
            if (mv.cat == 2) {
                // Status moves: worth something only when their effect isn't already up.
                score = 5;
                if (mv.has("protect")) score = 0;            // never chosen
                else if (mv.has("substitute")) score = me.subHp > 0 || Combat.hp(mob) < Combat.maxHp(mob) * .4 ? 0 : 18;
                else if (mv.has("lightscreen") || mv.has("auroraveil")) score = me.lightUntil > now ? 0 : 20;
                else if (mv.has("reflect")) score = me.reflectUntil > now ? 0 : 20;
                else if (mv.has("charge")) score = me.chargedUntil > now ? 0 : 22;
                else if (mv.has("endure")) score = Combat.hp(mob) < Combat.maxHp(mob) * .3 ? 30 : 0;
                else if (mv.heal > 0) score = Combat.hp(mob) < Combat.maxHp(mob) * .5 ? 40 : 0;
                else if (mv.param("field") != null) score = me.fieldUntil > now ? 0 : 14;
                else if (mv.paraChance > 0 || !mv.status.isEmpty()) score = them.hasMajor(now) || them.confUntil > now ? 0 : 26;
                else if (mv.foeStat != null) score = them.stages[mv.foeStat[0]] <= -2 ? 0 : 16;
                else if (mv.selfStat != null) score = me.stages[mv.selfStat[0]] >= 2 ? 0 : 15;
                else score = 5;
                // Out of reach: worthless.
                if (mv.shape == Move.Shape.PROJ && dist > mv.range) score = 0;
                // && binds tighter than ||, so these are two separate out-of-reach tests.
                if (mv.shape == Move.Shape.NOVA && dist > mv.radius || mv.shape == Move.Shape.CONE && dist > mv.range) score = 0;
            } else {
                // Attack only counts when it would actually land.
                double reach = switch (mv.shape) {
                    // Melee reach is the smaller of the move's range plus 1 and 3 plus half of
                    // both widths.
                    case MELEE -> Math.min(mv.range + 1.0, 3 + (mob.method_17681() + target.method_17681()) * 0.5);
                    case DASH, RUSH -> mv.range + 1.0;
                    case LEAP -> mv.range + 1.5;
                    case NOVA -> mv.radius;
                    default -> mv.range;
                };
                if (dist > reach) continue;
                double eff = Types.effectiveness(mv.type, Combat.types(target));
                // For example, power 90 at 2× effectiveness gives 90 × 2.3 = 207, and 269 with
                // STAB. The +0.3 keeps resisted moves above zero.
                score = mv.power * (eff + 0.3);
                if (types().contains(mv.type)) score *= 1.3;                   // STAB
                if (mv.recoil > 0 && Combat.hp(mob) < Combat.maxHp(mob) * 0.3) score *= 0.4;
            }
            // Multiplies by 0.75 to 1.25.
            score *= 0.75 + mob.method_59922().method_43058() * 0.5;           // some randomness
            if (score > bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    boolean sees(class_1297 e) {
        class_243 from = center();
        class_243 to = e.method_19538().method_1031(0, e.method_17682() * .5, 0);
        class_3959 ctx = new class_3959(from, to,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mob);
        // Ray from center() to the target's mid-height; any result other than field_1333 counts as
        // blocked.
        return mob.method_37908().method_17742(ctx).method_17783() == class_239.class_240.field_1333;
    }

    /** Give up: after 3 seconds with no target, or ai_give_up_seconds without sight of it. */
    boolean bored() {
        // A duel fighter never gives up.
        if (duel) return false;   // a duelist does not get bored
        long now = BattleManager.now();
        // Config values below 5 seconds are raised to 5; 10 seconds means 200 ticks. The 20L keeps
        // the product in long.
        int secs = Math.max(5, CustomCobbleBattle.config.ai_give_up_seconds);
        return target == null ? now - lastSawTarget > 60 : now - lastSawTarget > secs * 20L;
    }
}

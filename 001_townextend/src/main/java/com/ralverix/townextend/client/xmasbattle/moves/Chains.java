package com.ralverix.townextend.client.xmasbattle.moves;

import com.ralverix.townextend.client.xmasbattle.battle.BattleManager;
import com.ralverix.townextend.client.xmasbattle.battle.Combat;
import com.ralverix.townextend.client.xmasbattle.battle.Combatant;
import com.ralverix.townextend.client.xmasbattle.battle.Net;
import com.ralverix.townextend.client.xmasbattle.battle.Tumble;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/**
 * Two chain openers live here. The charge runs releaseLaunch, then tickLaunch, then strikeLaunch.
 * The air exchange runs releaseAir and tickAir, stepping through rushPhase: 0 fly in, 1 strikes, 2
 * suspended choice, 3 smash windup, 4 and up leaving.
 */
@Environment(EnvType.CLIENT)
final class Chains {

    /** Ticks the fly-in to the airborne foe is planned to take. */
    static final int FLY_TICKS = 5;
    /** Blows an AI chain opens the air exchange with. */
    static final int AIR_HITS = 2;
    /** Ticks an AI chain waits, suspended, before the smash. */
    static final int SMASH_WINDOW = 16;
    /**
     * Ticks from smash() to the downward blow. The foe is held for this plus 2, so the hold
     * outlasts the strike tick.
     */
    static final int SMASH_WINDUP = 3;
    /**
     * Window handed to chainAirborne once a launcher sends the foe up.
     */
    static final int CHASE_WINDOW = 34;
    /** Most grounding hits in one air exchange - past this the foe plummets. */
    static final int MAX_AIR_BLOWS = 6;
    /** Ticks a manual chain waits, suspended, for the next choice. */
    static final int AIR_WINDOW = 14;
    /** Ticks a landed basic jab staggers its target. */
    static final int JAB_STAGGER = 9;

    private Chains() {}

    /**
     * Checked again on every use, because the target can drop out mid-cast. Every caller reads
     * false as target lost.
     */
    private static boolean alive(Cast cast) {
        class_1309 tg = cast.target;
        return tg != null && !tg.method_31481()
                && tg.method_37908() == cast.fighter.mob.method_37908()
                && Combat.targetable(cast.fighter, tg);
    }

    /**
     * Offsets under 0.01 blocks are ignored, so dir is never normalized from noise.
     */
    private static void aimAt(Cast cast, @Nullable class_1309 tg) {
        /* A charge commits horizontally: the pitch is flattened out before
         * the line is locked. */
        class_1308 m = cast.fighter.mob;
        if (tg != null) {
            class_243 to = tg.method_19538().method_1020(m.method_19538());
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            if (flat.method_1027() > 1.0e-4) cast.dir = flat.method_1029();
        }
        // Any leftover vertical part, or a dir too short to use, is flattened. If nothing
        // horizontal remains, dir is rebuilt from bodyYaw. For example, (0,1,0) becomes a
        // yaw-based direction.
        if (Math.abs(cast.dir.field_1351) > 1.0e-6 || cast.dir.method_1027() < 1.0e-4) {
            class_243 flat = new class_243(cast.dir.field_1352, 0, cast.dir.field_1350);
            cast.dir = flat.method_1027() < 1.0e-4
                    ? class_243.method_1030(0, cast.fighter.bodyYaw) : flat.method_1029();
        }
        cast.fighter.face(m.method_19538().method_1019(cast.dir));
    }

    /* ---- the charge: the body covers the ground itself ---- */

    static void releaseLaunch(Cast cast) {
        class_1308 m = cast.fighter.mob;
        class_1309 tg = alive(cast) ? cast.target : null;
        aimAt(cast, tg);
        // Distance minus both half-widths minus a 0.5 reach. For example, 4 apart with widths 0.6
        // and 1.0 gives 2.7; at speed 0.6 that plans ceil(4.5) = 5 ticks. The cap is 5 ticks for
        // basic moves and 10 otherwise.
        double gap = tg == null ? 0
                : Cast.horizontalDist(m.method_19538(), tg.method_19538())
                - (m.method_17681() + tg.method_17681()) * 0.5 - 0.5;
        /* Run only when there is ground to cover; already in reach, strike
         * at once. */
        cast.maxMoveTicks = gap > 0.2
                ? Math.min(cast.move.basic ? 5 : 10, (int) Math.ceil(gap / cast.move.speed)) : 0;
        cast.moveTicks = 0;
        cast.strikes = 0;
        Net.fx(cast.level, cast.id, cast.move.fx(), 1, m, tg, m.method_19538(),
                cast.dir, cast.seed, cast.maxMoveTicks, 0);
        // Striking inside the release sets strikes to 1, so tickLaunch then only waits out
        // endAfter.
        if (cast.maxMoveTicks == 0) strikeLaunch(cast);
    }

    static void tickLaunch(Cast cast) {
        if (cast.strikes > 0) {
            if (cast.rt >= cast.endAfter) cast.finish();
            return;
        }
        cast.moveTicks++;
        class_1309 tg = alive(cast) ? cast.target : null;
        if (tg == null) {
            cast.moveTicks = cast.maxMoveTicks;   // target lost: end the lunge
            if (!cast.move.basic) cast.fighter.closeChain(); // a chain opener: close the chain
            cast.finish();
            return;
        }
        aimAt(cast, tg);
        class_1308 m = cast.fighter.mob;
        // Unlike the release, this gap has no 0.5 margin. The strike fires under 0.9 or when the
        // planned run ticks are spent.
        double gap = Cast.horizontalDist(m.method_19538(), tg.method_19538())
                - (m.method_17681() + tg.method_17681()) * 0.5;
        if (gap < 0.9 || cast.moveTicks >= cast.maxMoveTicks) strikeLaunch(cast);
    }

    /**
     * Runs once per charge. strikes = 1 also makes drive stop pushing the body.
     */
    private static void strikeLaunch(Cast cast) {
        class_1308 m = cast.fighter.mob;
        Clash.swat(cast, cast.move.range); // the lunge's body sweeps the road too
        cast.strikes = 1;
        cast.moveTicks = cast.maxMoveTicks;
        cast.endAfter = cast.rt + 5;
        // Horizontal motion is cut and vertical kept, so the lunge stops where it struck.
        m.method_18800(0, m.method_18798().field_1351, 0);
        class_1309 tg = alive(cast) ? cast.target : null;
        // Reach slack is 0.35 for a basic jab and 0.7 for a chain opener.
        boolean inReach = tg != null && Cast.inArm(m, tg, cast.move.basic ? 0.35 : 0.7);
        if (!inReach) {
            class_243 at = cast.fighter.center()
                    .method_1019(cast.dir.method_1021(Math.max(1.2, m.method_17681() + 0.8)));
            Net.fx(cast.level, cast.id, cast.move.fx(), 2, m, null, at, cast.dir, cast.seed, 0, 32);
            if (!cast.move.basic) cast.fighter.closeChain(); // its run was cancelled
            return;
        }
        cast.fighter.face(tg.method_19538());
        if (cast.move.basic) {
            // A knocking jab holds the cast 6 ticks, any other jab 4.
            cast.endAfter = cast.rt + (cast.move.knock > 0 ? 6 : 4);
            Combat.Result jab = cast.impact(tg, 1.0, cast.move.knock > 0 ? 2 : 0);
            /* a clean jab staggers the target before its next action */
            if (jab.landed() && (jab.flags() & 0xf8) == 0) {
                Combatant tc = Combat.get(tg);
                long now = BattleManager.now();
                // Tumbling or downed targets are not staggered. max() keeps a longer existing stun
                // from being shortened.
                if (tc.tumble == null && !tc.down)
                    tc.stunUntil = Math.max(tc.stunUntil, now + JAB_STAGGER);
            }
            return;
        }
        Combat.Result r = cast.impact(tg, MoveBook.MUL_LAUNCH, 0);
        // The launch needs a landed hit with no bit of 0xe8 set.
        boolean up = r.landed()
                && (r.flags() & 0xe8) == 0
                && Tumble.launch(tg, cast.fighter, 0,
                new class_243(cast.dir.field_1352 * 0.14, 0.94, cast.dir.field_1350 * 0.14), 3);
        // The chain continues only if the foe went up and bit 0x10 is clear. Every other outcome
        // closes it, so an opener never leaves a chain open.
        if (up && (r.flags() & 0x10) == 0) cast.fighter.chainAirborne(tg, CHASE_WINDOW);
        else cast.fighter.closeChain();
    }

    /* ---- the air exchange: strings up, swing high, driven down ---- */

    private static class_243 beside(Cast cast, class_1309 tg) {
        /* the seat flanking the foe, behind them along the aim line */
        class_1308 m = cast.fighter.mob;
        // Example: widths 0.6 and 1.0 put the seat 1.35 behind the foe along dir. Heights 2.0
        // (foe) and 1.0 (caster) raise it 0.5.
        double off = (m.method_17681() + tg.method_17681()) * 0.5 + 0.55;
        return tg.method_19538().method_1031(-cast.dir.field_1352 * off,
                (tg.method_17682() - m.method_17682()) * 0.5, -cast.dir.field_1350 * off);
    }

    static void releaseAir(Cast cast) {
        class_1308 m = cast.fighter.mob;
        class_1309 tg = alive(cast) ? cast.target : null;
        // The chase needs the foe still tumbling; otherwise the chain is closed here.
        if (tg == null || Combat.get(tg).tumble == null) {
            cast.fighter.closeChain();
            cast.finish(); // too late: the chase fizzles
            return;
        }
        aimAt(cast, tg);
        cast.rushPhase = 0;
        cast.moveTicks = 0;
        cast.maxMoveTicks = FLY_TICKS;
        cast.strikes = 0;
        Net.fx(cast.level, cast.id, cast.move.fx(), 1, m, tg, m.method_19538(),
                beside(cast, tg), cast.seed, FLY_TICKS, 0);
    }

    static void tickAir(Cast cast) {
        class_1308 m = cast.fighter.mob;
        m.method_38785();
        if (cast.rushPhase >= 4) {                   // leaving: loft away soft
            if (cast.rt >= cast.endAfter) endAir(cast);
            return;
        }
        class_1309 tg = alive(cast) ? cast.target : null;
        Tumble tb = tg == null ? null : Combat.get(tg).tumble;
        if (tb == null) { endAir(cast); return; } // they are no longer aloft
        switch (cast.rushPhase) {
            case 0 -> { // flying in
                cast.moveTicks++;
                /* re-aim only while there is ground distance to aim along */
                if (Cast.horizontalDist(m.method_19538(), tg.method_19538()) > 1.5) aimAt(cast, tg);
                double gap = m.method_19538().method_1022(beside(cast, tg));
                // Fly in until within 1 block of the seat, or for at most maxMoveTicks + 5 ticks
                // (10 with FLY_TICKS 5).
                if (gap >= 1.0 && cast.moveTicks < cast.maxMoveTicks + 5) break;
                // After the time runs out, anything within 6 blocks still starts the exchange.
                if (gap > 6.0) { endAir(cast); return; } // never got close: give up
                cast.rushPhase = 1;
                cast.nextStrikeAt = cast.rt + 1;
                /* A manual chain strikes once and then asks; an AI chain
                 * opens with a few blows and plans up to three more. */
                cast.pending = cast.manual ? 1 : AIR_HITS;
                cast.blowAsked = false;
                cast.aiBlows = cast.fighter.isAi() ? cast.fighter.mob.method_59922().method_43048(4) : 0;
                // Blows land 4 ticks apart. An AI opening of 2 holds 12 ticks; a manual one holds
                // 8.
                tb.hold(cast.pending * 4 + 4); // keep the lift while they strike
                Net.fx(cast.level, cast.id, cast.move.fx(), 4, m, tg, m.method_19538(),
                        cast.dir, cast.seed, cast.pending, 2);
            }
            case 1 -> { // grounding strikes
                if (cast.rt < cast.nextStrikeAt) break;
                // airBlows lives on the foe's Tumble, so blows from every chain count toward the
                // cap.
                if (tb.airBlows >= MAX_AIR_BLOWS) { // juggled too long: they plummet
                    smash(cast, m, tg, tb);
                    break;
                }
                cast.strikes++;
                tb.airBlows++;
                cast.fighter.face(tg.method_19538());
                tb.hold(8); // keep them aloft through the blow
                Combat.Result r;
                // Power grows with the running blow count. The third argument alternates 0, 1, 0,
                // 1 per strike.
                r = cast.impact(tg, MoveBook.airBlow(tb.airBlows), (cast.strikes - 1) % 2);
                cast.nextStrikeAt = cast.rt + 4;
                // Bit 0x10 ends the exchange at once.
                if ((r.flags() & 0x10) != 0) { endAir(cast); return; }
                if (--cast.pending <= 0) {
                    /* The exchange ends; the smash waits out a window with the
                     * foe suspended in the air. */
                    int window = cast.manual ? AIR_WINDOW : SMASH_WINDOW;
                    cast.rushPhase = 2;
                    cast.endAfter = cast.rt + window;
                    // Held 2 ticks past the window so the foe outlasts it.
                    tb.hold(window + 2);
                    cast.fighter.chainSmash(window);
                }
            }
            case 2 -> { // suspended in the air between blows: smash now, swing one more, or go
                // The AI decides only once 5 ticks of the window have passed.
                boolean ai = cast.fighter.isAi()
                        && cast.rt >= cast.endAfter - (cast.manual ? AIR_WINDOW : SMASH_WINDOW) + 5;
                boolean more = cast.blowAsked || (ai && cast.aiBlows > 0);
                /* smash if asked, once the AI's planned blows are spent, or
                 * when another blow would pass the air limit */
                if (!cast.smashAsked && (!ai || cast.aiBlows > 0) && (!more || tb.airBlows < MAX_AIR_BLOWS)) {
                    if (more) { // swing again
                        cast.blowAsked = false;
                        if (ai) cast.aiBlows--;
                        // After any extra swing, later windows use AIR_WINDOW (14), not
                        // SMASH_WINDOW (16).
                        cast.manual = true;
                        cast.rushPhase = 1;
                        cast.pending = 1;
                        cast.nextStrikeAt = cast.rt + 2;
                        // Covers the strike 2 ticks out, which then sets its own hold of 8.
                        tb.hold(10);
                        break;
                    }
                    if (cast.rt >= cast.endAfter) endAir(cast); // nothing chosen: loft off
                    break;
                }
                // Also reached by an AI whose planned blows are spent, and by any extra blow that
                // would reach MAX_AIR_BLOWS.
                smash(cast, m, tg, tb);
            }
            default -> { // driving down from the apex
                if (cast.rt < cast.nextStrikeAt) break;
                cast.fighter.face(tg.method_19538());
                Combat.Result r;
                r = cast.impact(tg, MoveBook.MUL_SMASH, 2);
                /* a clean hit spikes them into the ground */
                Tumble current = Combat.get(tg).tumble;
                // The spike needs the foe still tumbling and a landed hit with no bit of 0x68 set.
                if (current != null && r.landed()
                        && (r.flags() & 0x68) == 0)
                    current.spike(cast.fighter, cast.dir, 4);
                // Leaving takes 6 ticks, riding leapVel back and up while drive applies gravity
                // and drag.
                cast.rushPhase = 4;
                cast.endAfter = cast.rt + 6;
                cast.leapVel = new class_243(-cast.dir.field_1352 * 0.2, 0.3, -cast.dir.field_1350 * 0.2);
            }
        }
    }

    /**
     * Used both when a smash is asked for and when the air limit forces one.
     */
    private static void smash(Cast cast, class_1308 m, class_1309 tg, Tumble tb) {
        cast.rushPhase = 3; // a beat, then drive down
        cast.nextStrikeAt = cast.rt + SMASH_WINDUP;
        /* hold them aloft through the windup */
        tb.hold(SMASH_WINDUP + 2);
        Net.fx(cast.level, cast.id, cast.move.fx(), 4, m, tg, m.method_19538(),
                cast.dir, cast.seed, SMASH_WINDUP, SMASH_WINDUP);
    }

    /**
     * Every exit from the air exchange after the fly-in starts ends here.
     */
    private static void endAir(Cast cast) {
        class_1308 m = cast.fighter.mob;
        Net.fx(cast.level, cast.id, cast.move.fx(), 3, m, null, m.method_19538(),
                cast.dir, cast.seed, 0, 0);
        cast.finish();
    }

    /** Moves the caster for this tick: straight along the cast's dir at the
     *  move's speed, or, for PURSUE, after the target through the chain's
     *  phases. */
    static void drive(Cast cast, class_1308 m) {
        class_243 cur = m.method_18798();
        if (cast.move.shape != Move.Shape.PURSUE) {
            /* Everything but the chase walks straight along its dir. */
            double sp = cast.released && cast.strikes == 0 ? cast.move.speed : 0;
            m.method_18800(cast.dir.field_1352 * sp, cur.field_1351, cast.dir.field_1350 * sp);
            m.method_6100(sp > 0 && m.field_5976 && m.method_24828());
            return;
        }
        class_1309 tg = cast.target;
        if (!cast.released || tg == null || tg.method_31481()) { // hold in place
            m.method_18799(class_243.field_1353);
            return;
        }
        switch (cast.rushPhase) {
            case 0 -> { // flying in: close the gap over the remaining fly ticks
                class_243 d = beside(cast, tg).method_1020(m.method_19538());
                // At least 1 tick remains, so there is no division by zero. Past the plan, the
                // rest of the gap is closed in one tick. For example, 6 blocks with 3 ticks left
                // gives 2 per tick, capped at 2.8.
                int left = Math.max(1, cast.maxMoveTicks - cast.moveTicks);
                class_243 v = d.method_1021(1.0 / left);
                double len = v.method_1033();
                if (len > 2.8) v = v.method_1021(2.8 / len); // sprint, but not launch
                m.method_18799(v);
            }
            case 1, 2, 3 -> { // striking exchange: hover at the flanking seat
                class_243 d = beside(cast, tg).method_1020(m.method_19538());
                double len = d.method_1033();
                // Moves at most 0.6 per tick. Closer in, it closes half the gap: 0.4 away moves
                // 0.2.
                m.method_18799(len > 0.6 ? d.method_1021(0.6 / len) : d.method_1021(0.5));
            }
            default -> { // dropping: gravity and horizontal drag
                // Starting from 0.3 up, vertical speed runs 0.23, 0.16, 0.09, 0.02, then turns
                // downward on the fifth tick.
                cast.leapVel = new class_243(cast.leapVel.field_1352 * 0.9,
                        cast.leapVel.field_1351 - 0.07, cast.leapVel.field_1350 * 0.9);
                m.method_18799(cast.leapVel);
            }
        }
    }
}

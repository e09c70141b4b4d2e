package com.ralverix.townextend.client.xmasbattle.moves;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.BattleManager;
import com.ralverix.townextend.client.xmasbattle.battle.Combat;
import com.ralverix.townextend.client.xmasbattle.battle.Fighter;
import com.ralverix.townextend.client.xmasbattle.battle.Net;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;
import net.minecraft.class_243;

/**
 * Projectile clashes: foe volleys that cross one of our projectiles, or are
 * caught by a sweep or a swing, burst in the air with a "~clash" effect.
 */
@Environment(EnvType.CLIENT)
public final class Clash {

    /** Strength ratio an earlier shot needs to destroy a later one it meets. */
    static final double CRUSH = 1.6;

    private Clash() {}

    /**
     * Detonates other fighters' volleys passing within [radius] of the
     * segment [a,b], on the spot, regardless of strength.
     */
    public static void sweep(Cast mine, class_243 a, class_243 b, double radius) {
        if (!CustomCobbleBattle.config.clash) return;
        for (Fighter f : BattleManager.fighters()) {
            Cast theirs = f.cast;
            // Skips the caster itself, fighters with no live volley, and anyone not targetable by
            // the caster.
            if (f == mine.fighter || theirs == null || theirs.projs.isEmpty()) continue;
            if (!Combat.targetable(mine.fighter, f.mob)) continue;
            for (Cast.Proj q : theirs.projs) {
                if (q.dead) continue;
                // Example: radius 1 with their cRadius 2 gives reach 2.0. It is compared squared
                // against the segment distance.
                double reach = radius + 0.5 + theirs.cRadius * 0.25;
                if (segmentDistSq(a, b, q.pos) > reach * reach) continue;
                // Strength is not compared here: a sweep always destroys what it touches.
                drop(theirs, q);
                Net.fx(mine.level, 0, "~clash", 2, mine.fighter.mob, f.mob,
                        q.pos, b.method_1020(a), mine.seed, 0, 1);
            }
        }
    }

    /** A single point: a sweep with no segment to sweep. */
    public static void blast(Cast mine, class_243 centre, double radius) {
        sweep(mine, centre, centre, radius);
    }

    /** Clash strength of a cast: power scaled by charge, split across the
     *  hits of a MULTI move. */
    private static double might(Cast c) {
        // Power counts as at least 1. Power 80 at charge 0.5 gives 120; as a MULTI move with 4
        // hits, 30.
        return Math.max(1, c.move.power) * (1.0 + c.charge)
                * (c.move.shape == Move.Shape.MULTI ? 1.0 / Math.max(1, c.move.hits) : 1);
    }

    /**
     * Run this tick's swept segment of one of our projectiles against every
     * foe's volley. Of two projectiles that meet, the later cast wins unless
     * the earlier one is more than {@link #CRUSH} times stronger.
     * @return true when our projectile dies here
     */
    static boolean meet(Cast mine, Cast.Proj p, class_243 next) {
        if (!CustomCobbleBattle.config.clash) return false;
        for (Fighter f : BattleManager.fighters()) {
            Cast theirs = f.cast;
            if (f == mine.fighter || theirs == null || theirs.projs.isEmpty()) continue;
            if (!Combat.targetable(mine.fighter, f.mob)) continue;
            for (Cast.Proj q : theirs.projs) {
                if (q.dead) continue;
                double reach = 0.7 + (mine.cRadius + theirs.cRadius) * 0.25;
                if (segmentDistSq(p.pos, next, q.pos) > reach * reach) continue;
                double a = might(mine), b = might(theirs);
                class_243 at = p.pos.method_1019(q.pos).method_1021(0.5);
                // The higher id counts as the later cast.
                boolean mineLater = mine.id > theirs.id;
                boolean pDies, qDies;
                // Exactly one of the two dies, and a tie favours the later cast. Example: later a
                // = 10, earlier b = 17; 17 > 16, so the later shot dies.
                if (mineLater) {
                    pDies = b > a * CRUSH;
                    qDies = !pDies;
                } else {
                    qDies = a > b * CRUSH;
                    pDies = !qDies;
                }
                if (qDies) drop(theirs, q);
                if (pDies) drop(mine, p);
                Net.fx(mine.level, 0, "~clash", 2, mine.fighter.mob, f.mob,
                        at, p.vel, mine.seed, 0, pDies && qDies ? 0 : 1);
                // While ours survives, the loop goes on, so one segment can destroy several
                // volleys.
                if (pDies) return true; // ours is spent: stop moving it
            }
        }
        return false;
    }

    /**
     * A swing's reach: a forward cylinder ahead of the swinger, and any foe
     * volley inside it is knocked away.
     */
    public static void swat(Cast blow, double reach) {
        if (!CustomCobbleBattle.config.clash) return;
        class_1308 m = blow.fighter.mob;
        // Centre of the swing sits at 0.55 of the swinger's height.
        class_243 o = m.method_19538().method_1031(0, m.method_17682() * 0.55, 0);
        class_243 fwd = new class_243(blow.dir.field_1352, 0, blow.dir.field_1350);
        if (fwd.method_1027() < 1.0e-6) fwd = class_243.method_1030(0, blow.fighter.bodyYaw);
        fwd = fwd.method_1029();
        // Reach plus half the width plus 0.9 of slack.
        double r = reach + m.method_17681() * 0.5 + 0.9;
        for (Fighter f : BattleManager.fighters()) {
            Cast theirs = f.cast;
            if (f == blow.fighter || theirs == null || theirs.projs.isEmpty()) continue;
            if (!Combat.targetable(blow.fighter, f.mob)) continue;
            for (Cast.Proj q : theirs.projs) {
                if (q.dead) continue;
                class_243 d = q.pos.method_1020(o);
                if (d.method_1027() > r * r) continue;
                // Only volleys within the swinger's height + 1.2 above or below the centre count.
                if (Math.abs(d.field_1351) > m.method_17682() + 1.2) continue;
                class_243 flat = new class_243(d.field_1352, 0, d.field_1350);
                // Within 0.5 blocks horizontally, anything is caught. Farther out, a volley must
                // lie within about 78 degrees of forward (dot 0.2).
                if (flat.method_1027() > 0.25 && flat.method_1029().method_1026(fwd) < 0.2) continue;
                drop(theirs, q);
                Net.fx(blow.level, 0, "~clash", 2, m, f.mob, q.pos, fwd, blow.seed, 0, 2);
            }
        }
    }

    /** Kill a projectile and play its burst at its position. */
    private static void drop(Cast c, Cast.Proj q) {
        q.dead = true;
        Net.fx(c.level, c.id, c.move.fx(), 3, c.fighter.mob, null,
                q.pos, null, c.seed + q.idx * 31, 0, q.idx);
    }

    /** Squared distance from [p] to the segment [a,b]. */
    private static double segmentDistSq(class_243 a, class_243 b, class_243 p) {
        class_243 ab = b.method_1020(a);
        double l2 = ab.method_1027();
        // t is clamped to [0,1]. A zero-length segment, as in blast, is treated as the point a.
        double t = l2 < 1.0e-9 ? 0 : Math.max(0, Math.min(1, p.method_1020(a).method_1026(ab) / l2));
        return a.method_1019(ab.method_1021(t)).method_1025(p);
    }
}

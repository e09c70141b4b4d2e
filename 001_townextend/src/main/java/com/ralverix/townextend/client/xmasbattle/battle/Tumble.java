package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.arena.Arenas;
import com.ralverix.townextend.client.xmasbattle.arena.Wreck;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hit physics: the juggle / air combo layer on top of the {@link Combat} loop.
 *
 *  - A hit mark is launched into the air on a fixed, tick-computed trajectory and falls.
 *  - In the air it bounces off (or breaks through) walls in the hit direction.
 *  - On the ground it bounces, skids along the floor, and is finally knocked down.
 *  - Light air hits juggle it up again, with a lighter gravity per juggle.
 *  - A downed mark gets up (or rolls up) after a while to fight again.
 *
 * The flight is computed per tick and applied as delta movement; horizontal collisions
 * are used to detect walls. Only active when config.hit_physics is on.
 */
@Environment(EnvType.CLIENT)
public final class Tumble {

    /**
     * Each Combatant appears here at most once (launch and finish check contains before adding);
     * an entry stays while it is in flight or down.
     */
    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");
    /** Combatants that are in flight or down. */
    private static final List<Combatant> LIVE = new ArrayList<>();
    /** One error = one line: the flight physics must never crash the authoritative tick. */
    private static boolean errorLogged;

    /** The launched mark. */
    final class_1309 entity;
    final Combatant combatant;
    /** Whoever launched it. */
    @Nullable Fighter attacker;

    /** Current flight velocity, blocks/tick. */
    class_243 velocity = class_243.field_1353;
    /** Last movement applied to the entity, and where it was then, to measure travel. */
    private class_243 applied = class_243.field_1353;
    @Nullable private class_243 from;

    /**
     * Freeze and hang both hold motion at zero; freeze runs first, then hang, then normal flight
     * resumes with the stored velocity.
     */
    int freeze;        // freeze-frame ticks (motion held)
    int hang;          // ticks held in the air (air combo)
    int age;           // ticks in flight
    int bounces;       // ground bounces
    int walls;         // wall bounces
    int juggles;       // air combo hits
    int wet;           // ticks in water
    int kind;          // 1=launcher  2=smash  3=meteor (drop)
    /**
     * Gravity multiplier passed to Ballistics.fly; juggles lighten it, and a ground bounce, spike
     * or finisher puts it back to 1.0.
     */
    double gScale = 1.0;
    boolean spiked;    // smashed down (until the first ground bounce)
    boolean hard;      // the impact counts as hard knockdown
    boolean sliding;   // skidding along the floor
    int slideTicks;
    int breaks;        // walls broken through
    public int airBlows;
    boolean smashed;
    boolean finisher;

    /** A smashed, finisher-launched or skidding mark cannot be chased. */
    public boolean chaseable() { return !smashed && !finisher && !sliding; }

    private Tumble(class_1309 entity, Combatant combatant) {
        this.entity = entity;
        this.combatant = combatant;
    }

    /** Can the mark be launched? Needs hit physics, no player, no passenger, no sub-hp and no
     *  protection; a mark already in flight can always be hit again, otherwise it must not be
     *  down nor inside its juggle immunity. */
    public static boolean launchable(class_1309 t, Combatant c, long now) {
        if (!CustomCobbleBattle.config.hit_physics) return false;
        if (t instanceof class_1657 || t.method_31481() || t.method_5765()) return false;
        if (c.underUntil > now) return false;
        if (c.subHp > 0) return false; // the next blow goes to his mon — anti-carry
        if (c.protectUntil > now) return false;
        // A mark already in flight skips the down and juggle-immunity checks below, so air combos
        // can keep stacking on it.
        if (c.tumble != null) return true; // already flying: stacking
        if (c.down || c.juggleImmuneUntil > now) return false; // downed or juggle-immune
        return true;
    }

    /**
     * Launches a mark into the air with the given initial velocity; after that it follows
     * fixed parabolic physics.
     * @param freeze frames of freeze-frame
     * @return true if a trajectory really began.
     */
    public static boolean launch(class_1309 t, @Nullable Fighter attacker, int kind, class_243 vel, int freeze) {
        if (!(t.method_37908() instanceof class_3218 world)) return false;
        long now = BattleManager.now();
        Combatant c = Combat.get(t);
        if (!launchable(t, c, now)) return false;
        // The velocity is scaled by the mark's size.
        double heft = Ballistics.heft(t.method_17681(), t.method_17682());
        vel = new class_243(vel.field_1352 * heft,
                vel.field_1351 > 0 ? vel.field_1351 * heft : vel.field_1351, // downward speed is not scaled
                vel.field_1350 * heft);
        Fighter tf = BattleManager.fighter(t);
        if (tf != null) tf.thrown();
        if (t instanceof class_1308 m) m.method_5942().method_6340(); // momentum overrides AI
        Tumble tb = c.tumble;
        if (tb == null) {
            tb = new Tumble(t, c);
            c.tumble = tb;
            if (!LIVE.contains(c)) LIVE.add(c);
        }
        // A null attacker never replaces a known one; it is only stored when no attacker was set
        // yet.
        if (attacker != null || tb.attacker == null) tb.attacker = attacker;
        tb.kind = kind;
        tb.velocity = vel;
        tb.freeze = Math.max(0, freeze);
        tb.hang = 0;
        // The juggle count survives a relaunch, so a mark that was juggled before gets the lighter
        // gravity again.
        tb.gScale = Ballistics.juggleGravity(tb.juggles);
        tb.spiked = (kind == 2 || kind == 3);
        // Kinds 2 and 3 force a hard knockdown; once hard is set, nothing here clears it.
        if (tb.spiked) tb.hard = true;
        c.down = false; c.downUntil = 0;
        c.lastCombat = now;
        // During freeze-frames the mark is held still; tick releases the stored velocity on the
        // last freeze tick.
        tb.apply(tb.freeze > 0 ? class_243.field_1353 : vel);
        Net.fx(world, 0, "~launch", 1, t, attacker == null ? null : attacker.mob,
                t.method_19538(), vel, 0, tb.freeze, kind);
        return true;
    }

    /**
     * Finisher launch: the mark is thrown along dir with the finisher strength for the knock,
     * always as a hard knockdown.
     */
    public static boolean finish(class_1309 t, @Nullable Fighter attacker, class_243 dir, double knock) {
        // Unlike launch, a finisher ignores underUntil, protection, being down and juggle
        // immunity; only the sub-hp rule still blocks it.
        if (!CustomCobbleBattle.config.hit_physics) return false;
        if (t instanceof class_1657 || t.method_31481() || t.method_5765()) return false;
        if (!(t.method_37908() instanceof class_3218 world)) return false;
        Combatant c = Combat.get(t);
        if (c.subHp > 0) return false; // the next blow goes to his mon — anti-carry
        double[] f = Ballistics.finisher(knock);
        double heft = Ballistics.heft(t.method_17681(), t.method_17682());
        Fighter tf = BattleManager.fighter(t);
        if (tf != null) tf.thrown();
        if (t instanceof class_1308 m) m.method_5942().method_6340();
        Tumble tb = c.tumble;
        if (tb == null) {
            tb = new Tumble(t, c);
            c.tumble = tb;
            if (!LIVE.contains(c)) LIVE.add(c);
        }
        if (attacker != null) tb.attacker = attacker;
        tb.kind = 1;
        tb.velocity = new class_243(dir.field_1352 * f[0] * heft,f[1] * heft, dir.field_1350 * f[0] * heft);
        tb.freeze = 8; // freeze-frame before the flight
        tb.hang = 0; tb.gScale = 1.0; tb.spiked = false; tb.sliding = false;
        // Bounce, wall and age counters restart for the finisher flight, but juggles and breaks
        // carry over from any earlier flight.
        tb.hard = true; tb.finisher = true; tb.bounces = 0; tb.walls = 0; tb.age = 0;
        c.down = false; c.downUntil = 0;
        tb.apply(class_243.field_1353);
        Net.fx(world, 0, "~launch", 1, t, attacker == null ? null : attacker.mob,
                t.method_19538(), tb.velocity, 0, tb.freeze, 17);
        Arenas.cheer(world, t.method_19538(), 2);
        return true;
    }

    // ---------------------------------------------------------------------
    // Hit interface
    // ---------------------------------------------------------------------

    /**
     * An air combo hit: resets the fall and makes it go up again, with the juggle gravity.
     */
    public void juggle(class_243 dir, double knock) {
        juggles++;
        double[] j = Ballistics.juggle(knock, juggles);
        // The vertical part keeps the larger value, so a juggle hit never slows a mark that is
        // already rising faster.
        velocity = new class_243(dir.field_1352 * j[0], Math.max(velocity.field_1351, j[1]), dir.field_1350 * j[0]);
        gScale = Ballistics.juggleGravity(juggles);
        spiked = false; sliding = false; // the juggle ends the skid
        hang = 0;
        // At least one freeze tick, so the new velocity starts on the next tick instead of this
        // one.
        freeze = Math.max(freeze, 1);
        apply(class_243.field_1353);
    }

    /** Holds it in the air: it keeps its altitude for the given ticks. */
    public void hold(int ticks) {
        hang = Math.max(hang, ticks);
        velocity = class_243.field_1353;
        // While frozen, the freeze countdown already holds it still; the hang starts counting once
        // the freeze ends.
        if (freeze <= 0) apply(class_243.field_1353);
    }

    /** Smashes it into the ground: launched steeply down, always a hard knockdown. */
    public void spike(@Nullable Fighter attacker, class_243 dir, int freeze) {
        if (attacker != null) this.attacker = attacker;
        this.kind = 2;
        // A fixed -1.75 drop, which is above the 1.0 hard-impact threshold on landing.
        this.velocity = new class_243(dir.field_1352 * Ballistics.SPIKE_H, Ballistics.SPIKE_Y, dir.field_1350 * Ballistics.SPIKE_H);
        this.spiked = true;
        this.smashed = true; // no longer chaseable
        this.hard = true;
        this.sliding = false;
        this.hang = 0;
        this.gScale = 1.0;
        this.freeze = Math.max(0, freeze);
        apply(this.freeze > 0 ? class_243.field_1353 : this.velocity);
        if (entity.method_37908() instanceof class_3218 world) {
            Net.fx(world, 0, "~launch", 1, entity, this.attacker == null ? null : this.attacker.mob, entity.method_19538(), this.velocity, 0, this.freeze, kind);
        }
    }

    // ---------------------------------------------------------------------
    // Application (the entity does NOT simulate its own motion: we impose it)
    // ---------------------------------------------------------------------

    private void apply(class_243 mv) {
        applied = mv;
        from = entity.method_19538();
        entity.method_18799(mv);
        entity.field_6007 = true;
    }

    /** For mobs: the motion is driven by us, not by their AI. */
    void drive(class_1308 m) {
        // Mobs get the last applied move again each tick, and from moves to here so travel is
        // measured from this point.
        m.method_6100(false); // no jumping while driven
        m.method_18799(applied);
        m.field_6007 = true;
        from = m.method_19538();
    }

    // ---------------------------------------------------------------------
    // Tick (call it ONLY from an authoritative tick)
    // ---------------------------------------------------------------------

    static void tickAll(long now) {
        if (LIVE.isEmpty()) return;
        // A copy is iterated because launch and finish may add entries during the tick; removal
        // happens only after the loop.
        for (Combatant c : new ArrayList<>(LIVE)) {
            class_1309 t = c.entity;
            if (t == null || t.method_31481() || !(t.method_37908() instanceof class_3218 world)) {
                // A removed entity, or one outside a server world, is detached and then dropped by
                // the removeIf below.
                c.tumble = null; c.down = false; continue;
            }
            try {
                if (c.tumble != null) c.tumble.tick(now, world);
                else if (c.down && c.fainted) c.down = false; // fainted: no get-up
                else if (c.down && now >= c.downUntil && !EventHooks.held(t)) rise(c, now, false);
            } catch (Throwable err) {
                // The physics must not crash the authoritative tick: an unexpected state
                // detaches this mark.
                c.tumble = null; c.down = false;
                // Logged once per run: the flag is never reset, not even by clear.
                if (!errorLogged) {
                    errorLogged = true;
                    LOG.error("[CustomCobbleBattle] error in the hit physics (logged once)", err);
                }
            }
        }
        // Fainted marks were already cleared above, so they leave the list here instead of waiting
        // for a get-up.
        LIVE.removeIf(c -> c.tumble == null && !c.down);
    }


    private void tick(long now, class_3218 world) {
        entity.method_38785();

        if (freeze > 0) {
            freeze--;
            // On the last freeze tick with no hang pending, the stored velocity is released right
            // away. With freeze=2, the first tick applies zero and the second applies the
            // velocity.
            apply(freeze <= 0 && hang <= 0 ? velocity : class_243.field_1353);
            return;
        }
        if (hang > 0) {
            hang--;
            // Same pattern for hang: the last held tick releases the velocity.
            apply(hang > 0 ? class_243.field_1353 : velocity);
            return;
        }

        // Age counts only free-flight ticks, so the 45-tick pinned rule and the 200-tick cap
        // ignore frozen and held time.
        age++;
        // A grounded mob gets gravity back and stops flying, so the ground physics can find the floor.
        boolean pinned = entity instanceof class_1308 pm && EventHooks.grounded(pm);
        if (pinned) { entity.method_5875(false); Cobble.setFlying(entity, false); }

        class_243 pos = entity.method_19538();
        // Real displacement since the last apply; before the first apply, the planned move stands
        // in so no wall is detected.
        class_243 traveled = from == null ? applied : pos.method_1020(from);
        // Ground counts only when the last move was not upward, so a launch from the floor is not
        // read as a landing on its first tick.
        boolean onGround = (entity.method_24828() && applied.field_1351 <= 0)
                || (pinned && age > 45); // mob on the floor -> the ground physics collects it

        // skidding: keeps going while on the ground, otherwise back to flight
        if (sliding) {
            // While skidding, walls are still checked first so a skid can hit a wall.
            if (onGround) { if (wall(world, pos, traveled)) return; skid(now, world, pos); return; }
            sliding = false;
        }

        // TOUCHED THE GROUND
        if (onGround) {
            // Impact is the downward speed of the last move. A move of -1.2 gives impact 1.2,
            // which makes a hard landing, and crash speed 1.5.
            double impact = Math.max(0.0, -applied.field_1351);
            double hs = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
            // Bounce, or else skid / settle.
            if (Ballistics.bounces(impact, hs, bounces)) {
                // Slam applies only to the first bounce of a drop (kind 3).
                boolean slam = this.kind == 3 && this.bounces == 0;
                boolean hard = this.spiked || impact >= 1.0;
                bounces++;
                if (hard) this.hard = true;
                this.spiked = false;
                double dmg = impact * (hard ? 1.25 : 0.8);
                crash(world, dmg);
                Net.fx(world, 0, "~bounce", 2, entity, attacker == null ? null : attacker.mob, pos,
                                new class_243(0, 1, 0), 0, (int) Math.round(impact * 100), hard ? 2 : 0);
                if (hard) {
                    // A hard fall leaves a crater (when wrecking is active) and shakes what is around it.
                    if (Wreck.active(world)) Wreck.crater(world, pos, Ballistics.craterRadius(impact), Ballistics.craterDepth(impact));
                    Wreck.shock(world, pos, Ballistics.shockRadius(impact), Ballistics.shockPower(impact), entity);
                    Arenas.cheer(world, pos, 2);
                }
                double[] bz = Ballistics.bounce(velocity.field_1352, impact, velocity.field_1350, hard, slam);
                velocity = new class_243(bz[0], bz[1], bz[2]);
                gScale = 1.0;
                // A hard bounce holds two freeze ticks before the rebound velocity is applied.
                freeze = hard ? 2 : 0;
                apply(freeze > 0 ? class_243.field_1353 : velocity);
                return;
            }
            // it enters the skid if it still goes fast enough along the floor
            if (hs >= Ballistics.SLIDE_AT) {
                sliding = true; slideTicks = 0;
                skid(now, world, pos);
                return;
            }
            settle(now, world);
            return;
        }

        // AIR: horizontal wall collision (bounces).
        if (wall(world, pos, traveled)) return;
        // hits its head: it starts descending
        if (applied.field_1351 > 0.05 && traveled.field_1351 < applied.field_1351 * 0.5) velocity = new class_243(velocity.field_1352, -0.05, velocity.field_1350);

        // water: the mob loses momentum and the flight ends after a few ticks
        if (entity.method_5799()) {
            // Horizontal and vertical speed keep 72% per wet tick. Wet is never reset, so the six
            // ticks need not be consecutive.
            velocity = velocity.method_1021(0.72);
            if (++wet >= 6) { end(now); return; }
        }
        // Hard cap: after 200 flight ticks the mark is settled wherever it is.
        if (age > Ballistics.MAX_TICKS) { settle(now, world); return; }

        double[] ft = Ballistics.fly(velocity.field_1352, velocity.field_1351, velocity.field_1350, gScale);
        velocity = new class_243(ft[0], ft[1], ft[2]);
        apply(velocity);
    }

    /**
     * Checks whether the mark ran into a wall with its horizontal velocity and handles it.
     * Returns true if it bounced (and the caller must stop for this tick).
     */
    private boolean wall(class_3218 world, class_243 pos, class_243 traveled) {
        // An axis counts as blocked when the planned move exceeded 0.03 and less than half of it
        // was travelled. The collision flag must also be set.
        boolean dx = Math.abs(applied.field_1352) > 0.03
                && Math.abs(traveled.field_1352) < Math.abs(applied.field_1352) * 0.5;
        boolean dz = Math.abs(applied.field_1350) > 0.03
                && Math.abs(traveled.field_1350) < Math.abs(applied.field_1350) * 0.5;
        if (!(entity.field_5976 && (dx || dz))) return false;

        double hs = Math.sqrt((dx ? velocity.field_1352 * velocity.field_1352 : 0) + (dz ? velocity.field_1350 * velocity.field_1350 : 0));
        // Wall normal: it points AWAY from the blocked axis.
        class_243 n = new class_243(dx ? -Math.signum(velocity.field_1352) : 0, 0, dz ? -Math.signum(velocity.field_1350) : 0);
        n = n.method_1027() < 1.0E-6 ? new class_243(0, 0, 1) : n.method_1029();
        // Effect point: mid-height, half a width from the centre toward the wall.
        class_243 hit = pos.method_1031(0, entity.method_17682() * 0.5, 0).method_1020(n.method_1021(entity.method_17681() * 0.5));

        // STRONG: it BREAKS the wall and passes through it, when the punch went through.
        if (hs >= Ballistics.BREAK_AT && Wreck.active(world) && breaks < (finisher ? Ballistics.MAX_BREAKS_FINISH : Ballistics.MAX_BREAKS)) {
            int[] pp = Wreck.punch(world, entity, dx ? velocity.field_1352 : 0, dz ? velocity.field_1350 : 0);
            // Only this punch result counts as a break-through; any other result falls through to
            // the bounce checks below.
            if (pp[0] > 0 && pp[1] == 0) {
                breaks++;
                hard = true;
                crash(world, hs * 0.6);
                Net.fx(world, 0, "~bounce", 2, entity, attacker == null ? null : attacker.mob,
                        hit, n.method_1021(-1), 0, (int) Math.round(hs * 100), 4);
                Wreck.shock(world, hit, 4.5, 0.55, entity);
                Arenas.cheer(world, pos, 1);
                // It passes through with 72% of its horizontal speed and at least 0.10 upward.
                velocity = new class_243(velocity.field_1352 * Ballistics.BREAK_KEEP, Math.max(velocity.field_1351, 0.10), velocity.field_1350 * Ballistics.BREAK_KEEP);
                sliding = false; freeze = 2; // a tiny freeze-frame: you SEE the impact against the wall
                apply(class_243.field_1353);
                return true;
            }
        }
        // MEDIUM: it bounces back off the wall.
        if (hs >= 0.42 && walls < 2) {
            walls++;
            if (hs >= 0.75) hard = true;
            crash(world, hs);
            Net.fx(world, 0, "~bounce", 2, entity, attacker == null ? null : attacker.mob,
                    hit, n, 0, (int) Math.round(hs * 100), 1);
            if (hs >= 0.75) Wreck.shock(world, hit, 4.0, 0.4, entity);
            // The blocked axis reverses at 28% and the free axis halves. With vx=1.0 against an x
            // wall, vx becomes -0.28.
            double ox = dx ? -velocity.field_1352 * 0.28 : velocity.field_1352 * 0.5;
            double oz = dz ? -velocity.field_1350 * 0.28 : velocity.field_1350 * 0.5;
            // Vertical speed is capped at 0.05, so a wall never adds upward lift.
            velocity = new class_243(ox, Math.min(velocity.field_1351, 0.05), oz);
            sliding = false; freeze = 3;
            apply(class_243.field_1353);
            return true;
        }
        // light: the blocked axis just stops
        velocity = new class_243(dx ? 0 : velocity.field_1352, velocity.field_1351, dz ? 0 : velocity.field_1350);
        return false;
    }

    /** Skid along the ground, losing speed; when it runs out it is downed. */
    private void skid(long now, class_3218 world, class_243 pos) {
        double[] sd = Ballistics.slide(velocity.field_1352, velocity.field_1350);
        double sp = Math.sqrt(sd[0] * sd[0] + sd[1] * sd[1]);
        // The skid ends below 0.07 blocks/tick or after 40 skid ticks, whichever comes first.
        if (sp < Ballistics.SLIDE_END || ++slideTicks > Ballistics.SLIDE_TICKS) { settle(now, world); return; }
        // The downward component keeps applied.y negative, so onGround stays true on the next
        // tick.
        velocity = new class_243(sd[0], -0.1, sd[1]); // glued to the floor
        // skid sparks and a scar on the ground every other tick
        if (slideTicks % 2 == 1) {
            Net.fx(world, 0, "~bounce", 4, entity,
                    attacker == null ? null : attacker.mob, pos, new class_243(sd[0], 0, sd[1]),
                    0, (int) Math.round(sp * 100), 3);
            Wreck.scar(world, pos);
        }
        apply(velocity);
    }

    /** The flight is over on the ground: the mark stops and, if still alive, is knocked down. */
    private void settle(long now, class_3218 world) {
        // Detaches before anything else; chainLanded is still told even if the mark fainted.
        combatant.tumble = null;
        sliding = false;
        entity.method_18799(class_243.field_1353);
        entity.field_6007 = true;
        if (attacker != null) attacker.chainLanded(entity);
        // A fainted or dead mark gets no knockdown and is not marked down.
        if (combatant.fainted || !entity.method_5805()) return;
        int ticks = downTicks(entity, hard);
        combatant.down = true;
        combatant.downSince = now;
        combatant.downUntil = now + ticks;
        combatant.lastCombat = now;
        Net.fx(world, 0, "~down", 2, entity, null, entity.method_19538(), null, 0, ticks, hard ? 1 : 0);
    }

    /** The flight ends without a knockdown (in water): the mob stays up, stunned and
     *  briefly juggle-immune. */
    private void end(long now) {
        combatant.tumble = null;
        if (attacker != null) attacker.chainLanded(entity);
        if (combatant.fainted) return;
        combatant.stunUntil = Math.max(combatant.stunUntil, now + Combat.stunTicks(entity, 12));
        combatant.juggleImmuneUntil = now + EventHooks.rest(entity, 40);
        if (entity.method_37908() instanceof class_3218 world) {
            Net.fx(world, 0, "~getup", 1, entity, null, entity.method_19538(), null, 0, 6, 0);
        }
    }

    /** Knockdown duration from the config; a soft knockdown lasts half as long. */
    private static int downTicks(class_1309 t, boolean hard) {
        // With knockdown_seconds=3: hard gives 60 ticks, soft 30, and a Session fighter's soft
        // knockdown gives 18. The floor is 10 ticks.
        double sec = Math.max(0.5, Math.min(8.0, CustomCobbleBattle.config.knockdown_seconds));
        int ticks = (int) Math.round(sec * 20 * (hard ? 1.0 : 0.5));
        // Session fighters stay down shorter.
        if (BattleManager.fighter(t) instanceof Session) {
            ticks = (int) Math.round(ticks * 0.6);
        }
        return Math.max(10, ticks);
    }

    /** Gets the mark up (standing or rolling). The roll gives a few more invulnerability frames. */
    static void rise(Combatant c, long now, boolean roll) {
        c.down = false; c.downUntil = 0;
        // Getting up clears any remaining stun.
        c.stunUntil = Math.min(c.stunUntil, now);
        c.iframesUntil = Math.max(c.iframesUntil, now + (roll ? 10 : 6));
        // Juggle immunity lasts a while after getting up.
        class_1309 t = c.entity;
        // Without an entity, the immunity falls back to a plain 80 ticks.
        c.juggleImmuneUntil = now + (t == null ? 80 : EventHooks.rest(t, 80));
        if (t != null && t.method_37908() instanceof class_3218 world) {
            Net.fx(world, 0, "~getup", 1, t, null, t.method_19538(), null, 0, 8, roll ? 1 : 0);
        }
    }

    /** Quick roll-up: only once the mark has been down for at least 8 ticks and is not held. */
    static boolean quickRise(Fighter f) {
        Combatant c = f.combatant();
        long now = BattleManager.now();
        if (!c.down || c.fainted) return false;
        // Counted from downSince, so a roll needs at least 8 ticks on the floor.
        if (now - c.downSince < 8) return false;
        if (EventHooks.held(f.mob)) return false;
        rise(c, now, true);
        return true;
    }

    /** Crash damage for an impact at the given speed; it never takes the last hit point. */
    private void crash(class_3218 world, double speed) {
        double dealt = CustomCobbleBattle.config.crash_damage / Combat.length();
        // A crash_damage of zero or less turns crash damage off.
        if (dealt <= 0 || combatant.fainted || !entity.method_5805()) return;
        int max = Combat.maxHp(entity), hp = Combat.hp(entity);
        if (hp <= 1) return;
        int dmg = Math.max(1, (int) Math.round(max * Ballistics.crashPart(speed) * dealt));
        // Never takes the last hit point. With max 100, hp 5 and dmg 10, hp becomes 1 and 4 damage
        // is reported.
        int hpLeft = Math.max(1, hp - dmg);
        if (hpLeft >= hp) return;
        Combat.setHp(entity, hpLeft, null, hp - hpLeft);
        combatant.lastCombat = BattleManager.now();
        Net.hit(world, entity, hp - hpLeft, hpLeft, max, attacker != null && attacker.player() != null ? 512 : 0);
    }

    /**
     * Only empties the list; Combatant.tumble fields and the log flag are left as they are.
     */
    static void clear() { LIVE.clear(); }
}

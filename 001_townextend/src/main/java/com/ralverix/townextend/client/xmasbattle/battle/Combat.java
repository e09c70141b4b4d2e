/*
 * Holds per-entity battle state in a map keyed by UUID and resolves every connecting move.
 * Combat.hit checks invulnerable windows, Protect and accuracy, then applies status-only effects
 * or runs the damage formula through guarding, Substitute, Endure, the hp write, knockback,
 * secondary effects, recoil, drain and fainting. Combatant records are created lazily by get and
 * shared with cleanup and tickStatuses, which walk the same map. Hp lives on one scale: Pokemon
 * read and write Cobble's numbers, while other mobs use their health times five, and setHp
 * converts back. Results and popups carry bit flags that Net.hit sends along with the damage and
 * hp.
 */
package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.arena.Arenas;
import com.ralverix.townextend.client.xmasbattle.fx.Official;
import com.ralverix.townextend.client.xmasbattle.moves.Cast;
import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/** Shared combat rules. */
@Environment(EnvType.CLIENT)
public final class Combat {
    private Combat() {}

    /**
     * Keyed by UUID rather than entity object, so a record outlives a replaced entity instance;
     * get re-points it on every call.
     */
    private static final Map<UUID, Combatant> STATE = new HashMap<>();
    /**
     * Knockback power (knock times scale) at or above this launches the target into a tumble
     * instead of a plain shove.
     */
    static final double LAUNCH_AT = 0.9;

    // ---------- state ----------
    public static Combatant get(class_1309 e) {
        // Creates a record on first lookup, so any living entity that is queried gets state, even
        // outside a battle.
        Combatant c = STATE.get(e.method_5667());
        if (c == null) {
            c = new Combatant(e);
            STATE.put(e.method_5667(), c);
        }
        // Refreshing the reference on each call lets cleanup and tickStatuses act on the latest
        // entity instance for this UUID.
        c.entity = e;
        return c;
    }

    /**
     * Unlike get, never creates a record; null means the entity has no combat state.
     */
    @Nullable public static Combatant peek(class_1297 e) { return STATE.get(e.method_5667()); }

    /**
     * Live view of the map values; get inserts into the same HashMap, so it must not run while
     * this is being iterated.
     */
    static Iterable<Combatant> all() { return STATE.values(); }

    /** Forget removed entities and idle ones that are no longer fighting. */
    static void cleanup(long now) {
        // The iterator's remove lets entries be dropped mid-walk without a concurrent modification
        // error.
        Iterator<Combatant> it = STATE.values().iterator();
        while (it.hasNext()) {
            Combatant c = it.next();
            class_1309 e = c.entity;
            // Unbound or removed entities are forgotten outright, fainted or not.
            if (e == null || e.method_31481()) { it.remove(); continue; }
            // Records idle for more than 500 ticks whose entity is no longer a battle fighter are
            // dropped; fainted records stay, so targetable keeps refusing them.
            if (!c.fainted && now - c.lastCombat > 500 && BattleManager.fighter(e) == null) {
                it.remove(); continue;
            }
            // idle fighters drop their stat stages and afflictions
            if (!c.fainted && now - c.lastCombat > 500 && hasAnything(c, now)) c.reset();
        }
    }

    private static boolean hasAnything(Combatant c, long now) {
        // True when any stat stage is nonzero or any status bit is live at now, so reset only runs
        // on records that hold something.
        for (int s : c.stages) if (s != 0) return true;
        return c.statusBits(now) != 0;
    }

    static void clear() {
        // Tumble state is cleared together with the records.
        STATE.clear();
        Tumble.clear();
    }

    // ---------- entity facts ----------
    public static boolean pokemon(class_1297 e) { return Cobble.isPokemon(e); }

    /** Prefers Cobblemon's own numbers, falls back to the entity. */
    public static int hp(class_1309 e) {
        if (pokemon(e)) {
            // A negative value from Cobble means no number, and falls through to the entity's own
            // health.
            int v = Cobble.hp(e);
            if (v >= 0) return v;
        }
        // Health times five, rounded and floored at 0; e.g. 20 health reads as 100 hp, and setHp
        // divides by five to go back.
        return Math.max(0, Math.round(e.method_6032() * 5f));
    }

    public static int maxHp(class_1309 e) {
        if (pokemon(e)) {
            int v = Cobble.maxHp(e);
            // Needs a positive value, so a zero max from Cobble also falls back.
            if (v > 0) return v;
        }
        // Never below 1.
        return Math.max(1, Math.round(e.method_6063() * 5f));
    }

    public static List<String> types(class_1309 e) {
        // An active fighter's own type list wins over Cobble's; non-Pokemon outside a battle get
        // an empty list.
        Fighter f = BattleManager.fighter(e);
        if (f != null) return f.types();
        return pokemon(e) ? Cobble.types(e) : List.of();
    }

    // ---------- targeting ----------
    public static String label(class_1309 e) {
        String n = Cobble.displayName(e);
        // Pokemon get a level suffix after two spaces, e.g. the name followed by "Nv." and the
        // level.
        if (pokemon(e)) n += "  Nv." + Cobble.level(e);
        return n;
    }

    public static boolean targetable(Fighter by, class_1297 e) {
        // Only living entities qualify; the pattern binding supplies the typed reference used by
        // the hook and fighter lookups below.
        if (!(e instanceof class_1309 living)) return false;
        if (!living.method_5805() || e == by.mob) return false;
        if (e.method_7325() || e.method_31481()) return false;
        if (e instanceof class_1531) return false; // armor stands are scenery
        // Event hooks can veto any candidate that passed the basic checks above.
        if (!EventHooks.allow(by, living)) return false;
        if (e.method_5752().contains("ccb_crowd")) return false; // crowd is scenery
        if (e instanceof class_1657 pl) {
            // Players are hittable only when pvp_players is on or the hooks let this fighter hit
            // players, and a fighter's own player is always excluded.
            if (!CustomCobbleBattle.config.pvp_players && !EventHooks.hitsPlayers(by)) return false;
            if (pl.method_7337()) return false;
            if (by.player() != null && by.player() == pl) return false;
        }
        // Reads the map directly instead of get so scanning targets never creates records.
        Combatant c = STATE.get(e.method_5667());
        if (c != null && c.fainted) return false;
        // don't shoot your own team
        if (by.player() != null && pokemon(e)) {
            // A Pokemon owned by the attacking player is spared unless it is itself an active
            // fighter, in which case it can still be hit.
            UUID own = Cobble.owner(e);
            if (own != null && own.equals(by.player().method_5667())
                    && BattleManager.fighter(living) == null) {
                return false;
            }
        }
        return true;
    }

    // ---------- the core damage equation ----------

    @Environment(EnvType.CLIENT)
    public record Result(boolean landed, int damage, int flags) {
        /**
         * Shared miss with only bit 0x20 set, landed false and zero damage.
         */
        static final Result MISS = new Result(false, 0, 0x20);
    }

    /**
     * Apply a move's effect for real: accuracy, shields, damage, types, stages,
     * status, crits and the floating numbers.
     */
    public static Result hit(Cast cast, class_1309 target, double mul) {
        Fighter atk = cast.fighter;
        Move m = cast.move;
        class_3218 level = atk.level();
        // now is read once so every timer compared or set in this hit uses the same tick.
        long now = BattleManager.now();
        // get creates the target's record if needed, so a first hit on an unseen mob still has
        // stages and timers to read.
        Combatant tc = get(target);
        Combatant ac = atk.combatant();
        if (tc.fainted) return Result.MISS;
        // Both sides are marked in combat before any early exit, so a missed or blocked attack
        // still keeps them from being cleaned up as idle.
        tc.lastCombat = now;
        ac.lastCombat = now;
        tc.lastHitBy = atk.mob.method_5667();
        int maxHp = maxHp(target);
        // Bit 0x200 rides on every popup sent for the target when a player owns the attacker.
        int yours = atk.player() != null ? 0x200 : 0;

        // ---------- invulnerable windows miss; Protect blocks unless the move breaks it ----------
        if (tc.iframesUntil > now || tc.underUntil > now || tc.introUntil > now) {
            // Any of the three windows makes the hit miss regardless of accuracy; the popup still
            // reports current hp.
            Net.hit(level, target, 0, hp(target), maxHp, 0x20 | yours);
            return Result.MISS;
        }
        if (tc.protectUntil > now && !m.has("breaksprotect")) {
            // The Protect fx is placed half the target's height above its position.
            Net.fx(level, cast.id, "protect", 7, atk.mob, target,
                    target.method_19538().method_1031(0, target.method_17682() * 0.5, 0), null, 0, 0, 0);
            Net.hit(level, target, 0, hp(target), maxHp, 0x40 | yours);
            return new Result(false, 0, 0x40);
        }
        // A breaksprotect move ends Protect for later hits as well, even if this one then misses.
        if (m.has("breaksprotect")) tc.protectUntil = 0;

        // ---------- accuracy / evasion gamble ----------
        if (!m.neverMiss) {
            // Attacker stage 5 minus target stage 6, clamped to -6..6, picks the chance; e.g. +1
            // against +3 gives -2.
            int eva = class_3532.method_15340(ac.stages[5] - tc.stages[6], -6, 6);
            double chance = Combatant.accMult(eva);
            // OHKO moves halve whatever chance the stages give.
            if (m.has("ohko")) chance *= 0.5;
            // A chance of 1.0 or more never rolls; otherwise a random draw above the chance
            // misses.
            if (chance < 1.0 && atk.mob.method_59922().method_43058() > chance) {
                Net.hit(level, target, 0, hp(target), maxHp, 0x20 | yours);
                return Result.MISS;
            }
        }

        // ---------- the connect, whatever form it takes ----------
        BattleManager.engage(target, atk);  // any landed hit engages both sides
        Arenas.contact(atk, target);
        // Status moves skip type immunity and the formula; statusMove true lets a failed status
        // show the flag 8 popup.
        if (!m.damaging()) {
            int flags = applyEffects(cast, target, tc, true);
            // healDone on the cast keeps a move hitting several targets from healing the user once
            // per target.
            if (m.heal > 0 && !cast.healDone) {
                cast.healDone = true;
                // Heals a fraction of the user's own max hp, at least 1; e.g. heal 0.5 on 180 max
                // restores 90.
                heal(atk.mob, (int) Math.max(1, Math.round(maxHp(atk.mob) * m.heal)), true);
            }
            return new Result(true, 0, flags);
        }

        List<String> defTypes = types(target);
        // Neutral moves ignore type matchups entirely.
        double eff = m.neutral ? 1.0 : Types.effectiveness(m.type, defTypes);
        int flags = yours;
        if (eff == 0) {
            Net.hit(level, target, 0, hp(target), maxHp, 8 | yours);
            // Immunity reports landed true with zero damage, unlike a miss.
            return new Result(true, 0, 8);
        }

        // ---------- standard formula ----------
        int[] as = atk.stats();
        int lvl = atk.pokeLevel();
        // Physical moves read attack slot 1 against defence slot 2 and stages 0 and 1; other moves
        // read slots 3 and 4 and stages 2 and 3.
        boolean phys = m.cat == 0;
        double A = (phys ? as[1] : as[3]) * Combatant.statMult(ac.stages[phys ? 0 : 2]);
        double D;
        if (pokemon(target)) {
            Fighter tf = BattleManager.fighter(target);
            int[] ds = tf != null ? tf.stats() : Cobble.stats(target);
            D = phys ? ds[2] : ds[4];
        } else {
            // Mobs without a stat block get defence from the attacker's level and method_6096;
            // e.g. level 50 and 4 gives 20 + 80 + 12 = 112.
            D = 20 + lvl * 1.6 + target.method_6096() * 3.0;
        }
        D *= Combatant.statMult(tc.stages[phys ? 1 : 3]);
        // Both floored at 1 so a zero stat cannot zero out or divide the formula.
        A = Math.max(1.0, A);
        D = Math.max(1.0, D);

        double power = m.power;
        // Facade doubles power while the attacker has a major status.
        if (m.has("facade") && ac.hasMajor(now)) power *= 2;

        // E.g. level 50, power 80, A 100, D 100: floor(22) = 22, floor(22 * 80) = 1760, floor(1760
        // / 50) = 35, plus 2 gives 37.
        double base = Math.floor(Math.floor(Math.floor((2.0 * lvl / 5) + 2) * power * A / D) / 50.0) + 2;
        double mod = 1.0;
        // Same-type bonus of 1.5 when the attacker shares the move's type.
        if (!m.neutral && atk.types().contains(m.type)) mod *= 1.5;
        mod *= eff;
        // Bit 2 marks more than neutral effectiveness and bit 4 less; 0x2000 marks neutral or
        // chain moves.
        if (eff > 1) flags |= 2;
        if (eff < 1) flags |= 4;
        if (m.neutral || m.chain) flags |= 0x2000;

        // Crit odds are one in 24, one in 8 for highcrit, and focus tightens either to one in 4; a
        // crit multiplies by 1.5 and sets bit 1.
        int critOdds = m.has("highcrit") ? 8 : 24;
        if (ac.focusUntil > now) critOdds = Math.min(critOdds, 4);
        if (m.has("crit") || atk.mob.method_59922().method_43048(critOdds) == 0) {
            mod *= 1.5;
            flags |= 1;
        }
        // Random spread between 0.85 and 1.0.
        mod *= 0.85 + atk.mob.method_59922().method_43058() * 0.15;
        // A charge doubles the next electric move and is spent by it.
        if ("electric".equals(m.type) && ac.chargedUntil > now) {
            mod *= 2.0;
            ac.chargedUntil = 0;
        }
        // Burn cuts physical damage to 0.75 except for Facade.
        if (phys && ac.burned(now) && !m.has("facade")) mod *= 0.75;
        if (ac.fieldUntil > now && m.type.equals(ac.fieldType)) mod *= 1.3;
        boolean crit = (flags & 1) != 0;
        // Reflect or Light Screen halves the matching category unless this hit crits.
        if (!crit && ((phys && tc.reflectUntil > now) || (!phys && tc.lightUntil > now))) mod *= 0.5;

        // E.g. base 37, mod 3 * 0.925 = 2.775, mul 1, damage_scale 1, battle_length 1:
        // round(102.675) = 103; battle_length 2 would give 51. Never below 1.
        int dmg = (int) Math.max(1, Math.round(base * mod * mul * CustomCobbleBattle.config.damage_scale / length()));
        // Fixed damage replaces the formula: the level flag wins over half, then a fixed
        // parameter.
        String fixed = m.has("level") ? "level" : m.has("half") ? "half" : m.param("fixed");
        if (fixed != null) {
            int fixedDmg = switch (fixed) {
                case "level" -> lvl;
                case "half" -> Math.max(1, hp(target) / 4);
                // An unparseable fixed value falls back to 30.
                default -> parseInt(fixed, 30);
            };
            // Fixed damage still scales by mul and by damage_scale floored at 0.4, but
            // battle_length is not applied.
            dmg = (int) Math.max(1, Math.round(fixedDmg * mul * Math.max(0.4, CustomCobbleBattle.config.damage_scale)));
        } else if (m.has("ohko")) {
            // OHKO moves deal 40% of the target's max hp times mul; e.g. 200 max gives 80.
            dmg = (int) Math.max(1, Math.round(maxHp * 0.4 * mul));
        }

        // ---------- event hooks see the blow and can rescale the damage ----------
        EventHooks.blow(m.melee() || m.basic, m.basic || m.chain, m.type);
        // Hooks run after the fixed and OHKO overrides, so they rescale the final figure.
        dmg = EventHooks.damage(atk, target, dmg);

        // a live fighter can guard: a block turns the hit into chip or nothing
        Fighter gf = BattleManager.fighter(target);
        // Only active fighters can guard, and breaksprotect moves skip guarding. Guard.take 0
        // means no guard, 2 and 3 are handled below, and any other value is an ordinary block.
        if (gf != null && !m.has("breaksprotect")) {
            int g = Guard.take(gf, dmg, maxHp, now);
            if (g != 0) {
                int ghp = hp(target);
                if (g == 2) {                       // perfect block: no damage, melee attackers get stunned
                    Net.hit(level, target, 0, ghp, maxHp, 0x8000 | yours);
                    // Taking the max extends a stun but never shortens one.
                    if (m.melee()) ac.stunUntil = Math.max(ac.stunUntil, now + stunTicks(atk.mob, 18));
                    return new Result(false, 0, 0x8000 | 0x40);
                }
                // Chip is dmg times guard_chip, capped at current hp minus 1, so a block never
                // knocks out.
                int chip = (int) Math.min(Math.max(0, ghp - 1), Math.round(dmg * Math.max(0, CustomCobbleBattle.config.guard_chip)));
                if (chip > 0) setHp(target, ghp - chip, atk, chip);
                int gf_flags = g == 3 ? 0x10000 : 0x4000;
                // A guard break stuns the guarder guard_break_seconds times 20 ticks; e.g. 1.5
                // gives 30.
                if (g == 3) tc.stunUntil = Math.max(tc.stunUntil, now
                        + Math.round(20.0 * Math.max(0, CustomCobbleBattle.config.guard_break_seconds)));
                Net.hit(level, target, chip, ghp - chip, maxHp, gf_flags | yours);
                // Blocked hits report landed false but still carry the chip amount.
                return new Result(false, chip, 0x40 | gf_flags);
            }
        }
        // a Substitute soaks the hit while it has hp left
        if (tc.subHp > 0) {
            // The substitute takes the full damage even past its remaining hp; the target's own hp
            // is untouched.
            tc.subHp -= dmg;
            Net.hit(level, target, dmg, hp(target), maxHp, flags | 0x80);
            if (tc.subHp <= 0) {
                tc.subHp = 0;
                Net.fx(level, 0, "~subbreak", 2, target, null, target.method_19538(), null, 0, 0, 0);
            }
            // Substitute hits shove at half scale and skip secondary effects, recoil, drain and
            // self stats.
            knockback(cast, target, 0.5, false);
            return new Result(true, dmg, flags | 0x80);
        }
        int hp = hp(target);
        // Endure leaves 1 hp only when the target has more than 1; at exactly 1 the hit can still
        // knock out.
        if (hp - dmg <= 0 && tc.endureUntil > now && hp > 1) {
            dmg = hp - 1;
            flags |= 0x100;
        }
        int after = Math.max(0, hp - dmg);
        // Passing the attacker makes non-Pokemon take real damage rather than a plain health set.
        setHp(target, after, atk, dmg);
        boolean poke = pokemon(target);
        // For mobs the real damage may differ from the computed figure, so after is re-read: 0 if
        // the entity fails method_5805, else at least 1 while its health is above zero.
        if (!poke) after = target.method_5805() ? Math.max(target.method_6032() > 0 ? 1 : 0, hp(target)) : 0;
        // Bit 0x10 marks a knockout.
        if (after <= 0) flags |= 0x10;
        Net.hit(level, target, dmg, after, maxHp, flags);

        // Only Pokemon knockouts are handed to the finishing tumble.
        knockback(cast, target, cast.knockScale(), after <= 0 && poke);

        // Sleep breaks on a hit only after 20 ticks asleep, so the hit that caused it does not
        // wake it.
        if (tc.slpUntil > now && now - tc.slpSince > 20) tc.slpUntil = now; // shaken awake
        if (tc.frzUntil > now && ("fire".equals(m.type) || m.has("thaw"))) tc.frzUntil = now;

        // Secondary effects, reactions, interrupts and chain offers only happen on a surviving
        // target.
        if (after > 0) {
            flags |= applyEffects(cast, target, tc, false);
            react(target, tc, m, flags, now);
            // a heavy hit on a winding-up fighter interrupts it
            if (CustomCobbleBattle.config.hit_interrupts && !m.basic && !m.chain && !EventHooks.steady(target)) {
                Fighter tf = BattleManager.fighter(target);
                // Heavy means a crit, more than neutral effectiveness, an ult, or power 90 or
                // more; only a windup of a non-ult cast is interrupted.
                boolean heavy = (flags & (1 | 2)) != 0
                        || m.ult || m.power >= 90;
                if (heavy && tf != null && tf.cast != null && tf.cast.inWindup() && !tf.cast.move.ult) {
                    tf.interrupt();
                    Net.hit(level, target, 0, after, maxHp, 0x20000 | yours);
                }
            }
            // melee hits offer a chain follow-up
            if (m.melee()) atk.offerChain(target, m);
        }

        // ---------- recoil / drain paid by the attacker ----------
        if (m.recoil > 0) {
            // Recoil is a share of dealt damage, at least 1, and never drops the attacker below 1
            // hp; e.g. 103 damage at 0.25 costs 26.
            int rec = Math.max(1, (int) Math.round(dmg * m.recoil));
            int mine = hp(atk.mob);
            int left = Math.max(1, mine - rec);
            // No attacker is passed, so a mob's recoil is a plain health set.
            setHp(atk.mob, left, null, rec);
            Net.hit(level, atk.mob, mine - left, left, maxHp(atk.mob), 0);
        }
        // Drain heals a share of dealt damage, at least 1, with a popup; blocked and substitute
        // hits returned earlier and never drain.
        if (m.drain > 0 && dmg > 0) heal(atk.mob, (int) Math.max(1, Math.round(dmg * m.drain)), true);

        // DASH and RUSH shapes don't apply their self stats here
        if (!m.selfStats.isEmpty() && cast.shape() != Move.Shape.DASH && cast.shape() != Move.Shape.RUSH) {
            cast.applySelfStats();
        }
        // Faint runs last, so recoil, drain and self stats resolve even on the finishing blow.
        if (after <= 0 && poke) BattleManager.faint(target, atk);
        return new Result(true, dmg, flags);
    }

    private static int parseInt(String s, int def) {
        // Any parse failure, including a null string, yields def.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    /**
     * Hit reaction: a stun, and for Pokemon a hurt animation, rate-limited per target.
     */
    private static void react(class_1309 target, Combatant tc, Move m, int flags, long now) {
        // The power threshold here is 100, higher than the 90 used for interrupts in hit.
        boolean heavy = (flags & (2 | 1)) != 0
                || m.ult || m.power >= 100;
        if (m.cat == 0 || heavy) {
            // Physical moves always stun, 4 ticks or 7 when heavy, before stunTicks halving and
            // hook changes.
            tc.stunUntil = Math.max(tc.stunUntil, now + stunTicks(target, heavy ? 7 : 4));
        }
        // Hurt clips play at most once per 6 ticks per target.
        if (!pokemon(target) || now - tc.lastHurtClip < 6) return;
        if (target.method_37908() instanceof class_3218 world) {
            tc.lastHurtClip = now;
            // rigs flagged 'r' play their own recoil animation; everything else uses the hurt clips
            String rig = MoveBook.rig(Cobble.species(target));
            if (rig.indexOf('r') >= 0) Cobble.anim(target, Net.near(world, target.method_19538()), "recoil");
            else Cobble.clip(target, heavy ? "hurt_big" : "hurt");
        }
    }

    /** Stun length for this combatant, halved for Session fighters. */
    public static int stunTicks(class_1309 target, int ticks) {
        // Session fighters get half, at least 2; e.g. 7 becomes 3 and 3 becomes 2. EventHooks.stun
        // has the final say.
        return EventHooks.stun(target, BattleManager.fighter(target) instanceof Session
                ? Math.max(2, ticks / 2) : ticks);
    }

    /** Secondary effects of a connecting move. Returns flags to add. */
    private static int applyEffects(Cast cast, class_1309 target, Combatant tc, boolean statusMove) {
        Move m = cast.move;
        long now = BattleManager.now();
        class_5819 rnd = cast.fighter.mob.method_59922();
        int flags = 0;

        // status; a paralysis chance applies when the move has no status of its own
        String status = m.status;
        int chance = m.statusChance;
        // A move with no status but a paraChance rolls paralysis instead; e.g. paraChance 0.3
        // becomes 30 in 100.
        if (m.paraChance > 0 && status.isEmpty()) { status = "par"; chance = (int) Math.round(m.paraChance * 100); }
        // Lands on a roll below chance out of 100 unless a substitute is up; inflict only runs if
        // those pass, and only a status move whose inflict failed shows the flag 8 popup.
        if (!status.isEmpty() && chance > 0 && rnd.method_43048(100) < chance && tc.subHp <= 0
                && !inflict(cast, target, tc, status, now) && statusMove) {
            Net.hit(cast.fighter.level(), target, 0, hp(target), maxHp(target), 8);
        }

        // foe stat changes, blocked by a substitute
        if (tc.subHp <= 0) {
            // Each entry is stat, delta and percent chance, rolled separately.
            for (int[] fs : m.foeStats) if (rnd.method_43048(100) < fs[2]) stat(target, fs[0], fs[1], cast.fighter.mob);
        }
        // flinch: break a windup and stun
        if (m.flinch || (m.flinchChance > 0 && rnd.method_43048(100) < m.flinchChance)) {
            Fighter tf = BattleManager.fighter(target);
            // Flinch interrupts only a winding-up cast but always adds a 14 tick stun.
            if (tf != null && tf.cast != null && tf.cast.inWindup()) tf.interrupt();
            tc.stunUntil = Math.max(tc.stunUntil, now + stunTicks(target, 14));
        }
        // Clears both screens at once; the fx only fires when one was up.
        if (m.has("breakscreens") && (tc.lightUntil > now || tc.reflectUntil > now)) {
            tc.lightUntil = 0;
            tc.reflectUntil = 0;
            Net.fx(cast.fighter.level(), cast.id, m.fx(), 4, cast.fighter.mob, target,
                    target.method_19538(), null, 0, 0, 1);
        }
        // hazards
        String hazard = m.param("hazard");
        if (hazard != null) hazard(cast, target, tc, hazard);
        // A 2.5 scale lets any move with knock 0.36 or more reach LAUNCH_AT.
        if (m.has("blowaway")) knockback(cast, target, 2.5, false);
        return flags;
    }

    /** Apply a status. Returns false if it doesn't take (e.g. electrics cannot be paralyzed). */
    static boolean inflict(@Nullable Cast cast, class_1309 target, Combatant tc, String status, long now) {
        List<String> tt = types(target);
        class_5819 rnd = target.method_59922();
        // Confusion and seeding stack with a major status; every other status fails while one is
        // active.
        boolean major = !status.equals("cnf") && !status.equals("seed");
        if (major && tc.hasMajor(now)) return false;
        switch (status) {
            // Durations are ticks from now; damage-over-time statuses schedule their first tick 40
            // ticks out.
            case "par" -> { if (tt.contains("electric")) return false; tc.paraUntil = now + 200; }
            case "brn" -> { if (tt.contains("fire")) return false; tc.brnUntil = now + 160; tc.nextDot = now + 40; }
            case "psn", "tox" -> {
                if (tt.contains("poison") || tt.contains("steel")) return false;
                // Toxic restarts at stage 0, so its first tick in tickStatuses deals 1/40 of max
                // hp.
                if (status.equals("tox")) { tc.toxUntil = now + 200; tc.toxStage = 0; } else tc.psnUntil = now + 160;
                tc.nextDot = now + 40;
            }
            case "slp" -> {
                // Sleep lasts 50 to 79 ticks and records its start for the 20 tick wake grace in
                // hit.
                tc.slpUntil = now + 50 + rnd.method_43048(30);
                tc.slpSince = now;
                Fighter tf = BattleManager.fighter(target);
                if (tf != null) tf.interrupt();
            }
            // Returning false skips the fx and messages below.
            case "frz" -> { return false; } // freeze is never inflicted
            case "cnf" -> tc.confUntil = now + 120;
            case "seed" -> {
                if (tt.contains("grass")) return false;
                tc.seedUntil = now + 200;
                tc.seedBy = cast != null ? cast.fighter.mob.method_5667() : null;
                tc.nextDot = now + 40;
            }
            default -> { return false; }
        }
        // One bit per status is sent with the status fx.
        int bit = switch (status) {
            case "par" -> 1; case "brn" -> 32768; case "psn" -> 65536;
            case "tox" -> 524288; case "slp" -> 131072; case "frz" -> 262144;
            case "cnf" -> 1048576; case "seed" -> 2097152; default -> 0;
        };
        if (target.method_37908() instanceof class_3218 world) {
            Net.fx(world, 0, "~status", 2, target, null, target.method_19538(), null, 0, 0, bit);
            // The official message is skipped only when the cast's fighter mob has quiet fx; calls
            // without a cast always show it.
            if (cast == null || !EventHooks.quietFx(cast.fighter.mob)) Official.status(target, status);
        }
        return true;
    }

    private static void hazard(Cast cast, class_1309 target, Combatant tc, String kind) {
        long now = BattleManager.now();
        int max = maxHp(target);
        switch (kind) {
            case "stealthrock", "spikes" -> {
                // Spikes take 1/12 of max hp and Stealth Rock 1/8, at least 1, never below 1 hp
                // left; e.g. 120 max gives 10 or 15.
                int dmg = Math.max(1, kind.equals("spikes") ? max / 12 : max / 8);
                int hp = hp(target);
                int left = Math.max(1, hp - dmg);
                // hp - left is the real loss after the 1 hp floor.
                setHp(target, left, null, hp - left);
                Net.hit(cast.fighter.level(), target, hp - left, left, max, 1024);
            }
            case "toxicspikes" -> inflict(cast, target, tc, "psn", now);
            // Sticky Web lowers stat 4 by one stage.
            case "stickyweb" -> stat(target, 4, -1, cast == null ? null : cast.fighter.mob);
        }
    }

    /** Poison, burn, Leech Seed damage every 40 ticks. */
    static void tickStatuses(long now) {
        for (Combatant c : STATE.values()) {
            class_1309 e = c.entity;
            // Skips removed or fainted entities and those whose world is not a class_3218.
            if (e == null || e.method_31481() || c.fainted || !(e.method_37908() instanceof class_3218 world)) continue;
            boolean dot = c.brnUntil > now || c.psnUntil > now || c.toxUntil > now || c.seedUntil > now;
            // Toxic's stage resets as soon as no damage-over-time status is live.
            if (!dot) { c.toxStage = 0; continue; }
            if (now < c.nextDot) continue;
            // The next tick is scheduled before damage, so an entity skipped at 0 hp still waits
            // 40 ticks.
            c.nextDot = now + 40;
            int max = maxHp(e);
            int dmg;
            String kind;
            // One status deals damage per tick, checked toxic, poison, burn, seed; e.g. at 200
            // max: toxic 5 at stage 1 up to 40 at stage 8, poison or burn 10, seed 8.
            if (c.toxUntil > now) { c.toxStage = Math.min(8, c.toxStage + 1); dmg = Math.max(1, max * c.toxStage / 40); kind = "tox"; }
            else if (c.psnUntil > now) { dmg = Math.max(1, max / 20); kind = "psn"; }
            else if (c.brnUntil > now) { dmg = Math.max(1, max / 20); kind = "brn"; }
            else { dmg = Math.max(1, max / 24); kind = "seed"; }

            int hp = hp(e);
            if (hp <= 0) continue;
            int after = Math.max(0, hp - dmg);
            if (!pokemon(e)) after = Math.max(1, after); // non-Pokemon never die from damage over time
            setHp(e, after, null, hp - after);
            c.lastCombat = now;
            Net.hit(world, e, hp - after, after, max, 1024);
            Official.statusTick(e, kind);
            // Seed heals the seeder by the real hp lost, if it is still found in this world and
            // passes method_5805.
            if (kind.equals("seed") && c.seedBy != null
                    && world.method_14190(c.seedBy) instanceof class_1309 seeder && seeder.method_5805()) {
                heal(seeder, hp - after, true);
            }
            // Faint gets no attacker, since damage over time has none.
            if (after <= 0 && pokemon(e)) BattleManager.faint(e, null);
        }
    }

    public static void cureMajor(Combatant c) {
        // Confusion and seed timers keep running.
        c.frzUntil = c.slpUntil = c.toxUntil = c.psnUntil = c.brnUntil = c.paraUntil = 0;
        c.toxStage = 0;
    }

    // ---------- stat stages ----------
    public static void stat(class_1309 e, int stat, int delta) { stat(e, stat, delta, null); }

    public static void stat(class_1309 e, int stat, int delta, @Nullable class_1297 by) {
        Combatant c = get(e);
        // real is the change that actually applied, 0 when already at a cap.
        int real = c.change(stat, delta);
        c.lastCombat = BattleManager.now();
        boolean quiet = by != null && EventHooks.quietFx(by);
        // Quiet sources send nothing when the stage did not move.
        if (quiet && real == 0) return;
        // Packs stat in the low bits, the change clamped to -7..7 plus 8 from bit 4, and quiet at
        // bit 8; a capped change shows as ±7. E.g. stat 2 at +2 gives 2 | 160 = 162.
        Net.fx((class_3218) e.method_37908(), 0, "~stat", 2, e, null, e.method_19538(), null, 0, 0,
                stat | (class_3532.method_15340(real == 0 ? (delta > 0 ? 7 : -7) : real, -7, 7) + 8) << 4
                        | (quiet ? 1 << 8 : 0));
        // The official message only follows a real change from a non-quiet source.
        if (real != 0 && !quiet) Official.stat(e, real > 0);
    }

    // ---------- shove / launch ----------
    private static void knockback(Cast cast, class_1309 target, double scale, boolean ko) {
        Move m = cast.move;
        Combatant tc = get(target);
        class_243 from = cast.knockFrom();
        // Only the horizontal offset from knockFrom to the target is kept; if they overlap, the
        // fighter's body yaw gives the direction.
        class_243 dir = target.method_19538().method_1020(from);
        dir = new class_243(dir.field_1352, 0, dir.field_1350);
        if (dir.method_1027() < 1.0e-4) dir = class_243.method_1030(0, cast.fighter.bodyYaw);
        dir = dir.method_1029();

        // a KO hands the target to the finishing tumble
        if (ko && Tumble.finish(target, cast.fighter, dir, Math.max(m.knock, 0.6) * Math.max(1, scale))) return;
        // Moves without knock stop here, after the KO check.
        if (m.knock <= 0) return;
        // a downed body is left alone
        if (tc.down) return;
        double power = m.knock * scale;
        // an airborne target gets juggled; otherwise the move shape and strength pick a launch
        if (tc.tumble != null) { tc.tumble.juggle(dir, power); return; }
        if (Tumble.launchable(target, tc, BattleManager.now())) {
            Move.Shape sh = cast.shape();
            boolean thrown = false;
            // Leap and dig launches need only 0.75 power, below LAUNCH_AT.
            if (sh == Move.Shape.LEAP && power >= 0.75) {
                // leaps drive the target downward
                thrown = Tumble.launch(target, cast.fighter, 3,
                        new class_243(dir.field_1352 * Ballistics.SLAM_H, Ballistics.SLAM_Y, dir.field_1350 * Ballistics.SLAM_H), 3);
            } else if (sh == Move.Shape.DIG && power >= 0.75) {
                thrown = Tumble.launch(target, cast.fighter, 0,
                        new class_243(dir.field_1352 * 0.2, 0.8, dir.field_1350 * 0.2), 3);
            } else if (power >= LAUNCH_AT) {
                // Ballistics gives the horizontal and vertical launch speeds
                double[] ba = Ballistics.away(power);
                // Power 1.5 or more passes 4 instead of 3 as the last argument.
                thrown = Tumble.launch(target, cast.fighter, 1,
                        new class_243(dir.field_1352 * ba[0], ba[1], dir.field_1350 * ba[0]),
                        power >= 1.5 ? 4 : 3);
            }
            // When no launch fires or Tumble refuses, a plain shove follows.
            if (thrown) return;
        }
        dir = dir.method_1021(power);
        // Horizontal speed equals power; lift is 0.18 + knock * 0.12 times scale clamped to
        // 0.3..1.6, e.g. knock 0.5 at scale 1 lifts 0.24.
        class_243 vel = new class_243(dir.field_1352,
                (0.18 + m.knock * 0.12) * Math.min(1.6, Math.max(0.3, scale)), dir.field_1350);
        Fighter tf = BattleManager.fighter(target);
        // Fighters take the shove through their own knock with 6; other mobs get the velocity
        // added directly.
        if (tf != null) tf.knock(vel, 6);
        else {
            target.method_5762(vel.field_1352, vel.field_1351, vel.field_1350);
            target.field_6037 = true;
        }
    }

    // ---------- hp plumbing ----------
    /** Sets hp: Pokemon through Cobble, other mobs through real damage or their health. */
    static void setHp(class_1309 e, int hp, @Nullable Fighter by, int dmg) {
        // When Cobble.setHp returns false the Pokemon falls through to the mob path.
        if (pokemon(e) && Cobble.setHp(e, hp)) return;
        float h = hp / 5f;
        if (by != null && dmg > 0) {
            // Damage is dmg / 5 times mob_damage_scale, at least 0.5; e.g. 37 at scale 1 is 7.4
            // health.
            float take = Math.max(0.5f, (float) (dmg / 5.0 * CustomCobbleBattle.config.mob_damage_scale));
            try {
                e.field_6008 = 0; // clear invulnerability ticks so the damage lands
                e.method_5643(by.mob.method_48923().method_48812(by.mob), take);
                return;
            } catch (Throwable ignored) {
                // If the damage call throws, health is lowered directly by the same amount.
                e.method_6033(Math.max(0, e.method_6032() - take));
                return;
            }
        }
        // With no attacker or no damage, health is set to hp / 5 clamped between 0.5 and max
        // health, so this path never kills a mob.
        e.method_6033(Math.max(0.5f, Math.min(e.method_6063(), h)));
    }

    static void heal(class_1309 e, int amount) { heal(e, amount, false); }

    /** Damage divisor from the battle length setting, at least 0.25. */
    public static double length() { return Math.max(0.25, CustomCobbleBattle.config.battle_length); }

    public static void heal(class_1309 e, int amount, boolean popup) {
        int max = maxHp(e);
        int hp = hp(e);
        // Negative amounts count as 0; already being at max does nothing.
        int after = Math.min(max, hp + Math.max(0, amount));
        if (after <= hp) return;
        // Healing uses the no-attacker path, which sets health directly.
        setHp(e, after, null, 0);
        if (popup && e.method_37908() instanceof class_3218 world) {
            // The popup shows the hp actually restored, with flag 2048.
            Net.hit(world, e, after - hp, after, max, 2048);
        }
    }

    /** Sets hp without an attacker. */
    public static void setHpPublic(class_1309 e, int hp) { setHp(e, hp, null, 0); }

    /**
     * Empty string for null.
     */
    static String who(@Nullable class_3222 p) { return p == null ? "" : p.method_7334().getName(); }
}

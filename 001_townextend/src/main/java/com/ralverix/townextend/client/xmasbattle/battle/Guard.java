package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CcbConfig;
import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;

/** The mon's shield. See {@link Fighter#shield}.
 *  <p>The bar drains while guarding and with the damage it absorbs, and regenerates
 *  slowly once the guard is lowered. If it runs out it breaks, and the guard cannot
 *  be raised again until the bar is back at {@link #BACK_AT}.
 *  <p>A blow in the first ticks after raising the guard is a PARRY (see {@link #take}). */
@Environment(EnvType.CLIENT)
public final class Guard {
    /** Ticks after raising the guard in which an attack is parried. */
    public static final int PARRY_TICKS = 5;

    // Codes sent as the last argument of the "~guard" effect, and returned by take.
    public static final int NONE = 0;   // nothing blocked / guard raised
    public static final int HELD = 1;   // a blow has been mitigated
    public static final int PARRY = 2;  // parried
    public static final int BROKEN = 3; // the shield broke under a blow
    public static final int WORN = 4;   // the shield ran out while guarding

    /** Share of full capacity consumed by raising the guard. */
    public static final double RAISE_COST = 0.05;
    /** Once broken, the shield stays broken until the bar returns here. */
    public static final double BACK_AT = 0.35;

    private Guard() {}

    /** Raise the guard ({@link Fighter#guard} -> true). False if it could not:
     *  disabled, shield broken, fainted, stunned, helpless or busy with a move. */
    public static boolean raise(Fighter f) {
        CcbConfig cfg = CustomCobbleBattle.config;
        if (!cfg.guard_enabled) return false;
        if (f.guard) return true;
        long now = BattleManager.now();
        Combatant cb = f.combatant();
        if (f.shieldBroken || cb.stunUntil > now || cb.fainted || cb.immobile(now)
                || cb.helpless() || cb.introUntil > now || cb.underUntil > now) return false;
        if (f.cast != null) {
            if (f.cast.inWindup()) {
                // An ult in windup is not cancelled; any other windup is interrupted.
                if (f.cast.move.ult) return false;
                f.interrupt();
            } else if (f.cast.ownsMovement()) return false;
        }
        f.dodgeUntil = Math.min(f.dodgeUntil, now); // guard and dodge don't combine
        f.guard = true;
        f.guardSince = now;
        f.shield = Math.max(0.02, f.shield - RAISE_COST);
        fx(f, 0, NONE);
        return true;
    }

    /** Lower the guard. No cooldown. */
    public static void lower(Fighter f) {
        if (!f.guard) return;
        f.guard = false;
        f.guardEndedAt = BattleManager.now();
        fx(f, 3, NONE);
    }

    /** Tick of {@link Fighter#shield}: wear out if guarding, replenish if not. */
    static void tick(Fighter f, long now) {
        CcbConfig cfg = CustomCobbleBattle.config;
        if (f.guard) {
            // Anything that takes control away from the mon forces the guard down.
            Combatant cb = f.combatant();
            if (cb.stunUntil > now || cb.fainted || cb.immobile(now) || cb.helpless()
                    || cb.underUntil > now || (f.cast != null
                    && (f.cast.inWindup() || f.cast.ownsMovement()))) {
                lower(f);
                return;
            }
            f.shield -= 1.0 / (20.0 * Math.max(0.5, cfg.guard_seconds));
            if (f.shield <= 0) {
                f.shield = 0;
                f.shieldBroken = true;
                lower(f);
                fx(f, 2, WORN);
            }
        } else if (f.shield < 1) {
            // Does not regenerate right after lowering it.
            if (now - f.guardEndedAt > 20) {
                f.shield = Math.min(1, f.shield + 1.0 / (20.0 * Math.max(0.5, cfg.guard_regen_seconds)));
                if (f.shieldBroken && f.shield >= BACK_AT) f.shieldBroken = false;
            }
        }
    }

    /** Absorb {@code dmg} damage if guarding. Returns how it went:
     *  <ul><li>0 — did not block.
     *  <li>1 — HELD: the shield took the blow.
     *  <li>2 — PARRY: the blow came right after raising the guard.
     *  <li>3 — BROKEN: the shield broke under the blow.</ul> */
    static int take(Fighter f, int dmg, int maxHp, long now) {
        if (!f.guard || f.shieldBroken) return NONE;
        CcbConfig cfg = CustomCobbleBattle.config;
        // Parry window: the first ticks after raising it.
        if (cfg.guard_parry && now - f.guardSince <= PARRY_TICKS) {
            fx(f, 2, PARRY);
            return PARRY;
        }
        double cap = Math.max(1.0, maxHp * Math.max(0.05, cfg.guard_capacity));
        f.shield -= 0.04 + dmg / cap; // base cost + proportional to the blow
        if (f.shield <= 0) {
            f.shield = 0;
            f.shieldBroken = true;
            lower(f);
            fx(f, 2, BROKEN);
            return BROKEN;
        }
        fx(f, 2, HELD);
        return HELD;
    }

    /** Guard effect, at the middle of the mon. */
    private static void fx(Fighter f, int phase, int what) {
        class_1308 mob = f.mob;
        com.ralverix.townextend.client.xmasbattle.battle.Net.fx(f.level(), 0, "~guard", phase,
                mob, null, mob.method_19538().method_1031(0, mob.method_17682() * 0.5, 0), null, 0, 0, what);
    }
}

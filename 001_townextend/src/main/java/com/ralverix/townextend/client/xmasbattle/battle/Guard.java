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
    public static boolean raise(Fighter fx) {
        CcbConfig cfg = CustomCobbleBattle.config;
        if (!cfg.guard_enabled) return false;
        if (fx.guard) return true;
        long now = BattleManager.now();
        Combatant cb = fx.combatant();
        if (fx.shieldBroken || cb.stunUntil > now || cb.fainted || cb.immobile(now)
                || cb.helpless() || cb.introUntil > now || cb.underUntil > now) return false;
        if (fx.cast != null) {
            if (fx.cast.inWindup()) {
                // An ult in windup is not cancelled; any other windup is interrupted.
                if (fx.cast.move.ult) return false;
                fx.interrupt();
            } else if (fx.cast.ownsMovement()) return false;
        }
        fx.dodgeUntil = Math.min(fx.dodgeUntil, now); // guard and dodge don't combine
        fx.guard = true;
        fx.guardSince = now;
        fx.shield = Math.max(0.02, fx.shield - RAISE_COST);
        fx(fx, 0, NONE);
        return true;
    }

    /** Lower the guard. No cooldown. */
    public static void lower(Fighter fx) {
        if (!fx.guard) return;
        fx.guard = false;
        fx.guardEndedAt = BattleManager.now();
        fx(fx, 3, NONE);
    }

    /** Tick of {@link Fighter#shield}: wear out if guarding, replenish if not. */
    static void tick(Fighter fx, long now) {
        CcbConfig cfg = CustomCobbleBattle.config;
        if (fx.guard) {
            // Anything that takes control away from the mon forces the guard down.
            Combatant cb = fx.combatant();
            if (cb.stunUntil > now || cb.fainted || cb.immobile(now) || cb.helpless()
                    || cb.underUntil > now || (fx.cast != null
                    && (fx.cast.inWindup() || fx.cast.ownsMovement()))) {
                lower(fx);
                return;
            }
            fx.shield -= 1.0 / (20.0 * Math.max(0.5, cfg.guard_seconds));
            if (fx.shield <= 0) {
                fx.shield = 0;
                fx.shieldBroken = true;
                lower(fx);
                fx(fx, 2, WORN);
            }
        } else if (fx.shield < 1) {
            // Does not regenerate right after lowering it.
            if (now - fx.guardEndedAt > 20) {
                fx.shield = Math.min(1, fx.shield + 1.0 / (20.0 * Math.max(0.5, cfg.guard_regen_seconds)));
                if (fx.shieldBroken && fx.shield >= BACK_AT) fx.shieldBroken = false;
            }
        }
    }

    /** Absorb {@code dmg} damage if guarding. Returns how it went:
     *  <ul><li>0 — did not block.
     *  <li>1 — HELD: the shield took the blow.
     *  <li>2 — PARRY: the blow came right after raising the guard.
     *  <li>3 — BROKEN: the shield broke under the blow.</ul> */
    static int take(Fighter fx, int dmg, int maxHp, long now) {
        if (!fx.guard || fx.shieldBroken) return NONE;
        CcbConfig cfg = CustomCobbleBattle.config;
        // Parry window: the first ticks after raising it.
        if (cfg.guard_parry && now - fx.guardSince <= PARRY_TICKS) {
            fx(fx, 2, PARRY);
            return PARRY;
        }
        double cap = Math.max(1.0, maxHp * Math.max(0.05, cfg.guard_capacity));
        fx.shield -= 0.04 + dmg / cap; // base cost + proportional to the blow
        if (fx.shield <= 0) {
            fx.shield = 0;
            fx.shieldBroken = true;
            lower(fx);
            fx(fx, 2, BROKEN);
            return BROKEN;
        }
        fx(fx, 2, HELD);
        return HELD;
    }

    /** Guard effect, at the middle of the mon. */
    private static void fx(Fighter fx, int phase, int what) {
        class_1308 mob = fx.mob;
        com.ralverix.townextend.client.xmasbattle.battle.Net.fx(fx.level(), 0, "~guard", phase,
                mob, null, mob.method_19538().method_1031(0, mob.method_17682() * 0.5, 0), null, 0, 0, what);
    }
}

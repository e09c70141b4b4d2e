/*
 * Checks the battle's arithmetic. Types.effectiveness multiplies the factor over each defending
 * type, Combatant scales stat stages by halves and accuracy by thirds, and Guard.take decides
 * parry, hold or break against the session's shield. A Thunderbolt's damage must fall in the range
 * the formula allows. The host is booted once for the class, and control() gives a newly joined
 * player a Pikachu and a Session, with free control forced on only for that toggle.
 */
package com.ralverix.townextend.client.xmasbattle.battle;

import static com.ralverix.townextend.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.ralverix.townextend.Game;
import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import host.Launch;
import java.util.List;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the battles rest on: type chart, stat stages, guard and parry, the damage formula. */
class XmasBattleRulesTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.boot();
    }

    /** A player without our client takes control of a Pikachu of theirs (free control on for the call). */
    private static Session control(String name) {
        // The config object is shared by all tests, so the old value is saved and put back right
        // after the toggle.
        boolean free = CustomCobbleBattle.config.free_control;
        CustomCobbleBattle.config.free_control = true;
        class_3222 p = Launch.join(name);
        Pokemon pk = PokemonSpecies.getByName("pikachu").create(50);
        Cobblemon.INSTANCE.getStorage().getParty(p).add(pk);
        pk.sendOut(p.method_51469(), p.method_19538().method_1031(2, 0, 0));
        // Op 7 with -1 toggles control. The session it creates is what BattleManager.session then
        // returns.
        Launch.toServer(p, Packets.ActionC2S.of(7, -1));
        CustomCobbleBattle.config.free_control = free;
        return BattleManager.session(p);
    }

    @Test
    void typeChartMultipliesOverBothTypes() {
        assertEquals(2.0, Types.effectiveness("fire", List.of("grass")));
        assertEquals(0.5, Types.effectiveness("water", List.of("water")));
        // Water and flying each double electric, 2 x 2 = 4. Ground's 0 zeroes the product whatever
        // the other type, and an empty list gives the neutral 1.
        assertEquals(4.0, Types.effectiveness("electric", List.of("water", "flying")));
        assertEquals(0.0, Types.effectiveness("electric", List.of("water", "ground")));
        assertEquals(1.0, Types.effectiveness("electric", List.of()));
    }

    @Test
    void statStagesScaleByHalvesAndAccuracyByThirds() {
        // These points match (2+n)/2 for raised stages and 2/(2-n) for lowered ones: +6 gives 8/2
        // = 4 and -6 gives 2/8 = 0.25. Accuracy uses 3 in place of 2, so +3 gives 6/3 = 2.
        assertEquals(2.0, Combatant.statMult(2));
        assertEquals(0.5, Combatant.statMult(-2));
        assertEquals(4.0, Combatant.statMult(6));
        assertEquals(0.25, Combatant.statMult(-6));
        assertEquals(2.0, Combatant.accMult(3));
        assertEquals(0.5, Combatant.accMult(-3));
    }

    @Test
    void aBlowRightAfterRaisingTheGuardIsParriedLaterItWearsTheShield() {
        Session s = control("Gus");
        class_3222 gus = s.player();
        // Op 15 with 1 raises the guard.
        Launch.toServer(gus, Packets.ActionC2S.of(15, 1));
        assertTrue(s.guard);
        double shield = s.shield;
        // A blow PARRY_TICKS after raising is still inside the parry window.
        assertEquals(Guard.PARRY, Guard.take(s, 10, 100, BattleManager.now() + Guard.PARRY_TICKS));
        assertEquals(shield, s.shield, "a parry costs nothing");

        long later = BattleManager.now() + Guard.PARRY_TICKS + 1;
        assertEquals(Guard.HELD, Guard.take(s, 10, 100, later));
        double cap = 100 * CustomCobbleBattle.config.guard_capacity;
        // A held blow costs a flat 0.04 plus damage over cap. cap is take's third argument (100)
        // times guard_capacity, so 10 damage takes 0.04 + 10/cap.
        assertEquals(shield - 0.04 - 10 / cap, s.shield, 1e-9);

        // 1000 damage is far beyond what the worn shield can hold, so it breaks.
        assertEquals(Guard.BROKEN, Guard.take(s, 1000, 100, later));
        assertTrue(s.shieldBroken);
        assertFalse(s.guard, "a broken shield drops the guard");
        Launch.leave(gus);
    }

    @Test
    void damageFollowsTheFormula() {
        // damage_scale and battle_length are set to 1 so the raw formula shows; the old values are
        // restored in finally, even if an assertion fails.
        double scale = CustomCobbleBattle.config.damage_scale, length = CustomCobbleBattle.config.battle_length;
        CustomCobbleBattle.config.damage_scale = 1.0;
        CustomCobbleBattle.config.battle_length = 1.0;
        try {
            Session s = control("Hana");
            class_3222 hana = s.player();
            class_243 at = hana.method_19538().method_1031(2, 0, 6);
            PokemonEntity foe = new PokemonEntity(hana.method_51469(), PokemonSpecies.getByName("rattata").create(50), CobblemonEntities.POKEMON);
            foe.method_5814(at.field_1352, at.field_1351, at.field_1350);
            hana.method_51469().method_8649(foe);
            int from = Launch.received.size();
            // Op 1 casts move slot 0, Thunderbolt for a Pikachu, at the foe's id and position.
            Launch.toServer(hana, new Packets.ActionC2S(1, 0, foe.method_5628(), (float) at.field_1352, (float) at.field_1351, (float) at.field_1350, ""));
            run("tick 40");

            Packets.HitS2C hit = null;
            for (class_8710 p : Launch.received.subList(from, Launch.received.size())) {
                // Only the first positive hit on the foe's id is taken; later hits in the window
                // are ignored.
                if (p instanceof Packets.HitS2C h && h.entity() == foe.method_5628() && h.amount() > 0) { hit = h; break; }
            }
            assertTrue(hit != null, "thunderbolt hits");
            // Level 50, power 90, both special stats 105 (the level's guess): floor(floor(22 * 90 * 105 / 105) / 50) + 2 = 41,
            // times the 0.85-1.0 spread, 1.5 on a critical hit; no types here, so no STAB and neutral.
            boolean crit = (hit.flags() & 1) != 0;
            // With the base of 41, lo is round(34.85) = 35 and hi is 41; on a crit they are
            // round(52.275) = 52 and round(61.5) = 62.
            int lo = (int) Math.round(41 * 0.85 * (crit ? 1.5 : 1)), hi = (int) Math.round(41 * (crit ? 1.5 : 1));
            assertTrue(hit.amount() >= lo && hit.amount() <= hi, hit + " not in " + lo + ".." + hi);
            // The foe starts at 110 hp, so its health afterwards is 110 minus the reported amount.
            assertEquals(110 - hit.amount(), foe.getPokemon().getCurrentHealth());
            foe.method_31472();
            Launch.leave(hana);
        } finally {
            CustomCobbleBattle.config.damage_scale = scale;
            CustomCobbleBattle.config.battle_length = length;
        }
    }
}

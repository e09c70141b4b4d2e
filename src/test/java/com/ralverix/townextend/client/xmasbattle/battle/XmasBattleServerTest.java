/*
 * Runs the battle minigame's server side in the host and drives it with what its client would
 * send: ActionC2S ops and InputC2S movement. Results are checked through the payloads sent back,
 * the player's state and the JSON files under config/xmasbattle. BeforeAll boots once and turns
 * free_control on in config.json. AfterEach recalls party Pokémon and removes every Pokémon
 * entity, so no test meets another's. received() keeps a cursor into the received list, so each
 * call returns only what arrived since the previous one.
 */
package com.ralverix.townextend.client.xmasbattle.battle;

import static com.ralverix.townextend.Game.run;
import static com.ralverix.townextend.Game.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.Game;
import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import host.Launch;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The battle minigame's server part, driven by the payloads its client sends, in the host. */
class XmasBattleServerTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.boot();
        Path config = config("config.json");
        // The file only exists once the minigame has started, so the boot has to come first.
        assertTrue(Files.exists(config), "config.json is written when the minigame starts");
        JsonObject o = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        o.addProperty("free_control", true);
        Files.writeString(config, o.toString());
        // free_control is set in the file and then read back, so it holds for every test in the
        // class.
        CustomCobbleBattle.reload();
    }

    @AfterEach
    void letGo() {
        for (class_3222 p : List.copyOf(Launch.server.method_3760().method_14571())) {
            if (BattleManager.isControlling(p)) Launch.toServer(p, Packets.ActionC2S.of(4, 0));
            for (Pokemon pk : Cobblemon.INSTANCE.getStorage().getParty(p)) pk.recall();
        }
        // The Pokémon of players who left stay out: none is left where the next test sends one out.
        for (class_1297 e : Launch.player.method_51469().entities()) if (e instanceof PokemonEntity) e.method_31472();
        run("tick");
    }

    private static Path config(String name) {
        return Game.dir.resolve("config").resolve("xmasbattle").resolve(name);
    }

    /**
     * Index into Launch.received where the next received() call starts. It is shared across tests,
     * so a test's first call also returns whatever the previous test left unread.
     */
    private static int since;

    /** Payloads the clients received since the last call. */
    private static List<class_8710> received() {
        List<class_8710> out = List.copyOf(Launch.received.subList(since, Launch.received.size()));
        since = Launch.received.size();
        return out;
    }

    /**
     * Picks the payloads of one class, in the order they arrived.
     */
    private static <T> List<T> of(List<class_8710> got, Class<T> type) {
        return got.stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static void act(int op, int a) {
        // ActionC2S.of carries just an op and one argument; tests that need a target, position or
        // text build an ActionC2S in full.
        Launch.toServer(Launch.player, Packets.ActionC2S.of(op, a));
    }

    /** The local player sends out a Pokémon of theirs (the host's line) and toggles control of it. */
    private static class_1297 control(String species) {
        // received() discards the payloads from the sendout, so the toggle's payloads are the
        // first a test reads.
        run("sendout " + species);
        received();
        act(7, -1);
        Session s = BattleManager.session(Launch.player);
        assertNotNull(s, "the toggle takes control");
        return s.mob;
    }

    /** A wild Pokémon a few blocks ahead of the player, along +z. */
    private static PokemonEntity wild(String species, double dz) {
        // The spot is offset 2 on x and dz on z from the player; the Pokémon is created at level
        // 50 and added to the player's world.
        class_243 at = Launch.player.method_19538().method_1031(2, 0, dz);
        PokemonEntity e = new PokemonEntity(Launch.player.method_51469(), PokemonSpecies.getByName(species).create(50), CobblemonEntities.POKEMON);
        e.method_5814(at.field_1352, at.field_1351, at.field_1350);
        Launch.player.method_51469().method_8649(e);
        return e;
    }

    /** Whether a bars payload has a bar for the entity (6 ints per bar, the id first). */
    private static boolean barOf(Packets.BarsS2C bars, int id) {
        // i + 5 must still be inside the array, so a trailing group shorter than six ints is never
        // read as a bar.
        for (int i = 0; i + 5 < bars.data().length; i += 6) if (bars.data()[i] == id) return true;
        return false;
    }

    @Test
    void configIsMigratedAndRewritten() throws Exception {
        Path config = config("config.json");
        String kept = Files.readString(config);
        // An old version-3 file. The reload must migrate it: damage_scale 1.0 becomes 0.3 and
        // cinematic_camera 2 becomes 0, while free_control is kept.
        Files.writeString(config, "{\"config_version\": 3, \"damage_scale\": 1.0, \"free_control\": true, \"cinematic_camera\": 2}");
        CustomCobbleBattle.reload();
        assertEquals(0.3, CustomCobbleBattle.config.damage_scale, 1e-9);
        assertEquals(0, CustomCobbleBattle.config.cinematic_camera);
        assertTrue(CustomCobbleBattle.config.free_control);
        JsonObject o = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        // The rewritten file carries config_version 6 and every key, including ones the old file
        // lacked.
        assertEquals(6, o.get("config_version").getAsInt());
        assertTrue(o.has("guard_parry"), "every key is written back");
        // The saved file is put back and reloaded so later tests run with the BeforeAll settings.
        Files.writeString(config, kept);
        CustomCobbleBattle.reload();
    }

    @Test
    void toggleTakesControlAndToggleAgainGivesItBack() throws Exception {
        class_243 start = Launch.player.method_19538();
        class_1297 mob = control("pikachu");
        List<class_8710> got = received();

        // pending.json holds the player's UUID while they control, which is what a reconnect
        // restores from.
        assertTrue(Files.readString(config("pending.json")).contains(Launch.player.method_5667().toString()));
        assertTrue(Launch.player.method_7325(), "the player watches as a spectator");
        assertEquals(mob, Launch.player.method_14242(), "through the Pokémon");
        // The first state payload names the mob and its four move slots; a "~start" effect marks
        // the beginning.
        Packets.StateS2C state = of(got, Packets.StateS2C.class).get(0);
        assertEquals(mob.method_5628(), state.entity());
        assertEquals(4, state.slots().size(), "the four move slots");
        assertEquals(1, of(got, Packets.SyncS2C.class).get(0).mode(), "the client moves the Pokémon");
        assertTrue(of(got, Packets.FxS2C.class).stream().anyMatch(f -> f.move().equals("~start")));

        // The same toggle again gives control back. The state payload then carries a negative
        // entity, the player returns to where they stood and the pending entry is removed.
        act(7, -1);
        assertFalse(BattleManager.isControlling(Launch.player));
        assertTrue(of(received(), Packets.StateS2C.class).get(0).entity() < 0);
        assertEquals(class_1934.field_9215, Launch.player.field_13974.method_14257());
        assertEquals(Launch.player, Launch.player.method_14242());
        assertEquals(0, Launch.player.method_19538().method_1022(start), 1e-9);
        assertFalse(Files.readString(config("pending.json")).contains(Launch.player.method_5667().toString()));
    }

    @Test
    void toggleWithNothingOutGivesTheHint() {
        int from = Launch.log.size();
        // With nothing sent out, the toggle only sends a chat hint; § starts a formatting code in
        // the logged text.
        act(7, -1);
        assertFalse(BattleManager.isControlling(Launch.player));
        assertTrue(saw(Launch.log.subList(from, Launch.log.size()), "[chat Player] §7Send out your Pokémon"), Launch.log.subList(from, Launch.log.size()).toString());
    }

    @Test
    void movesMenuAndEquipAreSavedInLoadouts() throws Exception {
        control("pikachu");
        // Op 6 with slot -1 resets the loadout to the species' moves, so the menu below starts
        // from the default four.
        Launch.toServer(Launch.player, new Packets.ActionC2S(6, -1, -1, 0, 0, 0, ""));
        received();
        // Op 5 asks for the moves menu, answered by a MenuS2C.
        act(5, 0);
        Packets.MenuS2C menu = of(received(), Packets.MenuS2C.class).get(0);
        assertEquals("pikachu", menu.species());
        assertEquals(List.of("thunderbolt", "quickattack", "irontail", "thunder"), menu.equipped());
        assertTrue(menu.moves().stream().anyMatch(m -> m.startsWith("swift")), menu.moves().toString());

        // Op 6 with slot 0 and "swift" equips Swift in the first slot. It is saved to
        // loadouts.json under the player's UUID at once, and a fresh menu is sent.
        Launch.toServer(Launch.player, new Packets.ActionC2S(6, 0, -1, 0, 0, 0, "swift"));
        String saved = Files.readString(config("loadouts.json"));
        assertTrue(saved.contains(Launch.player.method_5667().toString()) && saved.contains("\"swift\""), saved);
        assertEquals(List.of("swift", "quickattack", "irontail", "thunder"), of(received(), Packets.MenuS2C.class).get(0).equipped());

        // Resetting again puts Thunderbolt back in slot 0, so the saved change does not carry into
        // later tests.
        Launch.toServer(Launch.player, new Packets.ActionC2S(6, -1, -1, 0, 0, 0, ""));
        assertEquals("thunderbolt", BattleManager.session(Launch.player).slots[0].id, "slot -1 puts the species' moves back");
    }

    @Test
    void castingAMoveSendsEffectsHitsAndBars() {
        class_1297 mob = control("pikachu");
        PokemonEntity foe = wild("bulbasaur", 6);
        class_243 aim = foe.method_19538();
        // The input carries the session's current epoch and the mob's own coordinates before the
        // move is cast.
        Launch.toServer(Launch.player, new Packets.InputC2S(0, BattleManager.session(Launch.player).epoch, 0, 0, 0, 0, 0,
                mob.method_23317(), mob.method_23318(), mob.method_23321(), 0, 1));
        Launch.toServer(Launch.player, new Packets.ActionC2S(1, 0, foe.method_5628(), (float) aim.field_1352, (float) aim.field_1351, (float) aim.field_1350, ""));
        // 40 ticks give the cast time to reach and hit the foe.
        run("tick 40");
        List<class_8710> got = received();

        assertTrue(of(got, Packets.FxS2C.class).stream().anyMatch(f -> f.move().equals("thunderbolt")));
        Packets.HitS2C hit = of(got, Packets.HitS2C.class).stream().filter(h -> h.entity() == foe.method_5628()).findFirst().orElseThrow();
        assertTrue(hit.amount() > 0 && hit.hp() < hit.maxHp(), hit.toString());
        // The hp in the hit payload matches the foe's real health after the blow.
        assertEquals(hit.hp(), foe.getPokemon().getCurrentHealth());
        assertTrue(of(got, Packets.BarsS2C.class).stream().anyMatch(b -> barOf(b, foe.method_5628())), "the foe's health bar");
        // Once hit, the wild foe is given an AiFighter.
        assertTrue(BattleManager.fighter(foe) instanceof AiFighter, "the wild one fights back");
        foe.method_31472();
    }

    @Test
    void aLungingMoveMovesThePokemonOnTheServer() {
        class_1297 mob = control("pikachu");
        class_243 from = mob.method_19538();
        act(1, 1); // slot 1: Quick Attack, a dash
        run("tick 6");
        // No movement input is sent here, so a move of more than 3 blocks in 6 ticks was made by
        // the server.
        assertTrue(mob.method_19538().method_1022(from) > 3, "Quick Attack carries the Pokémon from " + from + " to " + mob.method_19538());
    }

    @Test
    void guardDodgeLockAndAPotion() {
        control("pikachu");
        Session s = BattleManager.session(Launch.player);
        PokemonEntity foe = wild("rattata", 5);

        // Op 15 raises the guard with 1 and lowers it with 0, and raising it sends a "~guard"
        // effect in phase 0.
        act(15, 1);
        assertTrue(s.guard);
        assertTrue(of(received(), Packets.FxS2C.class).stream().anyMatch(f -> f.move().equals("~guard") && f.phase() == 0));
        act(15, 0);
        assertFalse(s.guard);

        Launch.toServer(Launch.player, new Packets.ActionC2S(3, 0, -1, 1, 0, 0, ""));
        // Op 3 starts a dodge, which sets dodgeUntil past the current tick.
        assertTrue(s.dodgeUntil > BattleManager.now());

        // Op 2 with an entity id locks on, and the newest state payload names that entity.
        act(2, foe.method_5628());
        List<Packets.StateS2C> states = of(received(), Packets.StateS2C.class);
        assertEquals(foe.method_5628(), states.get(states.size() - 1).lock());

        Launch.player.method_31548().method_5447(0, new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654("cobblemon:potion")), 1));
        // A potion sits in inventory slot 0 and the mob is at half health, so op 14 has something
        // to use and something to heal.
        Combat.setHpPublic(s.mob, Combat.maxHp(s.mob) / 2);
        int from = Launch.log.size();
        act(14, 0);
        assertTrue(saw(Launch.log.subList(from, Launch.log.size()), "§aPoción §7→ +"), Launch.log.subList(from, Launch.log.size()).toString());
        assertTrue(Launch.player.method_31548().method_5438(0).method_7960(), "the potion is used up");
        foe.method_31472();
    }

    @Test
    void goingTooFarEndsControlAndPutsThePlayerBack() {
        class_243 start = Launch.player.method_19538();
        class_1297 mob = control("pikachu");
        // 200 blocks along x is past the allowed distance; two ticks are enough for the check to
        // end control.
        mob.method_5814(start.field_1352 + 200, start.field_1351, start.field_1350);
        List<String> out = run("tick 2");
        assertTrue(saw(out, "§7You went too far from where you started."), out.toString());
        assertFalse(BattleManager.isControlling(Launch.player));
        assertFalse(Launch.player.method_7325());
        assertEquals(0, Launch.player.method_19538().method_1022(start), 1e-9);
    }

    /** A second player, with no client of ours, sends out a Pikachu of theirs and toggles control of it. */
    private static class_3222 joinAndControl(String name) {
        class_3222 p = Launch.join(name);
        Pokemon pk = PokemonSpecies.getByName("pikachu").create(50);
        Cobblemon.INSTANCE.getStorage().getParty(p).add(pk);
        pk.sendOut(p.method_51469(), p.method_19538().method_1031(2, 0, 0));
        Launch.toServer(p, Packets.ActionC2S.of(7, -1));
        assertTrue(BattleManager.isControlling(p));
        return p;
    }

    @Test
    void noInputForFifteenSecondsEndsControl() {
        class_3222 dana = joinAndControl("Dana");
        // 300 ticks, fifteen seconds at 20 ticks a second, is not yet past the limit; two more
        // ticks are.
        run("tick 300");
        assertTrue(BattleManager.isControlling(dana));
        List<String> out = run("tick 2");
        assertTrue(saw(out, "[chat Dana] §7Control ended (no signal from your client)."), out.toString());
        assertFalse(BattleManager.isControlling(dana));
        assertFalse(dana.method_7325());
        Launch.leave(dana);
    }

    @Test
    void aReconnectAfterALostSessionRestoresFromPending() throws Exception {
        class_3222 cora = joinAndControl("Cora");
        class_243 start = cora.method_19538();
        cora.method_5814(start.field_1352 + 5, start.field_1351, start.field_1350);

        // The connection is lost without a disconnect: the session ends with nobody to put back.
        Launch.server.method_3760().method_14571().remove(cora);
        run("tick");
        assertFalse(BattleManager.isControlling(cora));
        assertTrue(Files.readString(config("pending.json")).contains(cora.method_5667().toString()));

        // The old entity is removed so the join below creates a new player for Cora.
        cora.method_31472();
        List<String> out = run("join Cora", "tick");
        class_3222 back = Launch.byName("Cora");
        assertTrue(saw(out, "[chat Cora] §7Your control of the Pokémon was interrupted; you're back where you were."), out.toString());
        // Cora was moved 5 blocks before the loss, yet she is put back at the spot from before
        // control, taken from pending.json.
        assertEquals(0, back.method_19538().method_1022(start), 1e-9);
        assertFalse(Files.readString(config("pending.json")).contains(cora.method_5667().toString()));
        Launch.leave(back);
    }
}

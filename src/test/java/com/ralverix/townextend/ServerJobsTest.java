/*
 * Runs the mod's server jobs end to end inside one shared host started by Game.boot, with the
 * local player "Player" typing commands. Each test drives the host through run lines,
 * Launch.command or Launch.toServer. It then checks three records: the printed log, the packets
 * collected in Launch.received and the console commands the server recorded in performed(). Tests
 * share the host, the player and the config folder. Each test therefore writes the files it needs
 * and reloads them, and most put back what they changed, such as equipped items and joined
 * players.
 */
package com.ralverix.townextend;

import static com.ralverix.townextend.Game.run;
import static com.ralverix.townextend.Game.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.ralverix.townextend.client.emote.ClientEmoteManager;
import com.ralverix.townextend.emote.EmoteAnimation;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2ConfigPacket;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2RequestPacket;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2SyncPacket;
import com.ralverix.townextend.packets.ModPackUseRequestPacket;
import com.ralverix.townextend.packets.emote.EmoteModelPacket;
import com.ralverix.townextend.packets.emote.EmotePlayPacket;
import com.ralverix.townextend.packets.emote.EmoteStopPacket;
import com.ralverix.townextend.packets.emote.EmoteStopScopePacket;
import com.ralverix.townextend.spins.SpinBuyServer;
import com.ralverix.townextend.utils.SharedDb;
import host.Launch;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1304;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's jobs, started as a user starts them: the host running Main, players typing. */
class ServerJobsTest {

    @BeforeAll
    static void boot() throws Exception {
        // Game.boot is synchronized and returns at once when the game folder already exists, so
        // the host starts only once per JVM.
        Game.boot();
    }

    private static Path config(String path) {
        return Game.dir.resolve("config").resolve(path);
    }

    /**
     * The commands the server's command manager recorded as run; counting entries here shows
     * whether a reward ran once or twice.
     */
    private static List<String> performed() {
        return Launch.server.method_3734().performed;
    }

    /** Ticks until the async claim has come back to the server thread. */
    private static List<String> runUntil(String line, String needle) throws InterruptedException {
        // Copied into a mutable list because run returns an unmodifiable one and ticks are
        // appended below.
        List<String> out = new java.util.ArrayList<>(run(line));
        // Up to 100 rounds, each a 20 ms sleep and one tick, until the needle shows in the output
        // or in performed(); it gives up silently, so each caller makes its own assertions.
        for (int i = 0; i < 100 && !saw(out, needle) && !performed().contains(needle); i++) {
            Thread.sleep(20);
            out.addAll(run("tick"));
        }
        return out;
    }

    @Test
    void startCreatesTheConfigFromTheResourceAndRegistersEveryPart() throws Exception {
        Path file = config("TownExtend/config.yml");
        String written = Files.readString(file);
        // The config Game.boot wrote is removed so createConfigIfNotExists must write the bundled
        // resource, which is compared text for text.
        Files.delete(file);
        new com.ralverix.townextend.config.ConfigLoader().createConfigIfNotExists();
        try (var resource = getClass().getClassLoader().getResourceAsStream("TownExtend/config.yml")) {
            assertEquals(new String(resource.readAllBytes()), Files.readString(file));
        }
        // The written config is put back before the reload, so later tests keep the Discord port
        // and the reward commands Game.boot set.
        Files.writeString(file, written);
        assertTrue(saw(run("/modpackreward reload"), "Reload Success"));
        // Every command must be a child of the dispatcher root; the name is the failure message.
        for (String command : List.of("modpackreward", "emote", "emotesync", "cosmetics", "pokedebug", "discord")) {
            assertTrue(Launch.server.method_3734().method_9235().getRoot().getChild(command) != null, command);
        }
    }

    @Test
    void modpackPayloadThanksAndMarksThePlayerAndTheRewardIsClaimedOnce() throws Exception {
        // The payload arrives as if the player's client had sent it.
        Launch.toServer(Launch.player, new ModPackUseRequestPacket());
        assertTrue(saw(Launch.log, "[chat Player] §7Thanks for using the modpack."));
        assertTrue(Main.modPackPlayer.get(Launch.player.method_5667()));

        // After remove_reward, runUntil ticks until the "_none_" output appears, then the claim is
        // made and waited for until "reward Player" is performed.
        run("/modpackreward remove_reward Player");
        runUntil("tick", "_none_");
        runUntil("/modpackreward", "reward Player");
        assertTrue(performed().contains("reward Player"));
        // A second claim only prints the thanks line, so "reward Player" is still counted once.
        List<String> again = runUntil("/modpackreward", "Thanks for using the modpack.");
        assertTrue(saw(again, "Thanks for using the modpack."));
        assertEquals(1, performed().stream().filter("reward Player"::equals).count());

        // Removing the reward again lets a new claim run it once more, giving a count of two.
        run("/modpackreward remove_reward Player");
        runUntil("tick", "_none_");
        runUntil("/modpackreward", "_none_");
        assertEquals(2, performed().stream().filter("reward Player"::equals).count());
    }

    @Test
    void modpackRewardWithoutThePayloadOrTheNode() {
        // Ana holds modpack.command but never sent the payload, so the claim runs the configured
        // "nomodpack %player%" command as "nomodpack Ana".
        class_3222 ana = Launch.join("Ana");
        Launch.command(ana, "modpackreward");
        assertTrue(performed().contains("nomodpack Ana"));

        // Bob holds no permission node at all, so the command does not resolve for him.
        class_3222 bob = Launch.join("Bob");
        List<String> out = run();
        Launch.command(bob, "modpackreward");
        // Launch.command bypasses run, so only the last log line is taken as its output.
        out = List.copyOf(Launch.log.subList(Launch.log.size() - 1, Launch.log.size()));
        assertTrue(saw(out, "[chat Bob] Unknown or incomplete command"), out.toString());
        // Both leave so later tests see only the local player.
        Launch.leave(ana);
        Launch.leave(bob);
    }

    @Test
    void rightClickRidesThePlayersHeadAndTheTickCleansUp() {
        run("join Rosa");
        List<String> out = run("use Rosa");
        assertTrue(saw(out, "[chat Player] §7You are on §aRosa§7's head."));
        assertTrue(saw(out, "[chat Rosa] §aPlayer §7is now on your head."));
        // A second use while riding is refused.
        out = run("use Rosa");
        assertTrue(saw(out, "You are already riding something."));

        // Pressing shift and ticking dismounts the player and tells Rosa.
        out = run("key shift", "tick");
        assertTrue(saw(out, "[chat Rosa] §aPlayer §7got off your head."));

        // Rosa quitting while carried must leave the player not riding after the next tick.
        run("use Rosa", "quit Rosa", "tick");
        assertFalse(Launch.player.method_5765());
    }

    @Test
    void discordLinkSendsTheAuthorizeLinkAndTheCallbackRefusesAnUnknownState() throws Exception {
        List<String> out = run("/discord link");
        assertTrue(saw(out, "Autoriza con tu cuenta de Discord"));
        assertTrue(saw(out, "[Click aquí para vincular tu Discord]"));

        // A callback whose state was never issued must be answered with 400 and the
        // invalid-session page.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + Game.discordPort + "/callback?code=abc&state=unknown")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, page.statusCode());
        assertTrue(page.body().contains("Sesión inválida"));
    }

    @Test
    void discordShutdownAfterACallbackLeavesNoThreadHoldingTheProcess() throws Exception {
        // One request is served first so the server has handled a connection before shutdown.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + Game.discordPort + "/callback")).build(),
                HttpResponse.BodyHandlers.discarding());
        com.ralverix.townextend.commands.DiscordLinkService.shutdown();
        // Each non-daemon thread other than the test's own gets 2 seconds to end; one still alive
        // fails the test with its name.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t == Thread.currentThread() || t.isDaemon()) continue;
            t.join(2000);
            assertFalse(t.isAlive(), t.getName());
        }
        // The service is started again because other tests, in any order, call the callback
        // server.
        com.ralverix.townextend.commands.DiscordLinkService.init();
    }

    private static void writeEmotes() throws Exception {
        // Emote sources live under config/townextend/emotes: a looping 1-second clip "saludo" on
        // right_arm, an "espada" animation with a prop_espada bone under RightArm, and an empty
        // prop model in modelos.
        Path dir = config("townextend/emotes");
        Files.createDirectories(dir.resolve("modelos"));
        Files.writeString(dir.resolve("baile.animation.json"), """
                {"format_version":"1.8.0","animations":{"animation.player.saludo":{"loop":true,"animation_length":1.0,
                 "bones":{"right_arm":{"rotation":{"0.0":[0,0,0],"0.5":[-120,0,0],"1.0":[0,0,0]}}}}}}
                """);
        Files.writeString(dir.resolve("espada.bbmodel"), """
                {"meta":{"format_version":"5.0"},"name":"espada","elements":[],
                 "outliner":[{"name":"RightArm","uuid":"r","origin":[5,22,0],"children":[
                   {"name":"prop_espada","uuid":"p","origin":[5,12,0],"children":[]}]}],
                 "animations":[{"uuid":"a","name":"espada","loop":"once","length":1,"animators":{
                   "r":{"name":"RightArm","type":"bone","keyframes":[
                     {"channel":"rotation","data_points":[{"x":"0","y":"0","z":"0"}],"time":0,"interpolation":"linear"},
                     {"channel":"rotation","data_points":[{"x":"-90","y":"0","z":"0"}],"time":1,"interpolation":"linear"}]},
                   "p":{"name":"prop_espada","type":"bone","keyframes":[
                     {"channel":"position","data_points":[{"x":"0","y":"0","z":"0"}],"time":0,"interpolation":"linear"}]}}}]}
                """);
        Files.writeString(dir.resolve("modelos/espada.propmodel.json"), "{\"quads\":[],\"texture\":\"\"}");
    }

    @Test
    void emoteCommandsPlayStopAndReload() throws Exception {
        writeEmotes();
        assertTrue(saw(run("/emote reload"), "Emotes recargados: "));
        List<String> out = run("/emote list");
        assertTrue(saw(out, "saludo") && saw(out, "espada"), out.toString());

        Launch.received.clear();
        // Three seconds at 20 ticks per second give the 60-tick duration checked below.
        out = run("/emote saludo 3");
        assertTrue(saw(out, "Emote 'saludo' reproducido en 1 jugador(es)."), out.toString());
        EmotePlayPacket play = (EmotePlayPacket) Launch.received.get(0);
        assertEquals(60, play.durationTicks());
        assertEquals("saludo", EmoteAnimation.fromWire(play.data()).name());
        assertTrue(EmoteAnimation.fromWire(play.data()).loop());
        // Besides the play packet for everyone, a copy flagged firstPerson is sent.
        assertTrue(Launch.received.stream().anyMatch(p -> p instanceof EmotePlayPacket e && e.firstPerson()), "the first-person copy");

        Launch.received.clear();
        run("/emote espada");
        // espada has a prop model, so the first packet sent is an EmoteModelPacket naming it.
        assertTrue(Launch.received.get(0) instanceof EmoteModelPacket model && model.modelId().equals("espada"));

        Launch.received.clear();
        out = run("/emote stop");
        assertTrue(saw(out, "Emote detenido en 1 jugador(es)."));
        assertTrue(Launch.received.get(0) instanceof EmoteStopPacket);

        run("join Lia");
        Launch.received.clear();
        out = run("/emote otros Lia saludo");
        assertTrue(saw(out, "reproducido en 1 jugador(es)"), out.toString());
        // With no seconds given, Lia's play packet is expected to carry 120 ticks.
        assertTrue(Launch.received.stream().anyMatch(p -> p instanceof EmotePlayPacket e
                && e.playerId().equals(Launch.byName("Lia").method_5667()) && e.durationTicks() == 120));
        run("quit Lia");

        assertTrue(saw(run("/emote salud"), "No existe el emote 'salud'"));
    }

    @Test
    void emoteMountCarriesThePlayerOnThePokemonForItsTime() throws Exception {
        writeEmotes();
        run("/emote reload");
        // The player must end up riding a Pikachu entity for 2 seconds.
        List<String> out = run("/emote montura pikachu 2");
        assertTrue(saw(out, "¡pikachu viene en camino!"), out.toString());
        PokemonEntity mount = (PokemonEntity) Launch.player.method_5854();
        assertEquals("Pikachu", mount.getPokemon().getSpecies().getName());
        // While riding, the player's own client gets no first-person emote: that scope is stopped.
        Launch.received.clear();
        run("/emote saludo 1");
        assertTrue(Launch.received.stream().anyMatch(p -> p instanceof EmoteStopScopePacket s && s.firstPerson()));
        assertTrue(Launch.received.stream().noneMatch(p -> p instanceof EmotePlayPacket e && e.firstPerson()));
        // Two seconds are 40 ticks: after 39 the player still rides, and the 40th ends the ride
        // and makes method_31481 return true on the mount.
        run("tick 39");
        assertTrue(Launch.player.method_5765());
        run("tick");
        assertFalse(Launch.player.method_5765());
        assertTrue(mount.method_31481());

        // An unknown species is refused and starts no ride.
        assertTrue(saw(run("/emote montura agumon"), "No existe el pokémon 'agumon'."));
        assertFalse(Launch.player.method_5765());
    }

    @Test
    void emoteSyncRuleFiresOnTick() throws Exception {
        writeEmotes();
        run("/emote reload");
        Files.createDirectories(config("townextend"));
        // Rule casco matches a head item carrying 9400 while idle on the ground, checked every
        // tick, and plays saludo.
        Files.writeString(config("townextend/emotes-sync.json"), """
                {"enabled":true,"check_every_ticks":1,"entries":{
                  "casco":{"custom_model_data":[9400],"slots":["head"],"action":"idle_on_ground","animation":"saludo","repeat":0}}}
                """);
        assertTrue(saw(run("/emotesync reload"), "1"));
        assertTrue(saw(run("/emotesync list"), "casco"));

        net.minecraft.class_1799 helmet = new net.minecraft.class_1799(net.minecraft.class_1802.field_8407);
        helmet.method_57379(class_9334.field_49637, new class_9280(9400));
        Launch.player.method_5673(class_1304.field_6169, helmet);
        Launch.received.clear();
        // With check_every_ticks at 1, three ticks are enough for the rule to send a play packet
        // for saludo.
        run("tick 3");
        assertTrue(Launch.received.stream().anyMatch(p -> p instanceof EmotePlayPacket e && e.animation().equals("saludo")));
        assertTrue(saw(run("/emotesync debug"), "casco"));
        // The helmet is taken off so the rule stops matching in later tests.
        Launch.player.method_5673(class_1304.field_6169, net.minecraft.class_1799.field_8037);
    }

    @Test
    void emoteSyncSkipsAnUnreadableEntryAndKeepsTheRest() throws Exception {
        Files.createDirectories(config("townextend"));
        // Reload must report one active rule: roto is expected to be skipped while casco is kept.
        Files.writeString(config("townextend/emotes-sync.json"), """
                {"enabled":true,"entries":{
                  "roto":{"action":"jump","animation":"flip","priority":"alta"},
                  "casco":{"custom_model_data":[9400],"action":"idle_on_ground","animation":"saludo"}}}
                """);
        assertTrue(saw(run("/emotesync reload"), "recargado: §f1 §areglas activas"));
        assertTrue(saw(run("/emotesync list"), "casco"));
    }

    @Test
    void emoteSyncLoopWithoutSecondsIsOverOnTheClientWhenThePlayerLeavesTheStateLate() throws Exception {
        writeEmotes();
        run("/emote reload");
        // stop_on_exit with no seconds: the looping clip runs as long as the player stays in the
        // state.
        Files.writeString(config("townextend/emotes-sync.json"), """
                {"enabled":true,"check_every_ticks":1,"entries":{
                  "casco":{"custom_model_data":[9400],"slots":["head"],"action":"idle_on_ground","animation":"saludo","stop_on_exit":true}}}
                """);
        run("/emotesync reload");
        net.minecraft.class_1799 helmet = new net.minecraft.class_1799(net.minecraft.class_1802.field_8407);
        helmet.method_57379(class_9334.field_49637, new class_9280(9400));
        Launch.player.method_5673(class_1304.field_6169, helmet);
        run("tick 3");
        // ClientEmoteManager.playing reads the client side of the same host.
        assertEquals("saludo", ClientEmoteManager.playing(Launch.player, 0f).name());
        // The state is held for 130 more ticks, well past one loop of the clip, before the helmet
        // comes off; one tick later the client must report nothing playing.
        run("tick 130");
        Launch.player.method_5673(class_1304.field_6169, net.minecraft.class_1799.field_8037);
        run("tick");
        assertNull(ClientEmoteManager.playing(Launch.player, 0f));
    }

    @Test
    void spinBuyRunsTheBuyCommandsOncePerCooldown() throws Exception {
        Files.createDirectories(config("townextend"));
        Files.writeString(config("townextend/spins.json"), "{\"buy_commands\":[\"store %player% spins\"]}");
        Launch.toServer(Launch.player, new SpinBuyServer.BuyRequest());
        // Two requests in a row run the single buy command only once.
        Launch.toServer(Launch.player, new SpinBuyServer.BuyRequest());
        assertEquals(1, performed().stream().filter("store Player spins"::equals).count());
    }

    /** An Eevee two blocks in front of the player, the only Pokémon left in the world. */
    private static PokemonEntity eevee() {
        // The entity list is copied so that discarding Pokémon does not alter the list being
        // walked.
        for (net.minecraft.class_1297 other : List.copyOf(Launch.server.method_30002().entities())) {
            if (other instanceof PokemonEntity) other.method_31472();
        }
        PokemonEntity e = new PokemonEntity(Launch.server.method_30002(), PokemonSpecies.getByName("eevee").create(5), CobblemonEntities.POKEMON);
        net.minecraft.class_243 at = Launch.player.method_19538().method_1019(Launch.player.method_5720().method_1021(2));
        e.method_5814(at.field_1352, at.field_1351, at.field_1350);
        Launch.server.method_30002().method_8649(e);
        return e;
    }

    @Test
    void pokedebugReportsOnTheCobblemonStandIn() {
        PokemonEntity e = eevee();
        assertTrue(saw(run("/pokedebug"), "--- pokedebug: §fEevee §e---"));
        // eevee() discarded every other Pokémon, so near finds exactly one.
        assertTrue(saw(run("/pokedebug near"), "(1 pokemon)"));
        assertTrue(saw(run("/pokedebug me"), "§7pokemon, §f"));
        assertTrue(saw(run("/pokedebug nbt"), "NBT de §fEevee"));
        assertTrue(saw(run("/pokedebug unstuck"), "no esta en ninguna batalla"));
        assertTrue(saw(run("/pokedebug api battle"), "getBattleByParticipatingPlayer"));
        e.method_31472();
    }

    @Test
    void interactWatcherReportsAUseOnAPokemon() {
        PokemonEntity e = eevee();
        assertTrue(saw(run("/pokedebug watch"), "Watch ACTIVADO"));
        // Launch.use bypasses run, so the log is sliced from this mark.
        int from = Launch.log.size();
        Launch.use(Launch.player, e);
        assertTrue(saw(Launch.log.subList(from, Launch.log.size()), "[watch] §7click sobre un Pokemon:"));
        run("/pokedebug watch");
        e.method_31472();
    }

    @Test
    void cosmeticsMenuCommandsAndRequest() {
        List<String> out = run("/cosmetics");
        // The expected menu title carries a zero-width space after "Cosmetics".
        assertTrue(saw(out, "[menu Player] CosmeticV2Menu \"Cosmetics\u200B\""), out.toString());

        net.minecraft.class_1799 paper = new net.minecraft.class_1799(net.minecraft.class_1802.field_8407);
        paper.method_57379(class_9334.field_49637, new class_9280(1001));
        // The paper with 1001 in the main hand is what create names, as minecraft:paper#1001.
        Launch.player.method_5673(class_1304.field_6173, paper);
        assertTrue(saw(run("/cosmetics create alas wings"), "Override 'alas' creado para §eminecraft:paper#1001"));
        assertTrue(saw(run("/cosmetics set alas offset 0 0.5 0"), "alas offset = §e0.0 0.5 0.0"));
        // The scale argument is capped at 20, so 30 fails at parsing.
        assertTrue(saw(run("/cosmetics set alas scale 30"), "Float must not be more than 20.0"));
        assertTrue(saw(run("/cosmetics set nada scale 2"), "No existe el override 'nada'. Créalo con /cosmetics create"));
        assertTrue(saw(run("/cosmetics debug"), "§7 - §eminecraft:paper §7offset(0.0, 0.5, 0.0)"));
        assertTrue(saw(run("/cosmetics reload"), "Config recargado."));

        Launch.received.clear();
        Launch.toServer(Launch.player, CosmeticV2RequestPacket.INSTANCE);
        // The config reply must carry the paper override with the offset's y of 0.5 set above.
        assertTrue(Launch.received.get(0) instanceof CosmeticV2ConfigPacket c
                && c.overrides().stream().anyMatch(o -> o.itemId().equals("minecraft:paper") && o.transform().y() == 0.5f));
        Launch.player.method_5673(class_1304.field_6173, net.minecraft.class_1799.field_8037);
    }

    @Test
    void aCosmeticStoredWithoutCustomModelDataComesBackWithoutIt() throws Exception {
        // Built the same way as an offline-mode player's id from "OfflinePlayer:" plus the name,
        // so it matches the id Cleo gets on joining.
        UUID cleo = UUID.nameUUIDFromBytes("OfflinePlayer:Cleo".getBytes(StandardCharsets.UTF_8));
        // The table is made by the local player's load at start, on the database thread.
        for (int i = 0; ; i++) {
            try (Connection c = SharedDb.connection(); PreparedStatement s = c.prepareStatement(
                    "REPLACE INTO townextend_cosmeticsv2 (uuid, slot, item, count, custom_model_data) VALUES (?, ?, ?, ?, NULL)")) {
                s.setString(1, cleo.toString());
                s.setString(2, CosmeticV2Slot.WINGS.key);
                s.setString(3, "minecraft:paper");
                s.setInt(4, 1);
                s.executeUpdate();
                break;
            } catch (java.sql.SQLException e) {
                // Up to 101 attempts 20 ms apart, then the last SQL error is thrown.
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
        Launch.received.clear();
        run("join Cleo");
        java.util.function.Predicate<class_8710> cleosSync = p -> p instanceof CosmeticV2SyncPacket s && s.playerId().equals(cleo);
        // Joining loads Cleo's cosmetics off the server thread, so ticks run until her sync packet
        // is collected.
        for (int i = 0; i < 100 && Launch.received.stream().noneMatch(cleosSync); i++) {
            Thread.sleep(20);
            run("tick");
        }
        CosmeticV2SyncPacket sync = (CosmeticV2SyncPacket) Launch.received.stream().filter(cleosSync).findFirst().orElseThrow();
        net.minecraft.class_1799 wings = sync.items().get(CosmeticV2Slot.WINGS);
        assertEquals(net.minecraft.class_1802.field_8407, wings.method_7909());
        // The stored NULL must come back as a stack without the component, not one holding a
        // default value.
        assertNull(wings.method_57824(class_9334.field_49637));
        run("quit Cleo");
    }

    static List<class_8710> received() {
        return Launch.received;
    }
}

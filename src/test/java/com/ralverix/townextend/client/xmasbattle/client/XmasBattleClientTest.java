/*
 * Drives the client half of the battle minigame through the Game harness. run() feeds it commands
 * such as "key j", "tick" or "click x y" and returns the output lines, which saw() searches. Setup
 * boots once, turns on free_control in the config file, reloads it and binds J and N. Each test
 * then works from a sent-out Pikachu under control. Between tests the harness hands control back,
 * closes any screen and recalls every server player's party. The tests cover toggling and the
 * camera, the move menu, casting, guarding, the body renderer mixin and the rendering hooks.
 */
package com.ralverix.townextend.client.xmasbattle.client;

import static com.ralverix.townextend.Game.run;
import static com.ralverix.townextend.Game.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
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
import com.ralverix.townextend.client.xmasbattle.client.fx.BodyFx;
import com.ralverix.townextend.client.xmasbattle.client.hud.Log;
import com.ralverix.townextend.client.xmasbattle.client.hud.MoveScreen;
import com.ralverix.townextend.client.xmasbattle.client.hud.WorldHud;
import com.ralverix.townextend.client.xmasbattle.client.mixin.LivingEntityBodyMixin;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import host.Launch;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3222;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The battle minigame's client side, as the player drives it in the host: keys, payloads, drawing. */
class XmasBattleClientTest {
    private static final class_310 mc = class_310.method_1551();

    @BeforeAll
    static void boot() throws Exception {
        Game.boot();
        // The booted game directory already holds config.json. Only free_control is changed, and
        // the other keys are written back as they were read.
        Path config = Game.dir.resolve("config/xmasbattle/config.json");
        JsonObject o = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        o.addProperty("free_control", true);
        Files.writeString(config, o.toString());
        // The edit is made on disk first, so the reload runs after the write and picks up the new
        // value.
        CustomCobbleBattle.reload();
        // The player binds the battle keys in Controls: J toggles, N opens the moves.
        Ctrl.toggleKey = new class_304("key.xmasbattle.toggle", GLFW.GLFW_KEY_J, "key.categories.xmasbattle");
        Ctrl.menuKey = new class_304("key.xmasbattle.moves", GLFW.GLFW_KEY_N, "key.categories.xmasbattle");
    }

    @AfterEach
    void letGo() {
        // Presses J only when a session is active, because J with nothing under control just
        // prints the send-out hint.
        if (Ctrl.active()) run("key j");
        if (mc.field_1755 != null) run("esc");
        for (class_3222 p : List.copyOf(Launch.server.method_3760().method_14571())) {
            // Every Pokémon in each player's party is recalled, so the next test's "sendout"
            // starts without a body already out.
            for (Pokemon pk : Cobblemon.INSTANCE.getStorage().getParty(p)) pk.recall();
        }
        run("tick");
    }

    /** Sends out a Pikachu and takes control of it with the toggle key. */
    private static void control() {
        // The send-out has to come first: pressing J with no Pokémon out leaves Ctrl inactive and
        // only prints the hint, as the next test shows.
        run("sendout pikachu", "key j");
        assertTrue(Ctrl.active(), "the client mirrors the session");
    }

    @Test
    void toggleKeyMirrorsTheSessionOrGivesTheHint() {
        List<String> out = run("key j");
        assertFalse(Ctrl.active());
        assertTrue(saw(out, "[chat Player] §7Send out your Pokémon"), out.toString());

        control();
        assertNotNull(Ctrl.state);
        assertNotNull(Ctrl.slots[0], "the four move slots");
        // The HUD takes the mirrored state when it draws.
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(mc), t -> 0f);
        assertTrue(Feel.hasBanner(), "the HUD greets the Pokémon");
        // The camera follows the Pokémon; on each camera update CameraMixin places it on CamRig's boom.
        class_1297 mob = Ctrl.mob();
        assertSame(mob, mc.method_1560(), "the camera follows the Pokémon");
        CamRig.View view = CamRig.compute(mob, 0f);
        class_243 look = class_243.method_1030(view.pitch(), view.yaw());
        class_243 head = mob.method_19538().method_1031(0, mob.method_17682(), 0);
        // Projects the head point onto the view ray as pos + look × ((head − pos) · look), which
        // is the closest point of the ray to the head. Its distance to the head must stay under
        // 1.5 blocks.
        class_243 aimed = view.pos().method_1019(look.method_1021(head.method_1020(view.pos()).method_1026(look)));
        assertTrue(aimed.method_1022(head) < 1.5, "the boom looks at the Pokémon from " + view.pos());

        run("key j");
        assertFalse(Ctrl.active(), "toggling again gives control back");
        assertSame(mc.field_1724, mc.method_1560(), "the camera is the player's again");
        // Once control is released, compute returns null for the same mob, so no boom view is
        // left.
        assertNull(CamRig.compute(mob, 0f));
    }

    @Test
    void movesKeyOpensTheMenuAndEquippingSendsOpSix() throws Exception {
        control();
        run("key n");
        MoveScreen screen = assertInstanceOf(MoveScreen.class, mc.field_1755, "the move menu opens");
        // The "screen" step runs before listX and listY are read, then the click lands 3 pixels
        // right of and below that corner, on the first entry of moves.
        run("screen");
        float x = floatField(screen, "listX"), y = floatField(screen, "listY");
        List<?> moves = (List<?>) field(screen, "moves");
        String first = (String) field(moves.get(0), "id");
        run("click " + (x + 3) + " " + (y + 3));
        // The pick is checked through the file: loadouts.json must now hold the first move's id in
        // quotes.
        String saved = Files.readString(Game.dir.resolve("config/xmasbattle/loadouts.json"));
        assertTrue(saved.contains("\"" + first + "\""), saved);
    }

    @Test
    void castingPlaysTheServersEffectsAndHits() throws Exception {
        control();
        // A level 50 Bulbasaur is placed 2 blocks along x and 6 along z from the player as the
        // target.
        PokemonEntity foe = new PokemonEntity(Launch.player.method_51469(), PokemonSpecies.getByName("bulbasaur").create(50), CobblemonEntities.POKEMON);
        class_243 at = Launch.player.method_19538().method_1031(2, 0, 6);
        foe.method_5814(at.field_1352, at.field_1351, at.field_1350);
        Launch.player.method_51469().method_8649(foe);
        // The crosshair aims from the frame's camera, at the Pokémon's eyes: the tick's world frame places it.
        List<String> out = run("tick", "key 1", "tick 40");
        // Both payload ids must appear in the 40 ticks' output, and the log must hold a "used"
        // line for the cast.
        assertTrue(saw(out, "xmasbattle:fx") && saw(out, "xmasbattle:hit"), out.toString());
        assertTrue(logLines().stream().anyMatch(l -> l.contains("used")), "the log has the cast");
        // POPS is a private static list, so it is read through reflection. An entry whose number
        // field is not null counts as a damage pop, and an entry without that field counts as no
        // match.
        Field pops = com.ralverix.townextend.client.xmasbattle.client.hud.Pops.class.getDeclaredField("POPS");
        pops.setAccessible(true);
        assertTrue(((List<?>) pops.get(null)).stream().anyMatch(p -> {
            try {
                return field(p, "number") != null;
            } catch (Exception e) {
                return false;
            }
        }), "a damage pop for the hit");
        // A frame: the world seen from the Pokémon's eyes, then the HUD, which draws the foe bar over the foe.
        run("tick");
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(mc), t -> 0f);
        WorldHud.Bar bar = WorldHud.bar(foe.method_5628());
        assertTrue(bar.hp < bar.max, "the foe bar has the hit");
        // The shown value must be within 0.5 of hp, which it only reaches if the HUD draw above
        // has run.
        assertEquals(bar.hp, floatField(bar, "shown"), 0.5f, "the HUD drew the foe bar");
        // The foe is removed here, because the cleanup after each test recalls party Pokémon only.
        foe.method_31472();
    }

    @Test
    void theGuardKeyGuardsWithoutOpeningTheMainMenu() {
        control();
        run("key x");
        // X, which is the guard key here, must not open any screen.
        assertNull(mc.field_1755, "no menu over the battle");
        assertTrue(Ctrl.guarding(), "the Pokémon guards");
    }

    @Test
    void theRendererMixinPosesTheBodyAndSkipsAHiddenOne() throws Exception {
        PokemonEntity mob = new PokemonEntity(Launch.player.method_51469(), PokemonSpecies.getByName("pikachu").create(50), CobblemonEntities.POKEMON);
        // The injected method is private, so it is looked up by name and its full parameter list
        // and called through reflection.
        Method pose = LivingEntityBodyMixin.class.getDeclaredMethod("xmasbattle$pose", class_1309.class, float.class, float.class,
                class_4587.class, class_4597.class, int.class, CallbackInfo.class);
        pose.setAccessible(true);
        // An empty anonymous subclass is enough to give the instance the mixin method.
        LivingEntityBodyMixin renderer = new LivingEntityBodyMixin() {};
        class_4587 ps = new class_4587();
        ps.method_22903(); // the renderer pushes the entity's pose first
        BodyFx.pose(mob, BodyFx.FLIP, 10, 0f);
        // The CallbackInfo is cancellable, so the hook can cancel the draw, and the test reads
        // whether it did.
        CallbackInfo drawn = new CallbackInfo("method_4054", true);
        // The arguments are the mob, 0f, 0.5f, the pose stack, a null buffer source and light 0.
        pose.invoke(renderer, mob, 0f, 0.5f, ps, null, 0, drawn);
        assertFalse(drawn.isCancelled());
        assertNotEquals(new Matrix4f(), ps.method_23760().method_23761(), "the flip turns the body");

        // The FLIP effect is still on when HIDE is added. Both are stopped at the end so they do
        // not reach other tests.
        BodyFx.pose(mob, BodyFx.HIDE, 10, 0f);
        CallbackInfo hidden = new CallbackInfo("method_4054", true);
        pose.invoke(renderer, mob, 0f, 0.5f, ps, null, 0, hidden);
        // method_22911 must be true after the cancel, as the hook's pop leaves the pose stack with
        // nothing pushed.
        assertTrue(hidden.isCancelled() && ps.method_22911(), "a hidden body is not drawn, its pose popped");
        BodyFx.stop(mob, BodyFx.FLIP);
        BodyFx.stop(mob, BodyFx.HIDE);
    }

    @Test
    void renderingHooksDrawOnTheStandIn() {
        control();
        // The sky: the arena's fog colour, outside any themed arena the default night blue.
        class_243 fog = DimensionRenderingRegistry.getDimensionEffects(class_2960.method_60655("xmasbattle", "arena"))
                .method_28112(class_243.field_1353, 1f);
        assertEquals(0x0B / 255.0, fog.field_1352, 1e-6);
        assertEquals(0x20 / 255.0, fog.field_1350, 1e-6);
        // The HUD draws through the Ui batcher on the no-op stand-in without failing.
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(mc), t -> 0f);
    }

    @SuppressWarnings("unchecked")
    private static List<String> logLines() throws Exception {
        // recent is private and returns rows of strings. Only the first string of each of the last
        // 10 rows is kept.
        Method recent = Log.class.getDeclaredMethod("recent", int.class);
        recent.setAccessible(true);
        return ((List<String[]>) recent.invoke(null, 10)).stream().map(l -> l[0]).toList();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field inherited from a superclass
        // is not found and throws.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static float floatField(Object o, String name) throws Exception {
        // The cast unboxes, so the field must hold a Float.
        return (float) field(o, name);
    }
}

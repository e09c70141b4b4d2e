/*
 * Builds a temporary resource folder with an armor3d registry and two bbmodel files, points the
 * townextend.resources property at it and reloads once for the whole class. The tests then check
 * what Armor3DModels loaded, the replies of the /armor3d command, and drawing through
 * Armor3DRenderer and the two item-render mixins. Drawing is observed through recorder, a vertex
 * consumer that keeps only positions, so tests count vertices rather than pixels. Mixin handlers
 * are invoked by reflection through hook with a fresh CallbackInfo, whose cancelled flag tells
 * whether vanilla rendering was replaced. The loaded models are shared by all tests, so tests that
 * equip items or set overrides undo them before finishing.
 */
package com.ralverix.townextend.client.armor3d;

import static com.ralverix.townextend.Game.run;
import static com.ralverix.townextend.Game.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ralverix.townextend.Game;
import com.ralverix.townextend.client.mixins.ItemEntityRenderer3DMixin;
import com.ralverix.townextend.client.mixins.ItemInHandFirstPerson3DMixin;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** armor3d from a resource pack in the host's resources folder: reload, the /armor3d command, the renderer. */
class Armor3DJobsTest {
    /** A 8x8x8 helmet cube whose north face has its u flipped and the others not. */
    static final String HELMET = """
            {"textures":[{"uv_width":16,"uv_height":16}],
             "elements":[{"uuid":"c1","type":"cube","from":[-4,24,-4],"to":[4,32,4],"faces":{
               "north":{"uv":[8,0,0,8],"texture":0},"south":{"uv":[0,0,8,8],"texture":0},
               "east":{"uv":[0,0,8,8],"texture":0},"west":{"uv":[0,0,8,8],"texture":0},
               "up":{"uv":[0,0,8,8],"texture":0},"down":{"uv":[0,0,8,8],"texture":null}}}],
             "groups":[{"uuid":"g1","name":"head","origin":[0,24,0],"rotation":[0,0,0]}],
             "outliner":[{"uuid":"g1","children":["c1"]}],
             "animations":[{"name":"idle","loop":"loop","length":1,"animators":{"g1":{"keyframes":[
               {"channel":"rotation","time":0,"data_points":[{"x":0,"y":0,"z":0}]},
               {"channel":"rotation","time":1,"data_points":[{"x":"10","y":0,"z":0}]}]}}}]}
            """;

    @BeforeAll
    static void pack() throws Exception {
        // The boot must come before the reload that runs at the end of this method.
        Game.boot();
        Path res = Files.createTempDirectory("townextend-res");
        Path dir = res.resolve("assets/townextend/armor3d");
        Files.createDirectories(dir);
        // Four entries. The paper points at model fantasma, which has no file, so it shows up as
        // broken. The stick has neither cmd nor model and is reported as ignored entry 3. The
        // helmet and the sword refer to the two model files written below, which gives three
        // registry entries and two models.
        Files.writeString(dir.resolve("registry2.json"), """
                {"uv_mode":"legacy","entries":[
                 {"item":"minecraft:diamond_helmet","cmd":1,"model":"casco","piece":"helmet","hide":"skin"},
                 {"item":"minecraft:paper","cmd":7,"model":"fantasma","piece":"back"},
                 {"item":"minecraft:stick","piece":"held"},
                 {"item":"minecraft:iron_sword","cmd":2,"model":"espada","piece":"held"}]}
                """);
        Files.writeString(dir.resolve("casco.bbmodel"), HELMET);
        // espada reuses the helmet geometry with its group renamed, so the held and dropped sword
        // draw the same five faces as the helmet.
        Files.writeString(dir.resolve("espada.bbmodel"), HELMET.replace("\"name\":\"head\"", "\"name\":\"espada\""));
        // The property has to be set before reload, which reads the folder it names.
        System.setProperty("townextend.resources", res.toString());
        run("reload");
    }

    @AfterAll
    static void unpack() {
        // Clearing the property keeps other test classes from reading this temporary folder.
        System.clearProperty("townextend.resources");
    }

    private static class_1799 stack(String id, int cmd) {
        // The item is taken from the item registry by id, and cmd is stored as the component the
        // registry entries match on together with the item id.
        class_1799 s = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(id)));
        s.method_57379(class_9334.field_49637, new class_9280(cmd));
        return s;
    }

    @Test
    void reloadLoadsTheModelsAndWarnsOfTheBadEntries() {
        // Three registry entries remain once the stick is dropped; the two models are casco and
        // espada, while fantasma lands in brokenModels.
        assertEquals(3, Armor3DModels.registryView().size());
        assertEquals(2, Armor3DModels.modelsView().size());
        assertTrue(Armor3DModels.brokenModels().containsKey("fantasma"));
        assertTrue(Armor3DModels.warnings().stream().anyMatch(w -> w.startsWith("modelo fantasma")));
        assertTrue(Armor3DModels.warnings().stream().anyMatch(w -> w.startsWith("entrada 3 ignorada")));
        // avisos prints the warning count, two here: the missing model and the ignored entry.
        List<String> out = run("/armor3d avisos");
        assertTrue(saw(out, "ARMOR3D avisos §7(2)"), out.toString());
        assertTrue(saw(out, "modelo fantasma"));
    }

    @Test
    void infoUvAndLiveAdjustmentsAnswerFromTheWornPiece() {
        // Putting the helmet with cmd 1 in the head slot lets /armor3d info find the casco entry
        // from what is worn.
        class_310.method_1551().field_1724.method_5673(class_1304.field_6169, stack("minecraft:diamond_helmet", 1));
        List<String> out = run("/armor3d info");
        // "uv legacy (pack)" means the mode comes from the registry's uv_mode, with no override
        // set.
        assertTrue(saw(out, "3 registros, 2 modelos · uv legacy (pack) · 2 avisos"), out.toString());
        assertTrue(saw(out, "casco: §fminecraft:diamond_helmet#1 §7» §ecasco§7/helmet"));
        assertTrue(saw(out, "uv: §flegacy"));
        assertTrue(saw(out, "animacion: §fidle §7en bucle"));

        out = run("/armor3d uv blockbench");
        assertTrue(saw(out, "uv §eblockbench"), out.toString());
        // An override takes effect on the loaded models at once, as casco's uvMode shows.
        assertEquals("blockbench", Armor3DModels.model("casco").uvMode);
        out = run("/armor3d uv auto");
        // auto resolves each model from its flipped faces; both models have one flipped face out
        // of five, which resolves to blockbench, hence 0 legacy and 2 blockbench.
        assertTrue(saw(out, "§f0 legacy§7, §f2 blockbench"), out.toString());
        // pack removes the override, so the registry's uv_mode applies again.
        run("/armor3d uv pack");
        assertNull(Armor3DModels.uvOverride());

        out = run("/armor3d ajustar offset 1 2 3");
        assertTrue(saw(out, "offset [1, 2, 3]"), out.toString());
        // The live offset is visible through lookup straight away; offset[0] is the 1 given above.
        assertEquals(1f, Armor3DModels.lookup("minecraft:diamond_helmet", 1, class_1304.field_6169).transform().offset()[0]);
        // A scale component of 0 is refused with a message.
        assertTrue(saw(run("/armor3d ajustar scale 0 1 1"), "scale no puede ser 0"));
        // linea copies the current transform to the clipboard as JSON, and offset[2] there is the
        // 3 set above.
        out = run("/armor3d ajustar linea");
        assertTrue(saw(out, "Copiado al portapapeles"));
        String clip = class_310.method_1551().field_1774.method_1460();
        assertEquals(3f, JsonParser.parseString(clip).getAsJsonObject().getAsJsonArray("offset").get(2).getAsFloat());
        // reset drops the live transform, so lookup's transform returns to null.
        assertTrue(saw(run("/armor3d ajustar reset"), "vuelve a lo que dice el registry"));
        assertNull(Armor3DModels.lookup("minecraft:diamond_helmet", 1, class_1304.field_6169).transform());
        // fp needs an armor3d weapon in hand; none is held, so the reply is that hint.
        assertTrue(saw(run("/armor3d ajustar fp"), "Coge en la mano un arma armor3d"));
        // With the head slot empty, bare /armor3d finds no piece; emptying it also keeps later
        // tests from seeing the helmet.
        class_310.method_1551().field_1724.method_5673(class_1304.field_6169, class_1799.field_8037);
        assertTrue(saw(run("/armor3d"), "No llevas nada armor3d"));
    }

    @Test
    void wornPieceIsDrawnAndHidesTheHeadSkin() {
        class_742 player = class_310.method_1551().field_1724;
        player.method_5673(class_1304.field_6169, stack("minecraft:diamond_helmet", 1));
        Armor3DModels.Entry entry = Armor3DModels.lookup("minecraft:diamond_helmet", 1, class_1304.field_6169);
        List<float[]> vertices = new ArrayList<>();
        class_591<class_742> model = new class_591<>();
        // Every render type gets a recorder on the same list, so vertices from all layers are
        // collected together; casco is drawn as the helmet piece.
        Armor3DRenderer.render(new class_4587(), type -> recorder(vertices), 0xF000F0, player, model,
                Armor3DModels.model("casco"), "helmet", 0f, entry);
        // Five faces (the one with texture null is left out), four vertices each.
        assertEquals(20, vertices.size());
        // The perspective option is switched only for the apply call and set to field_26664 right
        // after, so later tests run with that value.
        class_310.method_1551().field_1690.method_31043(net.minecraft.class_5498.field_26665);
        Armor3DSkinHider.apply(player, model);
        class_310.method_1551().field_1690.method_31043(net.minecraft.class_5498.field_26664);
        // The registry entry has hide set to skin, so after apply both checked model parts must
        // have field_3665 cleared.
        assertTrue(!model.field_3398.field_3665 && !model.field_3394.field_3665);
        // Emptying the head slot again leaves the player as the other tests expect.
        player.method_5673(class_1304.field_6169, class_1799.field_8037);
    }

    @Test
    void heldItemInFirstPersonIsDrawnAs3D() {
        List<float[]> vertices = new ArrayList<>();
        // The sword's "espada" cube: five faces, four vertices each, in place of the vanilla item.
        assertTrue(firstPerson(stack("minecraft:iron_sword", 2), vertices));
        assertEquals(20, vertices.size());
        // No registry entry matches the stick with cmd 2, so the handler leaves vanilla alone and
        // adds nothing; the count stays at 20.
        assertFalse(firstPerson(stack("minecraft:stick", 2), vertices));
        assertEquals(20, vertices.size());
    }

    @Test
    void droppedItemIsDrawnAs3D() {
        List<float[]> vertices = new ArrayList<>();
        assertTrue(ground(stack("minecraft:iron_sword", 2), vertices));
        assertEquals(20, vertices.size());
        // As in first person, the unmatched stick is not cancelled and adds no vertices.
        assertFalse(ground(stack("minecraft:stick", 2), vertices));
        assertEquals(20, vertices.size());
    }

    /** ItemInHandRenderer#renderItem as the right arm calls it in first person; true when vanilla is cancelled. */
    private static boolean firstPerson(class_1799 stack, List<float[]> vertices) {
        // A cancellable callback named after the vanilla method; the handler cancels it when it
        // draws the 3D model instead.
        CallbackInfo ci = new CallbackInfo("method_3233", true);
        // An empty anonymous subclass supplies an instance to invoke on; false and field_4322
        // match the call the right arm makes in first person.
        hook(ItemInHandFirstPerson3DMixin.class, new ItemInHandFirstPerson3DMixin() {}, "townextend$renderHeld3dFirstPerson",
                new Class<?>[]{class_1309.class, class_1799.class, class_811.class, boolean.class, class_4587.class,
                        class_4597.class, int.class, CallbackInfo.class},
                class_310.method_1551().field_1724, stack, class_811.field_4322, false, new class_4587(),
                (class_4597) type -> recorder(vertices), 0xF000F0, ci);
        return ci.isCancelled();
    }

    /** ItemEntityRenderer#render on a dropped stack; true when vanilla is cancelled. */
    private static boolean ground(class_1799 stack, List<float[]> vertices) {
        // The item entity is built with a null type and the client world and then given the stack,
        // so the handler sees a dropped stack that was never added to the world.
        class_1542 item = new class_1542(null, class_310.method_1551().field_1687);
        item.method_6979(stack);
        CallbackInfo ci = new CallbackInfo("method_3936", true);
        hook(ItemEntityRenderer3DMixin.class, new ItemEntityRenderer3DMixin() {}, "townextend$renderGround3d",
                new Class<?>[]{class_1542.class, float.class, float.class, class_4587.class, class_4597.class, int.class,
                        CallbackInfo.class},
                item, 0f, 0f, new class_4587(), (class_4597) type -> recorder(vertices), 0xF000F0, ci);
        return ci.isCancelled();
    }

    static void hook(Class<?> mixin, Object self, String name, Class<?>[] types, Object... args) {
        try {
            // Looks the method up by its exact name and parameter types, so a changed handler
            // signature fails here as an IllegalStateException instead of being silently skipped;
            // setAccessible allows non-public handlers.
            Method m = mixin.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(self, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void bbmodelFacesAndUvModes() throws Exception {
        Armor3DModels.Model m = Armor3DModels.model("casco");
        Armor3DModels.Bone head = m.byName.get("head");
        assertEquals("head", head.anchor);
        assertEquals("helmet", head.piece);
        // Five quads, because the down face has texture null and produces none.
        assertEquals(5, head.quads.size());
        // North face, legacy: corner 0 is (x1, y2, z1) -> (4, -8, -4) in the output frame, uv (8, 0)/16.
        Armor3DModels.Quad north = head.quads.get(0);
        assertEquals(4f, north.pos()[0]);
        assertEquals(-8f, north.pos()[1]);
        // u of corner 0 is 8/16 = 0.5, taken from the north face's uv, which starts at 8.
        assertEquals(0.5f, north.uv()[0]);
        assertEquals(0.5f, north.uv()[0]);
        assertEquals(1, m.animations.size());
        // The model has one animation, named idle, and backIdle returns that same one.
        assertEquals(m.idle, m.backIdle());

        // For a uv rect from 0,0 to 8,4, legacy starts corner 0 at u 0 and blockbench at u 8, so
        // blockbench's first corner equals legacy's second; blockbench's corner 2 has v 4.
        float[][] legacy = BBFaces.uvs(BBFaces.UvMode.LEGACY, 0, 0, 8, 4);
        float[][] bb = BBFaces.uvs(BBFaces.UvMode.BLOCKBENCH, 0, 0, 8, 4);
        assertEquals(0f, legacy[0][0]);
        assertEquals(8f, bb[0][0]);
        assertEquals(legacy[1][0], bb[0][0]);
        assertEquals(4f, bb[2][1]);
        // Counted on the HELMET JSON: 1 flipped face (north, u running from 8 to 0) out of 5
        // counted faces.
        int[] flipped = BBFaces.flippedFaces(JsonParser.parseString(HELMET).getAsJsonObject());
        assertEquals(1, flipped[0]);
        assertEquals(5, flipped[1]);
        // AUTO gives blockbench for 1 of 5 flipped and legacy for 4 of 5, while an explicit mode
        // is returned as given.
        assertEquals(BBFaces.UvMode.BLOCKBENCH, BBFaces.resolve(BBFaces.UvMode.AUTO, flipped));
        assertEquals(BBFaces.UvMode.LEGACY, BBFaces.resolve(BBFaces.UvMode.AUTO, new int[]{4, 5}));
        assertEquals(BBFaces.UvMode.LEGACY, BBFaces.resolve(BBFaces.UvMode.LEGACY, flipped));
    }

    static class_4588 recorder(List<float[]> out) {
        // Only positions are kept, one float[3] per vertex; every other attribute call is ignored
        // and returns this, so chained vertex calls keep working.
        return new class_4588() {
            public class_4588 method_22912(float x, float y, float z) { out.add(new float[]{x, y, z}); return this; }
            public class_4588 method_1336(int r, int g, int b, int a) { return this; }
            public class_4588 method_22913(float u, float v) { return this; }
            public class_4588 method_60796(int u, int v) { return this; }
            public class_4588 method_22921(int u, int v) { return this; }
            public class_4588 method_22914(float x, float y, float z) { return this; }
        };
    }
}

/*
 * Checks that CosmeticV2Config creates its JSON file on load and keeps overrides by cosmetic id,
 * with an item-keyed view from overridesByItem. It also checks that every change is written back
 * to the file and that allowed answers from each slot's item list. Each test boots Game and
 * deletes the file first, so load starts either from the default it writes or from JSON the test
 * writes itself.
 */
package com.ralverix.townextend.cosmeticv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.Game;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CosmeticV2ConfigTest {

    private Path file() {
        // The file lives under Game.dir, so every test reads and writes the same path after boot.
        return Game.dir.resolve("config/townextend/cosmeticsv2.json");
    }

    @BeforeEach
    void startWithTheDefaultFile() throws Exception {
        Game.boot();
        Files.deleteIfExists(file());
    }

    /**
     * Looks the item up in the item registry by its namespaced id and wraps it in a stack.
     */
    private static class_1799 stack(String id) {
        return new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(id)));
    }

    @Test
    void addOverrideCreatesThenRepointsKeepingValues() throws Exception {
        CosmeticV2Config.load();
        assertTrue(Files.exists(file()));

        // A new id returns true and starts at the default transform. The offset call then fills
        // the first three transform values, as the later equality shows.
        assertTrue(CosmeticV2Config.addOverride("alas", "minecraft:paper", 1001, "wings"));
        assertEquals(CosmeticV2Transform.DEFAULT, CosmeticV2Config.overridesByItem().get("minecraft:paper"));
        assertTrue(CosmeticV2Config.setOverrideValues("alas", "offset", new float[]{0f, 0.5f, -0.25f}));

        // Repointing an existing id returns false, drops the old item key and carries the values
        // over. The null slot leaves wings in the file, while the null model data removes that
        // key.
        assertFalse(CosmeticV2Config.addOverride("alas", "minecraft:feather", null, null));
        assertFalse(CosmeticV2Config.overridesByItem().containsKey("minecraft:paper"));
        assertEquals(new CosmeticV2Transform(0f, 0.5f, -0.25f, 0f, 0f, 0f, 1f),
                CosmeticV2Config.overridesByItem().get("minecraft:feather"));

        JsonObject alas = JsonParser.parseString(Files.readString(file())).getAsJsonObject()
                .getAsJsonObject("overrides").getAsJsonObject("alas");
        assertEquals("minecraft:feather", alas.get("item").getAsString());
        assertEquals("wings", alas.get("slot").getAsString());
        assertFalse(alas.has("custom_model_data"));
    }

    @Test
    void setOverrideValuesOnlyForKnownIdsAndPersists() throws Exception {
        CosmeticV2Config.load();
        // Setting values is refused for an id that was never added.
        assertFalse(CosmeticV2Config.setOverrideValues("nada", "scale", new float[]{2f}));

        CosmeticV2Config.addOverride("mochila", "minecraft:paper", null, null);
        assertTrue(CosmeticV2Config.setOverrideValues("mochila", "scale", new float[]{2f}));
        // Rotation's middle value is the one that lands in rotY.
        assertTrue(CosmeticV2Config.setOverrideValues("mochila", "rotation", new float[]{0f, 90f, 0f}));

        // What is in memory is read again from the file.
        CosmeticV2Config.load();
        // Reloading rebuilds the map from the file, so reading scale 2 and rotY 90 here shows that
        // both calls were written out.
        CosmeticV2Transform t = CosmeticV2Config.overridesByItem().get("minecraft:paper");
        assertEquals(2f, t.scale());
        assertEquals(90f, t.rotY());
        assertEquals(2f, JsonParser.parseString(Files.readString(file())).getAsJsonObject()
                .getAsJsonObject("overrides").getAsJsonObject("mochila").get("scale").getAsFloat());
    }

    @Test
    void allowedFollowsTheSlotItemList() throws Exception {
        // The test writes its own JSON, so load reads only these two slot lists. Backpack has no
        // list and so allows nothing, and paper being allowed for wings does not make lead allowed
        // there.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), "{\"slots\": {\"wings\": {\"items\": [\"minecraft:paper\"]},"
                + " \"balloon\": {\"items\": [\"minecraft:lead\", \"minecraft:paper\"]}}}");
        CosmeticV2Config.load();

        assertTrue(CosmeticV2Config.allowed(CosmeticV2Slot.WINGS, stack("minecraft:paper")));
        assertTrue(CosmeticV2Config.allowed(CosmeticV2Slot.BALLOON, stack("minecraft:lead")));
        assertFalse(CosmeticV2Config.allowed(CosmeticV2Slot.WINGS, stack("minecraft:lead")));
        assertFalse(CosmeticV2Config.allowed(CosmeticV2Slot.BACKPACK, stack("minecraft:paper")));
        assertFalse(CosmeticV2Config.allowed(CosmeticV2Slot.WINGS, class_1799.field_8037));
    }
}

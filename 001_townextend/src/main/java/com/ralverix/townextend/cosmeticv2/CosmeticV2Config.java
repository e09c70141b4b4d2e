package com.ralverix.townextend.cosmeticv2;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lee config/townextend/cosmeticsv2.json.
 *
 * Formato:
 *
 *   {
 *     "slots": {
 *       "wings":    { "offset": [0, 0, 0], "rotation": [0, 0, 0], "scale": 1.0,
 *                     "items": ["minecraft:elytra"] },
 *       "backpack": { ... },
 *       "balloon":  { ... }
 *     },
 *     "overrides": {
 *       "alas_dragon": { "item": "minecraft:paper", "custom_model_data": 1001, "slot": "wings",
 *                        "offset": [0, 0.2, 0], "rotation": [0, 0, 0], "scale": 1.0 }
 *     }
 *   }
 *
 * offset en bloques (+y arriba), rotation en grados. Un slot solo acepta los ítems de su lista
 * "items". Un override cambia el transform de su ítem en cualquier slot; custom_model_data y slot
 * quedan en el archivo.
 */
public final class CosmeticV2Config {

    static final Logger LOGGER = LoggerFactory.getLogger("TownExtend/CosmeticsV2");

    private CosmeticV2Config() {
    }

    private static volatile Map<CosmeticV2Slot, CosmeticV2Transform> transforms = defaultTransforms();
    private static volatile Map<CosmeticV2Slot, List<String>> items = defaultItems();
    private static volatile Map<String, CosmeticV2Transform> overridesByItem = Map.of();

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("townextend").resolve("cosmeticsv2.json");
    }

    /**
     * Lee el archivo, y lo crea con los valores por defecto si no existe. Si está mal, avisa y
     * deja lo que había cargado antes.
     */
    public static synchronized void load() {
        try {
            JsonObject root = read();
            Map<CosmeticV2Slot, CosmeticV2Transform> newTransforms = new EnumMap<>(CosmeticV2Slot.class);
            Map<CosmeticV2Slot, List<String>> newItems = new EnumMap<>(CosmeticV2Slot.class);
            JsonObject slots = root.has("slots") ? root.getAsJsonObject("slots") : new JsonObject();
            for (CosmeticV2Slot slot : CosmeticV2Slot.values()) {
                // A slot missing from the file gets the default transform and accepts nothing.
                JsonObject node = slots.has(slot.key) ? slots.getAsJsonObject(slot.key) : new JsonObject();
                newTransforms.put(slot, transform(node));
                List<String> ids = new ArrayList<>();
                if (node.has("items")) {
                    for (JsonElement id : node.getAsJsonArray("items")) ids.add(id.getAsString());
                }
                newItems.put(slot, List.copyOf(ids));
            }

            Map<String, CosmeticV2Transform> newOverrides = new LinkedHashMap<>();
            JsonObject overrides = root.has("overrides") ? root.getAsJsonObject("overrides") : new JsonObject();
            for (String identifier : overrides.keySet()) {
                JsonObject node = overrides.getAsJsonObject(identifier);
                // An override without an item is skipped; the rest are still read.
                if (!node.has("item")) {
                    LOGGER.warn("[TownExtend] cosmeticsv2 override '{}': falta 'item', lo salto.", identifier);
                    continue;
                }
                // Two overrides for the same item: the later one in the file wins.
                newOverrides.put(node.get("item").getAsString(), transform(node));
            }

            transforms = Collections.unmodifiableMap(newTransforms);
            items = Collections.unmodifiableMap(newItems);
            overridesByItem = Collections.unmodifiableMap(newOverrides);
        } catch (Exception e) {
            LOGGER.warn("[TownExtend] cosmeticsv2.json ilegible ({}), sigo con lo que había.", e.getMessage());
        }
    }

    /** Transform por slot, para el paquete de config. */
    public static Map<CosmeticV2Slot, CosmeticV2Transform> transforms() {
        return transforms;
    }

    /** Ids de ítem permitidos por slot, para el paquete de config. */
    public static Map<CosmeticV2Slot, List<String>> items() {
        return items;
    }

    /** Transform de cada override, por id de ítem ("minecraft:paper"). */
    public static Map<String, CosmeticV2Transform> overridesByItem() {
        return overridesByItem;
    }

    /** True si el ítem de la stack está en la lista "items" del slot. */
    public static boolean allowed(CosmeticV2Slot slot, class_1799 stack) {
        if (stack.method_7960()) return false;
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        return items.getOrDefault(slot, List.of()).contains(id);
    }

    /**
     * Crea el override con valores default (true) o, si ya existe, lo vuelve a apuntar a este
     * ítem conservando offset/rotation/scale (false). El slot solo se cambia si se indica.
     */
    public static synchronized boolean addOverride(String identifier, String itemId, Integer customModelData,
                                                   String slotKey) throws Exception {
        JsonObject root = read();
        JsonObject overrides = objectIn(root, "overrides");
        boolean created = !overrides.has(identifier);
        JsonObject node = created ? new JsonObject() : overrides.getAsJsonObject(identifier);
        node.addProperty("item", itemId);
        // The custom model data always follows the new item, so a re-point without one drops it.
        if (customModelData != null) {
            node.addProperty("custom_model_data", customModelData);
        } else {
            node.remove("custom_model_data");
        }
        if (slotKey != null) node.addProperty("slot", slotKey);
        if (created) {
            writeTransform(node, CosmeticV2Transform.DEFAULT);
            overrides.add(identifier, node);
        }
        write(root);
        load();
        return created;
    }

    /**
     * Cambia offset o rotation (3 valores) o scale (1 valor) de un override y lo guarda. False si
     * no existe un override con ese identificador.
     */
    public static synchronized boolean setOverrideValues(String identifier, String key, float[] values) throws Exception {
        JsonObject root = read();
        JsonObject overrides = objectIn(root, "overrides");
        if (!overrides.has(identifier)) return false;
        JsonObject node = overrides.getAsJsonObject(identifier);
        switch (key) {
            case "offset", "rotation" -> node.add(key, array(values[0], values[1], values[2]));
            case "scale" -> node.addProperty("scale", values[0]);
            default -> throw new IllegalArgumentException("campo desconocido '" + key + "'");
        }
        write(root);
        load();
        return true;
    }

    // ---------- archivo ----------

    /** El objeto raíz del archivo; si no existe, escribe antes el de por defecto. */
    private static JsonObject read() throws Exception {
        Path path = file();
        if (!Files.exists(path)) {
            write(defaults());
            LOGGER.info("[TownExtend] Creado {} con los valores por defecto.", path);
        }
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    private static void write(JsonObject root) throws Exception {
        Path path = file();
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    private static JsonObject defaults() {
        JsonObject slots = new JsonObject();
        for (CosmeticV2Slot slot : CosmeticV2Slot.values()) {
            JsonObject node = new JsonObject();
            writeTransform(node, CosmeticV2Transform.DEFAULT);
            JsonArray ids = new JsonArray();
            defaultItems().get(slot).forEach(ids::add);
            node.add("items", ids);
            slots.add(slot.key, node);
        }
        JsonObject root = new JsonObject();
        root.add("slots", slots);
        root.add("overrides", new JsonObject());
        return root;
    }

    private static Map<CosmeticV2Slot, CosmeticV2Transform> defaultTransforms() {
        Map<CosmeticV2Slot, CosmeticV2Transform> map = new EnumMap<>(CosmeticV2Slot.class);
        for (CosmeticV2Slot slot : CosmeticV2Slot.values()) map.put(slot, CosmeticV2Transform.DEFAULT);
        return Collections.unmodifiableMap(map);
    }

    private static Map<CosmeticV2Slot, List<String>> defaultItems() {
        Map<CosmeticV2Slot, List<String>> map = new EnumMap<>(CosmeticV2Slot.class);
        map.put(CosmeticV2Slot.WINGS, List.of("minecraft:elytra"));
        map.put(CosmeticV2Slot.BACKPACK, List.of("minecraft:bundle"));
        map.put(CosmeticV2Slot.BALLOON, List.of("minecraft:lead"));
        return Collections.unmodifiableMap(map);
    }

    private static JsonObject objectIn(JsonObject root, String key) {
        if (!root.has(key)) root.add(key, new JsonObject());
        return root.getAsJsonObject(key);
    }

    /** offset y rotation con 3 números, scale con 1; lo que falte queda en el valor default. */
    private static CosmeticV2Transform transform(JsonObject node) {
        float[] offset = triple(node, "offset");
        float[] rotation = triple(node, "rotation");
        float scale = node.has("scale") ? node.get("scale").getAsFloat() : CosmeticV2Transform.DEFAULT.scale();
        return new CosmeticV2Transform(offset[0], offset[1], offset[2], rotation[0], rotation[1], rotation[2], scale);
    }

    private static float[] triple(JsonObject node, String key) {
        float[] out = new float[3];
        if (node.has(key)) {
            JsonArray arr = node.getAsJsonArray(key);
            for (int i = 0; i < 3 && i < arr.size(); i++) out[i] = arr.get(i).getAsFloat();
        }
        return out;
    }

    private static void writeTransform(JsonObject node, CosmeticV2Transform t) {
        node.add("offset", array(t.x(), t.y(), t.z()));
        node.add("rotation", array(t.rotX(), t.rotY(), t.rotZ()));
        node.addProperty("scale", t.scale());
    }

    private static JsonArray array(float a, float b, float c) {
        JsonArray arr = new JsonArray();
        arr.add(a);
        arr.add(b);
        arr.add(c);
        return arr;
    }
}

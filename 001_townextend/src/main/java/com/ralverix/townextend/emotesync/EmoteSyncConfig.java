/*
 * Loads the emotes-sync JSON from the Fabric config directory into static state, which the rest of
 * the feature reads through the getters. load() writes the example file when none exists, reads
 * the global options, then turns each object under "entries" into an EmoteSyncEntry through
 * parseEntry, which uses intList for the hand lists and slot for armor slot names. An entry that
 * fails validation or throws is logged and skipped without stopping the load. The remaining
 * entries are sorted by descending priority and published as one immutable list. Because
 * parseEntry raises repeat to minRepeatSeconds, the global values must be read before any entry is
 * parsed.
 */
package com.ralverix.townextend.emotesync;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1304;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lee config/townextend/emotes-sync.json.
 *
 * Formato:
 *
 *   {
 *     "enabled": true,
 *     "check_every_ticks": 4,
 *     "min_repeat_seconds": 1.0,
 *
 *     "entries": {
 *       "casco_y_pechera": {
 *         "custom_model_data": [9400, 9401],
 *         "match": "all",
 *         "slots": ["head", "chest"],
 *         "action": "walk_on_ground",
 *         "animation": "walk",
 *         "repeat": 5
 *       },
 *       "katana_en_mano": {
 *         "main_hand": [5001, 5002],
 *         "action": "run_on_ground",
 *         "animation": "run_katana",
 *         "repeat": 5,
 *         "priority": 5
 *       },
 *       "bruma_al_saltar": {
 *         "custom_model_data": [9400],
 *         "action": "jump",
 *         "animation": "flip"
 *       },
 *       "banderas_al_volar": {
 *         "any_hand": [9800],
 *         "action": "fly",
 *         "animation": "cheer",
 *         "repeat": 10,
 *         "duration": 9,
 *         "stop_on_exit": true
 *       }
 *     }
 *   }
 */
public final class EmoteSyncConfig {

    public static final Logger LOGGER = LoggerFactory.getLogger("TownExtend/EmotesSync");

    private EmoteSyncConfig() {
    }

    /**
     * These defaults apply until load() runs. A failing load empties entries but leaves each
     * global value as it was last assigned.
     */
    private static boolean enabled = true;
    private static int checkEveryTicks = 4;
    private static float minRepeatSeconds = 1.0f;
    private static boolean debug = false;
    /**
     * Always an immutable list, from List.of or List.copyOf, and replaced as a whole rather than
     * edited.
     */
    private static List<EmoteSyncEntry> entries = List.of();
    /**
     * Written verbatim on first load. Three of its five entries are enabled, because the katana
     * and helmet-only rules set enabled to false, so a fresh install makes load() return 3.
     */
    private static final String EXAMPLE = "{\n  \"_comentario\": [\n    \"emotes-sync: lanza animaciones segun lo que lleva puesto el jugador\",\n    \"y lo que esta haciendo.\",\n    \"\",\n    \"La animacion es una de las de config/townextend/emotes/ (el mismo\",\n    \"nombre que usarias en /emote <animacion>).\",\n    \"\",\n    \"action puede ser:\",\n    \"   idle_on_ground     quieto de pie en el suelo\",\n    \"   walk_on_ground     caminando en el suelo (no volando)\",\n    \"   run_on_ground      esprintando en el suelo\",\n    \"   crouch_on_ground   agachado en el suelo\",\n    \"   jump               al saltar (suena una vez por salto)\",\n    \"   fall               cayendo\",\n    \"   swim               nadando\",\n    \"   fly                volando (creativo o elytra)\",\n    \"\",\n    \"repeat: segundos entre repeticiones mientras siga en ese estado.\",\n    \"        0 = suena una vez al entrar en el estado y no se repite.\",\n    \"\",\n    \"custom_model_data: los que tiene que llevar EQUIPADOS. Con\",\n    \"        match:'all' (por defecto) tienen que estar todos;\",\n    \"        con match:'any' basta con uno. Lista vacia = da igual\",\n    \"        lo que lleve puesto.\",\n    \"\",\n    \"main_hand / off_hand: el item de ESA mano tiene que tener uno\",\n    \"        de esos custom model data (ademas de la armadura).\",\n    \"any_hand: igual, pero vale en cualquiera de las dos manos.\",\n    \"        Sin poner = da igual lo que tenga en la mano.\",\n    \"\",\n    \"Si dos reglas encajan a la vez gana la de priority mas alto.\"\n  ],\n\n  \"enabled\": true,\n  \"check_every_ticks\": 4,\n  \"min_repeat_seconds\": 1.0,\n  \"debug\": false,\n\n  \"entries\": {\n\n    \"walk_genji\": {\n      \"custom_model_data\": [9400, 9401, 9402, 9403],\n      \"match\": \"all\",\n      \"slots\": [\"head\", \"chest\", \"legs\", \"feet\"],\n      \"action\": \"walk_on_ground\",\n      \"animation\": \"walk\",\n      \"repeat\": 5,\n      \"priority\": 0\n    },\n\n    \"run_genji\": {\n      \"custom_model_data\": [9400, 9401, 9402, 9403],\n      \"action\": \"run_on_ground\",\n      \"animation\": \"run\",\n      \"repeat\": 5,\n      \"priority\": 10\n    },\n\n    \"jump_genji\": {\n      \"custom_model_data\": [9400, 9401, 9402, 9403],\n      \"action\": \"jump\",\n      \"animation\": \"flip\",\n      \"repeat\": 0,\n      \"priority\": 20\n    },\n\n    \"walk_genji_con_katana\": {\n      \"enabled\": false,\n      \"custom_model_data\": [9400, 9401, 9402, 9403],\n      \"slots\": [\"head\", \"chest\", \"legs\", \"feet\"],\n      \"main_hand\": [5001, 5002],\n      \"action\": \"walk_on_ground\",\n      \"animation\": \"walk_katana\",\n      \"repeat\": 5,\n      \"priority\": 5\n    },\n\n    \"solo_casco_genji\": {\n      \"enabled\": false,\n      \"custom_model_data\": [9400],\n      \"slots\": [\"head\"],\n      \"action\": \"idle_on_ground\",\n      \"animation\": \"idle\",\n      \"repeat\": 6,\n      \"duration\": 6,\n      \"stop_on_exit\": true\n    }\n  }\n}\n";

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Never below 1 after a load, because load() clamps it, so callers can divide by it or use it
     * as a modulus without getting zero.
     */
    public static int checkEveryTicks() {
        return checkEveryTicks;
    }

    public static boolean debug() {
        return debug;
    }

    /**
     * En el orden en que se revisan, priority mayor primero.
     */
    public static List<EmoteSyncEntry> entries() {
        // Returns the same instance until the next load(). Disabled entries are included, so
        // callers must check each entry's enabled().
        return entries;
    }

    public static Path file() {
        // Resolved again on every call as <config dir>/townextend/emotes-sync.json; nothing is
        // cached.
        return FabricLoader.getInstance().getConfigDir().resolve("townextend").resolve("emotes-sync.json");
    }

    /**
     * Lee el archivo. Si no existe lo crea con un ejemplo para que sea evidente
     * como va. Si esta mal, avisa y deja el sistema apagado; no tira del server.
     */
    public static synchronized int load() {
        // Clearing first means no rules from the previous load stay visible while the file is
        // read, or if anything below throws.
        entries = List.of();
        Path path = file();

        try {
            if (!Files.exists(path)) {
                // Creates the townextend folder if needed; it does nothing when the folder already
                // exists.
                Files.createDirectories(path.getParent());
                Files.writeString(path, example());
                LOGGER.info("[TownExtend] Creado {} con un ejemplo dentro.", path);
            }

            // A syntax error, or a root that is not an object (for example a top-level array),
            // throws here and lands in the outer catch.
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();

            // A missing key means true. Only an explicit false turns the system off.
            enabled = !root.has("enabled") || root.get("enabled").getAsBoolean();
            // Missing gives 4. Zero or negative values such as -3 become 1.
            checkEveryTicks = Math.max(1, root.has("check_every_ticks") ? root.get("check_every_ticks").getAsInt() : 4);
            // Floor of 0.25 s, so a configured 0.1 becomes 0.25, and missing gives 1.0.
            minRepeatSeconds = Math.max(0.25f, root.has("min_repeat_seconds") ? root.get("min_repeat_seconds").getAsFloat() : 1.0f);
            debug = root.has("debug") && root.get("debug").getAsBoolean();

            List<EmoteSyncEntry> parsed = new ArrayList<>();
            // A missing "entries", or one that is not an object (such as an array), is treated as
            // empty, and load() returns 0 without a warning.
            JsonObject list = root.has("entries") && root.get("entries").isJsonObject()
                    ? root.getAsJsonObject("entries")
                    : new JsonObject();

            // Gson keeps keys in file order, and that order survives for entries of equal priority
            // after the sort.
            for (String id : list.keySet()) {
                // A scalar value such as "x": 5 cannot describe a rule, so it is skipped.
                if (!list.get(id).isJsonObject()) {
                    LOGGER.warn("[TownExtend] emotes-sync: '{}' no es un objeto, la salto.", id);
                    continue;
                }

                EmoteSyncEntry entry;
                // parseEntry throws when a field has the wrong JSON type, for example getAsString
                // on an array. Catching that per entry keeps one bad rule from discarding the
                // others.
                try {
                    entry = parseEntry(id, list.getAsJsonObject(id));
                } catch (RuntimeException e) {
                    LOGGER.warn("[TownExtend] emotes-sync '{}': ilegible ({}), la salto.", id, e.getMessage());
                    continue;
                }
                // null means parseEntry rejected the entry (unknown action or no animation) and
                // has already logged why.
                if (entry != null) parsed.add(entry);
            }

            // Primero lo que tiene prioridad: es el que gana si dos aplican a la vez.
            parsed.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
            // List.sort is stable, so equal priorities keep file order. The example sorts to
            // jump_genji (20), run_genji (10), walk_genji_con_katana (5), walk_genji (0),
            // solo_casco_genji (0).
            entries = List.copyOf(parsed);
            // Only enabled entries are counted, although disabled ones stay in the list.
            return (int) entries.stream().filter(EmoteSyncEntry::enabled).count();
        } catch (Exception e) {
            // Covers I/O and parse failures. The system is off only in that entries is empty and 0
            // is returned.
            LOGGER.warn("[TownExtend] emotes-sync.json ilegible ({}), el sistema queda apagado.", e.getMessage());
            entries = List.of();
            return 0;
        }
    }

    /**
     * Returns null for a rule it rejects and throws a RuntimeException for wrongly typed JSON;
     * load() handles both.
     */
    private static EmoteSyncEntry parseEntry(String id, JsonObject node) {
        // ACCION
        String actionRaw = node.has("action") ? node.get("action").getAsString() : null;
        // byId trims, lowercases and accepts aliases, so " Correr " gives RUN_ON_GROUND. A missing
        // action passes null and comes back null.
        EmoteSyncAction action = EmoteSyncAction.byId(actionRaw);
        if (action == null) {
            LOGGER.warn("[TownExtend] emotes-sync '{}': action '{}' no existe. Validas: {}",
                    id, actionRaw, EmoteSyncAction.allIds());
            return null;
        }

        // ANIMACION a reproducir (nombre de un emote de config/townextend/emotes/)
        String animation = node.has("animation") ? node.get("animation").getAsString().trim() : "";
        // The name is trimmed, so a blank string counts as missing.
        if (animation.isEmpty()) {
            LOGGER.warn("[TownExtend] emotes-sync '{}': falta 'animation'.", id);
            return null;
        }

        // CONDICION: custom_model_data requeridos
        List<Integer> cmds = new ArrayList<>();
        // The camelCase key is read only when the snake_case key is absent.
        JsonElement cmdNode = node.has("custom_model_data")
                ? node.get("custom_model_data")
                : node.get("customModelData");

        if (cmdNode != null && !cmdNode.isJsonNull()) {
            if (cmdNode.isJsonArray()) {
                for (JsonElement item : cmdNode.getAsJsonArray()) {
                    try {
                        // Bad items are dropped one by one, so [9400, true, 9401] keeps [9400,
                        // 9401].
                        cmds.add(item.getAsInt());
                    } catch (Exception ignored) {
                        LOGGER.warn("[TownExtend] emotes-sync '{}': '{}' no es un numero.", id, item);
                    }
                }
            } else {
                try {
                    // A bare number is accepted as a one-element list, so 9400 becomes [9400].
                    cmds.add(cmdNode.getAsInt());
                } catch (Exception ignored) {
                    LOGGER.warn("[TownExtend] emotes-sync '{}': custom_model_data invalido.", id);
                }
            }
        }

        // Only "any", in any case and with spaces trimmed, selects match-any. Missing, "all" or
        // any other word means all.
        boolean matchAll = !node.has("match") || !"any".equalsIgnoreCase(node.get("match").getAsString().trim());

        // SLOTS de armadura
        Set<class_1304> slots = new LinkedHashSet<>();
        // A "slots" value that is not an array is ignored without a warning. Duplicate names
        // collapse because the set keeps only the first occurrence.
        if (node.has("slots") && node.get("slots").isJsonArray()) {
            for (JsonElement item : node.getAsJsonArray("slots")) {
                // A non-string item such as an object makes getAsString throw, and load() then
                // skips the whole entry.
                class_1304 slot = slot(item.getAsString());
                if (slot != null) slots.add(slot);
                else LOGGER.warn("[TownExtend] emotes-sync '{}': slot '{}' desconocido.", id, item);
            }
        }

        // MANOS
        List<Integer> mainHand = intList(id, node, "main_hand", "mainhand", "mano_principal");
        // Each call tries its keys in order and uses the first present, non-null one, so
        // "main_hand" wins over "mainhand".
        List<Integer> offHand = intList(id, node, "off_hand", "offhand", "mano_secundaria");
        List<Integer> anyHand = intList(id, node, "any_hand", "cualquier_mano", "en_mano");

        //TIEMPOS
        float repeat = node.has("repeat") ? node.get("repeat").getAsFloat() : 0.0f;

        // Un repeat muy corto manda la animacion entera por red cada pocos ticks.
        if (repeat > 0.0f && repeat < minRepeatSeconds) {
            // Only positive values are raised: with the default minimum, 0.5 becomes 1.0, while 0
            // (play once) and negative values pass unchanged.
            LOGGER.warn("[TownExtend] emotes-sync '{}': repeat {}s es muy bajo, lo subo a {}s (cada repeticion manda la animacion entera por red).",
                    id, repeat, minRepeatSeconds);
            repeat = minRepeatSeconds;
        }

        // Negative durations become 0, the same value used when the key is missing.
        float duration = node.has("duration") ? Math.max(0.0f, node.get("duration").getAsFloat()) : 0.0f;
        int priority = node.has("priority") ? node.get("priority").getAsInt() : 0;
        boolean enabledEntry = !node.has("enabled") || node.get("enabled").getAsBoolean();
        // Defaults to true when absent, unlike debug, which defaults to false.
        boolean stopOnExit = !node.has("stop_on_exit") || node.get("stop_on_exit").getAsBoolean();

        // cmds and slots are copied into immutable collections; the hand lists already come back
        // immutable from intList. The animation name is lowercased, so "Walk" and "walk" are
        // stored the same way.
        return new EmoteSyncEntry(
                id,
                enabledEntry,
                List.copyOf(cmds),
                matchAll,
                Set.copyOf(slots),
                mainHand,
                offHand,
                anyHand,
                action,
                animation.toLowerCase(Locale.ROOT),
                repeat,
                duration,
                priority,
                stopOnExit
        );
    }

    /**
     * Accepts a number, an array, or an object that wraps custom_model_data. For example
     * "main_hand": {"custom_model_data": [5001]} gives [5001]. If no key is present, the result is
     * an empty list.
     */
    private static List<Integer> intList(String id, JsonObject node, String... keys) {
        for (String key : keys) {
            // A key that is explicitly null falls through to the next alias.
            if (!node.has(key) || node.get(key).isJsonNull()) continue;

            JsonElement value = node.get(key);
            if (value.isJsonObject()) {
                JsonObject inner = value.getAsJsonObject();
                value = inner.has("custom_model_data") ? inner.get("custom_model_data") : inner.get("customModelData");
                if (value == null || value.isJsonNull()) {
                    LOGGER.warn("[TownExtend] emotes-sync '{}': '{}' no trae custom_model_data.", id, key);
                    // Returns at once without trying later aliases, so the result matches a hand
                    // that was never set.
                    return List.of();
                }
            }

            List<Integer> out = new ArrayList<>();
            if (value.isJsonArray()) {
                for (JsonElement item : value.getAsJsonArray()) {
                    try {
                        out.add(item.getAsInt());
                    } catch (Exception ignored) {
                        LOGGER.warn("[TownExtend] emotes-sync '{}': en '{}', '{}' no es un numero.", id, key, item);
                    }
                }
            } else {
                try {
                    out.add(value.getAsInt());
                } catch (Exception ignored) {
                    LOGGER.warn("[TownExtend] emotes-sync '{}': '{}' invalido.", id, key);
                }
            }

            // If every item was invalid this is empty, the same result as leaving the key out.
            return List.copyOf(out);
        }

        return List.of();
    }

    private static class_1304 slot(String raw) {
        // English and Spanish aliases are matched case-insensitively after trimming. Hand names
        // are accepted too, and an unknown name gives null, which the caller logs.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "head", "helmet", "casco", "cabeza" -> class_1304.field_6169;
            case "chest", "chestplate", "pechera", "pecho" -> class_1304.field_6174;
            case "legs", "leggings", "pantalones", "piernas" -> class_1304.field_6172;
            case "feet", "boots", "botas", "pies" -> class_1304.field_6166;
            case "mainhand", "hand", "mano" -> class_1304.field_6173;
            case "offhand", "second", "secundaria" -> class_1304.field_6171;
            default -> null;
        };
    }

    /**
     * The same text load() writes when the file is missing.
     */
    public static String example() {
        return EXAMPLE;
    }

    /**
     * Serializes with Gson pretty printing, using indented, multi-line output.
     */
    static String pretty(JsonObject root) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    /**
     * Builds a JSON array in argument order, so array(9400, 9401) gives [9400, 9401].
     */
    static JsonArray array(int... values) {
        JsonArray a = new JsonArray();
        for (int v : values) a.add(v);
        return a;
    }
}

package com.ralverix.townextend.emote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Ajustes de los arreglos que EmoteRegistry aplica a cada animación.
 *
 * <p>Los globales salen de {@code emotes/ajustes.json}; cada animación puede
 * pisar los que quiera en {@code emotes/ajustes/<nombre>.json} (ver
 * {@link #forAnimation}). Llaves (todas opcionales):
 * <pre>
 * {
 *   "blockbench_exacto": true,          // fuerza (true) o quita (false) el modo EXACTO; sin poner = según marcador
 *   "orden_rotacion_mc": true,          // pasar las rotaciones al orden de este juego (modo legado)
 *   "max_torsion_miembros": 25,         // tope de torsión de brazos/piernas en grados; negativo = solo medir
 *   "ajuste_miembros": {"right_arm": [0, 0, 10]},   // grados sumados a la rotación de ese hueso
 *   "huesos_a_vanilla": ["head"],       // huesos que mueve Minecraft, no el emote
 *   "soltar_huesos_quietos": true,      // soltar también las partes que el emote no mueve
 *   "items_en_mano": {"derecha": "ocultar", "izquierda": "normal"}
 * }
 * </pre>
 *
 * @param blockbenchExact   {@code blockbench_exacto}; {@code null} = decide el marcador del archivo
 * @param fixRotationOrder  {@code orden_rotacion_mc}
 * @param maxLimbTwist      {@code max_torsion_miembros}; negativo = solo se mide
 * @param limbAdjust        {@code ajuste_miembros}: hueso -> grados x/y/z
 * @param vanillaBones      {@code huesos_a_vanilla}, en minúsculas
 * @param releaseStillBones {@code soltar_huesos_quietos}
 * @param hands             {@code items_en_mano}, o {@code null} si no se puso
 */
public record EmoteFixConfig(
        @Nullable Boolean blockbenchExact,
        boolean fixRotationOrder,
        float maxLimbTwist,
        Map<String, float[]> limbAdjust,
        List<String> vanillaBones,
        boolean releaseStillBones,
        @Nullable Hands hands) {

    /**
     * Qué hace cada mano con su item mientras dura el emote:
     * {@code "normal"} (como siempre) u {@code "ocultar"} (no se dibuja).
     */
    public record Hands(String right, String left) {
        public String describe() {
            return "derecha: " + right + ", izquierda: " + left;
        }
    }

    /** Sin archivo de ajustes: orden_rotacion_mc activo, torsión solo medida, nada más. */
    public static final EmoteFixConfig DEFAULT =
            new EmoteFixConfig(null, true, -1.0F, Map.of(), List.of(), false, null);

    /** Carpeta con un {@code <nombre>.json} por animación. */
    public static Path settingsDir() {
        return EmoteRegistry.emoteDir().resolve("ajustes");
    }

    /** Archivo de los ajustes globales. */
    private static Path globalFile() {
        return EmoteRegistry.emoteDir().resolve("ajustes.json");
    }

    /** Ajustes globales ({@code emotes/ajustes.json}); sin archivo o ilegible, {@link #DEFAULT}. */
    public static EmoteFixConfig load() {
        return read(globalFile(), DEFAULT);
    }

    /**
     * Ajustes de una animación: su {@code ajustes/<nombre>.json} (nombre en
     * minúsculas, lo raro pasa a "_") encima de {@code global}.
     */
    public static EmoteFixConfig forAnimation(String name, EmoteFixConfig global) {
        String file = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_") + ".json";
        return read(settingsDir().resolve(file), global);
    }

    /** ¿Se reproduce EXACTA? Lo que diga blockbench_exacto; si no está, el marcador. */
    public boolean exactFor(boolean hasMarker) {
        return blockbenchExact != null ? blockbenchExact : hasMarker;
    }

    private static EmoteFixConfig read(Path path, EmoteFixConfig base) {
        if (!Files.exists(path)) return base;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            return merge(json, base);
        } catch (Exception e) {
            EmoteRegistry.LOGGER.warn("[TownExtend] Ajustes ilegibles {}: {}", path.getFileName(), e.getMessage());
            return base;
        }
    }

    /** Las llaves presentes en {@code json} pisan a las de {@code base}. */
    private static EmoteFixConfig merge(JsonObject json, EmoteFixConfig base) {
        Boolean exact = base.blockbenchExact();
        if (json.has("blockbench_exacto")) exact = json.get("blockbench_exacto").getAsBoolean();

        boolean order = json.has("orden_rotacion_mc")
                ? json.get("orden_rotacion_mc").getAsBoolean() : base.fixRotationOrder();
        float twist = json.has("max_torsion_miembros")
                ? json.get("max_torsion_miembros").getAsFloat() : base.maxLimbTwist();

        Map<String, float[]> adjust = base.limbAdjust();
        if (json.has("ajuste_miembros")) {
            adjust = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("ajuste_miembros").entrySet()) {
                JsonArray v = e.getValue().getAsJsonArray();
                adjust.put(e.getKey().toLowerCase(Locale.ROOT),
                        new float[] {v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat()});
            }
        }

        List<String> vanilla = base.vanillaBones();
        if (json.has("huesos_a_vanilla")) {
            vanilla = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("huesos_a_vanilla")) {
                vanilla.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
            }
        }

        boolean still = json.has("soltar_huesos_quietos")
                ? json.get("soltar_huesos_quietos").getAsBoolean() : base.releaseStillBones();

        Hands hands = base.hands();
        if (json.has("items_en_mano")) {
            JsonObject h = json.getAsJsonObject("items_en_mano");
            hands = new Hands(handMode(h, "derecha"), handMode(h, "izquierda"));
        }
        return new EmoteFixConfig(exact, order, twist, adjust, vanilla, still, hands);
    }

    private static String handMode(JsonObject hands, String key) {
        return hands.has(key) ? hands.get(key).getAsString().trim().toLowerCase(Locale.ROOT) : "normal";
    }
}

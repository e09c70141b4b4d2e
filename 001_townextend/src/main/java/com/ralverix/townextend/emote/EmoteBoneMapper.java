package com.ralverix.townextend.emote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decide qué grupo de un .bbmodel es cada parte del jugador.
 *
 * <p>Primero lo que escribió el usuario en {@code huesos/<archivo>.json}; lo
 * que falte se busca por el nombre del grupo (sin mayúsculas ni signos:
 * "RightArm", "right arm", "brazo_derecho"...).
 */
public final class EmoteBoneMapper {

    /** Las partes del jugador, en el orden de la plantilla de huesos. */
    public static final List<String> SLOTS = List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    /** Sin mapa (los .animation.json van por nombre). */
    public static final Mapping NONE = new Mapping(Map.of(), Map.of(), List.of(), Map.of());

    /** Nombres reconocidos por parte, ya sin mayúsculas ni signos. */
    private static final Map<String, Set<String>> ALIASES = Map.of(
            "head", Set.of("head", "cabeza", "bipedhead"),
            "body", Set.of("body", "torso", "cuerpo", "chest", "pecho", "bipedbody"),
            "right_arm", Set.of("rightarm", "armright", "armr", "rarm", "brazoderecho", "bipedrightarm"),
            "left_arm", Set.of("leftarm", "armleft", "arml", "larm", "brazoizquierdo", "bipedleftarm"),
            "right_leg", Set.of("rightleg", "legright", "legr", "rleg", "piernaderecha", "bipedrightleg"),
            "left_leg", Set.of("leftleg", "legleft", "legl", "lleg", "piernaizquierda", "bipedleftleg"));

    /**
     * @param chosen  parte -> grupo elegido
     * @param how     parte -> cómo se eligió ("a mano" / "por nombre")
     * @param missing partes sin grupo
     * @param rename  grupo -> parte, para {@link EmoteAnimation#parseBbmodel}
     */
    public record Mapping(Map<String, String> chosen, Map<String, String> how,
                          List<String> missing, Map<String, String> rename) {}

    private EmoteBoneMapper() {}

    /** Grupos marcadores del archivo: {@code exact} y {@code camera} (no son huesos del jugador). */
    public static boolean isMarker(String bone) {
        return bone.equals("exact") || bone.equals("camera");
    }

    /**
     * Empareja las partes del jugador con los grupos del .bbmodel.
     *
     * @param manual parte -> nombre de grupo, de {@code huesos/<archivo>.json}
     */
    public static Mapping resolve(JsonObject root, Map<String, String> manual) {
        Set<String> groups = new LinkedHashSet<>();
        if (root.has("groups")) {
            for (JsonElement el : root.getAsJsonArray("groups")) {
                JsonObject g = el.getAsJsonObject();
                if (g.has("name")) groups.add(g.get("name").getAsString());
            }
        }
        if (root.has("outliner")) {
            collect(root.getAsJsonArray("outliner"), groups);
        }

        Map<String, String> chosen = new LinkedHashMap<>();
        Map<String, String> how = new LinkedHashMap<>();
        for (String slot : SLOTS) {
            String wanted = manual.get(slot);
            if (wanted == null) continue;
            String group = groups.stream().filter(g -> g.equalsIgnoreCase(wanted)).findFirst().orElse(null);
            if (group == null) {
                EmoteRegistry.LOGGER.warn("[TownExtend] huesos: el grupo '{}' que pusiste para {} no está en el bbmodel",
                        wanted, slot);
                continue;
            }
            chosen.put(slot, group);
            how.put(slot, "a mano");
        }
        for (String slot : SLOTS) {
            if (chosen.containsKey(slot)) continue;
            for (String group : groups) {
                String flat = group.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if (ALIASES.get(slot).contains(flat) && !chosen.containsValue(group)) {
                    chosen.put(slot, group);
                    how.put(slot, "por nombre");
                    break;
                }
            }
        }

        List<String> missing = new ArrayList<>();
        Map<String, String> rename = new LinkedHashMap<>();
        for (String slot : SLOTS) {
            String group = chosen.get(slot);
            if (group == null) {
                missing.add(slot);
            } else {
                rename.put(group, slot);
            }
        }
        return new Mapping(chosen, how, missing, rename);
    }

    /** Nombres de los grupos del árbol "outliner" (los hijos en texto son cubos). */
    private static void collect(JsonArray nodes, Set<String> out) {
        for (JsonElement el : nodes) {
            if (!el.isJsonObject()) continue;
            JsonObject node = el.getAsJsonObject();
            if (node.has("name")) out.add(node.get("name").getAsString());
            if (node.has("children")) collect(node.getAsJsonArray("children"), out);
        }
    }
}

/*
 * Keeps each player's chosen moves per species in one JSON map that is read lazily and rewritten
 * whole on every change. get, set and clear all call load first, so the file is parsed at most
 * once per run. set and a successful clear then call save. Lists are copied on the way in and out,
 * so callers never hold the stored lists themselves.
 */
package com.ralverix.townextend.client.xmasbattle.battle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persistent loadout per player, stored in
 *  {@code config/xmasbattle/loadouts.json} as {uuid: {species: [moves]}}. */
@Environment(EnvType.CLIENT)
public final class Loadouts {
    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The full generic type lets Gson build the nested maps of string lists instead of untyped
     * objects.
     */
    private static final Type TYPE = new TypeToken<Map<String, Map<String, List<String>>>>() {}.getType();

    private static Map<String, Map<String, List<String>>> data = new HashMap<>();
    private static boolean loaded;

    private Loadouts() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("xmasbattle").resolve("loadouts.json");
    }

    private static void load() {
        if (loaded) return;
        // The flag is set before reading, so a missing or broken file is not retried. data stays
        // empty, and the next save replaces the file with whatever is then held.
        loaded = true;
        try {
            Path path = file();
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    Map<String, Map<String, List<String>>> parsed = GSON.fromJson(reader, TYPE);
                    // A file containing just JSON null parses to null; the existing empty map is
                    // kept in that case.
                    if (parsed != null) data = parsed;
                }
            }
        } catch (Throwable t) {
            LOG.warn("[CustomCobbleBattle] couldn't read loadouts.json", t);
        }
    }

    private static void save() {
        try {
            Path path = file();
            // Creates the xmasbattle config folder if needed; the whole map is then written,
            // replacing the old file.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(data, TYPE, writer);
            }
        } catch (Throwable t) {
            LOG.warn("[CustomCobbleBattle] couldn't save loadouts.json", t);
        }
    }

    /** Moves chosen for a player's species, or null. */
    @Nullable
    public static List<String> get(UUID p, String species) {
        load();
        Map<String, List<String>> m = data.get(p.toString());
        if (m == null) return null;
        List<String> v = m.get(species);
        return v == null ? null : new ArrayList<>(v);
    }

    public static void set(UUID p, String species, List<String> moves) {
        load();
        // Players are keyed by UUID string; a species that already has moves has them replaced.
        data.computeIfAbsent(p.toString(), k -> new HashMap<>()).put(species, new ArrayList<>(moves));
        save();
    }

    /** Deletes the species moveset. */
    public static void clear(UUID p, String species) {
        load();
        Map<String, List<String>> m = data.get(p.toString());
        // Writes to disk only when an entry was actually removed.
        if (m != null && m.remove(species) != null) save();
    }
}

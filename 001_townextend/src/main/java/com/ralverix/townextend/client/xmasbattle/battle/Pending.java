/*
 * Remembers per player what to restore after a battle: gamemode, dimension, position, facing and
 * an optional temporary mon id. The map lives on disk as JSON and is loaded on the first call to
 * data(). put, take and remove write the whole map back after each change. take removes an entry
 * as it returns it, so an entry is handed out only once, and isTempMob scans every entry for a
 * matching mon.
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/** Players' state to restore after a battle, persisted to
 *  {@code config/xmasbattle/pending.json} by player UUID. */
@Environment(EnvType.CLIENT)
final class Pending {

    @Environment(EnvType.CLIENT)
    static final class Entry {
        int gamemode;
        String dim;
        double x, y, z;
        float yaw, pitch;
        /** UUID of the temporary mon, or null. */
        String tempMob;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type TYPE = new TypeToken<Map<String, Entry>>() {}.getType();
    /**
     * Stays null until the first data() call loads it.
     */
    private static Map<String, Entry> data;

    private Pending() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("xmasbattle").resolve("pending.json");
    }

    private static Map<String, Entry> data() {
        if (data == null) {
            // Assigned before reading, so an unreadable or absent file leaves an empty map, and
            // the next save overwrites the file with it.
            data = new HashMap<>();
            try {
                Path path = file();
                if (Files.exists(path)) {
                    try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                        Map<String, Entry> p = GSON.fromJson(r, TYPE);
                        // A file holding just null parses to null; the empty map is kept then.
                        if (p != null) data = p;
                    }
                }
            } catch (Throwable ignored) {
                // Unreadable file: start empty.
            }
        }
        return data;
    }

    private static void save() {
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // Goes through data() so the map is never null when written.
                GSON.toJson(data(), TYPE, w);
            }
        } catch (Throwable ignored) {}
    }

    static void put(UUID player, Entry e) {
        data().put(player.toString(), e);
        save();
    }

    @Nullable
    static Entry take(UUID player) {
        Entry e = data().remove(player.toString());
        // Saves only when an entry was present, so a second take for the same player writes
        // nothing and returns null.
        if (e != null) save();
        return e;
    }

    static void remove(UUID player) {
        if (data().remove(player.toString()) != null) save();
    }

    /** Whether that mon is the temporary mon of some pending entry. */
    static boolean isTempMob(UUID mob) {
        String id = mob.toString();
        // Linear scan of all entries; an entry whose tempMob is null never matches.
        for (Entry e : data().values()) if (id.equals(e.tempMob)) return true;
        return false;
    }
}

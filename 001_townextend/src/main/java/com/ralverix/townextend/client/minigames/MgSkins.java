package com.ralverix.townextend.client.minigames;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * Player heads for the minigames menu: skins from the tab list, from
 * server-sent texture properties loaded through the client's skin manager,
 * or the default skin for the UUID.
 */
@Environment(EnvType.CLIENT)
final class MgSkins {

    private static final Map<String, class_8685> READY = new HashMap<>();
    private static final Set<String> LOADING = new HashSet<>();
    private static final int MAX = 256;

    private MgSkins() {}

    /** The cached skin texture for a profile, or null while it is not loaded
     *  yet (a load is queued the first time). Cache and in-flight set are
     *  capped together: when full both are cleared. */
    static class_2960 texture(UUID id, String name, String value, String signature) {
        if (value == null || value.isEmpty()) return null;
        // Keyed by UUID (or name) plus the texture value's hash, so a changed texture for the same
        // player gets a new entry.
        String key = (id != null ? id.toString() : name) + "|" + value.hashCode();
        class_8685 ready = READY.get(key);
        if (ready != null) return ready.comp_1626();
        // An in-flight load returns null instead of queueing a second load of the same key.
        if (LOADING.contains(key)) return null;
        // Clearing while loads are pending is tolerated: each callback still stores its skin under
        // its key.
        if (READY.size() + LOADING.size() >= MAX) { READY.clear(); LOADING.clear(); }
        LOADING.add(key);
        try {
            // Without a UUID one is derived from the name, so the same name always maps to the
            // same profile id.
            UUID uid = id != null ? id
                : UUID.nameUUIDFromBytes(("mgskin:" + name).getBytes(StandardCharsets.UTF_8));
            GameProfile profile = new GameProfile(uid, name == null || name.isEmpty() ? "player" : name);
            profile.getProperties().put("textures", new Property("textures", value,
                signature == null || signature.isEmpty() ? null : signature));
            class_310 mc = class_310.method_1551();
            mc.method_1582()
                .method_52863(profile)
                .whenCompleteAsync((skin, error) -> {
                    LOADING.remove(key);
                    // A failed load leaves no entry, so the next call queues it again.
                    if (skin != null) READY.put(key, skin);
                }, mc);
        } catch (Throwable t) { LOADING.remove(key); /* a broken profile is a blank head */ }
        return null;
    }

    /** Whether this player has an entry in the current connection's tab list. */
    static boolean online(UUID id) {
        try {
            class_634 conn = class_310.method_1551().method_1562();
            return id != null && conn != null && conn.method_2871(id) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Draw a player head at ({@code x},{@code y}) scaled to {@code size} px,
     *  hat layer included. Players not in the tab list get the default skin
     *  for their UUID (or a UUID derived from the name). */
    static void head(class_332 g, UUID id, String name, float x, float y, float size) {
        class_2960 skin = null;
        try {
            class_634 conn = class_310.method_1551().method_1562();
            if (conn != null) {
                class_640 info = (id == null) ? null : conn.method_2871(id);
                if (info == null && name != null && !name.isEmpty()) info = conn.method_2874(name);
                if (info != null && info.method_52810() != null) skin = info.method_52810().comp_1626();
            }
        } catch (Throwable ignored) { /* fall through to the default skin */ }
        if (skin == null) {
            UUID key = id != null ? id
                : UUID.nameUUIDFromBytes(("mgskin:" + (name == null ? "" : name)).getBytes(StandardCharsets.UTF_8));
            skin = class_1068.method_4648(key).comp_1626();
        }
        draw(g, skin, x, y, size);
    }

    static void draw(class_332 g, class_2960 skin, float x, float y, float size) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        pose.method_22905(size / 16f, size / 16f, 1f);
        // Face plus hat layer at 16px.
        try {
            class_7532.method_44445(g, skin, 0, 0, 16, true, false);
        } catch (Throwable ignored) { /* skin unavailable — draw nothing */ }
        pose.method_22909();
    }
}

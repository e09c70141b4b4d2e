package com.ralverix.townextend.client.minigames;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

/**
 * Resolves and draws the item stacks shown in the minigames menu.
 *
 * <p>Two sources, richest first: a server-sent {@code "stack"} (decoded with
 * the vanilla item stack codec against the client's registries), then the
 * {@code "id"} fallback, resolved through the client item registry. An unknown
 * id just renders empty and is logged once.
 */
@Environment(EnvType.CLIENT)
final class MgItems {

    /** Cache cap — the keys come from server strings. When the cap is
     *  exceeded the map is simply cleared and entries re-resolve on demand. */
    private static final int MAX = 256;

    private static final Map<String, class_1799> BY_ID = new HashMap<>();
    private static final Set<String> MISSING = new HashSet<>();

    private MgItems() {}

    /** Resolve an item id to a stack through the item registry. Empty (never
     *  null) when unknown or malformed; results are cached until a cap clear. */
    static class_1799 byId(String id) {
        if (id == null || id.isBlank()) return class_1799.field_8037;
        // The cap is checked before inserting, so the map can hold MAX + 1 entries before a later
        // call clears it.
        if (BY_ID.size() > MAX) BY_ID.clear();
        // Failed lookups are cached as the empty stack too, so an unknown id is resolved only once
        // per clear.
        return BY_ID.computeIfAbsent(id, key -> {
            try {
                class_2960 rl = class_2960.method_12829(key);
                if (rl == null) return class_1799.field_8037;
                class_1792 it = class_7923.field_41178.method_10223(rl);
                // A lookup that yields field_8162 counts as unknown and becomes the empty stack,
                // not a stack of that item.
                return it == class_1802.field_8162 ? class_1799.field_8037 : new class_1799(it);
            } catch (Throwable t) {
                return class_1799.field_8037;
            }
        });
    }

    /** Stack for one of the menu's items: first the server's codec
     *  {@code "stack"}, then the {@code "id"} registry fallback (an unknown id
     *  degrades to EMPTY, logged once). Never null. */
    static class_1799 decode(JsonObject o) {
        if (o == null) return class_1799.field_8037;
        JsonElement st = o.get("stack");
        if (st != null && !st.isJsonNull()) {
            class_7225.class_7874 reg = registries();
            if (reg != null) {
                class_1799 s = parse(reg, st);
                // One unknown component fails the whole stack, so retry with
                // only the components this client's registry knows.
                if (s.method_7960() && st.isJsonObject()) {
                    s = parse(reg, knownOnly(st.getAsJsonObject()));
                }
                // Still empty after the retry: fall through to the id, which keeps the item but
                // none of its components.
                if (!s.method_7960()) return s;
            }
        }
        String id = MinigamesClient.str(o, "id");
        class_1799 s = byId(id);
        // add() is false for an id already logged, and the 64-entry cap bounds both the set and
        // the number of log lines.
        if (s.method_7960() && !id.isBlank() && MISSING.size() < 64 && MISSING.add(id))
            System.out.println("[TownExtend] minigames menu: the server sent an item"
                + " this game doesn't have: " + id);
        return s;
    }

    private static class_1799 parse(class_7225.class_7874 reg, JsonElement st) {
        try {
            // A failed decode yields no result; null fails the instanceof and becomes the empty
            // stack, so callers never see null.
            return class_1799.field_24671.parse(reg.method_57093(JsonOps.INSTANCE), st)
                .result().orElse(null) instanceof class_1799 s ? s : class_1799.field_8037;
        } catch (Throwable t) {
            return class_1799.field_8037;
        }
    }

    /** A copy of the stack's JSON keeping only components our registry can name
     *  (a removed component's {@code !path} key is checked without the {@code !}). */
    private static JsonObject knownOnly(JsonObject stack) {
        // Works on a deep copy so the caller's JSON stays untouched; kept keys retain their "!"
        // prefix.
        JsonObject copy = stack.deepCopy();
        JsonElement comps = copy.get("components");
        // Without a components object the copy comes back as is, so the retry parses the same
        // data.
        if (comps == null || !comps.isJsonObject()) return copy;
        JsonObject keep = new JsonObject();
        for (Map.Entry<String, JsonElement> e : comps.getAsJsonObject().entrySet()) {
            String k = e.getKey();
            class_2960 rl = class_2960.method_12829(k.startsWith("!") ? k.substring(1) : k);
            try {
                if (rl != null && class_7923.field_49658.method_10250(rl)) keep.add(k, e.getValue());
            } catch (Throwable ignored) { /* unmapped — drop just this component */ }
        }
        copy.add("components", keep);
        return copy;
    }

    private static class_7225.class_7874 registries() {
        class_310 mc = class_310.method_1551();
        // The world's registries come first, then the connection's; null makes decode skip the
        // codec and use the id.
        if (mc.field_1687 != null) return mc.field_1687.method_30349();
        if (mc.method_1562() != null) return mc.method_1562().method_29091();
        return null;
    }

    /** Drop the resolution caches. */
    static void clear() {
        BY_ID.clear();
        MISSING.clear();
    }

    /** Draw {@code s} at ({@code x},{@code y}) scaled to {@code size} px — a
     *  matrix scale over Minecraft's 16px item GUI quad. */
    static void draw(class_332 g, class_1799 s, float x, float y, float size) {
        if (s == null || s.method_7960() || size <= 0) return;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        // Size 24 gives a 1.5 scale, so the 16px quad covers 24px.
        pose.method_22905(size / 16f, size / 16f, 1f);
        g.method_51427(s, 0, 0);
        pose.method_22909();
        RenderSystem.enableBlend();
    }

    /** Convenience: centre a {@code size}-px item on ({@code cx},{@code cy}). */
    static void drawCentered(class_332 g, class_1799 s, float cx, float cy, float size) {
        // For example, cx 100 with size 24 draws at x 88.
        draw(g, s, cx - size / 2f, cy - size / 2f, size);
    }
}

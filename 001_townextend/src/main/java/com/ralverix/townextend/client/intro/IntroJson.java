package com.ralverix.townextend.client.intro;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Readers for the scene JSON the server sends.
 *
 * <p>Every reader takes a null object. A missing key, a JSON null or a value of the wrong kind gives
 * the default; {@link #obj} is the only one that answers null, the lists and arrays are never null.
 */
@Environment(EnvType.CLIENT)
final class IntroJson {

    private IntroJson() {}

    /** A primitive as text (numbers and booleans too); objects and arrays give {@code def}. */
    static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    /** A number, or text that parses as one; anything else gives {@code def}. */
    static double num(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** A boolean, or the text "true"/"false" in any case; anything else gives {@code def}. */
    static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return def;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        String s = e.getAsString().trim();
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        return def;
    }

    /** A number cut to an int (2.7 reads as 2); anything else gives {@code def}. */
    static int integer(JsonObject o, String key, int def) {
        return (int) num(o, key, def);
    }

    /** The child object, or null when there is none. */
    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The objects of an array, in order; other elements are skipped. */
    static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(o, key)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /** The array, or an empty one. */
    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Text lines: a single value is one line, an array gives the text of each primitive in it. */
    static List<String> lines(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e == null) return out;
        if (e.isJsonPrimitive()) {
            out.add(e.getAsString());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) out.add(x.getAsString());
        }
        return out;
    }

    /**
     * "#RRGGBB" or "RRGGBB" as an opaque ARGB int, "#AARRGGBB" as given. Null, blank or anything
     * else gives {@code def}.
     */
    static int color(String hex, int def) {
        if (hex == null) return def;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if ((h.length() != 6 && h.length() != 8) || !h.matches("[0-9a-fA-F]+")) return def;
        int v = (int) Long.parseLong(h, 16);
        return h.length() == 6 ? 0xFF000000 | v : v;
    }

    /** Legacy {@code &} codes as the {@code §} codes the game draws; null gives "". */
    static String colorize(String s) {
        return s == null ? "" : IntroFx.color(s);
    }
}

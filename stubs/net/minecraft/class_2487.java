// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** CompoundTag: a map of named values, printed as SNBT. */
public class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void method_10582(String key, String value) { values.put(key, value); }
    public void method_10569(String key, int value) { values.put(key, value); }
    public String method_10558(String key) { Object v = values.get(key); return v == null ? "" : v.toString(); }
    public boolean method_10545(String key) { return values.containsKey(key); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v instanceof String ? "\"" + v + "\"" : v));
        return sb.append('}').toString();
    }
}

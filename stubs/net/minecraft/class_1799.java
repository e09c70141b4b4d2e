// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** ItemStack: item, count and data components. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    /** Optional stream codec: id, count, custom model data and name. */
    public static final class_9139<class_9129, class_1799> field_49268 = class_9139.method_56437((buf, s) -> {
        if (s.method_7960()) {
            buf.method_10804(0);
            return;
        }
        buf.method_10804(s.count);
        // The game writes the item as a numeric registry id and then a full component patch; this
        // stub writes the id as a string and carries only custom model data and the name.
        buf.method_10788(class_7923.field_41178.method_10221(s.item).toString(), 256);
        class_9280 cmd = s.method_57824(class_9334.field_49637);
        buf.method_52964(cmd != null);
        if (cmd != null) buf.method_10804(cmd.comp_2382());
        class_2561 name = s.method_57824(class_9334.field_49631);
        buf.method_52964(name != null);
        if (name != null) buf.method_10788(name.getString(), 32767);
    }, buf -> {
        int count = buf.method_10816();
        if (count <= 0) return field_8037;
        class_1799 s = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(buf.method_10800(256))), count);
        if (buf.readBoolean()) s.method_57379(class_9334.field_49637, new class_9280(buf.method_10816()));
        if (buf.readBoolean()) s.method_57379(class_9334.field_49631, class_2561.method_43470(buf.method_10800(32767)));
        return s;
    });
    /**
     * In the game this codec refuses empty stacks on both write and read; here it is the optional
     * codec, so an empty stack passes as count 0.
     */
    public static final class_9139<class_9129, class_1799> field_48349 = field_49268;

    /**
     * Codec, read from JSON: {"id", "count", "components"}. A component the stand-in doesn't know
     * (class_7923.field_49658) fails the whole stack, as in the game; "!name" removes one. Declared
     * raw: the project tests the decoded value with instanceof, which Java 17 refuses on a value
     * already typed class_1799.
     */
    @SuppressWarnings("rawtypes")
    public static final Codec field_24671 = new Codec<class_1799>() {
        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof JsonObject o) || !o.has("id")) return DataResult.error(() -> "Not an item stack: " + input);
            try {
                // The game's codec requires a count from 1 to 99; this stub takes any integer.
                class_1799 s = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(o.get("id").getAsString())),
                        o.has("count") ? o.get("count").getAsInt() : 1);
                JsonObject comps = o.has("components") && o.get("components").isJsonObject() ? o.getAsJsonObject("components") : new JsonObject();
                for (Map.Entry<String, JsonElement> e : comps.entrySet()) {
                    String key = e.getKey();
                    class_9331<?> type = class_7923.field_49658.method_10223(class_2960.method_60654(key.startsWith("!") ? key.substring(1) : key));
                    if (type == null) return DataResult.error(() -> "Unknown component: " + key);
                    JsonElement v = e.getValue();
                    if (key.startsWith("!")) s.components.remove(type);
                    else if (type == class_9334.field_49637) s.method_57379(class_9334.field_49637, new class_9280(v.getAsInt()));
                    else s.components.put(type, class_2561.method_43470(v.isJsonObject() ? v.getAsJsonObject().get("text").getAsString() : v.getAsString()));
                }
                return DataResult.success(s);
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not an item stack: " + e.getMessage());
            }
        }
    };

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public class_1792 method_7909() { return item == null ? class_1802.field_8162 : item; }

    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }

    public int method_7947() { return method_7960() ? 0 : count; }

    public void method_7939(int count) { this.count = count; }

    public void method_7934(int amount) { this.count -= amount; }

    /**
     * The game takes this from the stack's max stack size component, so a tool gives 1; this stub
     * gives 64 for every item.
     */
    public int method_7914() { return 64; }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public class_1799 method_46651(int count) {
        class_1799 copy = method_7972();
        if (!copy.method_7960()) copy.count = count;
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    public <T> T method_57379(class_9331<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    public class_2561 method_7964() {
        class_2561 name = method_57824(class_9334.field_49631);
        return name != null ? name : method_7909().method_7848();
    }

    /** Same item, count and components. */
    public static boolean method_7973(class_1799 a, class_1799 b) {
        if (a == b) return true;
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.count == b.count && method_31577(a, b);
    }

    /** Same item and components. */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && Objects.equals(a.components, b.components);
    }

    @Override
    public String toString() { return method_7960() ? "0 air" : count + " " + item; }
}

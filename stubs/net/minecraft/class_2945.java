// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** SynchedEntityData: values by their accessor. */
public class class_2945 {
    private final Map<Integer, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) { return (T) values.get(key.comp_2327()); }

    public <T> void method_12778(class_2940<T> key, T value) { values.put(key.comp_2327(), value); }

    /** assignValues: each value under its id. */
    public void method_12779(java.util.List<class_7834<?>> entries) {
        for (class_7834<?> e : entries) values.put(e.comp_1115(), e.comp_1117());
    }

    /** DataValue: a value with its id. */
    public record class_7834<T>(int comp_1115, T comp_1117) {}
}

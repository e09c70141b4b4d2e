// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** DefaultedRegistry: ids to values and back. */
public class class_7922<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> byValue = new LinkedHashMap<>();
    private final Function<class_2960, T> maker;
    private final class_2960 defaultId;

    public class_7922(class_2960 defaultId, Function<class_2960, T> maker) {
        this.defaultId = defaultId;
        this.maker = maker;
    }

    public T register(class_2960 id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public class_2960 method_10221(T value) {
        class_2960 id = byValue.get(value);
        return id == null ? defaultId : id;
    }

    /** An unknown id of the minecraft or a mod namespace is made on first use, as if the game had it. */
    public T method_10223(class_2960 id) {
        T value = byId.get(id);
        if (value == null && maker != null) value = register(id, maker.apply(id));
        return value;
    }

    public boolean method_10250(class_2960 id) { return byId.containsKey(id); }

    public Set<class_2960> method_10235() { return byId.keySet(); }
}

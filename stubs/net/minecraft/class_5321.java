// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** ResourceKey: a registry id and a value id; one instance per pair, so keys compare with ==. */
public final class class_5321<T> {
    private static final Map<String, class_5321<?>> KEYS = new ConcurrentHashMap<>();
    private final class_2960 registry;
    private final class_2960 id;

    private class_5321(class_2960 registry, class_2960 id) {
        this.registry = registry;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return (class_5321<T>) KEYS.computeIfAbsent(registry.id + " " + id, k -> new class_5321<>(registry.id, id));
    }

    /** The key of a registry itself (the stand-in's own helper). */
    @SuppressWarnings("unchecked")
    static <T> class_5321<class_2378<T>> registry(class_2960 id) {
        return (class_5321<class_2378<T>>) KEYS.computeIfAbsent("minecraft:root " + id, k -> new class_5321<>(class_2960.method_60655("minecraft", "root"), id));
    }

    public class_2960 method_29177() { return id; }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + id + "]"; }
}

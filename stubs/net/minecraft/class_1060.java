// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** TextureManager: one texture object per id, made on first use. */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, k -> new class_1044());
    }

    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    /** Registers a dynamic texture under a fresh id made from the prefix. */
    public class_2960 method_4617(String prefix, class_1043 texture) {
        class_2960 id = class_2960.method_60655("minecraft", "dynamic/" + prefix + "_" + (++dynamic));
        method_4616(id, texture);
        return id;
    }

    private int dynamic;

    public void method_4615(class_2960 id) {
        textures.remove(id);
    }
}

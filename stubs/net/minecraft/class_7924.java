// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Registries: the keys of the registries. */
public final class class_7924 {
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.registry(class_2960.method_60655("minecraft", "dimension"));

    private class_7924() {}
}

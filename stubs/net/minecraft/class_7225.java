// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

/** HolderLookup. */
public interface class_7225<T> {
    /** Provider: the registries a codec reads against (the stand-in's are global, see class_7923). */
    interface class_7874 {
        default <V> class_6903<V> method_57093(DynamicOps<V> ops) { return new class_6903<>(ops); }
    }
}

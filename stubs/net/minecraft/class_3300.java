// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.Optional;

/** ResourceManager: a resource by id (assets/<namespace>/<path>). */
public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.UUID;

/** OwnableEntity: the owner's UUID. */
public interface class_6025 {
    UUID method_6139();
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** CollisionContext. */
public interface class_3726 {
    static class_3726 method_16194() { return new class_3726() {}; }
}

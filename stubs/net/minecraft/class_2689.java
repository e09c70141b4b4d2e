// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** StateDefinition: the properties of a block's states; the stand-in blocks have none. */
public class class_2689 {
    public class_2769<?> method_11663(String name) { return null; }
}

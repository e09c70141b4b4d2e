// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Lighting: the light set-ups used when drawing items and entities. */
public final class class_308 {
    private class_308() {}

    public static void method_34742() {}

    public static void method_24211() {}
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Tesselator: hands out a fresh buffer per batch. */
public class class_289 {
    private static final class_289 INSTANCE = new class_289();

    public static class_289 method_1348() { return INSTANCE; }

    public class_287 method_60827(class_293.class_5596 mode, class_293 format) { return new class_287(); }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** I18n: translations of the language in use; the host loads none. */
public final class class_1074 {
    private class_1074() {}

    public static boolean method_4663(String key) { return false; }

    public static String method_4662(String key, Object... args) { return key; }
}

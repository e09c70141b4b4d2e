// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MenuType. */
public final class class_3917<T> {
    public static final class_3917<?> field_18664 = new class_3917<>("generic_9x1");
    public static final class_3917<?> field_17326 = new class_3917<>("generic_9x3");

    private final String name;

    private class_3917(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}

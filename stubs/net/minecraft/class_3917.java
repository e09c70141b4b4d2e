// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MenuType. */
public final class class_3917<T> {
    public static final class_3917<class_1707> field_18664 = new class_3917<>("generic_9x1", 1);
    public static final class_3917<class_1707> field_18665 = new class_3917<>("generic_9x2", 2);
    public static final class_3917<class_1707> field_17326 = new class_3917<>("generic_9x3", 3);
    public static final class_3917<class_1707> field_18666 = new class_3917<>("generic_9x4", 4);
    public static final class_3917<class_1707> field_18667 = new class_3917<>("generic_9x5", 5);
    public static final class_3917<class_1707> field_17327 = new class_3917<>("generic_9x6", 6);

    private final String name;
    private final int rows;

    private class_3917(String name, int rows) {
        this.name = name;
        this.rows = rows;
    }

    /** The client's own menu of this type (chest rows over an empty container). */
    @SuppressWarnings("unchecked")
    public T method_17390(int containerId, class_1661 inventory) {
        return (T) new class_1707(this, containerId, inventory, new class_1277(rows * 9), rows);
    }

    @Override
    public String toString() { return name; }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Items: the items the project names, registered in class_7923.field_41178. */
public final class class_1802 {
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_8871 = register("gray_stained_glass_pane");
    public static final class_1792 field_8407 = register("paper");

    private class_1802() {}

    public static class_1792 register(String path) {
        class_1792 item = new class_1792(class_2960.method_60655("minecraft", path));
        class_7923.field_41178.register(item.id(), item);
        return item;
    }

    public static final class_1792 field_8543 = register("snowball");
}

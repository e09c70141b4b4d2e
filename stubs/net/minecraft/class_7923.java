// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** BuiltInRegistries. */
public final class class_7923 {
    public static final class_7922<class_1792> field_41178 = new class_7922<>(class_2960.method_60655("minecraft", "air"),
            id -> id.method_12832().equals("fishing_rod") ? new class_1787(id) : new class_1792(id));
    public static final class_7922<class_2248> field_41175 = new class_7922<>(class_2960.method_60655("minecraft", "air"), class_2248::new);
    /** Particle types: only the registered ones; an unknown id gives null. */
    public static final class_7922<class_2396<?>> field_41180 = new class_7922<>(class_2960.method_60655("minecraft", "flame"), null);
    /** The data component types the stand-in knows (class_9334). */
    public static final class_7922<class_9331<?>> field_49658 = components();

    private class_7923() {}

    private static class_7922<class_9331<?>> components() {
        class_7922<class_9331<?>> r = new class_7922<>(class_2960.method_60655("minecraft", "custom_data"), null);
        for (class_9331<?> c : java.util.List.of(class_9334.field_49637, class_9334.field_49631, class_9334.field_50239)) {
            r.register(class_2960.method_60655("minecraft", c.toString()), c);
        }
        return r;
    }
}

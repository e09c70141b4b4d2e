// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** MenuScreens: the screen factory of each menu type. */
public final class class_3929 {
    private static final Map<class_3917<?>, class_3930<?, ?>> SCREENS = new HashMap<>();

    static {
        // The game's own screens: the generic chest menus open the vanilla chest screen.
        for (class_3917<class_1707> type : java.util.List.of(class_3917.field_18664, class_3917.field_18665, class_3917.field_17326,
                class_3917.field_18666, class_3917.field_18667, class_3917.field_17327)) {
            method_17542(type, class_476::new);
        }
    }

    private class_3929() {}

    /** A menu type's screen; a type takes one registration only. */
    public static <M extends class_1703, U extends class_437 & class_3936<M>> void method_17542(class_3917<? extends M> type, class_3930<M, U> factory) {
        if (SCREENS.put(type, factory) != null) throw new IllegalStateException("Duplicate registration for minecraft:" + type);
    }

    /** Opens the screen for a menu the server opened: the client's own menu of that type, then its screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends class_1703> void method_17541(class_3917<T> type, class_310 client, int containerId, class_2561 title) {
        open(type, client, containerId, title);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void open(class_3917 type, class_310 client, int containerId, class_2561 title) {
        class_3930 factory = SCREENS.get(type);
        if (factory == null) return;
        class_1661 inventory = client.field_1724.method_31548();
        class_1703 menu = (class_1703) type.method_17390(containerId, inventory);
        client.field_1724.field_7512 = menu;
        client.method_1507((class_437) factory.method_17543(menu, inventory, title));
    }

    /** ScreenConstructor. */
    public interface class_3930<T extends class_1703, U extends class_437> {
        U method_17543(T menu, class_1661 inventory, class_2561 title);
    }
}

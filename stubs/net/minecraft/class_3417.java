// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/**
 * SoundEvents: the events the project plays. Sounds are not played here, so the ids are not the
 * game's: each event is named after its field (except the button click).
 */
public final class class_3417 {
    public static final class_6880.class_6883<class_3414> field_15015 = holder("ui.button.click");
    public static final class_6880.class_6883<class_3414> field_14793 = holder("field_14793");
    public static final class_6880.class_6883<class_3414> field_15204 = holder("field_15204");
    public static final class_3414 field_15008 = event("field_15008");
    public static final class_3414 field_17481 = event("field_17481");
    public static final class_3414 field_17604 = event("field_17604");
    public static final class_3414 field_14962 = event("field_14962");
    public static final class_3414 field_14709 = event("field_14709");
    public static final class_3414 field_15195 = event("field_15195");
    public static final class_3414 field_14699 = event("field_14699");
    public static final class_3414 field_26980 = event("field_26980");

    private class_3417() {}

    private static class_3414 event(String name) {
        return class_3414.method_47908(class_2960.method_60655("minecraft", name));
    }

    private static class_6880.class_6883<class_3414> holder(String name) {
        return new class_6880.class_6883<>(event(name));
    }

    public static final class_3414 field_14572 = event("item.elytra.flying");

    public static final class_3414 field_14669 = event("field_14669");

    public static final class_3414 field_14703 = event("field_14703");

    public static final class_3414 field_26942 = event("field_26942");

    public static final class_3414 field_14627 = event("field_14627");

    public static final class_3414 field_15081 = event("field_15081");

    public static final class_3414 field_26982 = event("field_26982");

    public static final class_3414 field_15188 = event("field_15188");

    public static final class_3414 field_14891 = event("field_14891");

    public static final class_3414 field_14879 = event("field_14879");

    public static final class_6880.class_6883<class_3414> field_18311 = holder("field_18311");
}

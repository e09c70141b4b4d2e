// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** DefaultSkinHelper (DefaultPlayerSkin). */
public final class class_1068 {
    private class_1068() {}

    /** The default skin a profile id wears: wide or slim Steve by the id's hash. */
    public static class_8685 method_4648(java.util.UUID id) {
        boolean slim = (id.hashCode() & 1) == 1;
        return new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/" + (slim ? "slim" : "wide") + "/steve.png"),
                slim ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123);
    }
}

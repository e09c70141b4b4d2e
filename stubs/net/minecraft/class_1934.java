// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** GameType: the four game modes by id. */
public enum class_1934 {
    field_9215(0), field_9220(1), field_9216(2), field_9219(3);

    private final int id;

    class_1934(int id) {
        this.id = id;
    }

    public int method_8379() { return id; }

    /** The mode with this id; survival for an unknown one. */
    public static class_1934 method_8384(int id) {
        for (class_1934 t : values()) if (t.id == id) return t;
        return field_9215;
    }
}

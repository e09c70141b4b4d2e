// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** TicketType: chunk tickets by kind. */
public final class class_3230<T> {
    public static final class_3230<class_2338> field_19280 = new class_3230<>("portal");
    private final String name;

    private class_3230(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}

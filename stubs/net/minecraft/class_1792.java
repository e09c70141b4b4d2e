// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Item: known by its registry id. */
public class class_1792 implements class_1935 {
    private final class_2960 id;

    public class_1792(class_2960 id) {
        this.id = id;
    }

    public class_2960 id() { return id; }

    @Override
    public class_1792 method_8389() { return this; }

    public class_2561 method_7848() { return class_2561.method_43470(id.method_12832()); }

    @Override
    public String toString() { return id.toString(); }
}

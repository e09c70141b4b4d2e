// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ComponentSerialization: the stream codec carries the component's text. */
public final class class_8824 {
    public static final class_9139<class_9129, class_2561> field_48540 = class_9139.method_56437(
            (buf, c) -> buf.method_10788(c.getString(), 262144), buf -> class_2561.method_43470(buf.method_10800(262144)));
    public static final class_9139<class_9129, class_2561> field_48541 = field_48540;

    private class_8824() {}
}

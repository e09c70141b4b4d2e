// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Component: text with siblings and a style. */
public interface class_2561 {
    String getString();

    class_2583 method_10866();

    java.util.List<class_2561> method_10855();

    static class_5250 method_43470(String text) {
        return new class_5250(text == null ? "" : text);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** Translatable: the host has no language files, so the key (with its args) is the text. */
    static class_5250 method_43469(String key, Object... args) {
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) sb.append(' ').append(a instanceof class_2561 c ? c.getString() : String.valueOf(a));
        return new class_5250(sb.toString());
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key);
    }

    /** Visits the text with its style merged over the given one; a value returned stops the visit. */
    default <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
        return visitor.accept(method_10866().method_27702(style), getString());
    }

    default class_5250 method_27661() {
        class_5250 copy = new class_5250("");
        copy.method_10852(this);
        return copy;
    }
}

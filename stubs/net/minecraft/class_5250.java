// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** MutableComponent. */
public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    public class_5250(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public class_2583 method_10866() { return style; }

    @Override
    public List<class_2561> method_10855() { return siblings; }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> op) {
        this.style = op.apply(style);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        this.style = style.method_10977(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) method_27692(f);
        return this;
    }

    public class_5250 method_54663(int rgb) {
        this.style = style.method_36139(rgb);
        return this;
    }

    /** Its own text, then each sibling, each with its style merged over this one's. */
    @Override
    public <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parent) {
        class_2583 own = style.method_27702(parent);
        java.util.Optional<T> r = text.isEmpty() ? java.util.Optional.empty() : visitor.accept(own, text);
        for (class_2561 s : siblings) {
            if (r.isPresent()) return r;
            r = s.method_27658(visitor, own);
        }
        return r;
    }

    /**
     * Gives the plain text, as getString does; Minecraft's toString gives a debug form with the
     * contents, siblings and style instead.
     */
    @Override
    public String toString() { return getString(); }

    public class_5250 method_27696(class_2583 style) {
        this.style = style.method_27702(this.style);
        return this;
    }
}

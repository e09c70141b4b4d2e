// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Style: colour, bold, and click/hover events. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false, null, null);

    private final Integer color;
    private final boolean bold;
    private final class_2558 clickEvent;
    private final Object hoverEvent;

    private class_2583(Integer color, boolean bold, class_2558 clickEvent, Object hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_10958(class_2558 click) { return new class_2583(color, bold, click, hoverEvent); }

    public class_2583 method_10949(Object hover) { return new class_2583(color, bold, clickEvent, hover); }

    public class_2583 method_10982(Boolean bold) { return new class_2583(color, bold != null && bold, clickEvent, hoverEvent); }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb, bold, clickEvent, hoverEvent); }

    public class_2583 method_10977(class_124 formatting) {
        return formatting == class_124.field_1067 ? method_10982(true) : formatting.method_532() == null ? this : method_36139(formatting.method_532());
    }

    public class_2558 method_10970() { return clickEvent; }

    public boolean method_10984() { return bold; }

    public class_5251 method_10973() { return color == null ? null : class_5251.method_27717(color); }

    /** This style over a parent: what this one leaves unset comes from the parent. */
    public class_2583 method_27702(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold || parent.bold,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    /** The font: the stand-in draws no glyphs, so the style stays as it is. */
    public class_2583 method_27704(class_2960 font) { return this; }
}

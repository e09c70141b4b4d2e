// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** Font: the vanilla font's line height and glyph advances (5x8 glyphs plus a pixel; a few narrower). */
public class class_327 {
    public final int field_2000 = 9;

    /** Advance of one char in GUI pixels. */
    private static int advance(char c) {
        if ("!',.:;i|".indexOf(c) >= 0) return 2;
        if ("`l".indexOf(c) >= 0) return 3;
        if (" It[]".indexOf(c) >= 0) return 4;
        if ("\"()*<>fk{}".indexOf(c) >= 0) return 5;
        if ("@~".indexOf(c) >= 0) return 7;
        return 6;
    }

    /** Width of a text; formatting codes (§x) take no room. */
    public int method_1727(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += advance(c);
        }
        return width;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    /** Text split into lines no wider than the width, at spaces (or inside a word longer than a line). */
    public java.util.List<class_5481> method_1728(class_2561 text, int width) {
        java.util.List<class_5481> out = new java.util.ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && method_1727(next) > width) {
                    String done = line.toString();
                    out.add(() -> done);
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            String last = line.toString();
            out.add(() -> last);
        }
        return out;
    }

    public int method_30880(class_5481 text) { return method_1727(text.text()); }

    /** Draws text in the world: nothing is drawn; the width is the advance. */
    public int method_27521(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f pose, class_4597 buffers,
                            class_6415 mode, int background, int light) {
        return (int) x + method_1727(text);
    }

    /** DisplayMode. */
    public enum class_6415 { field_33993, field_33994, field_33995 }
}

// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.joml.Vector4f;

/**
 * GuiGraphics: draws nothing. It keeps the pose, the shader colour, the scissor and the text drawn in
 * this frame, in GUI pixels: strings, tooltips, and glyphs blitted from a bitmap-font atlas the host can
 * read (one glyph per cell, see {@link #glyphAtlas}).
 */
public class class_332 {
    /** A text seen in this frame: its top-left corner and size in GUI pixels. */
    public record Text(String text, float x, float y, float w, float h) {
        public int centerX() { return Math.round(x + w / 2f); }

        public int centerY() { return Math.round(y + h / 2f); }
    }

    /** A bitmap font: cells of cellW x cellH texels, cols per row, holding the chars from first on. */
    private record Atlas(int cols, int cellW, int cellH, char first) {}

    private static final Map<class_2960, Atlas> ATLASES = new HashMap<>();

    /** Host side: the texture is a bitmap font, so glyphs blitted from it read as text. */
    public static void glyphAtlas(class_2960 texture, int cols, int cellW, int cellH, char first) {
        ATLASES.put(texture, new Atlas(cols, cellW, cellH, first));
    }

    private final class_310 client;
    private final class_4587 pose = new class_4587();
    private final Deque<float[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();
    private final class_4597.class_4598 buffers = new class_4597.class_4598();
    private float alpha = 1f;
    /** The glyph run being read: its text, where it started and where its last glyph sits. */
    private StringBuilder run;
    private float runX, runY, runH, lastX, lastW;

    public class_332(class_310 client) {
        this.client = client;
    }

    public class_4587 method_51448() { return pose; }

    public class_4597.class_4598 method_51450() { return buffers; }

    public int method_51421() { return client.method_22683().method_4486(); }

    public int method_51443() { return client.method_22683().method_4502(); }

    public void method_51452() {}

    public void method_51422(float r, float g, float b, float a) { this.alpha = a; }

    public void method_44379(int x0, int y0, int x1, int y1) {
        float[] r = {x0, y0, x1, y1};
        float[] top = scissors.peek();
        if (top != null) {
            r = new float[]{Math.max(r[0], top[0]), Math.max(r[1], top[1]), Math.min(r[2], top[2]), Math.min(r[3], top[3])};
        }
        scissors.push(r);
    }

    public void method_44380() {
        if (!scissors.isEmpty()) scissors.pop();
    }

    public void method_25294(int x0, int y0, int x1, int y1, int color) {}

    public void method_25296(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {}

    public void method_25291(class_2960 texture, int x, int y, int z, float u, float v, int w, int h, int texW, int texH) {}

    /** Blit of a texture region; a glyph cell of a known font atlas is read as a char. */
    public void method_25293(class_2960 texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {
        Atlas a = ATLASES.get(texture);
        if (a == null || uw != a.cellW || vh != a.cellH || u % a.cellW != 0 || v % a.cellH != 0 || alpha <= 0.01f) return;
        char c = (char) (a.first + (int) (v / a.cellH) * a.cols + (int) (u / a.cellW));
        float[] box = box(x, y, w, h);
        if (!visible(box)) return;
        float gx = box[0], gy = box[1], gw = box[2] - box[0], gh = box[3] - box[1];
        boolean sameLine = run != null && Math.abs(gy - runY) <= 0.01f && gx > lastX && gx - lastX < 1.5f * lastW;
        if (!sameLine) {
            run = new StringBuilder();
            runX = gx;
            runY = gy;
            runH = gh;
            texts.add(null);
        }
        run.append(c);
        lastX = gx;
        lastW = gw;
        texts.set(texts.size() - 1, new Text(run.toString(), runX, runY, gx + gw - runX, runH));
    }

    public void method_51427(class_1799 stack, int x, int y) {}

    public void method_51431(class_327 font, class_1799 stack, int x, int y) {}

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        return string(font, text, x, y);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return string(font, text.getString(), x, y);
    }

    public int method_25303(class_327 font, String text, int x, int y, int color) {
        return string(font, text, x, y);
    }

    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        return string(font, text.getString(), x, y);
    }

    public void method_25300(class_327 font, String text, int x, int y, int color) {
        string(font, text, x - font.method_1727(text) / 2, y);
    }

    public void method_27534(class_327 font, class_2561 text, int x, int y, int color) {
        method_25300(font, text.getString(), x, y, color);
    }

    public void method_51438(class_327 font, class_2561 text, int x, int y) {
        method_51434(font, List.of(text), x, y);
    }

    /** A tooltip: its lines, from 12 px right of and above the mouse. */
    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i).getString();
            texts.add(new Text(s, x + 12, y - 12 + i * 10, font.method_1727(s), font.field_2000));
        }
        run = null;
    }

    private int string(class_327 font, String text, int x, int y) {
        int width = font.method_1727(text);
        float[] box = box(x, y, width, font.field_2000);
        if (visible(box)) texts.add(new Text(text, box[0], box[1], box[2] - box[0], box[3] - box[1]));
        run = null;
        return x + width;
    }

    /** A rectangle through the current pose: min x, min y, max x, max y in GUI pixels. */
    private float[] box(float x, float y, float w, float h) {
        Vector4f a = pose.method_23760().method_23761().transform(new Vector4f(x, y, 0, 1));
        Vector4f b = pose.method_23760().method_23761().transform(new Vector4f(x + w, y + h, 0, 1));
        return new float[]{Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }

    /** Whether the centre of the rectangle is inside the scissor (if one is set). */
    private boolean visible(float[] box) {
        float[] s = scissors.peek();
        if (s == null) return true;
        float cx = (box[0] + box[2]) / 2f, cy = (box[1] + box[3]) / 2f;
        return cx >= s[0] && cx < s[2] && cy >= s[1] && cy < s[3];
    }

    /**
     * The text drawn in this frame, in drawing order. A text drawn again at almost the same place (a
     * shadow or a bold pass) counts once.
     */
    public List<Text> texts() {
        List<Text> out = new ArrayList<>();
        for (Text t : texts) {
            if (t.text().isBlank()) continue;
            float tol = Math.max(2f, t.h() * 0.3f);
            boolean again = out.stream().anyMatch(o -> o.text().equals(t.text())
                    && Math.abs(o.x() - t.x()) <= tol && Math.abs(o.y() - t.y()) <= tol);
            if (!again) out.add(t);
        }
        return out;
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return string(font, text.text(), x, y);
    }
}

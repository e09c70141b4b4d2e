/*
 * Gives subclasses a common frame that maps a fixed 480x270 design space onto the screen. Each
 * render pass recomputes a uniform scale and centring offset, draws a dimmed snowy backdrop, then
 * runs the subclass's draw inside that transform. While drawing, subclasses register click regions
 * and at most one tooltip. Both are reset at the start of every render, so only what the latest
 * frame drew can be clicked or shown. Mouse clicks are mapped back into design space and matched
 * against those regions, topmost first. The clipping and countdown helpers also take design-space
 * coordinates.
 */
package com.ralverix.townextend.client.christmas;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4587;

/** Shared screen scaffolding: design-space scaling, clipping regions,
 *  hit regions and a deferred tooltip that always draws on top. */
@Environment(EnvType.CLIENT)
abstract class XmasBaseScreen extends class_437 {
    static final float W = 480f;
    static final float H = 270f;

    protected float scale = 1f;
    protected float ox, oy;
    protected float mx, my;
    /**
     * Taken when the screen object is created; time() turns the difference into seconds, so
     * animations and countdowns start from zero for each new screen.
     */
    protected final long opened = class_156.method_658();

    private record Hit(float x, float y, float w, float h, Runnable action) {}
    /**
     * Click regions in registration order; later entries sit on top of earlier ones and win in the
     * click handler.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Set through tip() during draw; null means no tooltip this frame, and a later call in the
     * same frame replaces an earlier one.
     */
    private List<String> tip;

    protected XmasBaseScreen(String title) { super(class_2561.method_43470(title)); }

    protected abstract void draw(class_332 g);

    protected float time() { return (class_156.method_658() - opened) / 1000f; }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        // intentionally empty: the backdrop is drawn in render
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The smaller ratio makes the whole design area fit in both directions, and the leftover
        // space is split evenly; e.g. 960x600 gives scale min(2, 2.22) = 2, ox = 0, oy = (600 -
        // 540) / 2 = 30.
        scale = Math.min(field_22789 / W, field_22790 / H);
        ox = (field_22789 - W * scale) / 2f;
        oy = (field_22790 - H * scale) / 2f;
        mx = (mouseX - ox) / scale;
        my = (mouseY - oy) / scale;
        // Cleared before draw so regions and tooltips from the previous frame never linger;
        // anything a subclass stops drawing also stops being clickable.
        hits.clear();
        tip = null;

        XmasUi.rect(g, 0, 0, field_22789, field_22790, 0xD0081310);
        XmasUi.snow(g, field_22789, field_22790, time(), 80);

        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(ox, oy, 0);
        pose.method_22905(scale, scale, 1);
        draw(g);
        // Drawn after draw() and still inside the transform, so the tooltip lands above everything
        // the subclass drew and is laid out in design units.
        if (tip != null) drawTip(g);
        pose.method_22909();
    }

    // clipping, given in design-space coordinates

    protected void clip(class_332 g, float x, float y, float w, float h) {
        // Uses the same scale and offset as render and rounds each edge separately, so a design
        // rectangle maps to whole-pixel corners for the current window size.
        g.method_44379(Math.round(ox + x * scale), Math.round(oy + y * scale),
                Math.round(ox + (x + w) * scale), Math.round(oy + (y + h) * scale));
    }

    protected void unclip(class_332 g) { g.method_51452(); g.method_44380(); }

    // interaction

    protected boolean over(float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Draws a button and, when enabled, registers its click region. */
    protected boolean button(class_332 g, float x, float y, float w, float h,
            String label, int kind, boolean enabled, Runnable action) {
        boolean hover = over(x, y, w, h);
        XmasUi.button(g, x, y, w, h, label, kind, hover && enabled, enabled);
        if (enabled) hits.add(new Hit(x, y, w, h, action));
        return hover;
    }

    /** Clickable region that draws nothing itself. */
    protected void zone(float x, float y, float w, float h, Runnable action) {
        hits.add(new Hit(x, y, w, h, action));
    }

    protected void tip(List<String> lines) { tip = lines; }

    private void drawTip(class_332 g) {
        float w = 0, line = 0.8f;
        for (String l : tip) w = Math.max(w, XmasUi.width(l, line));
        w += 10;
        float h = tip.size() * 9 + 7;
        // The box opens below and right of the cursor but is pulled back to end 4 units inside the
        // right and bottom edges; e.g. two lines give h = 2*9+7 = 25, so y is capped at 270 - 25 -
        // 4 = 241.
        float x = Math.min(W - w - 4, mx + 10), y = Math.min(H - h - 4, my + 12);
        XmasUi.roundRect(g, x - 1, y - 1, w + 2, h + 2, 4, 0xFFB98A2E);
        XmasUi.roundRect(g, x, y, w, h, 3.5f, 0xF2101E19);
        for (int i = 0; i < tip.size(); i++)
            XmasUi.text(g, tip.get(i), x + 5, y + 4.5f + i * 9, line,
                    i == 0 ? 0xFFF4F7F5 : 0xFF9FB8AD);
    }

    @Override
    public boolean method_25402(double sx, double sy, int button) {
        if (button == 0) {
            float x = ((float) sx - ox) / scale, y = ((float) sy - oy) / scale;
            // Walks a copy so an action that changes the hit list cannot disturb the loop, and
            // goes backwards so the last registered region, drawn on top, gets the click.
            List<Hit> now = new ArrayList<>(hits);
            for (int i = now.size() - 1; i >= 0; i--) {
                Hit h = now.get(i);
                if (x >= h.x && x < h.x + h.w && y >= h.y && y < h.y + h.h) {
                    // Only the first matching region fires; the sound plays before its action and
                    // the click is consumed, otherwise the event falls through to the superclass.
                    click();
                    h.action.run();
                    return true;
                }
            }
        }
        return super.method_25402(sx, sy, button);
    }

    static void click() {
        try {
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_47978(class_3417.field_15015, 1.0f));
        } catch (Throwable ignored) {}
    }

    /** Countdown bar with a label; %s in the label becomes the seconds left. */
    protected void countdown(class_332 g, float x, float y, float w,
                             long total, String fmt) {
        // Counts down from screen creation; e.g. total 30 at time 12.4 gives left 17.6, a bar at
        // 0.59 and "18" in the label, turning red once under 6 seconds.
        float left = Math.max(0, total - time());
        XmasUi.bar(g, x, y, w, 3, total <= 0 ? 0
                : left / total, left < 6 ? 0xFFD9404B : 0xFFF2C14E);
        XmasUi.centered(g, fmt.replace("%s",
                String.valueOf((int) Math.ceil(left))), x + w / 2, y + 6, 0.75f, 0xFF9FB8AD);
    }
}

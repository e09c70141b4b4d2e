/*
 * Draws the tutorial overlay each frame and passes keyboard, click, scroll and hover input to the
 * scene held in IntroScene.ACTIVE. When that is null, render draws nothing and most input is
 * swallowed. Render paints layers in a fixed order: wind backdrop, ride HUD, preview tune bar,
 * chapter slides, starter chooser, dialog box with its options, then one centered hint line.
 * Drawing also records hit rectangles for option rows, chooser arrows and the species name into
 * fields that are cleared at the start of every render, so the mouse handlers test against what
 * was last drawn. The dialog slide-in is timed from when a new dialog object is first seen.
 */
package com.ralverix.townextend.client.intro;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
final class IntroScreen extends class_437 {

    /**
     * Colours are ARGB with full alpha; IntroDraw.alpha scales them down while panels fade in.
     */
    private static final int WHITE = 0xFFF6F8FB;
    private static final int SOFT = 0xFFD3DCE8;
    private static final int DIM = 0xFF8C96A8;

    // hit rects for the duration of one frame
    private final List<int[]> optionRects = new ArrayList<>();
    /**
     * Each rect is {left, top, right, bottom} in screen pixels. A rect is null when its element
     * was not drawn this frame, and in() treats null as a miss.
     */
    private int[] leftArrow, rightArrow, nameRect;

    /**
     * Identity of the dialog drawn last frame; a different object restarts the slide-in by
     * resetting dialogAt to the current time.
     */
    private Object lastDialog;
    private double dialogAt;

    IntroScreen() {
        super(class_2561.method_43470("Tutorial"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    /**
     * The screen never handles this itself; it becomes an escape on the scene, and does nothing
     * when no scene is active.
     */
    @Override
    public void method_25419() {
        IntroScene s = IntroScene.ACTIVE;
        if (s != null) s.inputEscape();
    }

    /**
     * Empty body, so the inherited version of this method never runs.
     */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean method_25404(int key, int scanCode, int modifiers) {
        IntroScene s = IntroScene.ACTIVE;
        // With no scene, keys fall through to the inherited handler and its result is returned.
        if (s == null) return super.method_25404(key, scanCode, modifiers);
        // preview: while mounted and no dialog is open, letter keys feed the ride's tune
        if (s.preview && s.ride != null && s.ride.mounted()
                && (s.dialog == null || s.dialog.closed)
                && key >= 65 && key <= 90 && s.ride.tune((char) ('a' + (key - 65)))) return true;
        // Every key that was not taken by tune() above also reaches the ride, including keys the
        // switch consumes. Key codes 65..90 are the letters A..Z, so D (68) maps to 'a' + 3 = 'd'.
        if (s.ride != null) s.ride.key(key);
        // Listed keys return true; any other key is passed to the inherited handler, and its
        // result is returned.
        switch (key) {
            case 256, 259 -> s.inputEscape();// escape / backspace
            case 32, 257, 335, 90 -> s.inputAdvance();// space / enter / numpad enter / z
            case 262, 68 -> s.inputMove(1, 0);// right / d
            case 263, 65 -> s.inputMove(-1, 0);// left / a
            case 265, 87 -> s.inputMove(0, -1);// up / w
            case 264, 83 -> s.inputMove(0, 1);// down / s
            case 69 -> s.inputRegion(1);// e → next region
            case 81 -> s.inputRegion(-1);// q → previous region
            default -> {
                return super.method_25404(key, scanCode, modifiers);
            }
        }
        return true;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        IntroScene s = IntroScene.ACTIVE;
        // Without a scene, clicks are still reported as handled, as are non-primary buttons below,
        // so nothing else reacts to them.
        if (s == null) return true;
        if (button != 0) return true;
        // option click while a dialog is open
        for (int i = 0; i < optionRects.size(); i++) {
            int[] r = optionRects.get(i);
            if (in(r, mx, my)) {
                s.inputPick(i);
                return true;
            }
        }
        // chooser interactions
        if (s.starter != null && s.starter.state == IntroScene.StarterStep.CHOOSE) {
            if (in(leftArrow, mx, my)) {
                s.inputMove(-1, 0);
                return true;
            }
            if (in(rightArrow, mx, my)) {
                s.inputMove(1, 0);
                return true;
            }
            if (in(nameRect, mx, my)) {
                s.inputAdvance();
                return true;
            }
            // Clicks in the top 62% of the height pick a starter by horizontal third of the
            // screen.
            if (my < field_22790 * 0.62) {
                // Width 300 and mx 210 give (210/300)*3 = 2.1, so starter 2. The clamp stops a
                // click at or past the right edge from giving 3, and max(1, width) avoids dividing
                // by zero.
                int i = Math.max(0, Math.min(2, (int) ((mx / Math.max(1, field_22789)) * 3)));
                s.inputPickStarter(i);
            }
            // In the choose state every left click is consumed, even below the 62% line where
            // nothing happens.
            return true;
        }
        // click anywhere else: advance
        s.inputAdvance();
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        IntroScene s = IntroScene.ACTIVE;
        if (s == null) return true;
        // Only the vertical scroll amount matters: scrolling up steps left, down steps right, and
        // zero does nothing.
        if (sy > 0) s.inputMove(-1, 0);
        else if (sy < 0) s.inputMove(1, 0);
        return true;
    }

    @Override
    public void method_16014(double mx, double my) {
        IntroScene s = IntroScene.ACTIVE;
        // Hover needs an active dialog; hit rects are those of the previous render.
        if (s == null || s.dialog == null) return;
        for (int i = 0; i < optionRects.size(); i++) {
            // Hovering a row makes it the selection, so Enter and a click agree. Leaving every row
            // keeps the last selection.
            if (in(optionRects.get(i), mx, my)) s.dialog.sel = i;
        }
    }

    private static boolean in(int[] r, double x, double y) {
        // Half-open test: left and top edges count, right and bottom do not.
        return r != null && x >= r[0] && y >= r[1] && x < r[2] && y < r[3];
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        IntroScene s = IntroScene.ACTIVE;
        // Cleared before the early return, so a missing scene or a phase other than PLAY leaves no
        // stale click targets.
        optionRects.clear();
        nameRect = null;
        rightArrow = leftArrow = null;
        if (s == null || s.phase != IntroScene.Phase.PLAY) return;
        int w = field_22789, h = field_22790;
        class_327 f = field_22793;

        IntroWind.draw(g, w, h);
        if (s.ride != null) s.ride.showHud(g, f, w, h);

        String hint = null;

        // preview tune bar
        if (s.preview && s.ride != null && s.ride.mounted()) {
            IntroDraw.text(g, f, s.ride.tuneText(), 8, 8, 0.75f, 0xFFFFFFFF, true, false);
            IntroDraw.text(g, f, s.ride.tuneHelp(), 8, 17, 0.75f,
                    IntroDraw.alpha(DIM, 0.95f), true, false);
            IntroDraw.text(g, f, "seat: " + s.ride.seatSource, 8, 26, 0.75f,
                    IntroDraw.alpha(DIM, 0.95f), true, false);
        }

        String[] hud = s.ride != null ? s.ride.hud() : null;
        if (hud != null) {
            // When the preview bar shows three lines at 8, 17 and 26, the HUD starts at 38 below
            // it; otherwise at the top, at 8.
            int y0 = s.preview && s.ride.mounted() ? 38 : 8;
            int wide = 0;
            for (String line : hud) wide = Math.max(wide, f.method_1727(line));
            // Backdrop width is the widest line at 0.75 scale plus 8 padding, and height is 9 px
            // per line. A widest line of 120 px gives a right edge of 4 + 8 + 90 = 102.
            g.method_25294(4, y0 - 3, 4 + 8 + Math.round(wide * 0.75f), y0 + 9 * hud.length, 0xA0000000);
            for (int i = 0; i < hud.length; i++)
                IntroDraw.text(g, f, hud[i], 8, y0 + 9 * i, 0.75f,
                        i == 0 ? 0xFFFFFFFF : IntroDraw.alpha(DIM, 0.95f), true, false);
        }

        // chapter deck sits above the dialog
        if (s.slides != null) {
            slides(g, f, w, h, s.slides);
            // A hint set here is replaced by the chooser's hint below. The dialog only supplies a
            // hint if neither set one.
            hint = s.slides.skippable
                    ? "SPACE  next      \u2190  back      ESC  skip"
                    : "SPACE  next      \u2190  back";
        }

        // chooser sits above the dialog
        if (s.starter != null && s.starter.state == IntroScene.StarterStep.CHOOSE) {
            chooser(g, f, w, h, s);
            hint = s.categories.size() > 1
                    ? "A / D  choose      ENTER  pick      Q / E  region"
                    : "A / D  choose      ENTER  pick";
        }

        IntroScene.Dialog d = s.dialog;
        if (d != null && !d.closed) {
            dialog(g, f, w, h, s, d);
            if (hint == null) {
                if (d.showOptions(IntroScene.now())) hint = "W / S  choose      ENTER  confirm";
                else if (!d.sticky) hint = "SPACE  continue";
            }
        }

        if (hint != null) {
            // Centering uses the scaled width: a 200 px hint at scale 0.75 is 150 wide, so on a
            // 400 px screen it starts at x 125.
            float hw = f.method_1727(hint) * 0.75f;
            IntroDraw.text(g, f, hint, (w - hw) / 2f, h - 9, 0.75f, IntroDraw.alpha(DIM, 0.95f), false, false);
        }
    }

    private void dialog(class_332 g, class_327 f, int w, int h, IntroScene s, IntroScene.Dialog d) {
        double now = IntroScene.now();
        if (lastDialog != d) {
            lastDialog = d;
            dialogAt = now;
        }
        // The ease input is seconds since this dialog appeared divided by 0.18, so the box fades
        // and rises over about 0.18 s. At 0.09 s the input is 0.5.
        float in = IntroDraw.ease((float) ((now - dialogAt) / 0.18));
        // At most 470 wide, keeping 14 px margins on narrow screens.
        int bw = Math.min(470, w - 28);
        int bh = 60;
        int x0 = (w - bw) / 2;
        // The bottom starts 10 px low and rises to rest at h - 14 as the ease value reaches 1.
        int y1 = h - 14 + Math.round((1f - in) * 10);
        int y0 = y1 - bh;
        // Alpha is floored at 0.05, so the frame is faintly visible even on its first render.
        float a = Math.max(0.05f, in);

        IntroDraw.nineSlice(g, IntroDraw.DIALOG, x0, y0, bw, bh, IntroDraw.DIALOG_TEX, IntroDraw.DIALOG_B, a);

        IntroActor sp = d.speaker;
        if (sp != null) {
            // the frame style ("light"/"dark") follows the actor
            boolean light = sp.portraitStyle.equals("light");
            class_2960 frame = light ? IntroDraw.PORTRAIT_LIGHT : IntroDraw.PORTRAIT;
            class_2960 edge = light ? IntroDraw.PORTRAIT_LIGHT_EDGE : IntroDraw.PORTRAIT_EDGE;
            // Portrait side is a third of the height clamped to 56..84: h 240 gives 80, h 150
            // gives 56. It sits 3 px above the dialog box.
            int ps = Math.max(56, Math.min(84, h / 3));
            int px = x0 + 4, py = y0 - ps - 3;
            // The light frame insets the picture by 5 px and the dark one by 4, and the inner
            // square loses the inset on both sides.
            int pad = light ? 5 : 4;
            IntroDraw.nineSlice(g, frame, px, py, ps, ps, 48, 10, a);
            int ix = px + pad, iy = py + pad, is = ps - pad * 2;
            // gradient backdrop behind the portrait
            g.method_25296(ix, iy, ix + is, iy + is,
                    IntroDraw.alpha(sp.portraitTop, a), IntroDraw.alpha(sp.portraitBottom, a));
            // a custom portrait texture wins; otherwise the procedural bust
            class_2960 custom = sp.portrait.isEmpty() ? null : class_2960.method_12829(sp.portrait);
            if (custom != null && exists(custom)) {
                RenderSystem.enableBlend();
                // The shader colour carries the fade alpha into the texture and is reset to opaque
                // afterwards, so later draws are not tinted.
                g.method_51422(1f, 1f, 1f, a);
                g.method_25293(custom, ix, iy, is, is, 0, 0, 1, 1, 1, 1);
                g.method_51422(1f, 1f, 1f, 1f);
                RenderSystem.disableBlend();
            } else {
                sp.renderBust(g, ix, iy, is, is, d.typing(now), a);
            }
            IntroDraw.nineSlice(g, edge, px, py, ps, ps, 48, 10, a);
        }

        int tx = x0 + 13, ty = y0 + 9;
        if (!d.name.isEmpty()) {
            IntroDraw.text(g, f, d.name, tx, ty, 1f, IntroDraw.alpha(d.color, a), true, true);
            // A name line pushes the body text down by 12 px.
            ty += 12;
        }
        String full = d.text();
        // Only the part typed so far is wrapped, so the line count grows as text appears.
        String shown = IntroDraw.typewriter(full, d.typed(now));
        List<class_5481> lines = f.method_1728(class_2561.method_43470(shown), bw - 30);
        // Only the last 3 wrapped lines, or 4 without a name line, are drawn, so long text scrolls
        // up while typing. Six lines with a name start at index 3.
        int maxLines = d.name.isEmpty() ? 4 : 3;
        int start = Math.max(0, lines.size() - maxLines);
        for (int i = start; i < lines.size(); i++) {
            g.method_51430(f, lines.get(i), tx, ty, IntroDraw.alpha(WHITE, a), true);
            ty += 11;
        }

        boolean typing = d.typing(now);
        // The continue arrow blinks on and off every 380 ms. It only shows once typing has
        // finished, the dialog is not sticky and it has no options.
        if (!typing && !d.sticky && d.options.isEmpty() && (System.currentTimeMillis() / 380 % 2 == 0)) {
            IntroDraw.text(g, f, "▼", x0 + bw - 16, y1 - 14, 1f, IntroDraw.alpha(d.color, a), true, false);
        }

        // page counter: "1/2"
        if (!typing && d.pages.size() > 1) {
            // Pages are shown 1-based, placed left of the continue arrow's spot, and only after
            // typing ends.
            String pg = (d.page + 1) + "/" + d.pages.size();
            IntroDraw.text(g, f, pg, x0 + bw - 16 - f.method_1727(pg) * 0.7f - 10, y1 - 12,
                    0.7f, IntroDraw.alpha(DIM, a), false, false);
        }

        // The option menu is anchored to the box's right edge and sits just above its top.
        if (d.showOptions(now)) options(g, f, x0 + bw, y0, d);
    }

    private void options(class_332 g, class_327 f, int right, int bottom, IntroScene.Dialog d) {
        int n = d.options.size();
        int mw = 0;
        for (String o : d.options) mw = Math.max(mw, f.method_1727(o));
        // Width fits the longest option plus 36 for the cursor and padding. Height is 15 per row
        // plus 12, so three options give 57.
        mw += 36;
        int rowH = 15;
        int mh = n * rowH + 12;
        int mx = right - mw - 4;
        // The menu's right edge is 4 px in from right, and its bottom is 4 px above bottom.
        int my = bottom - mh - 4;
        IntroDraw.nineSlice(g, IntroDraw.MENU, mx, my, mw, mh, IntroDraw.MENU_TEX, IntroDraw.MENU_B, 1f);
        for (int i = 0; i < n; i++) {
            int ry = my + 6 + i * rowH;
            boolean on = i == d.sel;
            if (on) g.method_25294(mx + 6, ry, mx + mw - 6, ry + rowH - 1,
                    0x46000000 | (d.color & 0xFFFFFF));
            if (on && (System.currentTimeMillis() / 300 % 2 == 0))
                IntroDraw.text(g, f, "▶", mx + 9, ry + 4, 0.9f, d.color, true, false);
            g.method_51433(f, d.options.get(i), mx + 21, ry + 4, on ? WHITE : SOFT, true);
            // Each row's rect spans it 4 px in from the menu sides. Its list position equals the
            // option index that a click passes to inputPick.
            optionRects.add(new int[]{mx + 4, ry, mx + mw - 4, ry + rowH});
        }
    }

    private void chooser(class_332 g, class_327 f, int w, int h, IntroScene s) {
        IntroScene.StarterStep st = s.starter;
        int sel = st.sel;
        String species = st.species(sel);
        String name = IntroScene.displayName(species);
        // Places the name 58 px above the dialog box top: the box bottom is h - 14 and the box is
        // 60 tall.
        int cy = h - 14 - 60 - 58;

        // region header with paging
        if (s.categories.size() > 1) {
            String reg = st.categoryLabel(st.category).toUpperCase(Locale.ROOT);
            float rw = IntroDraw.boldWidth(f, reg) * 1.1f;
            int top = 10;
            IntroDraw.nineSlice(g, IntroDraw.MENU, Math.round(w / 2f - rw / 2f - 34), top - 4,
                    Math.round(rw + 68), 22, IntroDraw.MENU_TEX, IntroDraw.MENU_B, 1f);
            IntroDraw.text(g, f, reg, w / 2f - rw / 2f, top + 3, 1.1f, WHITE, true, true);
            IntroDraw.text(g, f, "◀ Q", w / 2f - rw / 2f - 28, top + 3, 0.85f, s.accent, true, false);
            IntroDraw.text(g, f, "E ▶", w / 2f + rw / 2f + 10, top + 3, 0.85f, s.accent, true, false);
            int n = s.categories.size();
            for (int i = 0; i < n; i++) { // region dots
                // Region dots are 9 px apart and centered: three regions sit at offsets -9, 0 and
                // +9.
                int dx = Math.round(w / 2f - (n - 1) * 4.5f + i * 9);
                int dy = top + 22;
                IntroDraw.disc(g, dx, dy, i == st.category ? 2 : 1, i == st.category ? s.accent : 0xA0FFFFFF);
            }
        }

        // species name (clickable to press Enter)
        float in = 1f;
        IntroDraw.outlined(g, f, name, w / 2f, cy, 2.2f, 0xFFFFFFFF, 0xFF10161E);
        int nw = Math.round(f.method_1727(name) * 2.2f);
        // The click target is centered on w/2, spans the name width at scale 2.2 plus 4 px each
        // side, and is 22 px tall.
        nameRect = new int[]{w / 2 - nw / 2 - 4, cy - 2, w / 2 + nw / 2 + 4, cy + 20};

        // type chips (real Cobblemon data)
        List<String[]> types = types(species);
        int total = 0;
        // Each chip counts its text plus 14 padding plus a 4 px gap. Widths 30 and 40 give total
        // 106, so the row starts at w/2 - 53.
        for (String[] t : types) total += f.method_1727(t[0]) + 14 + 4;
        int px = w / 2 - total / 2;
        int py = cy + 24;
        for (String[] t : types) {
            int tw = f.method_1727(t[0]) + 14;
            // A colour string IntroJson cannot read falls back to grey.
            int col = IntroJson.color(t[1], 0xFF888888);
            g.method_25294(px, py, px + tw, py + 12, IntroDraw.alpha(col, 0.92f * in));
            g.method_51433(f, t[0], px + 7, py + 2, 0xFFFFFFFF, true);
            px += tw + 4;
        }

        // flanking arrows
        float bounce = (float) Math.sin(IntroScene.now() * 6) * 2;
        int n = st.count();
        int left = sel > 0 ? 0xFFFFFFFF : 0x50FFFFFF;
        int right = sel < n - 1 ? 0xFFFFFFFF : 0x50FFFFFF;
        // Arrows sit at least 80 px from center, or 30 px beyond half a long name's width.
        float lx = w / 2f - Math.max(80, nw / 2f + 30) - (sel > 0 ? bounce : 0);
        float rx = w / 2f + Math.max(80, nw / 2f + 30) + (sel < n - 1 ? bounce : 0);
        IntroDraw.outlined(g, f, "◀", lx, cy + 2, 2f, left, 0xFF10161E);
        IntroDraw.outlined(g, f, "▶", rx, cy + 2, 2f, right, 0xFF10161E);
        // Each arrow's click target is 24 px wide and centered on its drawn x.
        leftArrow = new int[]{(int) lx - 12, cy - 4, (int) lx + 12, cy + 22};
        rightArrow = new int[]{(int) rx - 12, cy - 4, (int) rx + 12, cy + 22};

        // pager dots
        for (int i = 0; i < n; i++) {
            // Pager dots are 12 px apart and centered; the selected one is larger and uses the
            // accent colour.
            int dx = w / 2 - (n - 1) * 6 + i * 12;
            int dy = py + 18;
            IntroDraw.disc(g, dx, dy, i == sel ? 2 : 1, i == sel ? s.accent : 0x90FFFFFF);
        }
    }

    /** [displayName, hexColor] type chips for a species via Cobblemon's data. */
    private static List<String[]> types(String species) {
        List<String[]> out = new ArrayList<>();
        // Catching Throwable means any failure keeps the chips added so far, possibly none,
        // instead of breaking the frame.
        try {
            // The species name is lowercased before lookup; an unknown species yields no chips.
            Species sp = PokemonSpecies.getByName(species.toLowerCase(Locale.ROOT));
            if (sp == null) return out;
            ElementalType p = sp.getPrimaryType();
            if (p != null) out.add(new String[]{p.getDisplayName().getString().toUpperCase(Locale.ROOT), typeColor(p.getName())});
            ElementalType q = sp.getSecondaryType();
            if (q != null) out.add(new String[]{q.getDisplayName().getString().toUpperCase(Locale.ROOT), typeColor(q.getName())});
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static String typeColor(String t) {
        // A null or unlisted type name gets the fallback colour; the strings are later read by
        // IntroJson.color.
        return switch (t == null ? "" : t.toLowerCase(Locale.ROOT)) {
            case "fire" -> "#F08030";
            case "water" -> "#4A90E2";
            case "grass" -> "#5CB85C";
            case "electric" -> "#E8C020";
            case "psychic" -> "#F05888";
            case "ice" -> "#6CC8D8";
            case "dragon" -> "#7038F8";
            case "dark" -> "#5C4C40";
            case "fairy" -> "#E890B8";
            case "fighting" -> "#C03028";
            case "poison" -> "#A040A0";
            case "ground" -> "#C8A048";
            case "flying" -> "#8C8CE8";
            case "bug" -> "#98A820";
            case "rock" -> "#B8A038";
            case "ghost" -> "#705898";
            case "steel" -> "#9898B8";
            default -> "#9A9A80";
        };
    }

    /** Chapter deck: a header with numbered progress pips along the top and
     *  a card with the current chapter's title, text and key chips. */
    private void slides(class_332 g, class_327 f, int w, int h, IntroScene.SlidesStep sl) {
        // A negative index draws no deck at all.
        if (sl.index < 0) return;
        int n = sl.chapters.size();
        JsonObject cur = sl.chapter();
        double within = sl.within();
        int accent = sl.accent;

        // header + progress pips along the top
        int top = 10;
        g.method_25294(12, top, 14, top + 20, accent);
        IntroDraw.text(g, f, sl.label.toUpperCase(Locale.ROOT), 18, top, 0.62f, accent, true, true);
        IntroDraw.text(g, f, sl.title.toUpperCase(Locale.ROOT), 18, top + 8, 1f, WHITE, true, true);
        // Segment width shares the space beyond a 220 px reserve among the chapters, minus a 6 px
        // gap, clamped to 26..64. With w 480 and n 4 that is 260/4 - 6 = 59.
        int seg = Math.max(26, Math.min(64, (w - 220) / Math.max(1, n) - 6));
        // Pips are right-aligned with a 14 px margin; the trailing +6 drops the gap after the last
        // one.
        int x0 = w - 14 - n * (seg + 6) + 6;
        double len = sl.seconds > 0 ? sl.seconds : 0; // unbounded chapter: bar sits full
        for (int i = 0; i < n; i++) {
            int x = x0 + i * (seg + 6), y = top;
            boolean done = i < sl.index, now = i == sl.index;
            // numbered pips
            IntroDraw.disc(g, x + 5, y + 5, 5, done || now ? accent : 0xFF3A4253);
            String num = String.valueOf(i + 1);
            g.method_51433(f, num, x + 5 - f.method_1727(num) / 2 + 1, y + 1,
                    done || now ? 0xFF10131B : 0xFFB8C0CE, false);
            // progress bar between pips
            int bx = x + 13, bw = seg - 13;
            g.method_25294(bx, y + 4, bx + bw, y + 6, 0xFF2A3140);
            if (done) g.method_25294(bx, y + 4, bx + bw, y + 6, accent);
            else if (now) {
                // Current chapter's fill is within/len capped at 1: len 10 and within 4 fill 40%.
                // A length of zero or less fills the bar completely.
                double k = len > 0 ? Math.min(1, within / len) : 1;
                g.method_25294(bx, y + 4, bx + (int) Math.round(bw * k), y + 6, accent);
            }
        }

        // card body slides in from the left as the chapter starts
        float in = IntroDraw.ease((float) (within / 0.45));
        // While switching chapters, alpha is capped at 0.25.
        float a = sl.switching() ? Math.min(in, 0.25f) : in; // quick crossfade between chapters
        // A nearly invisible card is skipped entirely, including its chips.
        if (a <= 0.02f) return;
        String title = IntroJson.colorize(IntroJson.str(cur, "title", ""));
        String body = IntroJson.colorize(IntroJson.str(cur, "text", ""));
        String keys = IntroJson.str(cur, "keys", "");
        int cw = Math.min(340, Math.max(210, (int) (w * 0.44f)));
        int pad = 11;
        // Lines are drawn at 0.92 scale, so the wrap width is divided by 0.92. A 300 px card wraps
        // at (300 - 22)/0.92, about 302.
        List<class_5481> lines = f.method_1728(class_2561.method_43470(body), Math.round((cw - pad * 2) / 0.92f));
        // At most five body lines are kept; the rest are dropped.
        if (lines.size() > 5) lines = lines.subList(0, 5);
        List<String[]> chips = chips(keys);
        int chipsH = chips.isEmpty() ? 0 : 16;
        // Height is 32 for the header, plus the body lines, plus 22 for a chip row, plus 10. Three
        // lines with chips give 32 + 28 + 22 + 10 = 92.
        int ch = 32 + Math.round(lines.size() * 10 * 0.92f) + (chipsH > 0 ? 6 + chipsH : 0) + 10;
        int x = 14 - Math.round((1f - in) * 30), y = h - 24 - ch;
        IntroDraw.nineSlice(g, IntroDraw.CARD, x, y, cw, ch, IntroDraw.CARD_TEX, IntroDraw.CARD_B, a);
        g.method_25294(x + 4, y + 6, x + 6, y + ch - 6, IntroDraw.alpha(accent, a));
        String num = String.format(Locale.ROOT, "%02d", sl.index + 1);
        IntroDraw.text(g, f, num, x + pad, y + 9, 1.6f, IntroDraw.alpha(accent, a), true, true);
        float nwid = IntroDraw.boldWidth(f, num) * 1.6f;
        IntroDraw.text(g, f, title.toUpperCase(Locale.ROOT), x + pad + nwid + 7, y + 12, 1.05f, IntroDraw.alpha(WHITE, a), true, true);
        int ty = y + 9 + 14 + 8;
        for (class_5481 line : lines) {
            // Each line gets its own pushed matrix, translated to its spot and scaled 0.92, then
            // popped so the scale does not affect later draws.
            g.method_51448().method_22903();
            g.method_51448().method_46416(x + pad, ty, 0);
            g.method_51448().method_22905(0.92f, 0.92f, 1f);
            g.method_51430(f, line, 0, 0, IntroDraw.alpha(SOFT, a), true);
            g.method_51448().method_22909();
            ty += Math.round(9.2f);
        }
        // control keys below the text, drawn as keycaps
        if (!chips.isEmpty()) {
            int cx = x + pad, cy = ty + 6;
            for (String[] c : chips) {
                int kw = keycap(g, f, c[0], cx, cy, a, accent);
                cx += kw + 5;
                if (!c[1].isEmpty()) {
                    IntroDraw.text(g, f, c[1], cx, cy + 4, 0.8f, IntroDraw.alpha(WHITE, a), false, false);
                    cx += Math.round(f.method_1727(c[1]) * 0.8f) + 10;
                }
                // Stops once the cursor passes 30 px from the card's right edge; the chip that
                // crossed has already been drawn.
                if (cx > x + cw - 30) break;
            }
        }
    }

    /** "keys" text → [[cap, caption], ...], split on runs of three or more
     *  whitespace characters. A segment with no middot is a bare cap ("H")
     *  and renders as a keycap with no caption. */
    private static List<String[]> chips(String keys) {
        List<String[]> out = new ArrayList<>();
        if (keys == null || keys.isBlank()) return out;
        // Single or double spaces stay inside a group. "A·jump   H" gives [["A","jump"],["H",""]].
        for (String group : keys.trim().split("\\s{3,}")) {
            String gr = group.trim();
            if (gr.isEmpty()) continue;
            int dot = gr.indexOf('·');
            if (dot < 0) out.add(new String[]{gr, ""});
            else out.add(new String[]{gr.substring(0, dot).trim(), gr.substring(dot + 1).trim()});
        }
        return out;
    }

    /** A control cap: stacked face + shadow, light text, and an accent rim. */
    private static int keycap(class_332 g, class_327 f, String key, int x, int y, float a, int accent) {
        String k = key.toUpperCase(Locale.ROOT);
        // Width is the bold text width at 0.72 scale plus 9, and is returned so the caller can
        // advance past the cap.
        int kw = Math.round(IntroDraw.boldWidth(f, k) * 0.72f) + 9, kh = 12;
        g.method_25294(x, y + 1, x + kw, y + 1 + kh, IntroDraw.alpha(0xFF0A0D14, a)); // down shadow
        g.method_25294(x, y, x + kw, y + kh, IntroDraw.alpha(0xFF2B3446, a));         // cap face
        g.method_25294(x, y, x + kw, y + 1, IntroDraw.alpha(accent, a * 0.85f));     // accent rim
        IntroDraw.text(g, f, k, x + 4.5f, y + 3, 0.72f, IntroDraw.alpha(WHITE, a), true, true);
        return kw;
    }

    // Existence of custom portrait textures is cached per id, since it is
    // probed every dialog frame.
    private static final Map<class_2960, Boolean> EXISTS = new HashMap<>();

    private static boolean exists(class_2960 rl) {
        // Both results, including failures and misses, are stored, and the map is never cleared,
        // so each id is looked up only once.
        return EXISTS.computeIfAbsent(rl, k -> {
            try {
                return class_310.method_1551().method_1478().method_14486(k).isPresent();
            } catch (Throwable t) {
                return false;
            }
        });
    }
}

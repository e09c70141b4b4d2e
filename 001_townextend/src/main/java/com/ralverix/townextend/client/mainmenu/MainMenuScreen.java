/*
 * Draws an animated, scaled menu screen with a sidebar of nav items, a scrolling list of the
 * current section's entries, a detail pane for the hovered or selected entry, a notice strip and a
 * bottom bar. All layout works in a design space: each frame layout() derives uiScale from screen
 * height, mouse input is divided by it, and drawing happens inside a pose scaled by it. The render
 * method eases scroll toward selected and derives slide and fade factors from the open and close
 * timers. Clicks, wheel and keys change section or selected, or call transitionTo, which records a
 * pending action. Render later calls finish once the close animation ends, and finish runs that
 * action.
 */
package com.ralverix.townextend.client.mainmenu;

import com.ralverix.townextend.client.spins.SpinsFont;
import com.ralverix.townextend.client.spins.SpinsTex;
import com.ralverix.townextend.client.spins.SpinsTheme;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4587;

@Environment(EnvType.CLIENT)
public class MainMenuScreen extends class_437 {

    /**
     * uiScale is screen height / 250 clamped to [0.75, 1.45]; a 300-pixel-high screen gives 1.2,
     * and a 540-pixel-high one gives 2.16, which is clamped to 1.45.
     */
    private static final int DH_REF = 250;
    private static final float MIN_SCALE = 0.75F;
    private static final float MAX_SCALE = 1.45F;

    /**
     * Columns in design units: sidebar 0..88, entry list 88..216, detail pane from 216 to the
     * right edge.
     */
    private static final float SIDE_W = 88F;
    private static final float LIST_W = 128F;
    private static final float PANE_X = SIDE_W + LIST_W;
    private static final float PAD = 11F;
    private static final float ROW_H = 15F;
    private static final float ROW_PITCH = 15F;
    /**
     * Sections with at least this many entries scroll endlessly (slots wrap); shorter ones clamp
     * at both ends.
     */
    private static final int WRAP_MIN = 8;

    private static final float ICON_BOX = 66f;
    private static final float CARD_H = 30f;
    private static final float CARD_MAX_W = 170f;
    private static final float GAP = 14f;

    private static final float BAR_H = 13F;
    private static final float NOTICE_H = 11F;

    private static final String BUILD = "v1.0";

    private static final SpinsTex ICONS =
        SpinsTex.atPath("gui/mainmenu/mainmenu_icons.png", 640, 512, 128, 128);

    private static final int VEIL = 0xBC0B0703;

    private static final int BAND_LIST = 0x7A000000;
    private static final int BAND_PANE = 0x4A000000;
    private static final int HAIRLINE = 0x26E3B341;
    private static final int BAR_BG = 0xE0080502;

    private final List<MainMenuData.Nav> nav;

    /**
     * section indexes nav; selected is a slot number that may leave [0, n) while wrapping; scroll
     * is the animated float that follows selected.
     */
    private int section;
    private int selected;
    private float scroll;

    /**
     * Slots can be negative when the list wraps, so -1 cannot mean "no row"; MIN_VALUE is used
     * instead.
     */
    private static final int NONE = Integer.MIN_VALUE;
    private int hovered = NONE;

    private float uiScale = 1F;
    private float dw = 440F;
    private float dh = DH_REF;
    /**
     * Guards the one-time texture smoothing done on the first render.
     */
    private boolean smoothed;
    /**
     * Zero means no frame has been seen yet, so the first scroll step uses dt = 0.
     */
    private long lastFrame;

    private static final long OPEN_MS = 260L;
    private static final long CLOSE_MS = 160L;
    private static final long ROW_STAGGER_MS = 26L;

    /**
     * Construction time starts the open animation and the per-row stagger.
     */
    private final long openedAt = class_156.method_658();
    private boolean closing;
    private boolean finished;
    private long closeStart;
    /**
     * Action held until the close animation ends; null means just close.
     */
    private Runnable pending;

    public MainMenuScreen() {
        this(MainMenuData.nav());
    }

    public MainMenuScreen(List<MainMenuData.Nav> nav) {
        super(class_2561.method_43470("Main Menu"));
        this.nav = nav;
        // Starts on the first nav item that is a section, or 0 when there is none.
        section = firstSection(nav);
    }

    private static int firstSection(List<MainMenuData.Nav> nav) {
        for (int i = 0; i < nav.size(); i++) {
            if (nav.get(i).isSection()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Non-section nav items yield an empty list, which makes the list, the detail pane, move and
     * Enter do nothing.
     */
    private List<MainMenuEntry> entries() {
        MainMenuData.Nav n = nav.get(section);
        return n.isSection() ? n.entries() : List.of();
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : v > 1F ? 1F : v;
    }

    /**
     * Cubic ease-out: t = 0.5 gives u = 0.5 and 1 - 0.125 = 0.875.
     */
    private static float easeOut(float t) {
        float u = 1F - clamp01(t);
        return 1F - u * u * u;
    }

    /**
     * Cubic ease-in: t = 0.5 gives 0.125.
     */
    private static float easeIn(float t) {
        float k = clamp01(t);
        return k * k * k;
    }

    private float openP() {
        return clamp01((class_156.method_658() - openedAt) / (float) OPEN_MS);
    }

    private float closeP() {
        return closing ? clamp01((class_156.method_658() - closeStart) / (float) CLOSE_MS) : 0F;
    }

    /**
     * 1 at open start, 0 once fully open, back to 1 at close end; an early close during opening
     * adds both parts.
     */
    private float slideK() {
        return (1F - easeOut(openP())) + easeIn(closeP());
    }

    private float fadeK() {
        // Clamped so a close that starts mid-open cannot drive alpha below zero.
        return clamp01(easeOut(openP()) - easeIn(closeP()));
    }

    private void transitionTo(Runnable action) {
        // Only the first request counts, so a second click during the close cannot replace the
        // pending action.
        if (closing) {
            return;
        }
        closing = true;
        closeStart = class_156.method_658();
        pending = action;
    }

    private void finish() {
        // Guarded because render and the key handler can both reach finish; the action is taken
        // and cleared first, then run after method_25419, so it runs at most once.
        if (finished) {
            return;
        }
        finished = true;
        Runnable action = pending;
        pending = null;
        method_25419();
        if (action != null) {
            action.run();
        }
    }

    private void layout() {
        // Example: a 960x540 screen gives 2.16, clamped to 1.45, so dw is about 662 and dh about
        // 372.
        uiScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, (float) field_22790 / DH_REF));
        dw = field_22789 / uiScale;
        dh = field_22790 / uiScale;
    }

    private float contentBottom() {
        return dh - BAR_H;
    }

    private float listCenterY() {
        // Midpoint between the top margin of 8 and the content bottom; the slot equal to scroll is
        // centred here.
        return (8F + contentBottom()) * 0.5F;
    }

    private float rowY(int slot) {
        // With scroll = 2, slot 3 sits one pitch (15) lower and slot 1 one pitch higher.
        return listCenterY() + (slot - scroll) * ROW_PITCH - ROW_H * 0.5F;
    }

    private float fadeRows() {
        // About how many rows fit on each side of the centre, counting a 30-unit step; wrapping
        // lists are capped at (n-1)/2, and there is always at least 1.2. With dh = 250 and n = 8:
        // 229/30 - 0.6 ≈ 7.03, capped to 3.5.
        float fits = (contentBottom() - 8F) / 30F - 0.6F;
        int n = entries().size();
        if (n >= WRAP_MIN) {
            fits = Math.min(fits, (n - 1) * 0.5F);
        }
        return Math.max(1.2F, fits);
    }

    private boolean wraps() {
        return entries().size() >= WRAP_MIN;
    }

    private int slotFrom() {
        // Wrapping lists draw round(scroll) ± span; with fadeRows 3.5 the span is 5, so scroll 0
        // covers slots -5..5. Short lists draw 0..n-1.
        int span = (int) Math.ceil(fadeRows()) + 1;
        return wraps() ? Math.round(scroll) - span : 0;
    }

    private int slotTo() {
        int span = (int) Math.ceil(fadeRows()) + 1;
        return wraps() ? Math.round(scroll) + span : entries().size() - 1;
    }

    private int entryOf(int slot) {
        int n = entries().size();
        // floorMod maps any slot to an entry: with n = 8, slot -1 gives 7 and slot 9 gives 1.
        return n == 0 ? -1 : Math.floorMod(slot, n);
    }

    private float noticeY() {
        return contentBottom() - 8F - NOTICE_H;
    }

    private float paneCx() {
        return PANE_X + (dw - PANE_X) * 0.5F;
    }

    private float cardW() {
        return Math.min(CARD_MAX_W, dw - PANE_X - 24F);
    }

    private float groupY() {
        float top = 10F;
        float bottom = noticeY() - 8F;
        // Centres the 110-unit block (icon box, gap, card) between y = 10 and just above the
        // notice, pinned at 10 when space runs short.
        return top + Math.max(0F, (bottom - top - (ICON_BOX + GAP + CARD_H)) * 0.5F);
    }

    private double mdx(double mouseX) {
        // Screen-to-design conversion, the inverse of the pose scale used for drawing.
        return mouseX / uiScale;
    }

    private double mdy(double mouseY) {
        return mouseY / uiScale;
    }

    private int rowAt(double mx, double my) {
        // Only the list column inside the content area can hit; rows at 0.25 alpha or fainter
        // cannot be hovered or clicked.
        if (mx < SIDE_W || mx >= PANE_X || my < 8F || my >= contentBottom()) {
            return NONE;
        }
        for (int slot = slotFrom(); slot <= slotTo(); slot++) {
            float y = rowY(slot);
            if (my >= y && my < y + ROW_H && rowAlpha(slot) > 0.25F) {
                return slot;
            }
        }
        return NONE;
    }

    private float rowAlpha(int slot) {
        float off = Math.abs(slot - scroll);
        // Full alpha within 0.6 slots of scroll, then a linear fade over fadeRows; off = 2.35 with
        // fadeRows 3.5 gives 1 - 1.75/3.5 = 0.5.
        return clamp01(1F - Math.max(0F, off - 0.6F) / fadeRows());
    }

    private float rowFocus(int slot) {
        // 1 at the centre, 0 beyond about 0.59 slots; drives row colour and text size.
        return clamp01(1F - Math.abs(slot - scroll) * 1.7F);
    }

    private MainMenuEntry shown() {
        List<MainMenuEntry> list = entries();
        if (list.isEmpty()) {
            return null;
        }
        // A hovered row takes precedence over the selection in the detail pane.
        int i = entryOf(hovered != NONE ? hovered : selected);
        return list.get(i);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        method_25420(g, mouseX, mouseY, partialTick);
        g.method_25294(0, 0, field_22789, field_22790, VEIL);

        // Smoothing is applied once, on the first rendered frame.
        if (!smoothed) {
            smoothed = true;
            SpinsTex.smoothAll();
            ICONS.smooth();
        }
        // Layout comes first so every coordinate below, including the hover test, uses the current
        // window size.
        layout();
        advanceScroll();

        double mx = mdx(mouseX);
        double my = mdy(mouseY);
        // Hover is cleared while closing, so the detail pane stays on the selected entry.
        hovered = closing ? NONE : rowAt(mx, my);

        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_22905(uiScale, uiScale, 1F);

        bands(g);

        float k = slideK();
        float fade = fadeK();
        pose.method_22903();
        // Only the sidebar slides, up to 112 units left, following slideK.
        pose.method_46416(-112F * k, 0F, 0F);
        sidebar(g, mx, my);
        pose.method_22909();
        carousel(g);
        detail(g, fade);
        notice(g, fade);
        pose.method_22909();

        // Drawn after the scaled pose is popped because it computes its own top edge in screen
        // pixels.
        bottomBar(g, mouseX, mouseY, fade);

        // Darkening is the larger of the remaining open progress and the close progress, with
        // alpha up to 190.
        float veil = Math.max(1F - easeOut(openP()), easeIn(closeP()));
        if (veil > 0.01F) {
            g.method_25294(0, 0, field_22789, field_22790, ((int) (veil * 190F)) << 24);
        }
        if (closing && closeP() >= 1F) {
            finish();
        }
    }

    /**
     * Exponential follow: at 60 fps dt ≈ 0.0167, so scroll closes about 25% of the gap per frame;
     * dt is capped at 0.1 s so a stall cannot overshoot.
     */
    private void advanceScroll() {
        long now = class_156.method_658();
        float dt = lastFrame == 0L ? 0F : Math.min(0.1F, (now - lastFrame) / 1000F);
        lastFrame = now;
        scroll += (selected - scroll) * Math.min(1F, dt * 15F);
        // After settling, an out-of-range wrapped selection is folded into [0, n) together with
        // scroll; the same entries map to the new slots, so nothing jumps. With n = 8, selected 8
        // becomes 0.
        if (Math.abs(selected - scroll) < 0.001F) {
            scroll = selected;
            int n = entries().size();
            if (n > 0 && (selected < 0 || selected >= n)) {
                selected = Math.floorMod(selected, n);
                scroll = selected;
            }
        }
    }

    private void bands(class_332 g) {
        int w = Math.round(dw);
        int bottom = Math.round(contentBottom());
        g.method_25294(Math.round(SIDE_W), 0, Math.round(PANE_X), bottom, BAND_LIST);
        g.method_25294(Math.round(PANE_X), 0, w, bottom, BAND_PANE);
        g.method_25294(Math.round(SIDE_W), 0, Math.round(SIDE_W) + 1, bottom, HAIRLINE);
        g.method_25294(Math.round(PANE_X), 0, Math.round(PANE_X) + 1, bottom, HAIRLINE);
    }

    private void sidebar(class_332 g, double mx, double my) {
        ICONS.cell(g, 16, 9F, 15F, 9F, 0xFFE3B341);

        float tx = 20F;
        float target = SpinsTheme.height(1.15F);
        float titleH = SpinsFont.UI.fit("Main Menu", target, SIDE_W - tx - 5F);
        SpinsFont.UI.draw(g, "Main Menu", tx, 14F + (target - titleH) * 0.5F, titleH, 0xFFF5D67B);
        float uw = (tx - 9F) + SpinsFont.UI.width("Main Menu", titleH) + 3F;
        SpinsTex.scrimLeft(g, 9F, 14F + target + 3F, uw, 1.2F, SpinsTheme.withAlpha(0xFFE3B341, 0.85F));

        // Items stack up from the content bottom, starting 13 units per item above it but spaced
        // 16 apart; navY repeats this so clicks line up with drawing.
        float y = contentBottom() - 20F - nav.size() * 13F;
        for (int i = 0; i < nav.size(); i++) {
            MainMenuData.Nav n = nav.get(i);
            boolean active = n.isSection() && i == section;
            boolean hot = mx >= 0 && mx < SIDE_W && my >= y - 3F && my < y + 10F;
            int color = active ? 0xFFF0E2C0 : hot ? 0xFFE3B341 : 0xFF8A7350;
            SpinsTheme.text(g, n.label().toUpperCase(Locale.ROOT), 11F, y, 0.8F, color);
            if (active) {
                float w = SpinsTheme.width(n.label().toUpperCase(Locale.ROOT), 0.8F);
                SpinsTheme.text(g, ">", 11F + w + 4F, y, 0.8F, 0xFFE3B341);
            }
            y += 16F;
        }
    }

    private float navY(int i) {
        // Same positions as the sidebar loop; method_25402 uses it for nav hit tests.
        return contentBottom() - 20F - nav.size() * 13F + i * 16F;
    }

    private void carousel(class_332 g) {
        List<MainMenuEntry> list = entries();
        if (list.isEmpty()) {
            return;
        }
        long now = class_156.method_658();
        float out = easeIn(closeP());
        // Clips list rows to the list column; method_44380 at the end removes the clip.
        scissor(g, SIDE_W + 1F, 0F, LIST_W - 1F, contentBottom());
        selectionBand(g, fadeK());
        for (int slot = slotFrom(); slot <= slotTo(); slot++) {
            float a = rowAlpha(slot);
            if (a <= 0.01F) {
                continue;
            }
            // rows farther from the selection slide in later
            float p = clamp01((now - openedAt - Math.abs(slot - selected) * ROW_STAGGER_MS) / (float) OPEN_MS);
            // Combines this row's remaining slide-in with close progress; it shifts the row right
            // by that fraction of LIST_W and lowers its alpha.
            float in = (1F - easeOut(p)) + out;
            a = a * clamp01(1F - in);
            row(g, list.get(entryOf(slot)), rowY(slot), slot, a, in);
        }
        g.method_44380();
    }

    private void selectionBand(class_332 g, float fade) {
        if (fade <= 0.01F) {
            return;
        }
        // The band stays fixed at the list centre while rows scroll through it.
        float y = listCenterY() - ROW_H * 0.5F;

        int x0 = Math.round(SIDE_W + 1F);
        int x1 = Math.round(PANE_X);
        int y0 = Math.round(y);
        int y1 = y0 + Math.round(ROW_H);

        g.method_25294(x0, y0, x1, y1, SpinsTheme.withAlpha(0xFF6B4E16, 0.62F * fade));
        SpinsTex.GLOW.drawCentered(g, (x0 + x1) * 0.5F, y + ROW_H * 0.5F, 243.2F,
            ROW_H * 1.15F, SpinsTheme.withAlpha(0xFF8A6624, 0.5F * fade));

        rule(g, x0, y0, x1 - x0, SpinsTheme.withAlpha(0xFFE3B341, 0.22F * fade));
        rule(g, x0, y1 - 1F, x1 - x0, SpinsTheme.withAlpha(0xFF120A04, 0.35F * fade));
        SpinsTex.diamond(g, 204F, y + ROW_H * 0.5F, 4.6F,
            SpinsTheme.withAlpha(0xFFF5D67B, fade));
    }

    private void row(class_332 g, MainMenuEntry entry, float y, int slot, float alpha, float in) {
        float focus = rowFocus(slot);
        float cy = y + ROW_H * 0.5F;
        float x = SIDE_W + 1F + LIST_W * in;

        int iconColor = SpinsTheme.mix(0xFFB8862F, 0xFFF5D67B, focus);
        ICONS.cell(g, entry.icon(), x + 11F, cy - 4F, 8F, SpinsTheme.withAlpha(iconColor, alpha));

        // Text grows from 0.80 to about 0.95 as the row reaches the centre.
        float scale = 0.80F + 0.14999998F * focus;
        int color = SpinsTheme.mix(0xFF8A7350, 0xFFF0E2C0, focus);
        textFit(g, entry.label().toUpperCase(Locale.ROOT), x + 26F,
            cy - SpinsTheme.height(scale) * 0.5F, scale, 82F, SpinsTheme.withAlpha(color, alpha));
    }

    private void detail(class_332 g, float fade) {
        MainMenuEntry entry = shown();
        if (entry == null || fade <= 0.01F) {
            return;
        }
        float cx = paneCx();
        float top = groupY();

        float bx = cx - ICON_BOX * 0.5F;
        SpinsTex.panelDark(g, bx, top, ICON_BOX, ICON_BOX, SpinsTheme.withAlpha(0xFFFFFFFF, fade));
        SpinsTex.frame(g, bx, top, ICON_BOX, ICON_BOX, SpinsTheme.withAlpha(0xFFFFFFFF, fade));
        // Sine pulse in 0..1 with a period of 2π·620 ≈ 3.9 s, tied to the time since opening.
        float pulse = 0.5F + 0.5F * (float) Math.sin((class_156.method_658() - openedAt) / 620.0F);
        SpinsTex.glow(g, cx, top + ICON_BOX * 0.5F, ICON_BOX * 0.52F,
            SpinsTheme.withAlpha(0xFFB8862F, (0.26F + 0.12F * pulse) * fade));
        ICONS.cell(g, entry.icon(), cx - 21F, top + ICON_BOX * 0.5F - 21F, 42F,
            SpinsTheme.withAlpha(0xFFE3B341, fade));

        // Capped at 170 but shrinks to the pane width minus 24 on narrow screens.
        float w = cardW();
        float x = cx - w * 0.5F;
        float y = top + ICON_BOX + GAP;
        SpinsTex.panelDark(g, x, y, w, CARD_H, SpinsTheme.withAlpha(0xFFFFFFFF, fade));
        corners(g, x, y, w, CARD_H, SpinsTheme.withAlpha(0xFFE3B341, 0.9F * fade));
        centerFit(g, entry.label().toUpperCase(Locale.ROOT), cx, y + (CARD_H - SpinsTheme.height(1.5F)) * 0.5F,
            1.5F, w - 20F, SpinsTheme.withAlpha(0xFFF0E2C0, fade));
    }

    private void centerFit(class_332 g, String s, float cx, float y, float scale, float maxW, int argb) {
        float target = SpinsTheme.height(scale);
        float h = fitted(s, target, maxW);
        SpinsFont.UI.center(g, SpinsFont.UI.clip(s, h, maxW), cx, y + (target - h) * 0.5F, h, argb);
    }

    private void textFit(class_332 g, String s, float x, float y, float scale, float maxW, int argb) {
        float target = SpinsTheme.height(scale);
        float h = fitted(s, target, maxW);
        SpinsFont.UI.draw(g, SpinsFont.UI.clip(s, h, maxW), x, y + (target - h) * 0.5F, h, argb);
    }

    private static float fitted(String s, float target, float maxW) {
        // Text never shrinks below 78% of the target height; anything still too wide is clipped by
        // the callers.
        return Math.max(target * 0.78F, SpinsFont.UI.fit(s, target, maxW));
    }

    private void corners(class_332 g, float x, float y, float w, float h, int argb) {
        // Draws an L-shaped 9-unit bracket, one horizontal and one vertical 1-unit line, at each
        // of the four corners.
        float len = 9F;
        for (int sx = 0; sx < 2; sx++) {
            for (int sy = 0; sy < 2; sy++) {
                float px = sx == 0 ? x : x + w - len;
                float py = sy == 0 ? y : y + h - 1F;
                rule(g, px, py, len, argb);
                float qx = sx == 0 ? x : x + w - 1F;
                float qy = sy == 0 ? y : y + h - len;
                g.method_25294(Math.round(qx), Math.round(qy), Math.round(qx) + 1, Math.round(qy + len), argb);
            }
        }
    }

    private void rule(class_332 g, float x, float y, float w, int argb) {
        // One-unit-high horizontal line with rounded pixel ends.
        g.method_25294(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y) + 1, argb);
    }

    private void notice(class_332 g, float fade) {
        if (fade <= 0.01F) {
            return;
        }
        float x = PANE_X + 8F;
        float y = noticeY();
        // The strip runs from 8 units inside the pane to 10 units from the right edge.
        float w = (dw - 10F) - x;
        SpinsTex.panelDark(g, x, y, w, NOTICE_H, SpinsTheme.withAlpha(0xFFFFFFFF, fade));
        SpinsTex.diamond(g, x + 7F, y + NOTICE_H * 0.5F, 3.4F, SpinsTheme.withAlpha(0xFFE3B341, fade));

        float ty = y + (NOTICE_H - SpinsTheme.height(0.7F)) * 0.5F;
        SpinsTheme.text(g, "NOTICE", x + 12F, ty, 0.7F, SpinsTheme.withAlpha(0xFFE3B341, fade));
        float lw = SpinsTheme.width("NOTICE", 0.7F);
        textFit(g, "Need help? Use /discord for support", x + 17F + lw, ty, 0.7F, w - lw - 23F,
            SpinsTheme.withAlpha(0xFFD8C9A0, fade));
    }

    private void bottomBar(class_332 g, int mouseX, int mouseY, float fade) {
        // The bar background is drawn unscaled and regardless of fade; the text is drawn in a
        // scaled pose, with the top converted back to design units.
        int top = field_22790 - Math.round(BAR_H * uiScale);
        g.method_25294(0, top, field_22789, field_22790, BAR_BG);
        g.method_25294(0, top, field_22789, top + 1, HAIRLINE);
        if (fade <= 0.01F) {
            return;
        }

        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_22905(uiScale, uiScale, 1F);

        float y = top / uiScale;
        float ty = y + (BAR_H - SpinsTheme.height(0.7F)) * 0.5F;

        // Same 45-unit hot zone as the close click test in method_25402.
        boolean hot = !closing && mouseY >= top && mdx(mouseX) < 45;
        SpinsTheme.text(g, "X", 11F, ty, 0.7F,
            SpinsTheme.withAlpha(hot ? 0xFFF5D67B : 0xFFE3B341, fade));
        SpinsTheme.text(g, "", 19F, ty, 0.7F,
            SpinsTheme.withAlpha(hot ? 0xFFF0E2C0 : 0xFF8A7350, fade));

        SpinsTheme.right(g, BUILD, dw - 11F, ty, 0.7F,
            SpinsTheme.withAlpha(0xFF8A7350, fade * 0.8F));
        pose.method_22909();
    }

    private void scissor(class_332 g, float x, float y, float w, float h) {
        // Converts the design-space rectangle to screen units by multiplying by uiScale, the
        // reverse of mdx/mdy.
        int x0 = Math.round(x * uiScale);
        int y0 = Math.round(y * uiScale);
        g.method_44379(x0, y0, x0 + Math.round(w * uiScale), y0 + Math.round(h * uiScale));
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // All clicks are consumed while closing; tests then run in order: bottom bar, nav items,
        // list rows.
        if (closing) {
            return true;
        }
        if (button != 0) {
            return super.method_25402(mouseX, mouseY, button);
        }
        double mx = mdx(mouseX);
        double my = mdy(mouseY);

        if (my >= contentBottom() && mx < 45) {
            click();
            transitionTo(null);
            return true;
        }

        for (int i = 0; i < nav.size(); i++) {
            float y = navY(i);
            if (mx >= 0 && mx < SIDE_W && my >= y - 3F && my < y + 10F) {
                click();
                MainMenuData.Nav n = nav.get(i);
                if (n.isSection()) {
                    // A section switch resets selection and scroll at once, with no easing.
                    section = i;
                    selected = 0;
                    scroll = 0F;
                } else if (n.action() != null) {
                    transitionTo(n.action());
                }
                return true;
            }
        }

        int row = rowAt(mx, my);
        if (row != NONE) {
            click();
            // The slot may be out of range while wrapping; advanceScroll folds it later, and
            // entryOf picks the activated entry.
            selected = row;
            transitionTo(entries().get(entryOf(row)).activate());
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Positive deltaY moves the selection up one, negative moves it down one.
        if (!closing && deltaY != 0.0) {
            move(deltaY > 0 ? -1 : 1);
            return true;
        }
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While closing, key 256 skips the rest of the animation by finishing immediately; every
        // key is consumed.
        if (closing) {
            if (keyCode == 256) {
                finish();
            }
            return true;
        }
        switch (keyCode) {
            case 256 -> {
                transitionTo(null);
                return true;
            }
            case 265 -> {
                move(-1);
                return true;
            }
            case 264 -> {
                move(1);
                return true;
            }
            case 257, 335 -> {
                List<MainMenuEntry> list = entries();
                if (!list.isEmpty()) {
                    click();
                    transitionTo(list.get(entryOf(selected)).activate());
                }
                return true;
            }
            default -> {
                return super.method_25404(keyCode, scanCode, modifiers);
            }
        }
    }

    private void move(int delta) {
        int n = entries().size();
        if (n == 0) {
            return;
        }
        // Wrapping lets selected run past [0, n) until advanceScroll folds it; other lists clamp,
        // and the sound still plays at an end.
        selected = wraps() ? selected + delta : Math.max(0, Math.min(n - 1, selected + delta));
        SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.35F);
    }

    private void click() {
        SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.1F);
    }

    public boolean method_25421() {
        return false;
    }
}

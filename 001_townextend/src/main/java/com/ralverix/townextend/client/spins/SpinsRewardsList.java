/*
 * Holds the open state and page of a full-screen reward pool panel and draws it from a
 * SpinDataPacket: a fading backdrop, a header with a BACK button, up to eight reward rows in two
 * columns showing each reward's share of the total weight, and a pager. open resets page and
 * direction and restarts the entrance animations. render stores the BACK, previous and next
 * rectangles it lays out, and click and clickableAt test against those stored rectangles, so they
 * act on whatever the last render drew. refresh replaces the data only while open; close only
 * hides the panel and keeps the data and page.
 */
package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;

/**
 * Whole-page reward pool list with motion: every page turn slides the rows in
 * the drawn direction, the page eases in, the backdrop fades in on open, and
 * each row lifts and tints its prize color on hover.
 */
@Environment(EnvType.CLIENT)
public final class SpinsRewardsList {

    private static final int COLS = 2;
    private static final int ROWS = 4;
    /**
     * Eight rewards per page.
     */
    private static final int PER_PAGE = COLS * ROWS;
    private static final float ROW_H = 42;
    private static final float GAP_X = 8;
    private static final float GAP_Y = 6;

    private boolean open;
    private SpinDataPacket data;
    private int page;
    private String title = "";
    /**
     * Hit rectangles as x, y, width, height, written by render and read by click and clickableAt.
     */
    private float[] back = new float[4];
    private float[] prev = new float[4];
    private float[] next = new float[4];
    /**
     * Direction of the last page turn: -1 or 1, or 0 after open, which makes rows rise in rather
     * than slide.
     */
    private int dir;

    public boolean active() {
        return open;
    }

    public void open(SpinDataPacket data) {
        open = true;
        this.data = data;
        page = 0;
        dir = 0;
        title = data == null ? "" : SpinsTheme.plain(data.title());
        // Restarts both entrance animations: the backdrop and header one, and the row one.
        SpinsAnim.UI.mark("in:pool");
        SpinsAnim.UI.mark("in:poolpage");
    }

    /** True if the cursor is over one of the pool panel's clickable controls. */
    public boolean clickableAt(double mouseX, double mouseY) {
        if (!open) return false;
        for (float[] r : new float[][]{back, prev, next})
            if (SpinsTheme.inRect(mouseX, mouseY, r[0], r[1], r[2], r[3])) return true;
        return false;
    }

    public void close() {
        open = false;
    }

    public void refresh(SpinDataPacket data) {
        // Ignored while closed, so reopening must pass its own packet to open.
        if (open) this.data = data;
    }

    private List<SpinDataPacket.Entry> entries() {
        // A null packet or null reward list is treated as an empty pool.
        return data == null || data.rewards() == null ? List.of() : data.rewards();
    }

    private int pages() {
        // Ceiling division with a floor of one page: 9 rewards give 2 pages.
        return Math.max(1, (entries().size() + PER_PAGE - 1) / PER_PAGE);
    }

    private float totalWeight() {
        float total = 0;
        // Negative chances count as zero, matching how row computes each share.
        for (SpinDataPacket.Entry e : entries()) total += Math.max(0, e.chance());
        return total;
    }

    /** Drop chance as a percentage: no decimals from 10% up, two decimals below. */
    public static String pct(float v) {
        // Locale.ROOT keeps a dot as the decimal separator; e.g. 12.6 prints "13%" and 2.5 prints
        // "2.50%".
        if (v >= 10f) return String.format(Locale.ROOT, "%.0f%%", v);
        if (v >= 1f) return String.format(Locale.ROOT, "%.2f%%", v);
        return String.format(Locale.ROOT, "%.2f%%", v);
    }

    public void render(class_332 g, float fx, float fy, float fw, float fh,
                       double mouseX, double mouseY, List<class_2561> tooltip) {
        if (!open) return;
        SpinsAnim anim = SpinsAnim.UI;
        g.method_51448().method_22903();
        SpinsChrome.overlay(g);
        // Backdrop opacity rises linearly from 0 to 1 over the first 160 after the "in:pool" mark.
        float bg = SpinsTheme.clamp01(anim.since("in:pool") / 160f);
        SpinsChrome.line(g, fx - 12, fy - 12, fw + 24, fh + 24, SpinsTheme.withAlpha(0xF2120A04, bg));
        // header eases down and fades in over the dimmed backdrop
        float hp = SpinsTheme.easeOut(anim.appear("in:pool", 40, 320));
        // Header starts 8 px higher and eases down into place as hp reaches 1.
        float hy = -8 * (1 - hp);
        SpinsTheme.text(g, "REWARD POOL", fx, fy + hy, 1.5f, SpinsTheme.withAlpha(0xFFFFFFFF, hp));
        SpinsTheme.text(g, title + " - drop chance per reward", fx, fy + 18 + hy, 0.8f,
                SpinsTheme.withAlpha(0xFF8A7350, hp));

        float bw = 54, bh = 18;
        float bx = fx + fw - bw;
        // BACK is drawn once the header has started appearing, shifted with it; the mouse y is
        // shifted by -hy so hover matches the moved button.
        if (hp > 0) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, hy, 0);
            SpinsUi.btn("pool:back", bx, fy, bw, bh).icon(2, SpinsUi.Motion.LEFT)
                    .label("BACK", 0.95f, 0xFFFFFFFF)
                    .draw(g, (float) mouseX, (float) (mouseY - hy), null);
            g.method_51448().method_22909();
        }
        // The stored BACK rectangle is the settled position, set even before the button shows, so
        // clicks use the final place mid-animation.
        back = new float[]{bx, fy, bw, bh};

        List<SpinDataPacket.Entry> all = entries();
        // Clamps the page to the current page count, since refreshed data may hold fewer rewards
        // than when the page was chosen.
        int p = Math.max(0, Math.min(pages() - 1, page));
        int from = p * PER_PAGE;
        float colW = (fw - GAP_X) / COLS;
        float y0 = fy + 34;
        float total = totalWeight();
        for (int i = 0; i < PER_PAGE && from + i < all.size(); i++) {
            int col = i % COLS, row = i / COLS;
            float x = fx + col * (colW + GAP_X);
            float y = y0 + row * (ROW_H + GAP_Y);
            // a page turn slides the rows in the drawn direction; first open pops them in
            float rp = SpinsTheme.easeOut(anim.appear("in:poolpage", 90 + i * 40L, 300));
            if (rp <= 0) continue;
            float dx = dir * 18 * (1 - rp);
            // On a fresh open (dir 0) rows rise 10 px; after a turn they slide 18 px horizontally
            // from the side given by dir.
            float dy = dir == 0 ? 10 * (1 - rp) : 0;
            g.method_51448().method_22903();
            g.method_51448().method_46416(dx, dy, 0);
            row(g, all.get(from + i), from + i, x, y, colW, total,
                    mouseX - dx, mouseY - dy, tooltip);
            g.method_51448().method_22909();
            if (rp < 1f) SpinsChrome.veilColor(g, x + dx - 3, y + dy - 3, colW + 6, ROW_H + 6,
                    SpinsTheme.withAlpha(0xFF120A04, 1 - rp));
        }
        if (all.isEmpty()) {
            SpinsTheme.center(g, "THE POOL IS EMPTY", fx + fw / 2f, y0 + 40, 0.95f, 0xFF8A7350);
        }

        // pagination
        float navY = y0 + PER_PAGE / COLS * (ROW_H + GAP_Y) + 2;
        float cx = fx + fw / 2f;
        if (pages() > 1) {
            String label = "PAGE " + (p + 1) + " / " + pages();
            float lw = SpinsTheme.width(label, 0.8f);
            // Previous sits 24 px left of the label's left edge (its 16 px width leaves an 8 px
            // gap); next sits 8 px right of the label.
            float ax = cx - lw / 2f - 24;
            float rxn = cx + lw / 2f + 8;
            SpinsUi.btn("pool:prev", ax, navY, 16, 14)
                    .icon(2, SpinsUi.Motion.LEFT).draw(g, (float) mouseX, (float) mouseY, null);
            SpinsUi.btn("pool:next", rxn, navY, 16, 14)
                    .icon(3, SpinsUi.Motion.RIGHT).draw(g, (float) mouseX, (float) mouseY, null);
            SpinsTheme.center(g, label, cx, navY + 3, 0.8f, 0xFFF0E2C0);
            prev = new float[]{ax, navY, 16, 14};
            next = new float[]{rxn, navY, 16, 14};
        } else {
            // With one page the pager is not drawn and its stored rectangles are replaced with
            // empty ones.
            prev = new float[4];
            next = new float[4];
        }
        g.method_51448().method_22909();
    }

    private void row(class_332 g, SpinDataPacket.Entry e, int index, float x, float y, float w,
                     float total, double mouseX, double mouseY, List<class_2561> tooltip) {
        // Sold out applies only to limited rewards (limit > 0) with nothing remaining; it greys
        // the tone, drops the glow and changes the chip and tooltip.
        boolean soldOut = e.limit() > 0 && e.remaining() <= 0;
        int tone = soldOut ? 0xFF8A7350 : SpinsTheme.rarityColor(e.rarity());
        boolean hover = SpinsTheme.inRect(mouseX, mouseY, x, y, w, ROW_H);
        // Hover is keyed by the reward's absolute index, not its slot on the page.
        float hv = SpinsAnim.UI.hover("pool:row:" + index, hover, false);

        SpinsChrome.shadow(g, x, y, w, ROW_H, hv * 0.8f);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -1.5f * hv, 0);
        SpinsChrome.box(g, 3, x, y, w, ROW_H, true);
        if (hv > 0.01f) {
            SpinsChrome.vgrad(g, x + 1, y + 1, w - 2, ROW_H - 2,
                    SpinsTheme.withAlpha(tone, 0.10f * hv), SpinsTheme.withAlpha(tone, 0.0f));
        }
        SpinsChrome.outline(g, x, y, w, ROW_H, SpinsTheme.mix(0xFF140C05, tone, hv));
        // rarity rail on the left, widening with hover
        SpinsChrome.rect(g, x + 1, y + 1, 2 + 1.5f * hv, ROW_H - 2, tone);

        float wy = y + 4;
        float ws = 34;
        SpinsChrome.well(g, x + 5, wy, ws, ws);
        if (!soldOut) {
            SpinsTex.glow(g, x + 5 + ws / 2, wy + ws / 2, ws * (0.5f + 0.15f * hv),
                    SpinsTheme.withAlpha(tone, 0.18f + 0.14f * hv));
        }
        SpinsTheme.item(g, e.stack(), x + 5 + ws / 2, wy + ws / 2, 1.6f + 0.3f * hv);

        String nombre = SpinsTheme.prizeName(e.name(), e.stack()).toUpperCase(Locale.ROOT);
        float tx = x + ws + 12;
        // Leaves 52 px at the right for the percentage.
        float maxW = w - (ws + 12) - 52;
        // The lighter hover tone is applied only after the outline, rail and glow, so it tints the
        // name alone.
        if (hv > 0.01f) tone = SpinsTheme.mix(tone, 0xFFFFFFFF, 0.25f * hv);
        boolean limitado = e.limit() > 0;
        // A limited reward moves its name up from y + 16 to y + 10 to make room for the chip at y
        // + 23.
        SpinsTheme.textFit(g, nombre, tx, y + (limitado ? 10 : 16), 0.95f, maxW, tone);
        if (limitado) {
            String chip = soldOut ? "SOLD OUT" : "LIMITED " + e.remaining() + "/" + e.limit();
            float cw = SpinsTheme.width(chip, 0.7f) + 8;
            int c = soldOut ? 0xFF8A7350 : 0xFFFF5252;
            SpinsChrome.chip(g, tx, y + 23, cw, 10, c);
            SpinsTheme.center(g, chip, tx + cw / 2f, y + 25, 0.7f, c);
        }

        // Share of the total weight in percent; e.g. chances 3 and 1 give 75 and 25. A zero total
        // shows 0 instead of dividing by zero.
        float chance = total <= 0 ? 0 : Math.max(0, e.chance()) / total * 100;
        SpinsTheme.right(g, pct(chance), x + w - 8, y + 16, 0.95f,
                soldOut ? 0xFF8A7350 : SpinsTheme.mix(0xFFE3B341, 0xFFF5D67B, hv));
        g.method_51448().method_22909();

        if (hover) {
            tooltip.add(class_2561.method_43470(nombre));
            tooltip.add(class_2561.method_43470("§7" + SpinsTheme.rarityName(e.rarity()) + " - " + pct(chance)));
            if (limitado) tooltip.add(class_2561.method_43470("§c" + (soldOut ? "SOLD OUT" : e.remaining() + " of " + e.limit() + " left")));
            if (e.lore() != null) tooltip.addAll(e.lore());
        }
    }

    public boolean click(double mouseX, double mouseY) {
        // Returns false only when closed; while open every click is consumed, even on empty space.
        if (!open) return false;
        // BACK is tested first and closes without changing the page.
        if (SpinsTheme.inRect(mouseX, mouseY, back[0], back[1], back[2], back[3])) {
            close();
            SpinsTheme.sound(class_3417.field_15015.comp_349(), 0.9f);
            return true;
        }
        if (SpinsTheme.inRect(mouseX, mouseY, prev[0], prev[1], prev[2], prev[3])) {
            // Pages wrap both ways; adding pages() before the modulo keeps the result
            // non-negative, so previous from page 0 goes to the last page.
            page = (page - 1 + pages()) % pages();
            turn(-1, "pool:prev", 0.9f);
        } else if (SpinsTheme.inRect(mouseX, mouseY, next[0], next[1], next[2], next[3])) {
            page = (page + 1) % pages();
            turn(1, "pool:next", 1.1f);
        }
        return true; // the whole page is intrusive while open
    }

    /**
     * Records the slide direction, animates the pressed button, replays the row entrance and plays
     * a click at the given pitch.
     */
    private void turn(int direction, String button, float pitch) {
        dir = direction;
        SpinsAnim.UI.press(button);
        SpinsAnim.UI.mark("in:poolpage");
        SpinsTheme.sound(class_3417.field_17481, pitch, 0.6f);
    }

    public List<class_2561> emptyTooltip() {
        // Returns a new mutable list on each call.
        return new ArrayList<>();
    }
}

/*
 * Draws a spin-progression panel from a SpinProgressPacket: a header with an optional pager and a
 * spin counter, a bar filled toward the last tier's spin count with a notch at each tier, and a
 * row of up to PER_PAGE milestone cards. block is the entry point and calls node for each card on
 * the chosen page; node uses prizeLine and check. pages and pageOfNext let a caller pick and clamp
 * the page number it passes back into block. Fill, hover and page-in motion live in the shared
 * SpinsAnim.UI state under string keys built from the machine id and tier spin counts, so those
 * keys must stay stable from frame to frame.
 */
package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinProgressPacket;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Spin progression block: the progress bar with milestone notches and the
 * paginated milestone strip.
 */
@Environment(EnvType.CLIENT)
public final class SpinsProgress {

    /**
     * The node row's height is derived from this total, so changing it resizes every milestone
     * card.
     */
    public static final float HEIGHT = 58f; // px
    public static final int PER_PAGE = 4;
    private static final float PAD = 6f;
    private static final float HEAD_H = 14f;
    private static final float BAR_H = 8f;
    private static final float NODE_GAP = 5f;

    private SpinsProgress() {
    }

    /** Number of milestone pages (at least 1). */
    public static int pages(List<SpinProgressPacket.Tier> tiers) {
        // A null list is treated as zero tiers.
        int count = tiers == null ? 0 : tiers.size();
        // Ceiling division with a floor of one page: 0 tiers give 1, 4 give 1, 5 give 2.
        return Math.max(1, (count + PER_PAGE - 1) / PER_PAGE);
    }

    /** Page holding the first tier not yet reached by opens, or the last page when all are reached. */
    public static int pageOfNext(List<SpinProgressPacket.Tier> tiers, int opens) {
        if (tiers == null) return 0;
        // Returns the page of the first tier in list order whose spin count exceeds opens; with
        // opens 6 and tiers at 2, 5, 8, 12, 20, index 2 matches and gives page 0.
        for (int i = 0; i < tiers.size(); i++)
            if (tiers.get(i).spins() > opens) return i / PER_PAGE;
        // Reached when every tier is reached or the list is empty; an empty list yields page 0.
        return Math.max(0, pages(tiers) - 1);
    }

    /**
     * Draws a progress block at (x, y) with width w and {@link #HEIGHT}; hovered
     * nodes add their lines to {@code tooltip} and the pager buttons register on
     * {@code hits}. {@code title} is appended to the header when not empty.
     */
    public static void block(class_332 g, SpinProgressPacket data, String title, int page,
                             float x, float y, float w, float mx, float my,
                             Hits hits, List<class_2561> tooltip) {
        // A null packet draws as an empty block with zero counts instead of failing.
        List<SpinProgressPacket.Tier> tiers = data == null ? List.of() : data.tiers();
        int opens = data == null ? 0 : data.opens();
        int total = data == null ? 0 : data.totalOpens();

        SpinsChrome.box(g, 3, x, y, w, HEIGHT, true);

        String head = "SPIN PROGRESSION" + ((title == null || title.isEmpty()) ? "" : " - " + title);
        SpinsTheme.textFit(g, head.toUpperCase(Locale.ROOT), x + PAD, y + 4, 0.8f, w * 0.45f, 0xFFF0E2C0);

        // The bar's full scale is the spin count of the last tier in list order, not a maximum
        // over all tiers.
        int last = tiers.isEmpty() ? 0 : tiers.get(tiers.size() - 1).spins();

        // pager (only when paginated)
        int pages = pages(tiers);
        // Right limit for the counter text; moved left past the pager when one is drawn.
        float rightEdge = x + w - PAD;
        if (pages > 1) {
            float bw = 14, bh = 12, by = y + 3;
            float nx = rightEdge - bw;
            // The pager is laid out right to left: next button, page label, previous button. Each
            // button reports its id and rectangle through hits so the caller can route clicks.
            SpinsUi.btn("prog:next", nx, by, bw, bh)
                    .icon(3, SpinsUi.Motion.RIGHT).draw(g, mx, my, hits::add);
            // The printed page is clamped to 1..pages, so an out-of-range page argument still
            // gives a valid label.
            String label = (Math.max(0, Math.min(pages - 1, page)) + 1) + "/" + pages;
            float lw = Math.max(16f, SpinsTheme.width(label, 0.7f) + 6);
            float lx = nx - lw;
            SpinsTheme.center(g, label, lx + lw / 2f, by + 2.5f, 0.7f, 0xFFF0E2C0);
            float px = lx - bw;
            SpinsUi.btn("prog:prev", px, by, bw, bh)
                    .icon(2, SpinsUi.Motion.LEFT).draw(g, mx, my, hits::add);
            rightEdge = px - PAD;
        }

        // Shows a goal only while below the final milestone; e.g. 7 opens with a last tier of 20
        // reads "7 / 20 SPINS - N TOTAL", and 25 opens reads "25 SPINS - N TOTAL".
        String counter = (last > 0 && opens < last)
                ? opens + " / " + last + " SPINS"
                : opens + " SPINS";
        counter += " - " + total + " TOTAL";
        SpinsTheme.right(g, counter, rightEdge, y + 4.5f, 0.7f, 0xFFB8862F);

        float bx = x + PAD, by = y + HEAD_H, bw = w - PAD * 2, bh = BAR_H;
        long now = SpinsAnim.UI.now();
        // bar groove, drawn even when empty
        SpinsChrome.line(g, bx, by, bw, bh, 0xFF16100A);
        // Fill fraction is clamped to 0..1; with no tiers or a last tier of zero spins it is 0, so
        // nothing is divided by zero.
        float target = last <= 0 ? 0 : SpinsTheme.clamp01(opens / (float) last);
        // Keyed per machine id so each machine's bar keeps its own eased fill.
        String key = "prog:fill:" + (data == null ? "" : data.machineId());
        // Eases the drawn fill toward target over frames, so a change in opens animates instead of
        // jumping.
        float fill = SpinsAnim.UI.approach(key, target, 4.5f, 0f);
        // A near-zero fill is skipped entirely; otherwise the width has a 4 px minimum so a small
        // nonzero fill stays visible.
        if (fill > 0.0005f) {
            float fw = Math.max(4f, bw * fill);
            SpinsChrome.rect(g, bx, by, fw, bh, 0xFF2F7A3A);
            SpinsChrome.rect(g, bx, by, fw, bh / 2f, 0xFF48A358); // top highlight
            SpinsChrome.stripes(g, bx, by, fw, bh, now, 0x1CFFFFFF);
            // the leading edge breathes
            float beat = SpinsTheme.wave(now, 1100, 0);
            SpinsTex.glowRect(g, bx + fw, by + 4, 7, 7, SpinsTheme.withAlpha(0xFF8CF29A, 0.3f + 0.25f * beat));
            SpinsChrome.rect(g, bx + fw - 1, by, 1, bh, SpinsTheme.withAlpha(0xFFE8FFE0, 0.55f + 0.35f * beat));
        }
        // milestone notches along the bar
        if (last > 0) {
            for (SpinProgressPacket.Tier tier : tiers) {
                // Notch position is the tier's share of the last tier's spins; e.g. a tier at 5 of
                // 20 on a 200 px bar lands 50 px in.
                float tx = bx + bw * SpinsTheme.clamp01(tier.spins() / (float) last);
                // Notches within 1 px of either end are skipped, which drops the last tier's notch
                // since it always lands on the right edge.
                if (tx <= bx + 1 || tx >= bx + bw - 1) continue;
                boolean reached = opens >= tier.spins();
                SpinsChrome.line(g, tx, by + 1, 1, bh - 2,
                        reached ? SpinsTheme.withAlpha(0xFFF5D67B, 0.75f) : SpinsTheme.withAlpha(0xFF9A7044, 0.55f));
            }
        }
        SpinsChrome.outline(g, bx, by, bw, bh, 0xFF140C05);

        // nodes row
        float ny = by + bh + 4;
        // The node row takes what is left of HEIGHT below the bar: ny is y + 14 + 8 + 4 = y + 26,
        // so nh is 58 - 26 - 6 + 2 = 28.
        float nh = HEIGHT - (ny - y) - 6 + 2;
        if (tiers.isEmpty()) {
            SpinsTheme.center(g, "NO MILESTONES IN THIS VAULT", x + w / 2f, ny + nh / 2f - 4, 0.8f, 0xFF8A7350);
            return;
        }
        int from = Math.max(0, Math.min(pages - 1, page)) * PER_PAGE;
        // With fewer tiers than PER_PAGE the cards widen to share the bar; e.g. 2 tiers give 2
        // columns of (bw - 5) / 2.
        int cols = Math.max(1, Math.min(PER_PAGE, tiers.size()));
        float gap = NODE_GAP, nw = (bw - gap * (cols - 1)) / cols;
        // the nearest unreached milestone is the node we point at
        int nextSpins = -1;
        // Spin count of the first unreached tier in list order, or -1 when all are reached; node
        // marks every tier with this count as the next one.
        for (SpinProgressPacket.Tier tier : tiers) if (tier.spins() > opens) { nextSpins = tier.spins(); break; }

        // Slide direction for the page entrance from shared animation state; 0 means cards fade in
        // without sliding.
        float dir = SpinsAnim.UI.get("prog:dir", 0f);
        for (int i = 0; i < PER_PAGE && from + i < tiers.size(); i++) {
            // Per-card entrance progress, staggered by index (i * 45) against the "prog:page" mark
            // and eased out.
            float np = SpinsTheme.easeOut(SpinsAnim.UI.appear("prog:page", i * 45L, 260));
            // Starts at 16 px times dir and shrinks to zero as np reaches 1.
            float dx = dir * 16 * (1 - np);
            float nx = bx + i * (nw + gap);
            g.method_51448().method_22903();
            g.method_51448().method_46416(dx, 0, 0);
            // The mouse x is shifted by -dx so hover testing matches where the offset card is
            // actually drawn.
            node(g, tiers.get(from + i), opens, nextSpins, nx, ny, nw, nh, mx - dx, my, tooltip);
            g.method_51448().method_22909();
            if (np < 1f) {
                // While a card is still appearing a veil of opacity 1 - np covers it, fading it
                // in.
                SpinsChrome.veilTile(g, 3, nx + dx - 2, ny - 2, nw + 4, nh + 3, x, y, 1 - np);
            }
        }
    }

    /**
     * One milestone prize line: drops to the smaller size when too wide, fits the
     * text to the width, clips it once it would shrink below a floor, and centers
     * it vertically on the regular line height.
     */
    private static void prizeLine(class_332 g, String name, float x, float y, float maxWidth, int color) {
        // Starts at the 0.8 size and drops to 0.7 only when the name is too wide at 0.8.
        float height = SpinsTheme.height(0.8f);
        if (SpinsFont.UI.width(name, height) > maxWidth) height = SpinsTheme.height(0.7f);
        float fitted = SpinsFont.UI.fit(name, height, maxWidth);
        // Lowest height fitting may reach is 78% of the 0.7 line height; below that the text stays
        // at this height and is clipped to maxWidth instead.
        float floor = SpinsTheme.height(0.7f) * 0.78f;
        if (fitted < floor) {
            fitted = floor;
            name = SpinsFont.UI.clip(name, fitted, maxWidth);
        }
        // Offsets by half the size difference so shrunken text stays centered on the 0.8 line
        // height.
        SpinsFont.UI.draw(g, name, x, y + (SpinsTheme.height(0.8f) - fitted) / 2f, fitted, color);
    }

    private static void node(class_332 g, SpinProgressPacket.Tier tier, int opens, int nextSpins,
                             float x, float y, float w, float h, float mx, float my, List<class_2561> tooltip) {
        // done means opens has met or passed this tier; next means it is the nearest unreached
        // count found by block.
        boolean done = opens >= tier.spins();
        boolean next = tier.spins() == nextSpins;
        int tone = SpinsTheme.rarityColor(tier.rarity());
        boolean hover = SpinsTheme.inRect(mx, my, x, y, w, h);
        // Hover animation is keyed by spin count, so tiers sharing a count share one hover value.
        float hv = SpinsAnim.UI.hover("prog:node:" + tier.spins(), hover, false);
        long now = SpinsAnim.UI.now();

        SpinsChrome.shadow(g, x, y, w, h, hv * 0.7f);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -hv, 0);
        SpinsChrome.box(g, 3, x, y, w, h, false);
        if (hv > 0.01f) SpinsChrome.vgrad(g, x + 1, y + 1, w - 2, h - 2,
                SpinsTheme.withAlpha(0xFFFFE3A6, 0.08f * hv), 0);

        // The icon well is a square of the card height minus 8; e.g. a 28 px card gives a 20 px
        // well.
        float well = h - 8;
        float wcx = x + 3 + well / 2, wcy = y + 4 + well / 2;
        SpinsChrome.well(g, x + 3, y + 4, well, well);
        if (done) {
            SpinsChrome.radial(g, wcx, wcy, well * 0.45f, tone, 4, 0.05f);
        } else if (next) {
            float beat = SpinsTheme.wave(now, 1300, 0);
            SpinsTex.glow(g, wcx, wcy, well * (0.55f + 0.1f * beat), SpinsTheme.withAlpha(0xFFE3B341, 0.14f + 0.12f * beat));
        }
        // Only the next tier's icon bobs, by up to 0.8 px.
        float bob = next ? (float) Math.sin(now / 520.0) * 0.8f : 0f;
        SpinsTheme.item(g, tier.icon(), wcx, wcy + bob - 0.8f * hv, (well / 16f) * (0.8f + 0.1f * hv));
        if (done) check(g, x + 3 + well - 7, y + 4 + well - 6);

        float tx = x + well + 6;
        float maxW = w - (well + 9);
        SpinsTheme.textFit(g, tier.spins() + " SPINS", tx, y + 4, 0.7f, maxW,
                done ? 0xFF48A358 : 0xFFE3B341);
        String name = SpinsTheme.prizeName(tier.name(), tier.icon());
        // Falls back to the reward id when prizeName gives an empty name.
        if (name.isEmpty()) name = tier.rewardId();
        name = name.toUpperCase(Locale.ROOT);
        prizeLine(g, name, tx, y + 13, maxW, done ? 0xFFFFFFFF : 0xFFF0E2C0);

        // Border is green when reached, pulses between two golds for the next tier, stays dark
        // otherwise, and is then blended toward gold by hover.
        int border = 0xFF140C05;
        if (done) border = 0xFF48A358;
        else if (next) border = SpinsTheme.mix(0xFF9A7044, 0xFFE3B341,
                0.5f + 0.5f * (float) Math.sin(class_156.method_658() / 420.0));
        SpinsChrome.outline(g, x, y, w, h, SpinsTheme.mix(border, 0xFFE3B341, hv));
        g.method_51448().method_22909();

        // Tooltip lines are added only while hovered and after drawing, so block's caller receives
        // them in the same frame.
        if (hover) {
            tooltip.add(class_2561.method_43470(name));
            tooltip.add(class_2561.method_43470("§7Milestone at §f" + tier.spins() + " spins"));
            // Remaining spins are clamped at zero.
            tooltip.add(class_2561.method_43470(done ? "§aAlready delivered" : "§8" + Math.max(0, tier.spins() - opens) + " spins to go"));
        }
    }

    /**
     * Draws a small green check from 1 px strokes over a dark badge, for the corner of a reached
     * tier's well.
     */
    private static void check(class_332 g, float x, float y) {
        g.method_51448().method_22903();
        SpinsChrome.overlay(g);
        // tiny dark badge behind the check so it reads on any prize art
        SpinsChrome.line(g, x - 1, y - 1, 8, 7, SpinsTheme.withAlpha(0xFF120A04, 0.85f));
        int c = 0xFF48A358;
        SpinsChrome.line(g, x, y + 2, 1, 2, c);
        SpinsChrome.line(g, x + 1, y + 3, 1, 2, c);
        SpinsChrome.line(g, x + 2, y + 2, 1, 2, c);
        SpinsChrome.line(g, x + 3, y + 1, 1, 2, c);
        SpinsChrome.line(g, x + 4, y, 1, 2, c);
        SpinsChrome.line(g, x + 5, y - 1 + 1, 1, 1, c);
        g.method_51448().method_22909();
    }

    /**
     * block passes hits::add as the button draw callback, so a caller gets "prog:prev" and
     * "prog:next" with their drawn rectangles.
     */
    @Environment(EnvType.CLIENT)
    public interface Hits {
        void add(String id, float x, float y, float w, float h);
    }
}

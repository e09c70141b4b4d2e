/*
 * Draws a "last rewards" strip made of a fixed header, with its pulsing live dot, and a track of
 * win chips laid out left to right. When the chips are wider than the track, the row is drawn
 * twice, one loop length apart, so the caller's scroll value wraps without a visible seam; strip
 * returns that loop length for the caller to wrap its offset. Each visible chip reports a clipped
 * hit rectangle keyed "feed:" plus its index, and a hovered chip adds three tooltip lines. card
 * draws a detail panel for one win with a "feed:close" button.
 */
package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinProgressPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_7833;

/**
 * The last-rewards strip: recent wins as compact chips in a track that scrolls
 * when they don't fit, with hover tooltips and a detail card for a selected win.
 */
@Environment(EnvType.CLIENT)
public final class SpinsFeed {
    public static final float HEIGHT = 17F;
    /** Scroll speed of the strip. */
    public static final float SPEED = 16F;
    private static final float LOOP_GAP = 14F;
    private static final float TRACK_PAD = 3F;
    private static final String LABEL = "LAST REWARDS";
    private static final float CHIP_H = 13F;
    private static final float CHIP_GAP = 2F;
    private static final float CHIP_MAX = 78F;

    /** Header width: fits the label text, never narrower than 62. */
    private static float labelW() {
        // For example, a label 30 wide gives 30 + 24 = 54, which is raised to the 62 minimum.
        return Math.max(62F, SpinsTheme.width(LABEL, .7F) + 24F);
    }

    private SpinsFeed() {}

    @Environment(EnvType.CLIENT)
    public interface Hits {
        /**
         * Receives one clickable region per call, as a key and rectangle in screen coordinates.
         */
        void add(String key, float x, float y, float w, float h);
    }

    @Environment(EnvType.CLIENT)
    public interface Clip {
        /**
         * Each push in strip is matched by one pop before it returns.
         */
        void push(float x, float y, float w, float h);

        void pop();
    }

    /**
     * Draws the scrolling strip and returns the scroll loop length it wraps at,
     * so the screen can advance its offset from the same numbers it drew.
     * When everything fits and nothing scrolls, the loop length is 0.
     */
    public static float strip(class_332 g, List<SpinProgressPacket.Win> wins, float x, float y, float w, float scroll,
                              float mx, float my, int selected, Hits hits, Clip clip, List<class_2561> tooltip) {
        float labelW = labelW();
        float tx = x + labelW + 4F;
        float tw = x + w - tx;
        long now = SpinsAnim.UI.now();

        SpinsChrome.box(g, 3, x, y, labelW, HEIGHT, true);
        float sq = y + HEIGHT / 2F - 3.5F;
        SpinsChrome.line(g, x + 6F, sq, 7F, 7F, -7710165);
        SpinsChrome.outline(g, x + 6F, sq, 7F, 7F, -15463419);
        // The live dot breathes and its halo blooms in step: the strip never stands still.
        float live = SpinsTheme.wave(now, 1200D, 0D);
        SpinsChrome.line(g, x + 8F, sq + 2F, 3F, 3F, SpinsTheme.mix(-8771040, -38050, live));
        SpinsTex.glow(g, x + 9.5F, sq + 3.5F, 5F + 2F * live, SpinsTheme.withAlpha(-38050, 0.18F + 0.25F * live));
        SpinsTheme.text(g, LABEL, x + 17F, y + HEIGHT / 2F - 3.5F, .7F, -990528);

        // The track is a stable well: its border never moves while chips scroll beneath it.
        SpinsChrome.box(g, 3, tx, y, tw, HEIGHT, true);
        // Returns before clip.push, so the empty case needs no pop and reports a loop length of 0.
        if (wins == null || wins.isEmpty()) {
            SpinsTheme.text(g, "NOBODY HAS WON ANYTHING YET", tx + 6, y + HEIGHT / 2F - 3, .7F, -7703728);
            return 0F;
        }

        int n = wins.size();
        String[] names = new String[n];
        float[] widths = new float[n];
        float row = 0F;
        // Each chip is 20 wide plus its label width at scale 0.7, capped at CHIP_MAX; gaps fall
        // only between chips, so three chips of 50 give a row of 150 + 2 * 2 = 154.
        for (int i = 0; i < n; i++) {
            names[i] = nameOf(wins.get(i));
            widths[i] = Math.min(CHIP_MAX, 20F + SpinsTheme.width(names[i], .7F));
            row += widths[i] + (i == n - 1 ? 0F : CHIP_GAP);
        }
        float ix = tx + TRACK_PAD;
        float iw = tw - 2 * TRACK_PAD;
        float cy = y + 2F;
        boolean moving = row > iw;
        // The loop adds LOOP_GAP so the second copy trails the first by 14; a row of 154 in a
        // 120-wide track gives a loop of 168.
        float loop = moving ? row + LOOP_GAP : 0F;
        boolean inTrack = SpinsTheme.inRect(mx, my, ix, y, iw, HEIGHT);
        clip.push(ix, y, iw, HEIGHT);
        // For a non-negative scroll, start stays within loop to the left of ix; a scroll of 200
        // with a loop of 168 puts start at ix - 32.
        float start = moving ? ix - (scroll % loop) : ix;
        // Since loop exceeds the inner width, the second copy at start + loop reaches past the
        // right edge and fills what the first copy leaves as it slides out.
        for (int rep = 0; rep < (moving ? 2 : 1); rep++) {
            float px = start + rep * loop;
            // Stops once a chip would begin past the right edge; the next line skips chips that
            // end at or before the left edge.
            for (int i = 0; i < n && px < ix + iw; px += widths[i] + CHIP_GAP, i++) {
                if (px + widths[i] <= ix) {
                    continue;
                }
                chip(g, wins.get(i), names[i], px, cy, widths[i], mx, my, inTrack, i == selected, tooltip);
                // The hit area covers only the visible part of the chip.
                float h0 = Math.max(px, ix);
                // Clamps the hit to the track, so a 50-wide chip at ix - 10 yields a hit starting
                // at ix with width 40; both copies use the same key for the same index.
                float h1 = Math.min(px + widths[i], ix + iw);
                if (h1 > h0) {
                    hits.add("feed:" + i, h0, cy, h1 - h0, CHIP_H);
                }
            }
        }
        if (moving) {
            // Edge fades on both ends of the scrolling track.
            g.method_51448().method_22903();
            SpinsChrome.overlay(g);
            SpinsTex.scrimLeft(g, ix, y, 16F, HEIGHT, -1);
            g.method_51448().method_22903();
            // Moving to the track's bottom-right corner and turning 180 degrees lets the same left
            // scrim draw the right-edge fade.
            g.method_51448().method_46416(ix + iw, y + HEIGHT, 0F);
            g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(180F));
            SpinsTex.scrimLeft(g, 0F, 0F, 16F, HEIGHT, -1);
            g.method_51448().method_22909();
            g.method_51448().method_22909();
        }
        // Matches the push above.
        clip.pop();
        return loop;
    }

    /** Compact chip with rarity tint, hover lift, and a jewel wash that blooms on hover. */
    private static void chip(class_332 g, SpinProgressPacket.Win win, String name, float x, float y, float w, float mx,
                             float my, boolean inTrack, boolean selected, List<class_2561> tooltip) {
        int tone = SpinsTheme.rarityColor(win.rarity());
        boolean hover = inTrack && SpinsTheme.inRect(mx, my, x, y, w, CHIP_H);
        // The hover key is built from the win's time and reward id, not its index, so the
        // animation state stays with the win as chips scroll.
        float hv = SpinsAnim.UI.hover("feed:chip:" + win.time() + ":" + win.rewardId(), hover, false);
        // Selection forces full highlight, but the lift below uses only hv, so a selected chip
        // that is not hovered stays flat.
        float k = Math.max(hv, selected ? 1F : 0F);
        if (k > 0.01F) {
            SpinsTex.glowRect(g, x + w / 2F, y + 6.5F, w * 0.6F, CHIP_H, SpinsTheme.withAlpha(tone, 0.16F * k));
        }
        g.method_51448().method_22903();
        g.method_51448().method_46416(0F, -1F * hv, 0F);
        SpinsChrome.line(g, x, y, w, CHIP_H, -15331318);
        if (k > 0.01F) {
            SpinsChrome.vgrad(g, x + 1F, y + 1F, w - 2F, 11F, SpinsTheme.withAlpha(tone, 0.22F * k), SpinsTheme.withAlpha(tone, 0F));
        }
        SpinsTheme.item(g, win.icon(), x + 7F, y + 6.5F, .72F + 0.16F * hv);
        // The label colour blends from the rarity tone toward white as k rises.
        SpinsTheme.textFit(g, name, x + 14F, y + 6.5F - 3F, .7F, w - 17F, SpinsTheme.mix(tone, -1, k));
        SpinsChrome.outline(g, x, y, w, CHIP_H, SpinsTheme.mix(tone, -1854655, k));
        g.method_51448().method_22909();
        if (hover) {
            tooltip.add(class_2561.method_43470(name));
            // The § prefixes are Minecraft formatting codes that colour each tooltip line.
            tooltip.add(class_2561.method_43470("§7Won by §f" + win.player()));
            tooltip.add(class_2561.method_43470("§8" + SpinsTheme.rarityName(win.rarity()) + " - "
                    + SpinsTheme.plain(win.machineTitle()) + " - " + clock(win.time())));
        }
    }

    /** Full-width detail card for the clicked chip. */
    public static float card(class_332 g, SpinProgressPacket.Win win, float x, float y, float w, float h, float mx,
                             float my, Hits hits) {
        int tone = SpinsTheme.rarityColor(win.rarity());
        SpinsChrome.box(g, 3, x, y, w, h, true);
        SpinsChrome.outline(g, x, y, w, h, -11552552, 2);

        // The icon well is a square of the card height less 6 padding above and below; items scale
        // from 16 px, so well / 16 * .78 fills 78% of it.
        float well = h - 12F;
        SpinsChrome.well(g, x + 6F, y + 6F, well, well);
        SpinsChrome.radial(g, x + 6F + well / 2F, y + 6F + well / 2F, well * 0.42F, tone, 5, 0.05F);
        SpinsTheme.item(g, win.icon(), x + 6F + well / 2F, y + 6F + well / 2F, well / 16F * .78F);

        float tx = x + well + 14F;
        // Text stops 26 short of the right edge, clearing the 16-wide close button and its 6
        // margin.
        float tr = x + w - 26F;
        SpinsTheme.text(g, "WON BY " + win.player().toUpperCase(Locale.ROOT), tx, y + 7F, .8F, -990528);
        SpinsTheme.textFit(g, nameOf(win).toUpperCase(Locale.ROOT), tx, y + 18F, 1.15F, tr - tx, tone);
        String meta = SpinsTheme.rarityName(win.rarity()) + " - " + SpinsTheme.plain(win.machineTitle()).toUpperCase(Locale.ROOT) + " - " + clock(win.time());
        SpinsTheme.textFit(g, meta, tx, y + 32F, .7F, tr - tx, -7703728);
        String odds = "DROP CHANCE " + SpinsRewardsList.pct(win.chance()) + " - DROPPED TODAY " + win.today()
                + (win.today() == 1 ? " TIME" : " TIMES");
        SpinsTheme.textFit(g, odds, tx, y + 42F, .7F, tr - tx, -1854655);

        // Close button in the card's top-right corner.
        float bw = 16F;
        float bx = x + w - bw - 6F;
        float by = y + 6F;
        SpinsUi.btn("feed:close", bx, by, bw, bw).icon(4, SpinsUi.Motion.TURN).draw(g, mx, my, hits::add);
        return h;
    }

    public static String nameOf(SpinProgressPacket.Win win) {
        String n = SpinsTheme.prizeName(win.name(), win.icon());
        // Falls back to the upper-cased reward id when prizeName yields an empty string.
        return n.isEmpty() ? win.rewardId().toUpperCase(Locale.ROOT) : n.toUpperCase(Locale.ROOT);
    }

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    /** HH:MM local time of the win; "--:--" when the feed had no timestamp. */
    private static String clock(long millis) {
        // A zero or negative timestamp is treated as absent.
        if (millis <= 0L) {
            return "--:--";
        }
        try {
            return CLOCK.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
        } catch (Throwable t) {
            return "--:--";
        }
    }
}

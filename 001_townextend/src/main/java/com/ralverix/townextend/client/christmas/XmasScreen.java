/*
 * Draws a tabbed event screen whose content is read from a JSON state object that the constructor
 * and refresh install, and that later refreshes replace. Each frame, draw paints the frame, the
 * header counters and the tab rail, then hands the content area to one painter chosen by the
 * current tab. Clicks change only local view fields (tab, ranking board, page indices); every
 * other action sends a packet with a short text payload such as "deliver:green" or "join:<host>".
 * The store, blueprint, open-sleigh and join-request lists share the pages, clampPage and pager
 * helpers, and the mouse wheel moves the same page fields. Each painter clamps its page against
 * the current list size before it uses it.
 */
package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralverix.townextend.packets.christmas.XmasPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_332;

/** "Defend Snorlax Santa". The whole screen is read from {@code state}. */
@Environment(EnvType.CLIENT)
public class XmasScreen extends XmasBaseScreen {
    /**
     * Each row is {id, label, icon}; the id is compared with tab and is the payload of C_OPEN, and
     * the row order sets the rail order from top to bottom.
     */
    private static final String[][] TABS = {
        {"event", "Event", "star"}, {"elf", "Elf", "gift_green"},
        {"store", "Store", "snowflake"}, {"blueprints", "Blueprints", "blueprint"},
        {"ranking", "Ranking", "trophy"}, {"sleigh", "Sleigh", "sleigh"}
    };

    /**
     * The latest state from the server; refresh replaces it as a whole, and every painter and me()
     * read from it.
     */
    private JsonObject s;
    /**
     * Id of the shown tab. It is null only until the first refresh, which sets "event"; an id no
     * painter knows falls to the event painter through the switch default.
     */
    private String tab;
    /**
     * Key of the ranking board on show; it is changed by clicks and never sent to the server.
     */
    private String board = "solo";
    private String toast = "";
    /**
     * "error" gives a red pill with a lock icon; any other kind gives green with a check.
     */
    private String toastKind = "ok";
    /**
     * Time in milliseconds when the current toast text arrived; draw divides the elapsed time by
     * 1000 to fade the toast over 3.2 seconds.
     */
    private long toastAt;
    /**
     * Eight store cards fill the four-column, two-row grid that store() lays out.
     */
    private static final int STORE_PER_PAGE = 8;
    private static final int BP_PER_PAGE = 3;
    /**
     * Zero-based page indices, moved by pager clicks and the wheel, and clamped again on every
     * draw of their tab.
     */
    private int storePage;
    private int bpPage;

    public XmasScreen(JsonObject state) {
        super("Defend Snorlax Santa");
        // The first state goes through refresh, so tab and toast are set up the same way as on
        // later updates.
        refresh(state);
    }

    /** Applies a new state in place, keeping the current tab unless the state names one. */
    public void refresh(JsonObject state) {
        s = state;
        // An empty tab value keeps the current tab, so a refresh sent while the player is on
        // "store" leaves them there.
        String t = XmasUi.str(state, "tab");
        if (!t.isEmpty()) tab = t;
        if (tab == null) tab = "event";
        JsonObject to = XmasUi.obj(state, "toast");
        // When the toast text is empty the earlier toast and its timer are kept. A non-empty text
        // restarts the timer even if it matches the previous one.
        if (!XmasUi.str(to, "text").isEmpty()) {
            toast = XmasUi.str(to, "text");
            toastKind = XmasUi.str(to, "kind");
            toastAt = class_156.method_658();
        }
    }

    /**
     * Every way of closing goes through here, so C_CLOSED is sent before the parent closes the
     * screen.
     */
    @Override public void method_25419() {
        // The packet goes out before the parent's close runs, so the X button, Escape and any
        // other route all report the close.
        XmasClient.send(XmasPackets.C_CLOSED, "");
        super.method_25419();
    }

    /**
     * Re-read from s on each call, so it always reflects the most recent refresh.
     */
    private JsonObject me() { return XmasUi.obj(s, "me"); }

    /**
     * Ceiling division with a floor of one page: 9 items at 8 per page gives (9+7)/8 = 2, and 0
     * items gives max(1, 0) = 1.
     */
    private static int pages(int count, int per) { return Math.max(1, (count + per - 1) / per); }

    /**
     * Bounds page to 0..pages-1; for example page 5 with 9 items at 8 per page becomes min(1, 5) =
     * 1, and -1 becomes 0.
     */
    private static int clampPage(int page, int count, int per) {
        return Math.max(0, Math.min(pages(count, per) - 1, page));
    }

    /** A "< page/total >" control that only appears where it is needed. */
    private void pager(class_332 g, float x, float y, int page, int count, int per,
                       IntConsumer set) {
        int total = pages(count, per);
        if (total <= 1) return;
        // back and next are false on the first and last page; they pick the dim arrow colour and
        // are passed to each button.
        boolean back = page > 0, next = page < total - 1;
        // The callback passes a page computed at draw time; the lambdas the callers pass store it,
        // and the next draw clamps it.
        button(g, x, y, 13, 11, "", 3, back, () -> set.accept(page - 1));
        XmasUi.tri(g, x + 8.2f, y + 2.8f, x + 8.2f, y + 7.6f, x + 4.6f, y + 5.2f, back ? 0xFFF4F7F5 : 0xFF6F8A7F);
        // The "page / total" label is centred at x+31, midway between the left button at x and the
        // right one at x+49.
        XmasUi.centered(g, (page + 1) + " / " + total, x + 31, y + 2.2f, 0.7f, 0xFF9FE0F2);
        button(g, x + 49, y, 13, 11, "", 3, next, () -> set.accept(page + 1));
        XmasUi.tri(g, x + 53.8f, y + 2.8f, x + 53.8f, y + 7.6f, x + 57.4f, y + 5.2f, next ? 0xFFF4F7F5 : 0xFF6F8A7F);
    }

    /** Mouse wheel walks the long lists one page at a time. */
    @Override public boolean method_25401(double mx, double my, double sx, double sy) {
        // Without a state, or on a purely horizontal scroll, the parent handles the event.
        if (s == null || sy == 0) return super.method_25401(mx, my, sx, sy);
        // Wheel up (positive sy) goes back one page, wheel down goes forward.
        int dir = sy > 0 ? -1 : 1;
        if ("store".equals(tab)) {
            // The event is consumed even when clamping leaves the page unchanged, such as
            // scrolling down on the last page.
            storePage = clampPage(storePage + dir, XmasUi.arr(s, "store").size(), STORE_PER_PAGE);
            return true;
        }
        if ("blueprints".equals(tab)) {
            bpPage = clampPage(bpPage + dir, XmasUi.arr(s, "blueprints").size(), BP_PER_PAGE);
            return true;
        }
        if ("sleigh".equals(tab)) {
            JsonObject sl = XmasUi.obj(s, "sleigh");
            // With no host the sleigh tab lists open sleighs, otherwise join requests, so the
            // wheel moves the page of whichever list applies.
            if (XmasUi.str(sl, "host").isEmpty()) {
                openPage = clampPage(openPage + dir, XmasUi.arr(sl, "open").size(), OPEN_PER_PAGE);
            } else {
                reqPage = clampPage(reqPage + dir, XmasUi.arr(sl, "requests").size(), REQ_PER_PAGE);
            }
            return true;
        }
        // Tabs without paging do not consume the wheel.
        return super.method_25401(mx, my, sx, sy);
    }

    @Override
    protected void draw(class_332 g) {
        // Fixed coordinates: the board spans x 28 to 452 and y 22 to 250, so its centre x is 28 +
        // 424/2 = 240, the value the toast is centred on.
        float bx = 28, by = 22, bw = 424, bh = 228;
        XmasUi.board(g, bx, by, bw, bh);
        XmasUi.ribbon(g, bx, by + 9, bw, 22);
        XmasUi.text(g, "Defend Snorlax Santa", bx + 14, by + 16, 1.1f, 0xFFF4F7F5);
        JsonObject ev = XmasUi.obj(s, "event");
        String state = XmasUi.str(ev, "state");
        // "before" counts down to the start, "after" shows a fixed line, and any other state
        // counts down to the end; both countdowns read the same "seconds" field.
        String when = "before".equals(state) ? "Starts in " + XmasUi.clock(XmasUi.num(ev, "seconds"))
            : "after".equals(state) ? "The event is over"
            : "Ends in " + XmasUi.clock(XmasUi.num(ev, "seconds"));
        XmasUi.text(g, when, bx + 150, by + 18.5f, 0.7f, 0xFFFFD9DC);
        String reins = String.valueOf(XmasUi.num(me(), "reins")),
               flakes = XmasUi.number(XmasUi.num(me(), "snowflakes"));
        // The header counters are laid out right to left. Reins text is right-aligned 12 in from
        // the edge, rx then steps left past its width plus 9 for the reins icon, then 16 more
        // before the snowflake text and its icon.
        float rx = bx + bw - 12;
        XmasUi.right(g, reins, rx, by + 16.5f, 1, 0xFFF4F7F5);
        rx -= XmasUi.width(reins, 1) + 9;
        XmasUi.icon(g, "reins", rx, by + 20, 13);
        rx -= 16;
        XmasUi.right(g, flakes, rx, by + 16.5f, 1, 0xFFF4F7F5);
        rx -= XmasUi.width(flakes, 1) + 9;
        XmasUi.icon(g, "snowflake", rx, by + 20, 13);

        // Tabs are 23 tall and step 27, so the six tabs run from 42 to 200 below the board top.
        float ty = by + 42;
        for (String[] t : TABS) {
            boolean on = t[0].equals(tab);
            boolean hover = over(bx + 8, ty, 78, 23);
            // The active tab is gold with a pointer triangle on its right edge; hovered inactive
            // tabs are a lighter green.
            XmasUi.roundRect(g, bx + 8, ty, 78, 23, 5, on ? 0xFFF2C14E : hover ? 0xFF27523F : 0xFF1D3D34);
            if (on) XmasUi.tri(g, bx + 86, ty + 6, bx + 86, ty + 17, bx + 92, ty + 11.5f, 0xFFF2C14E);
            XmasUi.circle(g, bx + 13, ty + 11.5f, 1.5f, on ? 0xFFB98A2E : 0xFF0C1B16);
            XmasUi.roundRect(g, bx + 19, ty + 3.5f, 16, 16, 4, on ? 0xFF4A3410 : 0xFF0C1B16);
            XmasUi.icon(g, t[2], bx + 27, ty + 11.5f, 12);
            XmasUi.text(g, t[1], bx + 39, ty + 8, 0.82f, on ? 0xFF2A1A0C : hover ? 0xFFF4F7F5 : 0xFF9FB8AD);
            String id = t[0];
            // Only inactive tabs take a click. The tab changes locally at once, and its id is also
            // sent with C_OPEN.
            if (!on) zone(bx + 8, ty, 78, 23, () -> { tab = id; XmasClient.send(XmasPackets.C_OPEN, id); });
            ty += 27;
        }
        // Content area: 100 in from the board's left and 40 below its top, 314 wide and 178 tall
        // for this board.
        float cx = bx + 100, cy = by + 40, cw = bw - 110, ch = bh - 50;
        // Until the player's "loaded" flag is true only a loading line is shown, and no tab
        // painter runs.
        if (!XmasUi.bool(me(), "loaded")) {
            XmasUi.centered(g, "Loading your event data...", cx + cw / 2, cy + ch / 2 - 4, 1, 0xFF9FB8AD);
        } else switch (tab) {
            case "elf" -> elf(g, cx, cy, cw, ch);
            case "store" -> store(g, cx, cy, cw, ch);
            case "blueprints" -> blueprints(g, cx, cy, cw, ch);
            case "ranking" -> ranking(g, cx, cy, cw, ch);
            case "sleigh" -> sleigh(g, cx, cy, cw, ch);
            default -> event(g, cx, cy, cw, ch);
        }
        // The close button is centred on the board's top-right corner, at x 449 and y 25, with a
        // 16 by 16 click area and a shadow circle 1.2 below.
        float xx = bx + bw - 3, xy = by + 3;
        boolean xHover = over(xx - 8, xy - 8, 16, 16);
        XmasUi.circle(g, xx, xy + 1.2f, 7.6f, 0x66000000);
        XmasUi.circle(g, xx, xy, 7.6f, xHover ? 0xFFD9404B : 0xFFB3202C);
        XmasUi.circle(g, xx, xy, 6.3f, xHover ? 0xFFE8606A : 0xFFD9404B);
        XmasUi.line(g, xx - 2.8f, xy - 2.8f, xx + 2.8f, xy + 2.8f, 1.7f, 0xFFF4F7F5);
        XmasUi.line(g, xx + 2.8f, xy - 2.8f, xx - 2.8f, xy + 2.8f, 1.7f, 0xFFF4F7F5);
        // The close button goes through method_25419, so it also sends C_CLOSED.
        zone(xx - 8, xy - 8, 16, 16, this::method_25419);
        if (xHover) tip(List.of("Close"));

        // Seconds since the toast arrived. The empty-text check below keeps the pill hidden before
        // any toast has come in.
        float age = (class_156.method_658() - toastAt) / 1000f;
        if (!toast.isEmpty() && age < 3.2f) {
            // Opacity rises linearly over the first 0.15 s, holds at 1, then falls over the last
            // 0.4 s; at age 3.0 it is (3.2 - 3.0) / 0.4 = 0.5.
            float a = age < 0.15f ? age / 0.15f : age > 2.8f ? (3.2f - age) / 0.4f : 1f;
            // Pill width is the text width plus 30, capped at 380; the text is then fitted into pw
            // - 28 so it stays inside a capped pill.
            float pw = Math.min(380, XmasUi.width(toast, 0.85f) + 30);
            // py is 246, so the pill sits across the board's bottom edge at 250.
            float px = 240 - pw / 2, py = by + bh - 4;
            int tone = "error".equals(toastKind) ? 0xFF7A141D : 0xFF1F7A3D;
            XmasUi.roundRect(g, px, py, pw, 17, 8.5f, XmasUi.alpha(tone, (int) (245 * a)));
            XmasUi.icon(g, "error".equals(toastKind) ? "lock" : "check", px + 11, py + 8.5f, 10 * a);
            XmasUi.text(g, XmasUi.fit(toast, pw - 28, 0.85f), px + 20, py + 5, 0.85f, XmasUi.alpha(0xFFF4F7F5, (int) (255 * a)));
        }
    }

    /**
     * Title on the left, optional side text right-aligned at x + w, and a thin rule 12 below.
     */
    private void heading(class_332 g, String title, String side, float x, float y, float w) {
        XmasUi.text(g, title, x, y, 1, 0xFFF4F7F5);
        if (!side.isEmpty()) XmasUi.right(g, side, x + w, y + 1, 0.85f, 0xFF9FE0F2);
        XmasUi.rect(g, x, y + 12, w, 0.8f, XmasUi.alpha(0xFF2E5A4B, 200));
    }

    // ---- Event: the community goal and the player's place in it ----
    private void event(class_332 g, float x, float y, float w, float h) {
        JsonObject c = XmasUi.obj(s, "community");
        long total = XmasUi.num(c, "total");
        JsonArray tj = XmasUi.arr(c, "tiers");
        long[] tiers = new long[tj.size()];
        for (int i = 0; i < tiers.length; i++) tiers[i] = tj.get(i).getAsLong();
        // next is the first tier, in array order, that total is still below; 0 means no such tier.
        // With tiers [1000, 5000, 20000] and total 5000 it is 20000, since 5000 < 5000 fails.
        long next = 0;
        for (long t : tiers) if (next == 0 && total < t) next = t;

        // Shows "total / next gifts" while a goal remains, and only the total once next is 0.
        heading(g, "The server's gift goal",
            XmasUi.number(total) + (next > 0 ? " / " + XmasUi.number(next) : "") + " gifts", x, y, w);
        XmasUi.lights(g, x + 6, y + 24, w - 12, total, tiers, time());

        // Which store entries the next goal opens.
        List<String> unlocks = new ArrayList<>();
        // Lists store entries whose unlockAt equals next exactly; entries tied to later tiers are
        // not named.
        for (JsonElement e : XmasUi.arr(s, "store"))
            if (next > 0 && XmasUi.num(e.getAsJsonObject(), "unlockAt") == next)
                unlocks.add(XmasUi.str(e.getAsJsonObject(), "name"));
        // Three cases: every goal reached, a goal that unlocks nothing, or the goal with the names
        // it unlocks.
        String line = next == 0 ? "Every goal reached. The whole Santa Store is open!"
            : unlocks.isEmpty() ? "Every gift handed to the elf counts."
            : "At " + XmasUi.number(next) + ": " + String.join(", ", unlocks);
        XmasUi.centered(g, XmasUi.fit(line, w, 0.75f), x + w / 2, y + 47, 0.75f, 0xFF9FB8AD);

        // Three stat cards with 6 between them, each (w - 12) / 3 wide; with w 314 that is about
        // 100.7.
        float cw3 = (w - 12) / 3, sy = y + 60;
        stat(g, x, sy, cw3, "gift_green", XmasUi.number(XmasUi.num(me(), "delivered")), "gifts you delivered");
        stat(g, x + cw3 + 6, sy, cw3, "trophy",
            XmasUi.num(me(), "bestWave") > 0 ? "Wave " + XmasUi.num(me(), "bestWave") : "-", "your best defense");
        stat(g, x + (cw3 + 6) * 2, sy, cw3, "fragment",
            XmasUi.num(me(), "fragments") + " / " + XmasUi.num(XmasUi.obj(s, "values"), "fragmentsPerBlueprint"),
            "blueprint fragments");

        // The help card fills what is left: h - (hy - y), 178 - 104 = 74 for the standard content
        // height.
        float hy = sy + 44;
        XmasUi.card(g, x, hy, w, h - (hy - y), false);
        JsonObject v = XmasUi.obj(s, "values");
        String[][] steps = {
            {"gift_blue", "Help the elves you meet outdoors to earn gifts, then hand them in to the elf for snowflakes."},
            {"reins", XmasUi.num(v, "giftsPerReins") + " gifts trade for a Sleigh Reins, and the elf gives one free every day."},
            {"sleigh", "Ride the sleigh, defend Snorlax Santa and choose every 5 waves: extract or risk the sack."}
        };
        float ly = hy + 8;
        for (String[] step : steps) {
            XmasUi.icon(g, step[0], x + 14, ly + 7, 14);
            // Text that fits on one line is pushed down 3.5 to centre it in its 21-high row; text
            // that wraps starts at the row top.
            XmasUi.paragraph(g, step[1], x + 28, ly + (XmasUi.width(step[1], 0.78f) > w - 38 ? 0 : 3.5f), w - 38, 0.78f, 0xFFF4F7F5);
            ly += 21;
        }
    }

    private void stat(class_332 g, float x, float y, float w, String icon, String value, String label) {
        XmasUi.card(g, x, y, w, 38, false);
        XmasUi.icon(g, icon, x + 14, y + 19, 16);
        XmasUi.text(g, value, x + 27, y + 8, 1.15f, 0xFFF4F7F5);
        XmasUi.text(g, label, x + 27, y + 22, 0.68f, 0xFF9FB8AD);
    }

    // ---- Elf: hand gifts in, earn reins, watch the community goal move ----
    private void elf(class_332 g, float x, float y, float w, float h) {
        JsonObject v = XmasUi.obj(s, "values");
        long green = XmasUi.num(me(), "green"), blue = XmasUi.num(me(), "blue"), gold = XmasUi.num(me(), "gold");
        // worth is each count times its per-kind value from "values"; 3 green at 10 plus 1 gold at
        // 100 gives 130, which the hand-in-all button offers as snowflakes.
        long worth = green * XmasUi.num(v, "green") + blue * XmasUi.num(v, "blue") + gold * XmasUi.num(v, "gold");

        // The left column leaves 118 on the right for the reins column, which starts 10 further
        // in.
        float lw = w - 118;
        heading(g, "Hand in gifts", "", x, y, lw);
        // Each row is {kind key, label, count, value each}; the count is turned into text here and
        // parsed back at the top of the loop.
        String[][] rows = {{"green", "Green Gift", String.valueOf(green), String.valueOf(XmasUi.num(v, "green"))},
                           {"blue", "Blue Gift", String.valueOf(blue), String.valueOf(XmasUi.num(v, "blue"))},
                           {"gold", "Gold Gift", String.valueOf(gold), String.valueOf(XmasUi.num(v, "gold"))}};
        float ry = y + 18;
        for (String[] r : rows) {
            long n = Long.parseLong(r[2]);
            XmasUi.card(g, x, ry, lw, 30, false);
            XmasUi.icon(g, "gift_" + r[0], x + 16, ry + 15, 20);
            XmasUi.text(g, r[1], x + 32, ry + 6, 0.9f, n > 0 ? 0xFFF4F7F5 : 0xFF9FB8AD);
            // Gold shows "+ reins" instead of "each" only when goldReins is positive.
            String sub = "×" + n + " on you · " + r[3] + ("gold".equals(r[0]) && XmasUi.num(v, "goldReins") > 0 ? " + reins" : " each");
            XmasUi.text(g, XmasUi.fit(sub, lw - 96, 0.68f), x + 32, ry + 17.5f, 0.68f, 0xFF9FB8AD);
            String kind = r[0];
            // The kind is copied per row so each button sends its own "deliver:<kind>"; the button
            // flag is false when that count is zero.
            button(g, x + lw - 58, ry + 7, 52, 16, "Hand in", 0, n > 0, () -> XmasClient.send(XmasPackets.C_ELF, "deliver:" + kind));
            ry += 32;
        }
        button(g, x, ry + 2, lw, 20, worth > 0 ? "Hand in all · +" + XmasUi.number(worth) + " snowflakes" : "No gifts on you",
            2, worth > 0, () -> XmasClient.send(XmasPackets.C_ELF, "deliver:all"));
        XmasUi.icon(g, "tree", x + 5, ry + 31, 10);
        List<String> info = XmasUi.wrap("Gifts come from elf events while you explore the overworld.", lw - 14, 0.62f);
        for (int i = 0; i < Math.min(2, info.size()); i++)
            XmasUi.text(g, info.get(i), x + 13, ry + 27 + i * 7, 0.62f, 0xFF9FE0F2);

        // The community goal.
        JsonObject c = XmasUi.obj(s, "community");
        // Same rule as the event tab: goal is the first tier above total in array order, or 0 when
        // none is left.
        long total = XmasUi.num(c, "total"), goal = 0;
        for (JsonElement e : XmasUi.arr(c, "tiers"))
            if (goal == 0 && total < e.getAsLong()) goal = e.getAsLong();
        XmasUi.text(g, "Every gift counts for the server's goal", x, y + h - 19, 0.7f, 0xFF9FB8AD);
        XmasUi.right(g, XmasUi.number(total) + (goal > 0 ? " / " + XmasUi.number(goal) : ""),
            x + lw, y + h - 19, 0.7f, 0xFF9FE0F2);
        // Fill is total / goal, so 2500 of 5000 gives 0.5; once goal is 0 the bar is drawn full.
        XmasUi.bar(g, x, y + h - 9, lw, 4, goal > 0 ? (float) total / goal : 1, 0xFFF2C14E);

        // Reins on the right.
        float rx = x + lw + 10, rw = w - lw - 10;
        heading(g, "Sleigh Reins", "", rx, y, rw);
        XmasUi.card(g, rx, y + 18, rw, h - 18, false);
        XmasUi.glow(g, rx + rw / 2, y + 44, 26, XmasUi.alpha(0xFFF2C14E, 50), XmasUi.alpha(0xFFF2C14E, 0));
        XmasUi.icon(g, "reins", rx + rw / 2, y + 44, 30);
        XmasUi.centered(g, "You have " + XmasUi.num(me(), "reins"), rx + rw / 2, y + 64, 0.9f, 0xFFF4F7F5);
        long need = XmasUi.num(v, "giftsPerReins");
        // The check compares how many gifts of any kind the player has against need, not their
        // value.
        boolean enough = green + blue + gold >= need;
        button(g, rx + 6, y + 80, rw - 12, 18, "Trade " + need + " gifts", 0, enough, () -> XmasClient.send(XmasPackets.C_ELF, "reins"));
        XmasUi.centered(g, enough ? "Cheapest gifts go first" : "You need " + need + " gifts",
            rx + rw / 2, y + 101, 0.65f, 0xFF6F8A7F);
        // A true "daily" flag means today's free reins is still unclaimed, so the button is
        // offered and the note explains it does not stack.
        boolean daily = XmasUi.bool(me(), "daily");
        button(g, rx + 6, y + 116, rw - 12, 18, daily ? "Free daily reins" : "Claimed today", 2, daily,
            () -> XmasClient.send(XmasPackets.C_ELF, "daily"));
        List<String> note = XmasUi.wrap(daily ? "One per day. It does not stack."
            : "Come back tomorrow for another.", rw - 12, 0.65f);
        for (int i = 0; i < note.size(); i++)
            XmasUi.centered(g, note.get(i), rx + rw / 2, y + 137 + i * 7, 0.65f, 0xFF6F8A7F);
        // The gold-gift line appears only when goldReins is positive, matching the "+ reins" row
        // text.
        if (XmasUi.num(v, "goldReins") > 0) {
            XmasUi.icon(g, "gift_gold", rx + 14, y + h - 12, 12);
            XmasUi.text(g, "A Gold Gift gives one too", rx + 23, y + h - 15, 0.62f, 0xFF9FB8AD);
        }
    }

    // ---- Store: spend snowflakes; entries unlock with the server's community goal ----
    private void store(class_332 g, float x, float y, float w, float h) {
        heading(g, "Santa Store", XmasUi.number(XmasUi.num(me(), "snowflakes")) + " snowflakes", x, y, w);
        JsonArray items = XmasUi.arr(s, "store");
        // Clamped before use because the store list may have shrunk since the page was chosen.
        storePage = clampPage(storePage, items.size(), STORE_PER_PAGE);
        pager(g, x + XmasUi.width("Santa Store", 1) + 10, y - 1.5f, storePage, items.size(), STORE_PER_PAGE,
            p -> storePage = p);
        int first = storePage * STORE_PER_PAGE;
        // Four columns and two rows with 6 gaps: for w 314 and h 178 a card is (314 - 18) / 4 = 74
        // wide and (178 - 24) / 2 = 77 tall.
        float cw = (w - 3 * 6) / 4, ch = (h - 24) / 2;
        for (int i = first; i < Math.min(first + STORE_PER_PAGE, items.size()); i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            // slot is the position on this page; column slot % 4, row slot / 4. Item 13 on page 1
            // is slot 5, column 1, row 1.
            int slot = i - first;
            float ix = x + (slot % 4) * (cw + 6), iy = y + 18 + (slot / 4) * (ch + 6);
            String state = XmasUi.str(it, "state");
            boolean hover = over(ix, iy, cw, ch);
            // Only "buy" gives a hover highlight and an active buy or claim button; "poor" reaches
            // the same default branch with the button off.
            boolean can = "buy".equals(state);
            XmasUi.card(g, ix, iy, cw, ch, hover && can);
            // Locked and upcoming entries get a dark veil over the whole card and grey names.
            boolean dim = "locked".equals(state) || "soon".equals(state);

            // The reward's icon, clipped to the top of the card.
            clip(g, ix + 1, iy + 1, cw - 2, 35);
            XmasUi.anyIcon(g, XmasUi.str(it, "icon"), ix + cw / 2, iy + 20, 26);
            unclip(g);
            if (dim) XmasUi.roundRect(g, ix, iy, cw, ch, 5, 0xA0101E19);
            List<String> name = XmasUi.wrap(XmasUi.str(it, "name"), cw - 8, 0.72f);
            for (int l = 0; l < Math.min(2, name.size()); l++)
                XmasUi.centered(g, name.get(l), ix + cw / 2, iy + 37 + l * 8, 0.72f, dim ? 0xFF9FB8AD : 0xFFF4F7F5);

            // Bottom strip: the item's state, or the button that buys it.
            float py = iy + ch - 17;
            switch (state) {
                case "owned" -> {
                    XmasUi.icon(g, "check", ix + cw / 2 - 16, py + 6.5f, 10);
                    XmasUi.text(g, "Owned", ix + cw / 2 - 8, py + 3, 0.78f, 0xFF4CC36A);
                }
                case "locked" -> {
                    XmasUi.icon(g, "lock", ix + cw / 2, py - 1, 10);
                    XmasUi.centered(g, "at " + XmasUi.short_(XmasUi.num(it, "unlockAt")) + " gifts",
                        ix + cw / 2, py + 7, 0.65f, 0xFF9FB8AD);
                }
                case "soon" -> XmasUi.centered(g, "Coming soon", ix + cw / 2, py + 3, 0.72f, 0xFF9FB8AD);
                // Handles "buy", "poor" and any state not listed above.
                default -> {
                    String id = XmasUi.str(it, "id");
                    // A price of zero or less turns the button into Claim; both paths send the
                    // entry id on C_STORE.
                    if (XmasUi.num(it, "price") <= 0) {
                        button(g, ix + 5, py - 1, cw - 10, 15, "Claim", 2, can, () -> XmasClient.send(XmasPackets.C_STORE, id));
                    } else {
                        // The price is the button: snowflake on the face.
                        String price = XmasUi.number(XmasUi.num(it, "price"));
                        button(g, ix + 5, py - 1, cw - 10, 15, "", can ? 0 : 3, can, () -> XmasClient.send(XmasPackets.C_STORE, id));
                        // The icon and price are centred as one group: width is text width plus
                        // 12, the icon circle sits at px + 4.5 and the text starts at px + 12.
                        float pw = XmasUi.width(price, 0.9f) + 12;
                        float px = ix + cw / 2 - pw / 2;
                        XmasUi.circle(g, px + 4.5f, py + 6.2f, 5.2f, can ? 0xFF4A3410 : 0xFF0C1B16);
                        XmasUi.icon(g, "snowflake", px + 4.5f, py + 6.2f, 8);
                        XmasUi.text(g, price, px + 12, py + 2.6f, 0.9f, can ? 0xFF2A1A0C : 0xFF6F8A7F);
                    }
                }
            }
            if (hover) {
                // Tooltip lines are the name, the description when present, then one line picked
                // by state.
                List<String> lines = new ArrayList<>(List.of(XmasUi.str(it, "name")));
                if (!XmasUi.str(it, "description").isEmpty()) lines.add(XmasUi.str(it, "description"));
                lines.add(switch (state) {
                    case "owned" -> "You already own this.";
                    case "locked" -> "Unlocks when the server delivers " + XmasUi.number(XmasUi.num(it, "unlockAt")) + " gifts.";
                    case "soon" -> "Not for sale yet.";
                    // For "poor" the shortfall is price minus snowflakes; a 500 price with 320
                    // snowflakes asks for 180 more.
                    case "poor" -> "You need " + XmasUi.number(XmasUi.num(it, "price") - XmasUi.num(me(), "snowflakes")) + " more snowflakes.";
                    default -> XmasUi.num(it, "price") <= 0 ? "Free: click Claim." : "Click the price to buy.";
                });
                tip(lines);
            }
        }
    }

    // ---- Blueprints: what you carry and how to get the rest ----
    private void blueprints(class_332 g, float x, float y, float w, float h) {
        JsonObject v = XmasUi.obj(s, "values");
        // cost is at least 1, so the fragment bar's frags / cost never divides by zero.
        long frags = XmasUi.num(me(), "fragments"), cost = Math.max(1, XmasUi.num(v, "fragmentsPerBlueprint"));
        // With choose the player forges a chosen missing part by clicking it; otherwise one Forge
        // button below asks for a random part.
        boolean choose = XmasUi.bool(v, "choose"), canForge = frags >= cost;

        heading(g, "Blueprints", frags + " / " + cost + " fragments", x, y, w);
        JsonArray list = XmasUi.arr(s, "blueprints");
        bpPage = clampPage(bpPage, list.size(), BP_PER_PAGE);
        pager(g, x + XmasUi.width("Blueprints", 1) + 10, y - 1.5f, bpPage, list.size(), BP_PER_PAGE,
            p -> bpPage = p);
        // Only the current page of blueprints is laid out.
        int count = Math.min(BP_PER_PAGE, list.size()), first = bpPage * BP_PER_PAGE;
        float gap = 5, top = y + 18, py = top;
        // Card height shares what is left after the 18 heading and 24 footer among the cards and
        // gaps, capped at 76; with h 178 and three cards that is (178 - 18 - 24 - 10) / 3 = 42.
        float ph = count == 0 ? 0 : Math.min(76, (h - 18 - 24 - gap * (count - 1)) / count);
        for (int i = first; i < Math.min(first + count, list.size()); i++) {
            JsonObject b = list.get(i).getAsJsonObject();
            XmasUi.card(g, x, py, w, ph, false);
            // Icon size tracks card height less 10, capped at 44.
            float is = Math.min(44, ph - 10);
            XmasUi.glow(g, x + 34, py + ph / 2, Math.min(30, ph * .7f),
                XmasUi.alpha(0xFFF2C14E, 40), XmasUi.alpha(0xFFF2C14E, 0));
            // The blueprint's icon, clipped to the left of the card.
            clip(g, x + 1, py + 1, 66, ph - 2);
            XmasUi.anyIcon(g, XmasUi.str(b, "icon"), x + 34, py + ph / 2 - 4, is);
            unclip(g);
            XmasUi.centered(g, XmasUi.fit(XmasUi.str(b, "name"), 64, 0.72f), x + 34, py + ph - 10, 0.72f, 0xFFF4F7F5);

            long minWave = XmasUi.num(b, "minWave");
            // A blueprint without a "drops" field counts as dropping in the defense.
            boolean drops = !b.has("drops") || XmasUi.bool(b, "drops");
            String from = !drops ? "Only forged with fragments."
                : minWave > 1 ? "Drops in the defense from wave " + minWave + "." : "Drops in the defense.";
            JsonArray parts = XmasUi.arr(b, "parts");
            // Up to four part slots, each 41 wide with 4 between, starting 70 in from the left,
            // next to the icon area; parts past the fourth are not drawn.
            float sw = 41, sx = x + 70;
            for (int p = 0; p < Math.min(4, parts.size()); p++) {
                JsonObject part = parts.get(p).getAsJsonObject();
                long n = XmasUi.num(part, "count");
                float px = sx + p * (sw + 4), pyy = py + 4, phh = ph - 8;
                boolean hover = over(px, pyy, sw, phh);
                // A slot can be forged only if the part is missing, the player picks parts, and
                // there are enough fragments.
                boolean forge = n <= 0 && choose && canForge;
                XmasUi.roundRect(g, px, pyy, sw, phh, 4, n > 0 ? 0xFF234F7D : hover && forge ? 0xFF27523F : 0xFF12261F);

                // The part's own texture; when it is missing, the icon or an empty ring stands in.
                float as = Math.min(sw - 8, phh - 12), acy = pyy + (phh - 9) / 2;
                // The texture path joins the blueprint id and part id; the returned flag decides
                // whether the icon or ring is drawn as a fallback.
                boolean drawn = XmasUi.art(g, "customchristmas:textures/item/blueprint/"
                    + XmasUi.str(b, "id") + "_" + XmasUi.str(part, "id") + ".png", px + sw / 2, acy, as);
                if (n > 0) {
                    // A blueprint is an item you hold, so it reads as one and says how many.
                    if (!drawn) XmasUi.icon(g, "blueprint", px + sw / 2, acy, Math.min(20, as));
                    if (n > 1) XmasUi.right(g, "×" + n, px + sw - 3, pyy + 3, 0.7f, 0xFFF2C14E);
                } else {
                    // A missing part with its own art gets a dark veil over it; without art an
                    // empty ring marks the slot.
                    if (drawn) XmasUi.roundRect(g, px + sw / 2 - as / 2, acy - as / 2, as, as, 2, 0xB80B1A15);
                    else XmasUi.arc(g, px + sw / 2, acy, 7.5f, 8.5f, 0, 360, XmasUi.alpha(0xFF2E5A4B, 255));
                    XmasUi.centered(g, forge ? "Forge" : "?", px + sw / 2, acy - 3.5f, forge ? 0.65f : 0.9f,
                        forge ? 0xFFF2C14E : 0xFF6F8A7F);
                }
                XmasUi.centered(g, XmasUi.str(part, "name"), px + sw / 2, pyy + phh - 9, 0.7f,
                    n > 0 ? 0xFFF4F7F5 : 0xFF9FB8AD);
                if (forge) {
                    // Payload "fragment:<blueprint>:<part>"; the single Forge button further down
                    // sends "fragment::" with neither id.
                    String msg = "fragment:" + XmasUi.str(b, "id") + ":" + XmasUi.str(part, "id");
                    zone(px, pyy, sw, phh, () -> XmasClient.send(XmasPackets.C_ELF, msg));
                }
                if (hover) tip(n > 0
                    ? List.of(XmasUi.str(b, "name") + " Blueprint: " + XmasUi.str(part, "name"),
                              "You carry " + n + ". Blueprints are items: you can trade them.")
                    : forge ? List.of("Forge this part", "Costs " + cost + " fragments.")
                    : List.of("Missing part", from + " Or forge it with " + cost + " fragments."));
            }
            // Summon is enabled only by the server's "complete" flag; the client does not count
            // parts itself.
            boolean complete = XmasUi.bool(b, "complete");
            String id = XmasUi.str(b, "id");
            button(g, x + w - 58, py + ph / 2 - 10, 52, 20, "Summon", 2, complete, () -> XmasClient.send(XmasPackets.C_ELF, "summon:" + id));
            // The wave hint is shown only when a card is at least 40 tall.
            if (drops && minWave > 1 && ph >= 40)
                XmasUi.centered(g, "Wave " + minWave + "+", x + w - 32, py + ph / 2 + 12, 0.6f, 0xFF9FB8AD);
            py += ph + gap;
        }
        // py is set again from count, so the fragment bar sits below the space the cards take on a
        // full page.
        py = top + count * (ph + gap);
        // Fill is frags / cost; 7 of 10 fragments gives 0.7.
        XmasUi.bar(g, x, py + 2, w, 5, (float) frags / cost, 0xFF9FE0F2);
        String note = choose
            ? "With " + cost + " fragments you forge the part you choose: click an empty slot."
            : "With " + cost + " fragments the elf forges a random part.";
        // When there is no choice the note wraps 70 short of the full width to leave room for the
        // Forge button; the returned value places the cards below.
        float ny = XmasUi.paragraph(g, note, x, py + 11, w - (choose ? 0 : 70), 0.7f, 0xFF9FB8AD);
        if (!choose) button(g, x + w - 64, py + 9, 64, 16, "Forge", 0, canForge, () -> XmasClient.send(XmasPackets.C_ELF, "fragment::"));

        float iy = ny + 6, ih = y + h - iy;
        // The three ways-to-get cards fill the space left and are skipped when it is under 44
        // tall.
        if (ih >= 44) {
            String[][] ways = {
                {"sleigh", "Defense", "A part can drop after any wave. One per run at most, and it stays yours even if Snorlax Santa falls."},
                {"fragment", "Fragments", "Rotation rewards from wave 15 on give fragments. " + cost + " forge a part."},
                {"gift_blue", "Trade", "Parts are items. Swap your duplicates with other players."}
            };
            float iw = (w - 12) / 3;
            for (int i = 0; i < 3; i++) {
                float ix = x + i * (iw + 6);
                XmasUi.card(g, ix, iy, iw, ih, false);
                XmasUi.icon(g, ways[i][0], ix + 12, iy + 11, 12);
                XmasUi.text(g, ways[i][1], ix + 22, iy + 7, 0.8f, 0xFFF4F7F5);
                XmasUi.paragraph(g, ways[i][2], ix + 6, iy + 21, iw - 12, 0.62f, 0xFF9FB8AD);
            }
        }
    }

    // ---- Ranking: the boards, plus the milestones ----
    private void ranking(class_332 g, float x, float y, float w, float h) {
        // Each board is {key in the state's "boards" object, label}.
        String[][] boards = {{"solo", "Solo"}, {"duo", "Duo"}, {"squad", "Squad"}, {"weekly", "Weekly"}};
        // The board list takes all but 104 of the width; the milestones column uses the rest.
        float lw = w - 104, bx = x;
        for (String[] b : boards) {
            boolean on = b[0].equals(board);
            // Pills size to their label plus 14 and sit 4 apart.
            float bw = XmasUi.width(b[1], 0.8f) + 14;
            XmasUi.roundRect(g, bx, y, bw, 14, 7, on ? 0xFFF2C14E : over(bx, y, bw, 14) ? 0xFF27523F : 0xFF1D3D34);
            XmasUi.centered(g, b[1], bx + bw / 2, y + 3.6f, 0.8f, on ? 0xFF2A1A0C : 0xFF9FB8AD);
            String id = b[0];
            // Switching boards is local only; the rows shown come from data already in the state.
            zone(bx, y, bw, 14, () -> board = id);
            bx += bw + 4;
        }
        String about = switch (board) {
            case "duo" -> "2 players";
            case "squad" -> "3 or 4 players";
            case "weekly" -> "1 player · resets every Monday";
            default -> "1 player";
        };
        XmasUi.right(g, about, x + lw, y + 4, 0.68f, 0xFF6F8A7F);

        JsonArray rows = XmasUi.arr(XmasUi.obj(s, "boards"), board);
        // Ten rows share the height below the pills; with h 178 each row is (178 - 22) / 10 = 15.6
        // tall.
        float ry = y + 20, rh = (h - 22) / 10f;
        if (rows.size() == 0) {
            XmasUi.card(g, x, ry, lw, h - 20, false);
            XmasUi.centered(g, "Nobody on this board yet.", x + lw / 2, ry + (h - 20) / 2 - 8, 0.9f, 0xFF9FB8AD);
            XmasUi.centered(g, "Highest wave wins. Ties go to the fastest time.", x + lw / 2, ry + (h - 20) / 2 + 4, 0.7f, 0xFF6F8A7F);
        }
        // At most ten rows are drawn, even when the board holds more.
        for (int i = 0; i < Math.min(10, rows.size()); i++) {
            JsonObject r = rows.get(i).getAsJsonObject();
            long rank = XmasUi.num(r, "rank");
            boolean mine = XmasUi.bool(r, "mine");
            // The player's own row gets a gold tint and a left stripe; other rows alternate two
            // greens.
            XmasUi.roundRect(g, x, ry, lw, rh - 1.5f, 3, mine ? 0xFF3A3413 : i % 2 == 0 ? 0xFF1D3D34 : 0xFF19362E);
            if (mine) XmasUi.rect(g, x, ry + 1, 1.5f, rh - 3.5f, 0xFFF2C14E);
            // Rank 1 is gold, ranks 2 and 3 pale gold, the rest grey.
            int color = rank == 1 ? 0xFFF2C14E : rank <= 3 ? 0xFFE8D9A8 : 0xFF9FB8AD;
            XmasUi.text(g, "#" + rank, x + 5, ry + rh / 2 - 4.2f, 0.82f, color);
            XmasUi.text(g, XmasUi.fit(XmasUi.str(r, "names"), lw - 112, 0.82f), x + 28, ry + rh / 2 - 4.2f, 0.82f, mine ? 0xFFF2C14E : 0xFFF4F7F5);
            XmasUi.right(g, "wave " + XmasUi.num(r, "wave"), x + lw - 34, ry + rh / 2 - 4.2f, 0.82f, 0xFFF4F7F5);
            XmasUi.right(g, XmasUi.str(r, "time"), x + lw - 5, ry + rh / 2 - 3.6f, 0.7f, 0xFF6F8A7F);
            ry += rh;
        }

        float mxx = x + lw + 8, mw = w - lw - 8;
        XmasUi.text(g, "Milestones", mxx, y + 3, 0.85f, 0xFFF4F7F5);
        long best = XmasUi.num(me(), "bestWave");
        float my2 = y + 20;
        // Milestone cards are 33 tall and step 36 down the right column in state order.
        for (JsonElement e : XmasUi.arr(s, "milestones")) {
            JsonObject m = e.getAsJsonObject();
            boolean done = XmasUi.bool(m, "done");
            XmasUi.card(g, mxx, my2, mw, 33, false);
            if (done) XmasUi.icon(g, "check", mxx + 10, my2 + 10, 11);
            else XmasUi.arc(g, mxx + 10, my2 + 10, 4.3f, 5.3f, 0, 360, 0xFF2E5A4B);
            XmasUi.text(g, "Wave " + XmasUi.num(m, "wave"), mxx + 19, my2 + 6, 0.82f, done ? 0xFF4CC36A : 0xFFF4F7F5);
            List<String> lines = XmasUi.wrap(XmasUi.str(m, "name"), mw - 8, 0.62f);
            for (int l = 0; l < Math.min(2, lines.size()); l++)
                XmasUi.text(g, lines.get(l), mxx + 5, my2 + 17 + l * 7, 0.62f, 0xFF9FB8AD);
            my2 += 36;
        }
        // The footer reads the player's best wave, or says there is no run yet when it is 0.
        XmasUi.text(g, best > 0 ? "Your best: wave " + best : "No run yet", mxx, y + h - 8, 0.7f, 0xFF9FE0F2);
    }

    // ---- Sleigh: the rules in a few short lines, then solo / host / join ----
    private static final int OPEN_PER_PAGE = 3, REQ_PER_PAGE = 2;
    /**
     * Page indices for the open-sleigh list and the join requests, also moved by the mouse wheel.
     */
    private int openPage, reqPage;

    private void sleigh(class_332 g, float x, float y, float w, float h) {
        JsonObject sl = XmasUi.obj(s, "sleigh");
        // max is at least 1 because the seat width below divides by it.
        long reins = XmasUi.num(me(), "reins"), max = Math.max(1, XmasUi.num(sl, "max"));
        heading(g, "The sleigh to the workshop", reins + " Sleigh Reins", x, y, w);
        // paragraph returns the y where its text ends, which places everything below.
        float ny = XmasUi.paragraph(g, "One Sleigh Reins is one run. You control, in real time, a Pokémon the event lends you. In a group every rider spends their own reins.",
            x, y + 18, w, 0.75f, 0xFF9FB8AD);
        // Both the "defense" feature flag and the sleigh's "ready" flag must be true; otherwise a
        // lock notice replaces the whole tab.
        if (!XmasUi.bool(XmasUi.obj(s, "features"), "defense") || !XmasUi.bool(sl, "ready")) {
            XmasUi.card(g, x, ny + 6, w, 40, false);
            XmasUi.icon(g, "lock", x + 18, ny + 26, 16);
            XmasUi.text(g, "The sleigh is not ready on this server.", x + 32, ny + 22, 0.85f, 0xFF9FB8AD);
            return;
        }
        // A player already in a run sees only this notice.
        if (XmasUi.bool(sl, "inRun")) {
            XmasUi.card(g, x, ny + 6, w, 40, false);
            XmasUi.text(g, "You are already in the workshop.", x + 12, ny + 22, 0.85f, 0xFFF4F7F5);
            return;
        }

        // A non-empty host means the player is in a sleigh lobby, as host or rider; the lobby view
        // is drawn and the method returns before the solo and join view.
        String host = XmasUi.str(sl, "host");
        float py = ny + 6;
        if (!host.isEmpty()) {
            JsonArray members = XmasUi.arr(sl, "members");
            boolean isHost = XmasUi.bool(sl, "isHost");
            // The crew: one seat per possible rider, empty until someone takes it.
            XmasUi.card(g, x, py, w, 80, false);
            XmasUi.text(g, host + "'s sleigh", x + 10, py + 8, 0.9f, 0xFFF4F7F5);
            XmasUi.right(g, members.size() + " / " + max + " riders", x + w - 10, py + 9, 0.75f, 0xFF9FE0F2);
            // Seat width splits w - 20, less 5 between seats, into max parts; for w 314 and max 4
            // that is (294 - 15) / 4 = 69.75.
            float sw = (w - 20 - (max - 1) * 5) / max;
            for (int i = 0; i < max; i++) {
                float sx = x + 10 + i * (sw + 5);
                // Seats fill in the order of "members"; only the first max members get a seat.
                boolean taken = i < members.size();
                XmasUi.roundRect(g, sx, py + 22, sw, 26, 4, taken ? 0xFF2B594A : 0xFF12261F);
                if (!taken) { XmasUi.centered(g, "empty seat", sx + sw / 2, py + 31.5f, 0.68f, 0xFF6F8A7F); continue; }
                String rider = members.get(i).getAsString();
                // The host can take any other rider off the sleigh.
                boolean kick = isHost && !rider.equalsIgnoreCase(host);
                XmasUi.icon(g, "reins", sx + 11, py + 35, 13);
                // The name is fitted 11 narrower when the kick button takes the seat's right end.
                XmasUi.text(g, XmasUi.fit(rider, sw - 24 - (kick ? 11 : 0), 0.75f), sx + 20, py + 31.5f, 0.75f, 0xFFF4F7F5);
                if (kick) {
                    float kx = sx + sw - 7.5f, ky = py + 35;
                    boolean hov = over(kx - 5.5f, ky - 5.5f, 11, 11);
                    XmasUi.circle(g, kx, ky, 5f, hov ? 0xFFD9404B : 0xFF7A141D);
                    XmasUi.line(g, kx - 1.9f, ky - 1.9f, kx + 1.9f, ky + 1.9f, 1.2f, 0xFFF4F7F5);
                    XmasUi.line(g, kx + 1.9f, ky - 1.9f, kx - 1.9f, ky + 1.9f, 1.2f, 0xFFF4F7F5);
                    // Payload "kick:<name>"; the tooltip tells the host that rider can't ask to
                    // ride again.
                    zone(kx - 5.5f, ky - 5.5f, 11, 11, () -> XmasClient.send(XmasPackets.C_SLEIGH, "kick:" + rider));
                    if (hov) tip(List.of("Take " + rider + " off the sleigh", "They can't ask to ride it again."));
                }
            }
            // Only the host gets a start button, and it needs at least one reins; other riders see
            // a waiting line.
            if (isHost) {
                button(g, x + 10, py + 54, w - 100, 20, reins > 0 ? "Start the sleigh" : "You need a Sleigh Reins",
                    2, reins > 0, () -> XmasClient.send(XmasPackets.C_SLEIGH, "start"));
            } else {
                XmasUi.text(g, "Waiting for " + host + " to start...", x + 10, py + 60, 0.8f, 0xFF9FB8AD);
            }
            // Leave is shown to the host and riders alike.
            button(g, x + w - 82, py + 54, 72, 20, "Leave", 3, true, () -> XmasClient.send(XmasPackets.C_SLEIGH, "leave"));
            String[][] tips = {
                {"star", "Your Pokémon levels up with every wave you clear."},
                {"sack", "Every 5 waves: extract with the sack, or continue and pick a card."},
                {"clock", "A fainted Pokémon comes back, but Snorlax Santa pays for it."}
            };
            float ty2 = py + 86;
            // Join requests, when the host has to accept riders; they take the place of the tips.
            int showTips = 3;
            // The request list appears only for a host whose sleigh needs acceptance; otherwise
            // all three tips show.
            if (isHost && XmasUi.bool(sl, "needsAccept")) {
                JsonArray req = XmasUi.arr(sl, "requests");
                XmasUi.text(g, "Join requests", x, ty2, 0.85f, 0xFFF4F7F5);
                reqPage = clampPage(reqPage, req.size(), REQ_PER_PAGE);
                pager(g, x + XmasUi.width("Join requests", 0.85f) + 8, ty2 - 1.5f, reqPage, req.size(), REQ_PER_PAGE,
                    p -> reqPage = p);
                if (req.size() > 0)
                    XmasUi.right(g, req.size() + " asking", x + w, ty2 + 1, 0.7f, 0xFF9FE0F2);
                // With no requests a hint line takes 27 of height and only two tips follow.
                if (req.size() == 0) {
                    XmasUi.text(g, "Nobody has asked yet. Friends ask from their Sleigh tab.", x, ty2 + 13, 0.7f, 0xFF6F8A7F);
                    ty2 += 27; showTips = 2;
                } else {
                    // Accept is off and reads "Full" once every seat is taken; Refuse stays on.
                    boolean full = members.size() >= max;
                    int first = reqPage * REQ_PER_PAGE;
                    for (int i = first; i < Math.min(first + REQ_PER_PAGE, req.size()); i++) {
                        String who = req.get(i).getAsString();
                        // Request rows are 18 apart, starting 12 below the heading.
                        float ry = ty2 + 12 + (i - first) * 18;
                        XmasUi.roundRect(g, x, ry, w, 16, 4, 0xFF1D3D34);
                        XmasUi.icon(g, "sleigh", x + 9, ry + 8, 10);
                        XmasUi.text(g, XmasUi.fit(who, w - 190, 0.78f), x + 18, ry + 4.5f, 0.78f, 0xFFF4F7F5);
                        // "wants to ride" starts 5 past the name, using the same w - 190 cap the
                        // name is fitted to.
                        XmasUi.text(g, "wants to ride", x + 18 + Math.min(XmasUi.width(who, 0.78f), w - 190) + 5, ry + 5, 0.7f, 0xFF9FB8AD);
                        button(g, x + w - 102, ry + 1.5f, 48, 13, full ? "Full" : "Accept", 2, !full,
                            () -> XmasClient.send(XmasPackets.C_SLEIGH, "accept:" + who));
                        button(g, x + w - 51, ry + 1.5f, 48, 13, "Refuse", 1, true,
                            () -> XmasClient.send(XmasPackets.C_SLEIGH, "refuse:" + who));
                    }
                    // A request list replaces the tips completely.
                    showTips = 0;
                }
            }
            for (int i = 0; i < showTips; i++) {
                XmasUi.icon(g, tips[i][0], x + 8, ty2 + 4, 11);
                XmasUi.text(g, tips[i][1], x + 18, ty2 + 1, 0.72f, 0xFF9FB8AD);
                ty2 += 12;
            }
            return;
        }

        // Two equal cards with 8 between: ride alone, or open a lobby with "create".
        float half = (w - 8) / 2;
        XmasUi.card(g, x, py, half, 62, false);
        XmasUi.icon(g, "sleigh", x + 18, py + 17, 20);
        XmasUi.text(g, "Ride alone", x + 34, py + 8, 0.9f, 0xFFF4F7F5);
        XmasUi.text(g, "Leaves right away", x + 34, py + 19, 0.68f, 0xFF9FB8AD);
        // Riding alone sends the same "start" payload as a host starting a lobby.
        button(g, x + 8, py + 36, half - 16, 19, reins > 0 ? "Ride now" : "No Sleigh Reins", 2, reins > 0,
            () -> XmasClient.send(XmasPackets.C_SLEIGH, "start"));
        XmasUi.card(g, x + half + 8, py, half, 62, false);
        XmasUi.icon(g, "sleigh", x + half + 26, py + 17, 20);
        XmasUi.text(g, "Ride with friends", x + half + 42, py + 8, 0.9f, 0xFFF4F7F5);
        XmasUi.text(g, "Up to " + max + " riders", x + half + 42, py + 19, 0.68f, 0xFF9FB8AD);
        button(g, x + half + 16, py + 36, half - 16, 19, "Wait for friends", 0, true, () -> XmasClient.send(XmasPackets.C_SLEIGH, "create"));

        // Every sleigh waiting on friends, and whether this player can join it.
        float oy = py + 70;
        JsonArray open = XmasUi.arr(sl, "open");
        // needsAccept switches the join label to "Ask to join"; asked holds the host this player
        // has already asked.
        boolean ask = XmasUi.bool(sl, "needsAccept");
        String asked = XmasUi.str(sl, "asked");
        XmasUi.text(g, "Sleighs waiting", x, oy, 0.85f, 0xFFF4F7F5);
        openPage = clampPage(openPage, open.size(), OPEN_PER_PAGE);
        pager(g, x + XmasUi.width("Sleighs waiting", 0.85f) + 8, oy - 1.5f, openPage, open.size(), OPEN_PER_PAGE,
            p -> openPage = p);
        if (!asked.isEmpty())
            XmasUi.right(g, XmasUi.fit("You asked " + asked + " · waiting", w - 160, 0.7f), x + w, oy + 1, 0.7f, 0xFF9FE0F2);
        if (open.size() == 0)
            XmasUi.text(g, "None right now. Start one and your friends will see it here.", x, oy + 13, 0.7f, 0xFF6F8A7F);
        int first = openPage * OPEN_PER_PAGE;
        for (int i = first; i < Math.min(first + OPEN_PER_PAGE, open.size()); i++) {
            JsonObject o = open.get(i).getAsJsonObject();
            // Open-sleigh rows are 19 apart, starting 12 below their heading.
            float ry = oy + 12 + (i - first) * 19;
            String h2 = XmasUi.str(o, "host");
            // The host comparison ignores case, as the kick check does.
            boolean mineAsk = h2.equalsIgnoreCase(asked);
            boolean full = XmasUi.num(o, "count") >= max;
            boolean blocked = XmasUi.bool(o, "blocked");
            XmasUi.roundRect(g, x, ry, w, 17, 4, mineAsk ? 0xFF27523F : 0xFF1D3D34);
            XmasUi.text(g, XmasUi.fit(h2 + "'s sleigh", w - 175, 0.78f), x + 8, ry + 5, 0.78f, 0xFFF4F7F5);
            if (mineAsk) XmasUi.right(g, "waiting...", x + w - 104, ry + 5.5f, 0.7f, 0xFFF2C14E);
            XmasUi.text(g, XmasUi.num(o, "count") + " / " + max, x + w - 96, ry + 5, 0.78f, 0xFF9FE0F2);
            // Priority: cancel a pending request first, then "Not now" when blocked, then "Full",
            // and only then Join or Ask; the disabled ones get empty actions.
            if (mineAsk) button(g, x + w - 62, ry + 1.5f, 58, 14, "Cancel", 3, true, () -> XmasClient.send(XmasPackets.C_SLEIGH, "cancel"));
            else if (blocked) button(g, x + w - 62, ry + 1.5f, 58, 14, "Not now", 0, false, () -> {});
            else if (full) button(g, x + w - 62, ry + 1.5f, 58, 14, "Full", 0, false, () -> {});
            else button(g, x + w - 62, ry + 1.5f, 58, 14, ask ? "Ask to join" : "Join", 0, true,
                () -> XmasClient.send(XmasPackets.C_SLEIGH, "join:" + h2));
        }
    }
}

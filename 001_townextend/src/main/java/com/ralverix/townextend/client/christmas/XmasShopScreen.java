/*
 * Draws the between-wave upgrade screen from a JSON snapshot held in static fields. show replaces
 * the snapshot, restarts the countdown clock and opens a screen only when none is showing, so an
 * open shop screen simply picks up the new data on its next draw. Each draw reads the snapshot
 * afresh. Every button except move selection and paging sends a text intent through ask; those
 * exceptions change only the static slot and page, which persist across instances and are not
 * reset by show.
 */
package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralverix.townextend.packets.christmas.XmasPackets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Between-wave screen: raise an attribute with a point, learn a new move into a
 * chosen slot. This only renders and sends intents.
 */
@Environment(EnvType.CLIENT)
public class XmasShopScreen extends XmasBaseScreen {
    /**
     * Shared by all instances and never null, since show replaces a null argument with an empty
     * object.
     */
    private static JsonObject data = new JsonObject();
    /**
     * Index of the marked move, set by the move buttons to 0–3 and sent as part of every learn
     * intent.
     */
    private static int slot;
    private static int page;
    /**
     * Clock reading in milliseconds taken when the snapshot arrived; the countdown subtracts time
     * elapsed since then.
     */
    private static long gotAt = class_156.method_658();

    public XmasShopScreen() {
        super("Upgrades");
    }

    static void show(JsonObject o) {
        data = o == null ? new JsonObject() : o;
        gotAt = class_156.method_658();
        class_310 mc = class_310.method_1551();
        if (!(mc.field_1755 instanceof XmasShopScreen)) {
            if (mc.field_1755 == null) mc.method_1507(new XmasShopScreen());
        }
    }

    private static void ask(String what) {
        XmasClient.send(XmasPackets.C_USE, what);
    }

    /**
     * Returns false while the snapshot's window flag is set, and true otherwise, including when
     * the flag is absent.
     */
    @Override
    public boolean method_25422() {
        return !XmasUi.bool(data, "window");
    }

    @Override
    protected void draw(class_332 context) {
        float w = 380, h = 214;
        float x = 240f - w / 2f, y = 135f - h / 2f;
        long points = XmasUi.num(data, "points");
        long kills = XmasUi.num(data, "kills");
        long cost = XmasUi.num(data, "cost");
        long min = XmasUi.num(data, "min"), max = XmasUi.num(data, "max");

        XmasUi.board(context, x, y, w, h);
        XmasUi.text(context, "Upgrades", x + 14, y + 12, 1.1f, -722955);

        // Ready button, plus a countdown to the next wave.
        boolean ready = XmasUi.bool(data, "ready");
        // Clamped to at least 1, so the "n/team" label never shows a zero team.
        long team = Math.max(1, XmasUi.num(data, "team"));
        long readyCount = XmasUi.num(data, "readyCount");
        // The remaining time is the server's seconds value minus the seconds elapsed since gotAt,
        // floored at 0. For example, 20 s with 4,500 ms elapsed gives 15.5, which is displayed as
        // 16s. Below 6 the text changes colour.
        float left = Math.max(0, XmasUi.num(data, "seconds")
                - (class_156.method_658() - gotAt) / 1000f);
        button(context, x + w - 14 - 92, y + 7, 92, 15, ready
                        ? (team > 1 ? "Ready " + readyCount + "/" + team : "Ready") : "Ready",
                ready ? 3 : 2, !ready && XmasUi.bool(data, "window"), () -> ask("ready"));
        XmasUi.right(context, "Wave " + XmasUi.num(data, "nextWave") + " in " + (int) Math.ceil(left) + "s",
                x + w - 14, y + 25, 0.6f, left < 6 ? -2539445 : -6309715);

        // Risk contract toggle and its effect on the next wave.
        boolean signed = XmasUi.bool(data, "contract");
        // Always enabled; each press sends the same "contract" intent whatever the current state.
        button(context, x + 80, y + 8, 132, 15, signed ? "Risk contract SIGNED" : "Sign risk contract",
                signed ? 1 : 3, true, () -> ask("contract"));
        XmasUi.text(context, "Next wave: " + XmasUi.str(data, "contractText"), x + 80, y + 25, 0.5f, -9467265);

        // LEFT: attributes.
        float ax = x + 14, ay = y + 32, aw = 170;
        XmasUi.text(context, "Attributes", ax, ay, 0.85f, -722955);
        XmasUi.right(context, points + (points == 1 ? " point" : " points"), ax + aw, ay + 1, 0.75f, -868018);
        XmasUi.text(context, "+ spends a point \u00b7 - gives it back", ax, ay + 10, 0.6f, -9467265);
        JsonArray attrs = XmasUi.arr(data, "attrs");
        for (int i = 0; i < attrs.size(); i++) {
            JsonObject a = attrs.get(i).getAsJsonObject();
            String id = XmasUi.str(a, "id");
            long level = XmasUi.num(a, "level");
            float ry = ay + 24 + i * 38;
            XmasUi.card(context, ax, ry, aw, 34, false);
            XmasUi.text(context, XmasUi.str(a, "name"), ax + 8, ry + 6, 0.9f, -722955);
            XmasUi.text(context, XmasUi.str(a, "effect"), ax + 8, ry + 19, 0.65f,
                    level < 0 ? -2539445 : level > 0 ? -868018 : -6309715);
            XmasUi.right(context, (level > 0 ? "+" : "") + level, ax + aw - 52, ry + 11, 1,
                    level < 0 ? -2539445 : -868018);
            // Minus needs the level above min. Plus needs a spare point and the level below max.
            // The intent is "attr:", then the attribute id, then the sign.
            button(context, ax + aw - 46, ry + 9, 18, 16, "-", 0, level > min, () -> ask("attr:" + id + "-"));
            button(context, ax + aw - 24, ry + 9, 18, 16, "+", 0, points > 0 && level < max, () -> ask("attr:" + id + "+"));
        }

        // RIGHT: the current moves, then a paged list of moves to learn, five per page.
        float movesX = x + 14 + aw + 12, movesY = y + 32, movesW = w - 28 - aw - 12;
        XmasUi.text(context, "Moves", movesX, movesY, 0.85f, -722955);
        XmasUi.right(context, kills + " kill points \u00b7 " + cost + " each", movesX + movesW, movesY + 2, 0.6f, -868018);
        JsonArray moves = XmasUi.arr(data, "moves");
        // The first four moves form a 2×2 grid: sw is half the column width less the 6-unit gap, i
        // % 2 picks the column and i / 2 picks the row.
        float sw = (movesW - 6) / 2;
        for (int i = 0; i < Math.min(4, moves.size()); i++) {
            final int index = i;
            String name = moves.get(i).getAsString();
            button(context, movesX + (i % 2) * (sw + 6), movesY + 14 + (i / 2) * 19, sw, 16,
                    (slot == i ? "> " : "") + name, 0, true, () -> slot = index);
        }
        XmasUi.text(context, "Replace the marked move with:", movesX, movesY + 56, 0.6f, -9467265);
        JsonArray pool = XmasUi.arr(data, "pool");
        // Ceiling division with a floor of one page, so 11 entries give 3 pages and an empty pool
        // still gives 1.
        int per = 5, pages = Math.max(1, (pool.size() + per - 1) / per);
        // Pulls page back into range when a newer snapshot has a shorter pool than the page last
        // viewed.
        if (page >= pages) page = pages - 1;
        for (int i = 0; i < per; i++) {
            int at = page * per + i;
            if (at >= pool.size()) break;
            JsonObject m = pool.get(at).getAsJsonObject();
            String id = XmasUi.str(m, "id");
            String label = XmasUi.str(m, "name") + "  " + XmasUi.str(m, "type") + " " + XmasUi.str(m, "power");
            // Enabled only when kill points cover the cost. The intent joins "move:", the current
            // slot and the move id with no separator, and slot is read when the click happens.
            button(context, movesX, movesY + 66 + i * 19, movesW, 16, label, 0, kills >= cost, () -> ask("move:" + slot + id));
        }
        if (pool.size() == 0) XmasUi.text(context, "Nothing else to learn.", movesX, movesY + 70, 0.7f, -6309715);

        // The page buttons change only the static page; the clamp above keeps it in range on the
        // next draw.
        button(context, movesX, y + h - 24, 40, 16, "<", 0, page > 0, () -> page--);
        XmasUi.centered(context, (page + 1) + " / " + pages, movesX + movesW / 2f, y + h - 19, 0.7f, -6309715);
        button(context, movesX + movesW - 40, y + h - 24, 40, 16, ">", 0, page < pages - 1, () -> page++);
    }
}

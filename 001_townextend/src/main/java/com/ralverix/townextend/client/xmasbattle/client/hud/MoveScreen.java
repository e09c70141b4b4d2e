/*
 * Shows a move picker filled from a server menu packet: open reuses the screen if it is already
 * showing, load parses pipe-separated move records and the four equipped ids, and each frame and
 * each click recompute the layout from the window size before drawing or hit-testing. Clicking a
 * slot or pressing 1-4 picks the target slot; clicking a move card sends a set action for that
 * slot and updates the local equipped array at once, swapping if the move already sat elsewhere.
 * The header button sends a set action with slot -1 and an empty id. The click handler repeats the
 * drawing geometry, so the two must change together.
 */
package com.ralverix.townextend.client.xmasbattle.client.hud;

import com.ralverix.townextend.client.xmasbattle.battle.Types;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Names;
import com.ralverix.townextend.client.xmasbattle.client.fx.Sfx;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * The move picker: shows the moves a Pokémon can use, lets the player choose
 * which move sits in each of the four slots, and offers a button to go back
 * to the Cobblemon moves.
 */
@Environment(EnvType.CLIENT)
public final class MoveScreen extends class_437 {

    /** A resolved move: id + display name + type + the stats worth showing. */
    @Environment(EnvType.CLIENT)
    private record M(String id, String name, String type, int cat, int power, int cd, String desc,
                     int range) {}

    private String species = "", name = "";
    private final List<M> moves = new ArrayList<>();
    /** What's currently in each of the four slots (by move id). */
    private final String[] equipped = new String[4];
    /**
     * Taken from bit 0 of the packet flags; it only picks the header subtitle.
     */
    private boolean ownMoves;

    /**
     * Always 0..3: set by slot clicks or keys 1-4, and advanced modulo 4 after each equip.
     */
    private int selected = 0;   // which slot we're assigning
    private float scroll;       // list scroll
    private float scrollTo;     // list scroll target
    /**
     * Set only when the screen is newly shown, so a packet that reloads an open screen does not
     * replay the fade-in.
     */
    private long openedAt;
    /**
     * Per-slot equip times; they start at 0, so the elapsed time is huge and no flash shows until
     * a slot is equipped.
     */
    private final long[] equipAt = new long[4];

    // Layout (recomputed from the window size).
    private float px, py, pw, ph;
    private float listX, listY, listW, listH;
    private float detX, detW;
    private float cardW;
    /**
     * CARD_H + GAP = 26 is both the grid row pitch and the scroll step per wheel unit.
     */
    private static final float CARD_H = 22;
    private static final float GAP = 4;
    private static final float SLOT_H = 22;

    private MoveScreen() {
        super(class_2561.method_43470("Moves"));
    }

    public static void open(Packets.MenuS2C p) {
        class_310 mc = class_310.method_1551();
        // Reusing the open instance keeps its selected slot and scroll when a new packet arrives.
        MoveScreen s = mc.field_1755 instanceof MoveScreen ms ? ms : new MoveScreen();
        s.load(p);
        if (mc.field_1755 != s) {
            s.openedAt = System.currentTimeMillis();
            mc.method_1507(s);
        }
    }

    /**
     * Replaces the move list and all four slots but leaves selected, scroll and the equip times as
     * they were.
     */
    private void load(Packets.MenuS2C p) {
        species = p.species();
        name = p.name();
        ownMoves = (p.flags() & 1) != 0;
        moves.clear();
        // id|name|type|category|power|cooldown|description|range
        for (String w : p.moves()) {
            // The -1 limit keeps trailing empty fields; records with fewer than five fields are
            // dropped, and a missing cooldown, description or range becomes 0, "" or 0.
            String[] a = w.split("\\|", -1);
            if (a.length < 5) continue;
            moves.add(new M(a[0], Names.move(a[0], a[1]), a[2], num(a[3]), num(a[4]),
                    a.length > 5 ? num(a[5]) : 0, a.length > 6 ? a[6] : "",
                    a.length > 7 ? num(a[7]) : 0));
        }
        // Server sends the four equipped ids in slot order: id, id, id, id.
        for (int i = 0; i < 4; i++) equipped[i] = i < p.equipped().size() ? p.equipped().get(i) : "";
    }

    /**
     * Any parse failure, including a null field, yields 0, so a bad number zeroes that stat
     * instead of dropping the move.
     */
    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    @Override
    protected void method_25426() {
        // The layout is also recomputed every frame and on every click, so a window resize is
        // picked up without reinitialising.
        layout();
    }

    /**
     * Worked example for a 320x240 window: pw 304, ph 224, px 8, py 8; detW min(150, 103.36) =
     * 103.36, detX 198.64; listX 18, listY 74, listW 172.64, listH 138, cardW 84.32.
     */
    private void layout() {
        pw = Math.min(field_22789 - 16, 460);
        ph = Math.min(field_22790 - 16, 280);
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;

        detW = Math.min(150, pw * 0.34f);
        detX = px + pw - 10 - detW;

        // Slot row sits under the title; the grid + detail pane fill the rest.
        listX = px + 10;
        // Leaves 30 px for the title row, then the slot row, then 14 px for the slot hint line.
        listY = py + 30 + SLOT_H + 14;
        listW = detX - 8 - listX;
        listH = py + ph - 20 - listY;
        cardW = (listW - GAP) / 2;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // Full-window fill in two translucent colours, drawn instead of the base class background.
        g.method_25296(0, 0, field_22789, field_22790, 0xB0060810, 0xD0060810);
    }

    private M byId(String id) {
        // Linear search; an unknown or empty id gives null, which capsule draws as an empty slot
        // and details shows as the placeholder.
        for (M m : moves) if (m.id.equals(id)) return m;
        return null;
    }

    private boolean isEquipped(String id) {
        // Calling equals on id means null slot entries simply never match.
        for (String e : equipped) if (id.equals(e)) return true;
        return false;
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25394(g, mx, my, delta);
        // Order of the frame: layout, fade factor, scroll easing, then slots, grid, detail pane
        // and footer; a hovered grid card overrides a hovered slot because it is assigned later.
        layout();
        long now = System.currentTimeMillis();
        // The elapsed fraction of a 200 ms fade, passed to Ui.ease.
        float in = Ui.ease((now - openedAt) / 200f);
        // Moves 35% of the remaining distance each frame; e.g. scroll 0 and target 26 give 9.1,
        // then 15.0.
        scroll += (scrollTo - scroll) * 0.35f;

        Ui.begin(g);
        M hover = null;
        try {
            // Shadow + body + hairline.
            Ui.panel("panel", px + 1, py + 3, pw, ph, 12, Ui.fade(0x70000000, in));
            Ui.panel("panel", px, py, pw, ph, 12, Ui.fade(0xF61A1E28, in), Ui.fade(0xF6111319, in));
            Ui.panel("panel_line", px, py, pw, ph, 12, Ui.fade(0x24FFFFFF, in));

            // Header: type disc icon, name, and a line telling which moves are in use.
            String[] ts = Ctrl.state != null && !Ctrl.state.types().isEmpty()
                    ? Ctrl.state.types().split(",") : new String[]{"normal"};
            // The header colour comes from the first of Ctrl.state's comma-separated types, or
            // "normal" when there is no state or the string is empty.
            int col = Ui.typeColor(ts[0]);
            Ui.sprite("disc", px + 10, py + 7, 16, 16, 0xFF000000 | Ui.shade(col, 1.05f),
                    0xFF000000 | Ui.shade(col, 0.82f));
            Ui.icon(ts[0], px + 13, py + 10, 10, 0xFFFFFFFF);
            Ui.text(name, px + 31, py + 9, 6.4f, 0xFFFFFFFF, true);
            Ui.text(ownMoves ? "Using its Cobblemon moves" : "Choose its four moves",
                    px + 31 + Ui.width(name, 6.4f, true) + 6, py + 10.6f, 4.4f, 0xFF9AA1AD, false);

            // Button to go back to the Cobblemon moves.
            String bt = "Cobblemon moves";
            // Text width plus 14 px padding; the click handler recomputes this exact box.
            float bw = Ui.width(bt, 4.2f, true) + 14;
            float bx = px + pw - 10 - bw, by = py + 8;
            boolean overB = in(mx, my, bx, by, bw, 14);
            Ui.pill("pill_flat", bx, by, bw, 14, overB ? 0xFF3A4458 : 0xFF262C38, overB ? 0xFF2E3647 : 0xFF1E232D);
            Ui.pill("pill_line", bx, by, bw, 14, overB ? 0x50FFFFFF : 0x24FFFFFF);
            Ui.text(bt, bx + 7, by + 7 - 2.1f, 4.2f, 0xFFE3E7EE, true);

            // Four equipped slots.
            float sw = (pw - 20 - 18) / 4;
            // sw is the panel width less 20 px of margins and three 6 px gaps, split four ways; pw
            // 304 gives 66.5.
            for (int i = 0; i < 4; i++) {
                float sx = px + 10 + i * (sw + 6);
                float sy = py + 30;
                M m = byId(equipped[i]);
                boolean over = in(mx, my, sx, sy, sw, SLOT_H);
                // Selected slot lifts on a soft halo.
                if (i == selected) {
                    // Alpha oscillates between 0.25 and 0.85 with a period of about 1.07 s, then
                    // is scaled by 0.6.
                    float a = 0.55f + 0.3f * (float) Math.sin(now / 170.0);
                    Ui.pill("pill_glow", sx - 10, sy - 10, sw + 20, SLOT_H + 20, Ui.a(0xFFFFFF, a * 0.6f));
                }
                capsule(sx, sy, sw, SLOT_H, m, String.valueOf(i + 1), over, i == selected, now - equipAt[i]);
                if (over && m != null) hover = m;
            }
            Ui.text("Slot " + (selected + 1) + " \u00b7 choose a move to put there", px + 10,
                    py + 30 + SLOT_H + 5, 3.8f, 0xFF7E8592, false);

            // The move grid (2 cols), clipped + scrollable.
            int rows = (moves.size() + 1) / 2;
            // Seven moves make 4 rows, so contentH = 4*26 - 4 = 100.
            float contentH = rows * (CARD_H + GAP) - GAP;
            float maxScroll = Math.max(0, contentH - listH);
            // Clamping here also absorbs wheel overshoot and a list that shrank on reload;
            // maxScroll is 0 when everything fits.
            scrollTo = class_3532.method_15363(scrollTo, 0, maxScroll);
            scroll = class_3532.method_15363(scroll, 0, maxScroll);

            Ui.flush();
            // The clip rectangle extends 2 px past each side of the list; Ui.flush is called
            // before it is set and again before it is removed.
            g.method_44379((int) listX - 2, (int) listY, (int) Math.ceil(listX + listW + 2),
                    (int) Math.ceil(listY + listH));
            try {
                for (int i = 0; i < moves.size(); i++) {
                    M m = moves.get(i);
                    float cx = listX + (i % 2) * (cardW + GAP);
                    float cy = listY + (i / 2) * (CARD_H + GAP) - scroll;
                    // Cards wholly outside the list, with 2 px slack, are skipped.
                    if (cy + CARD_H < listY - 2 || cy > listY + listH + 2) continue;
                    // The extra range check stops a card scrolled partly under the clip edge from
                    // hovering outside the visible list.
                    boolean over = in(mx, my, cx, cy, cardW, CARD_H) && my >= listY && my < listY + listH;
                    // Long.MAX_VALUE as the elapsed time means grid cards never show the equip
                    // flash.
                    capsule(cx, cy, cardW, CARD_H, m, null, over, false, Long.MAX_VALUE);
                    if (isEquipped(m.id)) {
                        // Sprite tick in the card's corner.
                        float d = 8;
                        float ex = cx + cardW - d - 6, ey = cy + CARD_H / 2 - d / 2;
                        Ui.sprite("disc", ex, ey, d, d, 0xFF3BD16F);
                        Ui.spriteRot("chevron", ex + d / 2, ey + d / 2 + 0.3f, 5.5f, 5.5f, 180, 0xFF0F2A18);
                    }
                    if (over) hover = m;
                }
            } finally {
                Ui.flush();
                g.method_44380();
            }
            // Fades at the clipped edges while there is more to scroll.
            if (scroll > 0.5f) Ui.rect(listX - 2, listY, listW + 4, 6, 0xC0151820, 0x00151820);
            if (scroll < maxScroll - 0.5f) Ui.rect(listX - 2, listY + listH - 6, listW + 4, 6, 0x00121419, 0xC0121419);
            if (maxScroll > 0) {
                // Thumb height is proportional to the visible share, at least 14; listH 138 with
                // contentH 200 gives 95.2.
                float barH = Math.max(14, listH * (listH / contentH));
                float barY = listY + (listH - barH) * (scroll / maxScroll);
                Ui.pill("pill_flat", listX + listW + 2.5f, barY, 2.5f, barH, 0x60FFFFFF);
            }

            // Detail pane: the hovered move, else the move in the selected slot.
            M det = hover != null ? hover : byId(equipped[selected]);
            // With nothing hovered and an empty selected slot, det is null and the pane shows its
            // placeholder.
            details(det);

            // Footer hint.
            String foot = "Click: equip in slot " + (selected + 1) + "   \u00b7   1-4: pick slot   \u00b7   Wheel: scroll   \u00b7   Esc: close";
            Ui.text(foot, px + 10, py + ph - 12, 3.8f, 0xFF7E8592, false);
        } finally {
            // In finally so Ui.end always pairs with Ui.begin, even if drawing throws.
            Ui.end();
        }
    }

    /** A move "bubble": sprite capsule with the type icon, the name and a stats line. */
    private void capsule(float x, float y, float w, float h, M m, String key, boolean over, boolean sel, long sinceEquip) {
        // A null move draws the empty slot; the key cap is drawn only when key is given, which is
        // the slot row.
        if (m == null) {
            Ui.pill("pill_flat", x, y, w, h, 0xC0151820);
            Ui.pill("pill_line", x, y, w, h, over || sel ? 0x50FFFFFF : 0x22FFFFFF);
            Ui.text("empty", x + 12, y + h / 2 - 2.2f, 4.4f, 0xFF6E7480, false);
            if (key != null) keyCap(x, y, w, h, key);
            return;
        }
        int col = Ui.typeColor(m.type);
        // Two-tone body with the type tint in the leading cap.
        float capw = h + 9;
        int body1 = over ? 0xFF2D3342 : 0xFF232733, body2 = over ? 0xFF1F2430 : 0xFF171A22;
        Ui.pill("pill_flat", x, y, w, h, body1, body2);
        Ui.pill("pill_flat", x, y, capw, h, 0xFF000000 | Ui.shade(col, 1.10f), 0xFF000000 | Ui.shade(col, 0.80f));
        // This body pill starts 0.55·h before the cap's right end and covers it, leaving the tint
        // only at the left; with h 22, capw is 31 and the overlay starts at x + 18.9.
        Ui.pill("pill_flat", x + capw - h * 0.55f, y, w - capw + h * 0.55f, h, body1, body2);
        Ui.pill("pill_line", x, y, w, h, sel ? 0x90FFFFFF : over ? 0x50FFFFFF : 0x30FFFFFF);

        float d = h - 6;
        Ui.icon(m.type, x + 4 + d * 0.1f, y + 3 + d * 0.1f, d * 0.8f, 0xFFFFFFFF);

        // Name (sized to fit so nothing overdraws the key cap).
        float tx = x + capw + 2;
        // Reserves 19 px at the right for a key cap, or 16 px for the equipped tick on grid cards.
        float avail = (x + w - (key != null ? 19 : 16)) - tx;
        float ns = 5.0f;
        String n = m.name;
        float nw = Ui.width(n, ns, true);
        if (nw > avail) {
            // The size shrinks in proportion to the overflow but not below 4.1; avail 40 and width
            // 50 give 4.0, raised to 4.1, then the text is fitted at that size.
            ns = Math.max(4.1f, ns * avail / nw);
            n = Ui.fit(n, ns, true, avail);
        }
        float ny = y + h / 2 - ns / 2 - 2.5f;
        Ui.text(n, tx, ny, ns, 0xFFFFFFFF, true);
        // Cat · power · cooldown — one faint line.
        String sub = (m.cat == 0 ? "Physical" : m.cat == 1 ? "Special" : "Status")
                + (m.power > 0 ? " \u00b7 " + m.power : "") + " \u00b7 " + m.cd + " s";
        // Category 0 is Physical, 1 Special and any other value Status; the power part is left out
        // when power is 0 or less.
        Ui.text(Ui.fit(sub, 3.5f, false, avail), tx, ny + ns + 2.3f, 3.5f, 0xFFA7ADB8, false);

        if (key != null) keyCap(x, y, w, h, key);
        // Equip blink: a fading white flash.
        if (sinceEquip < 400) {
            // The flash fades linearly over 400 ms; at 200 ms the alpha is 0.225.
            float t = sinceEquip / 400f;
            Ui.pill("pill_flat", x, y, w, h, Ui.a(0xFFFFFF, 0.45f * (1 - t)));
        }
    }

    /** The little key cap drawn at a card's right edge for the four slots. */
    private static void keyCap(float x, float y, float w, float h, String k) {
        // A 10 px cap, 6 px in from the right edge and vertically centred.
        float kc = 10, kx = x + w - kc - 6, ky = y + h / 2 - kc / 2;
        Ui.panel("panel", kx, ky, kc, kc, 3, 0xFF39404F, 0xFF2C3240);
        Ui.text(k, kx + kc / 2 - Ui.width(k, 4.6f, true) / 2, ky + kc / 2 - 2.3f, 4.6f, 0xFFFFFFFF, true);
    }

    private void details(M m) {
        // The pane shares the list's top and height so the two line up.
        float x = detX, y = listY, w = detW, h = listH;
        Ui.panel("panel", x, y, w, h, 8, 0xFF12151C, 0xFF0E1015);
        Ui.panel("panel_line", x, y, w, h, 8, 0x1CFFFFFF);

        if (m == null) {
            Ui.text("Hover over a move", x + 8, y + 10, 4.2f, 0xFF7E8592, false);
            Ui.text("to see it.", x + 8, y + 17, 4.2f, 0xFF7E8592, false);
            return;
        }
        int col = Ui.typeColor(m.type);
        Ui.rect(x + 8, y + 8, 2.5f, 12, 0xFF000000 | col);   // type stripe
        // Shrinks the name to fit w - 22, capped at 6.2; the max(1, ...) keeps an empty name from
        // dividing by zero.
        float ns = Math.min(6.2f, 6.2f * (w - 22) / Math.max(1, Ui.width(m.name, 6.2f, true)));
        Ui.text(m.name, x + 14, y + 14 - ns / 2, ns, 0xFFFFFFFF, true);

        // Chips: type (with its icon) + category.
        float cx = x + 8, cy = y + 26;
        String tn = Types.es(m.type);
        float tw = Ui.width(tn, 3.9f, true) + 16;
        Ui.pill("pill_flat", cx, cy, tw, 9, 0xFF000000 | Ui.shade(col, 1.05f), 0xFF000000 | Ui.shade(col, 0.82f));
        Ui.icon(m.type, cx + 2.5f, cy + 1.5f, 6, 0xFFFFFFFF);
        Ui.text(tn, cx + 10.5f, cy + 4.5f - 1.95f, 3.9f, 0xFFFFFFFF, true);
        cx += tw + 3;
        String cat = m.cat == 0 ? "Physical" : m.cat == 1 ? "Special" : "Status";
        // Category chip colours follow the same 0/1/other mapping as the card subtitle.
        int cc = m.cat == 0 ? 0xE8743B : m.cat == 1 ? 0x4F7DE0 : 0x8E95A3;
        float catW = Ui.width(cat, 3.9f, true) + 8;
        Ui.pill("pill_flat", cx, cy, catW, 9, 0xFF000000 | Ui.shade(cc, 1.05f), 0xFF000000 | Ui.shade(cc, 0.82f));
        Ui.text(cat, cx + 4, cy + 4.5f - 1.95f, 3.9f, 0xFFFFFFFF, true);

        // Stat rows: power, cooldown, range.
        float ry = y + 42;
        // stat returns the y of the next row, 10 px lower; power or range of 0 or less shows a
        // dash.
        ry = stat("Power", m.power > 0 ? String.valueOf(m.power) : "\u2014", x, ry, w);
        ry = stat("Cooldown", m.cd + " s", x, ry, w);
        ry = stat("Alcance", m.range > 0 ? m.range + " blocks" : "\u2014", x, ry, w);

        // Description, wrapped to the pane.
        ry += 4;
        for (String line : wrap(m.desc, 4.2f, w - 16)) {
            // Lines that would pass 8 px above the pane bottom are dropped, not scrolled.
            if (ry > y + h - 8) break;
            Ui.text(line, x + 8, ry, 4.2f, 0xFFD3D8E0, false);
            ry += 7.6f;
        }
    }

    /**
     * Label on the left, value right-aligned, a hairline under it; returns y + 10 for the next
     * row.
     */
    private static float stat(String k, String v, float x, float y, float w) {
        Ui.text(k, x + 8, y, 4.0f, 0xFF8E95A3, false);
        Ui.textRight(v, x + w - 8, y, 4.0f, 0xFFFFFFFF, true);
        Ui.rect(x + 8, y + 7, w - 16, 0.5f, 0x18FFFFFF);
        return y + 10;
    }

    /**
     * Greedy word wrap on single spaces: a word goes on the line while the joined text fits maxW,
     * and a lone word wider than maxW still gets its own unbroken line; null or empty text gives
     * an empty list.
     */
    static List<String> wrap(String text, float size, float maxW) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String test = line.isEmpty() ? word : line + " " + word;
            if (Ui.width(test, size, false) > maxW && !line.isEmpty()) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    private static boolean in(double mx, double my, float x, float y, float w, float h) {
        // Half-open bounds, so adjacent boxes never both claim the same edge pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Recomputed so hit-testing matches the last drawn frame; checks run in order slots, grid,
        // header button, then the base class.
        layout();
        // Pick which slot to assign.
        float sw = (pw - 20 - 18) / 4;
        for (int i = 0; i < 4; i++) {
            float sx = px + 10 + i * (sw + 6), sy = py + 30;
            if (in(mx, my, sx, sy, sw, SLOT_H)) {
                selected = i;
                Sfx.ui("ui_select", 0.35f, 1.0f + i * 0.08f);
                return true;
            }
        }
        // Equip a move.
        if (my >= listY && my < listY + listH) {
            // Grid cards count only when the pointer is inside the list's vertical range, and use
            // the same eased scroll value as drawing.
            for (int i = 0; i < moves.size(); i++) {
                float cx = listX + (i % 2) * (cardW + GAP);
                float cy = listY + (i / 2) * (CARD_H + GAP) - scroll;
                if (in(mx, my, cx, cy, cardW, CARD_H)) {
                    // The set action carries the selected slot and move id; the local swap below
                    // shows the change before any server reply, and a later packet reloads the
                    // true state.
                    M m = moves.get(i);
                    // Tell the server to put this move in the selected slot.
                    Ctrl.sendAction(new Packets.ActionC2S(Proto.A_SET, selected, -1, 0f, 0f, 0f, m.id));
                    // If this move was in another slot, that slot gets the selected slot's old move (swap).
                    for (int k = 0; k < 4; k++) {
                        // Swap: with slots [a,b,c,d], slot 0 selected and c clicked, slot 2
                        // receives a and slot 0 receives c, giving [c,b,a,d]; an unequipped move
                        // simply overwrites the slot.
                        if (m.id.equals(equipped[k])) equipped[k] = equipped[selected];
                    }
                    equipped[selected] = m.id;
                    equipAt[selected] = System.currentTimeMillis();
                    // Wraps from slot 4 back to slot 1.
                    selected = (selected + 1) % 4; // auto-advance
                    Sfx.ui("ui_select", 0.35f, 1.30f);
                    return true;
                }
            }
        }
        // Go back to the Cobblemon moves.
        String bt = "Cobblemon moves";
        // Same geometry as the header button drawn in the frame method.
        float bw = Ui.width(bt, 4.2f, true) + 14;
        float bx = px + pw - 10 - bw, by = py + 8;
        if (in(mx, my, bx, by, bw, 14)) {
            // Slot -1 with an empty id is the request sent for the Cobblemon moves.
            Ctrl.sendAction(new Packets.ActionC2S(Proto.A_SET, -1, -1, 0f, 0f, 0f, ""));
            Sfx.ui("ui_select", 0.35f, 0.85f);
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Each wheel unit moves the target one row (26 px), up for positive amounts; the draw pass
        // clamps the result.
        scrollTo -= (float) sy * (CARD_H + GAP);
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Key codes 49-52 are the 1-4 keys, mapped to slots 0-3; other keys go to the base class.
        if (key >= 49 && key <= 52) { // 1-4 pick the slot
            selected = key - 49;
            Sfx.ui("ui_select", 0.35f, 1.0f + selected * 0.08f);
            return true;
        }
        return super.method_25404(key, scan, mods);
    }
}

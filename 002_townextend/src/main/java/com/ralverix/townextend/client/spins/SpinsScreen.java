/*
 * Drives a client-side spins screen that lists vaults, shows one vault's featured rewards and
 * sends spin, open, list and buy requests through SpinsClient. The incoming packets reach onList,
 * onData and onResult, which update the shared state: the list, the current vault index, the vault
 * data, the spin count and the waiting flag. Each frame, method_25394 draws in a fixed 460x300
 * layout that is scaled and centred, and records the rectangles it drew into hit-box fields. The
 * click handler then tests mouse positions against those rectangles, so a region drawn for the
 * first time can be clicked only after a frame has rendered it. The roll, delivery and
 * rewards-list overlays take priority over the menu and the vault views, both when drawing and
 * when handling clicks.
 */
package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;
import com.ralverix.townextend.packets.spins.SpinResultPacket;
import com.ralverix.townextend.packets.spins.SpinsListPacket;
import com.ralverix.townextend.spins.SpinBuyServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
public class SpinsScreen extends class_437 {

    /**
     * Design-space width and height. Every coordinate below is in this space and is mapped to the
     * screen by layout().
     */
    private static final int DW = 460;
    private static final int DH = 300;
    private static final float MAX_SCALE = 1.35f;

    private static final float FRAME_X = 10f;
    private static final float FRAME_Y = 9f;
    private static final float FRAME_W = 440f;
    private static final float FRAME_H = 202f;

    private static final float BAR_X = 10f;
    private static final float BAR_Y = 224f;
    private static final float BAR_W = 440f;
    private static final float BAR_H = 67f;

    /**
     * The frame height when the bottom bar is merged into it: 224 + 67 - 9 = 282.
     */
    private static final float FULL_H = BAR_Y + BAR_H - FRAME_Y;

    private static final float BACK_X = 24f;
    private static final float BACK_Y = 17f;
    private static final float BACK_W = 48f;
    private static final float BACK_H = 11f;
    private static final float CLOSE_W = 12f;
    private static final float CLOSE_H = 11f;
    /**
     * 10 + 440 - 12 - 14 = 424, so the close box sits 14 units in from the frame's right edge.
     */
    private static final float CLOSE_X = FRAME_X + FRAME_W - CLOSE_W - 14f;
    private static final float CLOSE_Y = BACK_Y;

    private static final float HERO_X = FRAME_X + 12f;
    private static final float HERO_Y = FRAME_Y + 25f;
    private static final float HERO_W = FRAME_W - 24f;
    private static final float HERO_H = 168f;
    private static final float HERO_FX = 0.5f;
    private static final float HERO_FY = 0.46f;
    private static final long CYCLE_MS = 4000L;
    private static final long CYCLE_IN_MS = 450L;
    private static final int FEATURED_MAX = 6;
    /**
     * The showcase keeps two more entries than the featured carousel, which is capped at 6.
     */
    private static final int SHOWCASE_MAX = FEATURED_MAX + 2;

    private static final float BTN_Y = BAR_Y + 18f;
    private static final float BTN_H = 30f;
    private static final float SPIN_X = 130f;
    private static final float SPIN_W = 146f;
    private static final float VIEW_X = SPIN_X + SPIN_W + 10f;
    /**
     * 10 + 440 - 10 - 14 - 286 = 130. The view button fills the rest of the bar after the spin
     * button and a 10-unit gap.
     */
    private static final float VIEW_W = FRAME_X + FRAME_W - 10f - 14f - VIEW_X;

    private static final int MENU_COLS = 2;
    private static final int MENU_ROWS = 3;
    /**
     * (460 - 42 - 10) / 2 = 204 for two columns. ROW_H then keeps the card ratio 204:76.5, which
     * here gives exactly 76.5.
     */
    private static final float ROW_W = (DW - 42f - 10f * (MENU_COLS - 1)) / MENU_COLS;
    private static final float ROW_H = ROW_W * 76.5f / 204f;
    private static final float ROW_GAP_X = 10f;
    private static final float ROW_GAP_Y = 8f;
    private static final float MENU_TOP = FRAME_Y + 35f;

    @Environment(EnvType.CLIENT)
    private enum Mode { MENU, VAULT }

    private final SpinsRoll roll = new SpinsRoll();
    private final SpinsDelivery delivery = new SpinsDelivery();
    private final SpinsRewardsList rewardsList = new SpinsRewardsList();

    private Mode mode = Mode.MENU;
    private SpinsListPacket list;
    private SpinDataPacket data;
    private int vault;
    private int spinsLeft;
    private String notice = "";
    private long noticeAt;
    private boolean waiting;
    /**
     * The vault id captured when a spin was requested. onResult compares it with the current vault
     * to drop results for a vault that is no longer shown.
     */
    private String rollFor;

    private int featuredIndex;
    private long featuredAt;

    private long menuAt;

    /**
     * Written by layout() on every frame and read by mdx/mdy and scissor, so clicks and clipping
     * use the same transform as the latest draw.
     */
    private float uiScale = 1f;
    private float originX, originY;
    private boolean smoothed;

    /**
     * Hit boxes copied during drawing and read by the click handler. They keep their defaults
     * until the parts that set them have been drawn once.
     */
    private float spinX, spinY, spinW, spinH;
    private float viewX, viewW;
    private float buyX, buyY, buyW, buyH;
    private float prevX, nextX, arrowY;
    /**
     * Four floats (x, y, w, h) for each drawn menu card, in design coordinates. menuHitCount says
     * how many slots are valid for the current frame.
     */
    private final float[] menuHit = new float[MENU_COLS * MENU_ROWS * 4];
    private int menuHitCount;

    /**
     * When data is supplied, the screen opens straight in vault mode. The vault index is resolved
     * by id against the list, and index 0 is used if the list is missing or the id is not in it.
     */
    public SpinsScreen(SpinsListPacket list, SpinDataPacket data) {
        super(class_2561.method_43470("Spins"));
        this.list = list;
        this.data = data;
        this.menuAt = class_156.method_658();
        if (data != null) {
            this.spinsLeft = data.spins();
            this.vault = indexOf(data.machineId());
            this.mode = Mode.VAULT;
            this.featuredAt = class_156.method_658();
        }
    }

    /**
     * A linear search by id. It returns 0 for a null list, a null id or no match, so callers
     * always get a usable index.
     */
    private int indexOf(String machineId) {
        if (list == null || machineId == null) {
            return 0;
        }
        List<SpinsListPacket.Entry> all = list.spins();
        for (int i = 0; i < all.size(); i++) {
            if (machineId.equals(all.get(i).id())) {
                return i;
            }
        }
        return 0;
    }

    private List<SpinsListPacket.Entry> vaults() {
        return list == null ? List.of() : list.spins();
    }

    /**
     * The stored index is clamped into range, so a stale index after a shorter list arrives still
     * picks an entry. For example, vault 5 with 3 entries gives entry 2.
     */
    private SpinsListPacket.Entry vault() {
        List<SpinsListPacket.Entry> all = vaults();
        if (all.isEmpty()) {
            return null;
        }
        return all.get(Math.max(0, Math.min(all.size() - 1, vault)));
    }

    /**
     * Uses the list entry's id when one exists, then the data's machine id, then an empty string.
     */
    private String vaultId() {
        SpinsListPacket.Entry entry = vault();
        return entry != null ? entry.id() : data != null ? data.machineId() : "";
    }

    /**
     * Data counts for the current vault only when it is present, marked ok, and its machine id
     * equals the selected entry's id. A missing list entry does not block it.
     */
    private boolean dataMatches() {
        SpinsListPacket.Entry entry = vault();
        return data != null && data.ok() && (entry == null || entry.id().equals(data.machineId()));
    }

    /**
     * Sold-out entries are those with a positive limit and no remaining count. Unlimited entries
     * (limit <= 0) are always kept. What is left is sorted by rarity, highest first, then by
     * ascending chance, and cut to 8.
     */
    private List<SpinDataPacket.Entry> showcase() {
        if (!dataMatches()) {
            return List.of();
        }
        List<SpinDataPacket.Entry> all = new ArrayList<>();
        for (SpinDataPacket.Entry e : data.rewards()) {
            boolean soldOut = e.limit() > 0 && e.remaining() <= 0;
            if (!soldOut) {
                all.add(e);
            }
        }
        all.sort(Comparator.comparingInt((SpinDataPacket.Entry e) -> -e.rarity())
            .thenComparingDouble(SpinDataPacket.Entry::chance));
        return all.size() <= SHOWCASE_MAX ? all : all.subList(0, SHOWCASE_MAX);
    }

    /**
     * Spinning needs matching data, at least one spin, no request in flight and no roll animation
     * running.
     */
    private boolean canSpin() {
        return dataMatches() && spinsLeft > 0 && !waiting && !roll.active();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        SpinsTex.smoothAll();
        if (list == null) {
            SpinsClient.requestList();
        }
        if (data == null && mode == Mode.VAULT) {
            SpinsClient.requestOpen(vaultId());
        }
        skipMenuIfSingle();
    }

    private void skipMenuIfSingle() {
        if (mode == Mode.MENU && vaults().size() == 1) {
            openVault(0);
        }
    }

    /**
     * The selection is kept by id rather than by index, so a reordered list still points at the
     * same vault. menuAt is reset so the card entrance animation replays.
     */
    void onList(SpinsListPacket packet) {
        String keep = vaultId();
        this.list = packet;
        this.vault = indexOf(keep);
        this.menuAt = class_156.method_658();
        skipMenuIfSingle();
    }

    /**
     * Packets that are not ok are ignored, so the previous data stays shown. The featured carousel
     * restarts only when the machine id changes, which keeps the current slide on a simple refresh
     * of the same vault.
     */
    void onData(SpinDataPacket packet) {
        if (!packet.ok()) {
            return;
        }
        boolean isNew = data == null || !packet.machineId().equals(data.machineId());
        this.data = packet;
        this.spinsLeft = packet.spins();
        this.rewardsList.refresh(packet);
        if (isNew) {
            this.featuredIndex = 0;
            this.featuredAt = class_156.method_658();
        }
    }

    void onResult(SpinResultPacket packet) {
        // The waiting flag is cleared before the checks below, so a stale result still re-enables
        // the spin button.
        this.waiting = false;
        // A result for a vault that is no longer shown is not played against the current data.
        if (mode != Mode.VAULT || !dataMatches() || !vaultId().equals(rollFor)) {
            return;
        }
        this.spinsLeft = packet.spins();
        // A failed result keeps the server's spin count, shows its message for a few seconds and
        // plays a sound, and starts no roll.
        if (!packet.ok()) {
            this.notice = packet.message() == null ? "" : packet.message();
            this.noticeAt = class_156.method_658();
            SpinsTheme.sound(class_3417.field_15008, 1.0f);
            return;
        }
        this.notice = "";
        this.roll.start(this.data, packet);
        SpinsTheme.sound((class_3414) class_3417.field_15015.comp_349(), 1.2f);
    }

    private void layout() {
        // Fits the design box plus 16 units of margin, and never scales above 1.35. For example, a
        // 960x540 screen gives min(960/476, 540/316) = 1.709, capped to 1.35, so the origin is
        // ((960 - 621) / 2, (540 - 405) / 2) = (169.5, 67.5).
        float s = Math.min(field_22789 / (DW + 16f), field_22790 / (DH + 16f));
        uiScale = Math.min(s, MAX_SCALE);
        originX = (field_22789 - DW * uiScale) / 2f;
        originY = (field_22790 - DH * uiScale) / 2f;
    }

    /**
     * The inverse of the pose transform applied in method_25394: it turns screen mouse positions
     * into design coordinates.
     */
    private double mdx(double mouseX) {
        return (mouseX - originX) / uiScale;
    }

    private double mdy(double mouseY) {
        return (mouseY - originY) / uiScale;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        this.method_25420(g, mouseX, mouseY, partialTick);
        g.method_25294(0, 0, field_22789, field_22790, 0xE60B0703);

        // Runs smoothAll once on the first render, in addition to the call in method_25426.
        if (!smoothed) {
            smoothed = true;
            SpinsTex.smoothAll();
        }

        layout();

        // The mouse is converted once per frame so hover tests inside the scaled pose compare
        // design coordinates with design coordinates.
        double mx = mdx(mouseX);
        double my = mdy(mouseY);
        List<class_2561> tooltip = new ArrayList<>();

        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(originX, originY, 0f);
        pose.method_22905(uiScale, uiScale, 1f);

        // The frame shrinks to FRAME_H only in the plain vault view, which leaves room for the
        // separate bottom bar. Overlays and the menu use the full 282-unit height.
        boolean vaultMode = !delivery.active() && !roll.active() && !rewardsList.active() && mode == Mode.VAULT;
        float frameH = vaultMode ? FRAME_H : FULL_H;
        SpinsTex.frame(g, FRAME_X, FRAME_Y, FRAME_W, frameH, 0xFFFFFFFF);
        corners(g, frameH);

        // Only one view is drawn per frame, in the same priority as the click handler: delivery,
        // roll, rewards list, menu, then vault.
        if (delivery.active()) {
            delivery.render(g, DW / 2f, FRAME_Y + FULL_H / 2f - 10f, mx, my);
        } else if (roll.active()) {
            roll.render(g, DW / 2f, FRAME_Y + FULL_H / 2f + 4f, mx, my);
        } else if (rewardsList.active()) {
            rewardsList.render(g, FRAME_X, FRAME_Y, FRAME_W, FULL_H, mx, my, tooltip);
        } else if (mode == Mode.MENU) {
            vaultsMenu(g, mx, my, tooltip);
        } else {
            topBar(g, mx, my);
            vaultPanel(g, mx, my, tooltip);
            bottomBar(g, mx, my);
        }

        pose.method_22909();

        // Tooltip lines are gathered while the pose is scaled, but drawn after it is popped, at
        // the raw mouse position, so they appear unscaled.
        if (!tooltip.isEmpty()) {
            g.method_51434(this.field_22793, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Corner i uses the left edge for even i and the top edge for i < 2, so indices 0 to 3 are
     * top-left, top-right, bottom-left and bottom-right.
     */
    private void corners(class_332 g, float frameH) {
        for (int i = 0; i < 4; i++) {
            SpinsTex.diamond(g,
                i % 2 == 0 ? FRAME_X : FRAME_X + FRAME_W,
                i < 2 ? FRAME_Y : FRAME_Y + frameH,
                7f, 0xFFE3B341);
        }
    }

    private void vaultsMenu(class_332 g, double mx, double my, List<class_2561> tooltip) {
        List<SpinsListPacket.Entry> all = vaults();
        float cx = DW / 2f;

        SpinsTheme.title(g, "SPINS", cx, FRAME_Y + 9f, 1.5f, 0xFFF5D67B);
        closeButton(g, mx, my);

        if (all.isEmpty()) {
            SpinsTheme.center(g, list == null ? "LOADING..." : "NO SPINS CONFIGURED",
                cx, FRAME_Y + FULL_H / 2f, 0.95f, 0xFF8A7350);
            return;
        }

        SpinsTheme.center(g, all.size() + " VAULT" + (all.size() == 1 ? "" : "S") + " - PICK ONE", cx, 38f, 0.7f, 0xFFB8862F);

        // At most 6 cards are shown, with fewer columns when there are fewer entries. For 3 vaults
        // this gives 2 columns and 2 rows: gridW = 418, x0 = 21, gridH = 161, and y0 = 52 + (227 -
        // 161) / 2 = 85.
        int shown = Math.min(all.size(), MENU_COLS * MENU_ROWS);
        int cols = Math.min(MENU_COLS, shown);
        int rows = (shown + cols - 1) / cols;
        float gridW = cols * ROW_W + (cols - 1) * ROW_GAP_X;
        float gridH = rows * ROW_H + (rows - 1) * ROW_GAP_Y;
        float x0 = (DW - gridW) / 2f;
        float top = MENU_TOP + 8f;
        float bottom = FRAME_Y + FULL_H - 12f;
        float y0 = top + Math.max(0f, (bottom - top - gridH) / 2f);

        long since = class_156.method_658() - menuAt;
        menuHitCount = 0;
        for (int i = 0; i < shown; i++) {
            SpinsListPacket.Entry entry = all.get(i);
            float x = x0 + (i % cols) * (ROW_W + ROW_GAP_X);
            float y = y0 + (i / cols) * (ROW_H + ROW_GAP_Y);
            // Each card fades in over 260 ms, starting 60 ms after the previous one. Cards that
            // have not started are skipped and not recorded as hit boxes.
            float in = SpinsTheme.clamp01((since - i * 60L) / 260f);
            if (in <= 0f) {
                continue;
            }
            float pop = SpinsTheme.easeOutBack(in);
            int tint = SpinsTheme.withAlpha(0xFFFFFFFF, in);
            boolean hover = SpinsTheme.inRect(mx, my, x, y, ROW_W, ROW_H);

            class_4587 pose = g.method_51448();
            pose.method_22903();
            // Scales around the card's centre so the pop-in and the 3% hover growth do not shift
            // the card. Drawing after this uses card-local coordinates from (0, 0).
            pose.method_46416(x + ROW_W / 2f, y + ROW_H / 2f, 0f);
            float s = pop * (hover ? 1.03f : 1f);
            pose.method_22905(s, s, 1f);
            pose.method_46416(-ROW_W / 2f, -ROW_H / 2f, 0f);

            if (hover) {
                SpinsTex.glow(g, ROW_W / 2f, ROW_H / 2f, ROW_W * 0.55f, 0x38FFD97A);
            }
            SpinsTex.VAULTS.vaultRow(g, SpinsTheme.vaultCard(entry.id(), entry.title()), 0f, 0f, ROW_W, tint);

            float slotX = 15 + 21.45703125f;
            float slotY = 8 + 30.05078125f;
            SpinsTex.glow(g, slotX, slotY, 12.949219f * 2f,
                SpinsTheme.withAlpha(0xFFFFD97A, in * 0.25f));
            SpinsTheme.item(g, entry.icon(), slotX, slotY, 2.4f);

            float tx = 36 + 34.125f;
            float tw = 215.125f - 21.484375f - tx;
            SpinsTheme.text(g, SpinsTheme.fit(entry.title().toUpperCase(Locale.ROOT), tw, 0.95f),
                tx, 14f, 0.95f, SpinsTheme.withAlpha(0xFFF0E2C0, in));
            SpinsTheme.text(g, entry.rewards() + " REWARDS IN THE POOL",
                tx, 30f, 0.7f, SpinsTheme.withAlpha(0xFFB8862F, in));

            String spins = "x" + entry.amount() + " SPINS";
            float cw = SpinsTheme.width(spins, 0.7f) + 14f;
            SpinsTex.chip(g, tx - 3f, 45f, cw, 14f, tint);
            SpinsTheme.text(g, spins, tx + 4f, 48.5f, 0.7f,
                SpinsTheme.withAlpha(entry.amount() > 0 ? 0xFFF5D67B : 0xFF8A7350, in));
            pose.method_22909();

            // The hit box is the unscaled card rectangle. Only started cards are recorded, and
            // later cards start later, so slot i always matches vault index i.
            int base = menuHitCount * 4;
            if (base + 3 < menuHit.length) {
                menuHit[base] = x;
                menuHit[base + 1] = y;
                menuHit[base + 2] = ROW_W;
                menuHit[base + 3] = ROW_H;
                menuHitCount++;
            }
        }

        // Vaults beyond the six shown are counted below the grid but cannot be picked from the
        // menu.
        if (all.size() > shown) {
            SpinsTheme.center(g, "+" + (all.size() - shown) + " MORE", cx, y0 + gridH + 3f, 0.7f, 0xFF8A7350);
        }
    }

    private void topBar(class_332 g, double mx, double my) {
        boolean hover = SpinsTheme.inRect(mx, my, BACK_X, BACK_Y, BACK_W, BACK_H);
        SpinsTex.box(g, BACK_X, BACK_Y, BACK_W, BACK_H, hover ? 0xFFF5D67B : 0xFFB8862F, 0xB01A1108);
        SpinsTex.triangleLeft(g, BACK_X + 8f, BACK_Y + BACK_H / 2f, 4.5f, hover ? 0xFFF5D67B : 0xFFE3B341);
        SpinsTheme.text(g, "Return", BACK_X + 14f, BACK_Y + 2.5f, 0.7f, hover ? 0xFFF5D67B : 0xFFE3B341);

        List<SpinsListPacket.Entry> all = vaults();
        // One diamond per vault, 11 units apart and centred on the screen, with the current vault
        // drawn larger. For 3 vaults they sit at 219, 230 and 241.
        if (all.size() > 1) {
            float step = 11f;
            float x0 = DW / 2f - (all.size() - 1) * step / 2f;
            for (int i = 0; i < all.size(); i++) {
                boolean on = i == vault;
                SpinsTex.diamond(g, x0 + i * step, BACK_Y + BACK_H / 2f,
                    on ? 7f : 5f, on ? 0xFFF5D67B : 0xFF4A320F);
            }
        }

        closeButton(g, mx, my);
    }

    private void closeButton(class_332 g, double mx, double my) {
        boolean hover = SpinsTheme.inRect(mx, my, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H);
        SpinsTex.box(g, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H, hover ? 0xFFF5D67B : 0xFFB8862F, 0xB01A1108);
        SpinsTheme.center(g, "X", CLOSE_X + CLOSE_W / 2f, CLOSE_Y + 2.5f, 0.7f, hover ? 0xFFF0E2C0 : 0xFFE3B341);
    }

    /**
     * Keeps entries that are limited or have rarity 2 or higher. If none qualify, it falls back to
     * the whole showcase, then caps the result at 6.
     */
    private List<SpinDataPacket.Entry> featured() {
        List<SpinDataPacket.Entry> best = showcase();
        List<SpinDataPacket.Entry> out = new ArrayList<>();
        for (SpinDataPacket.Entry e : best) {
            if (e.limit() <= 0 && e.rarity() < 2) {
                continue;
            }
            out.add(e);
        }
        if (out.isEmpty()) {
            out.addAll(best);
        }
        return out.size() <= FEATURED_MAX ? out : out.subList(0, FEATURED_MAX);
    }

    private void vaultPanel(class_332 g, double mx, double my, List<class_2561> tooltip) {
        SpinsListPacket.Entry entry = vault();
        float hx = HERO_X + HERO_W * HERO_FX;
        float hy = HERO_Y + HERO_H * HERO_FY;

        List<SpinDataPacket.Entry> feats = featured();
        long now = class_156.method_658();
        // The slide advances every 4000 ms. The index is reset when the list shrinks below it, and
        // featuredAt also drives the 450 ms entrance easing read into `in`.
        if (feats.isEmpty()) {
            featuredIndex = 0;
        } else {
            if (featuredIndex >= feats.size()) {
                featuredIndex = 0;
            }
            if (now - featuredAt >= CYCLE_MS) {
                featuredIndex = (featuredIndex + 1) % feats.size();
                featuredAt = now;
            }
        }
        int slot = featuredIndex;
        float in = SpinsTheme.ease(SpinsTheme.clamp01((now - featuredAt) / (float) CYCLE_IN_MS));

        SpinDataPacket.Entry hero = feats.isEmpty() ? null : feats.get(slot);

        // The rectangle is handed over in screen pixels, mapped by hand through the same origin
        // and scale as the pose, so the banner and burst stay inside the hero area.
        scissor(g, HERO_X, HERO_Y, HERO_W, HERO_H);
        float burst = 436.8f;
        SpinsTex.BANNER.draw(g, hx - burst / 2f, hy - burst / 2f, burst, burst, 0xFFFFFFFF);
        // The angle value grows from 0 to about 360.4 over each 120-second wrap of the clock.
        float angle = (now % 120000L) / 333f;
        SpinsTex.BURST.drawRotated(g, hx, hy, burst, burst, angle, 0x44FFFFFF);
        SpinsTex.scrimLeft(g, HERO_X, HERO_Y, HERO_W * 0.52f, HERO_H, 0xFFFFFFFF);

        if (hero != null) {
            float pulse = 1f + (float) Math.sin(now / 900.0) * 0.05f;
            // Limited entries get a fixed halo colour. Others blend a base colour 35% toward their
            // rarity colour.
            int haloColor = hero.limit() > 0 ? 0xFFFF6A6A
                : SpinsTheme.mix(0xFFA85CFF, SpinsTheme.rarityColor(hero.rarity()), 0.35f);
            float rise = (1f - in) * 8f;
            SpinsTex.glow(g, hx, hy + rise, 60f * pulse, SpinsTheme.withAlpha(haloColor, 0.62f * in));
            SpinsTex.glow(g, hx, hy + rise, 34f * pulse, SpinsTheme.withAlpha(0xFFFFE6B0, 0.48f * in));
            float bob = (float) Math.sin(now / 1100.0) * 2f;
            SpinsTheme.item(g, hero.stack(), hx, hy + bob + rise, 3.2f + 1.2f * in);
        }

        sparkles(g, now);

        g.method_44380();

        if (entry == null) {
            SpinsTheme.center(g, "NO VAULT", HERO_X + HERO_W / 2f, hy - 4f, 0.95f, 0xFF8A7350);
            // The arrow positions are set to NaN so the click handler ignores them while no vault
            // is available.
            prevX = Float.NaN;
            nextX = Float.NaN;
            return;
        }

        float tx = HERO_X + 14f;
        float maxW = HERO_W * 0.42f;

        SpinsTex.diamond(g, HERO_X + 8f, HERO_Y + 14f, 5.5f, 0xFFE3B341);
        SpinsTheme.text(g, SpinsTheme.fit(entry.title().toUpperCase(Locale.ROOT), maxW, 0.95f),
            tx, HERO_Y + 10f, 0.95f, 0xFFF5D67B);
        SpinsTheme.text(g, entry.rewards() + " REWARDS IN THE POOL",
            tx, HERO_Y + 23f, 0.7f, 0xFFC98FA4);

        if (hero != null) {
            float rise = (1f - in) * 6f;
            float fy = HERO_Y + 88f + rise;
            int rc = SpinsTheme.rarityColor(hero.rarity());

            int white = SpinsTheme.withAlpha(0xFFFFFFFF, in);
            SpinsTex.diamond(g, HERO_X + 8f, fy + 3.5f, 4.5f, SpinsTheme.withAlpha(rc, in));
            SpinsTheme.text(g, SpinsTheme.rarityName(hero.rarity()), tx, fy, 0.7f, SpinsTheme.withAlpha(rc, in));
            SpinsTheme.text(g, SpinsTheme.fit(displayName(hero), maxW, 1.15f), tx, fy + 11f, 1.15f, SpinsTheme.withAlpha(0xFFF0E2C0, in));
            String detail = hero.limit() > 0
                ? "LIMITED EDITION - " + hero.remaining() + "/" + hero.limit()
                : firstLore(hero);
            int detailColor = hero.limit() > 0 ? 0xFFFF5252 : 0xFFD9C8A4;
            if (!detail.isEmpty()) {
                SpinsTheme.text(g, SpinsTheme.fit(detail.toUpperCase(Locale.ROOT), maxW, 0.7f),
                    tx, fy + 27f, 0.7f, SpinsTheme.withAlpha(detailColor, in));
            }

            // The arrows and dots are laid out right to left from the hero's right edge. With 4
            // slides, nextX = 416, the dots start at px = 387, and prevX = 365. arrowY is stored
            // for click tests.
            if (feats.size() > 1) {
                float ny = HERO_Y + 147f;
                float nav = NAV;
                nextX = HERO_X + HERO_W - 8f - nav;
                float dots = (feats.size() - 1) * 7f;
                float px = nextX - 8f - dots;
                prevX = px - 8f - nav;
                arrowY = ny;

                arrow(g, true, prevX, ny, mx, my);
                arrow(g, false, nextX, ny, mx, my);
                for (int i = 0; i < feats.size(); i++) {
                    SpinsTex.diamond(g, px + i * 7f, ny + nav / 2f, i == slot ? 4.5f : 3f,
                        i == slot ? 0xFFF5D67B : 0xAA6B4E20);
                }
            } else {
                prevX = Float.NaN;
                nextX = Float.NaN;
            }

            // The tooltip shows while the mouse is within a 68-unit square centred on the hero
            // item.
            if (SpinsTheme.inRect(mx, my, hx - 34f, hy - 34f, 68f, 68f)) {
                tooltip.add(hero.name() != null && !hero.name().getString().isEmpty()
                    ? hero.name() : hero.stack().method_7964());
                tooltip.add(class_2561.method_43470("\u00a77" + SpinsTheme.rarityName(hero.rarity())));
                if (hero.limit() > 0) {
                    tooltip.add(class_2561.method_43470(
                        "\u00a7cLIMITED \u00a77" + hero.remaining() + " de " + hero.limit()));
                }
                tooltip.addAll(hero.lore() == null ? List.of() : hero.lore());
            }
        } else {
            SpinsTheme.text(g, dataMatches() ? "NO REWARDS" : "LOADING...",
                tx, HERO_Y + 88f, 0.95f, 0xFF8A7350);
        }
    }

    /**
     * Steps with wrap-around in either direction, for example -1 from slot 0 of 4 gives 3. It
     * resets featuredAt so the new slide replays its entrance and the automatic cycle waits
     * another full period.
     */
    private void stepFeatured(int delta) {
        List<SpinDataPacket.Entry> feats = featured();
        if (feats.size() < 2) {
            return;
        }
        featuredIndex = (featuredIndex + delta + feats.size()) % feats.size();
        featuredAt = class_156.method_658();
        SpinsTheme.sound((class_3414) class_3417.field_15015.comp_349(), 1.05f);
    }

    private static String firstLore(SpinDataPacket.Entry e) {
        return e.lore() == null || e.lore().isEmpty() ? "" : SpinsTheme.legacy(e.lore().get(0));
    }

    /**
     * Falls back to the stack's own name when the custom name is null or SpinsTheme.plain of its
     * text is empty.
     */
    private String displayName(SpinDataPacket.Entry e) {
        return e.name() != null && !SpinsTheme.plain(e.name().getString()).isEmpty()
            ? SpinsTheme.legacy(e.name()) : SpinsTheme.legacy(e.stack().method_7964());
    }

    /**
     * Triples of (x fraction, y fraction, size) inside the hero area.
     */
    private static final float[] SPARKS = {
        0.42f, 0.14f, 3.0f,
        0.60f, 0.90f, 3.0f,
        0.82f, 0.16f, 3.5f,
        0.93f, 0.60f, 4.0f,
        0.72f, 0.80f, 2.5f,
        0.30f, 0.86f, 2.5f
    };

    private static final float NAV = 14f;

    private void sparkles(class_332 g, long now) {
        for (int i = 0; i < SPARKS.length; i += 3) {
            // The index offset gives each sparkle its own phase. Alpha swings between 0 and 0.9 as
            // the sine goes from -1 to 1.
            float phase = (float) Math.sin(now / 1400.0 + i);
            SpinsTex.diamond(g,
                HERO_X + HERO_W * SPARKS[i],
                HERO_Y + HERO_H * SPARKS[i + 1] + phase * 2f,
                SPARKS[i + 2],
                SpinsTheme.withAlpha(0xFFFFDF9A, 0.45f + 0.45f * phase));
        }
    }

    /**
     * Shrinks text that is wider than 49% of the card, but never below 0.58, then trims it to fit.
     * For example, cardW 100 and a width of 70 at 0.7 gives max(0.58, 0.49) = 0.58 before trimming
     * to 49.
     */
    static void ribbonText(class_332 g, String s, float cardW, float cardH, float alpha) {
        String text = s.toUpperCase(Locale.ROOT);
        float maxW = cardW * 0.49f;
        float scale = 0.7f;
        float w = SpinsTheme.width(text, scale);
        if (w > maxW) {
            scale = Math.max(0.58f, scale * maxW / w);
            text = SpinsTheme.fit(text, maxW, scale);
        }
        float h = SpinsTheme.height(scale);
        SpinsTheme.centerFlat(g, text, cardW / 2f, cardH * 0.78f - h / 2f + 0.5f, scale,
            SpinsTheme.withAlpha(0xFF2A1A0A, alpha));
    }

    private void arrow(class_332 g, boolean left, float x, float y, double mx, double my) {
        boolean hover = SpinsTheme.inRect(mx, my, x, y, NAV, NAV);
        SpinsTex.box(g, x, y, NAV, NAV, hover ? 0xFFF5D67B : 0xFFB8862F, 0xB01A1108);
        int color = hover ? 0xFFF5D67B : 0xFFE3B341;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x + NAV / 2f, y + NAV / 2f, 0f);
        // A single left-pointing triangle is drawn around the box centre. It is turned 180 degrees
        // to point right.
        if (!left) {
            pose.method_22907(class_7833.field_40718.rotationDegrees(180f));
        }
        SpinsTex.triangleLeft(g, 0f, 0f, 6f, color);
        pose.method_22909();
    }

    private void bottomBar(class_332 g, double mx, double my) {
        SpinsTex.panelDark(g, BAR_X, BAR_Y, BAR_W, BAR_H, 0xFFFFFFFF);

        float left = BAR_X + 12f;
        float infoW = SPIN_X - left - 10f;
        SpinsTheme.text(g, "SPINS", left, BAR_Y + 12f, 0.95f, 0xFFB8862F);
        SpinsTheme.text(g, "x" + spinsLeft, left + SpinsTheme.width("SPINS", 0.95f) + 5f,
            BAR_Y + 10.5f, 1.2f, 0xFFF5D67B);
        SpinsTheme.text(g, "1 SPIN = 3 REWARDS", left, BAR_Y + 28f, 0.7f, 0xFFB8862F);

        // The buy box is capped at 70 units. The available width here is 130 - 22 - 10 = 98.
        buyX = left - 3f;
        buyY = BAR_Y + 40f;
        buyW = Math.min(infoW, 70f);
        buyH = 13f;
        boolean buyHover = SpinsTheme.inRect(mx, my, buyX, buyY, buyW, buyH);
        SpinsTex.box(g, buyX, buyY, buyW, buyH, buyHover ? 0xFFF5D67B : 0xFFB8862F, 0xB01A1108);
        SpinsTheme.center(g, "+ BUY SPINS", buyX + buyW / 2f, buyY + 3f, 0.7f, buyHover ? 0xFFF5D67B : 0xFFE3B341);

        spinX = SPIN_X;
        spinY = BTN_Y;
        spinW = SPIN_W;
        spinH = BTN_H;
        viewX = VIEW_X;
        viewW = VIEW_W;
        boolean canSpin = canSpin();
        // Hover highlighting is suppressed while spinning is not allowed, so a disabled button
        // never lights up.
        boolean spinHover = canSpin && SpinsTheme.inRect(mx, my, SPIN_X, BTN_Y, SPIN_W, BTN_H);
        button(g, true, spinHover, canSpin, SPIN_X, BTN_Y, SPIN_W, BTN_H, waiting ? "..." : "SPIN");

        boolean viewHover = SpinsTheme.inRect(mx, my, VIEW_X, BTN_Y, VIEW_W, BTN_H);
        button(g, false, viewHover, true, VIEW_X, BTN_Y, VIEW_W, BTN_H, "VIEW REWARDS");

        // A failure notice stays visible for 4 seconds after noticeAt, then is hidden without
        // being cleared.
        if (!notice.isEmpty() && class_156.method_658() - noticeAt < 4000L) {
            SpinsTheme.center(g, notice, (SPIN_X + VIEW_X + VIEW_W) / 2f, BAR_Y + BAR_H - 16f, 0.7f, 0xFFFF5252);
        }
    }

    static void button(class_332 g, boolean gold, boolean hover, boolean enabled,
                       float x, float y, float w, float h, String label) {
        button(g, gold, hover, enabled, x, y, w, h, label, 0);
    }

    static void button(class_332 g, boolean gold, boolean hover, boolean enabled,
                       float x, float y, float w, float h, String label, int labelColor) {
        // The hover state is used only for an enabled, hovered button. A labelColor of 0 means the
        // gold or plain default colour is used.
        int state = !enabled ? 0 : hover ? 1 : 0;
        SpinsTex.button(g, gold, state, x, y, w, h, enabled ? 0xFFFFFFFF : 0x99A0A0A0);
        int color = !enabled ? 0xFF6E6E6E
            : labelColor != 0 ? labelColor
            : gold ? 0xFF3A2406 : 0xFFF7E2C8;
        String text = SpinsTheme.fit(label, w - 16f, 0.95f);
        float th = SpinsTheme.height(0.95f);
        SpinsTheme.center(g, text, x + w / 2f, y + (h - th) / 2f + 0.5f, 0.95f, color);
    }

    private void scissor(class_332 g, float x, float y, float w, float h) {
        int x1 = (int) (originX + x * uiScale);
        int y1 = (int) (originY + y * uiScale);
        g.method_44379(x1, y1, x1 + (int) (w * uiScale), y1 + (int) (h * uiScale));
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here. Other buttons go straight to the base class.
        if (button != 0) {
            return super.method_25402(mouseX, mouseY, button);
        }
        double mx = mdx(mouseX);
        double my = mdy(mouseY);

        // While an overlay is active it receives every left click, and nothing underneath can be
        // clicked.
        if (delivery.active()) {
            delivery.click(mx, my);
            return true;
        }
        if (roll.active()) {
            // A roll is finished only when its collect area reports a hit. Other clicks are
            // swallowed.
            if (roll.clickCollect(mx, my)) {
                finishRoll();
            }
            return true;
        }
        if (rewardsList.active()) {
            rewardsList.click(mx, my);
            return true;
        }

        if (SpinsTheme.inRect(mx, my, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H)) {
            this.method_25419();
            return true;
        }

        // In the menu, clicks that miss every card are still consumed.
        if (mode == Mode.MENU) {
            for (int i = 0; i < menuHitCount; i++) {
                int b = i * 4;
                if (SpinsTheme.inRect(mx, my, menuHit[b], menuHit[b + 1], menuHit[b + 2], menuHit[b + 3])) {
                    openVault(i);
                    return true;
                }
            }
            return true;
        }

        // Going back re-requests the list, so the menu's spin counts come from the server again.
        if (SpinsTheme.inRect(mx, my, BACK_X, BACK_Y, BACK_W, BACK_H)) {
            mode = Mode.MENU;
            menuAt = class_156.method_658();
            rewardsList.close();
            SpinsClient.requestList();
            SpinsTheme.sound((class_3414) class_3417.field_15015.comp_349(), 0.9f);
            return true;
        }
        // A NaN position marks an arrow that is not drawn, so the hidden arrows cannot be clicked.
        if (!Float.isNaN(prevX) && SpinsTheme.inRect(mx, my, prevX, arrowY, NAV, NAV)) {
            stepFeatured(-1);
            return true;
        }
        if (!Float.isNaN(nextX) && SpinsTheme.inRect(mx, my, nextX, arrowY, NAV, NAV)) {
            stepFeatured(1);
            return true;
        }
        if (SpinsTheme.inRect(mx, my, buyX, buyY, buyW, buyH)) {
            SpinsClient.send(new SpinBuyServer.BuyRequest());
            SpinsTheme.sound((class_3414) class_3417.field_15015.comp_349(), 1.0f);
            return true;
        }
        // The view button opens the rewards list only once the loaded data belongs to the shown
        // vault.
        if (SpinsTheme.inRect(mx, my, viewX, spinY, viewW, spinH)) {
            if (dataMatches()) {
                rewardsList.open(data);
            }
            return true;
        }
        if (SpinsTheme.inRect(mx, my, spinX, spinY, spinW, spinH)) {
            // waiting and rollFor are set before the request is sent, so the result can be matched
            // to this vault and double spins are blocked until it arrives.
            if (canSpin()) {
                waiting = true;
                notice = "";
                rollFor = vaultId();
                SpinsClient.requestRoll(rollFor);
                SpinsTheme.sound(class_3417.field_14962, 1f);
            } else {
                SpinsTheme.sound(class_3417.field_15008, 1f);
            }
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Clearing data makes dataMatches false until onData arrives, which disables spinning and
     * shows the loading text. The spin count is seeded from the list entry in the meantime.
     */
    private void openVault(int index) {
        List<SpinsListPacket.Entry> all = vaults();
        if (index < 0 || index >= all.size()) {
            return;
        }
        vault = index;
        mode = Mode.VAULT;
        data = null;
        spinsLeft = all.get(index).amount();
        notice = "";
        featuredIndex = 0;
        featuredAt = class_156.method_658();
        SpinsClient.requestOpen(vaultId());
        SpinsTheme.sound((class_3414) class_3417.field_15015.comp_349(), 1.1f);
    }

    /**
     * The celebrated prizes are read before roll.clear(). Fresh vault data is then requested so
     * counts and remaining stock update after the roll.
     */
    private void finishRoll() {
        List<SpinDataPacket.Entry> big = roll.celebratedPrizes();
        roll.clear();
        if (!big.isEmpty()) {
            delivery.show(big);
        }
        SpinsClient.requestOpen(vaultId());
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // For key code 256, a running roll or delivery swallows the key, the rewards list is
        // closed first, and vault mode goes back to the menu only when there is more than one
        // vault. Otherwise the base class handles the key.
        if (keyCode == 256) {
            if (roll.active() || delivery.active()) {
                return true;
            }
            if (rewardsList.active()) {
                rewardsList.close();
                return true;
            }
            if (mode == Mode.VAULT && vaults().size() > 1) {
                mode = Mode.MENU;
                menuAt = class_156.method_658();
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        roll.clear();
        delivery.clear();
        rewardsList.close();
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}

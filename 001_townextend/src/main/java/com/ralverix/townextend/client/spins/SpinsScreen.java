package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;
import com.ralverix.townextend.packets.spins.SpinProgressPacket;
import com.ralverix.townextend.packets.spins.SpinResultPacket;
import com.ralverix.townextend.packets.spins.SpinsListPacket;
import com.ralverix.townextend.spins.SpinBuyServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import org.lwjgl.glfw.GLFW;

/** Slot-machine UI for Spins. Vault grid → detail: 3 slots, celebrations and a progress feed. */
@Environment(EnvType.CLIENT)
public class SpinsScreen extends class_437 {

    // ── Design canvas (design coordinates) ───────────────────────
    private static final int   DW = 460,  DH_MENU = 300;
    private static final int   DH_VAULT = 386;       // vault with feed + progress
    private static final float MAX_SCALE = 1.6f;
    private static final float DECO_TOP = 28.0f;
    private static final float FRAME_X = 10f,  FRAME_Y = 28f, FRAME_W = 440f;
    private static final float IX = 25.0f, IY = 43.0f, IW = 410.0f;
    private static final long  ENTER_MS = 380L;
    private static final long  DROP_MS = 520L;
    private static final float RESIZE_RATE = 11.0f;

    /** Dialog height: menu vs vault (grows when feed/progress exist). */
    private int dh() { return mode == Mode.VAULT ? (extras() ? DH_VAULT : DH_MENU) : menuH(); }

    /** Menu height: one or two card rows, plus room for the pager when there are several pages. */
    private int menuH() {
        // A row holds 3 cards, so a fourth vault needs a second row.
        int rows = vaults().size() > COLS ? 2 : 1;
        // One row gives 300 - 1 × round(88 + 10) = 202. Two rows keep 300. The pager adds 16, so
        // more than 6 vaults gives 316.
        int h = DH_MENU - (ROWS - rows) * Math.round(CARD_H + CARD_GY);
        return pages() > 1 ? h + 16 : h;
    }

    private float dhNow = 300.0f;
    private float machYNow = 71.0f;

    // Menu: vault cards grid (up to 6 per page)
    private static final int COLS = 3, ROWS = 2, PER_PAGE = 6;
    private static final float CARD_W = 133.0f, CARD_GX = 8.0f, CARD_GY = 10.0f;
    private static final float CARD_IMG = 56.0f, CARD_STRIP = 30.0f, CARD_H = 88.0f;
    private static final float GRID_Y = 79.0f;
    private static final float FEED_Y = 69.0f;
    private float feedScroll;
    private long feedTick;

    // Machine: 3 casino slots.
    private static final float SLOT_W = 130.0f, SLOT_GX = 7.0f;
    private static final float SLOT_DY = 18.0f, SLOT_HEAD = 12.0f, SLOT_WELL = 100.0f, SLOT_FOOT = 30.0f;
    /** Machine block top: pushed down when the feed sits above it. */
    private float machYTarget() { return extras() ? 92f : 71f; }
    /** Machine block top, eased each frame so the block slides when the feed joins/leaves. */
    private float machY() { return machYNow; }
    /** Top of the progress block, under the machine. */
    private float progY() { return machY() + MACH_H + 6.0f; }

    /** True when there is progress data for the open vault. */
    private boolean extras() {
        return progressData() != null;
    }

    private static final float BAR_H = 34.0f;

    private static final float MACH_H = 166.0f;
    /** Vertical distance between reel items. */
    private static final float REEL_GAP = 70.0f;
    /** Frame height from current dialog size. */
    private float frameH() { return dhNow - FRAME_Y - 8.0f; }
    /** Content band height inside frame. */
    private float ih() { return frameH() - 30.0f; }
    /** Top of the bottom command bar. */
    private float barY() { return IY + ih() - BAR_H; }

    // ── State ────────────────────────────────────────────────────
    @Environment(EnvType.CLIENT) private enum Mode { MENU, VAULT }

    private final SpinsAnim    anim   = SpinsAnim.UI;
    private SpinsListPacket    list;
    private SpinDataPacket     data;        // vault currently loaded

    private Mode    mode  = Mode.MENU;
    private int     vault, page, pageDir, spinsLeft;
    private boolean waiting;                            // waiting for server roll result
    private String  rollFor;                            // vault the pending roll was asked for
    private String  notice = "";                        // error message from the server
    private long    noticeAt;
    private final long openedAt;                        // dialog open instant
    private String  lastStatus = "";                    // restarts the typewriter on change

    // ── Data pushed from the server ──
    private SpinProgressPacket progress;
    private int progPage;              // active page of the progress block
    // ── Notorious wins feed ──
    private int feedPick = -1;                  // win card picked from the feed (-1 = auto-scroll)
    private SpinProgressPacket.Win feedWin = null;        // picked win (survives refresh)

    private final SpinsRoll roll = new SpinsRoll();
    private final SpinsDelivery delivery = new SpinsDelivery();
    private final SpinsRewardsList rewardsList = new SpinsRewardsList();

    // ── Layout ───────────────────────────────────────────────────
    private float uiScale = 1;
    private float originX, originY;
    private final List<float[]> hits   = new ArrayList<>();
    private final List<String>  hitIds = new ArrayList<>();

    public SpinsScreen(SpinsListPacket list, SpinDataPacket data) {
        super(class_2561.method_43470("Spins"));
        this.anim.reset();
        this.openedAt = class_156.method_658();

        // Entry sequence of the main menu.
        this.anim.markAt("in:open", openedAt);
        this.list = list;
        this.data = data;
        if (data != null) {
            this.mode = Mode.VAULT;
            this.setSpins(data.spins());
            this.vault = indexOf(data.machineId());
            this.roll.attach(data);
            // Opened vault arrives ready: skip the intro.
            this.anim.markAt("in:vault", openedAt);
            this.anim.markAt("in:machine", openedAt);
        } else if (list != null) {
            this.anim.markAt("in:grid", openedAt);
            if (list.spins() != null && !list.spins().isEmpty())
                this.setSpins(list.spins().get(0).amount());
        }

        // Progress received before the screen opened: apply immediately.
        SpinProgressPacket p = SpinsClient.progress();
        if (p != null) onProgress(p);

        // Seeds the eased values with their targets so the first frame does not animate from the
        // field defaults.
        this.dhNow    = dh();
        this.machYNow = machYTarget();
        anim.set("layout:dh", dhNow);
        anim.set("layout:machY", machYNow);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        SpinsTex.smoothAll();
        if (list == null) SpinsClient.requestList();
        if (mode == Mode.VAULT && data == null) SpinsClient.requestOpen(vaultId());
    }

    void onList(SpinsListPacket packet) {
        this.list = packet;
        if (data == null && packet.spins() != null && !packet.spins().isEmpty())
            this.setSpins(packet.spins().get(0).amount());
        if (data != null) vault = indexOf(data.machineId());
        // First list on the menu: start the grid entry.
        if (mode == Mode.MENU && !anim.has("in:grid")) {
            pageDir = 0;
            anim.mark("in:grid");
        }
    }

    void onData(SpinDataPacket packet) {
        this.data = packet;
        this.setSpins(packet.spins());
        this.roll.attach(packet);
        this.rewardsList.refresh(packet);
        if (mode == Mode.VAULT) {
            vault = indexOf(packet.machineId());
            anim.markOnce("in:machine");
        }
    }

    /** Progress received; a different vault resets the progress page and the feed pick. */
    void onProgress(SpinProgressPacket packet) {
        // Also counts as a different vault when no progress has arrived yet.
        boolean otherVault = progress == null || !progress.machineId().equals(packet.machineId());
        this.progress = packet;
        // The page jumps to the next tier only when the vault changes, so the 15 s refresh of the
        // same vault never moves the page being viewed.
        if (otherVault) { progPage = SpinsProgress.pageOfNext(packet.tiers(), packet.opens()); feedPick = -1; feedWin = null; }
        int pages = SpinsProgress.pages(packet.tiers());
        // Keeps progPage inside the new page count; with zero pages the result is 0.
        progPage = Math.max(0, Math.min(pages - 1, progPage));
        // The picked win is found again by identity because new wins shift indices on every
        // refresh; if it is gone, feedPick becomes -1 and the pick is dropped.
        feedPick = indexOfWin(packet, feedWin);
        if (feedPick < 0) feedWin = null;
    }

    /** Index of a win by identity (time+player+reward). -1 if absent. */
    private static int indexOfWin(SpinProgressPacket p, SpinProgressPacket.Win w) {
        if (p == null || w == null || p.wins() == null) return -1;
        for (int i = 0; i < p.wins().size(); i++) {
            SpinProgressPacket.Win x = p.wins().get(i);
            // String.valueOf makes a null player or rewardId compare as the text "null" instead of
            // throwing.
            if (x.time() == w.time() && String.valueOf(x.player()).equals(String.valueOf(w.player()))
                    && String.valueOf(x.rewardId()).equals(String.valueOf(w.rewardId()))) return i;
        }
        return -1;
    }

    /** Progress of the open vault, or null. */
    private SpinProgressPacket progressData() {
        // Progress for another vault stays stored but is hidden. With no vault entry, vaultId() is
        // "" and matches only a packet whose machineId is "".
        return progress != null && progress.ok() && progress.machineId().equals(vaultId()) ? progress : null;
    }

    void onResult(SpinResultPacket packet) {
        // Cleared on both paths, so a rejected spin also unlocks the SPIN button.
        this.waiting = false;
        // A result for a vault that is no longer shown is not played against the current data.
        if (mode != Mode.VAULT || !dataMatches() || !vaultId().equals(rollFor)) return;
        // The server's balance is applied even when the spin was rejected.
        this.setSpins(packet.spins());
        if (!packet.ok()) {
            // Server rejected the spin: show its message.
            this.notice = packet.message() == null ? "" : packet.message();
            this.noticeAt = class_156.method_658();
            anim.mark("deny:spin");
            SpinsTheme.sound(class_3417.field_15008, 1.0f);
            return;
        }
        // The reels start only on an accepted result.
        roll.start(data, packet);
    }

    /** Sets the remaining spins — restarts the "spins:pop" trigger on change for the balance's bump. */
    private void setSpins(int value) {
        // Only a real change restarts the bump and the fast gem turn; the same value does nothing.
        if (value != spinsLeft) anim.mark("spins:pop");
        spinsLeft = value;
    }

    // ── Lifecycle ────────────────────────────────────────────────
    @Override
    public void method_25419() {
        roll.clear();
        delivery.clear();
        rewardsList.close();
        super.method_25419();
    }

    @Override
    public void method_25432() { SpinsUi.cursor(false); super.method_25432(); }

    @Override
    public boolean method_25421() { return false; }

    private void layout() {
        // Dialog size eased each frame; scale from the current (not target) size.
        dhNow = anim.approach("layout:dh", dh(), RESIZE_RATE);
        machYNow = anim.approach("layout:machY", machYTarget(), RESIZE_RATE);
        // Fits the design width plus 12 and the eased height plus 12 into the window. For example,
        // 854×480 with a 300 high menu gives min(854/472, 480/312) = min(1.81, 1.54) = 1.54. A
        // 1920×1080 window gives 3.46, which is capped at MAX_SCALE.
        float s = Math.min((float) field_22789 / (DW + 12), (float) field_22790 / (dhNow + 12));
        uiScale = Math.min(s, MAX_SCALE);
        originX = (field_22789  - DW * uiScale) / 2f;
        originY = (field_22790 - dhNow * uiScale) / 2f;
        // Opening: the box drops 22 px into place.
        float drop = anim.appear("in:open", 0, DROP_MS);
        // At drop 0 the box starts 22 × uiScale pixels above its resting place.
        if (drop < 1f) originY -= 22f * (1f - SpinsTheme.easeOutBack(drop, 2.2f)) * uiScale;
    }

    /**
     * Inverse of the translate and scale applied at render time, mapping screen pixels to design
     * coordinates.
     */
    private float mdx(double mouseX) { return (float) ((mouseX - originX) / uiScale); }
    private float mdy(double mouseY) { return (float) ((mouseY - originY) / uiScale); }

    // ── Live progress ─
    private long lastAsk = 0;   // ms of the last periodic request

    /** Re-requests the open vault every 15 s while the machine is idle. */
    private void askFeed() {
        // No periodic request while a roll, a celebration, the rewards list or a pending result is
        // on screen, so a refresh cannot disrupt them.
        if (mode != Mode.VAULT || !extras() || waiting || roll.active() || delivery.active() || rewardsList.active()) return;
        long now = class_156.method_658();
        // The first call only stamps the clock, so the first refresh comes 15 s after the vault
        // opens; openVault resets lastAsk to 0.
        if (lastAsk == 0) { lastAsk = now; return; }   // first tick: only start the clock
        if (now - lastAsk < 15_000L) return;
        lastAsk = now;
        SpinsClient.requestOpen(vaultId());
    }

    // ── Render ───────────────────────────────────────────────────
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Layout runs before any drawing and before mdx/mdy, because those read this frame's
        // originX, originY and uiScale.
        anim.frame();
        layout();
        roll.tick();
        askFeed();
        this.method_25420(g, mouseX, mouseY, partialTick);
        float mx = mdx(mouseX), my = mdy(mouseY);

        // Hitboxes are rebuilt on every frame, so a click is always tested against what the last
        // frame drew.
        hits.clear(); hitIds.clear();
        // This push is paired with the pop before the tooltip.
        g.method_51448().method_22903();
        g.method_51448().method_46416(originX, originY, 0);
        g.method_51448().method_22905(uiScale, uiScale, 1);

        SpinsChrome.frame(g, FRAME_X, FRAME_Y, FRAME_W, frameH());
        SpinsChrome.ambient(g, FRAME_X + 9, FRAME_Y + 9, FRAME_W - 18, frameH() - 18);
        SpinsChrome.deco(g, FRAME_X, FRAME_Y, FRAME_W, frameH());
        List<class_2561> tooltip = new ArrayList<>();

        if (rewardsList.active()) {
            rewardsList.render(g, FRAME_X + 15, FRAME_Y + 15, FRAME_W - 30, ih(), mx, my, tooltip);
        } else if (mode == Mode.MENU) menu(g, mx, my); else machine(g, mx, my, tooltip);

        // Celebration over the dialog, before the tooltip.
        if (delivery.active()) delivery.render(g, FRAME_X + FRAME_W / 2f, dhNow / 2f, mx, my);
        g.method_51448().method_22909();
        // Tooltips are drawn after the pose is popped, so they use raw screen mouseX/mouseY and
        // are not scaled.
        if (!tooltip.isEmpty()) g.method_51434(field_22793, tooltip, mouseX, mouseY);
        // Hitboxes are in design coordinates, so the cursor check uses mx/my.
        SpinsUi.cursor(clickableAt(mx, my));
    }

    /** Whether something clickable is under the design coordinate. Mirrors {@link #method_25402}. */
    private boolean clickableAt(float mx, float my) {
        // Same priority as the click handler: an active celebration takes every click, then the
        // rewards list.
        if (delivery.active()) return delivery.clickable();
        if (rewardsList.active()) return rewardsList.clickableAt(mx, my);
        for (float[] r : hits) if (over(mx, my, r[0], r[1], r[2], r[3])) return true;
        return false;
    }

    /** Registers a clickable region together with its id. */
    private void hit(String id, float x, float y, float w, float h) {
        hits.add(new float[]{ x, y, w, h }); hitIds.add(id);
    }
    private boolean over(float mx, float my, float x, float y, float w, float h) {
        // Half-open edges, so two adjacent regions never both match one point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ── Intro / transitions ─────────────────────────────

    /** Eased progress (0→1) of an entry trigger after {@code delay}. */
    private float enter(String key, long delay) {
        return SpinsTheme.easeOut(anim.appear(key, delay, ENTER_MS));
    }

    /** Entry rise: the pose starts offset by {@code (dx,dy)} and reaches zero as {@code p} reaches 1. */
    private void pushRise(class_332 g, float p, float dx, float dy) {
        g.method_51448().method_22903();
        // At p 0 the full offset applies; at p 1 there is none.
        g.method_51448().method_46416(dx * (1f - p), dy * (1f - p), 0f);
    }

    /** Closes the rise and veils the area while it fades in. */
    private void popRise(class_332 g, float p, float dx, float dy, float x, float y, float w, float h) {
        g.method_51448().method_22909();
        // The veil follows the same offset as the pose, with opacity 1 - p.
        if (p < 1f) SpinsChrome.veil(g, x + dx * (1f - p), y + dy * (1f - p), w, h, 1f - p);
    }

    // ── Gem ──────
    /** Spinning crystal diamond (squashed by {@code abs(cos)}). On {@code spins:pop} it spins faster
     *  and a sparkle crosses its face. */
    private void gem(class_332 g, float cx, float cy, float size, long seed) {
        long nowMs = anim.now();
        long pop = anim.since("spins:pop");
        // While the pop lasts, 4π adds two extra full turns that ease out over 700 ms.
        double spin = pop < 700 ? SpinsTheme.easeOut(pop / 700f) * Math.PI * 4 : 0; // fast extra turns that ease off
        double ang = nowMs / 900.0 + seed + spin;
        float face = (float) Math.abs(Math.cos(ang));           // 0 edge … 1 full face
        int col = SpinsTheme.mix(0xFFB8862F, 0xFFF5D67B, face);
        SpinsTex.glow(g, cx, cy, size * 1.1f, SpinsTheme.withAlpha(0xFFE3B341, 0.16f));
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, cy, 0);
        // A minimum of 0.12 keeps the diamond from collapsing to zero width edge-on.
        g.method_51448().method_22905(Math.max(0.12f, face), 1f, 1f); // turn around the vertical axis
        SpinsTex.diamond(g, 0, 0, size, col);
        SpinsTex.diamond(g, 0, -size * 0.12f, size * 0.45f, SpinsTheme.withAlpha(0xFFFFFFFF, 0.35f * face)); // facet
        g.method_51448().method_22909();
        if (face > 0.97f) { // full face → sparkle
            // k runs from 0 to 1 as face goes from 0.97 to 1.
            float k = (face - 0.97f) / 0.03f;
            SpinsTex.sparkle(g, cx + size * 0.25f, cy - size * 0.25f, size * 0.7f * k, true, SpinsTheme.withAlpha(0xFFFFFFFF, 0.8f * k));
        }
    }

    private void balance(class_332 g, float x, float y, float w, float h, float labelY) {
        SpinsChrome.box(g, 3, x, y, w, h, true);
        SpinsTheme.text(g, "SPINS", x + 8, labelY, 0.8f, 0xFF8A7350);
        int target = spinsLeft;
        // The number counts towards the real balance instead of jumping.
        int shown = Math.round(anim.approach("spins:shown", target, 9, 0));
        // Each change bumps the number's size, growing around its vertical center.
        long sp = anim.since("spins:pop");
        // The bump starts at 0.32 and decays to 0 over 450 ms, so the number peaks at 1.2 × 1.32 =
        // 1.584.
        float bump = sp < 450 ? 0.32f * (1f - SpinsTheme.easeOut(sp / 450f)) : 0f;
        float md = 1.2f * (1f + bump);                            // value scale this frame
        String num = String.valueOf(shown);
        float mh = SpinsTheme.height(md), hh = SpinsTheme.height(1.2f);
        float numRight = x + w - 8;
        // Moves up by half the extra height so the number grows around its center.
        float ny = labelY - 2f - (mh - hh) / 2f;
        int numCol = SpinsTheme.mix(0xFFE3B341, 0xFFF5D67B, bump * 3f);
        SpinsTheme.right(g, num, numRight, ny, md, numCol);
        // Measured at the base scale so the gem does not jitter during the bump.
        float nw = SpinsTheme.width(num, 1.2f);
        gem(g, numRight - nw - 8, labelY + 3, 8, 0); // gem left of the number
    }

    /** Header balance with the BUY button. */
    private void spinsBox(class_332 g, float right, float y, float mx, float my) {
        float h = 20;
        float boxW = 86;
        float buyW = 52;
        float gap = 6;
        // The BUY button sits 6 left of the 86 wide box: right - 144.
        float buyX = right - boxW - gap - buyW;
        SpinsUi.btn("buy", buyX, y, buyW, h)
               .icon(5, 0xFFE3B341, SpinsUi.Motion.TURN).label("BUY", 0.95f, 0xFFFFFFFF).draw(g, mx, my, this::hit);
        balance(g, right - boxW, y, boxW, h, y + 7);
    }

    // ══ Menu: vault cards grid ══════════════════════════════════
    private List<SpinsListPacket.Entry> vaults() {
        return list != null && list.spins() != null ? list.spins() : List.of();
    }
    /**
     * Ceiling division with a minimum of 1: 0 vaults give 1 page, 7 give 2.
     */
    private int pages() { return Math.max(1, (vaults().size() + PER_PAGE - 1) / PER_PAGE); }

    private void menu(class_332 g, float mx, float my) {
        // ── Header in: descends 8 px with fade ──
        float hp = enter("in:open", 120);
        pushRise(g, hp, 0, -8);
        gem(g, FRAME_X + 21, FRAME_Y + 22.5f, 12, 3);
        SpinsTheme.text(g, "SPINS", FRAME_X + 31, FRAME_Y + 15, 1.5f, 0xFFFFFFFF);
        SpinsTheme.text(g, "1 SPIN = 3 REWARDS", FRAME_X + 31, FRAME_Y + 33, 0.8f, 0xFF8A7350);
        // growing rule under the title
        float rp = SpinsTheme.easeOut(anim.appear("in:open", 260, 600));
        SpinsChrome.rect(g, FRAME_X + 31, FRAME_Y + 43, 54 * rp, 1, SpinsTheme.withAlpha(0xFFB8862F, 0.85f));
        float bs = 20, bx = FRAME_X + FRAME_W - 15 - bs;
        SpinsUi.btn("close", bx, FRAME_Y + 15, bs, bs).icon(4, SpinsUi.Motion.TURN).draw(g, mx, my, this::hit);
        spinsBox(g, bx - 6, FRAME_Y + 15, mx, my);
        popRise(g, hp, 0, -8, FRAME_X + 15, FRAME_Y + 13, FRAME_W - 30, 32);

        List<SpinsListPacket.Entry> all = vaults();
        // Clamp the shown page in case the list shrank
        int p = Math.max(0, Math.min(pages() - 1, page));
        int from = p * PER_PAGE;
        for (int i = 0; i < PER_PAGE && from + i < all.size(); i++) {
            int c = i % COLS, r = i / COLS;
            float x = FRAME_X + 15 + c * (CARD_W + CARD_GX);
            // The row step is 98, the card height plus the gap.
            float y = GRID_Y + r * (CARD_H + CARD_GY);
            card(g, all.get(from + i), x, y, mx, my, from + i, i);
        }
        if (list == null) {
            // Cycles 0–3 dots every 300 ms.
            int dots = (int) (anim.now() / 300 % 4);
            String base = "LOADING VAULTS";
            SpinsTheme.center(g, base, FRAME_X + FRAME_W / 2f, GRID_Y + 40, 0.95f, 0xFF8A7350);
            SpinsTheme.text(g, ".".repeat(dots),
                            FRAME_X + FRAME_W / 2f + SpinsTheme.width(base, 0.95f) / 2f + 1, GRID_Y + 40, 0.95f, 0xFF8A7350);
        } else if (all.isEmpty()) {
            SpinsTheme.center(g, "NO VAULTS AVAILABLE", FRAME_X + FRAME_W / 2f, GRID_Y + 40, 0.95f, 0xFF8A7350);
        }
        pager(g, FRAME_X + FRAME_W / 2f, IY + ih() - 16, p + 1, pages(), mx, my, "menu");
    }

    private void card(class_332 g, SpinsListPacket.Entry e, float x, float y, float mx, float my, int index, int pos) {
        // ── Grid in: staggered rise, or slide when paging ──
        float p = enter("in:grid", 60 + pos * 55);
        // Stagger delays run from 60 ms to 335 ms across the six positions.
        if (p <= 0) return;           // still waiting for its stagger
        String id = "vault:" + index;
        long now = anim.now();
        // Paging back starts the card 26 units to the left, paging forward 26 to the right.
        float dx = pageDir * 26 * (1 - p);                         // slides in along the paging direction
        float dy = pageDir == 0 ? 14 * (1 - p) : 0;                // no paging: rise from below
        // Hover needs more than 0.6 progress, the same threshold as the hitbox.
        boolean overCard = p > 0.6f && over(mx, my, x, y, CARD_W, CARD_H);
        float hv = anim.hover(id, overCard, true);
        float cl = 2f * hv;   // hover lift
        int ac = SpinsTheme.categoryColor(e.id(), e.title());
        String categoryName = SpinsTheme.categoryName(e.id(), e.title());

        // Shadow + halo drawn before the push so the ground contact stays fixed while the card lifts.
        SpinsChrome.shadow(g, x + dx, y + dy, CARD_W, CARD_H, hv);
        if (hv > 0.01f)
            SpinsTex.glowRect(g, x + dx + CARD_W / 2f, y + dy + CARD_H / 2f, CARD_W * 0.64f, CARD_H * 0.66f,
                              SpinsTheme.withAlpha(ac, 0.09f * hv));   // category light

        g.method_51448().method_22903();
        g.method_51448().method_46416(dx, dy - cl, 0);                    // rise + lift

        // ── Item showcase ─────────
        SpinsChrome.well(g, x, y, CARD_W, CARD_IMG);
        SpinsChrome.vgrad(g, x + 1, y + CARD_IMG * 0.45f, CARD_W - 2, CARD_IMG * 0.55f - 1, 0x00000000, 0x55000000);
        if (hv > 0.01f)
            SpinsChrome.vgrad(g, x + 1, y + CARD_IMG - 24, CARD_W - 2, 23,
                              SpinsTheme.withAlpha(ac, 0), SpinsTheme.withAlpha(ac, 0.26f * hv));
        float cx = x + CARD_W / 2f, cy = y + CARD_IMG / 2f;        // center of the item box
        if (hv > 0.01f) SpinsTex.glow(g, cx, cy, CARD_W * 0.42f, SpinsTheme.withAlpha(ac, 0.18f * hv));
        float breath = SpinsTheme.wave(now, 2400, index * 0.9);   // breathing warm aura
        SpinsTex.glow(g, cx, cy, 20 + 4 * breath, SpinsTheme.withAlpha(0xFFFFE6B0, 0.16f + 0.06f * breath));
        float bob = (float) Math.sin(now / 650.0 + index * 1.1) * (1.2f + 0.6f * hv) + 2.5f * hv; // float
        // With no hover, bob runs from -1.2 to 1.2, so the shadow scales from 0.925 to 0.825.
        float sk = 1 - 0.25f * (bob + 3f) / 6f;                   // contact shadow shrinks as the item rises
        SpinsTex.GLOW.drawCentered(g, cx, y + CARD_IMG - 9, 30 * sk, 5f, SpinsTheme.withAlpha(0xFF000000, 0.55f * sk));
        SpinsTheme.item(g, e.icon(), cx, cy - 1 - bob, 2.8f + 0.45f * hv);
        // sheen sweeping on hover enter (640 ms)
        long ce = anim.sinceEnter(id);
        if (ce < 640) SpinsChrome.sheen(g, x + 1, y + 1, CARD_W - 2, CARD_IMG - 2, ce / 640f, 0.16f);

        // This push is paired with the pop after the chips, so the chips paint above the item.
        g.method_51448().method_22903();
        SpinsChrome.overlay(g);   // paint above the item

        // Category chip, top-left
        if (!categoryName.isEmpty()) {
            float cw = SpinsTheme.width(categoryName, 0.7f) + 8;
            SpinsChrome.chip(g, x + 4, y + 4, cw, 9, ac);
            SpinsTheme.center(g, categoryName, x + 4 + cw / 2f, y + 6, 0.7f, ac);
        }
        // Rewards pill, top-right: gold, brighter on hover
        String liPt = e.rewards() + (e.rewards() == 1 ? " REWARD" : " REWARDS");
        float pw = SpinsTheme.width(liPt, 0.7f) + 8;
        int goldCol = SpinsTheme.mix(0xFFE3B341, 0xFFF5D67B, hv);
        SpinsChrome.chip(g, x + CARD_W - 4 - pw, y + 4, pw, 9, goldCol);
        SpinsTheme.center(g, liPt, x + CARD_W - 4 - pw / 2f, y + 6, 0.7f, goldCol);

        g.method_51448().method_22909();

        // ── Info strip (y 56-86: name, subtitle, OPEN button) ──
        float sy = y + CARD_IMG;
        SpinsChrome.box(g, 3, x, sy, CARD_W, CARD_STRIP, false);
        if (hv > 0.01f) SpinsChrome.vgrad(g, x + 1, sy + 1, CARD_W - 2, CARD_STRIP - 1, SpinsTheme.withAlpha(0xFFFFE3A6, 0.07f * hv), 0);

        float oW = SpinsTheme.width("OPEN", 0.8f) + 12;
        float oH = 13;
        float oX = x + CARD_W - 6 - oW;
        float oY = sy + (CARD_STRIP - oH) / 2f;

        // Title and subtitle, truncated to the space left of the button.
        float textRight = oX - 4;
        SpinsTheme.textFit(g, SpinsTheme.plain(e.title()), x + 6, sy + 5, 0.95f, textRight - (x + 6), 0xFFFFFFFF);
        SpinsTheme.textFit(g, "1 spin = 3 rewards", x + 6, sy + 17, 0.7f, textRight - (x + 6), 0xFF8A7350);

        // OPEN button: outlined plate that fills with the category color on hover
        SpinsChrome.line(g, oX, oY, oW, oH, 0xFF16100A);
        SpinsChrome.rect(g, oX, oY, oW * SpinsTheme.easeOut(hv), oH, SpinsTheme.withAlpha(ac, 0.95f));
        SpinsChrome.outline(g, oX, oY, oW, oH, ac);
        int oInk = SpinsTheme.mix(ac, 0xFF120A04, hv);   // text inverts as the fill grows
        SpinsTheme.text(g, "OPEN", oX + 6 - 3 * hv, oY + (oH - SpinsTheme.height(0.8f)) / 2f, 0.8f, oInk);
        if (hv > 0.01f) {
            float prod = 1.0f * SpinsTheme.wave(now, 600, 0);  // arrow nudging ±1 px
            SpinsTex.BITS.cell(g, 3, oX + oW - 9 + prod * hv, oY + 2.5f, 8, SpinsTheme.withAlpha(0xFF120A04, hv));
        }

        // Bottom line in the category color
        float underH = 2;
        float underY = y + CARD_H - underH;
        SpinsChrome.line(g, x, underY, CARD_W, underH, ac);
        if (hv > 0.01f) {
            // 30 px glint travelling along the line
            SpinsTex.glowRect(g, cx, underY + 1, CARD_W * 0.55f, 5, SpinsTheme.withAlpha(ac, 0.3f * hv));
            // The glint cycles from -30 to CARD_W at one unit per 4 ms; r0 and r1 clip it to the
            // card.
            float run = (now / 4f % (CARD_W + 30)) - 30;
            float r0 = Math.max(x, x + run), r1 = Math.min(x + CARD_W, x + run + 30);
            if (r1 > r0) SpinsChrome.rect(g, r0, underY, r1 - r0, underH, SpinsTheme.withAlpha(0xFFFFFFFF, 0.55f * hv));
        }
        // Card outline (neutral → category on hover)
        SpinsChrome.outline(g, x, y, CARD_W, CARD_H, SpinsTheme.mix(0xFF140C05, ac, hv));
        g.method_51448().method_22909();

        SpinsChrome.focus(g, x + dx, y + dy - cl, CARD_W, CARD_H, hv, ac);
        if (p < 1f) SpinsChrome.veil(g, x + dx, y + dy, CARD_W, CARD_H, 1 - p);
        // Clickable once it is mostly in.
        if (p > 0.6f) hit(id, x, y, CARD_W, CARD_H);
    }

    // ══ Detail: 3-slot machine ══════════════════════════════════

    /** Entry key of the vault block: marked by the data, or 700 ms after the vault opened at the latest. */
    private String machineKey() {
        // Fallback: if no data has marked the entry 700 ms after the vault opened, the block
        // enters anyway.
        if (!anim.has("in:machine") && anim.since("in:vault") > 700) anim.mark("in:machine");
        return "in:machine";
    }

    private void machine(class_332 g, float mx, float my, List<class_2561> tooltip) {
        SpinsListPacket.Entry v = vaultEntry();
        String title    = v == null ? "SPINS" : SpinsTheme.plain(v.title()).toUpperCase(Locale.ROOT);
        String mk = machineKey();
        // ── Vault header in: descends 8 px ──
        float hp = enter("in:vault", 0);
        pushRise(g, hp, 0, -8);
        float px = FRAME_X + 15, py = FRAME_Y + 13, pw = FRAME_W - 30;

        // Vault topbar: BACK · TITLE · BUY + CLOSE.
        float backW = 54;
        SpinsUi.btn("back", px, FRAME_Y + 15, backW, 18).icon(2, SpinsUi.Motion.LEFT)
               .label("SPINS", 0.8f, 0xFFFFFFFF).draw(g, mx, my, this::hit);
        float closeW = 18, closeX = FRAME_X + FRAME_W - 15 - closeW;
        SpinsUi.btn("close", closeX, FRAME_Y + 15, closeW, 18).icon(4, SpinsUi.Motion.TURN).draw(g, mx, my, this::hit);
        float buyW = 52, buyX = closeX - 6 - buyW;
        SpinsUi.btn("buy", buyX, FRAME_Y + 15, buyW, 18)
               .icon(5, 0xFFE3B341, SpinsUi.Motion.TURN).label("BUY", 0.8f, 0xFFFFFFFF).draw(g, mx, my, this::hit);
        SpinsTheme.center(g, title, FRAME_X + FRAME_W / 2f, FRAME_Y + 15, 1.15f, 0xFFFFFFFF);
        String vaultCategory = v == null ? "" : SpinsTheme.categoryName(v.id(), v.title());
        String subtitle = (vaultCategory.isEmpty() ? "" : vaultCategory + " - ") + "1 SPIN = 3 REWARDS - "
                + (data == null ? 0 : data.rewards().size()) + " IN POOL";
        SpinsTheme.center(g, subtitle, FRAME_X + FRAME_W / 2f, FRAME_Y + 28, 0.7f, 0xFFB8862F);

        popRise(g, hp, 0, -8, px, py, pw, 24);

        // ── Wins feed treadmill (full width) ─
        SpinProgressPacket prog = progressData();
        if (prog != null) {
            float fp = enter(mk, 40);
            if (fp > 0) {
                tickFeed(mx, my);
                pushRise(g, fp, 0, 8);
                float loop = SpinsFeed.strip(g, prog.wins(), px, FEED_Y, pw, feedScroll, mx, my, feedPick, this::hit, clip(g), tooltip);
                // Taking the modulo of the loop length keeps feedScroll from growing without
                // bound; it is 0 when strip reports no loop.
                feedScroll = loop > 0 ? feedScroll % loop : 0;       // wrap the scroll to the loop length
                popRise(g, fp, 0, 8, px, FEED_Y, pw, 17);
            }
        }

        int ac = v == null ? 0xFF4FB8D8 : SpinsTheme.categoryColor(v.id(), v.title());

        // ── Vault block in: delay 90 ms, slots staggered by 70 ms ──
        float mp = enter(mk, 90);
        if (mp > 0) {
        float machH = 142;
        float reelY = machY() + SLOT_DY;
        // Slot progress is kept so the veils can be drawn after the pose is popped.
        float[] sp = new float[3];
        pushRise(g, mp, 0, 10);
        machineChrome(g, ac);
        for (int i = 0; i < 3; i++) {
            sp[i] = enter(mk, 150 + i * 70);
            if (sp[i] <= 0) continue;                // not in yet
            float sx = IX + 6 + i * (SLOT_W + SLOT_GX);
            pushRise(g, sp[i], 0, 12);
            slot(g, i, sx, reelY, mx, my, tooltip);
            g.method_51448().method_22909();
        }
        g.method_51448().method_22909();
        // Veils over the slots still fading in.
        float mdy = 10 * (1 - mp);
        for (int i = 0; i < 3; i++) {
            if (sp[i] <= 0 || sp[i] >= 1) continue;
            float sx = IX + 6 + i * (SLOT_W + SLOT_GX);
            // Each veil follows its slot's own 12 unit rise on top of the block rise.
            SpinsChrome.veil(g, sx - 2, reelY - 2 + mdy + 12 * (1 - sp[i]), SLOT_W + 4, machH + 4, 1 - sp[i]);
        }
        if (mp < 1) SpinsChrome.veil(g, FRAME_X + 15, machY() + mdy, pw, MACH_H, 1 - mp);
        }

        // ── Progress block, or the picked win's card ──
        if (prog != null) {
            List<SpinProgressPacket.Win> wins = prog.wins();
            // The smaller of the two triggers applies, so picking or closing a win fades the block
            // in again even after the entry finished.
            float pp = Math.min(enter(mk, 330), enter("in:swap", 0));
            if (pp > 0) {
                pushRise(g, pp, 0, 8);
                // Bounds check, because a newer packet may hold fewer wins than the picked index.
                if (feedPick >= 0 && feedPick < wins.size()) {   // picked win: full-width spotlight
                    SpinsFeed.card(g, wins.get(feedPick), FRAME_X + 15, progY(), FRAME_W - 30, 58, mx, my, this::hit);
                } else {
                    SpinsProgress.block(g, prog, SpinsTheme.plain(title), progPage, FRAME_X + 15, progY(), FRAME_W - 30, mx, my, this::hit, tooltip);
                }
                popRise(g, pp, 0, 8, px - 1, progY() - 1, pw + 2, 60);
            }
        }

        // ── Bottom command bar: balance + BUY / SPIN / VIEW REWARDS ──
        bottom(g, mx, my, mk);
    }

    /** Chrome of the machine: bracket corners, light bulbs, limited chip and the typewriter status line. */
    private void machineChrome(class_332 g, int ac) {
        long now = anim.now();
        float bx = FRAME_X + 15, by = machY(), bw = FRAME_W - 30, bh = MACH_H;
        SpinsChrome.brackets(g, bx, by, bw, bh, 10, ac);
        int lit = roll.lockedCount();
        for (int i = 0; i < 3; i++) {
            // Idle: slow chase. Spinning: fast chase plus one bulb per locked slot. Result: all on.
            boolean on = !roll.showing() ? (now / 480) % 3 == i
                : roll.active() ? (i < lit || (now / 110) % 3 == i) : true;
            float lx = IX + 6 + i * 9;
            SpinsChrome.bulb(g, lx, machY() + 4, on, 0xFFE3B341);
            if (on) SpinsTex.glow(g, lx + 4, machY() + 8, 7, SpinsTheme.withAlpha(0xFFE3B341, 0.3f));
        }
        // Limited chip at the right end of the lights row, pulsing.
        String lim = roll.limitedBadge();
        float limW = 0;
        if (!lim.isEmpty()) {
            float chw = SpinsTheme.width(lim, 0.7f) + 10;
            limW = chw + 6;
            float beat = SpinsTheme.wave(now, 900, 0);
            SpinsTex.glowRect(g, IX + IW - 6 - chw / 2f, machY() + 7.5f, chw * 0.6f, 9, SpinsTheme.withAlpha(0xFFFF5252, 0.1f + 0.12f * beat));
            SpinsChrome.chip(g, IX + IW - 6 - chw, machY() + 2, chw, 11,
                             SpinsTheme.mix(0xFFFF5252, 0xFFFFB0A8, beat * 0.5f));
            SpinsTheme.center(g, lim, IX + IW - 6 - chw / 2f, machY() + 5, 0.7f, 0xFFFF5252);
        }
        // Status line: server notice for 4 s, otherwise the roll status.
        boolean aviso = !notice.isEmpty() && class_156.method_658() - noticeAt < 4_000L;
        // Typewriter on text change; text with formatting codes shows at once.
        String status = aviso ? notice : roll.status();
        // The mark is set only when the text changes, so the typewriter does not restart on every
        // frame.
        if (!status.equals(lastStatus)) { lastStatus = status; anim.mark("status"); }
        // Text with § or & codes is shown whole, so the typewriter never cuts a code apart from
        // its character.
        boolean esCódigos = status.indexOf('§') >= 0 || status.indexOf('&') >= 0;
        float type = esCódigos ? 1f : SpinsTheme.clamp01(anim.since("status") / 260f);
        // For example, 20 characters at 130 ms give type 0.5 and show 10. ceil shows the first
        // character as soon as time is above 0.
        String shown = status.substring(0, Math.min(status.length(), (int) Math.ceil(status.length() * type)));
        int color = aviso ? 0xFFFF5252 : 0xFFF0E2C0;
        float statX = IX + 36, statY = machY() + 5;
        // limW is 0 without the limited chip, so the status can use the full width.
        float stMax = (IX + IW - 6 - limW) - statX;   // does not overlap the limited chip
        // Notice: short decaying shake (~360 ms).
        if (aviso) {
            long e = class_156.method_658() - noticeAt;
            // A sine of period about 138 ms with 2 units of amplitude, fading linearly to 0 at 360
            // ms.
            float jx = e < 360 ? (float) Math.sin(e / 22.0) * 2 * (1 - e / 360f) : 0;
            g.method_51448().method_22903();
            g.method_51448().method_46416(jx, 0, 0);
            SpinsTheme.textFit(g, shown, statX, statY, 0.7f, stMax, color);
            g.method_51448().method_22909();
        } else {
            SpinsTheme.textFit(g, shown, statX, statY, 0.7f, stMax, color);
        }
    }

    /**
     * Feed treadmill: advances by Δt and eases to a stop while hovered or while a win is picked.
     */
    private void tickFeed(float mx, float my) {
        long now = class_156.method_658();
        // The first tick has dt 0. A cap of 0.1 s limits the jump after a pause to 1.6 units.
        float dt = feedTick == 0 ? 0 : Math.min(0.1f, (now - feedTick) / 1000f); // clamp: no jump after pauses
        feedTick = now;
        boolean moving = feedPick < 0 && !over(mx, my, FRAME_X + 15, FEED_Y, FRAME_W - 30, 17);
        // Speed eases toward 0 while hovered or while a win is picked, then back to 16 units per
        // second.
        float spd = anim.approach("feed:speed", moving ? 1f : 0, 8f, 1f);
        feedScroll += dt * 16f * spd;
    }

    /** Clip of the feed's content area. */
    private SpinsFeed.Clip clip(class_332 g) {
        return new SpinsFeed.Clip() {
            @Override
            public void push(float x, float y, float w, float h) { SpinsUi.scissor(g, x, y, w, h); }
            @Override
            public void pop() { g.method_44380(); }
        };
    }

    private void slot(class_332 g, int i, float x, float y, float mx, float my, List<class_2561> tooltip) {
        SpinsRoll.Slot s = roll.slot(i);
        boolean locked = s.state() == SpinsRoll.State.LOCKED;
        boolean rolling = s.state() == SpinsRoll.State.ROLLING;
        int rc     = locked ? SpinsTheme.rarityColor(s.rarity()) : 0xFF3A2817;
        float h = 142;
        long nowMs = anim.now();
        // Long.MAX_VALUE when not locked, so time-since-lock effects read as long finished.
        long sinceLock = locked ? s.lockedAgo() : Long.MAX_VALUE;

        float tension = roll.tension(i);           // 0 = normal → 1 = reel about to stop
        boolean h0 = over(mx, my, x, y, SLOT_W, h);
        // Hover counts only for a locked slot with a non-empty stack, the same condition as the
        // tooltip.
        float hover = anim.hover("slot:" + i, locked && h0 && !s.stack().method_7960(), false);
        float cx = x + SLOT_W / 2f;
        // Tension glow while the reel slows down.
        if (tension > 0)
            SpinsTex.glowRect(g, cx, y + h / 2f, SLOT_W * 0.62f, h * 0.58f,
                              SpinsTheme.withAlpha(0xFFE3B341, (0.06f + 0.18f * tension) * (0.6f + 0.4f * SpinsTheme.wave(nowMs, 260, 0))));
        int pc = locked ? SpinsTheme.pulseColor(s.rarity(), s.limited()) : 0; // 0 = no pulse
        if (pc != 0) SpinsTex.glowRect(g, cx, y + h / 2f, SLOT_W * 0.60f, h * 0.56f,
                                       SpinsTheme.withAlpha(pc, 0.07f + 0.08f * SpinsTheme.wave(nowMs, 1200, i)));

        SpinsChrome.shadow(g, x, y, SLOT_W, h, 0.8f * hover);

        // Squash when the slot locks.
        float pop = locked ? 0.035f * SpinsTheme.spring(sinceLock, 260, 110) : 0, sh = 0;

        // Tension shake; the scale is applied around the slot's center.
            sh = tension > 0 ? (float) (Math.sin(nowMs / 21.0) * 0.6 + Math.sin(nowMs / 33.0) * 0.5) * (0.3f + 1.2f * tension) : 0;
            class_4587 pose = g.method_51448();
            pose.method_22903();
            // Translate to the center, scale, translate back: the squash happens around the slot's
            // center. Shake and hover lift go only into the first translate.
            pose.method_46416(cx + sh, y + h / 2f - 1.5f * hover, 0); pose.method_22905(1 - pop, 1 - pop, 1); pose.method_46416(-cx, -(y + h / 2f), 0);

        SpinsChrome.box(g, 3, x, y, SLOT_W, h, false);
        SpinsTheme.text(g, "SLOT " + (i + 1), x + 5, y + 3, 0.7f, 0xFF8A7350);
        String state = switch (s.state()) {
            case ROLLING -> tension > 0 ? "..." : "ROLLING";
            case LOCKED  -> SpinsTheme.rarityName(s.rarity());
            default      -> "IDLE";
        };
        // Rolling pulses warm; locked uses the rarity color.
        int stateColor = locked ? rc : rolling ? SpinsTheme.withAlpha(0xFFE3B341, 0.45f + 0.55f * SpinsTheme.wave(nowMs, 520, i)) : 0xFF8A7350;
            SpinsTheme.right(g, state, x + SLOT_W - 5, y + 3, 0.7f, stateColor);

        // Reel well
        float wy = y + SLOT_HEAD, wh = SLOT_WELL;
        float ww = SLOT_W - 8;
        SpinsChrome.well(g, x + 4, wy, ww, wh);
        // A well of 100 puts the item line at its middle, 50 below the top.
        float curY = wy + 50;    // center of the well
        if (locked) {
            // Core glow flares on lock and settles within 450 ms.
            float coreA = SpinsTheme.clamp01(1f - sinceLock / 450f);
            SpinsChrome.radial(g, cx, curY, 46, rc, 6, 0.05f + 0.05f * coreA);
        } else if (rolling) {
            SpinsChrome.radial(g, cx, curY, 36, 0xFFFFE6B0, 5, 0.03f);
        } else {
            // Idle: slowly breathing warm glow per slot.
            float b = SpinsTheme.wave(nowMs, 2200, i * 1.3);
            SpinsChrome.radial(g, cx, curY, wh * (0.3f + 0.03f * b), 0xFFFFE6B0, 5, 0.018f + 0.008f * b);
        }
        // Locked EPIC+ (rarity >= 3): rotating rays inside the well.
        if (locked && s.rarity() >= 3) {
            // The scissor is closed right after the rays are drawn, so the rays stay inside the
            // well.
            SpinsUi.scissor(g, x + 5, wy + 1, ww - 2, wh - 2);
            float in = SpinsTheme.easeOut(Math.min(1f, sinceLock / 500f));
            SpinsTex.rays(g, cx, curY, 160 * (0.6f + 0.4f * in), nowMs / 45f,
                          SpinsTheme.withAlpha(rc, (0.16f + 0.06f * SpinsTheme.wave(nowMs, 900, 0)) * in));
            g.method_44380();
        }

        if (rolling) {
            reel(g, i, x + 4, wy, ww, wh, nowMs);
        } else if (locked) {
            // Won item: drops in with a slam, then bobs.
            float drop = 7 * SpinsTheme.spring(sinceLock, 330, 150);
            float slam = 0.55f * (float) Math.exp(-sinceLock / 95.0);
            // The bob starts only after the 600 ms landing.
            float bb = sinceLock > 600 ? (float) Math.sin(nowMs / 900.0 + i) * 1 : 0;
            SpinsTheme.item(g, s.stack(), cx, curY + drop + bb - 1.5f * hover, 4.8f + slam + 0.35f * hover);
        } else {
            float bob = (float) Math.sin(nowMs / 700.0 + i * 1.3) * 1.6f;         // idle bob
            SpinsTheme.item(g, s.stack(), cx, curY + bob, 4.2f);
        }

        if (locked) {
            lockFx(g, i, s, rc, x + 4, wy, ww, cx, curY, sinceLock, nowMs);
        }

        // Footer line
        float fy = wy + wh;
        SpinsChrome.line(g, x + 4, fy + 2, ww, 1, 0xFF140C05);   // under-well hairline
        if (rolling) {
            // Three bouncing "?" with staggered phases.
            for (int k = 0; k < 3; k++) {
                // max(0, sin) makes each "?" hop up and rest for half its cycle.
                float fy2 = (float) Math.max(0, Math.sin(nowMs / 120.0 - k * 0.9)) * 2f;
                SpinsTheme.center(g, "?", cx + (k - 1) * 10, fy + 7 - fy2, 0.8f, tension > 0 ? 0xFFE3B341 : 0xFF8A7350);
            }
        } else if (locked) {
            String full = s.name().toUpperCase(Locale.ROOT);
            // Name typed out after the lock.
            float type = SpinsTheme.clamp01((sinceLock - 80) / 380f);
            String pie = full.substring(0, Math.min(full.length(), (int) Math.ceil(full.length() * type)));
            SpinsTheme.centerFit(g, pie, cx, fy + 7, 0.8f, 118, 0xFFFFFFFF);
        } else {
            // Idle "READY" gently breathing.
            int rc2 = SpinsTheme.mix(0xFF8A7350, 0xFFF0E2C0, 0.35f * SpinsTheme.wave(nowMs, 1800, i * 0.8));
            SpinsTheme.centerFit(g, "READY", cx, fy + 7, 0.8f, 118, rc2);
        }
        if (locked && s.limited()) {   // limited stock chip
            String chip = "LIMITED " + s.remaining() + "/" + s.limit();
            float cw = SpinsTheme.width(chip, 0.7f) + 8;
            float beat = SpinsTheme.wave(nowMs, 800, 0);
            SpinsChrome.chip(g, cx - cw / 2f, fy + 17, cw, 10, SpinsTheme.mix(0xFFFF5252, 0xFFFFC0B8, 0.5f * beat));
            SpinsTheme.center(g, chip, cx, fy + 19.5f, 0.7f, 0xFFFF5252);
        }

        // Border: locked flashes white into the rarity color; tension pulses gold; hover mixes in gold.
        int borderCol = 0xFF140C05;
        // The border starts 80 % white and reaches the rarity color at 300 ms.
        if (locked) borderCol = SpinsTheme.mix(rc, 0xFFFFFFFF, Math.max(0, 1 - sinceLock / 300f) * 0.8f);
        else if (tension > 0) borderCol = SpinsTheme.mix(0xFF140C05, 0xFFE3B341, tension * SpinsTheme.wave(nowMs, 260, 0));
        if (hover > 0.01f) borderCol = SpinsTheme.mix(borderCol, 0xFFF5D67B, 0.5f * hover);
        SpinsChrome.outline(g, x, y, SLOT_W, h, borderCol, locked ? 2 : 1);   // locked: 2 px
            pose.method_22909();

        if (locked && h0 && !s.stack().method_7960()) tooltip.add(class_2561.method_43470(s.name()));
    }

    /** Running reel inside the well: speed streaks, stretched items and the pay line. */
    private void reel(class_332 g, int i, float wx, float wy, float ww, float wh, long nowMs) {
        float pos = roll.reelPos(i), spd = roll.reelSpeed(i);
        float cx = wx + ww / 2f, cy = wy + wh / 2f;
        // Item k sits at (pos - k) × 70 from the center. Drawing k0-1..k0+2 covers the 100 high
        // well.
        int k0 = (int) Math.floor(pos);
        SpinsUi.scissor(g, wx + 1, wy + 1, ww - 2, wh - 2);
        // Speed streaks
        if (spd > 0.15f) for (int s = 0; s < 7; s++) {
            float sx = wx + 6 + SpinsChrome.hash(s + i * 17) * (ww - 12);
            float slen = 18 + 30 * SpinsChrome.hash(s + i * 17 + 5);
            float travel = wh + slen;
            // The modulo over well height plus streak length lets each streak enter above the well
            // and leave below it.
            float sy = wy - slen + ((nowMs * 0.55f + SpinsChrome.hash(s + i * 17 + 9) * 900) % travel);
            SpinsChrome.rect(g, sx, sy, 1, slen, SpinsTheme.withAlpha(0xFFFFE6B0, 0.07f * spd));
        }
        // Vertical stretch by speed.
        float st = 0.32f * spd;
        for (int k = k0 - 1; k <= k0 + 2; k++) {
            float off = (pos - k) * REEL_GAP;
            // Items more than 90 units from the center are skipped.
            if (Math.abs(off) > wh / 2f + 40) continue;   // outside the well
            SpinDataPacket.Entry e = roll.reelEntry(i, k);
            if (e == null) continue;
            // Items shrink up to 16 % towards the edges.
            float depth = 1f - 0.16f * Math.min(1f, Math.abs(off) / (wh / 2f));
            float b = 4.2f * depth;
            // At full speed (st 0.32) an item is 0.974× wide and 1.32× tall.
            itemScaled(g, e.stack(), cx, cy + off, b * (1 - 0.08f * st), b * (1 + st));
        }
        g.method_51448().method_22903();
        SpinsChrome.overlay(g);
        SpinsChrome.vgrad(g, wx + 1, wy + 1, ww - 2, 24, 0xE80C0805, 0x000C0805);           // dark fade TOP
        SpinsChrome.vgrad(g, wx + 1, wy + wh - 25, ww - 2, 24, 0x000C0805, 0xE80C0805);     // dark fade BOTTOM
        // Pay line pins, brighter as the reel slows.
        int pay = SpinsTheme.withAlpha(0xFFE3B341, 0.55f + 0.45f * (1 - spd));
        SpinsTex.BITS.cell(g, 3, wx, cy - 4, 8, pay);
        SpinsTex.BITS.cell(g, 2, wx + ww - 8, cy - 4, 8, pay);
        g.method_51448().method_22909();
        g.method_44380();
    }

    /** Item drawn with separate x/y scale (for the reel stretch). */
    private static void itemScaled(class_332 g, class_1799 stack, float cx, float cy, float sx, float sy) {
        if (stack == null || stack.method_7960()) return;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(cx, cy, 0);
        pose.method_22905(sx, sy, 1);
        // Offsetting by -8 centers the 16 px item on (cx, cy).
        g.method_51427(stack, -8, -8);
        pose.method_22909();
    }

    /** Lock effects: expanding ring + falling sparkles, twinkles for high rarities and a short white flash. */
    private void lockFx(class_332 g, int i, SpinsRoll.Slot s, int rc, float wx, float wy, float ww, float cx, float cy, long sinceLock, long now) {
        // 98 is the well height minus its two 1 px borders.
        SpinsUi.scissor(g, wx + 1, wy + 1, ww - 2, 98);
        // ── First 620 ms: ring + sparkles that fall slightly ──
        if (sinceLock < 620) {
            float k = sinceLock / 620f;             // progress 0→1
            float e = SpinsTheme.easeOut(k);
            SpinsChrome.annulus(g, cx, cy, 12 + 50 * e, 1 + 3 * (1 - k), SpinsTheme.withAlpha(rc, (1 - k) * 0.85f));
            int c4 = SpinsTheme.mix(0xFFFFFFFF, rc, 0.35f);
            int n = s.rarity() >= 3 ? 14 : 9;               // more sparkles for rarity >= 3
            for (int p2 = 0; p2 < n; p2++) {
                float ang = (float) (p2 * Math.PI * 2 / n) + SpinsChrome.hash(i * 31 + p2) * 0.6f;
                float dist = 10 + (34 + 16 * SpinsChrome.hash(i * 7 + p2)) * e;
                float px = cx + (float) Math.cos(ang) * dist;
                // A fall of k² gives up to 6 units of drop by the end.
                float py = cy + (float) Math.sin(ang) * dist + 6 * k * k;   // gravity
                SpinsTex.sparkle(g, px, py, 7 * (1 - k) + 1.5f, p2 % 3 == 0, SpinsTheme.withAlpha(c4, 1 - k * k));
            }
        }
        // ── Rarity >= 4: twinkles around the item, each with its own rhythm.
        if (s.rarity() >= 4) {
            for (int r = 0; r < 5; r++) {
                float ang2 = SpinsChrome.hash(r * 3 + 101 + i) * (float) (Math.PI * 2);
                float dist2 = 18 + 26 * SpinsChrome.hash(r * 3 + 102 + i);
                double ref = 480.0 + 160.0 * SpinsChrome.hash(r + 7);          // period varies per twinkle
                float w = (float) Math.sin(now / ref + r * 1.7);
                // The cube of the positive half of the sine gives short peaks; each twinkle is
                // dark half the time.
                float lv = w <= 0 ? 0 : w * w * w;
                SpinsTex.sparkle(g, cx + (float) Math.cos(ang2) * dist2, cy + (float) Math.sin(ang2) * dist2 * 0.8f,
                                 4 * (0.5f + 0.5f * lv), true, SpinsTheme.withAlpha(0xFFFFFFFF, lv * 0.85f));
            }
        }
        g.method_44380();
        // White flash over the well during the first 240 ms.
        if (sinceLock < 240) {
            // k² makes the flash fade fast from 0.55 alpha.
            float k = 1 - sinceLock / 240f;
            g.method_51448().method_22903(); SpinsChrome.overlay(g);
            SpinsChrome.rect(g, wx + 1, wy + 1, ww - 2, 98,
                             SpinsTheme.withAlpha(SpinsTheme.mix(0xFFFFFFFF, rc, 0.2f), 0.55f * k * k));
            g.method_51448().method_22909();
        }
    }

    // ══ Bottom bar: balance + BUY | SPIN | VIEW REWARDS ═════════
    /**
     * Each part rises and fades in on its own delay: balance 380 ms, SPIN 430 ms, VIEW REWARDS 480 ms.
     */
    private void bottom(class_332 g, float mx, float my, String mk) {
        float barX = FRAME_X + 15;
        float barW = FRAME_W - 30;
        float y = barY();
        float gap = 8f;
        // Out of spins only when the data belongs to the open vault and nothing is rolling or
        // pending.
        boolean gastado = dataMatches() && spinsLeft <= 0 && !roll.active() && !waiting;

        float p0 = enter(mk, 380);
        if (p0 > 0) {
            pushRise(g, p0, 0, 10);
            balance(g, barX, y, 126, BAR_H, y + 6);
            SpinsUi.btn("buy2", barX + 6, y + 18, 126 - 12, 12).icon(5, 0xFFE3B341, SpinsUi.Motion.TURN)
                   .label("BUY SPINS", 0.7f, 0xFFFFFFFF).attention(gastado) // highlighted when out of spins
                   .draw(g, mx, my, this::hit);
            popRise(g, p0, 0, 10, barX - 1, y - 1, 126 + 2, BAR_H + 2);
        }
        float p1 = enter(mk, 430);
        if (p1 > 0) {
            float spinW = 164f;
            // Balance 126 + gap 8 + SPIN 164 = 298. VIEW REWARDS (108) is right-aligned in the 410
            // bar, leaving 4 units before it.
            float spinX = barX + 126 + gap;
            pushRise(g, p1, 0, 10);
            spinButton(g, spinX, y, spinW, BAR_H, mx, my, gastado);
            popRise(g, p1, 0, 10, spinX - 2, y - 2, spinW + 4, BAR_H + 4);
        }

        float p2 = enter(mk, 480);
        if (p2 > 0) {
            float closeW = 108f;
            float closeX = barX + barW - closeW;
            pushRise(g, p2, 0, 10);
            SpinsUi.btn("rewards", closeX, y, closeW, BAR_H).label("VIEW REWARDS", 0.8f, 0xFFFFFFFF).draw(g, mx, my, this::hit);
            popRise(g, p2, 0, 10, closeX - 2, y - 2, closeW + 4, BAR_H + 4);
        }
    }

    /** SPIN button: glowing and shining when a spin is possible, striped while rolling, shakes when denied. */
    private void spinButton(class_332 g, float sx, float y, float sw, float sh, float mx, float my, boolean gastado) {
        boolean busy = roll.active() || waiting;
        boolean puede = canSpin();
        long now = anim.now();
        // Hover counts only while a spin is possible.
        boolean ho = over(mx, my, sx, y, sw, sh) && puede;
        float hv = anim.hover("spin", ho, true);
        float pr = anim.pressed("spin");
        float breath = SpinsTheme.wave(now, 1400, 0);
        float cx = sx + sw / 2f, cy = y + sh / 2f;
        long sinceDeny = anim.since("deny:spin");          // denied: decaying shake
        // Shakes up to 3 units, fading to 0 at 380 ms.
        float shake = sinceDeny < 380 ? (float) Math.sin(sinceDeny / 26.0) * 3 * (1 - sinceDeny / 380f) : 0;

        // Halo behind the button
        if (puede) SpinsTex.glowRect(g, cx, cy, sw * 0.62f, sh * 1.25f,
                                     SpinsTheme.withAlpha(0xFF48A358, 0.10f + 0.07f * breath + 0.16f * hv));

        if (puede || busy) SpinsChrome.shadow(g, sx, y, sw, sh, 0.45f + 0.55f * hv);

        // Lift on hover, sink on press.
        float lift = (puede ? 1.2f * hv : 0) - 1.3f * pr;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(shake, -lift, 0);

        SpinsChrome.button(g, SpinsChrome.Style.GREEN, hv, pr, puede || busy, sx, y, sw, sh);
        if (busy) SpinsChrome.stripes(g, sx + 1, y + 1, sw - 2, sh - 2, now, 0x26000000);
        // Sheen on hover enter, then a repeating sweep every 3.2 s.
        long ceSpin = anim.sinceEnter("spin");
        if (puede && ceSpin < 560) SpinsChrome.sheen(g, sx + 1, y + 1, sw - 2, sh - 2, ceSpin / 560f, 0.32f);
        else if (puede) { long c = now % 3200; SpinsChrome.sheen(g, sx + 1, y + 1, sw - 2, sh - 2, c / 800f, 0.20f); }
        // Arrows on both sides, nudging inwards.
        if (!busy) {
            float ph = puede ? 2 * hv + 1.2f * SpinsTheme.wave(now, 900, 0) : 0;
            int ac = puede ? 0xFFFFFFFF : SpinsTheme.withAlpha(0xFFFFFFFF, 0.35f);
            SpinsTex.BITS.cell(g, 3, sx + 9 + ph, cy - 4, 8, ac);
            SpinsTex.BITS.cell(g, 2, sx + sw - 17 - ph, cy - 4, 8, ac);
        }

        // Label grows slightly on hover and shrinks on press.
        float sc = 1.15f * (1 + 0.06f * hv - 0.05f * pr);
        float ty = y + (sh - SpinsTheme.height(sc)) / 2f;   // vertically centered
        int tc = puede || busy ? 0xFFFFFFFF : SpinsTheme.withAlpha(0xFFFFFFFF, 0.55f);
        if (busy) {
            // "ROLLING" with animated dots.
            String base = "ROLLING";
            SpinsTheme.center(g, base, cx, ty, sc, tc);
            int n = (int) (now / 260 % 4);
            SpinsTheme.text(g, ".".repeat(n), cx + SpinsTheme.width(base, sc) / 2f + 1, ty, sc, tc);
        } else {
            String label = gastado ? "NO SPINS" : roll.showing() ? "SPIN AGAIN" : "SPIN";
            SpinsTheme.center(g, label, cx, ty, sc, tc);
        }
        pose.method_22909();
        // No hitbox while busy, so a click there falls through to other regions.
        if (!busy) hit("spin", sx, y, sw, sh);
    }

    /** Pager «{@code actual} / {@code total}» with prev/next buttons and page ticks. */
    private void pager(class_332 g, float cx, float y, int actual, int total, float mx, float my, String id) {
        if (total <= 1) return;                     // only when there is more than one page
        String label = "PAGE " + actual + " / " + total;
        float clockW = SpinsTheme.width(label, 0.8f), bw = 16, bh = 14;
        float ax = cx - clockW / 2f - 8 - bw;           // prev, left of the label
        float bxn = cx + clockW / 2f + 8;              // next, right of the label
        SpinsUi.btn(id + ":prev", ax, y, bw, bh).icon(2, SpinsUi.Motion.LEFT).draw(g, mx, my, this::hit);
        SpinsUi.btn(id + ":next", bxn, y, bw, bh).icon(3, SpinsUi.Motion.RIGHT).draw(g, mx, my, this::hit);
        SpinsTheme.center(g, label, cx, y + 3, 0.8f, 0xFFF0E2C0);
        // Page ticks under the label (up to 12 pages); the current one eases wider and gold.
        float dotsW = total * 6 - 2;
        if (total <= 12) {
            float dx0 = cx - dotsW / 2f;
            for (int i = 0; i < total; i++) {
                // Each tick eases on its own key, so the old page shrinks while the new one grows.
                float dk = anim.approach("dot:" + id + ":" + i, i == actual - 1 ? 1f : 0f, 12f);
                SpinsChrome.rect(g, dx0 + i * 6 - 1 * dk, y + 12.5f, 4 + 2 * dk, 1, SpinsTheme.mix(0xFF3A2817, 0xFFE3B341, dk));
            }
        }
    }

    // ── State / navigation ──────────────────────────────────────
    private SpinsListPacket.Entry vaultEntry() {
        List<SpinsListPacket.Entry> all = vaults();
        // Returns null for an index outside the current list, for example after the list shrank.
        return vault >= 0 && vault < all.size() ? all.get(vault) : null;
    }
    private String vaultId() {
        SpinsListPacket.Entry e = vaultEntry();
        return e == null ? "" : e.id();
    }
    private int indexOf(String machineId) {
        List<SpinsListPacket.Entry> all = vaults();
        for (int i = 0; i < all.size(); i++) if (all.get(i).id().equals(machineId)) return i;
        // An unknown machineId falls back to the first vault.
        return 0;
    }

    /** Whether the loaded data correspond to the viewed vault. */
    private boolean dataMatches() {
        return data != null && data.ok() && data.machineId().equals(vaultId());
    }
    private boolean canSpin() {
        return dataMatches() && spinsLeft > 0 && !waiting && !roll.active();
    }

    private void openVault(int index) {
        vault = index;
        mode = Mode.VAULT;
        // data stays null until the server answers, so canSpin() is false and the pool count shows
        // 0 meanwhile.
        data = null;
        feedPick = -1;
        feedWin = null;
        progPage = 0;
        // Restarts the 15 s refresh clock for the new vault.
        lastAsk = 0;
        feedScroll = 0; feedTick = 0;
        roll.clear();
        // Vault entry: intro sequence plays fresh.
        anim.mark("in:vault");
        // Clearing "in:machine" lets onData or the 700 ms fallback in machineKey start the block
        // entry again.
        anim.clear("in:machine");
        anim.clear("in:swap");
        // vaultId() reads the new index, so vault must be set before this call.
        SpinsClient.requestOpen(vaultId());
            SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.0f);
            SpinsTheme.sound(class_3417.field_17604, 1.25f, 0.35f);
    }

    private void backToMenu() {
        mode = Mode.MENU;
        roll.clear();
        // Going back uses no slide, so the cards rise from below.
        pageDir = 0;
        anim.mark("in:grid");   // the grid enters again (no paging slide)
    }

    // ── Input ────────────────────────────────────────────────────
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button is handled here.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        float mx = mdx(mouseX), my = mdy(mouseY);
        if (delivery.active()) { delivery.click(mx, my); return true; }
        if (rewardsList.active()) { rewardsList.click(mx, my); return true; }
        // Walks the hitboxes backwards because later registrations are drawn on top, so the
        // topmost region wins where regions overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {        // topmost wins on overlap
            float[] r = hits.get(i);
            // The press is marked before the action runs, so the pressed animation shows even if
            // the action switches mode.
            if (over(mx, my, r[0], r[1], r[2], r[3])) { anim.press(hitIds.get(i)); return action(hitIds.get(i)); }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /** Triggers a button's action by its id. */
    public boolean clickDesign(String id) {
        return action(id);
    }

    /** Card picked from the feed (-1 = none). */
    int pickedFeed() { return feedPick; }

    /** Runs the action of a clicked button or card. */
    private boolean action(String id) {
        // Strips the 5 character "feed:" prefix.
        if (id.startsWith("feed:")) {              // "feed:close" or "feed:<index>"
            String a = id.substring(5);
            if (a.equals("close")) { feedPick = -1; feedWin = null; }
            else {
                int n = Integer.parseInt(a);
                // Clicking the card that is already picked closes it.
                feedPick = feedPick == n ? -1 : n;   // toggle (clicking the picked one closes it)
                SpinProgressPacket prog = progressData();
                // The Win object is stored so onProgress can find the same win after a refresh
                // reorders the list.
                feedWin = feedPick >= 0 && prog != null && feedPick < prog.wins().size() ? prog.wins().get(feedPick) : null;
            }
            anim.mark("in:swap");
            SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.0f);
            return true;
        }
        if (id.startsWith("vault:")) {
            // The index counts into the full list (page × 6 + position), not into the page.
            openVault(Integer.parseInt(id.substring(6)));
            return true;
        }
        switch (id) {
            case "menu:prev" -> {
                // Wraps around: page 0 of 3 goes to page 2.
                page = (page - 1 + pages()) % pages();   // wraps from the first to the last
                pageDir = -1;
                anim.mark("in:grid");
                SpinsTheme.sound(class_3417.field_17481, 0.9f, 0.6f);
            }
            case "menu:next" -> {
                // Page 2 of 3 goes to page 0.
                page = (page + 1) % pages();            // wraps from the last to the first
                pageDir = 1;
                anim.mark("in:grid");
                SpinsTheme.sound(class_3417.field_17481, 1.1f, 0.6f);
            }
            case "back"      -> {
                backToMenu();
                SpinsTheme.sound(class_3417.field_15015.comp_349(), 0.9f);
            }
            case "close"     -> method_25419();
            case "buy", "buy2" -> SpinsClient.send(new SpinBuyServer.BuyRequest());
            case "rewards"   -> {
                if (data != null) {
                    rewardsList.open(data);
                    SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.0f);
                    SpinsTheme.sound(class_3417.field_17481, 1.0f, 0.5f);
                }
            }
            case "prog:prev" -> {
                int pages = SpinsProgress.pages(progress == null ? null : progress.tiers());
                // Same wrap as the menu pager, over the progress pages.
                progPage = (progPage - 1 + pages) % pages;
                anim.mark("prog:page"); anim.set("prog:dir", -1);
                SpinsTheme.sound(class_3417.field_15015.comp_349(), 0.9f);
            }
            case "prog:next" -> {
                int pages = SpinsProgress.pages(progress == null ? null : progress.tiers());
                progPage = (progPage + 1) % pages;
                anim.mark("prog:page"); anim.set("prog:dir", 1);
                SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.1f);
            }
            case "spin"      -> spin();
            default          -> { return false; }
        }
        return true;
    }

    private void spin() {
        // A finished result is discarded and the vault re-requested before spinning again.
        if (roll.showing() && !roll.active()) {
            List<SpinDataPacket.Entry> big = roll.celebratedPrizes();
            if (!big.isEmpty()) {
                // Big prizes: show the celebration instead of spinning.
                delivery.show(big);
                roll.clear();
                SpinsClient.requestOpen(vaultId());
                return;
            }
            else { roll.clear(); SpinsClient.requestOpen(vaultId()); }
        }
        // After the result is discarded, the same click still tries to spin if canSpin allows it.
        if (!canSpin()) {
            anim.mark("deny:spin");
            SpinsTheme.sound(class_3417.field_15008, 1.0f);
            return;
        }
        // Blocks further spins and periodic refreshes until onResult clears it.
        waiting = true;
        notice = "";
        rollFor = vaultId();
        SpinsClient.requestRoll(rollFor);
            SpinsTheme.sound(class_3417.field_14962, 1.2f);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape is consumed without closing during a spin or a celebration.
            if (roll.active() || delivery.active()) return true;   // no closing mid-spin or mid-celebration
            if (rewardsList.active()) { rewardsList.close(); return true; }
            // Escape closes layers one at a time: rewards list, picked win, vault, then the
            // screen.
            if (feedPick >= 0) { feedPick = -1; feedWin = null; anim.mark("in:swap"); return true; }
            if (mode == Mode.VAULT) { backToMenu(); return true; }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /** Styled button with a centered label. */
    static void button(class_332 g, SpinsChrome.Style style, boolean hover, boolean enabled, float x, float y, float w,
                       float h, String label, int color) {
        SpinsChrome.button(g, style, hover, enabled, x, y, w, h);
        SpinsTheme.center(g, label, x + w / 2f, y + (h - SpinsTheme.height(0.95f)) / 2f + 1, 0.95f, color);
    }

    /**
     * Prize item with a colored glow behind it.
     */
    static void prize(class_332 g, class_1799 stack, float cx, float cy, float scale, int ac) {
        SpinsTex.glow(g, cx, cy, 8 * scale, SpinsTheme.withAlpha(ac, 0.25f));    // glow under the item
        SpinsTheme.item(g, stack, cx, cy, scale);
    }
}

/*
 * Draws a tabbed minigames menu (games, shop, leaderboard, room) from the JSON snapshots that
 * MinigamesClient holds, and turns clicks, wheel turns and keys into MinigamesPackets messages
 * sent through MinigamesClient.send. Each render pass recomputes the design-space scale, then
 * clears and refills the list of Hit rectangles while drawing. The mouse handler tests those
 * rectangles newest-first, so a click can only act on regions drawn in the latest frame. Shop and
 * leaderboard pages are requested as "key|page" strings, and the package-private onShop, onBoard,
 * onRoom, onChat and closeFromServer methods update selection, scroll and animation timers when
 * new snapshots land.
 */
package com.ralverix.townextend.client.minigames;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.ralverix.townextend.packets.minigames.MinigamesPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5250;

/**
 * The minigames menu.
 *
 * One authored layout at 1040x640; every position below is in that space and maps
 * to the screen through a single uniform scale, so the proportions never move.
 */
@Environment(EnvType.CLIENT)
public class MinigamesScreen extends class_437 {

    /**
     * Design-space size. layout() fits DW+20 by DH+20 into the window, so on the tighter axis at
     * least 10 design units of border stay on each side of the 1040x640 art.
     */
    public static final int DW = 1040;
    public static final int DH = 640;

    /**
     * ARGB colours: the top byte is alpha, so LINE (alpha 0x33) is a faint hairline while the 0xFF
     * constants are opaque.
     */
    private static final int WHITE = 0xFFFFFFFF, INK = 0xFF2A231A, INK_SOFT = 0xFF8F7F71;
    private static final int LAVENDER = 0xFFF9DCC0, MUTED = 0xFFC1A891;
    private static final int GREEN = 0xFFF39743, GREEN_TEXT = 0xFFFFB05A;
    private static final int YELLOW = 0xFFF5D33F, RED = 0xFFE86A6A, BLUE = 0xFF7FD6FF;
    private static final int DARK_GREEN = 0xFF643E14;
    private static final int EVENT_TEXT = 0xFF4A3A00, ONLINE_TEXT = 0xFF7A5A22, LINE = 0x338A715B;
    // Podium: gold, silver, bronze.
    private static final int GOLD = 0xFFF5C542, SILVER = 0xFFD9DEE6, BRONZE = 0xFFD08A4E;

    /**
     * Vertical bands of the window: header 0-66, sub bar 66-102, footer 552-640, so FOOT_Y +
     * FOOT_H lands exactly on DH.
     */
    private static final float HEADER_H = 66, SUB_Y = 66, SUB_H = 36;
    private static final float FOOT_Y = 552, FOOT_H = 88;
    /**
     * Four cards of 236 with 16-unit gaps span 4*236 + 3*16 = 992. renderGames centres them at x0
     * = (1040 - 992) / 2 = 24, the same as MARGIN, so a full page lines up with the header text.
     */
    private static final float CARD_Y = 114, CARD_W = 236, CARD_H = 292, CARD_GAP = 16, MARGIN = 24;
    private static final int PER_PAGE = 4;
    /**
     * The info panel runs from 418 to 548, ending 4 units above the footer band; the chat panel
     * and the shop preview also end at INFO_Y + INFO_H.
     */
    private static final float INFO_Y = 418, INFO_H = 130;
    /**
     * Room slot grid: 5 columns of 130 with 8-unit gaps make 682 wide, so from MARGIN it ends at
     * 706, 16 units short of SIDE_X.
     */
    private static final float SLOT_W = 130, SLOT_H = 80, SLOT_GAP = 8;
    private static final int SLOT_COLS = 5, SLOT_ROWS = 4;
    /**
     * The side column spans 722 to 1016, and its right edge equals DW - MARGIN, the same right
     * edge used for the header pills and tab buttons.
     */
    private static final float SIDE_X = 722, SIDE_W = 294;

    /**
     * Translucent fill laid over closed mode cards and over sold-out or locked shop cards, after
     * their content has been drawn.
     */
    private static final int VEIL = 0x551B140F;

    /**
     * Depth offset pushed before veils and border effects, so they layer in front of content drawn
     * earlier at smaller depth on the same card.
     */
    private static final float ITEM_OVER_Z = 260F;

    /** Milliseconds each icon stays up when a mode has several. */
    private static final long ICON_CYCLE_MS = 1600L;

    /**
     * Declaration order matters: switchTab compares ordinals to pick the slide direction, so GAMES
     * to SHOP slides one way and SHOP to GAMES the other.
     */
    @Environment(EnvType.CLIENT)
    private enum Tab { GAMES, SHOP, TOP, ROOM }
    /**
     * Recomputed by layout() at the start of every render; dx and dy read the last computed
     * values, so mouse events map through whatever the previous frame used.
     */
    private float uiScale = 1F;
    private float originX, originY;
    /**
     * Open time that drives both the background darkening and the window's rise-and-grow animation
     * over the first 220 ms.
     */
    private final long openedAt = class_156.method_658();
    /**
     * Zero means no frame has been drawn yet, which render treats as a 16 ms step.
     */
    private long lastFrame;

    private Tab tab;
    /**
     * When the current tab was entered; the tab body slides for 180 ms from this time.
     */
    private long tabAt;
    /**
     * +1 or -1, the side the new tab's content slides in from.
     */
    private int tabDir = 1;

    /**
     * Mode type that the games tab and footer focus on. When empty, render picks the first listed
     * mode, and selected() falls back to the first mode whenever this names one no longer listed.
     */
    private String selectedType = "";
    private int page;
    /**
     * Hover lift per card from 0 to 1, keyed by mode type or by "shop:" plus item id so the two
     * kinds cannot share an entry. Entries persist for the life of the screen.
     */
    private final Map<String, Float> lift = new HashMap<>();
    /**
     * Ready fraction as displayed; it chases the real fraction in renderStatus so the bar glides
     * instead of jumping.
     */
    private float progressShown;

    /**
     * First visible row of room slots. The wheel moves it freely, and renderRoom clamps it back
     * into range each frame.
     */
    private int slotScroll;
    /**
     * Chat draft, capped at 120 characters by typeChar and emptied after sendChat hands it off.
     */
    private final StringBuilder input = new StringBuilder();
    private boolean inputFocused;
    /**
     * Number of wrapped chat rows hidden below the view, counted from the newest line. A value of
     * 0 shows the latest rows, and onChat resets it to 0.
     */
    private int chatScroll;

    /**
     * Set by closeFromServer so the close hook does not send IN_CLOSED for a close that came
     * through that path.
     */
    private boolean closedByServer;
    private String shopCategory = "";
    private int shopPage;
    private String shopSelected = "";
    /**
     * confirmId and confirmUntil arm the two-click purchase. A first click stores the item id and
     * a deadline CONFIRM_MS away; a second click on the same item before that deadline sends
     * IN_BUY.
     */
    private String confirmId = "";
    private long confirmUntil;
    /**
     * Until this time the buy button shows BUYING and buyAction returns null. It is set 2500 ms
     * ahead when IN_BUY goes out, and onShop clears it when a shop snapshot is handled.
     */
    private long buyPendingUntil;
    /**
     * Start of the card slide-in. The value 0 is a marker: the next onShop restarts the animation
     * even if category and page are unchanged. boardAt plays the same part for leaderboard rows.
     */
    private long shopAt;
    /**
     * Index of the first category chip in the shop strip; renderShop clamps it to the category
     * count.
     */
    private int catScroll;
    /**
     * boardId and boardPage mirror the board that the last onBoard reported, or the one just
     * requested; boardScroll is the first visible entry in the board picker.
     */
    private String boardId = "";
    private int boardPage;
    private int boardScroll;
    private long boardAt;

    /**
     * Clickable rectangle in design coordinates with half-open bounds, so two touching hits never
     * both claim their shared edge.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(float x, float y, float w, float h, Runnable action) {
        boolean in(float mx, float my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    /**
     * Cleared at the top of each render and appended in draw order. The mouse handler walks it
     * backwards, so later-drawn regions take precedence over those beneath.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Shop grid: cards are (682 - 3*10) / 4 = 163 wide, in two rows at 144 and 144 + 170 + 10 =
     * 324. The second row ends at 494, above the pager at 520. SHOP_COLS is a float so the width
     * division stays fractional; renderShop casts it back for column and row indices.
     */
    private static final float SHOP_Y = 112, SHOP_GRID_Y = 144, SHOP_CARD_H = 170, SHOP_GAP = 10;
    private static final float SHOP_COLS = 4, SHOP_GRID_W = 682;
    private static final float PAGER_Y = 520;
    /**
     * Window in which a second BUY click counts as confirmation.
     */
    private static final long CONFIRM_MS = 3500L;

    /**
     * Leaderboard geometry. The picker occupies MARGIN to MARGIN + TOP_LIST_W, and the board
     * starts at TOP_X. Rows begin at 166 and step 35, so the tenth ends at 166 + 9*35 + 31 = 512.
     * The scroll handler also uses TOP_X to tell the picker side from the board side.
     */
    private static final float TOP_X = 236, TOP_LIST_W = 200, TOP_ROW_H = 31, TOP_ROW_GAP = 4, TOP_ROWS_Y = CARD_Y + 52;

    /**
     * Opens on the games tab, or on the room tab when a room snapshot exists.
     */
    public MinigamesScreen() {
        this("");
    }

    /**
     * A startTab of "shop" or "top" is honoured only when that feature flag is on in the modes
     * snapshot, and it requests the first page at once; any other value keeps the default tab.
     */
    public MinigamesScreen(String startTab) {
        super(class_2561.method_43470("Minigames"));
        tab = MinigamesClient.room != null ? Tab.ROOM : Tab.GAMES;
        if ("shop".equals(startTab) && shopEnabled()) {
            tab = Tab.SHOP;
            requestShop("", 0);
        } else if ("top".equals(startTab) && topEnabled()) {
            tab = Tab.TOP;
            // Unlike requestShop, requestBoard passes the page through unclamped, so -1 reaches
            // the payload as "|-1".
            requestBoard("", -1);
        }

        // Preselect the mode the player is already in or queued for, so the games tab highlights
        // it on the first draw.
        if (MinigamesClient.room != null) {
            selectedType = MinigamesClient.str(MinigamesClient.room, "type");
        } else if (MinigamesClient.searching) {
            selectedType = MinigamesClient.searchType;
        }
    }

    /**
     * Answers false here for every state of the menu.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Besides the base behaviour, sends IN_CLOSED unless closeFromServer set the flag, and clears
     * MinigamesClient.toasts so old toasts do not show on a later open.
     */
    @Override
    public void method_25432() {
        super.method_25432();
        if (!closedByServer) MinigamesClient.send(MinigamesPackets.IN_CLOSED, "");
        MinigamesClient.toasts.clear();
    }

    /**
     * The flag is set before method_25419 runs, so that if method_25432 is reached during the
     * close it skips IN_CLOSED.
     */
    void closeFromServer() {
        closedByServer = true;
        method_25419();
    }

    /**
     * Reacts to transitions only. A room appearing (before null, after set) selects its mode and
     * opens the room tab. A room vanishing while the room tab shows returns to games and drops
     * chat focus. A changed room (both non-null), or a vanish on another tab, leaves the tab
     * alone.
     */
    void onRoom(JsonObject before, JsonObject after) {
        if (before == null && after != null) {
            selectedType = MinigamesClient.str(after, "type");
            switchTab(Tab.ROOM);
        } else if (after == null && tab == Tab.ROOM) {
            switchTab(Tab.GAMES);
            inputFocused = false;
        }
    }

    /**
     * Jumps the chat view back to the newest line.
     */
    void onChat() {
        chatScroll = 0;
    }

    /**
     * Re-entering the current tab is a no-op, which also avoids re-requesting shop or board data.
     * Otherwise it records direction and start time for the slide, resets slot scroll and chat
     * focus, and asks for the shop or board page last viewed.
     */
    private void switchTab(Tab t) {
        if (t == tab) return;
        tabDir = t.ordinal() > tab.ordinal() ? 1 : -1;
        tab = t;
        tabAt = class_156.method_658();
        slotScroll = 0;
        inputFocused = false;
        if (t == Tab.SHOP) requestShop(shopCategory, shopPage);
        else if (t == Tab.TOP) requestBoard(boardId, boardPage);
    }

    /**
     * Requests for a disabled or unknown tab are ignored silently.
     */
    void openTab(String t) {
        if ("shop".equals(t) && shopEnabled()) switchTab(Tab.SHOP);
        else if ("top".equals(t) && topEnabled()) switchTab(Tab.TOP);
    }

    /**
     * Both feature flags come from the modes snapshot. Render re-checks them every frame and falls
     * back to games if one turns off while its tab is open.
     */
    private static boolean shopEnabled() {
        return MinigamesClient.bool(MinigamesClient.modes, "shop");
    }
    private static boolean topEnabled() {
        return MinigamesClient.bool(MinigamesClient.modes, "leaderboard");
    }

    /**
     * Visible tabs in enum order: games always, shop and top when enabled, and room while a room
     * snapshot exists. Used both for the tab row and for cycling with key code 258.
     */
    private List<Tab> tabs() {
        List<Tab> l = new ArrayList<>();
        l.add(Tab.GAMES);
        if (shopEnabled()) l.add(Tab.SHOP);
        if (topEnabled()) l.add(Tab.TOP);
        if (MinigamesClient.room != null) l.add(Tab.ROOM);
        return l;
    }

    /**
     * Worked example for a 1920x1080 window: min(1920/1060, 1080/660) = min(1.811, 1.636) = 1.636,
     * capped at 1.25. The 1040x640 layout becomes 1300x800, centred at origin (310, 140).
     */
    private void layout() {
        float s = Math.min(this.field_22789 / (float) (DW + 20), this.field_22790 / (float) (DH + 20));
        uiScale = Math.min(s, 1.25F);
        originX = (this.field_22789 - DW * uiScale) / 2F;
        originY = (this.field_22790 - DH * uiScale) / 2F;
    }

    /**
     * Inverse of the render transform: maps window pixels back to design units for hover and hit
     * tests.
     */
    private float dx(double mouseX) { return (float) ((mouseX - originX) / uiScale); }
    private float dy(double mouseY) { return (float) ((mouseY - originY) / uiScale); }

    /**
     * Darkens the whole window with a black fill whose alpha eases from 0 to 0x88 over 220 ms.
     * Halfway through (t = 0.5), ease gives 0.875, so the alpha is 119.
     */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        float t = ease((class_156.method_658() - openedAt) / 220F);
        int a = (int) (0x88 * t);
        g.method_25294(0, 0, this.field_22789, this.field_22790, a << 24);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        layout();

        long now = class_156.method_658();
        // The first frame assumes 16 ms, and later gaps are capped at 90 ms, which bounds how far
        // one frame can move the hover lift and the progress bar.
        float dt = lastFrame == 0 ? 16 : Math.min(90, now - lastFrame);
        lastFrame = now;

        // Hits are rebuilt from scratch by the drawing below; anything not drawn this frame cannot
        // be clicked.
        hits.clear();
        // The room can vanish, or a feature flag turn off, between snapshots; switching here moves
        // the view back to games in the same frame.
        if (MinigamesClient.room == null && tab == Tab.ROOM) switchTab(Tab.GAMES);
        if ((tab == Tab.SHOP && !shopEnabled()) || (tab == Tab.TOP && !topEnabled())) switchTab(Tab.GAMES);
        List<JsonObject> modes = modes();
        // Default selection once modes arrive.
        if (selectedType.isEmpty() && !modes.isEmpty()) selectedType = MinigamesClient.str(modes.get(0), "type");

        float mx = dx(mouseX), my = dy(mouseY);

        // Window entry: the pose moves to the centred origin and scales to uiScale. It then scales
        // around the layout centre from 0.965 to 1 while the downward offset drops from 14 units
        // to 0 as open eases in.
        float open = ease((now - openedAt) / 220F);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(originX, originY, 0);
        pose.method_22905(uiScale, uiScale, 1F);

        pose.method_46416(DW / 2F, DH / 2F + (1F - open) * 14F, 0);
        float sc = 0.965F + 0.035F * open;
        pose.method_22905(sc, sc, 1F);
        pose.method_46416(-DW / 2F, -DH / 2F, 0);

        RenderSystem.enableBlend();
        MgTex.WINDOW.nine(g, 0, 0, DW, DH, 12);

        renderHeader(g);
        renderSubBar(g, mx, my);

        // Only the tab body slides. It starts 26 design units toward tabDir and eases to 0 over
        // 180 ms, inside its own push, so the header, sub bar, footer and toasts stay still.
        float tt = ease((now - tabAt) / 180F);
        pose.method_22903();
        pose.method_46416((1F - tt) * 26 * tabDir, 0, 0);
        switch (tab) {
            case GAMES -> renderGames(g, mx, my, modes, dt, now);
            case SHOP -> renderShop(g, mx, my, dt, now);
            case TOP -> renderTop(g, mx, my, now);
            case ROOM -> renderRoom(g, mx, my, dt, now);
        }
        pose.method_22909();

        // Drawn after the slide push is popped, so the footer and toasts do not move with the tab
        // body.
        renderFooter(g, mx, my, modes, now);
        renderToasts(g, now);

        pose.method_22909();   // paired with the push after layout()
    }

    /**
     * Packs header pills from the right edge leftwards: profile first, then the coin pill when the
     * shop is enabled, then the event pill. Each is placed at the running right edge minus its own
     * width.
     */
    private void renderHeader(class_332 g) {
        JsonObject m = MinigamesClient.modes;
        JsonObject header = MinigamesClient.obj(m, "header");
        JsonObject profile = MinigamesClient.obj(m, "profile");

        MgTex.HEADER.nine(g, 0, 0, DW, HEADER_H, 12);

        String title = MinigamesClient.str(header, "title");
        spaced(g, (title.isEmpty() ? "MINIGAMES" : title).toUpperCase(Locale.ROOT),
            MARGIN, 14, 2.1F, INK, true, 2.4F);
        text(g, MinigamesClient.str(header, "subtitle"), MARGIN, 43, 0.85F, INK_SOFT, false);

        // Equal to DW - MARGIN = 1016.
        float right = MARGIN + DW - 2 * MARGIN;

        String name = MinigamesClient.str(profile, "name");
        String line = MinigamesClient.str(profile, "line");
        // Pill width fits the wider of the two lines plus face and padding, with 120 as a floor.
        // For a 50-wide name and a 40-wide line, 44 + 50 + 16 = 110, so 120 is used.
        float pw = Math.max(120, 44 + Math.max(width(name, 0.85F, true), width(line, 0.7F, false)) + 16);
        float px = right - pw;
        MgTex.PILL_PROFILE.nine(g, px, 15, pw, 36, 16);
        // The local player's UUID when field_1724 is set, otherwise null; face() then draws by
        // name alone.
        UUID me = class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_5667() : null;
        face(g, me, name, px + 5, 19, 28);
        text(g, name, px + 40, 21, 0.85F, WHITE, true);
        text(g, line, px + 40, 33, 0.7F, YELLOW, false);
        right = px - 8;

        if (shopEnabled()) {
            String coins = fmt(MinigamesClient.coins);
            float cw = Math.max(96, width(coins, 0.9F, true) + 46);
            float cx = right - cw;
            MgTex.PILL_PROFILE.nine(g, cx, 15, cw, 36, 16);
            class_1799 coin = coinItem();
            if (!coin.method_7960()) MgItems.draw(g, coin, cx + 10, 25, 16);
            text(g, coins, cx + 32, 22, 0.9F, YELLOW, true);
            text(g, currencyShort(), cx + 32, 34, 0.6F, MUTED, false);
            // The coin pill doubles as a shortcut into the shop.
            hits.add(new Hit(cx, 15, cw, 36, () -> { click(); switchTab(Tab.SHOP); }));
            right -= cw + 8;
        }

        // The event pill is display-only and adds no hit; its style depends on the header's
        // eventLive flag.
        String event = MinigamesClient.str(header, "event");
        if (!event.isEmpty()) {
            float ew = Math.max(150, width(event, 0.85F, true) + 28);
            if (MinigamesClient.bool(header, "eventLive")) {
                MgTex.BTN_GREEN.nine(g, right - ew, 16, ew, 34, 10);
                textCenter(g, event, right - ew / 2F, 29, 0.85F, DARK_GREEN, true);
            } else {
                MgTex.PILL_EVENT.nine(g, right - ew, 16, ew, 34, 16);
                textCenter(g, event, right - ew / 2F, 29, 0.85F, EVENT_TEXT, true);
            }
        }
    }

    private void renderSubBar(class_332 g, float mx, float my) {
        MgTex.SUB.draw(g, 0, SUB_Y, DW, SUB_H);

        String where = switch (tab) {
            case GAMES -> "CHOOSE A MODE";
            case SHOP -> "SHOP";
            case TOP -> "LEADERBOARD";
            case ROOM -> MinigamesClient.str(MinigamesClient.room, "title").toUpperCase(Locale.ROOT);
        };
        float x = MARGIN;
        // x advances by spaced's return value, which includes the trailing letter spacing, so each
        // breadcrumb segment starts right after the previous one.
        x += spaced(g, "MINIGAMES", x, SUB_Y + 14, 0.7F, MUTED, false, 1.6F);
        x += spaced(g, "  ›  ", x, SUB_Y + 14, 0.7F, MUTED, false, 0);
        spaced(g, where, x, SUB_Y + 14, 0.7F, WHITE, true, 1.6F);

        List<Tab> list = tabs();
        // Tab buttons are right-aligned to 1016. With four tabs each is 100 wide: 4*100 + 3*6 =
        // 418, so the row starts at 1016 - 418 = 598. With three or fewer tabs they widen to 112.
        float tw = list.size() > 3 ? 100 : 112;
        float th = 26, ty = SUB_Y + 5;
        float tx = (MARGIN + DW - 2 * MARGIN) - (list.size() * tw + (list.size() - 1) * 6);
        for (Tab t : list) {
            String label = switch (t) {
                case GAMES -> "GAMES";
                case SHOP -> "SHOP";
                case TOP -> "TOP";
                case ROOM -> "ROOM";
            };
            tabButton(g, label, tx, ty, tw, th, tab == t, mx, my, () -> switchTab(t));
            tx += tw + 6;
        }
    }

    /**
     * An active tab draws the full texture and a hovered one a 0.45-alpha copy. The dot widens
     * from 6 to 16 when active, and label, dot and their 8-unit gap are centred together.
     */
    private void tabButton(class_332 g, String label, float x, float y, float w, float h,
                           boolean active, float mx, float my, Runnable action) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        if (active) MgTex.TAB_ACTIVE.nine(g, x, y, w, h, 8);
        else if (hov) MgTex.TAB_ACTIVE.nine(g, x, y, w, h, 8, 0.45F);

        float lw = spacedWidth(label, 0.7F, true, 1.8F);
        float dotW = active ? 16 : 6;
        float cx = x + (w - (lw + dotW + 8)) / 2F;
        if (active) MgTex.TAB_DOT_ON.draw(g, cx, y + h / 2F - 2.5F, 16, 5);
        else MgTex.TAB_DOT_OFF.draw(g, cx, y + h / 2F - 3F, 6, 6);
        spaced(g, label, cx + dotW + 8, y + h / 2F - 3F, 0.7F,
            active ? GREEN : MUTED, true, 1.8F);
        // The click sound comes before the action, so a tab button sounds even when switchTab
        // ignores a click on the current tab.
        hits.add(new Hit(x, y, w, h, () -> { click(); action.run(); }));
    }

    private List<JsonObject> modes() {
        return MinigamesClient.objects(MinigamesClient.modes, "modes");
    }

    /**
     * Falls back to the first mode when selectedType names none of them; returns null only for an
     * empty list.
     */
    private JsonObject selected(List<JsonObject> modes) {
        for (JsonObject m : modes) if (MinigamesClient.str(m, "type").equals(selectedType)) return m;
        return modes.isEmpty() ? null : modes.get(0);
    }

    /**
     * Page count is the ceiling of size/4, with at least one page. page is clamped here because
     * the mode list can shrink between snapshots. With 9 modes there are 3 pages, and page 2 holds
     * one card centred at (1040 - 236) / 2 = 402.
     */
    private void renderGames(class_332 g, float mx, float my, List<JsonObject> modes, float dt, long now) {
        int pages = Math.max(1, (modes.size() + PER_PAGE - 1) / PER_PAGE);
        page = Math.max(0, Math.min(page, pages - 1));

        if (modes.isEmpty()) {
            textCenter(g, "No minigames are open right now.", DW / 2F, 234, 1.1F, LAVENDER, false);
        }

        int from = page * PER_PAGE;
        int to = Math.min(modes.size(), from + PER_PAGE);
        int count = to - from;

        float total = count * CARD_W + Math.max(0, count - 1) * CARD_GAP;
        float x0 = (DW - total) / 2F;

        for (int i = from; i < to; i++) {
            float x = x0 + (i - from) * (CARD_W + CARD_GAP);
            renderCard(g, modes.get(i), i, x, CARD_Y, mx, my, dt, now);
        }

        // Page dots are 14 units apart and centred under the cards. The current page is a wider
        // bar, and every dot gets a small hit that jumps to its page.
        if (pages > 1) {
            float dotsW = pages * 14;
            float sx = DW / 2F - dotsW / 2F;
            for (int p = 0; p < pages; p++) {
                float px = sx + p * 14;
                if (p == page) MgTex.TAB_DOT_ON.draw(g, px - 4, CARD_Y + CARD_H + 5, 14, 4);
                else MgTex.TAB_DOT_OFF.draw(g, px, CARD_Y + CARD_H + 4, 6, 6);
                int pg = p;
                hits.add(new Hit(px - 5, CARD_Y + CARD_H, 16, 14, () -> { click(); page = pg; }));
            }
        }

        // The info panel follows selected(), so with a stale selection it shows the first mode.
        JsonObject sel = selected(modes);
        if (sel != null) renderInfo(g, sel);
    }

    /**
     * Draws one mode card and registers its hits. Hover lift moves toward 1 or 0 by dt/90 of the
     * remaining gap each frame, about 18% at 16 ms. It raises the card by up to 5 units and grows
     * the icon by up to 7%.
     */
    private void renderCard(class_332 g, JsonObject m, int index, float x, float y,
                            float mx, float my, float dt, long now) {
        String type = MinigamesClient.str(m, "type");
        boolean open = MinigamesClient.bool(m, "open");
        boolean sel = type.equals(selectedType);
        boolean hov = mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H;

        float l = lift.getOrDefault(type, 0F);
        l += ((hov ? 1F : 0F) - l) * Math.min(1F, dt / 90F);
        lift.put(type, l);
        y -= 5F * ease(l);

        (sel ? MgTex.CARD_SEL : MgTex.CARD).nine(g, x, y, CARD_W, CARD_H, 10);

        // A "Searching" overlay replaces the card body while the matchmaker runs for this mode.
        if (MinigamesClient.searching && MinigamesClient.searchType.equals(type)) {
            // While this mode is queued, the overlay replaces the whole card. Its hit calls play,
            // which sees the matching search and sends IN_CANCEL.
            renderSearchOverlay(g, x, y, now);
            hits.add(new Hit(x, y, CARD_W, CARD_H, () -> { selectedType = type; play(type); }));
            return;
        }

        float cx = x + CARD_W / 2F;

        // Accent glow behind the icon.
        float pulse = 0.55F + 0.45F * (float) Math.sin(now / 420.0);
        // pulse swings between 0.1 and 1, so a selected card's glow moves between 0.585 and 0.9.
        // An unselected card glows only in proportion to its hover lift.
        float glow = sel ? (0.55F + 0.35F * pulse) : 0.35F * l;
        MgTex.CARD_GLOW.draw(g, cx - 75, y + 4, 150, 150, glow);

        String badge = MinigamesClient.str(m, "badge").toUpperCase(Locale.ROOT);
        if (!badge.isEmpty()) {
            float bw = spacedWidth(badge, 0.55F, true, 1.6F) + 16;
            MgTex.CHIP.nine(g, x + CARD_W - 12 - bw, y + 10, bw, 18, 6);
            spaced(g, badge, x + CARD_W - 12 - bw + 8, y + 16, 0.55F,
                "EVENT".equals(badge) ? YELLOW : GREEN, true, 1.6F);
        }

        // Selected cards bob 2 units up and down on a slower sine.
        float bob = sel ? (float) Math.sin(now / 300.0) * 2F : 0;
        modeIcon(g, m, cx, y + 74 + bob, 64 * (1F + 0.07F * ease(l)), open, now, true);

        String name = MinigamesClient.str(m, "name").toUpperCase(Locale.ROOT);
        List<String> lines = wrapSpaced(name, CARD_W - 28, 1.15F, 2.2F);
        // wrapSpaced keeps at most two lines; single-line names sit 8 units lower, so both cases
        // stay centred above the status line.
        float ny = y + (lines.size() > 1 ? 120 : 128);
        for (String s : lines) { spacedCenter(g, s, cx, ny, 1.15F, WHITE, true, 2.2F); ny += 15; }

        // "Lobby" needs both lobbyOpen and open. It switches the status text to the bold waiting
        // count; otherwise the plain playing count shows.
        boolean lobby = MinigamesClient.bool(m, "lobbyOpen") && open;
        String playing = lobby
                ? ((MinigamesClient.bool(m, "starting") ? "Starting! " : "Lobby open · ")
                    + MinigamesClient.num(m, "waiting") + " waiting")
                : (MinigamesClient.num(m, "playing") + " playing");
        float pwid = width(playing, 0.8F, lobby) + 10;
        // While a lobby is open the dot pulses.
        float dotA = lobby ? (0.45F + 0.55F * (0.5F + 0.5F * (float) Math.sin(now / 160.0))) : 1F;
        MgTex.DOT_ONLINE.draw(g, cx - pwid / 2 , y + 157, 6, 6, dotA);
        text(g, playing, cx - pwid / 2 + 10, y + 156, 0.8F, GREEN_TEXT, lobby);

        int minP = MinigamesClient.num(m, "minPlayers");
        int maxP = MinigamesClient.num(m, "maxPlayers");
        // A minPlayers of 0 or less shows "-" instead of a range; min 2 with max 8 gives "2-8
        // players".
        String c1 = (minP > 0 ? minP + "-" + maxP : "-") + " players";
        String c2 = MinigamesClient.num(m, "minutes") + " min";
        float w1 = width(c1, 0.72F, false) + 14, w2 = width(c2, 0.72F, false) + 14;
        float chx = cx - (w1 + w2 + 6) / 2F;
        MgTex.CHIP.nine(g, chx, y + 172, w1, 18, 6);
        textCenter(g, c1, chx + w1 / 2, y + 178, 0.72F, WHITE, false);
        MgTex.CHIP.nine(g, chx + w1 + 6, y + 172, w2, 18, 6);
        textCenter(g, c2, chx + w1 + 6 + w2 / 2, y + 178, 0.72F, WHITE, false);

        text(g, "Difficulty", x + 14, y + 204, 0.65F, MUTED, false);
        String dl = MinigamesClient.str(m, "difficultyLabel");
        text(g, dl, x + CARD_W - 14 - width(dl, 0.65F, false), y + 204, 0.65F, MUTED, false);

        int diff = MinigamesClient.num(m, "difficulty");
        // Five bars share the inner width: (236 - 28 - 16) / 5 = 38.4 each, with 4-unit gaps. The
        // last ends at 14 + 4*42.4 + 38.4 = 222, which is CARD_W - 14. The first difficulty-many
        // bars are lit.
        float bw = (CARD_W - 28 - 16) / 5F;
        for (int b = 0; b < 5; b++)
            (b < diff ? MgTex.DIFF_ON : MgTex.DIFF_OFF).draw(g, x + 14 + b * (bw + 4), y + 215, bw, 5);

        // The play strip lights when the card is selected or the strip is hovered, and it is drawn
        // at half alpha on closed modes.
        float bx = x + 12, by = y + 236, bwid = CARD_W - 24, bh = 34;
        boolean playHov = mx >= bx && mx < bx + bwid && my >= by && my < by + bh;
        (sel || playHov ? MgTex.PLAY_ON : MgTex.PLAY_OFF).nine(g, bx, by, bwid, bh, 6, open ? 1F : 0.5F);
        String label = !open ? "CLOSED" : "▶ PLAY";
        spacedCenter(g, label, bx + bwid / 2F, by + 13, 0.8F, (sel || playHov) ? DARK_GREEN : LAVENDER, true, 2F);

        // The veil is pushed forward to ITEM_OVER_Z and drawn after the content, so it dims the
        // icon and text of a closed mode as well.
        if (!open) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, 0, ITEM_OVER_Z);
            g.method_25294((int) x, (int) y, (int) (x + CARD_W), (int) (y + CARD_H), VEIL);
            g.method_51448().method_22909();
        }

        // Live event cards get a pulsing ring; open lobbies get a breathing one.
        if (MinigamesClient.bool(m, "eventLive")) liveFrame(g, x, y, CARD_W, CARD_H, now);
        else if (MinigamesClient.bool(m, "lobbyOpen") && MinigamesClient.bool(m, "open"))
            lobbyFrame(g, x, y, CARD_W, CARD_H, now);

        // The whole-card hit is added before the play-strip hit, and hits are tested newest-first,
        // so a click on the strip runs play rather than only selecting. Re-selecting the current
        // card makes no sound.
        hits.add(new Hit(x, y, CARD_W, CARD_H, () -> {
            if (!type.equals(selectedType)) click();
            selectedType = type;
        }));
        // Closed modes get no play hit, so clicking their strip only selects the card.
        if (open) hits.add(new Hit(bx, by, bwid, bh, () -> { selectedType = type; play(type); }));
    }

    /**
     * A lit ring around a live event card: soft outer bands and a bright inner border,
     * all pulsing together. Pure outline drawing, so nothing gets filled over the card.
     */
    private void liveFrame(class_332 g, float x, float y, float w, float h, long now) {
        // pulse runs from 0.1 to 1. The three outer 1-unit rings fade with distance: at full pulse
        // their alphas are 0x3C, 0x3C/2 and 0x3C/3 (60, 30, 20). The 2-unit inner border reaches
        // 0x96 + 0x69 = 0xFF. The RGB is GREEN's, with alpha supplied per ring.
        float pulse = 0.55F + 0.45F * (float) Math.sin(now / 240.0);
        int rgb = 0xF39743;

        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, ITEM_OVER_Z);

        for (int i = 3; i >= 1; i--) {
            int ga = (int) (0x3C * pulse / i);
            frame(g, x - 1 - i, y - 1 - i, w + 2 + 2 * i, h + 2 + 2 * i, 1, (ga << 24) | rgb);
        }
        frame(g, x - 1, y - 1, w + 2, h + 2, 2, (int) (0x96 + 0x69 * pulse) << 24 | rgb);
        g.method_51448().method_22909();
    }

    /**
     * A room is open and waiting. The whole border breathes, and a short bright segment
     * races around it at two points a half-loop apart.
     */
    private void lobbyFrame(class_332 g, float x, float y, float w, float h, long now) {
        // breathe runs from 0 to 1. The wash over the lower 55% goes from a zero-alpha first
        // colour to a second colour with alpha 28 to 58, and the rings and border breathe with the
        // same value.
        float breathe = 0.5F + 0.5F * (float) Math.sin(now / 380.0);
        int rgb = 0xF39743;

        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, ITEM_OVER_Z);

        g.method_25296(Math.round(x + 2), Math.round(y + h * 0.45F),
            Math.round(x + w - 2), Math.round(y + h - 2),
            rgb, (28 + (int) (30 * breathe)) << 24 | rgb);

        for (int i = 3; i >= 1; i--) {
            int ga = (int) ((25 + 35 * breathe) / i);
            frame(g, x - 1 - i, y - 1 - i, w + 2 + 2 * i, h + 2 + 2 * i, 1, (ga << 24) | rgb);
        }
        frame(g, x - 1, y - 1, w + 2, h + 2, 1, (int) (90 + 60 * breathe) << 24 | rgb);

        // Perimeter of the ring rectangle; for a 236x292 card it is 2*238 + 2*294 = 1064, so the
        // head travels about 0.41 units per ms over a 2600 ms loop. Trailing segments can give
        // negative d, and ((d % per) + per) % per folds it back into 0..per.
        float per = 2 * (w + 2) + 2 * (h + 2);
        float head = (now % 2600L) / 2600F * per;
        for (int c = 0; c < 2; c++) {
            for (int k = 0; k < 14; k++) {
                float d = head + c * per / 2F - k * 5F;
                // The alpha of the 14 trail segments falls from 235 at the head to 16 at the last
                // one.
                int a = (int) (235 * (1F - k / 14F));
                comet(g, x - 1, y - 1, w + 2, h + 2, ((d % per) + per) % per, 5, (a << 24) | lighter(rgb));
            }
        }
        g.method_51448().method_22909();
    }

    /**
     * Moves each channel halfway to 255 with integer halving: 0xF39743 becomes r 243+6, g 151+52,
     * b 67+94, i.e. 0xF9CBA1. Alpha is dropped, so callers OR it back in.
     */
    private static int lighter(int rgb) {
        int r = (rgb >> 16) & 255, gg = (rgb >> 8) & 255, b = rgb & 255;
        return ((r + (255 - r) / 2) << 16) | ((gg + (255 - gg) / 2) << 8) | (b + (255 - b) / 2);
    }

    /**
     * d is the distance clockwise from the top-left corner: the top edge runs rightward, the right
     * edge downward, the bottom edge leftward and the left edge upward. Each segment is 2 units
     * thick and len long, drawn toward +x or +y. With w = 238 and h = 294, d = 300 falls on the
     * right edge, 62 units down.
     */
    private static void comet(class_332 g, float x, float y, float w, float h,
                              float d, float len, int color) {
        float px, py;
        boolean horiz;
        if (d < w) { px = x + d; py = y; horiz = true; }
        else if (d < w + h) { px = x + w - 2; py = y + (d - w); horiz = false; }
        else if (d < 2 * w + h) { px = x + w - (d - w - h); py = y + h - 2; horiz = true; }
        else { px = x; py = y + h - (d - 2 * w - h); horiz = false; }
        int x0 = Math.round(px);
        int y0 = Math.round(py);
        if (horiz) g.method_25294(x0, y0, x0 + Math.round(len), y0 + 2, color);
        else g.method_25294(x0, y0, x0 + 2, y0 + Math.round(len), color);
    }

    /**
     * The top and bottom strips span the full width while the sides are inset by t, so each corner
     * is filled once; with translucent colours a double-covered corner would look darker.
     */
    private static void frame(class_332 g, float x, float y, float w, float h, int t, int color) {
        int x0 = Math.round(x), y0 = Math.round(y), x1 = Math.round(x + w), y1 = Math.round(y + h);
        g.method_25294(x0, y0, x1, y0 + t, color);
        g.method_25294(x0, y1 - t, x1, y1, color);
        g.method_25294(x0, y0 + t, x0 + t, y1 - t, color);
        g.method_25294(x1 - t, y0 + t, x1, y1 - t, color);
    }

    /**
     * The icon for a mode: a custom texture when there is one, otherwise its items,
     * cycling every {@link #ICON_CYCLE_MS} when there are several.
     *
     * @return true when something drew ({@code placeholder} false hides the fallback).
     */
    private boolean modeIcon(class_332 g, JsonObject m, float cx, float cy,
                             float size, boolean open, long now, boolean placeholder) {
        // A null mode (modeOf found nothing) draws nothing and reports false; callers use that to
        // skip the icon's text offset.
        if (m == null) return false;
        // A customised icon wins over the built-in item art.
        MgTex png = MgTex.custom(MinigamesClient.str(m, "icon"));
        if (png != null) {
            png.draw(g, cx - size / 2, cy - size / 2, size, size, open ? 1F : 0.45F);
            return true;
        }

        List<class_1799> items = MinigamesClient.icons(MinigamesClient.str(m, "type"));
        if (items.isEmpty()) {
            if (!placeholder) return false;
            MgTex.ICON_PLACEHOLDER.draw(g, cx - size / 2, cy - size / 2, size, size, open ? 1F : 0.45F);
            return true;
        }

        // With three items at now = 5000 ms, 5000 / 1600 = 3 and 3 % 3 = 0, so the first item
        // shows. The pop restarts at each 1600 ms boundary and grows the item from 80% to full
        // size within 180 ms; a single-item mode skips the pop.
        int i = (int) ((now / ICON_CYCLE_MS) % items.size());

        // A quick pop when the icon changes.
        float pop = items.size() > 1 ? ease(Math.min(1F, (now % ICON_CYCLE_MS) / 180F)) : 1F;
        MgItems.drawCentered(g, items.get(i), cx, cy, size * (0.8F + 0.2F * pop));
        return true;
    }

    /**
     * Unlike selected(), returns null when no mode has the type, for example a room whose mode is
     * no longer listed.
     */
    private JsonObject modeOf(String type) {
        for (JsonObject m : modes()) if (MinigamesClient.str(m, "type").equals(type)) return m;
        return null;
    }

    /** "Searching..." face that replaces a card's body while queued. */
    private void renderSearchOverlay(class_332 g, float x, float y, long now) {
        // Frames of MgTex.SEARCH advance every 260 ms and wrap around.
        int frame = (int) ((now / 260L) % MgTex.SEARCH.length);
        MgTex.SEARCH[frame].nine(g, x + 2, y + 2, CARD_W - 4, CARD_H - 4, 10);

        float cx = x + CARD_W / 2F;
        spacedCenter(g, "SEARCHING", cx, y + 104, 1.0F, WHITE, true, 2.2F);

        String t = MinigamesClient.searchText.isEmpty() ? "Looking for a room..." : MinigamesClient.searchText;
        List<String> lines = wrap(t, CARD_W - 30, 0.75F);
        float ly = y + 176;
        for (String s : lines) {
            textCenter(g, s, cx, ly, 0.75F, LAVENDER, false);
            ly += 10;
        }

        // The 0-100 search progress, drawn as a fill.
        float pw = CARD_W - 48;
        MgTex.PROGRESS_BG.draw(g, x + 24, y + 200, pw, 6);
        // The fill is clamped to 4%-100%, so even 0 shows a sliver; a searchPct of 50 fills half
        // of the 188-unit track.
        float pct = Math.max(0.04F, Math.min(1F, MinigamesClient.searchPct / 100F));
        MgTex.PROGRESS_FILL.draw(g, x + 24, y + 200, pw * pct, 6);

        textCenter(g, "Click to cancel", cx, y + CARD_H - 30, 0.62F, MUTED, false);
    }

    /**
     * Splits the 992-wide panel into three columns of about 330.7 with hairline dividers: steps,
     * rewards and stats.
     */
    private void renderInfo(class_332 g, JsonObject m) {
        float x = MARGIN, w = DW - 2 * MARGIN, y = INFO_Y;
        MgTex.INFO.nine(g, x, y, w, INFO_H, 10);

        float col = w / 3F;
        g.method_25294((int) (x + col), (int) (y + 8), (int) (x + col) + 1, (int) (y + INFO_H - 8), LINE);
        g.method_25294((int) (x + 2 * col), (int) (y + 8), (int) (x + 2 * col) + 1, (int) (y + INFO_H - 8), LINE);

        // --- Steps ---
        String name = MinigamesClient.str(m, "name").toUpperCase(Locale.ROOT);
        float cx = x + 14;
        float t = spaced(g, "HOW TO PLAY  ·  ", cx, y + 12, 0.6F, MUTED, false, 1.6F);
        spaced(g, name, cx + t, y + 12, 0.6F, WHITE, true, 1.6F);
        float sy = y + 30;
        int n = 1;
        for (String step : MinigamesClient.strings(m, "steps")) {
            // Shows at most three steps, 32 units apart, with two lines each. A step that fits on
            // one line drops 4 units to centre on its number badge.
            if (n > 3) break;
            MgTex.STEP.draw(g, cx, sy, 16, 16);
            textCenter(g, String.valueOf(n), cx + 8, sy + 4.5F, 0.75F, INK, true);
            List<String> lines = wrap(step, col - 52, 0.75F);
            float ly = sy + (lines.size() > 1 ? 0 : 4);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                text(g, lines.get(i), cx + 24, ly, 0.75F, WHITE, false);
                ly += 10;
            }
            sy += 32;
            n++;
        }

        // --- Rewards ---
        float rx = x + col + 14, rw = col - 28;
        spaced(g, MinigamesClient.str(m, "rewardsTitle").toUpperCase(Locale.ROOT), rx, y + 12, 0.6F, MUTED, false, 1.6F);
        float ry = y + 30;
        for (JsonObject r : MinigamesClient.objects(m, "rewards")) {
            // Rows stop once the next would start below y + 112. Rows start at 30 and step 22, so
            // the fifth (at 118) is cut and at most four rewards show.
            if (ry > y + INFO_H - 18) break;
            String label = MinigamesClient.str(r, "label");
            String value = MinigamesClient.str(r, "value");
            // Unknown or missing colour names fall back to YELLOW.
            int color = switch (MinigamesClient.str(r, "color")) {
                case "green" -> GREEN; case "blue" -> BLUE; case "red" -> RED; default -> YELLOW;
            };
            text(g, label, rx, ry, 0.78F, WHITE, false);
            float vw = width(value, 0.78F, true);
            text(g, value, rx + rw - vw, ry, 0.78F, color, true);
            // The reward as an item when it has one, otherwise a coloured dot.
            class_1799 ri = MgItems.byId(MinigamesClient.str(r, "item"));
            // The item or the dot sits just left of the value text.
            if (!ri.method_7960()) MgItems.draw(g, ri, rx + rw - vw - 16, ry - 3.5F, 13);
            else text(g, "●", rx + rw - vw - 9, ry, 0.6F, color, false);

            g.method_25294((int) rx, (int) (ry + 13), (int) (rx + rw), (int) (ry + 14), LINE);
            ry += 22;
        }

        // --- Stats ---
        float stx = x + 2 * col + 14, stw = col - 28;
        spaced(g, "YOUR STATS", stx, y + 12, 0.6F, MUTED, false, 1.6F);
        List<JsonObject> stats = MinigamesClient.objects(m, "stats");
        // Up to four stats in a 2x2 grid of 42-high boxes; index i goes to column i % 2 and row i
        // / 2.
        float bw = (stw - 8) / 2F, bh = 42;
        for (int i = 0; i < Math.min(4, stats.size()); i++) {
            float bx = stx + (i % 2) * (bw + 8);
            float by = y + 28 + (i / 2) * (bh + 8);
            MgTex.STAT.nine(g, bx, by, bw, bh, 8);
            text(g, MinigamesClient.str(stats.get(i), "label"), bx + 8, by + 7, 0.62F, MUTED, false);
            text(g, MinigamesClient.str(stats.get(i), "value"), bx + 8, by + 20, 1.35F, WHITE, true);
            // A stat badge texture when there is one, otherwise the stat's item.
            MgTex art = MgTex.stat(statIcon(stats.get(i)));
            if (art != null) {
                art.draw(g, bx + bw - 33, by + (bh - 26) / 2F, 26, 26);
            } else {
                class_1799 si = MgItems.byId(MinigamesClient.str(stats.get(i), "item"));
                if (!si.method_7960())
                    MgItems.draw(g, si, bx + bw - 30, by + (bh - 22) / 2F, 22);
            }
        }
    }

    /**
     * The badge that illustrates a stat.
     *
     * An explicit {@code "icon"} always overrides; otherwise a known stat item maps to
     * its badge.
     */
    private static String statIcon(JsonObject s) {
        // An "icon" key wins even when its value is empty. Otherwise the item id selects a badge
        // name, and unknown items give "", which is passed to MgTex.stat like any other name.
        if (s.has("icon")) return MinigamesClient.str(s, "icon");
        return switch (MinigamesClient.str(s, "item")) {
            case "minecraft:iron_ingot" -> "podium";
            case "minecraft:gold_ingot" -> "wins";
            case "minecraft:clock" -> "matches";
            case "minecraft:target" -> "rate";
            case "minecraft:iron_sword" -> "kills";
            case "minecraft:spyglass" -> "finds";
            case "minecraft:fishing_rod" -> "catches";
            case "minecraft:tropical_fish" -> "biggest";
            case "minecraft:nether_star" -> "best";
            default -> "";
        };
    }

    /** Queue for the named mode, or re-open/cancel when that is what the caller meant. */
    private void play(String type) {
        // click() sounds on every path. If already in a room of this type, this only re-shows
        // ROOM. If already searching this type, it sends IN_CANCEL, which the card labels as a
        // cancel. Anything else sends IN_PLAY with the type.
        click();
        if (MinigamesClient.room != null
                && MinigamesClient.str(MinigamesClient.room, "type").equals(type)) {
            switchTab(Tab.ROOM);
            return;
        }
        if (MinigamesClient.searching && MinigamesClient.searchType.equals(type)) {
            MinigamesClient.send(MinigamesPackets.IN_CANCEL, "");
            return;
        }
        // Reached for any other type, including while the player is in a room or search for a
        // different mode.
        MinigamesClient.send(MinigamesPackets.IN_PLAY, type);
    }

    private void renderRoom(class_332 g, float mx, float my, float dt, long now) {
        // Draws nothing when the snapshot is gone; render switches to games on the next frame in
        // that case.
        JsonObject r = MinigamesClient.room;
        if (r == null) return;
        float x = MARGIN;

        float tx = x;
        // The icon is optional here, since placeholder is false; text shifts right by 48 only when
        // modeIcon actually drew art.
        if (modeIcon(g, modeOf(MinigamesClient.str(r, "type")), x + 19, 135, 38, true, now, false))
            tx += 48;
        spaced(g, MinigamesClient.str(r, "title").toUpperCase(Locale.ROOT), tx, 116, 1.45F, WHITE, true, 2.6F);
        float cx = tx;
        // chip returns its width, so the three chips chain from left to right with 5-unit gaps.
        cx += chip(g, MinigamesClient.str(r, "mode").toUpperCase(Locale.ROOT), cx, 136, GREEN, true) + 5;
        cx += chip(g, MinigamesClient.str(r, "map"), cx, 136, BLUE, false) + 5;
        chip(g, MinigamesClient.num(r, "minutes") + " min", cx, 136, WHITE, false);

        // LEAVE sits at 626 and the optional OTHER ROOM button 8 units left of it, at 494; OTHER
        // ROOM is hidden while youPlaying is set.
        float lx = 626;
        float ox = lx - 8 - 124;
        if (!MinigamesClient.bool(r, "youPlaying"))
            button(g, MgTex.BTN_OUTLINE, "↻ OTHER ROOM", ox, 114, 124, 28, LAVENDER, mx, my, 0.62F,
                () -> MinigamesClient.send(MinigamesPackets.IN_OTHER, ""));
        button(g, MgTex.BTN_OUTLINE_RED, "LEAVE", lx, 114, 80, 28, RED, mx, my, 0.62F,
            () -> MinigamesClient.send(MinigamesPackets.IN_LEAVE, ""));

        float gy = CARD_Y + 52;
        for (JsonObject grp : MinigamesClient.objects(r, "groups")) {
            List<JsonObject> players = MinigamesClient.objects(grp, "players");
            // Capacity as shown is never below the player count, even if a group reports a max
            // smaller than its members.
            int max = Math.max(players.size(), MinigamesClient.num(grp, "max"));
            // The group colour is a hex string; parseColor falls back to BLUE when it is missing
            // or malformed.
            int color = parseColor(MinigamesClient.str(grp, "color"), BLUE);

            g.method_25294((int) x, (int) gy, (int) x + 6, (int) gy + 6, color);
            spaced(g, MinigamesClient.str(grp, "name").toUpperCase(Locale.ROOT) + "  " + players.size() + "/" + max,
                x + 12, gy, 0.6F, MUTED, true, 1.8F);
            gy += 14;

            // shown counts the slots drawn, occupied plus OPEN: capped at capacity, and at 20
            // unless more players exist. Capacity 8 with 3 players shows 8 slots, 5 of them OPEN.
            // Capacity 30 with 10 players shows 20 and does not scroll. Capacity 30 with 25
            // players shows 25 in 5 rows, so maxScroll is 1.
            int visible = SLOT_COLS * SLOT_ROWS;
            // The slot list scrolls when the group outgrows the visible rows.
            int shown = Math.min(max, Math.max(players.size(), Math.min(max, visible)));
            int rows = (shown + SLOT_COLS - 1) / SLOT_COLS;
            int maxScroll = Math.max(0, rows - SLOT_ROWS);
            // The wheel changes slotScroll without bounds; clamping here keeps it inside the
            // current group's rows.
            slotScroll = Math.max(0, Math.min(slotScroll, maxScroll));
            int start = slotScroll * SLOT_COLS;
            for (int i = start; i < Math.min(shown, start + visible); i++) {
                int k = i - start;
                float sx = x + (k % SLOT_COLS) * (SLOT_W + SLOT_GAP);
                float sy = gy + (k / SLOT_COLS) * (SLOT_H + SLOT_GAP);
                // Indices past the player list draw as OPEN slots.
                renderSlot(g, i < players.size() ? players.get(i) : null, sx, sy);
            }
            if (maxScroll > 0)
                textCenter(g, "Scroll for more  (" + (slotScroll + 1) + "/" + (maxScroll + 1) + ")",
                    x + 345, gy + SLOT_ROWS * (SLOT_H + SLOT_GAP) - 4, 0.6F, MUTED, false);
            // Only the first group is laid out.
            break;
        }

        renderStatus(g, r, dt);
        renderChat(g, mx, my, now);
    }

    private void renderSlot(class_332 g, JsonObject p, float x, float y) {
        if (p == null) {
            MgTex.SLOT_EMPTY.nine(g, x, y, SLOT_W, SLOT_H, 8);
            spacedCenter(g, "OPEN", x + SLOT_W / 2F, y + SLOT_H / 2F - 3, 0.6F, MUTED, false, 2.4F);
            return;
        }
        boolean you = MinigamesClient.bool(p, "you");
        (you ? MgTex.SLOT_YOU : MgTex.SLOT_PLAYER).nine(g, x, y, SLOT_W, SLOT_H, 8);

        String name = MinigamesClient.str(p, "name");
        UUID id = null;
        // A uuid that does not parse leaves id null, and face() then draws by name.
        try { id = UUID.fromString(MinigamesClient.str(p, "uuid")); } catch (Exception ignored) {}
        face(g, id, name, x + 10, y + 10, 22);

        String shownName = fit(name + (you ? " (you)" : ""), SLOT_W - 46, 0.8F, true);
        text(g, shownName, x + 38, y + 11, 0.8F, WHITE, true);
        text(g, MinigamesClient.str(p, "line"), x + 38, y + 23, 0.65F, MUTED, false);

        boolean ready = MinigamesClient.bool(p, "ready");
        boolean playing = MinigamesClient.bool(p, "playing");
        // Badge precedence: PLAYING over READY over WAITING.
        if (playing) {
            MgTex.BADGE_READY.nine(g, x + 10, y + 52, 62, 16, 4);
            spaced(g, "PLAYING", x + 15, y + 57, 0.5F, DARK_GREEN, true, 1.6F);
        } else if (ready) {
            MgTex.BADGE_READY.nine(g, x + 10, y + 52, 52, 16, 4);
            spaced(g, "READY", x + 15, y + 57, 0.5F, DARK_GREEN, true, 1.8F);
        } else {
            MgTex.BADGE_WAITING.nine(g, x + 10, y + 52, 64, 16, 4);
            spaced(g, "WAITING", x + 15, y + 57, 0.5F, LAVENDER, true, 1.8F);
        }
    }

    /**
     * Side-panel summary. The right-hand label depends on the phase, and the bar eases toward
     * ready/total, forced full during COUNTDOWN.
     */
    private void renderStatus(class_332 g, JsonObject r, float dt) {
        float x = SIDE_X, y = 112, w = SIDE_W, h = 84;
        MgTex.STATUS.nine(g, x, y, w, h, 8);

        spaced(g, "MATCH STATUS", x + 12, y + 12, 0.58F, MUTED, false, 1.8F);

        int ready = MinigamesClient.num(r, "ready");
        int total = MinigamesClient.num(r, "total");
        String phase = MinigamesClient.str(r, "phase");
        String right = switch (phase) {
            case "COUNTDOWN" -> MinigamesClient.num(r, "seconds") + "S";
            case "PLAYING" -> "IN GAME";
            case "ENDING" -> "ENDING";
            default -> ready + "/" + total + " READY";
        };
        float rw = spacedWidth(right, 0.58F, true, 1.8F);
        spaced(g, right, x + w - 12 - rw, y + 12, 0.58F, GREEN, true, 1.8F);

        // With 3 of 4 ready the target is 0.75, and at 16 ms per frame progressShown closes
        // 16/140, about 11%, of the gap each frame. A total of 0 or less gives 0 instead of
        // dividing.
        float target = total <= 0 ? 0 : (float) ready / total;
        if ("COUNTDOWN".equals(phase)) target = 1;
        progressShown += (target - progressShown) * Math.min(1F, dt / 140F);
        float pw = w - 24;
        MgTex.PROGRESS_BG.draw(g, x + 12, y + 28, pw, 7);
        // Tiny values are skipped so a nearly empty bar does not draw a stray sliver.
        if (progressShown > 0.005F)
            MgTex.PROGRESS_FILL.draw(g, x + 12, y + 28, pw * progressShown, 7);

        // At most three wrapped status lines are shown.
        List<String> lines = wrap(MinigamesClient.str(r, "status"), w - 24, 0.78F);
        float ly = y + 44;
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            text(g, lines.get(i), x + 12, ly, 0.78F, WHITE, false);
            ly += 11;
        }
    }

    private void renderChat(class_332 g, float mx, float my, long now) {
        // The chat panel fills the side column from y 206 down to 548, with the input row 38 units
        // above its bottom.
        float x = SIDE_X, y = CARD_Y + 92, w = SIDE_W, h = INFO_Y + INFO_H - y;
        MgTex.CHAT.nine(g, x, y, w, h, 10);
        spaced(g, "ROOM CHAT", x + 12, y + 12, 0.58F, MUTED, false, 1.8F);
        g.method_25294((int) x + 1, (int) (y + 28), (int) (x + w - 1), (int) (y + 29), LINE);

        float inputY = y + h - 38;
        float top = y + 34, bottom = inputY - 6;

        // Flattens chat into wrapped rows of {text, colour, marker}. System lines get a leading
        // dot and MUTED. Player lines read "name: text" in WHITE, with "n" plus the name length on
        // the first wrapped row so the name part can be recoloured; other rows carry "0".
        List<String[]> rendered = new ArrayList<>();
        for (MinigamesClient.ChatLine l : MinigamesClient.chat) {
            if (l.system()) {
                for (String s : wrap("· " + l.text(), w - 24, 0.72F))
                    rendered.add(new String[] { s, String.valueOf(MUTED), "0" });
                continue;
            }
            List<String> parts = wrap(l.name() + ": " + l.text(), w - 24, 0.72F);
            for (int i = 0; i < parts.size(); i++)
                rendered.add(new String[] { parts.get(i), String.valueOf(WHITE),
                    i == 0 ? "n" + l.name().length() : "0" });
        }
        float lineH = 11;
        // fit is how many 11-unit rows fit between top and bottom. chatScroll is clamped to the
        // rows beyond that, and the slice ending chatScroll rows before the newest is drawn
        // bottom-aligned, so a short log sits against the input box.
        int fit = (int) ((bottom - top) / lineH);
        int maxScroll = Math.max(0, rendered.size() - fit);
        chatScroll = Math.max(0, Math.min(chatScroll, maxScroll));
        int end = rendered.size() - chatScroll;
        int begin = Math.max(0, end - fit);
        float ly = bottom - (end - begin) * lineH;
        for (int i = begin; i < end; i++) {
            String[] row = rendered.get(i);
            int color = Integer.parseInt(row[1]);
            if (row[2].startsWith("n")) {
                // The +1 takes the colon along with the name. For "Al: hi" the marker is n2, so
                // "Al:" is drawn bold in BLUE and " hi" follows at the measured width. The min
                // covers a row where wrapping split the name itself.
                int nameLen = Math.min(row[0].length(), Integer.parseInt(row[2].substring(1)) + 1);
                String name = row[0].substring(0, nameLen);
                String rest = row[0].substring(nameLen);
                text(g, name, x + 12, ly, 0.72F, BLUE, true);
                text(g, rest, x + 12 + width(name, 0.72F, true), ly, 0.72F, color, false);
            } else {
                text(g, row[0], x + 12, ly, 0.72F, color, false);
            }
            ly += lineH;
        }

        float iw = w - 24 - 58;
        MgTex.CHAT_INPUT.nine(g, x + 10, inputY, iw, 28, 6);
        String shown = input.toString();
        boolean caret = inputFocused && (now / 500L) % 2 == 0;
        if (shown.isEmpty() && !inputFocused) {
            text(g, "Type and press Enter...", x + 18, inputY + 10, 0.72F, MUTED, false);
        } else {
            // Leading characters are dropped until text plus caret fits, so the end being typed
            // stays visible; the buffer itself is untouched.
            while (!shown.isEmpty() && width((shown + "_"), 0.72F, false) > iw - 16 && shown.length() > 1)
                shown = shown.substring(1);
            text(g, shown + (caret ? "_" : ""), x + 18, inputY + 10, 0.72F, WHITE, false);
        }
        // Clicking the box focuses it. The mouse handler clears focus before testing hits, so a
        // click anywhere else unfocuses it.
        hits.add(new Hit(x + 10, inputY, iw, 28, () -> inputFocused = true));

        button(g, MgTex.BTN_SEND, "SEND", x + w - 10 - 54, inputY, 54, 28, DARK_GREEN, mx, my, 0.58F,
            this::sendChat);
    }

    /**
     * Blank or whitespace-only drafts are not sent and stay in the box; a sent draft is cleared
     * right after it goes to MinigamesClient.send.
     */
    private void sendChat() {
        String s = input.toString().trim();
        if (s.isEmpty()) return;
        MinigamesClient.send(MinigamesPackets.IN_CHAT, s);
        input.setLength(0);
    }

    /**
     * Shop and leaderboard tabs have their own footers. Otherwise the room tab with a snapshot
     * gets a room footer, and everything else gets the selected mode's footer.
     */
    private void renderFooter(class_332 g, float mx, float my, List<JsonObject> modes, long now) {
        MgTex.FOOTER.nine(g, 0, FOOT_Y, DW, FOOT_H, 10);

        if (tab == Tab.SHOP) { renderShopFooter(g, mx, my, now); return; }
        if (tab == Tab.TOP) { renderTopFooter(g, mx, my); return; }

        JsonObject r = MinigamesClient.room;
        float bx = 766, by = FOOT_Y + 16;

        if (tab == Tab.ROOM && r != null) {
            float tx = footIcon(g, modeOf(MinigamesClient.str(r, "type")), true, now);
            text(g, fit(MinigamesClient.str(r, "title").toUpperCase(Locale.ROOT), 310, 1.1F, true),
                tx, FOOT_Y + 24, 1.1F, WHITE, true);
            text(g, fit(MinigamesClient.str(r, "footer"), 310, 0.82F, false),
                tx, FOOT_Y + 48, 0.82F, LAVENDER, false);

            int ready = MinigamesClient.num(r, "ready");
            int total = MinigamesClient.num(r, "total");
            // The READY counter sits left of LEAVE: lx = 766 - 136 - 70 = 560, centred at 590.
            float lx = bx - 136 - 70;
            spacedCenter(g, "READY", lx + 30, FOOT_Y + 24, 0.5F, MUTED, false, 2.0F);
            spacedCenter(g, ready + "/" + total, lx + 30, FOOT_Y + 36, 1.6F, WHITE, true, 1.5F);

            bigButton(g, MgTex.BTN_SECONDARY, "LEAVE", "", bx - 136, by, 130, 56,
                INK, INK_SOFT, mx, my, () -> MinigamesClient.send(MinigamesPackets.IN_LEAVE, ""));

            boolean can = MinigamesClient.bool(r, "canReady");
            boolean you = MinigamesClient.bool(r, "youReady");
            // When canReady is false, a disabled IN GAME or WAIT button shows with no hit. The
            // ready and not-ready buttons both send IN_READY; only their labels differ.
            if (!can) {
                String phase = MinigamesClient.str(r, "phase");
                bigButton(g, MgTex.BTN_DISABLED, "PLAYING".equals(phase) ? "IN GAME" : "WAIT",
                    "Round in progress", bx, by, 250, 56, LAVENDER, MUTED, mx, my, null);
            } else if (you) {
                // Cancelling and readying send the same message IN_READY.
                bigButton(g, MgTex.BTN_YELLOW, "READY ✔", "Click to cancel", bx, by, 250, 56,
                    INK, EVENT_TEXT, mx, my, () -> MinigamesClient.send(MinigamesPackets.IN_READY, ""));
            } else {
                bigButton(g, MgTex.BTN_GREEN, "I'M READY", "Match starts when all are ready", bx, by, 250, 56,
                    WHITE, DARK_GREEN, mx, my, () -> MinigamesClient.send(MinigamesPackets.IN_READY, ""));
            }
            return;
        }

        // Button precedence: any room at all offers BACK TO ROOM, even when a different mode is
        // selected. Then a search for this mode offers cancel, then a closed mode gets a disabled
        // CLOSED, and otherwise PLAY shows.
        JsonObject m = selected(modes);
        if (m == null) return;
        String type = MinigamesClient.str(m, "type");
        float tx = footIcon(g, m, MinigamesClient.bool(m, "open"), now);
        text(g, fit(MinigamesClient.str(m, "name").toUpperCase(Locale.ROOT), 480, 1.2F, true),
            tx, FOOT_Y + 24, 1.2F, WHITE, true);
        text(g, fit(MinigamesClient.str(m, "desc"), 480, 0.82F, false), tx, FOOT_Y + 48, 0.82F, LAVENDER, false);

        String ev = MinigamesClient.str(m, "eventText");
        if (!ev.isEmpty()) {
            boolean live = MinigamesClient.bool(m, "eventLive");
            // Live event text pulses its alpha between 0.2 and 1 of 0xFF, on the same sine period
            // as the live card ring.
            float pulse = live ? 0.6F + 0.4F * (float) Math.sin(now / 240.0) : 1F;
            String evText = (live ? "● " : "⏱ ") + ev;
            spaced(g, evText.toUpperCase(Locale.ROOT), tx, FOOT_Y + 64, 0.6F,
                live ? (((int) (0xFF * pulse)) << 24) | 0xF39743 : MUTED, true, 1.6F);
        }

        boolean open = MinigamesClient.bool(m, "open");
        boolean inRoom = r != null;
        boolean searchingThis = MinigamesClient.searching && MinigamesClient.searchType.equals(type);
        if (inRoom) {
            bigButton(g, MgTex.BTN_GREEN, "BACK TO ROOM",
                MinigamesClient.str(r, "title"), bx, by, 250, 56, WHITE, DARK_GREEN, mx, my,
                () -> switchTab(Tab.ROOM));
        } else if (searchingThis) {
            // The dot count cycles from 0 to 3 every 400 ms.
            int dots = (int) ((now / 400L) % 4L);
            bigButton(g, MgTex.BTN_YELLOW, "SEARCHING" + ".".repeat(dots),
                "Click to cancel", bx, by, 250, 56, INK, EVENT_TEXT, mx, my,
                () -> play(type));
        } else if (!open) {
            bigButton(g, MgTex.BTN_DISABLED, "CLOSED", "No rooms open", bx, by, 250, 56,
                LAVENDER, MUTED, mx, my, null);
        } else {
            bigButton(g, MgTex.BTN_GREEN, "PLAY", "Join a random room",
                bx, by, 250, 56, WHITE, DARK_GREEN, mx, my, () -> play(type));
        }
    }

    /**
     * The selected mode's artwork in the footer.
     *
     * @return the text x, shifted right only when real art was drawn.
     */
    private float footIcon(class_332 g, JsonObject m, boolean open, long now) {
        // The icon is centred at MARGIN + 20, so drawn art pushes the text to MARGIN + 52.
        return modeIcon(g, m, MARGIN + 20, FOOT_Y + 41, 40, open, now, false) ? MARGIN + 52 : MARGIN;
    }

    private void renderToasts(class_332 g, long now) {
        List<MinigamesClient.Toast> list = MinigamesClient.toasts;
        // Toasts older than 3800 ms are removed from the shared list itself, not just skipped.
        list.removeIf(t -> now - t.at() > 3800);
        float y = 110;
        class_4587 pose = g.method_51448();
        for (MinigamesClient.Toast t : list) {
            // Pop in softly, hold, fade out.
            long age = now - t.at();
            float in = ease(Math.min(1F, age / 180F));
            // Each toast fades out over its last 400 ms: at age 3600 the alpha is 1 - 200/400 =
            // 0.5. Text is skipped below 0.1 alpha.
            float out = age > 3400 ? 1F - (age - 3400) / 400F : 1F;
            float a = Math.max(0, Math.min(in, out));

            float w = Math.min(560, width(t.text(), 0.85F, false) + 36);
            float x = (DW - w) / 2F;

            pose.method_22903();
            // Pops in by sliding 10 units down over 180 ms. The depth of 300 keeps toasts in front
            // of the tab content; they stack 36 units apart from y 110.
            pose.method_46416(0, -10 * (1F - in), 300);
            MgTex.TOAST.nine(g, x, y, w, 30, 8, a);
            if (a > 0.1F) textCenter(g, t.text(), DW / 2F, y + 11, 0.85F, WHITE, false);
            pose.method_22909();
            y += 36;
        }
    }

    /**
     * Only button 0 is routed through the hit list; other buttons go to the base handler
     * untouched.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        float mx = dx(mouseX), my = dy(mouseY);

        // Focus is dropped before hits are tested, so only the input box's own hit restores it.
        boolean wasFocused = inputFocused;
        inputFocused = false;

        // Topmost first.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.in(mx, my)) { h.action().run(); return true; }
        }
        // A click that only unfocused the input is consumed instead of falling through to the base
        // handler.
        if (wasFocused) return true;
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        float mx = dx(mouseX);
        // Any positive vertical amount gives dir -1 and any negative +1, whatever the size.
        // Horizontal scroll is ignored, and a zero vertical amount is not consumed.
        int dir = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        if (dir == 0) return false;

        if (tab == Tab.GAMES) {
            List<JsonObject> modes = modes();
            int pages = Math.max(1, (modes.size() + PER_PAGE - 1) / PER_PAGE);
            // Same page arithmetic as renderGames: the ceiling of modes/4, with at least one page.
            page = Math.max(0, Math.min(pages - 1, page + dir));
        } else if (tab == Tab.SHOP) {
            // Over the category row the wheel browses categories; anywhere else it pages.
            float my = dy(mouseY);
            // The category strip band is SHOP_Y to SHOP_Y + 26. catScroll is only floored here;
            // renderShop caps it at the category count.
            if (my >= SHOP_Y && my < SHOP_Y + 26) catScroll = Math.max(0, catScroll + dir);
            else shopGo(shopPage + dir);
        } else if (tab == Tab.TOP) {
            // Left of TOP_X the wheel scrolls the board picker, which renderTop caps; over the
            // board it pages.
            if (mx < TOP_X) boardScroll = Math.max(0, boardScroll + dir);
            else boardGo(boardPage + dir);
        } else if (mx >= SIDE_X) {
            // Chat scrolling is inverted: scrolling up (dir -1) raises chatScroll and reveals
            // older rows.
            chatScroll = Math.max(0, chatScroll - dir);
        } else {
            // Left of the side column the wheel scrolls the slot grid, and renderRoom clamps it.
            slotScroll = Math.max(0, slotScroll + dir);
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the chat box has focus, every key is consumed, so typing cannot trigger tab or
        // paging shortcuts.
        if (inputFocused) {
            // Key 256 only drops focus; the draft stays.
            if (keyCode == 256) { inputFocused = false; return true; }
            if (keyCode == 257 || keyCode == 335) { sendChat(); return true; }
            // Key 259 removes the last character, if there is one.
            if (keyCode == 259) {
                if (input.length() > 0) input.setLength(input.length() - 1);
                return true;
            }
            // When class_437.method_25437 accepts the key, the text from
            // field_22787.field_1774.method_1460 goes through typeChar, so the same character
            // filter and 120-character cap apply.
            if (class_437.method_25437(keyCode) && this.field_22787 != null) {
                String clip = this.field_22787.field_1774.method_1460();
                for (char c : clip.toCharArray()) typeChar(c);
                return true;
            }
            return true;
        }

        // Key 258 cycles to the next tab in tabs() order, wrapping round. With only the games tab
        // it is consumed silently.
        if (keyCode == 258) {
            List<Tab> list = tabs();
            if (list.size() > 1) {
                int i = list.indexOf(tab);
                switchTab(list.get((i + 1) % list.size()));
                click();
            }
            return true;
        }
        // Keys 263 and 262 page backwards and forwards on the games, shop and top tabs; on the
        // room tab they are consumed and do nothing.
        if (keyCode == 263 || keyCode == 262) {
            int dir = keyCode == 263 ? -1 : 1;
            if (tab == Tab.SHOP) { shopGo(shopPage + dir); }
            else if (tab == Tab.TOP) { boardGo(boardPage + dir); }
            else if (tab == Tab.GAMES) {
                int pages = Math.max(1, (modes().size() + PER_PAGE - 1) / PER_PAGE);
                page = Math.max(0, Math.min(pages - 1, page + dir));
            }
            return true;
        }
        // Key 84 focuses the chat box only on the room tab; on other tabs it falls through to the
        // later checks.
        if (tab == Tab.ROOM && keyCode == 84) { inputFocused = true; return true; }
        // Keys 257 and 335 act on the current tab: ready on the room tab when allowed, the buy
        // action on the shop tab, nothing on top, and play for the selected mode otherwise.
        if (keyCode == 257 || keyCode == 335) {
            if (tab == Tab.ROOM) {
                JsonObject r = MinigamesClient.room;
                if (r != null && MinigamesClient.bool(r, "canReady")) {
                    click();
                    MinigamesClient.send(MinigamesPackets.IN_READY, "");
                }
            } else if (tab == Tab.SHOP) {
                Runnable a = buyAction(class_156.method_658());
                if (a != null) { click(); a.run(); }
            } else if (tab == Tab.TOP) {
                return true;
            } else if (!selectedType.isEmpty()) {
                JsonObject m = modeOf(selectedType);
                // A mode missing from the list counts as not closed. A closed mode is still passed
                // to play when that would reopen its room or cancel its search.
                boolean closed = m != null && !MinigamesClient.bool(m, "open");
                boolean resume = (MinigamesClient.room != null
                        && MinigamesClient.str(MinigamesClient.room, "type").equals(selectedType))
                    || (MinigamesClient.searching && MinigamesClient.searchType.equals(selectedType));
                if (!closed || resume) play(selectedType);
            }
            return true;
        }
        // Keys 49 to 57 pick mode indices 0 to 8 across pages, and page becomes i / 4 so the
        // chosen card is visible; key 54 selects index 5 on page 1.
        if (tab == Tab.GAMES && keyCode >= 49 && keyCode <= 57) {
            List<JsonObject> modes = modes();
            int i = keyCode - 49;
            if (i < modes.size()) {
                // Selects, never queues: queueing takes the deliberate click.
                selectedType = MinigamesClient.str(modes.get(i), "type");
                page = i / PER_PAGE;
                click();
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Characters reach the draft only while the box has focus.
        if (!inputFocused) return super.method_25400(c, modifiers);
        typeChar(c);
        return true;
    }

    /** Appends one character to the chat buffer, refusing the few that are unsendable. */
    private void typeChar(char c) {
        // Control characters and the formatting sign are dropped.
        if (c >= 32 && c != 127 && c != '§' && input.length() < 120) input.append(c);
    }

    /**
     * Spaced chips use bold lettering at 0.6 and plain chips 0.72. Either way the returned width
     * includes 16 units of padding so callers can chain chips.
     */
    private float chip(class_332 g, String s, float x, float y, int color, boolean spacedText) {
        float w = (spacedText ? spacedWidth(s, 0.6F, true, 1.6F) : width(s, 0.72F, false)) + 16;
        MgTex.CHIP.nine(g, x, y, w, 18, 6);
        if (spacedText) spaced(g, s, x + 8, y + 6.5F, 0.6F, color, true, 1.6F);
        else text(g, s, x + 8, y + 6, 0.72F, color, false);
        return w;
    }

    /**
     * Hover scales the drawing 3% about the button centre, but the hit keeps the unscaled
     * rectangle. A null action draws a button with no hit.
     */
    private void button(class_332 g, MgTex tex, String label, float x, float y, float w, float h,
                        int color, float mx, float my, float scale, Runnable action) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        if (hov) {
            pose.method_46416(x + w / 2F, y + h / 2F, 0);
            pose.method_22905(1.03F, 1.03F, 1F);
            pose.method_46416(-(x + w / 2F), -(y + h / 2F), 0);
        }
        tex.nine(g, x, y, w, h, 6);
        spacedCenter(g, label, x + w / 2F, y + h / 2F - 3, scale, color, true, 1.8F);
        pose.method_22909();
        if (action != null)
            hits.add(new Hit(x, y, w, h, () -> { click(); action.run(); }));
    }

    /**
     * A null action marks the button as disabled: no hover lift and no hit. With a sub line the
     * label sits 13 units down and the sub line at 34; without one the label is centred
     * vertically.
     */
    private void bigButton(class_332 g, MgTex tex, String label, String sub, float x, float y, float w, float h,
                           int color, int subColor, float mx, float my, Runnable action) {
        boolean hov = action != null && mx >= x && mx < x + w && my >= y && my < y + h;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        float lift = hov ? -2 : 0;
        pose.method_46416(0, lift, 0);
        tex.nine(g, x, y, w, h, 8);
        boolean hasSub = sub != null && !sub.isEmpty();
        spacedCenter(g, label, x + w / 2F, y + (hasSub ? 13 : h / 2F - 6), 1.25F, color, true, 2.6F);
        if (hasSub) textCenter(g, fit(sub, w - 20, 0.72F, false), x + w / 2F, y + 34, 0.72F, subColor, false);
        pose.method_22909();
        if (action != null)
            hits.add(new Hit(x, y, w, h, () -> { click(); action.run(); }));
    }

    // ---------------------------------------------------------------- Small pieces

    /** A player's face, drawn from the given skin when the player is not online. */
    private void face(class_332 g, UUID id, String name, String skin, String skinSig,
                      float x, float y, float size) {
        // A supplied skin is used when MgSkins.online reports the player as not online and
        // MgSkins.texture returns a texture; every other case falls back to the plain overload.
        if (skin != null && !skin.isEmpty() && !MgSkins.online(id)) {
            class_2960 tex = MgSkins.texture(id, name, skin, skinSig);
            if (tex != null) { MgSkins.draw(g, tex, x, y, size); return; }
        }
        face(g, id, name, x, y, size);
    }

    private void face(class_332 g, UUID id, String name, float x, float y, float size) {
        // With neither an id nor a name there is nothing to look up, so the generic avatar is
        // drawn. Any Throwable from MgSkins.head also falls back to the avatar.
        if (id == null && (name == null || name.isEmpty())) {
            MgTex.AVATAR.draw(g, x, y, size, size);
            return;
        }
        try {
            MgSkins.head(g, id, name, x, y, size);
        } catch (Throwable ignored) {
            MgTex.AVATAR.draw(g, x, y, size, size);
        }
    }

    // ---------------------------------------------------------------- Shop

    /** Ask the server for a shop page. */
    private void requestShop(String category, int pg) {
        // The payload is "category|page", with a null category sent as empty and the page floored
        // at 0: ("hats", 2) gives "hats|2" and ("", -1) gives "|0".
        MinigamesClient.send(MinigamesPackets.IN_SHOP,
            (category == null ? "" : category) + "|" + Math.max(0, pg));
    }

    /**
     * Clamps to the snapshot's page count and does nothing with no snapshot or the same page.
     * Otherwise it zeroes shopAt so the reply restarts the slide-in, and requests with the current
     * category.
     */
    private void shopGo(int pg) {
        JsonObject s = MinigamesClient.shop;
        int pages = Math.max(1, MinigamesClient.num(s, "pages"));
        int to = Math.max(0, Math.min(pages - 1, pg));
        if (s == null || to == shopPage) return;
        click();
        shopPage = to;
        shopAt = 0L;
        requestShop(shopCategory, to);
    }

    /** A fresh page arrived; keep the selection if it survived, otherwise select the first item. */
    void onShop() {
        JsonObject s = MinigamesClient.shop;
        String cat = MinigamesClient.str(s, "category");
        int pg = MinigamesClient.num(s, "page");
        // The card entry animation restarts when the category or page changed, or when shopAt is 0
        // (the first page ever received, or a page the player asked for). A refresh of the same
        // page leaves the cards in place.
        if (!cat.equals(shopCategory) || pg != shopPage || shopAt == 0L) shopAt = class_156.method_658();
        shopCategory = cat;
        shopPage = pg;
        // Any snapshot that arrives lifts the BUYING lock, so the button returns as soon as the
        // shop refreshes.
        buyPendingUntil = 0;
        List<JsonObject> items = MinigamesClient.objects(s, "items");
        boolean found = false;
        for (JsonObject it : items)
            if (MinigamesClient.str(it, "id").equals(shopSelected)) found = true;
        // A selection not found on the new page is replaced by the page's first item, or cleared
        // when the page is empty.
        if (!found) shopSelected = items.isEmpty() ? "" : MinigamesClient.str(items.get(0), "id");
    }

    /**
     * Resolves shopSelected against the current page only; items on other pages give null.
     */
    private JsonObject shopItem() {
        for (JsonObject it : MinigamesClient.objects(MinigamesClient.shop, "items"))
            if (MinigamesClient.str(it, "id").equals(shopSelected)) return it;
        return null;
    }

    /**
     * With no snapshot an animated loading line shows, and a disabled shop shows a notice; both
     * return before any hits are added.
     */
    private void renderShop(class_332 g, float mx, float my, float dt, long now) {
        JsonObject s = MinigamesClient.shop;
        if (s == null) {
            textCenter(g, "Loading the shop" + ".".repeat((int) ((now / 300L) % 4L)),
                DW / 2F, 300, 1F, LAVENDER, false);
            return;
        }
        if (!MinigamesClient.bool(s, "enabled")) {
            textCenter(g, "The shop is closed right now.", DW / 2F, 300, 1.1F, LAVENDER, false);
            return;
        }

        // --- Categories. "All" first, then the shop's own groups, scrolled as a strip. ---
        List<JsonObject> cats = new ArrayList<>();
        // The synthetic "All" entry has id "", which matches the empty shopCategory used for
        // unfiltered requests.
        JsonObject all = new JsonObject();
        all.addProperty("id", "");
        all.addProperty("name", "All");
        cats.add(all);
        cats.addAll(MinigamesClient.objects(s, "categories"));

        // Chips run from MARGIN up to x 642. A non-final chip must also leave 30 units for the
        // forward arrow, and the first chip that would overflow is replaced by that arrow.
        float limit = 642;
        // Clamped so that at least the last category stays visible.
        catScroll = Math.max(0, Math.min(catScroll, cats.size() - 1));
        float x = MARGIN;
        if (catScroll > 0)
            x += arrowChip(g, "‹", x, mx, my, () -> catScroll = Math.max(0, catScroll - 1)) + 6;
        for (int i = catScroll; i < cats.size(); i++) {
            JsonObject c = cats.get(i);
            String label = MinigamesClient.str(c, "name").toUpperCase(Locale.ROOT);
            class_1799 cic = MinigamesClient.stack(MinigamesClient.obj(c, "icon"));
            float w = chipWidth(label, cic);
            boolean last = i == cats.size() - 1;
            if (x + w > limit - (last ? 0 : 30)) {
                arrowChip(g, "›", x, mx, my, () -> catScroll++);
                break;
            }
            x += categoryChip(g, label, MinigamesClient.str(c, "id"), cic, x, mx, my) + 6;
        }
        String count = MinigamesClient.num(s, "total") + " items";
        // The item count is right-aligned to 706, the grid's right edge.
        text(g, count, 706 - width(count, 0.7F, false), SHOP_Y + 8, 0.7F, MUTED, false);

        // --- Grid ---
        List<JsonObject> items = MinigamesClient.objects(s, "items");
        if (items.isEmpty())
            textCenter(g, "Nothing here yet.", 365, 300, 1F, LAVENDER, false);

        float cw = (SHOP_GRID_W - (SHOP_COLS - 1) * SHOP_GAP) / SHOP_COLS;
        class_4587 pose = g.method_51448();
        // At most two rows of four cards are drawn per page; further items in the snapshot are not
        // shown.
        for (int i = 0; i < items.size() && i < 2 * SHOP_COLS; i++) {
            int col = i % (int) SHOP_COLS, row = i / (int) SHOP_COLS;
            float cx = MARGIN + col * (cw + SHOP_GAP);
            float cy = SHOP_GRID_Y + row * (SHOP_CARD_H + 10);

            // Cards drift up into place one after another when the page lands.
            float in = ease(Math.min(1F, Math.max(0F, (now - shopAt - i * 35) / 220F)));
            // Each card starts 35 ms after the one before it and takes 220 ms to rise 10 units
            // into place; card 3 starts 105 ms after shopAt.
            pose.method_22903();
            pose.method_46416(0, (1F - in) * 10, 0);
            renderShopCard(g, items.get(i), cx, cy, cw, SHOP_CARD_H, mx, my, dt, now);
            pose.method_22909();
        }

        // 365 is the grid centre: MARGIN + 682 / 2.
        pager(g, 365, PAGER_Y, shopPage,
            Math.max(1, MinigamesClient.num(s, "pages")), mx, my, this::shopGo);

        renderShopPreview(g, shopItem(), now);
    }

    private float chipWidth(String label, class_1799 icon) {
        // Width is the spaced label plus 24 units of padding, plus 16 when an icon is shown.
        return spacedWidth(label, 0.62F, true, 1.6F) + 24 + (icon.method_7960() ? 0 : 16);
    }

    private float arrowChip(class_332 g, String label, float x, float mx, float my, Runnable action) {
        float w = 24, h = 24, y = SHOP_Y + 0;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        MgTex.CHIP.nine(g, x, y, w, h, 6, hov ? 1F : 0.75F);
        textCenter(g, label, x + w / 2F, y + 8, 0.9F, hov ? WHITE : LAVENDER, true);
        hits.add(new Hit(x, y, w, h, () -> { click(); action.run(); }));
        return w;
    }

    private float categoryChip(class_332 g, String label, String id, class_1799 icon, float x,
                               float mx, float my) {
        float w = chipWidth(label, icon);
        float h = 24, y = SHOP_Y + 0;
        // The active chip is the one matching shopCategory, which onShop sets from each reply.
        boolean active = id.equals(shopCategory);
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        if (active) MgTex.TAB_ACTIVE.nine(g, x, y, w, h, 8);
        else MgTex.CHIP.nine(g, x, y, w, h, 6, hov ? 1F : 0.75F);

        float lx = x + 12;
        if (!icon.method_7960()) {
            MgItems.draw(g, icon, x + 9, y + 6, 12);
            lx += 16;
        }
        spaced(g, label, lx, y + 9, 0.62F, active ? GREEN : (hov ? WHITE : LAVENDER), true, 1.6F);
        hits.add(new Hit(x, y, w, h, () -> {
            // Clicking the active category does nothing. Any other category resets to page 0 and
            // zeroes shopAt so the reply animates in.
            if (id.equals(shopCategory)) return;
            click();
            shopCategory = id;
            shopPage = 0;
            shopAt = 0L;
            requestShop(id, 0);
        }));
        return w;
    }

    private void renderShopCard(class_332 g, JsonObject it, float x, float y, float w, float h,
                                float mx, float my, float dt, long now) {
        String id = MinigamesClient.str(it, "id");
        boolean sel = id.equals(shopSelected);
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;

        // Shop lift uses a "shop:" prefix, so item ids cannot collide with mode types in the
        // shared map.
        String key = "shop:" + id;
        float l = lift.getOrDefault(key, 0F);
        l += ((hov ? 1F : 0F) - l) * Math.min(1F, dt / 90F);
        lift.put(key, l);
        y -= 4F * ease(l);

        float cx = x + w / 2F;
        boolean soldOut = MinigamesClient.bool(it, "soldOut");
        boolean locked = MinigamesClient.bool(it, "locked");
        long price = MinigamesClient.lng(it, "price");
        // Compares the global coin count with this price; here it only tints the price red.
        boolean afford = MinigamesClient.coins >= price;

        (sel ? MgTex.CARD_SEL : MgTex.CARD).nine(g, x, y, w, h, 10);

        float pulse = 0.55F + 0.45F * (float) Math.sin(now / 420.0);
        MgTex.CARD_GLOW.draw(g, cx - 55, y - 2, 110, 110, sel ? (0.5F + 0.35F * pulse) : 0.3F * l);

        badge(g, MinigamesClient.str(it, "badge"), x + w - 10, y + 9);

        float bob = sel ? (float) Math.sin(now / 300.0) * 2F : 0;
        class_1799 icon = MinigamesClient.stack(MinigamesClient.obj(it, "icon"));
        float size = 44 * (1F + 0.08F * ease(l));
        if (!icon.method_7960()) MgItems.drawCentered(g, icon, cx, y + 52 + bob, size);
        else MgTex.ICON_PLACEHOLDER.draw(g, cx - 22, y + 30 + bob, 44, 44);

        List<String> lines = wrapSpaced(MinigamesClient.str(it, "name").toUpperCase(Locale.ROOT),
            w - 18, 0.8F, 1.3F);
        float ny = y + (lines.size() > 1 ? 90 : 96);
        for (String line : lines) { spacedCenter(g, line, cx, ny, 0.8F, WHITE, true, 1.3F); ny += 11; }

        String cat = MinigamesClient.str(it, "categoryName");
        if (!cat.isEmpty())
            textCenter(g, fit(cat, w - 20, 0.62F, false), cx, y + 116, 0.62F, MUTED, false);

        priceTag(g, cx, y + h - 34, price, MinigamesClient.lng(it, "oldPrice"), afford, 0.85F);

        int limit = MinigamesClient.num(it, "limit");
        if (limit > 0)
            text(g, MinigamesClient.num(it, "bought") + "/" + limit, x + 10, y + 11, 0.6F, MUTED, false);

        // Sold out takes precedence over locked for the tag; either one is veiled at ITEM_OVER_Z.
        if (soldOut || locked) {
            class_4587 pose = g.method_51448();
            pose.method_22903();
            pose.method_46416(0, 0, ITEM_OVER_Z);
            g.method_25294((int) x, (int) y, (int) (x + w), (int) (y + h), VEIL);
            String tag = soldOut ? "SOLD OUT" : "LOCKED";
            float tw = spacedWidth(tag, 0.7F, true, 1.8F) + 20;
            MgTex.CHIP.nine(g, cx - tw / 2F, y + 62, tw, 22, 6);
            spacedCenter(g, tag, cx, y + 69, 0.7F,
                soldOut ? YELLOW : RED, true, 1.8F);
            pose.method_22909();
        }

        hits.add(new Hit(x, y, w, h, () -> {
            // Changing the selection also disarms any pending confirmation, so a confirm armed on
            // one item cannot buy another. Clicking the selected card does nothing.
            if (!id.equals(shopSelected)) { click(); shopSelected = id; confirmId = ""; }
        }));
    }

    /** A coin and the price, old price struck through when the item is on sale. */
    private void priceTag(class_332 g, float cx, float y, long price, long oldPrice, boolean afford, float scale) {
        String p = fmt(price);
        // The old price shows only when it is higher than the current price.
        String old = oldPrice > price ? fmt(oldPrice) : "";
        // Coin size scales with the tag: 13 at scale 0.85, about 15.3 at scale 1.
        float coinSize = 13 * scale / 0.85F;
        float pw = width(p, scale, true);
        float ow = old.isEmpty() ? 0 : width(old, scale * 0.8F, false) + 8;
        float total = coinSize + 4 + pw + ow;
        float x = cx - total / 2F;

        class_1799 coin = coinItem();
        if (!coin.method_7960()) MgItems.draw(g, coin, x, y - coinSize * 0.2F, coinSize);
        else text(g, "●", x, y, scale, YELLOW, false);

        text(g, p, x + coinSize + 4, y, scale, afford ? YELLOW : RED, true);
        if (!old.isEmpty()) {
            float ox = x + coinSize + 4 + pw + 8;
            text(g, old, ox, y + 1, scale * 0.8F, MUTED, false);
            // The strike line crosses the old price near its middle and spans its width, minus the
            // 8-unit gap included in ow.
            float lineY = y + 1 + 3.5F * scale;
            g.method_25294((int) ox, (int) lineY, (int) (ox + ow - 8), (int) lineY + 1, MUTED);
        }
    }

    private void badge(class_332 g, String raw, float rightX, float y) {
        // Colour is keyed on the uppercased word: SALE or HOT red, NEW green, LIMITED blue,
        // anything else yellow. The chip is right-aligned to rightX.
        String b = raw == null ? "" : raw.toUpperCase(Locale.ROOT);
        if (b.isEmpty()) return;
        int color = switch (b) {
            case "SALE", "HOT" -> RED;
            case "NEW" -> GREEN;
            case "LIMITED" -> BLUE;
            default -> YELLOW;
        };
        float bw = spacedWidth(b, 0.55F, true, 1.6F) + 16;
        MgTex.CHIP.nine(g, rightX - bw, y, bw, 18, 6);
        spaced(g, b, rightX - bw + 8, y + 6, 0.55F, color, true, 1.6F);
    }

    private void renderShopPreview(class_332 g, JsonObject it, long now) {
        // The preview fills the side column from 112 to 548, so h is 436.
        float x = SIDE_X, y = SHOP_Y, w = SIDE_W, h = INFO_Y + INFO_H - SHOP_Y;
        MgTex.INFO.nine(g, x, y, w, h, 10);

        // The internal id shows only when the shop marks the viewer as an admin.
        float pw0 = spaced(g, "PREVIEW", x + 14, y + 12, 0.6F, MUTED, false, 1.8F);
        if (it != null && MinigamesClient.bool(MinigamesClient.shop, "admin")) {
            text(g, "id: " + fit(MinigamesClient.str(it, "id"), 120, 0.6F, false),
                x + 14 + pw0 + 8, y + 12, 0.6F, YELLOW, false);
        }
        if (it == null) {
            textCenter(g, "Pick an item", x + w / 2F, y + h / 2F - 4, 0.9F, LAVENDER, false);
            return;
        }

        float cx = x + w / 2F;
        String cat = MinigamesClient.str(it, "categoryName").toUpperCase(Locale.ROOT);
        if (!cat.isEmpty()) {
            float cw = spacedWidth(cat, 0.55F, true, 1.6F);
            spaced(g, cat, x + w - 14 - cw, y + 12, 0.55F, GREEN, true, 1.6F);
        }

        float pulse = 0.55F + 0.45F * (float) Math.sin(now / 420.0);
        MgTex.CARD_GLOW.draw(g, cx - 80, y + 14, 160, 160, 0.45F + 0.35F * pulse);

        class_1799 icon = MinigamesClient.stack(MinigamesClient.obj(it, "icon"));
        float bob = (float) Math.sin(now / 320.0) * 3F;
        float breathe = 1F + 0.03F * (float) Math.sin(now / 600.0);
        if (!icon.method_7960()) MgItems.drawCentered(g, icon, cx, y + 94 + bob, 76 * breathe);
        else MgTex.ICON_PLACEHOLDER.draw(g, cx - 32, y + 62 + bob, 64, 64);

        badge(g, MinigamesClient.str(it, "badge"), x + w - 14, y + 30);

        float ty = y + 150;
        for (String line : wrapSpaced(MinigamesClient.str(it, "name").toUpperCase(Locale.ROOT), w - 28, 1.05F, 1.8F)) {
            spacedCenter(g, line, cx, ty, 1.05F, WHITE, true, 1.8F);
            ty += 14;
        }

        long price = MinigamesClient.lng(it, "price");
        priceTag(g, cx, ty + 4, price, MinigamesClient.lng(it, "oldPrice"), MinigamesClient.coins >= price, 1F);
        ty += 22;

        g.method_25294((int) (x + 12), (int) ty, (int) (x + w - 12), (int) ty + 1, LINE);
        ty += 8;
        // n counts lines across all description entries, so at most five lines show in total.
        int n = 0;
        for (String d : MinigamesClient.strings(it, "desc")) {
            for (String line : wrap(d, w - 28, 0.74F)) {
                if (n >= 5) break;
                text(g, line, x + 14, ty, 0.74F, LAVENDER, false);
                ty += 10.5F;
                n++;
            }
        }

        List<JsonObject> prev = MinigamesClient.objects(it, "preview");
        float bottom = y + h - 24;
        // INCLUDES is drawn only when at least 30 units remain above bottom, and rows stop once a
        // 22-high row would cross it.
        if (!prev.isEmpty() && ty < bottom - 30) {
            ty += 8;
            spaced(g, "INCLUDES", x + 14, ty, 0.58F, MUTED, false, 1.8F);
            ty += 13;
            for (JsonObject p : prev) {
                if (ty + 22 > bottom) break;
                MgTex.STAT.nine(g, x + 10, ty, w - 20, 22, 6);
                class_1799 pi = MinigamesClient.stack(MinigamesClient.obj(p, "icon"));
                if (!pi.method_7960()) MgItems.draw(g, pi, x + 15, ty + 3, 16);
                int count = MinigamesClient.num(p, "count");
                // A count of one or less shows no multiplier.
                String cnt = count > 1 ? "x" + count : "";
                float cntW = cnt.isEmpty() ? 0 : width(cnt, 0.75F, true) + 8;
                text(g, fit(MinigamesClient.str(p, "label"), w - 60 - cntW, 0.75F, false),
                    x + 37, ty + 7.5F, 0.75F, WHITE, false);
                if (!cnt.isEmpty())
                    text(g, cnt, x + w - 18 - cntW + 8, ty + 7.5F, 0.75F, YELLOW, true);
                ty += 25;
            }
        }

        // The footer line tells whether and how often the item can be bought.
        String foot;
        int foot_c = MUTED;
        // Footer text: the no-access line in red when locked, else the limit with the bought
        // count, else no limit.
        int limit = MinigamesClient.num(it, "limit");
        if (MinigamesClient.bool(it, "locked")) {
            foot = "You don't have access to this item";
            foot_c = RED;
        } else if (limit > 0) {
            foot = "Limit " + limit + " per player · you bought " + MinigamesClient.num(it, "bought");
        } else {
            foot = "No purchase limit";
        }
        textCenter(g, fit(foot, w - 24, 0.65F, false), cx, y + h - 16, 0.65F, foot_c, false);
    }

    /**
     * The action the buy button would take right now, or null when clicking does nothing.
     *
     * <p>The first click arms a confirmation; a second one within {@link #CONFIRM_MS}
     * sends the purchase.
     */
    private Runnable buyAction(long now) {
        // Returns null when no item is selected, the item is sold out or locked, a purchase is
        // pending, or the coins fall short of the price. The returned actions read the clock when
        // they run, so deadlines count from the click.
        JsonObject it = shopItem();
        if (it == null || MinigamesClient.bool(it, "soldOut") || MinigamesClient.bool(it, "locked"))
            return null;
        if (now < buyPendingUntil) return null;
        if (MinigamesClient.coins < MinigamesClient.lng(it, "price")) return null;

        String id = MinigamesClient.str(it, "id");
        // Within the window, the action for the armed item sends IN_BUY, disarms and locks buying
        // for 2500 ms; otherwise the action arms the confirmation for this item.
        if (id.equals(confirmId) && now < confirmUntil)
            return () -> { MinigamesClient.send(MinigamesPackets.IN_BUY, id); confirmId = ""; buyPendingUntil = class_156.method_658() + 2500L; };
        return () -> { confirmId = id; confirmUntil = class_156.method_658() + CONFIRM_MS; };
    }

    private void renderShopFooter(class_332 g, float mx, float my, long now) {
        // The left side shows the coin balance and an optional hint; the right side shows the
        // price and the buy button.
        JsonObject s = MinigamesClient.shop;
        float bx = 766, by = FOOT_Y + 16;

        class_1799 coin = coinItem();
        float tx = MARGIN + 50;
        if (!coin.method_7960()) MgItems.drawCentered(g, coin, MARGIN + 20, FOOT_Y + 41, 34);
        spaced(g, "YOUR " + currencyName().toUpperCase(Locale.ROOT), tx, FOOT_Y + 22, 0.55F, MUTED, false, 1.8F);
        text(g, fmt(MinigamesClient.coins), tx, FOOT_Y + 34, 1.7F, YELLOW, true);
        String hint = MinigamesClient.str(s, "hint");
        if (!hint.isEmpty()) text(g, fit(hint, 330, 0.72F, false), tx, FOOT_Y + 64, 0.72F, LAVENDER, false);

        JsonObject it = shopItem();
        if (it != null) {
            float lx = bx - 150;
            spacedCenter(g, "PRICE", lx + 60, FOOT_Y + 24, 0.5F, MUTED, false, 2.0F);
            long price = MinigamesClient.lng(it, "price");
            textCenter(g, fmt(price), lx + 60, FOOT_Y + 36, 1.6F,
                MinigamesClient.coins >= price ? WHITE : RED, true);
        }
        // The branches test no item, sold out, locked and pending before action == null, so
        // reaching NOT ENOUGH means the price exceeds the coins. A price of 1,500 with 1,200 coins
        // shows "You need 300 more".
        Runnable action = buyAction(now);
        if (it == null) bigButton(g, MgTex.BTN_DISABLED, "BUY", "Pick an item", bx, by, 250, 56, LAVENDER, MUTED, mx, my, null);
        else if (MinigamesClient.bool(it, "soldOut")) bigButton(g, MgTex.BTN_DISABLED, "SOLD OUT", "You reached the limit", bx, by, 250, 56, LAVENDER, MUTED, mx, my, null);
        else if (MinigamesClient.bool(it, "locked")) bigButton(g, MgTex.BTN_DISABLED, "LOCKED", "You don't have access", bx, by, 250, 56, LAVENDER, MUTED, mx, my, null);
        else if (now < buyPendingUntil)
            bigButton(g, MgTex.BTN_DISABLED, "BUYING" + ".".repeat((int) ((now / 300L) % 4L)), "", bx, by, 250, 56, LAVENDER, MUTED, mx, my, null);
        else if (action == null) {
            long missing = MinigamesClient.lng(it, "price") - MinigamesClient.coins;
            bigButton(g, MgTex.BTN_DISABLED, "NOT ENOUGH", "You need " + fmt(missing) + " more", bx, by, 250, 56, LAVENDER, MUTED, mx, my, null);
        } else if (MinigamesClient.str(it, "id").equals(confirmId) && now < confirmUntil)
            bigButton(g, MgTex.BTN_YELLOW, "CONFIRM", "Click again to buy", bx, by, 250, 56, INK, EVENT_TEXT, mx, my, action);
        else bigButton(g, MgTex.BTN_GREEN, "BUY", "for " + fmt(MinigamesClient.lng(it, "price")) + " " + currencyShort(),
            bx, by, 250, 56, WHITE, DARK_GREEN, mx, my, action);
    }

    // ---------------------------------------------------------------- Leaderboard

    private void requestBoard(String id, int pg) {
        // The payload is "id|page", with a null id sent as empty and the page passed as given.
        MinigamesClient.send(MinigamesPackets.IN_BOARD,
            (id == null ? "" : id) + "|" + pg);
    }

    private void boardGo(int pg) {
        JsonObject b = MinigamesClient.board;
        // Same shape as shopGo: clamp to the board's page count, ignore the same page or a missing
        // snapshot, zero boardAt and request.
        int pages = Math.max(1, MinigamesClient.num(b, "pages"));
        int to = Math.max(0, Math.min(pages - 1, pg));
        if (b == null || to == boardPage) return;
        click();
        boardPage = to;
        boardAt = 0L;
        requestBoard(boardId, to);
    }

    /** A fresh board arrived; restart the row animation when the board or page changed. */
    void onBoard() {
        JsonObject b = MinigamesClient.board;
        String id = MinigamesClient.str(MinigamesClient.obj(b, "board"), "id");
        int pg = MinigamesClient.num(b, "page");
        // Same restart rule as onShop: a new board or page, or boardAt at 0 (the first board
        // received, or one the player asked for), replays the row slide-in.
        if (!id.equals(boardId) || pg != boardPage || boardAt == 0L) boardAt = class_156.method_658();
        // Adopting the reported id and page keeps later paging relative to what is shown; after
        // the constructor's "" request, that is the board the reply names.
        boardId = id;
        boardPage = pg;
    }

    private void renderTop(class_332 g, float mx, float my, long now) {
        JsonObject b = MinigamesClient.board;
        if (b == null) {
            textCenter(g, "Loading the leaderboard" + ".".repeat((int) ((now / 300L) % 4L)),
                DW / 2F, 300, 1F, LAVENDER, false);
            return;
        }
        if (!MinigamesClient.bool(b, "enabled")) {
            textCenter(g, "The leaderboard is closed right now.", DW / 2F, 300, 1.1F, LAVENDER, false);
            return;
        }

        // --- Board picker ---
        List<JsonObject> boards = MinigamesClient.objects(b, "boards");
        float ly = 112;
        float rowH = 34, gap = 5;
        // fit counts how many 34-high rows with 5-unit gaps fit in 434 units: (434 + 5) / 39 = 11.
        int fit = (int) ((INFO_Y + INFO_H - (CARD_Y + 0) + gap) / (rowH + gap));
        // With more than 11 boards, boardScroll is clamped so the picker's last view is full.
        boardScroll = Math.max(0, Math.min(boardScroll, Math.max(0, boards.size() - fit)));
        for (int i = boardScroll; i < Math.min(boards.size(), boardScroll + fit); i++) {
            JsonObject bo = boards.get(i);
            String id = MinigamesClient.str(bo, "id");
            boolean sel = id.equals(boardId);
            boolean hov = mx >= MARGIN && mx < MARGIN + TOP_LIST_W && my >= ly && my < ly + rowH;
            if (sel) MgTex.SLOT_YOU.nine(g, MARGIN, ly, TOP_LIST_W, rowH, 8);
            else MgTex.STAT.nine(g, MARGIN, ly, TOP_LIST_W, rowH, 8, hov ? 1F : 0.8F);

            class_1799 ic = MinigamesClient.stack(MinigamesClient.obj(bo, "icon"));
            if (!ic.method_7960()) MgItems.draw(g, ic, MARGIN + 9, ly + 8, 18);
            text(g, fit(MinigamesClient.str(bo, "name"), TOP_LIST_W - 46, 0.78F, true),
                MARGIN + 34, ly + 13, 0.78F, sel ? WHITE : LAVENDER, true);
            // Picking a new board starts at page 0 and replays the row animation; clicking the
            // current board does nothing.
            hits.add(new Hit(MARGIN, ly, TOP_LIST_W, rowH, () -> {
                if (id.equals(boardId)) return;
                click();
                boardId = id;
                boardPage = 0;
                boardAt = 0L;
                requestBoard(id, 0);
            }));
            ly += rowH + gap;
        }
        if (boards.size() > fit)
            textCenter(g, "Scroll for more", 124, 540, 0.58F, MUTED, false);

        // --- The board ---
        JsonObject bd = MinigamesClient.obj(b, "board");
        float tx = TOP_X, tw = 780;
        // An empty board object means there is nothing to show on the right.
        if (bd.size() == 0) {
            textCenter(g, "No leaderboards yet.", tx + tw / 2F, 300, 1F, LAVENDER, false);
            return;
        }
        class_1799 bic = MinigamesClient.stack(MinigamesClient.obj(bd, "icon"));
        float hx = tx;
        if (!bic.method_7960()) { MgItems.drawCentered(g, bic, tx + 14, CARD_Y + 12, 28); hx += 36; }
        spaced(g, MinigamesClient.str(bd, "name").toUpperCase(Locale.ROOT), hx, CARD_Y + 0, 1.25F, WHITE, true, 2.2F);
        text(g, fit(MinigamesClient.str(bd, "desc"), tw - 200, 0.72F, false), hx, CARD_Y + 18, 0.72F, LAVENDER, false);

        String total = MinigamesClient.num(b, "total") + " players";
        text(g, total, tx + tw - width(total, 0.7F, false), CARD_Y + 6, 0.7F, MUTED, false);

        // Column headers, sitting over the same columns the rows use below.
        String label = MinigamesClient.str(bd, "label").toUpperCase(Locale.ROOT);
        float headY = CARD_Y + 38;
        spaced(g, "RANK", tx + 12, headY, 0.55F, MUTED, false, 1.8F);
        spaced(g, "PLAYER", tx + 70, headY, 0.55F, MUTED, false, 1.8F);
        if (!label.isEmpty())
            spaced(g, label, tx + tw - 14 - spacedWidth(label, 0.55F, false, 1.8F), headY, 0.55F, MUTED, false, 1.8F);

        List<JsonObject> rows = MinigamesClient.objects(b, "rows");
        if (rows.isEmpty())
            textCenter(g, "Nobody on this board yet. Be the first!",
                tx + tw / 2F, CARD_Y + 206, 0.95F, LAVENDER, false);

        class_4587 pose = g.method_51448();
        // At most ten rows are drawn; each starts 30 ms after the one before it and slides 16
        // units in from the right over 200 ms.
        for (int i = 0; i < rows.size() && i < 10; i++) {
            JsonObject r = rows.get(i);
            float ry = TOP_ROWS_Y + i * (TOP_ROW_H + TOP_ROW_GAP);
            float in = ease(Math.min(1F, Math.max(0F, (now - boardAt - i * 30) / 200F)));
            pose.method_22903();
            pose.method_46416((1F - in) * 16, 0, 0);
            renderTopRow(g, r, tx, ry, tw, TOP_ROW_H, MinigamesClient.str(bd, "label"));
            pose.method_22909();
        }

        pager(g, tx + tw / 2F, PAGER_Y, boardPage,
            Math.max(1, MinigamesClient.num(b, "pages")), mx, my, this::boardGo);
    }

    private void renderTopRow(class_332 g, JsonObject r, float x, float y, float w, float h, String label) {
        boolean you = MinigamesClient.bool(r, "you");
        int rank = MinigamesClient.num(r, "rank");
        (you ? MgTex.SLOT_YOU : MgTex.STAT).nine(g, x, y, w, h, 8);

        // The top three get a medal-coloured stripe and rank.
        int medal = rank == 1 ? GOLD : rank == 2 ? SILVER : rank == 3 ? BRONZE : 0;
        // Rank 4 and below get no stripe and draw their rank smaller, in MUTED.
        if (medal != 0) g.method_25294((int) x + 3, (int) y + 5, (int) x + 6, (int) (y + h - 5), medal);

        String rk = "#" + rank;
        text(g, rk, x + 14, y + h / 2F - (medal != 0 ? 4.5F : 3.5F),
            medal != 0 ? 1.05F : 0.85F, medal != 0 ? medal : MUTED, true);

        String name = MinigamesClient.str(r, "name");
        UUID id = null;
        try { id = UUID.fromString(MinigamesClient.str(r, "uuid")); } catch (Exception ignored) {}
        face(g, id, name, MinigamesClient.str(r, "skin"), MinigamesClient.str(r, "skinSig"),
            x + 68, y + (h - 20) / 2F, 20);

        text(g, fit(name + (you ? "  (you)" : ""), w - 260, 0.85F, true),
            x + 96, y + h / 2F - 3.5F, 0.85F, you ? YELLOW : WHITE, true);

        // The value hugs the right edge next to its caption.
        String value = MinigamesClient.str(r, "value");
        // The caption takes its width plus 6, and the value is right-aligned against it: with a
        // 30-wide caption, the value ends 14 + 36 units from the right edge.
        float lw = label.isEmpty() ? 0 : width(label, 0.65F, false) + 6;
        float vw = width(value, 0.95F, true);
        text(g, value, x + w - 14 - lw - vw, y + h / 2F - 4, 0.95F,
            medal != 0 ? medal : GREEN_TEXT, true);
        if (!label.isEmpty())
            text(g, label, x + w - 14 - lw + 6, y + h / 2F - 2.5F, 0.65F, MUTED, false);
    }

    private void renderTopFooter(class_332 g, float mx, float my) {
        JsonObject b = MinigamesClient.board;
        JsonObject bd = MinigamesClient.obj(b, "board");
        float bx = 766, by = FOOT_Y + 16;

        class_1799 bic = MinigamesClient.stack(MinigamesClient.obj(bd, "icon"));
        float tx = MARGIN;
        if (!bic.method_7960()) {
            MgItems.drawCentered(g, bic, MARGIN + 20, FOOT_Y + 41, 34);
            tx = MARGIN + 50;
        }

        JsonObject you = MinigamesClient.obj(b, "you");
        // No "you" entry means the player has no row on this board, and the footer invites them to
        // play.
        if (you.size() == 0) {
            spaced(g, "YOUR RANK", tx, FOOT_Y + 22, 0.55F, MUTED, false, 1.8F);
            text(g, "—", tx, FOOT_Y + 34, 1.7F, WHITE, true);
            text(g, "Play " + fit(MinigamesClient.str(bd, "name"), 260, 0.72F, false) +
                    " to get on this board.", tx, FOOT_Y + 64, 0.72F, LAVENDER, false);
            bigButton(g, MgTex.BTN_GREEN, "PLAY", "Pick a minigame",
                bx, by, 250, 56, WHITE, DARK_GREEN, mx, my, () -> switchTab(Tab.GAMES));
            return;
        }

        int rank = MinigamesClient.num(you, "rank");
        spaced(g, "YOUR RANK", tx, FOOT_Y + 22, 0.55F, MUTED, false, 1.8F);
        String rk = "#" + rank;
        int medal = rank == 1 ? GOLD : rank == 2 ? SILVER : rank == 3 ? BRONZE : WHITE;
        text(g, rk, tx, FOOT_Y + 34, 1.7F, medal, true);
        String label = MinigamesClient.str(bd, "label");
        text(g, MinigamesClient.str(you, "value") + (label.isEmpty() ? "" : " " + label),
            tx + width(rk, 1.7F, true) + 12, FOOT_Y + 36, 1F, YELLOW, true);
        text(g, fit(MinigamesClient.str(bd, "name"), 330, 0.72F, false),
            tx, FOOT_Y + 64, 0.72F, LAVENDER, false);

        // A non-negative page other than the one shown offers FIND ME, which jumps straight there.
        // A negative page shows KEEP GOING with no hit, and being on your own page offers PLAY.
        int myPage = MinigamesClient.num(you, "page");
        if (myPage >= 0 && myPage != boardPage)
            bigButton(g, MgTex.BTN_SECONDARY, "FIND ME", "Jump to page " + (myPage + 1),
                bx, by, 250, 56, INK, INK_SOFT, mx, my, () -> { boardPage = myPage; boardAt = 0L; requestBoard(boardId, myPage); });
        else if (myPage < 0)
            bigButton(g, MgTex.BTN_DISABLED, "KEEP GOING", "Not in the top yet",
                bx, by, 250, 56, LAVENDER, MUTED, mx, my, null);
        else
            bigButton(g, MgTex.BTN_GREEN, "PLAY", "Climb the board",
                bx, by, 250, 56, WHITE, DARK_GREEN, mx, my, () -> switchTab(Tab.GAMES));
    }

    private void pager(class_332 g, float cx, float y, int pg, int pages, float mx, float my, IntConsumer go) {
        // A single page shows no pager. An arrow at either end is drawn faint with no hit, and the
        // go callback (shopGo or boardGo) does the clamping and the request.
        if (pages <= 1) return;
        String label = "PAGE " + (pg + 1) + " / " + pages;
        float lw = spacedWidth(label, 0.62F, true, 1.8F);
        spacedCenter(g, label, cx, y + 8, 0.62F, LAVENDER, true, 1.8F);
        float bw = 30, bh = 22;
        // The arrows sit 14 units outside the centred label on each side.
        float lx = cx - lw / 2F - 14 - bw, rx = cx + lw / 2F + 14;
        if (pg > 0) button(g, MgTex.BTN_OUTLINE, "◀", lx, y + 1, bw, bh, WHITE, mx, my, 0.7F, () -> go.accept(pg - 1));
        else MgTex.BTN_OUTLINE.nine(g, lx, y + 1, bw, bh, 6, 0.35F);
        if (pg < pages - 1) button(g, MgTex.BTN_OUTLINE, "▶", rx, y + 1, bw, bh, WHITE, mx, my, 0.7F, () -> go.accept(pg + 1));
        else MgTex.BTN_OUTLINE.nine(g, rx, y + 1, bw, bh, 6, 0.35F);
    }

    // ---------------------------------------------------------------- Helpers

    private class_1799 coinItem() {
        // Currency item: the shop snapshot's choice first, then the modes snapshot's, then
        // "minecraft:gold_nugget".
        String id = MinigamesClient.str(MinigamesClient.shop, "currencyItem");
        if (id.isEmpty()) id = MinigamesClient.str(MinigamesClient.modes, "currencyItem");
        return MgItems.byId(id.isEmpty() ? "minecraft:gold_nugget" : id);
    }

    private static String currencyName() {
        String c = MinigamesClient.str(MinigamesClient.modes, "currency");
        return c.isEmpty() ? "Game Coins" : c;
    }

    private static String currencyShort() {
        String c = currencyName().trim();
        int sp = c.lastIndexOf(' ');
        // The last word of the currency name, lowercased: "Game Coins" gives "coins", and a single
        // word is used whole.
        return (sp >= 0 ? c.substring(sp + 1) : c).toLowerCase(Locale.ROOT);
    }

    /**
     * Thousands separators under Locale.ROOT: 1234567 becomes "1,234,567", and negative values
     * keep their sign.
     */
    private static String fmt(long n) { return String.format(Locale.ROOT, "%,d", n); }

    private class_5250 comp(String s, boolean bold) {
        // Null text becomes empty. bold adds the class_124.field_1067 formatting, and width()
        // measures the same styled text, so centring matches what is drawn.
        class_5250 c = class_2561.method_43470(s == null ? "" : s);
        return bold ? c.method_27692(class_124.field_1067) : c;
    }

    private float width(String s, float scale, boolean bold) {
        // Font width of the styled text times scale, in design units.
        return field_22793.method_27525(comp(s, bold)) * scale;
    }

    private void text(class_332 g, String s, float x, float y, float scale, int color, boolean bold) {
        if (s == null || s.isEmpty()) return;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Moving first and scaling second makes the scale act about (x, y), so the text's top-left
        // corner stays put at any scale.
        pose.method_46416(x, y, 0);
        pose.method_22905(scale, scale, 1);
        g.method_51439(field_22793, comp(s, bold), 0, 0, color, false);
        pose.method_22909();
    }

    private void textCenter(class_332 g, String s, float cx, float y, float scale, int color, boolean bold) {
        // Centred by measured width, so bold and scale must match the drawing call.
        text(g, s, cx - width(s, scale, bold) / 2F, y, scale, color, bold);
    }

    /** Per-character letter spacing. Returns the width it drew. */
    private float spaced(class_332 g, String s, float x, float y, float scale, int color, boolean bold, float spacing) {
        // Walks code points, so a character outside the basic plane is drawn as one glyph. The
        // returned advance includes the spacing after the last glyph, i.e. spacedWidth + spacing
        // for non-empty text; empty text returns 0.
        if (s == null) return 0;
        float cx = x;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            text(g, ch, cx, y, scale, color, bold);
            cx += width(ch, scale, bold) + spacing;
            i += Character.charCount(cp);
        }
        return cx - x;
    }

    private float spacedWidth(String s, float scale, boolean bold, float spacing) {
        if (s == null || s.isEmpty()) return 0;
        float w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            w += width(new String(Character.toChars(cp)), scale, bold) + spacing;
            i += Character.charCount(cp);
        }
        // Subtracts the final gap so that centring uses the visible extent.
        return w - spacing;
    }

    private void spacedCenter(class_332 g, String s, float cx, float y, float scale, int color, boolean bold, float spacing) {
        spaced(g, s, cx - spacedWidth(s, scale, bold, spacing) / 2F, y, scale, color, bold, spacing);
    }

    /**
     * Greedy word wrap on single spaces. The first word on a line is taken even when it is too
     * wide, and a second pass cuts such lines by characters: a 25-letter word where 10 letters fit
     * becomes lines of 10, 10 and 5.
     */
    private List<String> wrap(String s, float maxW, float scale) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            if (width(test, scale, false) <= maxW || line.length() == 0) {
                line.setLength(0);
                line.append(test);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        // A single word longer than the line can never fit; split it by character rather
        // than letting it run off the border.
        List<String> fixed = new ArrayList<>();
        for (String l : out) {
            String rest = l;
            while (width(rest, scale, false) > maxW && rest.length() > 1) {
                int n = rest.length();
                while (n > 1 && width(rest.substring(0, n), scale, false) > maxW) n--;
                fixed.add(rest.substring(0, n));
                rest = rest.substring(n);
            }
            fixed.add(rest);
        }
        return fixed;
    }

    private List<String> wrapSpaced(String s, float maxW, float scale, float spacing) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            // Measured bold, with the same spacing the callers draw with.
            if (spacedWidth(test, scale, true, spacing) <= maxW || line.length() == 0) {
                line.setLength(0);
                line.append(test);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        // Lines after the second are dropped without an ellipsis. The input must not be null.
        return out.size() > 2 ? out.subList(0, 2) : out;
    }

    private String fit(String s, float maxW, float scale, boolean bold) {
        if (s == null) return "";
        // Text that fits is returned unchanged. Otherwise characters come off the end until text
        // plus "..." fits, keeping at least one character even if that still overflows.
        if (width(s, scale, bold) <= maxW) return s;
        String t = s;
        while (t.length() > 1 && width(t + "...", scale, bold) > maxW) t = t.substring(0, t.length() - 1);
        return t + "...";
    }

    private static int parseColor(String hex, int def) {
        try {
            // Accepts an optional leading '#' and forces full alpha: "#3366FF" gives 0xFF3366FF.
            // Null, empty or non-hex input, or eight digits too large for an int, returns def.
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            return 0xFF000000 | Integer.parseInt(h, 16);
        } catch (Exception e) {
            return def;
        }
    }

    private static float ease(float t) {
        t = Math.max(0, Math.min(1, t));
        // Cubic ease-out on a clamped input: 0 gives 0, 0.5 gives 0.875 and 1 gives 1.
        return 1F - (1F - t) * (1F - t) * (1F - t);
    }

    private void click() {
        // Builds class_1109.method_47978(class_3417.field_15015, 1.0F) and passes it to
        // method_4873 of method_1483. Any Throwable is swallowed, so a failure here never stops
        // the action that follows.
        try {
            class_310.method_1551().method_1483()
                .method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
        } catch (Throwable ignored) {}
    }
}

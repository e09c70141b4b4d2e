package com.ralverix.townextend.client.minigames;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * A menu texture plus its source size in pixels. Paths are
 * townextend:textures/gui/minigames/*.png; every draw scales the whole
 * texture into the given box ({@link #draw(class_332, float, float, float, float)})
 * or nine-slices it ({@link #nine}).
 */
@Environment(EnvType.CLIENT)
public final class MgTex {
    public final class_2960 loc;
    public final int w, h;

    private MgTex(String path, int w, int h) {
        this.loc = class_2960.method_60655("townextend", "textures/gui/minigames/" + path + ".png");
        this.w = w;
        this.h = h;
    }

    public static MgTex of(String path, int w, int h) { return new MgTex(path, w, h); }

    /** Draw the whole texture scaled into the (dw×dh) box at (x,y). */
    public void draw(class_332 g, float x, float y, float dw, float dh) {
        draw(g, x, y, dw, dh, 1f);
    }

    /** As above at opacity {@code alpha} ([0,1]). Alpha rides the shader colour,
     *  which is restored to opaque white afterwards; at (near) 0 nothing is drawn. */
    public void draw(class_332 g, float x, float y, float dw, float dh, float alpha) {
        // Below this alpha the texture is treated as invisible and skipped.
        if (alpha <= 0.003f) return;
        RenderSystem.enableBlend();
        // At alpha 1 the shader colour is neither set nor reset, so a tint the caller set stays in
        // effect.
        if (alpha < 1f) RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        // The scale maps native size onto the box: CARD (240×320) into 60×80 scales by 0.25 on
        // both axes.
        pose.method_22905(dw / (float) w, dh / (float) h, 1f);
        // The full w×h region is drawn with texture size w×h, so the UVs span the whole image.
        g.method_25293(loc, 0, 0, w, h, 0f, 0f, w, h, w, h);
        pose.method_22909();
        if (alpha < 1f) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Nine-slice the whole (w×h) texture into the (dw×dh) box: the corners keep
     *  their native pixel size, the edge bands and centre stretch.
     *  {@code sl} = border thickness in native px (capped at min(w,h)/2). */
    public void nine(class_332 g, float x, float y, float dw, float dh, int sl) {
        nine(g, x, y, dw, dh, sl, 1f);
    }

    /** As {@link #nine} at opacity {@code alpha} ([0,1]); the shader colour is
     *  restored to opaque at exit. */
    public void nine(class_332 g, float x, float y, float dw, float dh, int sl, float alpha) {
        if (alpha <= 0.003f || dw <= 0 || dh <= 0) return;
        // b is capped at half the smaller native side, and bx and by at half the box, so opposite
        // borders never overlap.
        int b = Math.min(sl, Math.min(w, h) / 2);
        float bx = Math.min(b, dw / 2f), by = Math.min(b, dh / 2f);
        RenderSystem.enableBlend();
        if (alpha < 1f) RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        // Example: CHIP (80×22), sl 8, box 200×22 gives b = 8 and bx = by = 8. xs = x, x+8, x+192,
        // x+200; us = 0, 8, 72, 80; ys = y, y+8, y+14, y+22.
        float[] xs = {x, x + bx, x + dw - bx, x + dw};
        float[] ys = {y, y + by, y + dh - by, y + dh};
        int[] us = {0, b, w - b, w};
        int[] vs = {0, b, h - b, h};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                float px = xs[col], py = ys[row];
                float pw = xs[col + 1] - xs[col], ph = ys[row + 1] - ys[row];
                int u = us[col], v = vs[row];
                int uw = us[col + 1] - us[col], vh = vs[row + 1] - vs[row];
                // Zero-size cells occur when the box is at most twice the border (no middle band)
                // or when b is 0; they are skipped.
                if (pw <= 0 || ph <= 0 || uw <= 0 || vh <= 0) continue;
                part(g, px, py, pw, ph, u, v, uw, vh);
            }
        }
        if (alpha < 1f) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void part(class_332 g, float px, float py, float pw, float ph, int u, int v, int uw, int vh) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(px, py, 0f);
        // Each cell is scaled on its own, so corners map 1:1 whenever bx and by equal b, while
        // edges and centre stretch.
        pose.method_22905(pw / (float) uw, ph / (float) vh, 1f);
        g.method_25293(loc, 0, 0, uw, vh, (float) u, (float) v, uw, vh, w, h);
        pose.method_22909();
    }

    static final MgTex WINDOW         = of("window_bg",              1040, 640);
    static final MgTex HEADER         = of("header_bar",             1040,  66);
    static final MgTex SUB            = of("sub_bar",                1040,  36);
    static final MgTex FOOTER         = of("footer_bar",             1040,  88);

    /** Frames of the search animation. */
    static final MgTex[] SEARCH = {
        of("anim_search/search_0", 240, 320), of("anim_search/search_1", 240, 320),
        of("anim_search/search_2", 240, 320)};
    static final MgTex CARD           = of("card_normal",            240, 320);
    static final MgTex CARD_SEL       = of("card_selected",          240, 320);
    static final MgTex CARD_GLOW      = of("card_glow",              120, 120);
    static final MgTex CHIP           = of("chip",                    80,  22);
    static final MgTex DIFF_ON        = of("diff_on",                 38,   6);
    static final MgTex DIFF_OFF       = of("diff_off",                38,   6);
    static final MgTex DOT_ONLINE     = of("dot_online",               7,   7);
    static final MgTex PLAY_ON        = of("btn_play_on",            212,  34);
    static final MgTex PLAY_OFF       = of("btn_play_off",           212,  34);
    static final MgTex BTN_GREEN      = of("btn_primary_green",      250,  56);
    static final MgTex BTN_YELLOW     = of("btn_primary_yellow",     250,  56);
    static final MgTex BTN_DISABLED   = of("btn_primary_disabled",   250,  56);
    static final MgTex BTN_SECONDARY  = of("btn_secondary",          130,  56);
    static final MgTex BTN_OUTLINE    = of("btn_outline",            120,  28);
    static final MgTex BTN_OUTLINE_RED = of("btn_outline_red",        80,  28);
    static final MgTex BTN_SEND       = of("btn_send",                52,  30);
    static final MgTex INFO           = of("info_panel",             330, 190);
    static final MgTex STAT           = of("stat_box",               140,  52);
    static final MgTex STEP           = of("step_num",                20,  20);
    static final MgTex STATUS         = of("status_panel",           280,  84);
    static final MgTex CHAT           = of("chat_panel",             280, 320);
    static final MgTex CHAT_INPUT     = of("chat_input",             206,  30);
    static final MgTex PROGRESS_BG    = of("progress_bg",            252,   8);
    static final MgTex PROGRESS_FILL  = of("progress_fill",          252,   8);
    static final MgTex SLOT_EMPTY     = of("slot_empty",             130,  80);
    static final MgTex SLOT_PLAYER    = of("slot_player",            130,  80);
    static final MgTex SLOT_YOU       = of("slot_you",               130,  80);
    static final MgTex BADGE_READY    = of("badge_ready",             52,  17);
    static final MgTex BADGE_WAITING  = of("badge_waiting",           68,  17);

    static final MgTex AVATAR         = of("avatar",                  28,  28);

    // Fallback for server-declared mode icons whose art under modes/<id>.png
    // is not present.
    static final MgTex ICON_PLACEHOLDER = of("icon_placeholder",      64,  64);
    static final MgTex PILL_EVENT     = of("pill_event",             150,  34);
    static final MgTex PILL_ONLINE    = of("pill_online",            110,  34);
    static final MgTex PILL_PROFILE   = of("pill_profile",           120,  36);
    static final MgTex TAB_ACTIVE     = of("tab_active",             120,  34);
    static final MgTex TAB_DOT_ON     = of("tab_dot_on",              20,   6);
    static final MgTex TAB_DOT_OFF    = of("tab_dot_off",              6,   6);
    static final MgTex TOAST          = of("toast",                  260,  36);

    /** The shipped artwork for an icon id, or null when none is shipped. */
    static MgTex custom(String id) {
        MgTex t = icon(id);
        // This is an identity check: only the shared placeholder instance means no artwork.
        return t == ICON_PLACEHOLDER ? null : t;
    }

    private static final Map<String, MgTex> ICONS = new HashMap<>();

    /** The art for a server-declared icon id: modes/<id>.png if the resource
     *  exists, else the placeholder (never throws). Cached per id. */
    static MgTex icon(String id) {
        // A null id shares the empty-string entry, which is always the placeholder.
        return ICONS.computeIfAbsent(id == null ? "" : id, k -> {
            // Only lowercase letters, digits and _ . / - pass; other ids never form a resource
            // path.
            if (k.isEmpty() || !k.matches("[a-z0-9_./-]+")) return ICON_PLACEHOLDER;
            MgTex t = of("modes/" + k, 64, 64);
            // The result, found or not, is cached, so art added later is only seen after
            // forgetIcons().
            try { if (class_310.method_1551().method_1478().method_14486(t.loc).isPresent()) return t; }
            catch (Throwable ignored) { /* treat as missing */ }
            return ICON_PLACEHOLDER;
        });
    }

    /**
     * The values are Optional because computeIfAbsent does not store a null result, which would
     * repeat the resource lookup on every call.
     */
    private static final Map<String, Optional<MgTex>> STATS = new HashMap<>();

    /** Per-stat glyph: stats/<kind>.png, or null when the kind is invalid or
     *  the resource does not exist. Cached per kind. */
    static MgTex stat(String kind) {
        // Unlike icon ids, '.' and '/' are rejected here, so a kind cannot name a subdirectory.
        if (kind == null || kind.isEmpty() || !kind.matches("[a-z0-9_-]+")) return null;
        return STATS.computeIfAbsent(kind, k -> {
            MgTex t = of("stats/" + k, 32, 32);
            try {
                if (class_310.method_1551().method_1478().method_14486(t.loc).isPresent())
                    return Optional.of(t);
            } catch (Throwable ignored) { /* treat as missing */ }
            return Optional.empty();
        }).orElse(null);
    }

    /** Drop the icon and stat lookup caches. */
    static void forgetIcons() { ICONS.clear(); STATS.clear(); }
}

package com.ralverix.townextend.client.spins;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_4587;

/**
 * The face's visual language in ONE place: the type scale, the palette and the small math every
 * widget shares.
 *
 * <p>Scale convention: text is drawn at a height of {@code scale * }{@link #EM} px.
 */
@Environment(EnvType.CLIENT)
public final class SpinsTheme {

    private SpinsTheme() {}

    /** One em at scale 1.0, in px. */
    private static final float EM = 10f;

    // ── type scale (multiples of the native em) ──────────────────────────
    /** ~7px. */
    public static final float MICRO = 0.7f;
    /** ~8px. */
    public static final float SMALL = 0.8f;
    /** 9.5px — the working size. */
    public static final float BODY = 0.95f;
    /** 12px. */
    public static final float LEAD = 1.2f;
    /** 15px — H1. */
    public static final float H1 = 1.5f;
    /** 11.5px — H2 / section label. */
    public static final float H2 = 1.15f;

    // ── palette ──────────────────────────────────────────────────────────
    /** Universal outline: near-black. */
    public static final int OUTLINE = 0xFF140C05;
    /** Top/left bevel highlight of a raised button (opaque). */
    public static final int BEVEL_HI = 0xFF9A7044;
    /** Bottom/right bevel shadow of a raised button (opaque). */
    public static final int BEVEL_LO = 0xFF3A2817;
    /** Flat body fill (opaque). */
    public static final int WELL = 0xFF16100A;
    /** Wood chrome. */
    public static final int WOOD = 0xFF6B4A2A;
    public static final int WOOD_HI = 0xFF8A5A2B;
    /** Green chrome (opaque). */
    public static final int GREEN = 0xFF2F7A3A;
    public static final int GREEN_HI = 0xFF48A358;
    /** Recessed (disabled) green. */
    public static final int GREEN_OFF = 0xFF2A3A2C;

    // ── category colors ──
    public static final int CAT_ANIME = 0xFFFE7BB0;   // ANIME
    public static final int CAT_NEUTRAL = 0xFF4FB8D8; // default
    public static final int CAT_CULTURE = 0xFFF2A23C; // CULTURE
    public static final int CAT_EGG = 0xFF5EB966;     // EGG
    public static final int CAT_LIMITED = 0xFFFF6B5E; // LIMITED
    public static final int CAT_PHETAL = 0xFFAF70DF;  // PETAL

    // ── fire / gold accents ──────────────────────────────────────────────
    public static final int FLAME = 0xFFFE7B19;
    public static final int GOLD_LIGHT = 0xFFF5D67B;
    /** Gold: attention glow and rim. */
    public static final int GOLD = 0xFFE3B341;
    public static final int GOLD_DARK = 0xFFB8862F;
    public static final int GOLD_INK = 0xFF4A320F;
    /** Fill gradient ends. */
    public static final int FILL_HI = 0xFF2B1D10;
    public static final int FILL_LO = 0xFF1A1006;
    /** Limited-event red. */
    public static final int LIMITED = 0xFFFF5252;

    // ── text palette ──
    public static final int INK = 0xFF120A04;
    public static final int INK_SOFT = 0xFF2A1A0A;
    /** Parchment text. */
    public static final int PARCHMENT = 0xFFF0E2C0;
    /** Secondary labels: muted. */
    public static final int MUTED = 0xFF8A7350;
    public static final int WHITE = 0xFFFFFFFF;
    /** Modal darkening scrim. */
    public static final int SCRIM = 0xE60B0703;

    // ── rarity (detail-panel text + pulse) ───────────────────────────────
    private static final int[] RARITY = {
            0xFF9AA0A8, 0xFF5CBA64, 0xFF4FB8D8, 0xFFB071E0, 0xFFFFD76B, 0xFFFFEFC0};
    /**
     * RARITY, RARITY_NAME and RARITY_CARD share one rarity index (0..5). Each lookup clamps to its
     * own array's length, so a shorter array would quietly map high rarities to its last entry.
     */
    private static final String[] RARITY_NAME = {
            "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHICAL"};
    /** Card art index per rarity; mythical shares legendary's. */
    private static final int[] RARITY_CARD = {0, 1, 2, 3, 4, 4};
    /** Card art index for a sold-out card. */
    public static final int CARD_SOLD_OUT = 5;
    /** Smallest fraction {@link #shrink} may scale text down to. */
    private static final float MIN_SHRINK = 0.72f;
    /**
     * One timestamp shared by every button, so two hovers within 60 ms give a single click. It
     * starts at 0, so the first hover always sounds.
     */
    private static long lastHoverSound;

    /**
     * Out-of-range rarities clamp to the nearest end, so -3 reads as COMMON and 9 as MYTHICAL.
     */
    public static int rarityColor(int rarity) { return RARITY[clamp(rarity, RARITY.length)]; }
    public static String rarityName(int rarity) { return RARITY_NAME[clamp(rarity, RARITY_NAME.length)]; }

    /**
     * The card-PULSE glow for a rarity, or 0 for none. A limited pool gets a red halo of its own;
     * only epic, legendary and mythical earn a halo otherwise.
     */
    public static int pulseColor(int pinnedRarity, boolean limited) {
        // A limited pool wins over any rarity, even a common one.
        if (limited) return LIMITED; // limited-event pool: red halo
        int tone;
        // Clamped like the other rarity lookups, so 7 gets the mythical tone and -1 gets none.
        switch (Math.max(0, Math.min(5, pinnedRarity))) {
            case 5: tone = 0xFFFFEFB8; break; // mythical: warm white
            case 4: tone = 0xFFEFC97A; break; // legendary: gold
            case 3: tone = 0xFFB894DC; break; // epic: violet
            default: return 0;                // common / uncommon / rare: no halo
        }
        return tone;
    }

    public static int rarityCard(int pinnedRarity) { return RARITY_CARD[clamp(pinnedRarity, RARITY_CARD.length)]; }


    /**
     * len must be at least 1, or the upper bound falls below 0 and the index goes negative.
     */
    private static int clamp(int v, int len) { return Math.max(0, Math.min(len - 1, v)); }

    /** Category tag from keywords in the id/title, or "" for none. */
    public static String categoryName(String id, String title) {
        // The first keyword found wins, so "limited anime" is ANIME. Null id and null title both
        // give " ", which matches nothing and returns "".
        String key = key(id, title);
        if (key.contains("anime")) return "ANIME";
        if (key.contains("culture") || key.contains("cultura")) return "CULTURE";
        if (key.contains("egg") || key.contains("huevo")) return "EGG";
        if (key.contains("limited") || key.contains("limitad")) return "LIMITED";
        if (key.contains("phetal") || key.contains("petal") || key.contains("flor")) return "PETAL";
        return "";
    }

    public static int categoryColor(String id, String title) {
        switch (categoryName(id, title)) {
            case "ANIME":   return CAT_ANIME;
            case "CULTURE": return CAT_CULTURE;
            case "EGG":     return CAT_EGG;
            case "LIMITED": return CAT_LIMITED;
            case "PETAL":   return CAT_PHETAL;

            default:        return CAT_NEUTRAL;
        }
    }

    /**
     * Locale.ROOT keeps the keyword match independent of the user's locale, whose case rules could
     * change letters like 'i'.
     */
    private static String key(String id, String title) {
        return ((id == null ? "" : id) + " " + (title == null ? "" : title))
                .toLowerCase(java.util.Locale.ROOT);
    }

    // ── UI-atlas class per vault ─────────────────────────────────────────
    /** Map a choice to the pack's own UI-atlas card art by vault family / id. */
    public static int vaultCard(String id, String title) {
        // Same key as categoryColor, but "game", "juego" and "boss" are checked before "limited",
        // so "limited boss" lands on card 3 here while its color is CAT_LIMITED.
        String k = ((id == null ? "" : id) + " " + (title == null ? "" : title)).toLowerCase(java.util.Locale.ROOT);
        if (k.contains("anime")) return 0;
        if (k.contains("culture") || k.contains("cultura")) return 1;
        if (k.contains("egg") || k.contains("huevo")) return 2;
        if (k.contains("game") || k.contains("juego") || k.contains("boss")) return 3;
        if (k.contains("limited") || k.contains("limitad")) return 4;
        if (k.contains("phetal") || k.contains("petal") || k.contains("flor")) return 5;
        // No keyword: spread across the cards by the id's hash.
        int hash = (id == null ? "" : id).hashCode();
        // hash % 6 lies in -5..5, and abs folds it into 0..5. Only the id feeds the hash, so the
        // same id always gets the same card whatever its title.
        return Math.abs(hash % 6);
    }

    // ── draw helpers ─────────────────────────────────────────────────────
    public static float width(String s, float scale) { return SpinsFont.UI.width(s, scale * EM); }
    /**
     * The em-box line height: BODY gives 9.5 px.
     */
    public static float height(float scale) { return scale * EM; }

    public static void text(class_332 g, String s, float x, float y, float scale, int color) {
        SpinsFont.UI.draw(g, s, x, y, scale * EM, color);
    }

    /** Centered on {@code cx}. {@code y} is the TOP of the line (em box). */
    public static void center(class_332 g, String s, float cx, float y, float scale, int color) {
        SpinsFont.UI.center(g, s, cx, y, scale * EM, color);
    }

    /** Centered on {@code cx}, drawn through the font's flat pass. */
    public static void centerFlat(class_332 g, String s, float cx, float y, float scale, int color) {
        SpinsFont.UI.drawFlat(g, s, cx - width(s, scale) / 2f, y, scale * EM, color);
    }

    /** Right-aligned to {@code rightX}. */
    public static void right(class_332 g, String s, float rightX, float y, float scale, int color) {
        SpinsFont.UI.right(g, s, rightX, y, scale * EM, color);
    }

    /** Centered title text. */
    public static void title(class_332 g, String s, float cx, float y, float scale, int color) {
        SpinsFont.UI.title(g, s, cx, y, scale * EM, color);
    }

    /**
     * Clips only and never scales. Use shrink when the text should first get smaller.
     */
    public static String fit(String s, float maxWidth, float scale) { return SpinsFont.UI.clip(s, scale * EM, maxWidth); }

    /**
     * Fit {@code s} inside {@code maxWidth}: an overlong line is scaled down, but never below
     * {@link #MIN_SHRINK} of its size; whatever still overflows is clipped.
     *
     * @return the draw height used; the (single) line is left in {@code out[0]}
     */
    public static float shrink(String s, float maxWidth, float scale, String[] out) {
        // Worked case: scale 1.0 gives height 10. A 200 px line in 100 px wants 0.5, which is
        // raised to 0.72, so it draws 7.2 px high and the clip trims the rest.
        float height = scale * EM;
        float w = SpinsFont.UI.width(s, height);
        // w > 0 keeps the ratio from dividing by zero when maxWidth is negative and the text is
        // empty.
        if (w > maxWidth && w > 0f) {
            float k = Math.max(MIN_SHRINK, maxWidth / w);
            height *= k;
        }
        // out must have room for at least one entry.
        out[0] = SpinsFont.UI.clip(s, height, maxWidth);
        return height;
    }

    /** {@link #text} fitted by {@link #shrink}, kept vertically centered in the original line. */
    public static void textFit(class_332 g, String s, float x, float y, float scale, float maxWidth, int color) {
        String[] out = new String[1];
        float height = shrink(s, maxWidth, scale, out);
        // Re-centers the smaller line in the full em box: (10 - 7.2) / 2 = 1.4 px down.
        SpinsFont.UI.draw(g, out[0], x, y + (scale * EM - height) / 2f, height, color);
    }

    public static void centerFit(class_332 g, String s, float cx, float y, float scale, float maxWidth, int color) {
        String[] out = new String[1];
        float height = shrink(s, maxWidth, scale, out);
        SpinsFont.UI.center(g, out[0], cx, y + (scale * EM - height) / 2f, height, color);
    }

    public static void titleFit(class_332 g, String s, float cx, float y, float scale, float maxWidth, int color) {
        String[] out = new String[1];
        float height = shrink(s, maxWidth, scale, out);
        SpinsFont.UI.title(g, out[0], cx, y + (scale * EM - height) / 2f, height, color);
    }

    /** Formatting codes stripped and trimmed; null becomes "". */
    public static String plain(String s) {
        // Codes are stripped before the trim, so spaces hidden behind a leading code are removed
        // too.
        return s == null ? "" : SpinsFont.strip(s).trim();
    }

    /** The prize's display name, falling back to the stack's own name. */
    public static String prizeName(class_2561 name, class_1799 stack) {
        // The stack's name is used only when the given name strips to nothing, and only for a
        // non-null stack that passes method_7960.
        String s = plain(legacy(name));
        if (!s.isEmpty()) return s;
        if (stack != null && !stack.method_7960()) {
            s = plain(legacy(stack.method_7964()));
        }
        return s;
    }

    /** Flattens a text component into legacy § codes: hex color and bold per run, reset after each styled run. */
    public static String legacy(class_2561 c) {
        if (c == null) return "";
        StringBuilder sb = new StringBuilder();
        c.method_27658((style, text) -> {
            boolean styled = style.method_10973() != null || style.method_10984();
            if (style.method_10973() != null) {
                // Only the low 24 bits are written, always as six hex digits, so 0x00FF00 becomes
                // "§#00FF00".
                sb.append('\u00a7').append('#')
                        .append(String.format("%06X", style.method_10973().method_27716() & 0xFFFFFF));
            }
            if (style.method_10984()) {
                sb.append('\u00a7').append('l');
            }
            sb.append(text);
            // The reset stops this run's color and bold from spilling into the next, unstyled run.
            if (styled) {
                sb.append('\u00a7').append('r');
            }
            // Returning an empty Optional keeps the visit going over every run.
            return Optional.empty();
        }, class_2583.field_24360);
        return sb.toString();
    }

    /** Draws an item centered on ({@code cx}, {@code cy}) at the given scale. */
    public static void item(class_332 g, class_1799 stack, float cx, float cy, float scale) {
        if (stack != null && !stack.method_7960()) {
            // Push and pop wrap the transform so it doesn't leak into later draws.
            class_4587 pose = g.method_51448();
            pose.method_22903();
            pose.method_46416(cx, cy, 0f);
            pose.method_22905(scale, scale, 1f);
            // The -8 offset puts the 16 px item's center on the translated origin, so the scale
            // grows it around (cx, cy).
            g.method_51427(stack, -8, -8);
            pose.method_22909();
        }
    }

    // ── color / easing math ──────────────────────────────────────────────
    public static int withAlpha(int argb, float alpha) {
        // Scales the color's own alpha, not replaces it: 0xFF at 0.45 gives 114 (0x72).
        int a = (int) ((argb >>> 24 & 0xFF) * clamp01(alpha));
        return a << 24 | argb & 0xFFFFFF;
    }

    /** Per-channel linear blend from {@code a} to {@code b}. */
    public static int mix(int a, int b, float t) {
        float k = clamp01(t);
        int out = 0;
        // Alpha is blended like the color channels (shifts 0, 8, 16, 24).
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = a >>> shift & 0xFF;
            int cb = b >>> shift & 0xFF;
            // The cast truncates: halfway from 0x00 to 0xFF gives 127 (0x7F), not 128.
            out |= ((int) (ca + (cb - ca) * k) & 0xFF) << shift;
        }
        return out;
    }

    public static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /** Smoothstep. */
    public static float ease(float t) {
        float k = clamp01(t);
        // 0 at 0, 1 at 1, 0.5 at 0.5, with zero slope at both ends. Input outside 0..1 is clamped.
        return k * k * (3f - 2f * k);
    }

    public static float easeOutBack(float p) {
        float back = 1.70158f;
        float e = clamp01(p) - 1f;
        // 0 at p=0 and 1 at p=1. With back 1.70158 it peaks near 1.10 around p≈0.6, then settles.
        return 1f + e * e * ((back + 1f) * e + back);
    }

    public static float easeOut(float t) {
        float k = 1f - clamp01(t);
        // Cubic ease-out: t=0.5 gives 0.875.
        return 1f - k * k * k;
    }

    /**
     * The same curve with a chosen overshoot. back 0 gives plain cubic ease-out with no overshoot.
     */
    public static float easeOutBack(float p, float back) {
        float e = clamp01(p) - 1f;
        return 1f + e * e * ((back + 1f) * e + back);
    }

    /** Damped oscillation; 0 before the start. */
    public static float spring(long ms, float period, float decay) {
        if (ms < 0L) return 0f;
        // period is ms per cycle and decay is the ms for the envelope to fall by e. For example,
        // period 200 and decay 300 give exp(-1/6)·1 ≈ 0.85 at ms 50.
        return (float) (Math.exp(-ms / decay) * Math.sin(ms / period * Math.PI * 2.0));
    }

    /** Sine wave in 0..1. */
    public static float wave(long now, double periodMs, double phase) {
        // Starts at 0.5 when now=0 and phase=0, and peaks a quarter period later.
        return 0.5f + 0.5f * (float) Math.sin(now / periodMs * Math.PI * 2.0 + phase);
    }

    public static boolean inRect(double mx, double my, float x, float y, float w, float h) {
        // Half-open: the right and bottom edges are outside, so two rects sharing an edge never
        // both hit.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ── sounds ───────────────────────────────────────────────────────────
    public static void sound(class_3414 event, float pitch) {
        try {
            // Any failure while playing is swallowed, so a sound can never break a draw or click
            // path.
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(event, pitch));
        } catch (Throwable ignored) {}
    }

    public static void sound(class_3414 event, float pitch, float volume) {
        try {
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, pitch, volume));
        } catch (Throwable ignored) {}
    }

    /** A soft click on hover, at most once every 60 ms. */
    public static void hoverSound() {
        long now = class_156.method_658();
        // Assumes method_658 counts in milliseconds, as the 60 ms window reads.
        if (now - lastHoverSound < 60L) return;
        lastHoverSound = now;
        sound(class_3417.field_14699, 1.75f, 0.16f);
    }
}

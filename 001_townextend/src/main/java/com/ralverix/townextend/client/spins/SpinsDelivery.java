package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_7833;

/**
 * The immersive reveal: when prizes arrive, the world is overlaid with a dark
 * curtain, rays of light part behind a centered hero prize with its rarity-tinted
 * glow, and a "CLICK TO CONTINUE" gate appears after a short arm time so reward
 * screens can't be closed by accident.
 */
@Environment(EnvType.CLIENT)
public final class SpinsDelivery {
    private static final long CLAIM_AT = 900L;
    private static final long FLASH_MS = 420L;
    private final Deque<SpinDataPacket.Entry> queue = new ArrayDeque<>();
    private long start;
    private long shownAt;
    private static final int BANDAS = 7;
    private static final float BANDA_ALFA = 0.06F;
    private static final long ONDA_MS = 1800L;

    public boolean active() {
        return !queue.isEmpty();
    }

    public void clear() {
        queue.clear();
    }

    /**
     * A null or empty list returns early and leaves any reveal already in progress untouched;
     * otherwise the new batch replaces whatever was still queued.
     */
    public void show(List<SpinDataPacket.Entry> prizes) {
        if (prizes == null || prizes.isEmpty()) {
            return;
        }
        queue.clear();
        queue.addAll(prizes);
        // start times the current prize and is reset on each dismissal; shownAt is set only here,
        // so the veil fades in once per batch, not once per prize.
        start = class_156.method_658();
        shownAt = start;
        SpinsTheme.sound(class_3417.field_15195, 1F);
    }

    /** Input is only honored after the reveal has had a moment to land. */
    public boolean clickable() {
        // Uses the same CLAIM_AT gate as click(), so a true result here means the next click will
        // dismiss.
        return active() && class_156.method_658() - start >= CLAIM_AT;
    }

    public void render(class_332 g, float cx, float cy, double mx, double my) {
        // mx/my are accepted for call-site symmetry; the gate doesn't hover.
        SpinDataPacket.Entry e = queue.peek();
        if (e == null) {
            return;
        }
        // Every path past this push must reach the pop at the end; the early return above runs
        // before it.
        g.method_51448().method_22903();
        SpinsChrome.overlay(g);

        long t = class_156.method_658() - start;
        boolean limited = e.limit() > 0;
        int tone = SpinsTheme.rarityColor(e.rarity());
        int light = SpinsTheme.mix(-1, tone, 0.35F);
        // Dark veil fades in over the world before the prize lands.
        float veil = SpinsTheme.clamp01((class_156.method_658() - shownAt) / 180F);
        SpinsChrome.line(g, cx - 400F, cy - 300F, 800F, 600F, SpinsTheme.withAlpha(-15988988, veil));

        // Opening rays fan out behind the prize: slow-turning, rarity-tinted light.
        float open = SpinsTheme.easeOut(SpinsTheme.clamp01((t - 60L) / 600F));
        SpinsTex.rays(g, cx, cy + 6F, 330F * open, t / 60F, SpinsTheme.withAlpha(tone, 0.22F * open));
        SpinsTex.rays(g, cx, cy + 6F, 270F * open, -t / 95F, SpinsTheme.withAlpha(light, 0.10F * open));

        // Rarity bloom swells behind the prize.
        float pop = SpinsTheme.easeOutBack(SpinsTheme.clamp01((t - 40L) / 520F), 1.6F);
        // The 0.05 floor keeps the ring drawable before pop starts at 40 ms; easeOutBack can
        // overshoot past 1, so the bloom briefly swells beyond 132.
        pulseRing(g, cx, cy + 6F, 132F * Math.max(0.05F, pop), t, tone);
        rising(g, cx, cy, t, light);

        String kicker = limited
                ? "LIMITED EDITION SECURED"
                : SpinsTheme.rarityName(e.rarity()) + " REWARD";
        float k1 = SpinsTheme.easeOut(SpinsTheme.clamp01((t - 150L) / 320F));
        SpinsTheme.center(g, kicker, cx, cy - 118F - 6F * (1F - k1), .7F, SpinsTheme.withAlpha(tone, k1));

        String nm = SpinsTheme.prizeName(e.name(), e.stack()).toUpperCase(Locale.ROOT);
        float k2 = SpinsTheme.easeOut(SpinsTheme.clamp01((t - 250L) / 360F));
        if (k2 > 0) {
            SpinsTheme.titleFit(g, nm, cx, cy - 104F + 10F * (1F - k2), 1.5F, 380F, SpinsTheme.withAlpha(-1, k2));
        }

        /* Prize pops in, bobs once settled and rocks a touch so reveals feel
           alive without overpowering the type. */
        float ip = SpinsTheme.easeOutBack(SpinsTheme.clamp01((t - 60L) / 560F), 1.9F);
        if (ip > .01F) {
            // Bob and rock only fade in from 600 ms, after the pop-in (60 to 620 ms) has landed,
            // so the item does not wobble while it scales.
            float bob = (float) Math.sin(t / 650D) * 3F * SpinsTheme.clamp01((t - 600L) / 400F);
            float rock = (float) Math.sin(t / 1100D) * 4F * SpinsTheme.clamp01((t - 600L) / 600F);
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx, cy + 6F + bob, 0F);
            g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(rock));
            SpinsTheme.item(g, e.stack(), 0, 0, 5F * ip);
            g.method_51448().method_22909();
        }

        // Scarcity chip for limited prizes.
        float k3 = SpinsTheme.easeOut(SpinsTheme.clamp01((t - 400L) / 360F));
        if (limited && k3 > 0) {
            String scarce = e.remaining() <= 1
                    ? "THE LAST ONE IS YOURS"
                    : "ONLY " + e.remaining() + "/" + e.limit() + " LEFT IN THE WORLD";
            float cw = SpinsTheme.width(scarce, .8F) + 16F;
            float pulse = SpinsTheme.wave(t, 900D, 0);
            float cyc = cy + 92F + 6F * (1F - k3);
            SpinsTex.glowRect(g, cx, cyc + 7F, cw * 0.6F, 12F, SpinsTheme.withAlpha(-44462, (0.10F + 0.10F * pulse)
                    * k3));
            SpinsChrome.chip(g, cx - cw / 2F, cyc, cw, 14F, SpinsTheme.withAlpha(-44462, k3));
            SpinsTheme.center(g, scarce, cx, cyc + 3F, .8F, SpinsTheme.withAlpha(-44462, k3));
        }
        if (k3 > 0) {
            SpinsTheme.center(g, "ADDED TO YOUR INVENTORY", cx, cy + 112F + 6F * (1F - k3), .8F, SpinsTheme.withAlpha(
                    -4684241, k3));
        }

        // Prizes still waiting behind this one. Counts the stack, never re-lists it.
        if (queue.size() > 1) {
            // The count leaves out the prize on screen, so three queued prizes show "+2 MORE".
            SpinsTheme.center(g, "+" + (queue.size() - 1) + " MORE", cx, cy + 148F, .7F, SpinsTheme.withAlpha(-7703728,
                    k3));
        }
        // Continue prompt once the reveal can be dismissed.
        if (t >= CLAIM_AT) {
            // The prompt appears at the same 900 ms mark that click() starts honoring, then fades
            // in over 300 ms.
            float in = SpinsTheme.clamp01((t - CLAIM_AT) / 300F);
            float a = in * (0.45F + 0.55F * SpinsTheme.wave(t, 1400D, Math.PI / 2D));
            SpinsTheme.center(g, "CLICK TO CONTINUE", cx, cy + 128F, .7F, SpinsTheme.withAlpha(-990528, a));
        }

        // White flash on arrival.
        if (t < FLASH_MS) {
            // k falls linearly from 1 to 0 over 420 ms and is squared, so at 210 ms the flash
            // alpha is 0.25 × 0.6 = 0.15.
            float k = 1F - t / (float) FLASH_MS;
            SpinsChrome.line(g, cx - 400F, cy - 300F, 800F, 600F, SpinsTheme.withAlpha(-1, (k * k) * 0.6F));
        }
        g.method_51448().method_22909();
    }

    /** Gentle embers drifting upward behind the prize. */
    private static void rising(class_332 g, float cx, float cy, long t, int color) {
        for (int i = 0; i < 16; i++) {
            // Lifetime and phase come from fixed per-index hashes, so each ember keeps its own
            // speed and embers do not rise in lockstep.
            long life = (long) (2000F + 1400F * SpinsChrome.hash(i * 3 + 1));
            long local = t + (long) (SpinsChrome.hash(i * 3 + 2) * life);
            // cycle advances once per lifetime and reseeds x and size, so each rise starts from a
            // new column.
            int cycle = (int) (local / life);
            float p = (local % life) / (float) life;
            float px = cx + (SpinsChrome.hash(i * 11 + cycle) - .5F) * 240F + (float) Math.sin(p * 5D + i) * 6F;
            float py = cy + 100F - (210F * p);
            // sin(p·π) fades each ember in and out at both ends of its rise.
            float a = (float) Math.sin(p * Math.PI) * SpinsTheme.clamp01((t - 200L) / 500F);
            SpinsTex.sparkle(g, px, py, 2.5F + 3F * SpinsChrome.hash(i * 5 + cycle), i % 4 == 0, SpinsTheme.withAlpha(color,
                    a * .75F));
        }
    }

    /** Soft, breathing rarity light behind the prize: a low-alpha radial pool, a
     *  small core disc and one fresh ring per beat. */
    private static void pulseRing(class_332 g, float cx, float cy, float r, long t, int tone) {
        float breath = 1F + 0.025F * (float) Math.sin(t / 620D);
        SpinsChrome.radial(g, cx, cy, r * breath, tone, BANDAS, BANDA_ALFA);
        SpinsChrome.disc(g, cx, cy, r * 0.17F * breath, SpinsTheme.withAlpha(SpinsTheme.mix(-1, tone, .4F), .10F));

        // One fresh ring every 1800 ms. With ease-out e = 1 − (1 − p)², at p = 0.5 the radius is r
        // × (0.30 + 0.78 × 0.75) ≈ 0.885r and the alpha is 0.225.
        long local = t % ONDA_MS;
        float p = local / (float) ONDA_MS;
        float e = 1F - (1F - p) * (1F - p);
        SpinsChrome.annulus(g, cx, cy, r * (.30F + .78F * e), 3F, SpinsTheme.withAlpha(tone, (1F - p) * .45F));
    }

    public boolean click(double mx, double my) {
        if (queue.isEmpty()) {
            return false;
        }
        // Clicks before the gate are still consumed, so a stray click cannot pass through to the
        // screen underneath.
        if (class_156.method_658() - start < CLAIM_AT) {
            return true; // Swallowed: too early to dismiss, don't fall through.
        }
        queue.poll();
        // Resetting start replays the full reveal and restarts the 900 ms gate for the next prize.
        // Polling the last one makes active() false.
        start = class_156.method_658();
        SpinsTheme.sound(class_3417.field_15015.comp_349(), 1.1F);
        return true;
    }
}

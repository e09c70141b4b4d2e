package com.ralverix.townextend.client.xmasbattle.client.hud;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.Types;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Feel;
import com.ralverix.townextend.client.xmasbattle.client.fx.ArenaFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.Shake;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * In-battle HUD:
 *  - The four move buttons in the bottom-right, a compact diamond that expands
 *    while locked on, aiming, right after a cast or while casting. A vertical
 *    fill shows the cooldown; the sub-line shows range, type effectiveness or
 *    the move's category and power.
 *  - The controlled mon's panel: type disc, fitted name, "Nv. N", shield and
 *    HP bars, status chips and stat stages.
 *  - Crosshair and the control hints shown early in a battle.
 * While CobbleHud is on, it draws the panel and the move buttons instead.
 */
@Environment(EnvType.CLIENT)
public final class Hud {
    private Hud() {}

    private static float shownHp = -1;   // animated bar, smooths ticks
    private static float lagHp = -1;     // the "you lost this" pale tail
    private static long hurtSeenAt = 0;  // last time the bar dropped

    // per-slot last cooldown seen, to detect the on-cooldown → ready edge
    private static final int[] lastLeft = new int[4];
    private static final long[] readyFlash = new long[4]; // ms timestamp
    private static float expand = 0f;    // 0 compact, 1 fully expanded
    private static long frameNanos = 0;
    private static long onAt = -1;       // ms the HUD turned on, -1 while off
    private static long offAt = -1;      // ms the HUD turned off, -1 while on
    private static Packets.StateS2C last; // latched state for the fade-out
    private static final Ctrl.Slot[] lastSlots = new Ctrl.Slot[4];
    private static final int[] lastCdLeft = new int[4];
    private static final int[] lastCdTotal = new int[4];
    private static int lastEntity = -1;
    private static boolean live;         // drawing live values (not the fade-out)
    private static final float BW = 106f; // expanded button width
    private static final float BH = 22f;  // button height

    /**
     * Returns to the never-shown state, so the next render starts a fresh reveal and fresh HP
     * animation.
     */
    public static void clear() {
        CobbleHud.clear();
        offAt = -1;
        onAt = -1;
        last = null;
        lastEntity = -1;
        lagHp = -1;
        shownHp = -1;
        expand = 0f;
        Arrays.fill(lastLeft, 0);
        Arrays.fill(readyFlash, 0L);
    }

    public static void render(class_332 g, float pt) {
        class_310 mc = class_310.method_1551();
        // Transient full-screen flash.
        int fA = Shake.flashArgb(pt);
        if (fA != 0) g.method_25294(0, 0, g.method_51421(), g.method_51443(), fA);

        long now = System.currentTimeMillis();
        // A state is required to show the overlay. Once it drops we latch
        // the last one for a fade-out.
        // A new controlled entity resets the lingering bars so a switch-in
        // doesn't inherit the previous mon's HP tail.
        boolean on = Ctrl.active() && Ctrl.state != null;
        if (on) {
            // A restart is also triggered by a different controlled entity. Without it, a
            // switch-in would keep the old reveal timing and the old HP tail.
            if (onAt < 0 || Ctrl.entity != lastEntity) {
                onAt = now;
                lagHp = -1;
                shownHp = -1;
                java.util.Arrays.fill(lastLeft, 0);
                Feel.started(Ctrl.state.name(), Ui.typeColor(Hud.firstType(Ctrl.state)));
            }
            offAt = -1;
            last = Ctrl.state;
            lastEntity = Ctrl.entity;
            // Snapshot the loadout/cooldowns while live so they keep rendering
            // through the fade-out.
            System.arraycopy(Ctrl.slots, 0, lastSlots, 0, 4);
            for (int i = 0; i < 4; i++) {
                lastCdLeft[i] = Ctrl.cooldownLeft(i);
                lastCdTotal[i] = Ctrl.cdTotal[i];
            }
        } else if (onAt >= 0) {
            onAt = -1;
            offAt = now;
            // Feel.ended runs once, on the on-to-off edge, and only if a state was ever latched.
            if (last != null) Feel.ended(last.name(), Feel.faintedRecently());
            lastEntity = -1;
        }
        // The fade-out eases from 1 to 0 over 320 ms after the HUD turns off. If it was never on,
        // show is 0 immediately.
        float show = on ? 1f : (offAt < 0 ? 0f : 1f - Ui.ease((now - offAt) / 320f));
        if (mc.field_1690.field_1842 || show <= 0f || last == null) {
            // Resetting the animated HP lets the next battle's bar start at its true value instead
            // of sliding from the old one.
            if (!on) { lagHp = -1; shownHp = -1; }
            // Only the banner remains once the HUD has faded out.
            if (!mc.field_1690.field_1842 && show <= 0f && Feel.hasBanner()) {
                Ui.begin(g);
                try { Feel.over(g.method_51421(), g.method_51443()); } finally { Ui.end(); }
            }
            return;
        }
        final var s = last; // the latched (or current) battle state to draw
        live = on;

        float w = g.method_51421(), h = g.method_51443();
        long nn = System.nanoTime();
        // The first frame assumes about 60 fps. A long stall is capped at 0.1 s, so the expansion
        // can't jump in a single frame.
        float dt = frameNanos == 0 ? 0.016f : Math.min(0.1f, (nn - frameNanos) / 1e9f);
        frameNanos = nn;

        float frac = s.maxHp() > 0 ? (float) s.hp() / s.maxHp() : 1f;
        // With CobbleHud on, it draws the mon panel and the move buttons and the
        // procedural versions below are skipped; the rest draws regardless.
        boolean cb = CobbleHud.on();
        // Anything CobbleHud throws is swallowed, so the rest of the overlay still draws this
        // frame.
        if (cb) try {
            CobbleHud.render(g, s, lastSlots, lastCdLeft, lastCdTotal, on, pt);
            // Flush whatever CobbleHud queued before our own draws.
            g.method_51452();
        } catch (Throwable ignored) {}
        Ui.begin(g);
        float f = on ? frac : 0f;
        try {
            Feel.under(w, h, f, pt);
            if (on) {
                WorldHud.screen(w, h, pt);
                crosshair(w, h);
            }

            // Combat log, only without CobbleHud.
            if (!cb) Log.render(w, h);

            // Staggered reveal as you enter battle: mon panel, then move buttons.
            float inL = on ? Ui.ease((now - onAt - 60) / 420f) : show;
            float inR = on ? Ui.ease((now - onAt - 160) / 420f) : show;

            g.method_51448().method_22903();
            try {
                // At inL = 0 the panel sits 210 px off to the left. At inR = 0 the buttons sit 260
                // px off to the right.
                g.method_51448().method_46416(-(1f - inL) * 210f, 0, 0);
                if (!cb) self(s, w, h, now);
            } finally {
                g.method_51448().method_22909();
            }

            g.method_51448().method_22903();
            try {
                g.method_51448().method_46416((1f - inR) * 260f, 0, 0);
                if (!cb) moves(s, w, h, pt, dt, lastSlots);
            } finally {
                g.method_51448().method_22909();
            }

            if (on) hints(w, h, now - onAt); // fading controls, once, early on

            if (on) Feel.combat(w, h, pt);
            ArenaFx.hud(w, h, pt);
            Feel.over(w, h);
        } finally {
            Ui.end();
            Proj.frameDone();
        }
    }

    private static String firstType(com.ralverix.townextend.client.xmasbattle.net.Packets.StateS2C s) {
        // Types are a comma list; an empty list falls back to "normal".
        return s.types().isEmpty() ? "normal" : s.types().split(",")[0];
    }

    /** The four move buttons: a diamond in the bottom-right that expands while
     *  locked on, aiming, right after a cast or while casting. */
    private static void moves(Packets.StateS2C s, float w, float h, float pt, float dt,
                              Ctrl.Slot[] sl) {
        // Status bit 10 = casting; it holds the buttons open too.
        boolean locked = s.lock() >= 0 || Ctrl.aimEntity >= 0
            || (Ctrl.ticks - Ctrl.flashAt) < 50
            || (s.status() & (1 << 10)) != 0;
        // An exponential approach toward 1 or 0 at a rate of dt * 9. At about 60 fps that is
        // roughly 14% per frame. The min(1, …) keeps a large dt from overshooting.
        expand += ((locked ? 1f : 0f) - expand) * Math.min(1f, dt * 9f);
        float e = Ui.ease(expand);

        // Button width and the diamond's offsets/centre all ease with the expansion.
        float bw = class_3532.method_16439(e, BH, BW), bh = BH;
        // The compact diamond uses 17.5 px offsets and widens to 56 × 24 px when fully expanded.
        float ox = class_3532.method_16439(e, 17.5f, 56f);
        float oy = class_3532.method_16439(e, 17.5f, 24f);
        float cx = w - 12f - class_3532.method_16439(e, 28.5f, 109f);
        float cy = h - class_3532.method_16439(e, 36f, 56f);

        float[][] c = {
            {cx, cy - oy}, // 0: top
            {cx - ox, cy}, // 1: left
            {cx + ox, cy}, // 2: right
            {cx, cy + oy}  // 3: bottom
        };

        // Types of the locked target, for the effectiveness sub-line.
        java.util.List<String> foeType = s.lockTypes() == null || s.lockTypes().isEmpty()
            ? java.util.List.of() : java.util.Arrays.asList(s.lockTypes().split(","));
        boolean chargeOn = (s.status() & (1 << 10)) != 0;
        // Distance to the locked target, for the out-of-range hint.
        double dist = -1;
        class_310 mcb = class_310.method_1551();
        class_1297 me = Ctrl.mob();
        class_1297 tg = s.lock() >= 0 && mcb.field_1687 != null ? mcb.field_1687.method_8469(s.lock()) : null;
        // dist stays -1 without both a controlled mob and a resolved lock target, which turns off
        // the out-of-range hint.
        if (me != null && tg != null) dist = me.method_5739(tg) - tg.method_17681() * 0.5;
        for (int i = 0; i < 4; i++) {
            float x = c[i][0] - bw / 2f, y = c[i][1] - bh / 2f;
            // DENIED buzz: a horizontal shake that decays.
            long since = Ctrl.ticks - Ctrl.denyAt;
            // The deny buzz lasts 7 ticks, with a 2.2 px amplitude falling linearly to zero.
            if (Ctrl.denySlot == i && since < 7)
                x += (float) Math.sin((since + pt) * 2.6) * 2.2f * (1f - since / 7f);
            button(i, x, y, bw, e, sl[i], foeType, dist, chargeOn, s.casting() == i, pt);
        }
    }

    private static void button(int i, float x, float y, float w, float e,
                               Ctrl.Slot sl, java.util.List<String> foeType,
                               double dist, boolean chargeOn, boolean charging, float pt) {
        float h = BH;
        if (sl == null) { // empty slot: subtle ghost pill
            Ui.pill("pill_flat", x, y, w, h, 0x9A15181F);
            Ui.pill("pill_line", x, y, w, h, 0x22FFFFFF);
            if (e > 0.6f)
                Ui.text("—", x + 12, y + h / 2f - 2.5f, 5f, Ui.a(0xFFFFFF, 0.5f * (e - 0.6f) / 0.4f), true);
            return;
        }
        int col = Ui.typeColor(sl.type());
        int cdL = live ? Ctrl.cooldownLeft(i) : lastCdLeft[i];
        // The total is floored at 1, so the fill division above can never divide by zero.
        int cdT = Math.max(1, live ? Ctrl.cdTotal[i] : lastCdTotal[i]);
        boolean ready = cdL <= 0;

        // ready-edge sweep: when a slot transitions to ready, play a one-shot shine.
        long now = System.currentTimeMillis();
        // The ready shine fires only on a live positive-to-zero transition. lastLeft is zeroed on
        // a switch-in, so a new mon's ready slots don't all flash at once.
        if (live && lastLeft[i] > 0 && cdL == 0) readyFlash[i] = now;
        if (live) lastLeft[i] = cdL;

        // PRESS feedback: the cast-ack bumps this slot for a few ticks.
        long since = Ctrl.ticks - Ctrl.flashAt;
        // The press pop runs 6 ticks from 1 down to 0, using pt for sub-tick smoothness.
        float pop = (Ctrl.flashSlot == i && since < 6) ? 1f - (since + pt) / 6f : 0f;
        // The press-pop scales the whole button around its centre.
        boolean popPushed = pop > 0f;
        // Translate to the centre, scale, then translate back, so the button grows about its
        // middle by up to 7%.
        if (popPushed) {
            Ui.g().method_51448().method_22903();
            float k = 1f + 0.07f * pop;
            Ui.g().method_51448().method_46416(x + w / 2f, y + h / 2f, 0);
            Ui.g().method_51448().method_22905(k, k, 1f);
            Ui.g().method_51448().method_46416(-(x + w / 2f), -(y + h / 2f), 0);
        }
        try {
            buttonBody(i, x, y, w, h, e, sl, foeType, dist, chargeOn, charging, pt, col, cdL, cdT, ready, now, pop);
        } finally { if (popPushed) Ui.g().method_51448().method_22909(); } // keep the matrix sane if a draw throws
    }

    private static void buttonBody(int i, float x, float y, float w, float h, float e, Ctrl.Slot sl,
                                   java.util.List<String> foeType, double dist, boolean chargeOn,
                                   boolean charging, float pt, int col, int cdL, int cdT, boolean ready,
                                   long now, float pop) {
        // Pulsing glow around the move being cast, on the game clock.
        if (charging) {
            float a = 0.65f + 0.3f * (float) Math.sin((Ctrl.ticks + pt) * 0.5);
            Ui.pill("pill_glow", x - 12, y - 12, w + 24, h + 24, Ui.a(Ui.shade(col, 1.2f), a));
        }
        // Offset shadow under the button.
        Ui.pill("pill_flat", x + 0.5f, y + 1.5f, w, h, 0x60000000);
        float capw = Math.min(w, h + 9f); // type-coloured cap
        // Compact width is BH = 22, so the cap fills the whole pill and there is no spine.
        // Expanded width 106 exceeds 31.5, so the dark body appears.
        boolean spine = w > h + 9.5f;     // wide → cap + dark body
        if (spine) Ui.pill("pill_flat", x, y, w, h, 0xF4232733, 0xF4171A22);
        int capTop = 0xFF000000 | Ui.shade(col, 1.1f);
        int capBottom = 0xFF000000 | Ui.shade(col, 0.80f);
        if (ready) Ui.pill("pill_flat", x, y, capw, h, capTop, capBottom);
        else {
            // Cooldown as a vertical fill: a dark base, with the coloured cap
            // drawn from YB down; YB moves up as the cooldown runs out.
            float k = class_3532.method_15363((cdL - (live ? pt : 0f)) / cdT, 0f, 1f);
            Ui.pill("pill_flat", x, y, capw, h, 0xFF4A4F5A, 0xFF3A3E47); // dark (discharged) base
            // The colour fills from YB down to the bottom edge. With h = 22 and k = 0.5 it covers
            // the lower 11 px; k = 1 shows only the dark base, and k = 0 a full cap.
            float YB = y + h * k;
            Ui.pillFrom("pill_flat", x, y, capw, h, YB, Ui.fade(capTop, 0.78f), Ui.fade(capBottom, 0.78f));
        }
        // Dark body over the cap's right end.
        if (spine)
            Ui.pill("pill_flat", x + capw - h * 0.55f, y, w - capw + h * 0.55f, h,
                0xFF232733, 0xFF171A22);
        // Border, brighter when ready.
        Ui.pill("pill_line", x, y, w, h, ready ? 0x38FFFFFF : 0x1CFFFFFF);

        // Type icon on the cap.
        float d = h - 6f, ix = spine ? x + 4f : x + (capw - d) / 2f, iy = y + 3f;
        Ui.icon(sl.type(), ix + d * 0.10f, iy + d * 0.10f, d * 0.80f,
            ready ? 0xFFFFFFFF : 0xFFD5D9E0);

        // Text fades in as the button expands.
        float te = class_3532.method_15363((e - 0.55f) / 0.45f, 0f, 1f); // text presence
        if (te > 0.01f) {
            // Name: step the size down, then ellipsize, so nothing crosses the button edge.
            float tx = x + capw + 2f;
            // The name's space stops short of the right-side timer or key badge.
            float avail = (x + w - 10f) - 6f - 3f - tx;
            float ns = 5.4f;
            String name = sl.name();
            float nw = Ui.width(name, ns, true);
            // The size shrinks in proportion but not below 4.3, and the name is then ellipsized.
            // Example: avail 40 and width 50 give 5.4 × 0.8 = 4.32.
            if (nw > avail) { ns = Math.max(4.3f, ns * avail / nw); name = Ui.fit(name, ns, true, avail); }
            // Sub-line: out of range, else effectiveness against the locked target
            // (non-status moves), else category and power.
            boolean outOfRange = dist >= 0 && sl.range() > 0 && dist > sl.range() * 1.08 + 0.5;
            String sub; int subCol;
            if (outOfRange) { sub = "Out of range"; subCol = 0xFFFFB347; }
            else if (!foeType.isEmpty() && sl.cat() != 2) {
                double m = Types.effectiveness(sl.type(), foeType);
                // A 0.01 band around 1 absorbs float error in the multiplier.
                if (m == 0) { sub = "No effect"; subCol = 0xFF9AA0AA; }
                else if (m > 1.01) { sub = "Super effective"; subCol = 0xFF5BE37D; }
                else if (m < 0.99) { sub = "Not very effective"; subCol = 0xFFFF8A65; }
                else { sub = "Effective"; subCol = 0xFFC9CED8; }
            } else {
                sub = (sl.cat() == 0 ? "Physical" : sl.cat() == 1 ? "Special" : "Status")
                    + (sl.power() > 0 ? " \u00b7 " + sl.power() : "");
                subCol = 0xFFA7ADB8;
            }
            float ny = y + h / 2f - ns / 2f - 2.6f; // name + sub centred as one block
            Ui.text(name, tx, ny, ns, Ui.fade(ready ? 0xFFFFFFFF : 0xFF8E94A0, te), true);
            Ui.text(sub, tx, ny + ns + 2.4f, 3.6f,
                Ui.fade(ready ? subCol : 0xFF6E7480, te), false);

            // While any move is casting, the key badge on ready buttons drops to half alpha.
            if (ready) key(i, x, y, w, h, Ui.fade(chargeOn ? 0x80FFFFFF : 0xFFFFFFFF, te), te);
            // Hold moves get a HOLD badge instead of the timer.
            if (sl.hold() > 0) {
                String hb = "HOLD";
                float hs = 3.1f;
                float hbw = Ui.width(hb, hs, true) + 5f;
                Ui.pill("pill", x + w - hbw - 3f, y - 3.2f, hbw, 6f,
                    Ui.fade(0xFF000000 | Ui.shade(col, ready ? 1.1f : 0.6f), te));
                Ui.text(hb, x + w - hbw - 0.5f, y - 3.2f + 3f - hs / 2f, hs, Ui.fade(0xFFFFFFFF, te), true);
            } else if (!ready) {
                // Right-aligned countdown: whole seconds above 1s, one decimal below.
                String tmr = cdL > 20 ? String.valueOf((cdL + 19) / 20)
                    : String.format(Locale.ROOT, "%.1f", cdL / 20f);
                Ui.textRight(tmr, x + w - 7f, y + h / 2f - 2.7f, 5.4f, Ui.fade(0xFFFFCC4D, te), true);
            }
        }
        // The compact key badge fades out as te rises. Between the two states both badges are
        // drawn cross-fading.
        if (te < 0.99f) { // compact key badge on the cap; fades as the text lands
            float ka = 1f - te;
            float kb = 8.5f, kx = x + capw - kb + 1.5f, ky = y + h - kb + 1.5f;
            Ui.sprite("disc", kx - 0.6f, ky - 0.6f, kb + 1.2f, kb + 1.2f, Ui.a(0x12151C, ka));
            Ui.sprite("disc", kx, ky, kb, kb, Ui.a(ready ? 0x39404F : 0x2A2E37, ka));
            String num = String.valueOf(i + 1);
            Ui.text(num, kx + kb / 2f - Ui.width(num, 3.9f, true) / 2f, ky + kb / 2f - 1.95f, 3.9f,
                Ui.a(ready ? 0xFFFFFF : 0xFFCC4D, ka), true);
        }

        // Ready shine: a sweep across the button plus an expanding rim.
        long rcd = now - readyFlash[i];
        // The shine lasts 480 ms. Queued draws are flushed before the scissor so they aren't
        // clipped, and flushed again so the shine is clipped before the scissor is removed.
        if (live && rcd < 480) { // scissored so the sweep stays in the button
            float t = rcd / 480f;
            float sw = 26f, sx = x - sw + (w + sw) * Ui.ease(t);
            Ui.flush();
            Ui.g().method_44379((int) x, (int) y, (int) Math.ceil(x + w), (int) Math.ceil(y + h));
            try {
                Ui.sprite("shine", sx, y, sw * 2, h, Ui.fade(0xB0FFFFFF, 1f - t));
            } finally {
                Ui.flush();
                Ui.g().method_44380();
            }
            // The rim grows to 125% of the button while it fades.
            float gr = 1f + Ui.ease(t) * 0.25f;
            Ui.pill("pill_line", x + w / 2 - w * gr / 2, y + h / 2 - h * gr / 2, w * gr, h * gr,
                Ui.a(Ui.shade(col, 1.3f), 0.8f * (1f - t)));
        }
        // While casting, dim the other ready buttons.
        if (chargeOn && !charging && ready)
            Ui.pill("pill_flat", x, y, w, h, 0x50000000);
        // White flash on press.
        if (pop > 0f) Ui.pill("pill_flat", x, y, w, h, Ui.a(0xFFFFFF, 0.35f * pop));
    }

    /** Key-number badge on the right of a ready, expanded button. */
    private static void key(int i, float x, float y, float w, float h, int argb, float te) {
        float kc = 10f;
        float kx = x + w - kc - 6f, ky = y + h / 2f - kc / 2f;
        Ui.panel("panel", kx, ky, kc, kc, 3f, Ui.fade(0xFF39404F, te), Ui.fade(0xFF2C3240, te));
        String k = String.valueOf(i + 1);
        Ui.text(k, kx + kc / 2f - Ui.width(k, 4.6f, true) / 2f, ky + kc / 2f - 2.3f, 4.6f, argb, true);
    }

    /** The controlled mon's panel: type disc, name, level, shield and HP bars,
     *  status chips and stat stages. */
    private static void self(Packets.StateS2C s, float w, float h, long now) {
        float pw = 172f, ph = 40f;
        float px = 8f, py = h - 8f - ph - 10f;
        String[] ts = s.types().isEmpty() ? new String[]{"normal"} : s.types().split(",");
        int col = Ui.typeColor(ts[0]);

        // HP: smooth approach + a lagging "lost HP" tail + hurt-shake.
        float max = Math.max(1, s.maxHp()), hp = s.hp();
        // A negative shownHp means nothing has been shown yet. The bar snaps to the true HP rather
        // than animating up from zero.
        if (shownHp < 0) { shownHp = hp; lagHp = hp; }
        // Drops of 0.5 HP or less don't restart the tail's hold timer.
        if (hp < shownHp - 0.5f) hurtSeenAt = now;
        // Each frame closes 30% of the gap to the true HP.
        shownHp += (hp - shownHp) * 0.30f;
        // The tail never sits below the bar. After a 450 ms hold since the last drop, it closes 8%
        // of its gap per frame.
        if (lagHp < shownHp) lagHp = shownHp;
        else if (now - hurtSeenAt > 450) lagHp += (shownHp - lagHp) * 0.08f;
        float f = class_3532.method_15363(shownHp / max, 0f, 1f);
        float lag = class_3532.method_15363(lagHp / max, 0f, 1f);
        // HURT: brief red tint + shake after a hit.
        long since = now - Feel.hurtAt();
        // The red tint and shake fade linearly over 380 ms after Feel.hurtAt.
        float hurt = Math.max(0f, 1f - since / 380f);
        float jx = hurt > 0 ? (float) Math.sin(now * 0.09) * 2.6f * hurt : 0;
        float jy = hurt > 0 ? (float) Math.cos(now * 0.11) * 1.2f * hurt : 0;
        px += jx; py += jy;

        Ui.panel("panel", px + 0.5f, py + 1.5f, pw, ph, 8f, 0x50000000); // offset shadow
        Ui.panel("panel", px, py, pw, ph, 8f, 0xE6161A23, 0xE60E1117);
        if (hurt > 0) Ui.panel("panel", px, py, pw, ph, 8f, Ui.a(0xFF3B30, 0.28f * hurt));
        // Edge pulses red below 25% HP.
        int edge = f < 0.25f ? Ui.a(0xFF4D4D, 0.45f + 0.35f * (float) Math.sin(Ctrl.ticks * 0.3))
            : 0x22FFFFFF;
        Ui.panel("panel_line", px, py, pw, ph, 8f, edge);

        // Primary type: soft glow, shaded disc and the type icon.
        float d = ph - 10f;
        Ui.sprite("glow", px + 5f - d * 0.35f, py + 5f - d * 0.35f, d * 1.7f, d * 1.7f, Ui.a(col, 0.22f));
        Ui.sprite("disc", px + 5f, py + 5f, d, d, 0xFF000000 | Ui.shade(col, 1.08f), 0xFF000000 | Ui.shade(col, 0.82f));
        Ui.icon(ts[0], px + 5f + d * 0.20f, py + 5f + d * 0.20f, d * 0.60f, 0xFFFFFFFF);
        // Dual type: a small secondary disc on the primary's lower-right.
        if (ts.length > 1) {
            float bd = 12f;
            float bx = px + 5f + d - bd + 3f, by = py + 5f + d - bd + 3f;
            int c2 = Ui.typeColor(ts[1]);
            Ui.sprite("disc", bx - 1f, by - 1f, bd + 2f, bd + 2f, 0xFF12151C);
            Ui.sprite("disc", bx, by, bd, bd, 0xFF000000 | c2);
            Ui.icon(ts[1], bx + bd * 0.18f, by + bd * 0.18f, bd * 0.64f, 0xFFFFFFFF);
        }

        float nx = px + 5f + d + 6f; // gap
        // Name fitted to the space left of the level.
        String lv = "Nv. " + s.level();
        float lvW = Ui.width(lv, 4.6f, false);
        Ui.text(Ui.fit(s.name(), 6.5f, true, (px + pw - 8f) - lvW - 4f - nx),
            nx, py + 7f, 6.5f, 0xFFFFFFFF, true);
        Ui.text(lv, px + pw - 8f - lvW, py + 8f, 4.6f, 0xFFB8BEC9, false);

        float bx = nx, by = py + 18f, bw = (px + pw - 8f) - nx;
        // Shield bar above the HP bar, when guarding is enabled.
        // Status bit 25 = broken, bit 24 = up.
        if (CustomCobbleBattle.config.guard_enabled) {
            float sh = Proto.shield(s.status());
            boolean broken = (s.status() & (1 << 25)) != 0;
            boolean up = (s.status() & (1 << 24)) != 0;
            // The shield row stays hidden while the shield is effectively full and neither flag is
            // set.
            if (sh < 0.999f || up || broken) {
                Ui.pill("pill_flat", bx, by - 3.4f, bw, 2.2f, 0xFF07090D); // inset tray
                // Broken pulses red; up and idle have their own colours.
                int sc = broken ? Ui.a(0xFF5A4A, 0.55f + 0.45f * (float) Math.sin(Ctrl.ticks * 0.5))
                    : up ? 0xFFBFF4FF : 0xFF5FB8E8;
                if (sh > 0.01f)
                    Ui.pill("pill_flat", bx + 0.3f, by - 3.1f, Math.max(2f, (bw - 0.6f) * sh), 1.6f, sc);
            }
        }
        Ui.pill("pill_flat", bx, by, bw, 6f, 0xFF07090D); // inset tray
        // lag tail: the HP just lost, bleeding down to the true value
        if (lag > f) Ui.pill("pill_flat", bx + 0.5f, by + 0.5f, Math.max(5f, (bw - 1f) * lag), 5f,
            hurt > 0 ? 0xFFFF6B5B : 0xFFFFFFFF);
        if (f > 0) Ui.pill("pill", bx + 0.5f, by + 0.5f, Math.max(5f, (bw - 1f) * f), 5f,
            Ui.hpColorTop(f), Ui.hpColorBottom(f));
        String hpTxt = s.hp() + "/" + s.maxHp();
        Ui.textRight(hpTxt, px + pw - 8f, by + 9f, 4.4f, 0xFFD9DEE6, false);

        // Status chips: one row left of the HP text; overflow collapses into "+N".
        int st = s.status();
        float cy = by + 12f;
        float limit = px + pw - 8f - Ui.width(hpTxt, 4.4f, false) - 4f; // left of the hp text
        List<Object[]> chips = new ArrayList<>();
        if ((st & 1) != 0) chips.add(new Object[]{"PARALYZED", 0xF2C12E, 0xFF1E1A10});
        if ((st & (1 << 15)) != 0) chips.add(new Object[]{"BURNED", 0xF08030, 0xFF2A1004});
        if ((st & (1 << 16)) != 0) chips.add(new Object[]{"POISONED", 0xB060C0, 0xFF1E0A22});
        if ((st & (1 << 19)) != 0) chips.add(new Object[]{"BADLY POISONED", 0x9040D0, 0xFFFFFFFF});
        if ((st & (1 << 17)) != 0) chips.add(new Object[]{"ASLEEP", 0x9AB0D0, 0xFF101826});
        if ((st & (1 << 18)) != 0) chips.add(new Object[]{"FROZEN", 0x8FE0F8, 0xFF0A2028});
        if ((st & (1 << 20)) != 0) chips.add(new Object[]{"CONFUSED", 0xF85888, 0xFF2A0812});
        if ((st & (1 << 21)) != 0) chips.add(new Object[]{"SEEDED", 0x78C850, 0xFF0E2008});
        if ((st & 2) != 0) chips.add(new Object[]{"CHARGED", 0xFFB020, 0xFF241800});
        if ((st & 4) != 0) chips.add(new Object[]{"PROTECT", 0x3CCB8A, 0xFF0D2219});
        if ((st & 8) != 0) chips.add(new Object[]{"ENDURE", 0xFF7A3D, 0xFF240F00});
        if ((st & 0x10) != 0) chips.add(new Object[]{"L. SCREEN", 0xF5D76E, 0xFF231D06});
        if ((st & 0x20) != 0) chips.add(new Object[]{"REFLECT", 0x7FB2FF, 0xFF0B1A33});
        if ((st & 0x40) != 0) chips.add(new Object[]{"SUBSTITUTE", 0xC9A66B, 0xFF221A0D});
        // If both bits are set, "KNOCKED DOWN" wins over bit 22.
        if ((st & (1 << 23)) != 0) chips.add(new Object[]{"KNOCKED DOWN", 0xFFB347, 0xFF2A1800});
        else if ((st & (1 << 22)) != 0) chips.add(new Object[]{"POR LOS AIRES", 0x6CD6FF, 0xFF06202C});
        float sxc = bx;
        for (int ci = 0; ci < chips.size(); ci++) {
            var c = chips.get(ci);
            // The "+N" count includes the chip that doesn't fit. Example: with 5 chips and ci = 3,
            // it shows "+2".
            String more = "+" + (chips.size() - ci);
            // This chip must fit together with a "+N" marker unless it is the last one.
            boolean last = ci == chips.size() - 1;
            float need = chipWidth((String) c[0]) + (last ? 0f : chipWidth(more) + 2f);
            // The ci > 0 test means the first chip always draws, even when it alone exceeds the
            // limit.
            if (sxc + need > limit && ci > 0) { // full: "+N" and stop
                chip(sxc, cy, true, more, 0x8A909C, 0xFFFFFFFF);
                break;
            }
            sxc = chip(sxc, cy, true, (String) c[0], (Integer) c[1], (int) c[2]);
        }

        // Stat stages: a chip per changed stat above the panel, with an up/down
        // chevron, the stat label and the signed stage.
        float cx = px;
        for (int i = 0; i < 7; i++) {
            int sv = Proto.stage(s.stages(), i);
            if (sv != 0) {
                String lab = Proto.STAT_ES[i];
                String val = (sv > 0 ? "+" : "") + sv;
                // Raised stages get a warm colour and an upward chevron. Lowered ones get blue and
                // a chevron turned 180°.
                int c = sv > 0 ? 0xFF7A4D : 0x4DA3FF;
                float cw = 10.5f + Ui.width(lab, 4f, true) + 2.5f + Ui.width(val, 4f, true) + 4f;
                Ui.pill("pill_flat", cx, py - 11.5f, cw, 9f, 0xD8121620);
                Ui.spriteRot("chevron", cx + 5.5f, py - 7f, 7f, 7f, sv > 0 ? 0f : 180f, 0xFF000000 | c);
                Ui.text(lab, cx + 10.5f, py - 9f, 4f, 0xFFFFFFFF, true);
                Ui.text(val, cx + 10.5f + Ui.width(lab, 4f, true) + 2.5f, py - 9f, 4f, 0xFF000000 | c, true);
                cx += cw + 3f;
            }
        }
    }

    private static float chipWidth(String t) { return Ui.width(t, 3.8f, true) + 7f; }

    /** Status chip: shaded colour fill + ink text; returns the next x. */
    private static float chip(float x, float cy, boolean on, String t, int col, int ink) {
        if (!on) return x;
        float s = 3.8f, h = 7f, w = Ui.width(t, s, true) + 7f;
        Ui.pill("pill", x, cy - h / 2f, w, h,
            0xFF000000 | Ui.shade(col, 1.05f), 0xFF000000 | Ui.shade(col, 0.85f));
        Ui.text(t, x + 3.5f, cy - s / 2f, s, ink, true);
        return x + w + 2f;
    }

    /** Center reticle: smaller and fainter while something is aimed at. */
    private static void crosshair(float w, float h) {
        boolean onSomething = Ctrl.aimEntity >= 0;
        float s = onSomething ? 7f : 9f;
        Ui.sprite("crosshair", w / 2f - s / 2f, h / 2f - s / 2f, s, s,
            onSomething ? 0x70FFFFFF : 0xB0FFFFFF);
    }

    /** The controls, shown once early in a battle, then faded out.
     *  Bottom-centered with a dark pill behind each key. */
    private static final String[][] HINTS = {
        {"Left click", "Attack"}, {"1-4", "Moves"}, {"Hold 1-4", "Charge"}, {"F", "Combo / Heal"}, {"Right click", "Dodge"},
        {"Hold Q", "Shield"}, {"Middle click", "Lock on"}, {"Shift", "Drop"},
        {"N", "Choose"}, {"J", "Leave"},
    };
    private static void hints(float w, float h, long age) {
        if (age > 12000) return;
        // The hints fade in between 500 and 900 ms after the HUD turns on. They hold, then fade
        // out from 11.2 s to 12 s.
        float a = Math.min(Ui.ease((age - 500) / 400f), age > 11200 ? 1f - (age - 11200) / 800f : 1f);
        if (a <= 0.01f) return;
        float s = 3.8f, total = 0;
        // This width sum must match the per-entry advance in the drawing loop, or the row won't be
        // centred.
        for (String[] k : HINTS) total += Ui.width(k[0], s, true) + 5f + 2f + Ui.width(k[1], s, false) + 7f;
        // While fading in or out, the row also sits up to 6 px lower.
        float x = w / 2f - total / 2f, y = h - 10f + (1f - a) * 6f;
        // Ui.alpha dims every draw in the row, so it is put back to 1 afterwards.
        Ui.alpha = a;
        for (String[] k : HINTS) {
            float kw = Ui.width(k[0], s, true) + 5f;
            Ui.pill("pill_flat", x, y - 1f, kw, 7f, 0xB0000000);
            Ui.text(k[0], x + 2.5f, y + 2.5f - s / 2f, s, 0xFFFFFFFF, true);
            x += kw + 2f;
            Ui.text(k[1], x, y + 2.5f - s / 2f, s, 0xCCFFFFFF, false, 0x60000000);
            x += Ui.width(k[1], s, false) + 7f;
        }
        Ui.alpha = 1f;
    }
}

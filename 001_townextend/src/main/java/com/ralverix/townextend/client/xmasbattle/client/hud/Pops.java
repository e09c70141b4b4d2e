package com.ralverix.townextend.client.xmasbattle.client.hud;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Quiet;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * World-space pop-ups projected every frame, so every number and word follows its 3D position.
 * Damage and healing numbers and status text from hit packets. Nothing is shown when disabled.
 */
@Environment(EnvType.CLIENT)
public final class Pops {
    private Pops() {}

    // Bright fills with a dark outline so they read over any scene.
    private static final int YELLOW = 0xFFE24A;
    private static final int ORANGE = 0xFF9A2E;
    private static final int RED = 0xFF5A4A;
    private static final int GREY = 0xC9CED8;
    private static final int WHITE = 0xFFFFFF;
    private static final int GREEN = 0x5CFF8A;
    private static final int BLUE = 0x9FD8FF;
    private static final int PURPLE = 0xD79BFF;
    private static final int CYAN = 0x8FF3FF;
    private static final int OUTLINE = 0x1A1206; // outline + contact shadow colour

    @Environment(EnvType.CLIENT)
    private static final class Pop {
        int entity;
        double x, y, z; // the projected-to point, world space
        String label, number; // number (big) + label (word); either may be null
        int labelCol, numberCol;
        float size;
        long at;
        int life;
        float drift; // sideways screen-space lean once it rises
        int stack;          // how many newer pops on the same target pushed this one up
        float stackShown;   // eased visual stack count for the rise
    }

    private static final List<Pop> POPS = new ArrayList<>();
    private static final Random R = new Random();
    private static int side = 1; // alternates pops left/right so damage stays readable

    public static void clear() {
        POPS.clear();
    }

    public static void hit(Packets.HitS2C h) {
        if (!CustomCobbleBattle.config.damage_numbers || !Ctrl.active()) return;
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_1297 e = mc.field_1687.method_8469(h.entity());
        class_1297 me = Ctrl.mob();
        if (e != null && e == me && Quiet.on()) return; // tactical quiet: no own-mob damage
        // nothing further than 48 blocks from your mob gets a pop
        class_243 at = new class_243(h.x(), h.y(), h.z());
        // Squared distances avoid a square root: 48 * 48 = 2304. With no own mob, nothing is
        // dropped for distance.
        if (me != null && me.method_19538().method_1025(at) > 48 * 48) return;
        int f = h.flags();
        // Colours key off Ctrl.entity, not the mob fetched above, so they still work when the
        // entity isn't loaded client-side.
        boolean mine = h.entity() == Ctrl.entity;
        Pop p = new Pop();
        p.entity = h.entity();
        // Defaults for every outcome; branches below override them. Branch order is the priority:
        // only the first matching flag is shown, so a heal flag hides every other outcome in the
        // same packet.
        p.size = 8.6f;
        p.life = 1150;
        // --- positive things: heals ---
        if ((f & 0x800) != 0) {
            // recovery: the amount healed, e.g. "+180"
            if (h.amount() <= 0) return;
            p.number = "+" + h.amount();
            p.numberCol = GREEN;
            p.size = 7.6f;
        } else if ((f & 0x8000) != 0) {
            // parried
            p.label = "Parried!";
            p.labelCol = CYAN;
            p.size = 10.5f;
            p.life = 1000;
        } else if ((f & 0x10000) != 0) {
            // shield broken
            p.label = "Shield broken!";
            p.labelCol = RED;
            p.size = 10.5f;
            p.life = 1300;
            if (h.amount() > 0) p.number = Integer.toString(h.amount());
            p.numberCol = mine ? RED : WHITE;
        } else if ((f & 0x4000) != 0) {
            // blocked: reduced damage applied
            p.label = "Blocked";
            p.labelCol = BLUE;
            p.size = 6.4f;
            p.life = 750;
            if (h.amount() > 0) p.number = Integer.toString(h.amount());
            p.numberCol = mine ? RED : WHITE;
        } else if ((f & 0x20000) != 0) {
            // the move was interrupted
            p.label = "Interrupted!";
            p.labelCol = ORANGE;
            p.size = 8.6f;
            p.life = 1000;
        } else if ((f & 0x20) != 0) {
            p.label = "Dodged!";
            p.labelCol = BLUE;
            p.life = 800;
        } else if ((f & 0x40) != 0) {
            p.label = "Protected!";
            p.labelCol = GREEN;
            p.life = 800;
        } else if ((f & 8) != 0) {
            // nothing happened to the hp - the outcome is still worth showing
            p.label = "No effect";
            p.labelCol = GREY;
            p.life = 900;
        } else if (h.amount() <= 0) {
            // The word-only outcomes above still show at zero or negative amounts; every numeric
            // outcome from here on needs a positive amount.
            return;
        } else if ((f & 0x400) != 0) {
            // a small number only, red on my own mob
            p.number = Integer.toString(h.amount());
            p.numberCol = mine ? RED : PURPLE;
            p.size = 6.2f;
            p.life = 800;
        } else {
            // ---- a regular hit ----
            boolean crit = (f & 1) != 0, sup = (f & 2) != 0, weak = (f & 4) != 0;
            boolean plain = (f & 0x2000) != 0;
            p.number = Integer.toString(h.amount());
            // priority: supereffective beats critical beats everything else; resisted only shows
            // when nothing stronger is happening
            if (sup) {
                p.label = crit ? "Critical! Super effective!"
                               : "Super effective!";
                p.labelCol = ORANGE;
            } else if (weak) {
                p.label = crit ? "Critical!"
                               : "Not very effective";
                p.labelCol = crit ? ORANGE : GREY;
            } else if (crit) {
                p.label = "Critical!";
                p.labelCol = ORANGE;
            } else if (!plain) {
                p.label = "Effective!";
                p.labelCol = YELLOW;
            }
            // hits on my own mob are red; resisted hits white, neutral yellow, crit/supereffective orange
            p.numberCol = mine ? RED
                    : weak && !crit ? WHITE : !sup && !crit ? YELLOW : ORANGE;
            // Sizes multiply. A supereffective crit is 8.6 * 1.18 * 1.22 ≈ 12.4, and with flag
            // 0x10 it becomes ≈ 15.5 and lasts 1500ms.
            p.size = plain ? 7.2f : 8.6f; // plain hits: smaller
            if (sup) p.size *= 1.18f;
            if (crit) p.size *= 1.22f;
            if ((f & 0x10) != 0) { p.size *= 1.25f; p.life = 1500; }
            // These replace whatever label was chosen above; 0x100 runs last, so "Endured!" wins
            // over "Substitute".
            if ((f & 0x80) != 0) p.label = "Substitute";
            if ((f & 0x100) != 0) p.label = "Endured!";
        }
        // around the hit point with a small random spread; the position is projected every frame
        float w = e != null ? e.method_17681() : 1f, tall = e != null ? e.method_17682() : 1f;
        // Flipped before use, so the first pop leans to the negative side. Drift is 0.6 to 1.2 in
        // magnitude.
        side = -side; // alternate sides per pop so every pop is individually readable
        p.drift = side * (0.6f + R.nextFloat() * 0.6f); // grows as it rises
        // Horizontal spread is ±0.2 of the entity width; vertically the pop starts 0.3 of the
        // height below the hit point, plus up to 0.15.
        p.x = at.field_1352 + (R.nextDouble() - 0.5) * w * 0.4;
        p.y = at.field_1351 - tall * 0.3 + R.nextDouble() * 0.15;
        p.z = at.field_1350 + (R.nextDouble() - 0.5) * w * 0.4;
        p.at = System.currentTimeMillis();
        // a new pop on the same target within 700ms lifts the earlier ones
        for (Pop o : POPS) {
            // Only recent pops on the same entity are lifted. The new one starts at stack 0, so it
            // sits lowest.
            if (o.entity == p.entity && p.at - o.at < 700) o.stack++;
        }
        // Insertion order keeps the oldest at index 0, so the cap below drops the oldest first.
        POPS.add(p);
        while (POPS.size() > 40) POPS.remove(0);
    }

    /**
     * A floating word at a world position. Projected like every pop.
     */
    public static void say(class_243 at, String word, int rgb) {
        if (!CustomCobbleBattle.config.damage_numbers || !Ctrl.active() || at == null) return;
        Pop p = new Pop();
        // No stacking pass runs here, so repeated words at one point overlap.
        p.entity = -1;
        p.label = word;
        p.labelCol = rgb;
        p.size = 9f;
        p.life = 900;
        p.x = at.field_1352;
        p.y = at.field_1351 + 0.3;
        p.z = at.field_1350;
        p.at = System.currentTimeMillis();
        POPS.add(p);
        while (POPS.size() > 40) POPS.remove(0);
    }

    /**
     * A floating word over an entity's head. A null entity or a null word is a no-op so callers
     * never need to special-case.
     */
    public static void over(class_1297 e, String word, int rgb, float size) {
        if (e == null || word == null || !CustomCobbleBattle.config.damage_numbers || !Ctrl.active()) return;
        Pop p = new Pop();
        p.entity = e.method_5628();
        p.label = word;
        p.labelCol = rgb;
        p.size = size;
        p.life = 1300;
        side = -side;
        p.drift = side * 0.5f; // off to one side so stacked calls don't sit on top of each other
        p.x = e.method_23317();
        p.y = e.method_23318() + e.method_17682() * 0.8; // high over the head
        p.z = e.method_23321();
        p.at = System.currentTimeMillis();
        for (Pop o : POPS) { // same-target words don't pile on the same spot
            // A wider window than hits (900ms vs 700ms), because word pops live longer.
            if (o.entity == p.entity && p.at - o.at < 900) o.stack++;
        }
        POPS.add(p);
        while (POPS.size() > 40) POPS.remove(0);
    }

    /**
     * Announce status transitions (the flags bitmask) as floating words over a mob. */
    public static void status(class_1297 e, int bits) {
        // badly poisoned wins over poisoned so only one poison word shows
        if ((bits & 1) != 0) over(e, "Paralyzed!", YELLOW, 9.4f);
        // Each set bit calls over() at the same instant, so several transitions in one call stack
        // upward rather than overlapping.
        if ((bits & 0x8000) != 0) over(e, "Burned!", 0xFF8A3A, 9.4f);
        if ((bits & 0x80000) != 0) over(e, "Badly poisoned!", 0xB45CFF, 9.4f);
        else if ((bits & 0x10000) != 0) over(e, "Poisoned!", 0xC77DFF, 9.4f);
        if ((bits & 0x20000) != 0) over(e, "Asleep!", 0xB8C4D8, 9.4f);
        if ((bits & 0x40000) != 0) over(e, "Frozen!", 0x8FE8FF, 9.4f);
        if ((bits & 0x100000) != 0) over(e, "Confused!", 0xFF9AD5, 9.4f);
        if ((bits & 0x200000) != 0) over(e, "Seeded!", 0x8FE06A, 9.4f);
    }

    /**
     * A floating stat change over the mob; the stat name comes from STAT_ES.
     */
    public static void stat(class_1297 e, int stat, int delta) {
        // A zero delta or an index outside STAT_ES shows nothing.
        if (delta == 0 || stat < 0 || stat >= Proto.STAT_ES.length) return;
        boolean extreme = Math.abs(delta) >= 7;
        // A delta of 7 or more either way shows the extreme word instead of a number. Otherwise 2
        // gives " +2" and -1 gives " -1", because the minus sign comes from the number itself.
        String what = extreme ? (delta > 0 ? " al máximo" : " al mínimo") : (delta > 0 ? " +" : " ") + delta;
        over(e, Proto.STAT_ES[stat] + what, delta > 0 ? 0xFF8A5A : 0x6AB4FF, 7.6f);
    }

    /**
     * Project and draw every pop using the captured per-frame camera data.
     */
    public static void screen(float gw, float gh, float pt) {
        if (POPS.isEmpty()) return;
        long now = System.currentTimeMillis();
        class_243 cam = Proj.cam();
        var it = POPS.iterator();
        while (it.hasNext()) {
            Pop p = it.next();
            float age = now - p.at;
            // Removal goes through the iterator so expired pops can be dropped mid-loop.
            if (age >= p.life) { it.remove(); continue; }
            float t = age / p.life;
            // rises 0.55 blocks over its life, decelerating so it settles instead of flying off
            float rise = 1 - (1 - t) * (1 - t);
            class_243 at = new class_243(p.x, p.y + 0.55 * rise, p.z);
            float[] s = Proj.screen(at, gw, gh);
            // The pop stays in the list, so it reappears if the camera turns back before its life
            // ends.
            if (s == null) continue; // behind the camera - skip quietly
            // distance falloff baked into size
            double dist = cam.method_1022(at);
            // Scale is 1.15 up to 4 blocks, 0.75 at 20, and the 0.6 floor from 26 blocks on.
            float k = class_3532.method_15363(1.25f - (float) dist / 40f, 0.6f, 1.15f);
            // pop-in: starts ~75% bigger and settles within 150ms
            float in = class_3532.method_15363(age / 150f, 0f, 1f);
            // At age 0 this is 1.75; at 75ms about 1.11; from 150ms on it is exactly 1.
            float pop = 1f + 0.75f * (1 - in) * (1 - in) - 0.08f * (float) Math.sin(in * Math.PI);
            // full alpha for 70% of life, then fade out
            float alpha = t < 0.7f ? 1f : 1f - (t - 0.7f) / 0.3f;
            // Also a 50ms fade-in that starts at 20% alpha, not zero.
            alpha *= class_3532.method_15363(age / 50f, 0.2f, 1f);
            float size = p.size * k * pop;
            // the visible stack eases toward the real one and lifts the pop
            p.stackShown += (p.stack - p.stackShown) * 0.25f;
            float cx = s[0] + p.drift * p.size * k * (0.6f + 0.8f * rise);
            float cy = s[1] - p.stackShown * p.size * k * 1.9f; // each newer hit lifts the stack a notch
            // label size: smaller than the number above it
            float ls = Math.max(3.6f, p.size * 0.56f) * k * (1f + (pop - 1f) * 0.5f);
            if (p.number != null) {
                outlined(p.number, cx, cy - size, size, p.numberCol, alpha, true);
                if (p.label != null) outlined(p.label, cx, cy - size - ls * 1.55f, ls, p.labelCol, alpha, true);
            } else if (p.label != null) {
                outlined(p.label, cx, cy - ls * 1.3f, ls * 1.25f, p.labelCol, alpha, true);
            }
        }
    }

    /**
     * Draws text centred on cx with an eight-direction outline ring, a contact shadow below, then
     * the fill on top.
     */
    private static void outlined(String s, float cx, float y, float size, int rgb, float alpha, boolean bold) {
        if (alpha <= 0.01f) return;
        float x = cx - Ui.width(s, size, bold) / 2f;
        // Example: size 10 gives 0.85; below about 5.3 the 0.45 floor applies.
        float o = Math.max(0.45f, size * 0.085f); // outline offset
        int out = Ui.a(OUTLINE, alpha * 0.92f);
        for (int i = 0; i < 8; i++) { // full ring of eight offsets
            double a = i * Math.PI / 4;
            Ui.text(s, x + (float) Math.cos(a) * o, y + (float) Math.sin(a) * o, size, out, bold);
        }
        // Draw order matters: ring, then shadow, then fill last so it stays on top.
        Ui.text(s, x, y + o * 1.6f, size, Ui.a(OUTLINE, alpha * 0.6f), bold); // contact shadow
        Ui.text(s, x, y, size, Ui.a(rgb, alpha), bold);
    }
}

package com.ralverix.townextend.client.xmasbattle.client.hud;

import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Names;
import com.ralverix.townextend.client.xmasbattle.client.fx.ComboFx;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;

/**
 * The battle log: one line per cast, hit outcome, status and faint, plus the lines other parts
 * add. The custom HUD draws the newest lines itself; the Cobblemon-style HUD reads them through
 * {@link #recent}.
 */
@Environment(EnvType.CLIENT)
public final class Log {
    private Log() {}

    /** Lines kept, oldest dropped first. */
    private static final int KEEP = 40;
    /** The custom HUD shows a line this long, the last 600 ms of it fading out. */
    private static final long SHOWN_MS = 8000;

    private record Line(String text, int rgb, long at) {}

    private static final Deque<Line> LINES = new ArrayDeque<>();

    /** Appends a line in colour 0xRRGGBB. */
    public static void add(String text, int rgb) {
        if (text == null || text.isEmpty()) return;
        LINES.addLast(new Line(text, rgb & 0xFFFFFF, System.currentTimeMillis()));
        while (LINES.size() > KEEP) LINES.removeFirst();
    }

    public static void clear() {
        LINES.clear();
    }

    /** The last n lines, oldest first; element [0] of each is its text. */
    static List<String[]> recent(int n) {
        List<String[]> out = new ArrayList<>();
        Iterator<Line> it = LINES.descendingIterator();
        while (it.hasNext() && out.size() < n) out.add(0, new String[] {it.next().text()});
        return out;
    }

    /** Move events of the own battle: casts, stat changes, statuses and faints. */
    public static void fx(Packets.FxS2C p) {
        if (!Ctrl.active()) return;
        String mv = p.move();
        if (mv == null) return;
        switch (mv) {
            case Proto.FX_FAINT -> add(name(p.caster()) + " fainted!", 0xFF8A7A);
            case Proto.FX_STATUS -> {
                // Phase 6 is a confused mon hurting itself; the hit line carries the damage.
                if (p.phase() == Proto.FAIL) add(name(p.caster()) + " hurt itself in its confusion!", 0xFF9AD5);
                else status(name(p.caster()), p.flags());
            }
            case Proto.FX_STAT -> {
                // Low nibble: the stat; next nibble: the stage change plus 8 (±7 when it could
                // not move).
                int stat = p.flags() & 0x0F, change = ((p.flags() >> 4) & 0x0F) - 8;
                if (change == 0 || stat >= Proto.STAT_ES.length) return;
                String who = name(p.caster()) + "'s " + Proto.STAT_ES[stat];
                String how = change >= 7 ? " won't go any higher!" : change <= -7 ? " won't go any lower!"
                        : change >= 2 ? " rose sharply!" : change > 0 ? " rose!"
                        : change <= -2 ? " harshly fell!" : " fell!";
                add(who + how, change > 0 ? 0xFF8A5A : 0x6AB4FF);
            }
            default -> {
                // A cast is logged once, on its release. Basic jabs and chain hits are left out:
                // they come several a second.
                if (p.phase() != Proto.RELEASE || ComboFx.isChain(mv) || ComboFx.isBasic(mv)) return;
                String id;
                if (mv.startsWith("~g:")) {
                    // "~g:type:cat:id" carries the display id in its fourth field.
                    String[] f = mv.split(":");
                    if (f.length < 4) return;
                    id = f[3];
                } else if (mv.startsWith("~")) {
                    return;
                } else {
                    id = mv;
                }
                add(name(p.caster()) + " used " + Names.move(id) + "!", p.caster() == Ctrl.entity ? 0xFFFFFF : 0xFFD0A0);
            }
        }
    }

    /** Hit outcomes, one line for what the flags say, the most telling first. */
    public static void hit(Packets.HitS2C h) {
        if (!Ctrl.active()) return;
        int f = h.flags();
        String who = name(h.entity());
        if ((f & Proto.HIT_HEAL) != 0) {
            if (h.amount() > 0) add(who + " regained " + h.amount() + " HP.", 0x7CF29A);
            return;
        }
        if ((f & Proto.HIT_PARRY) != 0) { add(who + " parried the attack!", 0x6AE8FF); return; }
        if ((f & Proto.HIT_MISS) != 0) { add(who + " avoided the attack!", 0x9AB8FF); return; }
        if ((f & Proto.HIT_BLOCK) != 0) { add(who + " protected itself!", 0x7CF29A); return; }
        if ((f & Proto.HIT_IMMUNE) != 0) { add("It doesn't affect " + who + "…", 0xAAAAAA); return; }
        if ((f & Proto.HIT_BROKEN) != 0) add(who + "'s shield broke!", 0xFF5A4A);
        else if ((f & Proto.HIT_GUARD) != 0) add(who + " blocked the hit.", 0x6AB4FF);
        if ((f & Proto.HIT_INTERRUPT) != 0) add(who + " was interrupted!", 0xFFA040);
        // Damage over time ticks every few seconds; it gets no line of its own.
        if ((f & Proto.HIT_DOT) != 0 || h.amount() <= 0) return;
        if ((f & Proto.HIT_SUB) != 0) { add("The substitute took damage for " + who + "!", 0xCCCCCC); return; }
        if ((f & Proto.HIT_CRIT) != 0) add("A critical hit!", 0xFFE066);
        if ((f & Proto.HIT_SUPER) != 0) add("It's super effective!", 0xFFB040);
        else if ((f & Proto.HIT_WEAK) != 0) add("It's not very effective…", 0xAAAAAA);
        if ((f & Proto.HIT_ENDURE) != 0) add(who + " endured the hit!", 0xFFD98A);
    }

    private static void status(String who, int bits) {
        // badly poisoned wins over poisoned, as in the pops
        if ((bits & Proto.ST_PAR) != 0) add(who + " is paralyzed!", 0xFFE24A);
        if ((bits & Proto.ST_BRN) != 0) add(who + " was burned!", 0xFF8A3A);
        if ((bits & Proto.ST_TOX) != 0) add(who + " was badly poisoned!", 0xB45CFF);
        else if ((bits & Proto.ST_PSN) != 0) add(who + " was poisoned!", 0xC77DFF);
        if ((bits & Proto.ST_SLP) != 0) add(who + " fell asleep!", 0xB8C4D8);
        if ((bits & Proto.ST_FRZ) != 0) add(who + " was frozen solid!", 0x8FE8FF);
        if ((bits & Proto.ST_CNF) != 0) add(who + " became confused!", 0xFF9AD5);
        if ((bits & Proto.ST_SEED) != 0) add(who + " was seeded!", 0x8FE06A);
    }

    /** The entity's name: from the world, else the own state or its bar, else "The foe". */
    private static String name(int id) {
        class_310 mc = class_310.method_1551();
        class_1297 e = mc.field_1687 == null || id < 0 ? null : mc.field_1687.method_8469(id);
        if (e != null) return e.method_5476().getString();
        if (id == Ctrl.entity && Ctrl.state != null) return Ctrl.state.name();
        WorldHud.Bar b = WorldHud.bar(id);
        if (b != null && !b.name.isEmpty()) return b.name.split("\\n")[0];
        return "The foe";
    }

    /** The newest lines at the left, above the mon panel, each fading out after its time. */
    static void render(float w, float h) {
        if (LINES.isEmpty()) return;
        long now = System.currentTimeMillis();
        float size = 6f, lineH = 9f, x = 8f, bottom = h * 0.62f;
        int shown = 0;
        Iterator<Line> it = LINES.descendingIterator();
        while (it.hasNext() && shown < 5) {
            Line l = it.next();
            long age = now - l.at();
            if (age >= SHOWN_MS) break;
            float a = Math.min(1f, (SHOWN_MS - age) / 600f);
            float y = bottom - (shown + 1) * lineH;
            String s = Ui.fit(l.text(), size, false, w * 0.4f);
            Ui.pill("pill_flat", x - 3f, y - 1f, Ui.width(s, size, false) + 6f, lineH - 1f, Ui.a(0x000000, 0.55f * a));
            Ui.text(s, x, y + (lineH - 1f) / 2f - 1f - size / 2f, size, Ui.a(l.rgb(), a), false, Ui.a(0x000000, 0.5f * a));
            shown++;
        }
    }
}

package com.ralverix.townextend.client.xmasbattle.client.hud;

import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.Feel;
import com.ralverix.townextend.client.xmasbattle.client.fx.BodyFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.FxEngine;
import com.ralverix.townextend.client.xmasbattle.client.fx.MoveFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.Puppet;
import com.ralverix.townextend.client.xmasbattle.client.fx.Rd;
import com.ralverix.townextend.client.xmasbattle.client.fx.Tex;
import com.ralverix.townextend.client.xmasbattle.net.Packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;

/**
 * HUD dos personagens em cena: anel no chão sob o alvo travado (renderizado no mundo,
 * com a câmera), barras de vida animadas, reticle de mira, seta de indicação fora da
 * tela e números de dano — tudo pelo {@link Ui}.
 */
@Environment(EnvType.CLIENT)
public final class WorldHud {
    private WorldHud() {
    }

    /** Estado de uma entidade na HUD. */
    @Environment(EnvType.CLIENT)
    public static final class Bar {
        public int id;
        public String name = "";
        public int hp, max, level, status, color;
        long seenAt;
        long hitAt;
        float shown = -1, lag = -1;
    }

    private static final Map<Integer, Bar> BARS = new HashMap<>();
    private static int lastHit = -1;
    private static long lastHitAt;

    /** Aplica um update de vida: 6 inteiros por entidade (id, hp, max, nível, status, cor). */
    public static void bars(Packets.BarsS2C p) {
        long now = System.currentTimeMillis();
        int[] d = p.data();
        // Trailing ints that do not fill a full group of 6 are ignored. Names line up with group
        // index i, and missing names become "".
        int n = d.length / 6;
        for (int i = 0; i < n; i++) {
            int k = i * 6;
            boolean fresh = !BARS.containsKey(d[k]);
            Bar b = BARS.computeIfAbsent(d[k], x -> new Bar());
            b.id = d[k];
            b.hp = d[k + 1];
            // Max is held at 1 or more so that the later shown/max and lag/max ratios never divide
            // by zero.
            b.max = Math.max(1, d[k + 2]);
            b.level = d[k + 3];
            b.status = d[k + 4];
            b.color = d[k + 5];
            b.name = i < p.names().size() ? p.names().get(i) : "";
            b.seenAt = now;
            Feel.engaged(b.id, b.status);
        }
    }

    /**
     * Aplica um pacote de hit: atualiza a barra do alvo, o combat log, o feedback,
     * o popup flutuante e a reação do modelo.
     */
    public static void hit(Packets.HitS2C h) {
        // Hits on ids without a bar change no bar, but the log, feel, popups and reaction still
        // run.
        Bar b = BARS.get(h.entity());
        if (b != null) {
            b.hp = h.hp();
            b.max = Math.max(1, h.maxHp());
            b.seenAt = System.currentTimeMillis();
            if (h.amount() > 0) {
                // Only positive damage stamps hitAt, so zero-damage hits start no flash or shake
                // and do not hold the lag slice.
                b.hitAt = System.currentTimeMillis();
            }
        }
        // Flag 0x200 marca o alvo como "último atingido".
        if ((h.flags() & 0x200) != 0) {
            lastHit = h.entity();
            lastHitAt = System.currentTimeMillis();
        }
        Log.hit(h);
        Feel.hit(h);
        Pops.hit(h);
        react(h);
    }

    /**
     * Reação do modelo ao dano: flash branco e, fora de DOT (flag 0x400), pose de lesão
     * proporcional ao dano relativo à vida máxima.
     */
    private static void react(Packets.HitS2C h) {
        // No reaction when damage is 0 or less, or when any bit of 0x14800 is set.
        if (h.amount() <= 0 || (h.flags() & 0x14800) != 0) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(h.entity());
        if (!(e instanceof class_1309 le)) {
            return;
        }
        try {
            // Any throwable from this call is swallowed so the flash and pose still run.
            le.method_5879(0.0F);
        } catch (Throwable ignored) {
        }
        boolean dot = (h.flags() & 0x400) != 0;
        boolean hard = (h.flags() & 0x13) != 0;
        // DOT pisca mais curto e fraco; golpes fortes piscam mais tempo.
        BodyFx.flash(le, dot ? 3 : (hard ? 8 : 5), 0xFFFFFF, dot ? 0.5f : 1f);
        // DOT stops after the flash and gets no pose or hurt reaction.
        if (dot) {
            return;
        }
        // Damage is scaled against max HP, times 4, and clamped to 0.35..1.3. For example, 10 of
        // 100 gives 0.4, 50 of 100 gives 2.0, which is capped to 1.3, and 5 of 100 gives 0.2,
        // which is raised to 0.35. Puppet.hurt then gets 0.5 + k/2, capped at 1, so k = 0.4 gives
        // 0.7.
        float k = class_3532.method_15363(h.amount() / (float) Math.max(1, h.maxHp()) * 4f, 0.35f, 1.3f);
        BodyFx.pose(le, 6, 6, k);
        Puppet.hurt(le, Math.min(1f, 0.5f + k * 0.5f));
    }

    /** Último alvo atingido (entity id) ou -1; expira após 6s. */
    public static int lastHit() {
        // Expiry is checked lazily on read. The id stays set until someone asks after 6000 ms.
        if (lastHit >= 0 && System.currentTimeMillis() - lastHitAt > 6000) {
            lastHit = -1;
        }
        return lastHit;
    }

    /** Ids com barra visível agora. */
    public static Set<Integer> ids() {
        // This returns a copy, so callers can keep it while bars() and tick() add or remove
        // entries.
        return new HashSet<>(BARS.keySet());
    }

    /** Estado da barra de uma entidade, se houver. */
    @Nullable
    public static Bar bar(int id) {
        return BARS.get(id);
    }

    /** Some com barras expiradas (1,6s sem update) e roda os efeitos de status. */
    public static void tick() {
        long now = System.currentTimeMillis();
        // Expired bars are dropped before the effects loop, so an entity unseen for more than 1600
        // ms gets no status tick.
        BARS.values().removeIf(b -> now - b.seenAt > 1600);

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        // Os efeitos de status rodam com policy 1 e voltam ao padrão no fim.
        FxEngine.policy = 1;
        try {
            for (Bar b : BARS.values()) {
                class_1297 e = mc.field_1687.method_8469(b.id);
                if (e != null) {
                    MoveFx.statusTick(e, b.status);
                }
            }
        } finally {
            // The policy is restored in finally, so an exception from statusTick cannot leave the
            // engine on policy 1.
            FxEngine.policy = 0;
        }
    }

    /** Zera tudo (troca de cena). */
    public static void clear() {
        BARS.clear();
        Pops.clear();
        lastHit = -1;
    }

    // --- Marcadores em cena (mundo, com a câmera) ---

    public static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || !Ctrl.active()) {
            return;
        }
        class_4587 ps = ctx.matrixStack();
        if (ps == null) {
            return;
        }
        class_4597.class_4598 buf = mc.method_22940().method_23000();
        float pt = ctx.tickCounter().method_60637(false);
        try {
            markers(ps, buf, ctx.camera().method_19326(), pt, mc);
            // The buffer call runs on both the normal path and the failure path. Errors are
            // swallowed and never leave the world render callback.
            buf.method_22993();
        } catch (Throwable ignored) {
            try {
                buf.method_22993();
            } catch (Throwable ignored2) {
            }
        }
    }

    /** Um aro no chão, sob a entidade travada; o reticle central vive na tela (screen). */
    private static void markers(class_4587 ps, class_4597.class_4598 buf, class_243 cam, float pt, class_310 mc) {
        if (Ctrl.lock >= 0) {
            class_1297 e = mc.field_1687.method_8469(Ctrl.lock);
            if (e != null) {
                float time = Ctrl.ticks + pt;
                Rd.Mini r = new Rd.Mini(ps, cam);
                class_243 p = e.method_30950(pt);
                // The ring radius is 0.9 × width + 0.3, with a floor of 0.6. For example, width
                // 0.6 gives 0.84 and width 1.4 gives 1.56.
                float rad = Math.max(0.6f, e.method_17681() * 0.9f + 0.3f);
                class_4588 ring = buf.getBuffer(class_1921.method_23026(Tex.RING));
                // The ring sits 0.06 above the feet and its radius breathes by ±4%.
                r.flat(ring, p.field_1352, p.field_1351 + 0.06, p.field_1350, rad * (1 + 0.04f * (float) Math.sin(time * 0.25)),
                    time * 0.04f, Rd.add(0xFF4D4D, 0.55f));
            }
        }
    }

    // --- HUD de tela (reticle central + barras 2D + seta off-screen) ---

    private static int lockShown = -1;
    private static long lockAt;

    public static void screen(float w, float h, float pt) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        class_243 cam = Proj.cam();
        long now = System.currentTimeMillis();

        // Barras 2D — longe→perto (a mais próxima por cima). A do próprio jogador
        // (Ctrl.entity) é pulada.
        List<Bar> list = new ArrayList<>(BARS.values());
        // Sorting is by squared camera distance, farthest first, so the nearest bar is drawn last.
        // An id with no entity counts as distance 0 and sorts to the end.
        list.sort((a, b) -> {
            class_1297 ea = mc.field_1687.method_8469(a.id);
            class_1297 eb = mc.field_1687.method_8469(b.id);
            double da = ea == null ? 0 : ea.method_19538().method_1025(cam);
            double db = eb == null ? 0 : eb.method_19538().method_1025(cam);
            return Double.compare(db, da);
        });
        for (Bar b : list) {
            if (b.id == Ctrl.entity) {
                continue;
            }
            class_1297 e = mc.field_1687.method_8469(b.id);
            if (e == null || e.method_5767()) {
                continue; // entidade invisível não ganha barra
            }
            class_243 p = e.method_30950(pt);
            double dist = cam.method_1022(p);
            if (dist > 40) {
                continue;
            }
            float[] s = Proj.screen(p.method_1031(0, e.method_17682() + 0.35, 0), w, h);
            // Anchors up to 40 px past the sides or 20 px past the top or bottom are still drawn,
            // so bars do not pop at the edges.
            if (s == null || s[0] < -40 || s[0] > w + 40 || s[1] < -20 || s[1] > h + 20) {
                continue;
            }
            bar(b, s[0], s[1], (float) dist, b.id == Ctrl.lock, now);
        }

        // Trava atual: reticle sobre o alvo na tela, ou seta de borda quando ele sai dela.
        if (Ctrl.lock != lockShown) {
            lockShown = Ctrl.lock;
            lockAt = now;
        }
        float time = Ctrl.ticks + pt;
        if (Ctrl.lock >= 0) {
            class_1297 e = mc.field_1687.method_8469(Ctrl.lock);
            if (e != null) {
                class_243 p = e.method_30950(pt);
                class_243 mid = p.method_1031(0, e.method_17682() * 0.5, 0);
                float[] c = Proj.screen(mid, w, h);
                // Topo e base projetados: a altura aparente da silhueta em pixels.
                float[] top = Proj.screen(p.method_1031(0, e.method_17682(), 0), w, h);
                float[] bot = Proj.screen(p, w, h);
                // Only a projection strictly inside the screen gets the reticle. Everything else,
                // including a failed projection, gets the edge arrow.
                boolean on = c != null && c[0] > 0 && c[0] < w && c[1] > 0 && c[1] < h;
                if (on) {
                    // "in": entrada do reticle (~240ms desde a trava), que chega maior e girado.
                    // "hc": impacto confirmado (~220ms), que dilata e clareia o reticle.
                    float size = top != null && bot != null
                        ? Math.abs(bot[1] - top[1]) * 1.35f : 40f;
                    // The size is the pixel height of the silhouette × 1.35, clamped to 30..150.
                    // For example, 60 px gives 81. If either end fails to project, the size falls
                    // back to 40.
                    size = class_3532.method_15363(size, 30f, 150f);
                    float in = Ui.ease((now - lockAt) / 240f);
                    float hc = Math.max(0f, 1f - (now - Feel.hitConfirmAt()) / 220f);
                    // With in at 0 the reticle is 1.8× size. With in at 1 and no confirm it is
                    // 1.0×, and a fresh confirm adds up to 0.12.
                    float k = 1f + (1f - in) * 0.8f + hc * 0.12f;
                    int col = Ui.lerp(Ui.fade(0xFFFF5A3D, 0.3f + 0.65f * in), 0xFFFFFFFF, hc * 0.7f);
                    Ui.spriteRot("glow", c[0], c[1], size * 0.5f, size * 0.5f, 0,
                        Ui.a(0xFF5A3D, 0.1f * in + 0.25f * hc));
                    Ui.spriteRot("reticle", c[0], c[1], size * k, size * k,
                        time * 1.2f + (1f - in) * -90f, col);
                    Ui.spriteRot("crosshair", c[0], c[1], 5, 5, 0, Ui.fade(0xFFFFFFFF, in * 0.8f));
                } else {
                    // Alvo fora da tela: seta pulsante na borda, apontando para ele.
                    float[] ed = Proj.edge(mid, w, h, 18);
                    float pulse = 1f + 0.12f * (float) Math.sin(time * 0.35);
                    Ui.spriteRot("glow", ed[0], ed[1], 22, 22, 0, 0x60FF4D4D);
                    Ui.spriteRot("pointer", ed[0], ed[1], 10 * pulse, 10 * pulse, ed[2], 0xF0FF5A5A);
                }
            }
        }

        // Números flutuantes de dano.
        Pops.screen(w, h, pt);

        // Colchetes em volta de quem o jogador mira e não está travado.
        if (Ctrl.aimEntity >= 0 && Ctrl.aimEntity != Ctrl.lock) {
            class_1297 e = mc.field_1687.method_8469(Ctrl.aimEntity);
            if (e != null) {
                class_243 p = e.method_30950(pt);
                float[] c = Proj.screen(p.method_1031(0, e.method_17682() * 0.5, 0), w, h);
                float[] top = Proj.screen(p.method_1031(0, e.method_17682(), 0), w, h);
                float[] bot = Proj.screen(p, w, h);
                if (c != null) {
                    float size = top != null && bot != null
                        ? Math.abs(bot[1] - top[1]) * 1.2f : 30f;
                    size = class_3532.method_15363(size, 22f, 120f);
                    Ui.spriteRot("brackets", c[0], c[1], size, size, 0, 0xD0FFB347);
                }
            }
        }
    }

    private static void bar(Bar b, float cx, float by, float dist, boolean locked, long now) {
        // A negative shown is the "never drawn" mark. On the first draw, shown and lag snap to hp
        // instead of sliding up from -1.
        if (b.shown < 0) {
            b.shown = b.lag = b.hp;
        }
        // Each call closes 22% of the remaining gap. For example, shown 100 with hp 50 becomes 89.
        b.shown += (b.hp - b.shown) * 0.22f;
        // A fatia de atraso segura o valor antigo e só começa a cair 450ms após o
        // último dano; se a vida sobe, acompanha na hora.
        if (b.lag < b.shown) {
            b.lag = b.shown;
        } else if (now - b.hitAt > 450) {
            // Once 450 ms pass after the last damage, lag closes 8% of its gap per call.
            b.lag += (b.shown - b.lag) * 0.08f;
        }
        // The scale shrinks with distance, clamped to 0.72..1.05, and locked bars get a further
        // ×1.12. For example, distance 10 gives 0.91 and distance 24 or more gives 0.72.
        float k = class_3532.method_15363(1.12f - dist / 48f, 0.72f, 1.05f) * (locked ? 1.12f : 1f);

        // Nome + nível em cima; a segunda linha do nome (após "\n") vai abaixo da barra.
        String[] nm = b.name.split("\n", 2);
        String name = nm[0];
        String trainer = nm.length > 1 ? nm[1] : null;
        String lv = b.level > 0 ? "Nv. " + b.level : "";
        float ns = 4.9f * k;
        float ls = 3.7f * k;
        float bw = 58 * k;
        float bh = 4.2f * k;
        float nameW = Ui.width(name, ns, true);
        float lvW = Ui.width(lv, ls, false);
        // The 2.5k gap is counted only when a level label exists, that is, when level is above 0.
        float total = nameW + (lv.isEmpty() ? 0 : 2.5f * k + lvW);
        float tx = cx - total / 2f;
        float ty = by - ns - 3.2f * k;
        int sh = 0xA0000000;
        Ui.text(name, tx, ty, ns, locked ? 0xFFFFFFFF : 0xF2FFFFFF, true, sh);
        if (!lv.isEmpty()) {
            Ui.text(lv, tx + nameW + 2.5f * k, ty + (ns - ls), ls, 0xFFD6DBE3, false, sh);
        }

        // Barras: fundo escuro; o atraso em branco; a vida atual com a cor da vida;
        // o dano recente vira um flash branco de 260ms com tremida horizontal.
        float f = class_3532.method_15363(b.shown / b.max, 0, 1);
        float lag = class_3532.method_15363(b.lag / b.max, 0, 1);
        float hit = Math.max(0, 1 - (now - b.hitAt) / 260f); // pulso curto
        // The shake lasts only while the 260 ms pulse is active, with amplitude 1.6 px × hit.
        float x0 = cx - bw / 2f + (hit > 0 ? (float) Math.sin(now * 0.12) * 1.6f * hit : 0);
        Ui.pill("pill_flat", x0 - 0.8f * k, by - 0.8f * k, bw + 1.6f * k, bh + 1.6f * k, 0xC8050608);
        if (lag > f) { // o dano que ficou pra trás, em branco
            // The width has a floor of bh, so an almost empty bar still draws as a full round
            // pill.
            Ui.pill("pill_flat", x0, by, Math.max(bh, bw * lag), bh, 0xFFFFFFFF);
        }
        if (f > 0) {
            Ui.pill("pill", x0, by, Math.max(bh, bw * f), bh,
                Ui.hpColorTop(f), Ui.hpColorBottom(f));
        }
        if (hit > 0) {
            Ui.pill("pill_flat", x0, by, Math.max(bh, bw * Math.max(f, lag)), bh,
                Ui.a(0xFFFFFF, 0.6f * hit));
        }
        if (locked) { // contorno da trava
            Ui.pill("pill_line", x0 - 0.8f * k, by - 0.8f * k, bw + 1.6f * k, bh + 1.6f * k, 0x90FF5A5A);
        }

        // Chips de status na linha da barra (PAR/BRN/PSN/TOX/SLP/FRZ/CNF/SEED/PROT/SUB/AIR).
        float sx = x0 + bw + 2.2f * k;
        if ((b.status & 0x0001) != 0) {
            sx = chip("PAR", sx, by + bh / 2f, k, 0xF2C12E, 0xFF1E1A10);
        }
        if ((b.status & 0x8000) != 0) {  // queimadura — "BRN"
            sx = chip("BRN", sx, by + bh / 2f, k, 0xF08030, 0xFF2A1004);
        }
        if ((b.status & 0x10000) != 0) { // veneno — "PSN"
            sx = chip("PSN", sx, by + bh / 2f, k, 0xB060C0, 0xFF1E0A22);
        }
        if ((b.status & 0x80000) != 0) { // tóxico — "TOX"
            sx = chip("TOX", sx, by + bh / 2f, k, 0x9040D0, 0xFFFFFFFF);
        }
        if ((b.status & 0x20000) != 0) { // sono — "SLP"
            sx = chip("SLP", sx, by + bh / 2f, k, 0x9AB0D0, 0xFF101826);
        }
        if ((b.status & 0x40000) != 0) { // gelo — "FRZ"
            sx = chip("FRZ", sx, by + bh / 2f, k, 0x8FE0F8, 0xFF0A2028);
        }
        if ((b.status & 0x100000) != 0) { // confusão — "CNF"
            sx = chip("CNF", sx, by + bh / 2f, k, 0xF85888, 0xFF2A0812);
        }
        if ((b.status & 0x200000) != 0) { // semente — "SEED"
            sx = chip("SEED", sx, by + bh / 2f, k, 0x78C850, 0xFF0E2008);
        }
        if ((b.status & 0x0004) != 0) { // proteção ativa — "PROT"
            sx = chip("PROT", sx, by + bh / 2f, k, 0x3CCB8A, 0xFF0D2219);
        }
        if ((b.status & 0x0040) != 0) { // debaixo da terra — "SUB"
            sx = chip("SUB", sx, by + bh / 2f, k, 0xC9A66B, 0xFF221A0D);
        }
        // AIR shows only when 0x400000 is set and 0x800000 is clear.
        if ((b.status & 0x800000) == 0 && (b.status & 0x400000) != 0) { // no ar — "AIR"
            sx = chip("AIR", sx, by + bh / 2f, k, 0x6CD6FF, 0xFF06202C);
        }

        if (trainer != null) {
            float ts = 3.3f * k;
            Ui.textCenter(trainer, cx, by + bh + 2.4f * k, ts, 0xE0C9CED8, false, sh);
        }
    }

    private static float chip(String t, float x, float cy, float k, int col, int textCol) {
        // The chip width is the text width plus 2.2k of padding on each side.
        float s = 3.2f * k, h = 6.6f * k, w = Ui.width(t, s, true) + 4.4f * k;
        Ui.pill("pill", x, cy - h / 2f, w, h,
            0xFF000000 | Ui.shade(col, 1.05f), 0xFF000000 | Ui.shade(col, 0.85f));
        Ui.text(t, x + 2.2f * k, cy - s / 2f, s, textCol, true);
        return x + w + 1.5f * k;
    }
}

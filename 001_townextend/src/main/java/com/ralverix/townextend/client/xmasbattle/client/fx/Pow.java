package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.client.Quiet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class Pow {
    private Pow() {}
    static boolean quiet;

    /** Confetti burst from a point. */
    static void confetti(class_243 src, int n, float speed, float size, int col) {
        // quiet scales every count: n = 10 gives 4 when quiet, 15 otherwise.
        n = Math.round(n * (quiet ? 0.4f : 1.5f));
        size *= quiet ? 0.8f : 1.25f;
        for (var i = 0; i < n; i++) {
            var d = Kit.rndDir().method_1021(speed * (0.45 + FxEngine.rf() * 0.75));
            // Every third piece is white; the rest take col.
            boolean white = i % 3 == 0;
            FxEngine.part(Tex.WHITE, true).at(src)
                    .vel(d.field_1352, d.field_1351 * 0.8 + speed * 0.35, d.field_1350)
                    .life(9 + FxEngine.R.nextInt(8))
                    .size(size * (0.6f + FxEngine.rf() * 0.8f), size * 0.15f)
                    .col(0xFFFFFF, white ? 0xFFFFFF : col).alpha(1, 0.65f)
                    .grav(0.022f).drag(0.9f).spin(FxEngine.rf() * 6.28f, FxEngine.rs() * 0.5f).fadeIn(0);
        }
    }

    /** Star BURST at a point — flash, streaks, confetti. The workhorse pop. */
    static void burst(class_243 at, int col, float scale, boolean big) {
        // All layers below scale by s: twice scale normally, 0.7 of it when quiet.
        float s = scale * (quiet ? 0.7f : 1.4f);
        float ang = FxEngine.rf() * 6.28f;
        // white-hot core
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.70f * s, 1.9f * s, 0xFFFFFF, 3)
                .tex(Tex.GLOW_HARD).strength(1));
        // the impact star itself, twice, crossed
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.90f * s, (big ? 3.3f : 2.6f) * s, col, big ? 7 : 6)
                .tex(Tex.IMPACT).rot(ang).strength(0.95f));
        // Uses the same angle plus 0.4, so the two stars read as crossed.
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.50f * s, (big ? 2.1f : 1.6f) * s, 0xFFFFFF, 5)
                .tex(Tex.IMPACT).rot(ang + 0.4f).strength(1));
        // shockwave ring
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.30f * s, (big ? 3.8f : 2.9f) * s, col, big ? 8 : 6)
                .tex(Tex.RING).strength(0.85f));
        if (big) FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.20f * s, 4.6f * s, 0xFFFFFF, 7)
                .tex(Tex.RING).strength(0.45f));
        // streaks of light
        for (var i = 0; i < (big ? 10 : 7); i++) {
            var d = Kit.rndDir();
            FxEngine.part(Tex.STREAK, true).at(at.method_1019(d.method_1021(0.20 * s)))
                    .vel(d.method_1021(0.32 * s * (0.7 + FxEngine.rf() * 0.6))).life(5 + FxEngine.R.nextInt(3))
                    .size(0.16f * s, 0.04f * s).col(0xFFFFFF, col).streak(4.5f).drag(0.82f).fadeIn(0);
        }
        // confetti in the given color and white
        confetti(at, (int) ((big ? 16 : 10) * Math.min(1.5f, Math.max(0.5f, s))), 0.34f * s, 0.11f * s, col);
        if (big) lines(at, 12, 2.4f * s, 0xFFFFFF);
    }

    /** Speed lines flying out from a point. */
    static void lines(class_243 toward, int n, float distance, int col) {
        n = Math.round(n * (quiet ? 0.5f : 1.4f));
        distance *= quiet ? 0.8f : 1.3f;
        for (var i = 0; i < n; i++) {
            var d = Kit.rndDir();                       // pops IN around the point, flies OUT
            // Streaks start a quarter of the distance out and move at distance / 5 per tick,
            // before jitter.
            double sp = (distance / 5.0) * (0.7 + FxEngine.rf() * 0.6);
            FxEngine.part(Tex.STREAK, true).at(toward.method_1019(d.method_1021(distance * 0.25)))
                    .vel(d.method_1021(sp))
                    .life(4 + FxEngine.R.nextInt(2))
                    .size(0.11f, 0.03f).col(0xFFFFFF, col).streak(9f).drag(0.9f).fadeIn(0);
        }
    }

    public static void rush(class_1297 body, class_243 dir, int dur, int col) {
        // A null body or a duration under 3 ticks shows nothing.
        if (body == null || dur < 3) return;
        float s = Kit.size(body);
        // A null or near-zero direction falls back to the body's forward. Any other direction is
        // normalized.
        var d = dir == null || dir.method_1027() < 1.0E-6 ? Kit.forward(body) : dir.method_1029();
        BodyFx.glow(body, dur + 2, col, 0.8f);
        Extra.every(dur, 1, a -> BodyFx.ghost(body, 6, col));
        // forward lean
        BodyFx.pose(body, 2, dur + 2, 18);
        // tread marks + the ground you're leaving behind
        Mc.dig(body.method_19538(), 8, 0.30f * s);
        Kit.groundRing(body.method_19538().method_1031(0, 0.05, 0), 0.2f * s, 1.6f * s, col, 6).strength(0.7f);
        // speed lines
        Kit.speedLines(body, d, 8, col);
        Extra.every(dur, 2, a -> Kit.speedLines(body, d, 3, 0xFFFFFF));
        Sfx.at("dodge", Kit.center(body, 1), 0.9f, 0.8f);
    }

    /**
     * A spray of solid debris pieces outward off the feet, a dust puff and an
     * expanding element disc.
     */
    static void debrisRing(class_243 feet, float r, int col, float scale) {
        // The cap applies only when quiet mode is on and circleMax is positive.
        if (FxEngine.circleMax > 0 && Quiet.on()) r = Math.min(r, FxEngine.circleMax);
        float s = scale * (quiet ? 0.6f : 1.3f);
        // Asks for 10 + r * 2.5 chunks, but chunks caps the count at 28.
        Mc.chunks(feet, 10 + (int) (r * 2.5f), 0.4f, 0.26f * s, r); // real chunks first
        Mc.dig(feet, 10 + (int) (r * 3), r * 0.35f);                 // dust/debris puff
        // debris pieces on an outward ring: mostly lit, element-tinted
        // panels plus a few dirt clods
        int n = Math.min(28, 8 + (int) (r * 4));
        for (var i = 0; i < n; i++) {
            double ang = Math.PI * 2 * i / n + FxEngine.rs() * 0.12;
            var d = new class_243(Math.cos(ang), 0, Math.sin(ang));
            double sp = (r / 9.0) * (0.8 + FxEngine.rf() * 0.4);
            // Indices 2, 5, 8… are unlit dirt clods that get a random flip frame. The rest are lit
            // and tinted with col.
            boolean lit = (i % 3) != 2;
            var p = FxEngine.part(lit ? Tex.WHITE : Tex.DIRT, lit)
                    .at(feet.method_1019(d.method_1021(0.35 * s)).method_1031(0, 0.12, 0))
                    .vel(d.field_1352 * sp, 0.10 + FxEngine.rf() * 0.10, d.field_1350 * sp)
                    .life(10 + FxEngine.R.nextInt(6))
                    .size((lit ? 0.14f : 0.20f) * s * (0.7f + FxEngine.rf() * 0.6f), 0.05f * s)
                    .col(0xFFFFFF, lit ? col : 0xFFFFFF).grav(0.035f).drag(0.93f)
                    .spin(FxEngine.rf() * 6.28f, FxEngine.rs() * 0.4f).fadeIn(0);
            if (!lit) p.flip(2, FxEngine.R.nextInt(4), false);
        }
        // expanding element disc — one growing pop, not a line of puffs
        Kit.groundRing(feet.method_1031(0, 0.06, 0), 0.30f * s, r, col, 9).strength(0.8f);
        Kit.groundRing(feet.method_1031(0, 0.07, 0), 0.20f * s, r * 0.7f, 0xFFFFFF, 7).strength(0.6f);
    }

    /** Body glow plus motes rising around the feet for the charge time. */
    static void charge(class_1297 body, int col, int dur, float power, int castId) {
        if (body == null || dur < 3) return;
        float s = Kit.size(body);
        // Glow strength is clamped to 0.3–0.7: power 0 gives 0.3, and power 1.6 or more gives 0.7.
        BodyFx.glow(body, dur + 2, col, class_3532.method_15363(0.3f + power * 0.25f, 0.3f, 0.7f));
        // rising motes — a plain emitter, tagged with the cast
        var e = Extra.every(dur, 2, a -> {
            var f = body.method_19538();
            double ang = FxEngine.rf() * Math.PI * 2;
            double rr = (0.4 + FxEngine.rf() * 0.7) * s;
            FxEngine.part(Tex.WHITE, true).at(f.method_1031(Math.cos(ang) * rr, 0.05, Math.sin(ang) * rr))
                    .vel(0, 0.07 + FxEngine.rf() * 0.06, 0).life(9 + FxEngine.R.nextInt(5))
                    .size(0.07f * s, 0.02f * s).col(0xFFFFFF, col).alpha(0.95f, 0.2f)
                    .spin(FxEngine.rf() * 6.28f, FxEngine.rs() * 0.25f).fadeIn(0);
        });
        e.castId = castId;
    }

    /** Ends the charge glow with a short flash. */
    static void fire(class_1297 body, int col) {
        if (body == null) return;
        // The charge glow is stopped before the flash starts.
        BodyFx.stopGlow(body);
        BodyFx.flash(body, 4, col, 0.65f);
    }

    /** Dash: bright glow, ghost trail, smoke trail and speed lines. */
    public static void dash(class_1297 body, class_243 dir) {
        if (body == null) return;
        float s = Kit.size(body);
        var f = body.method_19538(); var cc = Kit.center(body, 1);
        // Unlike rush, the fallback here is the reverse of facing.
        var d = dir == null || dir.method_1027() < 1.0E-6 ? Kit.forward(body).method_1021(-1) : dir.method_1029();
        int dur = 7;
        BodyFx.glow(body, dur + 2, 0xDCEBFF, 0.9f);                // bright glow
        BodyFx.ghost(body, 8, 0xDCEBFF);
        Extra.every(dur, 1, a -> BodyFx.ghost(body, 7, 0xDCEBFF));
        // how much the dash goes along the facing direction
        float fwd = (float) d.method_1026(Kit.forward(body));
        BodyFx.pose(body, 5, dur + 1, 0.13f);
        // lean scaled by how forward the dash is
        BodyFx.pose(body, 2, dur + 2, 20f * fwd);
        // dash action only on a real forward dash
        if (fwd > 0.3f) Puppet.act(body, Puppet.K.DASH, dur + 2, 0.9f, 0);
        // tread marks + the ground you're leaving behind
        Kit.groundRing(f.method_1031(0, 0.05, 0), 0.2f * s, 1.5f * s, 0xFFFFFF, 6).strength(0.7f);
        // smoke trail left behind along the path
        for (var i = 0; i < 6; i++)
            FxEngine.part(Tex.SMOKE, false)
                    .at(f.method_1031(FxEngine.rs() * 0.25 * s, 0.12, FxEngine.rs() * 0.25 * s))
                    .vel(-d.field_1352 * (0.07 + FxEngine.rf() * 0.09) + FxEngine.rs() * 0.02,
                         0.02 + FxEngine.rf() * 0.04,
                         -d.field_1350 * (0.07 + FxEngine.rf() * 0.09) + FxEngine.rs() * 0.02)
                    .life(10 + FxEngine.R.nextInt(8)).size(0.30f * s, (0.7f + FxEngine.rf() * 0.4f) * s)
                    .col(0xE8E2D8).alpha(0.6f, 0).flip(4, FxEngine.R.nextInt(16), false)
                    .spin(FxEngine.rf() * 6.28f, FxEngine.rs() * 0.04f).drag(0.88f).fadeIn(0.05f);
        Mc.dig(f, 8, 0.3f * s);
        // speed lines
        Kit.speedLines(body, d, 8, 0xDCEBFF);
        // Repeats for one tick less than the ghost emitter.
        Extra.every(dur - 1, 2, a -> Kit.speedLines(body, d, 3, 0xDCEBFF));
        Sfx.at("dodge", cc, 0.9f, 1.0f);
    }
}

package com.ralverix.townextend.client.xmasbattle.client.fx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/** Reusable client-side effect helpers. */
@Environment(EnvType.CLIENT)
public final class Kit {
    /**
     * Static helpers only, never instantiated.
     */
    private Kit(){}

    // Palette — a bright electric set.
    public static final int ELEC = 0xFFE24A;
    public static final int ELEC_HOT = 0xFFF6B0;
    public static final int ELEC_DEEP = 0xFF9A10;
    public static final int ELEC_BLUE = 0xA8E4FF;
    public static final int WHITE = 0xFFFFFF;

    // ---- anatomy helpers --------------------------------------------------------

    /** World position near an entity's center-of-mass (chest height). */
    public static class_243 center(class_1297 e, float pt){
        class_243 p = e.method_30950(pt);
        // 0.55 of the height above the feet. For example, an entity 1.8 tall gives 0.99.
        return p.method_1031(0, e.method_17682() * 0.55, 0);
    }

    /** World position just above an entity's feet. */
    public static class_243 feet(class_1297 e, float pt){
        class_243 p = e.method_30950(pt);
        return p.method_1031(0, 0.05, 0);
    }

    /** The direction the entity is facing (unit, horizontal). */
    public static class_243 forward(class_1297 e){
        // class_1309 instances use field_6283, and other entities use method_36454. The value is
        // taken in degrees.
        float yaw = (e instanceof class_1309 l) ? l.field_6283 : e.method_36454();
        double r = Math.toRadians(yaw);
        // Yaw 0 gives (0,0,1), and yaw 90 gives (-1,0,0). The sin/cos pair keeps the length at 1
        // with y fixed at 0.
        return new class_243(-Math.sin(r), 0, Math.cos(r));
    }

    /** A live anchor on the left/right cheek. */
    public static Fx.Anchor cheek(class_1297 e, boolean right){
        float w = e.method_17681();
        float h = e.method_17682();
        // The side sign mirrors the horizontal offset, so left and right cheeks sit ±0.32 width
        // apart.
        return Fx.Anchor.on(e, 0.62f).off((right ? 1 : -1) * w * 0.32, 0, w * 0.42, true);
    }

    /** A live anchor in front of the face (for beam muzzles / mouth sparks). */
    public static Fx.Anchor mouth(class_1297 e){
        float w = e.method_17681();
        return Fx.Anchor.on(e, 0.6f).off(0, 0, w * 0.5, true);
    }

    /** A live anchor behind the body (for tail sparks). */
    public static Fx.Anchor tail(class_1297 e){
        float w = e.method_17681();
        return Fx.Anchor.on(e, 0.7f).off(w * 0.1, 0.1, -w * 0.75, true);
    }

    /** A scale factor from an entity's height and width, clamped to 0.7..2.6 (1.0 for null). */
    public static float size(class_1297 e){
        // The result is (height + width) / 1.2. For example, 1.8 + 0.6 gives 2.0, and 0.5 + 0.5
        // gives 0.83. Extremes are held to 0.7..2.6.
        return (e == null) ? 1.0f : Math.max(0.7f, Math.min(2.6f, (e.method_17682() + e.method_17681()) / 1.2f));
    }

    // ---- ambient particle primitives -------------------------------------------

    /** A random unit vector (uniform sphere). */
    public static class_243 rndDir(){
        class_243 v = new class_243(FxEngine.R.nextGaussian(), FxEngine.R.nextGaussian(), FxEngine.R.nextGaussian());
        double l = v.method_1033();
        // Normalizing three Gaussian components gives a uniformly distributed direction. A
        // near-zero length falls back to straight up instead of dividing by almost nothing.
        return l < 1e-4 ? new class_243(0,1,0) : v.method_1021(1.0 / l);
    }

    /** A Pow burst at a point, played with the FX policy temporarily reset to 0. */
    public static void impactAccent(class_243 p, int color, float s0, boolean strong){
        float s = s0 * (Pow.quiet ? 0.75f : 1.35f);
        int prev = FxEngine.policy; FxEngine.policy = 0;
        // The previous policy is restored in finally, so an exception thrown from Pow.burst cannot
        // leave FxEngine.policy stuck at 0 for later effects.
        try { Pow.burst(p, color, s, strong); } finally { FxEngine.policy = prev; }
    }

    /** Short streak sparks bursting outward from a point. */
    public static void sparks(class_243 at, int n, float speed, int c0, int c1, float size, int life){
        for (int i = 0; i < n; i++){
            class_243 d = rndDir().method_1021(speed * (0.4 + FxEngine.rf() * 0.8));
            FxEngine.part(Tex.STREAK, true).at(at)
                    .vel(d.field_1352, d.field_1351 + speed * 0.25, d.field_1350)
                    .life(life/2 + FxEngine.R.nextInt(life/2 + 1))
                    .size(size * (0.6f + FxEngine.rf()*0.6f), size * 0.1f)
                    .col(c0, c1).grav(0.012f).drag(0.88f).streak(2.2f);
        }
    }

    /** Tiny forked branches using ARCS samples scattered around a point. */
    public static void arcs(class_243 at, int n, float radius, float size, int color, int life){
        for (int i = 0; i < n; i++){
            class_243 o = rndDir().method_1021(radius * FxEngine.rf());
            FxEngine.part(Tex.ARCS, true).at(at.method_1019(o))
                    .life(life/2 + FxEngine.R.nextInt(life/2 + 1))
                    .size(size * (0.7f + FxEngine.rf()*0.6f), size)
                    .col(WHITE, color).flip(4, FxEngine.R.nextInt(16), false)
                    .spin(FxEngine.rf() * 6.28f, FxEngine.rs() * 0.3f).alpha(1,0).fadeIn(0.02f);
        }
    }

    /** A short-lived crackle that follows an entity's body. */
    public static void crackleOn(class_1297 e, int n, int color, int life){
        if (e == null) return;
        float s = size(e);
        for (int i = 0; i < n; i++){
            // Offsets are scaled per axis by width and height, so crackle spreads over an
            // ellipsoid around the body rather than a sphere.
            class_243 c = center(e, 1.0f).method_1019(rndDir().method_18805(e.method_17681()*0.6, e.method_17682()*0.5, e.method_17681()*0.6));
            FxEngine.part(Tex.ARCS, true).at(c).follow(e)
                    .life(3 + FxEngine.R.nextInt(4)).size(0.22f*s, 0.30f*s)
                    .col(WHITE, color).flip(4, FxEngine.R.nextInt(16), false)
                    .spin(FxEngine.rf()*6.28f, 0).alpha(1,0).fadeIn(0);
        }
    }

    /** Soft glowing dots drifting upward. */
    public static void glowDots(class_243 at, int n, float radius, int color, float size, int life, float rise){
        for (int i = 0; i < n; i++){
            class_243 o = rndDir().method_1021(radius * FxEngine.rf());
            FxEngine.part(Tex.GLOW, true).at(at.method_1019(o))
                    .vel(FxEngine.rs()*0.02, rise*(0.5+FxEngine.rf()), FxEngine.rs()*0.02)
                    .life(life/2 + FxEngine.R.nextInt(life/2+1))
                    .size(size, 0).col(WHITE, color).drag(0.96f);
        }
    }

    /** Streaks converging on a center — energy gathering. */
    public static void gather(class_243 to, int n, float radius, int color, float size, int life){
        for (int i = 0; i < n; i++){
            class_243 o = rndDir().method_1021(radius * (0.7 + FxEngine.rf()*0.5));
            class_243 from = to.method_1019(o);
            // The velocity is the negated offset divided by life, so at constant speed a streak
            // covers its offset in exactly life ticks. life must be nonzero. genericWindup passes
            // at least 6.
            class_243 v = o.method_1021(-1.0 / life);
            FxEngine.part(Tex.STREAK, true).at(from).vel(v).life(life)
                    .size(size, size*0.3f).col(color, WHITE).streak(2.5f).alpha(0.2f,1).fadeIn(0.3f);
        }
    }

    /** A rising, swirling smoke plume. */
    public static void smoke(class_243 at, int n, float radius, float size, int color, float alpha, float rise, int life){
        for (int i = 0; i < n; i++){
            class_243 o = rndDir().method_1021(radius * FxEngine.rf());
            FxEngine.part(Tex.SMOKE, false).at(at.method_1031(o.field_1352, Math.abs(o.field_1351)*0.5, o.field_1350))
                    .vel(o.field_1352*0.05, rise*(0.4+FxEngine.rf()*0.8), o.field_1350*0.05)
                    .life(life/2 + FxEngine.R.nextInt(life/2+1))
                    .size(size*0.6f, size*(1.2f+FxEngine.rf()*0.5f)).col(color).alpha(alpha,0)
                    .flip(4, FxEngine.R.nextInt(16), false).spin(FxEngine.rf()*6.28f, FxEngine.rs()*0.03f)
                    .drag(0.92f).fadeIn(0.15f);
        }
    }

    /** Dust puffs pushed radially outward in a ring at the feet. */
    public static void dustRing(class_243 at, int n, float radius, float speed, int color){
        for (int i = 0; i < n; i++){
            // Puffs are evenly spaced around the circle with a small angular jitter. n = 0 skips
            // the loop, so the division is never reached.
            double a = Math.PI * 2 * i / n + FxEngine.rs() * 0.2;
            class_243 d = new class_243(Math.cos(a), 0, Math.sin(a));
            FxEngine.part(Tex.SMOKE, false).at(at.method_1019(d.method_1021(radius*0.3)).method_1031(0, 0.15, 0))
                    .vel(d.field_1352*speed, 0.02+FxEngine.rf()*0.03, d.field_1350*speed)
                    .life(16 + FxEngine.R.nextInt(14))
                    .size(0.4f, 1.1f+FxEngine.rf()*0.5f).col(color).alpha(0.75f,0)
                    .flip(4, FxEngine.R.nextInt(16), false).spin(FxEngine.rf()*6.28f, FxEngine.rs()*0.04f)
                    .drag(0.86f).fadeIn(0.05f);
        }
    }

    /** A burst of tumbling rock cubes plus flying dirt particles. */
    public static void debris(class_243 at, int n, float speed, int dirtN){
        for (int i = 0; i < n; i++){
            Fx.MeshFx m = new Fx.MeshFx(Fx.Mesh.CUBE, at.method_1031(FxEngine.rs()*0.4, 0.1, FxEngine.rs()*0.4), 30 + FxEngine.R.nextInt(20));
            m.vel = new class_243(FxEngine.rs()*speed*0.5, speed*(0.6+FxEngine.rf()*0.7), FxEngine.rs()*speed*0.5);
            m.grav = 0.045f; m.drag = 0.98f;
            // The same value at both ends keeps each rock's size constant over its life.
            m.scale0 = m.scale1 = 0.09f + FxEngine.rf()*0.14f;
            m.dyaw = FxEngine.rs()*25f; m.dpitch = FxEngine.rs()*25f; m.droll = FxEngine.rs()*25f;
            // floorY is set to the burst height, so rocks rest at the level they started from.
            m.tex = Tex.ROCK; m.color = WHITE; m.floorY = at.field_1351; m.in = 0.01f; m.out = 0.2f;
            FxEngine.add(m);
        }
        for (int i = 0; i < dirtN; i++){
            // The horizontal components are random, while y is at least 0.6 before normalizing, so
            // dirt always launches upward. The speed is then applied to the unit vector.
            class_243 d = new class_243(FxEngine.rs(), 0.6+FxEngine.rf(), FxEngine.rs()).method_1029().method_1021(speed*(0.5+FxEngine.rf()));
            FxEngine.part(Tex.DIRT, false).at(at.method_1031(0, 0.2, 0)).vel(d)
                    .life(18 + FxEngine.R.nextInt(12)).size(0.18f+FxEngine.rf()*0.12f, 0.12f)
                    .col(WHITE).alpha(1,0.8f).flip(2, FxEngine.R.nextInt(4), false)
                    .spin(FxEngine.rf()*6.28f, FxEngine.rs()*0.3f).grav(0.04f).drag(0.97f)
                    .floor(at.field_1351+0.05).fadeIn(0);
        }
    }

    // ---- shared impact grammar ---------------------------------------------------

    /** A single flash at a point. */
    public static Fx.Flash flash(class_243 at, float size, int color, int life){
        // The inner size is always half the outer size.
        return FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), size*0.5f, size, color, life));
    }

    /**
     * Same as flash, but tied to a given anchor, with inner size half the outer size.
     */
    public static Fx.Flash flashOn(Fx.Anchor a, float size, int color, int life){
        return FxEngine.add(new Fx.Flash(a, size*0.5f, size, color, life));
    }

    /** A ring laid just above the ground at a point. */
    public static Fx.Ring groundRing(class_243 at, float r0, float r1, int color, int life){
        // The ring is raised 0.06 so it sits slightly above the given point.
        return FxEngine.add(new Fx.Ring(Fx.Anchor.at(at.method_1031(0, 0.06, 0)), r0, r1, color, life));
    }

    /** A textured ring at a point, oriented to the given normal. */
    public static Fx.Ring ringFacing(class_243 at, class_243 normal, float r0, float r1, int color, int life){
        return FxEngine.add(new Fx.Ring(Fx.Anchor.at(at), r0, r1, color, life).normal(normal).tex(Tex.RING, true));
    }

    /** A crackling bolt between two anchors, which may follow entities. */
    public static Fx.Bolt bolt(Fx.Anchor a, Fx.Anchor b, float width, int glow, int life){
        return FxEngine.add(new Fx.Bolt(a, b, life, FxEngine.R.nextLong()).width(width).color(glow, WHITE));
    }

    /** A crackling bolt between two fixed points. */
    public static Fx.Bolt bolt(class_243 a, class_243 b, float width, int glow, int life){
        return bolt(Fx.Anchor.at(a), Fx.Anchor.at(b), width, glow, life);
    }

    /** Short bolts bursting out from a point, steeply downward ones flipped upward. */
    public static void boltBurst(class_243 at, int n, float len, float width, int color, int life){
        for (int i = 0; i < n; i++){
            // Directions pointing more than 0.3 downward are mirrored upward, so the burst mostly
            // stays above the impact point.
            class_243 d = rndDir(); if (d.field_1351 < -0.3) d = new class_243(d.field_1352, -d.field_1351, d.field_1350);
            bolt(at, at.method_1019(d.method_1021(len*(0.6+FxEngine.rf()*0.6))), width, color, life).branches(1).disp(0.3f);
        }
    }

    // ---- decal / scar helper --------------------------------------------------------

    /** A textured quad laid on the ground (or wall face) under an anchor — burn-in scars etc. */
    public static Fx.Decal decal(class_243 at, class_2960 tex, boolean add, float size, int color, int life){
        return FxEngine.add(new Fx.Decal(at, tex, add, size, color, life));
    }

    // ---- a themed "impact grammar" shared by elec-style hits --------------------------

    /** Common electric impact preset. flags bits: 1=crit 2=super; see hitExtras. */
    public static void elecImpact(class_243 at, float scale0, int flags){
        float scale = scale0 * (Pow.quiet ? 0.75f : 1.35f);
        // Elec hits apply both flag multipliers. For example, scale0 1 with Pow.quiet false and
        // flags 3 gives 1.35 × 1.3 × 1.2 ≈ 2.11. hitExtras still receives the unmultiplied scale.
        float s = scale * ((flags & 1) != 0 ? 1.3f : 1f) * ((flags & 2) != 0 ? 1.2f : 1f);
        flash(at, 2.6f*s, ELEC_HOT, 8);
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.6f*s, 3.4f*s, ELEC, 12).tex(Tex.GLOW));
        // Counts truncate toward zero. For example, s = 1.35 gives (int)24.3 = 24 sparks.
        sparks(at, (int)(18*s), 0.38f*s, ELEC_HOT, ELEC_DEEP, 0.07f*s, 14);
        arcs(at, (int)(7*s), 0.6f*s, 0.55f*s, ELEC, 8);
        // At s = 1.35 this gives (int)5.7 = 5 bolts.
        boltBurst(at, (int)(3 + 2*s), 1.2f*s, 0.05f*s, ELEC, 5);
        ringFacing(at, new class_243(0,1,0), 0.2f, 1.6f*s, ELEC, 10);
        hitExtras(at, scale, flags);
    }

    /** Common physical impact preset (crits, hits). `color` tints the burst. flags same as elecImpact. */
    public static void physImpact(class_243 at, float scale0, int color, int flags){
        float scale = scale0 * (Pow.quiet ? 0.75f : 1.35f);
        // Physical hits scale only for the crit bit (1). The super bit (2) is handled only by
        // hitExtras.
        float s = scale * ((flags & 1) != 0 ? 1.3f : 1f);
        // Both impact quads share one random angle. The white one is offset by 0.4 rad so the two
        // layers never line up.
        float rot = FxEngine.rf() * 6.28f;
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.8f*s, 2.2f*s, color, 7).tex(Tex.IMPACT).rot(rot));
        FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 0.45f*s, 1.35f*s, WHITE, 5).tex(Tex.IMPACT).rot(rot + 0.4f));
        flash(at, 1.6f*s, WHITE, 6);
        sparks(at, (int)(6*s), 0.30f*s, WHITE, color, 0.06f*s, 10);
        // s is capped at 1.5 here, so the confetti count never exceeds 10 + 2 = 12 however large
        // the hit.
        Pow.confetti(at, (int)(7*Math.min(1.5f,s)) + 2, 0.30f*s, 0.10f*s, color);
        // s is capped at 2 here, so this count stays within 3..7.
        Mc.spark(at, 3 + (int)(2*Math.min(2f,s)), 0.30f*s);
        smoke(at, (int)(3*s), 0.3f*s, 0.6f*s, 0xE8E2D8, 0.5f, 0.02f, 16);
        ringFacing(at, new class_243(0,1,0), 0.3f, 1.4f*s, WHITE, 8).strength(0.7f);
        hitExtras(at, scale, flags);
    }

    /** Add the impact-flag accents on top of a base hit preset. */
    public static void hitExtras(class_243 at, float scale, int flags){
        if ((flags & 1) != 0){ // crit — extra white flash + the dedicated crit cue
            FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 1.5f, 4.5f*scale, WHITE, 10).tex(Tex.SPARK));
            Sfx.at("ui_crit", at, 1f, 1f);
        }
        if ((flags & 2) != 0){ // super-effective — orange sparks + its cue
            Sfx.at("ui_super", at, 0.9f, 1f);
            sparks(at, 10, 0.45f*scale, WHITE, 0xFF6040, 0.08f, 12);
        }
        // Bit 0x10 is the only other bit tested here. Bits 4 and 8 have no effect in this method.
        if ((flags & 0x10) != 0){ // large flare + camera shake
            FxEngine.add(new Fx.Flash(Fx.Anchor.at(at), 1.0f, 6.0f*scale, WHITE, 14).tex(Tex.FLARE));
            Shake.at(at, 1.6f, 12);
        }
    }

    // ---- status / stat / utility ------------------------------------------------------

    /** Paralysis: arcs, a few bolts, an energy shell, a body twitch and a crackle sound. */
    public static void paralysis(class_1297 e){
        if (e == null) return;
        class_243 c = center(e, 1f);
        float s = size(e);
        arcs(c, 10, 0.6f*s, 0.5f*s, ELEC, 10);
        boltBurst(c, 4, 0.9f*s, 0.04f, ELEC, 4);
        FxEngine.add(new Fx.Shell(Fx.Anchor.on(e, 0.5f), 0.55f*s, ELEC, 14).tex(Tex.ENERGY, 2.0f).strength(0.8f).scroll(0.08f));
        BodyFx.pose(e, 6, 14, 1.2f);
        Sfx.at("elec_crackle", c, 1f, 1.1f);
    }

    /** A visible stat change: colored arrows + tinted shell + ring + sound.
     *  delta>0 = up (warm arrows rise), otherwise down (cool arrows fall); |delta|==7 = no change (few arrows, deny sound). */
    public static void statArrows(class_1297 e, int stat, int delta){
        if (e == null) return;
        // A delta of 0 counts as down. A delta of ±7 is "none", but its three arrows still take
        // the up or down colour and motion from the sign.
        boolean up = delta > 0, none = Math.abs(delta) == 7;
        class_243 base = e.method_30950(1f);
        float s = size(e);
        // Arrow count grows with the size of the change. For example, delta 2 gives 4 + 6 = 10
        // arrows.
        int n = none ? 3 : (4 + Math.abs(delta) * 3);
        int col = up ? 0xFF5A3C : 0x4A8CFF, col2 = up ? 0xFFB070 : 0x9AD0FF;
        for (int i = 0; i < n; i++){
            double a = FxEngine.rf() * Math.PI * 2.0;
            double r = (0.2 + FxEngine.rf() * 0.55) * s;
            // Rising arrows start near the feet and falling arrows start 0.2–0.7 above the head,
            // so both travel across the body.
            double y = up ? FxEngine.rf() * 0.4 : (e.method_17682() + 0.2 + FxEngine.rf() * 0.5);
            Fx.P p = FxEngine.part(Tex.ARROW, false)
                    .at(base.method_1031(Math.cos(a) * r, y, Math.sin(a) * r))
                    .vel(0, up ? 0.06 : -0.05, 0)
                    .life(22 + FxEngine.R.nextInt(10)).size(0.16f*s, 0.16f*s)
                    .col(col, col2).alpha(0.95f, 0).fadeIn(0.15f);
            // A half-turn spin points the arrow texture downward.
            if (!up) p.spin((float)Math.PI, 0); // point down for falls
        }
        if (!none){
            FxEngine.add(new Fx.Shell(Fx.Anchor.on(e, 0.5f), 0.65f*s, col, 18).tex(Tex.ENERGY, 1.5f).strength(0.5f).scroll(up ? -0.05f : 0.05f));
            // The ring sits at the feet for rises and at head height for falls, matching where the
            // arrows start.
            FxEngine.add(new Fx.Ring(Fx.Anchor.at(base.method_1031(0, up ? 0.05 : e.method_17682(), 0)), 0.30f*s, 1.0f*s, col, 16));
        }
        if (!none) Sfx.at(up ? "stat_up" : "stat_down", base, 0.9f, 1f); else Sfx.at("ui_deny", base, 0.5f, 1f);
    }

    /** Floating hearts. */
    public static void hearts(class_243 at, int n, float spread, float rise){
        for (int i = 0; i < n; i++){
            FxEngine.part(Tex.HEART_SOLID, false).at(at.method_1031(FxEngine.rs()*spread, FxEngine.rs()*spread*0.5, FxEngine.rs()*spread))
                    .vel(FxEngine.rs()*0.03, rise*(0.6+FxEngine.rf()), FxEngine.rs()*0.03)
                    .life(18 + FxEngine.R.nextInt(14)).size(0.12f, 0.20f)
                    .col(WHITE).alpha(1,0).drag(0.94f).spin(FxEngine.rs()*0.4f, FxEngine.rs()*0.05f).fadeIn(0.1f);
        }
    }

    /** Tiny stars orbiting a head (stun / daze). */
    public static void stunStars(class_1297 e, int life){
        if (e == null) return;
        class_243 head = e.method_30950(1f).method_1031(0, e.method_17682() + 0.15, 0);
        for (int i = 0; i < 4; i++){
            // Four stars are spaced evenly, 90° apart, at radius 0.35.
            double a = Math.PI * 2 * i / 4;
            Fx.P p = FxEngine.part(Tex.STAR_SOLID, false).at(head.method_1031(Math.cos(a)*0.35, 0, Math.sin(a)*0.35))
                    .follow(e).life(life).size(0.11f, 0.11f).col(WHITE).alpha(1,0.6f).spin(0, 0.25f);
            // The velocity is perpendicular to each star's radius, giving a tangential push around
            // the head.
            p.vel(-Math.sin(a)*0.06, 0, Math.cos(a)*0.06).drag(1.0f);
        }
    }

    /** A charge-up gather for any move: gathered streaks + tightening ring, scaled by duration. */
    public static void genericWindup(class_1297 e, int color, int dur){
        // A duration of 1 or less draws nothing. Longer windups add one streak per tick on top of
        // 10.
        if (e == null || dur <= 1) return;
        class_243 c = center(e, 1f); float s = size(e);
        gather(c, 10 + dur, 1.4f*s, color, 0.07f*s, Math.max(6, dur));
        // The start radius is larger than the end radius, so the ring shrinks inward over its
        // life.
        FxEngine.add(new Fx.Ring(Fx.Anchor.on(e, 0.02f), 1.2f*s, 0.3f*s, color, Math.max(6, dur)).strength(0.7f));
    }

    /** Speed-line streak burst along a direction. */
    public static void speedLines(class_1297 e, class_243 dir, int n, int color){
        if (e == null) return;
        class_243 c = center(e, 1f); float s = size(e);
        for (int i = 0; i < n; i++){
            class_243 o = rndDir().method_18805(0.6*s, 0.4*s, 0.6*s);
            // Particles move opposite to dir at 0.4 of its length. dir is not normalized here.
            FxEngine.part(Tex.SPEEDLINE, true).at(c.method_1019(o)).vel(dir.method_1021(-0.4))
                    .life(5 + FxEngine.R.nextInt(4)).size(0.05f*s, 0.03f).col(WHITE, color).streak(3f).fadeIn(0);
        }
    }
}

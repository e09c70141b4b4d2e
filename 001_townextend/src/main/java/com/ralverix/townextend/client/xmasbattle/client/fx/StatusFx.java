/*
 * Draws client-side status effects on an entity from a bit mask. `applied` plays a one-time burst
 * for each set bit, made of particles, shells, meshes, body poses and sounds. `tick` is driven by
 * a tick counter and emits small periodic signs for the bits still held. Both methods read the
 * same bits and share the color constants and the bubble and puff helpers, so one mask gives a
 * matching burst and ambient look. Several bits may be set together, and each bit's block runs on
 * its own.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2398;
import net.minecraft.class_243;

/** One-shot status application burst and ambient per-tick status signs. */
@Environment(EnvType.CLIENT)
final class StatusFx {
    private StatusFx() {}

    /**
     * Colors are 0xRRGGBB without alpha and are passed as tints to shells, particles, smoke and
     * rings in both methods.
     */
    static final int BRN = 0xFF7A2A, PSN = 0xB060C0, TOX = 0x8A3CD8, SLP = 0xB8C8E8, FRZ = 0x9FE8FF, CNF = 0xF85888, SEED = 0x78C850;

    /** Burst shown when status bits are applied. */
    static void applied(class_1297 t, int bits) {
        // A null entity draws nothing and plays no sound.
        if (t == null) return;
        class_243 c = Kit.center(t, 1);
        // s scales widths and sizes to the entity. h, the value of method_17682, bounds the random
        // spawn heights measured up from the position method_19538 returns.
        float s = Kit.size(t), h = t.method_17682();
        if ((bits & 1) != 0) Kit.paralysis(t);
        // Bit 0x8000 spawns 22 flame particles in a box about s wide and h tall, then adds a BRN
        // shell, dark smoke, a pose and two sounds.
        if ((bits & 0x8000) != 0) {
            for (int i = 0; i < 22; i++) {
                class_243 p = t.method_19538().method_1031(FxEngine.rs() * 0.5 * s, FxEngine.rf() * h, FxEngine.rs() * 0.5 * s);
                FxEngine.part(Tex.FLAME, true).at(p).vel(FxEngine.rs() * 0.02, 0.05 + FxEngine.rf() * 0.05, FxEngine.rs() * 0.02)
                        .life(12 + FxEngine.R.nextInt(8)).size(0.3f * s, 0.08f).col(0xFFF0A0, 0xFF3000).flip(2, FxEngine.R.nextInt(4), false);
            }
            FxEngine.add(new Fx.Shell(Fx.Anchor.on(t, 0.5f), 0.6f * s, BRN, 14).tex(Tex.ENERGY, 1.6f).strength(0.7f).scroll(-0.10f));
            Kit.smoke(c, 5, 0.3f * s, 0.6f * s, 0x3A3030, 0.5f, 0.05f, 24);
            BodyFx.pose(t, 6, 10, 1f);
            Sfx.at("t_fire", c, 0.9f, 0.9f);
            Sfx.at("status", c, 0.6f, 1.0f);
        }
        if ((bits & 0x90000) != 0) {
            // The mask 0x90000 covers both 0x10000 and 0x80000. If 0x80000 is set the TOX tint
            // wins, even when 0x10000 is also set; otherwise PSN is used.
            int col = (bits & 0x80000) != 0 ? TOX : PSN;
            for (int i = 0; i < 16; i++) bubble(t, col, s, 0.04f + FxEngine.rf() * 0.04f);
            FxEngine.add(new Fx.Shell(Fx.Anchor.on(t, 0.5f), 0.6f * s, col, 16).tex(Tex.ENERGY, 1.4f).strength(0.6f).scroll(0.06f));
            Kit.smoke(c, 6, 0.35f * s, 0.7f * s, col, 0.45f, 0.02f, 26);
            BodyFx.pose(t, 6, 10, 0.8f);
            Sfx.at("t_poison", c, 1.0f, 0.8f);
            Sfx.at("status", c, 0.6f, 0.8f);
        }
        if ((bits & 0x20000) != 0) {
            class_243 head = t.method_19538().method_1031(0, h + 0.1, 0);
            // The delay only raises each puff: for i = 5 the offset is 5 × 0.5 × 0.3 = 0.75 above
            // the head point, so the six puffs stack in a column.
            for (int i = 0; i < 6; i++) puff(head, s, i * 0.5f);
            FxEngine.add(new Fx.Shell(Fx.Anchor.on(t, 0.5f), 0.6f * s, SLP, 20).tex(Tex.ENERGY, 1.2f).strength(0.4f).scroll(0.03f));
            Sfx.at("status", c, 0.6f, 0.6f);
            Sfx.at("heal", c, 0.4f, 0.6f);
        }
        if ((bits & 0x40000) != 0) {
            // This shell lasts 60, far longer than the 14 to 20 of the other burst shells, so the
            // coat outlives the sparks.
            FxEngine.add(new Fx.Shell(Fx.Anchor.on(t, 0.5f), 0.68f * s, FRZ, 60).tex(Tex.GLASS, 1.5f).strength(0.75f));
            Kit.sparks(c, 18, 0.25f * s, 0xFFFFFF, FRZ, 0.07f * s, 14);
            for (int i = 0; i < 8; i++) {  // ice shards around the body
                Fx.MeshFx m = new Fx.MeshFx(Fx.Mesh.CUBE, t.method_19538()
                        .method_1031(FxEngine.rs() * 0.5 * s, FxEngine.rf() * h * 0.6, FxEngine.rs() * 0.5 * s), 50 + FxEngine.R.nextInt(14));
                // Each shard grows from 0.05·s to a random 0.12·s to 0.22·s and gets a random
                // tilt.
                m.tex = Tex.GLASS; m.color = 0xDDF6FF; m.scale0 = 0.05f * s; m.scale1 = (0.12f + FxEngine.rf() * 0.10f) * s;
                m.yaw = FxEngine.rf() * 360f; m.pitch = FxEngine.rs() * 40f; m.roll = FxEngine.rs() * 40f;
                m.in = 0.10f; m.out = 0.25f;
                FxEngine.add(m);
            }
            Sfx.at("t_ice", c, 1.0f, 0.9f);
            Sfx.at("status", c, 0.5f, 1.3f);
        }
        if ((bits & 0x100000) != 0) {
            Kit.stunStars(t, 30);
            Kit.sparks(t.method_19538().method_1031(0, h + 0.2, 0), 10, 0.15f, 0xFFFFFF, CNF, 0.06f, 12);
            BodyFx.pose(t, 6, 12, 1f);
            Sfx.at("status", c, 0.6f, 1.6f);
            Sfx.at("t_psychic", c, 0.7f, 1.2f);
        }
        if ((bits & 0x200000) != 0) {
            for (int i = 0; i < 12; i++)
                FxEngine.part(Tex.LEAF, false).at(c.method_1019(Kit.rndDir().method_1021(0.4 * s)))
                        .vel(Kit.rndDir().method_1021(0.06)).life(18 + FxEngine.R.nextInt(8))
                        .size(0.12f, 0.08f).col(0xFFFFFF).flip(2, FxEngine.R.nextInt(4), false).spin(FxEngine.rf() * 6f, FxEngine.rs() * 0.30f).grav(0.004f);
            Kit.glowDots(c, 10, 0.6f * s, SEED, 0.12f * s, 20, 0.03f);
            FxEngine.add(new Fx.Ring(Fx.Anchor.on(t, 0.02f), 1.1f * s, 0.3f * s, SEED, 12));
            Sfx.at("t_grass", c, 0.9f, 1.0f);
        }
    }

    /** Per-tick ambient signs; nothing is shown while bit 0x200 is set. */
    static void tick(class_1297 t, int st, int tk) {
        if (t == null || (st & 0x200) != 0) return;
        // floorMod keeps the offset in 0..11 even when method_5628 returns a negative value.
        // Adding the offset to tk staggers entities, so the same status does not pulse on all of
        // them in the same tick. For example, a value of 29 gives a seed of 5, so the
        // every-4-ticks flame fires at tk 3, 7, 11.
        int seed = Math.floorMod(t.method_5628(), 12);
        float s = Kit.size(t), h = t.method_17682();
        if ((st & 0x8000) != 0 && (tk + seed) % 4 == 0) {
            class_243 p = t.method_19538().method_1031(FxEngine.rs() * 0.45 * s, FxEngine.rf() * h * 0.9, FxEngine.rs() * 0.45 * s);
            FxEngine.part(Tex.FLAME, true).at(p).vel(0, 0.05, 0).life(10).size(0.22f * s, 0.05f).col(0xFFE080, 0xFF3800).flip(2, FxEngine.R.nextInt(4), false);
            // Because 24 is a multiple of 4, this smoke check passes only on ticks where the flame
            // check above also passed, giving one smoke puff every 24 ticks.
            if ((tk + seed) % 24 == 0) Kit.smoke(p, 1, 0.1f, 0.4f * s, 0x302828, 0.4f, 0.04f, 20);
        }
        // One random point is drawn per tick and shared by the vanilla particles below, so bits
        // that fire on the same tick spawn at the same spot. The point is drawn even when none of
        // them fires.
        class_243 p = t.method_19538().method_1031(FxEngine.rs() * 0.4 * s, 0.2 + FxEngine.rf() * h * 0.8, FxEngine.rs() * 0.4 * s);
        if ((st & 0x8000) != 0 && (tk + seed) % 6 == 0) Mc.put(class_2398.field_11240, p, 0, 0.02, 0);
        if ((st & 1) != 0 && (tk + seed) % 8 == 0) Mc.put(class_2398.field_29644, p, FxEngine.rs() * 0.1, 0.05, FxEngine.rs() * 0.1);
        if ((st & 0x90000) != 0 && (tk + seed) % 6 == 0) Mc.put(class_2398.field_11249, p, 0, 0.02, 0);
        if ((st & 0x40000) != 0 && (tk + seed) % 5 == 0) Mc.put(class_2398.field_28013, p, 0, -0.01, 0);
        if ((st & 0x20000) != 0 && (tk + seed) % 14 == 0) Mc.put(class_2398.field_11204, t.method_19538().method_1031(0, h + 0.2, 0), 0, 0.03, 0);
        // These bubbles rise at 0.03, slower than the 0.04 to 0.08 used in the burst.
        if ((st & 0x90000) != 0 && (tk + seed) % 7 == 0) bubble(t, (st & 0x80000) != 0 ? TOX : PSN, s, 0.03f);
        if ((st & 0x20000) != 0 && (tk + seed) % 16 == 0) puff(t.method_19538().method_1031(0, h + 0.1, 0), s, 0);
        if ((st & 0x40000) != 0 && (tk + seed) % 3 == 0) {
            FxEngine.part(Tex.SPARK, true).at(t.method_19538().method_1031(FxEngine.rs() * 0.5 * s, FxEngine.rf() * h, FxEngine.rs() * 0.5 * s)).life(10).size(0.1f * s, 0).col(0xFFFFFF, FRZ);
        }
        if ((st & 0x100000) != 0 && (tk + seed) % 10 == 0) Kit.stunStars(t, 10);
        if ((st & 0x200000) != 0 && (tk + seed) % 9 == 0) {
            class_243 q = t.method_19538().method_1031(FxEngine.rs() * 0.4 * s, FxEngine.rf() * h, FxEngine.rs() * 0.4 * s);
            FxEngine.part(Tex.GLOW, true).at(q).vel(0, 0.03, 0).life(14).size(0.12f * s, 0f).col(0xD8FFB0, SEED);
        }
    }

    /**
     * Spawns a glow particle and a ring particle at one random point on the body. Each rolls its
     * own drift and a life of 16 to 23, so the pair separates slightly as it fades.
     */
    private static void bubble(class_1297 t, int col, float s, float rise) {
        class_243 p = t.method_19538().method_1031(FxEngine.rs() * 0.45 * s, FxEngine.rf() * t.method_17682(), FxEngine.rs() * 0.45 * s);
        FxEngine.part(Tex.GLOW, true).at(p).vel(FxEngine.rs() * 0.01, rise, FxEngine.rs() * 0.01).life(16 + FxEngine.R.nextInt(8))
                .size(0.06f * s, 0.16f * s).col(0xFFFFFF, col).alpha(0.9f, 0f);
        FxEngine.part(Tex.RING, true).at(p).vel(FxEngine.rs() * 0.01, rise, FxEngine.rs() * 0.01).life(16 + FxEngine.R.nextInt(8))
                .size(0.08f * s, 0.20f * s).col(col).alpha(0.8f, 0f);
    }

    /**
     * delay only adds a height of delay × 0.3. The cloud drifts toward +X while rising at 0.025.
     */
    private static void puff(class_243 head, float s, float delay) {
        FxEngine.part(Tex.CLOUD, false).at(head.method_1031(FxEngine.rs() * 0.2, delay * 0.3, FxEngine.rs() * 0.2))
                .vel(0.01 + FxEngine.rf() * 0.01, 0.025, 0).life(30).size(0.12f * s, 0.32f * s).col(0xFFFFFF, SLP).alpha(0.75f, 0f).fadeIn(0.15f);
    }
}

package com.ralverix.townextend.client.xmasbattle.client.fx;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2398;
import net.minecraft.class_243;

/**
 * The melee slash. Three procedural crescent meshes (bright edge, colored body, dark shade)
 * sweep across the forward direction, growing and fading out.
 *
 * Style 1 sweeps in a vertical plane (chop); any other style sweeps horizontally,
 * with style 0 tilted more steeply than the rest.
 */
@Environment(EnvType.CLIENT)
public final class Swing {

    private Swing() {}

    /**
     * Depth ranges are contiguous and do not overlap, so each grid cell lands in at most one band;
     * cells deeper than 0.45 are in none.
     */
    private static final Fx.Mesh EDGE = band(0.00f, 0.10f);
    private static final Fx.Mesh BODY = band(0.10f, 0.22f);
    private static final Fx.Mesh SHADE = band(0.22f, 0.45f);

    /**
     * Toggled on every slash from any user, so mirroring alternates across all callers together.
     */
    private static boolean flip;

    private static final float G = 0.10f; // grid step of the crescent meshes

    // one band of the crescent: grid cells whose "depth" falls in [from,to)
    private static Fx.Mesh band(float from, float to) {
        List<Float> v = new ArrayList<>(), n = new ArrayList<>();
        // Half of G makes each cube fill one cell; the grid step below is a fixed 0.1, so changing
        // G resizes cubes without respacing them.
        float th = G * 0.5f;
        // Covers y in [-1.1, 1.1] and z in [0, 1.0].
        for (int iy = -11; iy <= 11; iy++) for (int iz = 0; iz <= 10; iz++) {
            double y = iy * 0.1, z = iz * 0.1, r = Math.sqrt(y * y + z * z);
            double cross = Math.sqrt(y * y + (z + 0.34) * (z + 0.34)); // seam circle → crescent silhouette
            if (r > 1.000001 || cross < 1.0 || Math.abs(Math.toDegrees(Math.atan2(y, z))) > 68.0) continue; // crescent convex +Z
            // The 1e-6 keeps cells on the outer arc, where r is about 1, at depth 0 or above so
            // they stay in EDGE.
            double depth = 1.0 - r + 1e-6; // continuous shell depth away from the outer arc
            if (depth < from || depth >= to) continue;
            Fx.Mesh.box(v, n, (float) y - th, -th, (float) z - th, (float) y + th, th, (float) z + th, 0, 0, 1, 1);
        }
        return Fx.Mesh.of(v, n);
    }

    /**
     * Plays a slash from the user's center along the horizontal part of {@code dir}.
     * A cut swing lasts longer, sweeps wider and adds an impact cue at the arc.
     */
    public static void slash(class_1297 user, class_243 dir, float r, int c, int style, boolean cut) {
        if (user == null || dir == null || Pow.quiet) return;
        class_243 f = new class_243(dir.field_1352, 0, dir.field_1350);
        // A straight-up or straight-down dir has no horizontal part to aim along.
        if (f.method_1027() < 1e-6) return;
        f = f.method_1029();
        // Forward +Z gives yaw 0 and forward -X gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-f.field_1352, f.field_1350));
        class_243 o = Kit.center(user, 1);
        flip = !flip;
        float fl = flip ? 1f : -1f; // alternate swings mirror across the forward line
        int life = cut ? 7 : 5;
        float swing = cut ? 11f : 9f;
        // Only BODY gets glow, and only on a cut.
        arc(SHADE, o, yaw, style, fl, swing, r, shade(c, 0.45f), life, 0.85f, false);
        arc(BODY, o, yaw, style, fl, swing, r, c, life, 1f, cut);
        arc(EDGE, o, yaw, style, fl, swing, r, 0xFFFFFF, life, 1f, false);
        if (!cut) return;
        // cue: crit burst and lines at the arc, a ground crack, and spark needles along it
        class_243 tip = o.method_1019(f.method_1021(r * 0.75));
        Mc.put(class_2398.field_11227, tip, 0, 0, 0);
        Pow.lines(tip, 5, r * 0.45f, c);
        Trail.mark(tip, "crack", Math.max(0.8f, r * 0.30f), 50);
        class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
        for (int i = 0; i < 7; i++) {
            // k runs -0.5 to 0.5; needles sit 0.95r ahead at the centre and 0.7r at the ends,
            // bowing the line forward.
            float k = i / 6f - 0.5f;
            class_243 sp = o.method_1019(f.method_1021(r * (0.95 - Math.abs(k) * 0.5)))
                    .method_1019(style == 1 ? new class_243(0, k * r * 1.4, 0) : side.method_1021(k * r * 1.5));
            class_243 sv = style == 1 ? new class_243(0, -0.22, 0).method_1019(f.method_1021(0.08)) : side.method_1021(fl * 0.25).method_1019(f.method_1021(0.08));
            FxEngine.part(Tex.WHITE, true).at(sp).vel(sv).life(6 + i % 3)
                    .size(0.16f, 0.04f).col(0xFFFFFF, c).grav(0.01f).drag(0.88f).fadeIn(0f);
        }
    }

    private static void arc(Fx.Mesh mesh, class_243 o, float yaw, int style, float fl, float swing, float r,
                            int color, int life, float alpha, boolean glow) {
        Fx.MeshFx m = new Fx.MeshFx(mesh, o, life);
        m.color = color;
        m.alpha = alpha;
        m.add = false;
        m.glow = glow;
        m.glowColor = color;
        m.scale0 = r * 0.7f;
        m.scale1 = r;
        m.in = 0.01f;
        m.out = 0.5f;
        m.yaw = yaw;
        if (style == 1) { // chop: vertical plane, sweeping in pitch
            m.roll = 90f;
            // Starts half of swing × life back so the sweep is centred on the forward line, for
            // example 11 × 7 × 0.5 = 38.5° for a cut.
            m.pitch = -swing * life * 0.5f;
            m.dpitch = swing;
        } else { // horizontal plane, sweeping in yaw
            m.roll = (style == 0 ? 30 : 6) * fl;
            m.yaw = yaw - fl * swing * life * 0.5f;
            m.dyaw = fl * swing;
        }
        FxEngine.add(m);
    }

    /**
     * Scales each channel and drops any alpha byte; 0xFF8040 at 0.45 gives 0x72391C.
     */
    private static int shade(int c, float k) {
        return ((int) (((c >> 16) & 255) * k)) << 16 | ((int) (((c >> 8) & 255) * k)) << 8 | (int) ((c & 255) * k);
    }
}

package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1068;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_6089;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

/**
 * The Christmas landing cinematic: the team drops in at a site, with a scripted camera, particles, world
 * effects, a post chain and a title overlay, all driven by {@link LandingPlan}.
 */
@Environment(EnvType.CLIENT)
public final class XmasLanding {

    private XmasLanding() {
    }

    private static final class_2960 GLOW =
            class_2960.method_60655("xmaselves", "textures/cine/glow.png");
    private static final class_2960 SIGIL =
            class_2960.method_60655("xmaselves", "textures/cine/sigil.png");
    private static final class_2960 WHITE =
            class_2960.method_60655("xmaselves", "textures/cine/white.png");
    private static final class_2960 VIGNETTE =
            class_2960.method_60655("xmaselves", "textures/cine/vignette.png");
    private static final class_2960 SHADOW =
            class_2960.method_60656("textures/misc/shadow.png");
    private static final class_2960 MUSIC =
            class_2960.method_60655("xmaselves", "cinema.landing");
    private static final class_2583 CINE =
            class_2583.field_24360.method_27704(class_2960.method_60655("xmaselves", "cine"));

    /** Seconds between sampled camera positions; sample() interpolates between them. */
    private static final double STEP = 0.05;
    /** The relief grid reaches GRID blocks each way from the site: 2*GRID+1 samples along each world axis. */
    private static final int GRID = 14;

    /** The live show, null when nothing is playing. */
    private static Show show;
    /** Wall-clock time the fade-in from black started, 0 once it is done. */
    private static long fadeFrom;
    /** Set after the first failure is reported, so a broken show cannot spam the log. */
    private static boolean warned;
    /** The camera last computed by view(); the post pass projects with it. */
    private static View lastView;

    /** Where the camera is and how it is turned, in world space, computed once per frame. */
    @Environment(EnvType.CLIENT)
    public record View(double x, double y, double z, float yaw, float pitch, float roll) {}

    /** One team member: skin, standing spot in the site's frame, and live pose. */
    @Environment(EnvType.CLIENT)
    private static final class Member {
        UUID id;
        class_2960 skin;
        boolean slim;
        /** Whether this member's pose is mirrored (set when the formation spot is on the negative side). */
        boolean mirror;
        /** This member's place in the cast (0 is the lead). */
        int index;
        /** Resting position, relative to the site, in its local frame. */
        double sx;
        double sy;
        double sz;
        LandingPlan.Pose pose;
        /** The packed block/sky light this member is drawn with this frame. */
        int light;
    }

    /** Everything one show keeps. */
    @Environment(EnvType.CLIENT)
    private static final class Show {
        class_638 level;
        double hx, hy, hz, cos, sin, dur, gy;
        float yaw;
        long t0;
        final List<Member> team = new ArrayList<>();
        String name = "";
        String title = "";
        String line = "";
        /** Sampled camera: eye x,y,z and look-at x,y,z in world space, then fov and roll in degrees. */
        float[][] cam;
        /** Which shot each sampled camera position belongs to, so nothing blends across a cut. */
        int[] camShot;
        float[] ground;
        int gx0, gz0;
        class_2338 light;
        int lightOn;
        class_2680 floorState = class_2246.field_10491.method_9564();
        final List<double[]> cracks = new ArrayList<>();
        final BitSet fired = new BitSet();
        class_1113 music;
        /** Set when the show could not play: the HUD covers the screen in black with the title. */
        boolean broken;
        /** Whether to run the screen post effects. */
        boolean effects = true;

        double time() {
            return (System.nanoTime() - t0) / 1e9;
        }

        /** Beat position: the show's duration mapped onto 10 beats. */
        double u(double t) {
            // u example: with dur 10, u equals t; with dur 20, t = 10 s gives u = 5. All beat
            // constants therefore scale with the duration.
            return t * 10.0 / dur;
        }
    }

    /** Called once when the client starts. */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(XmasLanding::render);
        WorldRenderEvents.LAST.register(ctx -> grabDepth());
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            Show s = show;
            if (s == null) {
                return;
            }
            try {
                // A tick failure marks the show broken instead of removing it.
                tick(mc, s);
            } catch (Throwable e) {
                fail(s, e);
            }
        });
    }

    /** Whether a show is playing right now. */
    public static boolean active() {
        return show != null;
    }

    /**
     * Sets the stage: measures the relief of the site, places the team, writes the camera path, and starts
     * the music. Everything is measured now, in the real world, once.
     *
     * @param o what the server sent
     */
    public static void start(JsonObject o) {
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null || mc.field_1724 == null) {
            return;
        }
        if (show != null) {
            // A running show is stopped first, which undoes its light, stops its music and closes
            // the post chain.
            stop(false);
        }
        Show s = new Show();
        s.level = level;
        s.hx = num(o, "x", mc.field_1724.method_23317());
        s.hy = num(o, "y", mc.field_1724.method_23318());
        s.hz = num(o, "z", mc.field_1724.method_23321());
        s.yaw = (float) num(o, "yaw", 0);
        double a = Math.toRadians(s.yaw);
        s.cos = Math.cos(a);
        s.sin = Math.sin(a);
        // dur defaults to 10 and is clamped to 4..30 seconds.
        s.dur = class_3532.method_15350(num(o, "dur", 10), 4, 30);
        s.title = plain(str(o, "title"));
        if (s.title.isEmpty()) {
            s.title = "DEFEND SNORLAX SANTA";
        }
        s.line = plain(str(o, "line"));
        s.name = mc.field_1724.method_7334().getName();
        try {
            // A non-boolean fx value leaves effects on.
            s.effects = !o.has("fx") || o.get("fx").getAsBoolean();
        } catch (Exception ignored) {
        }

        // A setup failure does not cancel the show. It still plays, as a black screen with the
        // title.
        try {
            prepare(mc, s, o);
        } catch (Throwable e) {
            s.broken = true;
            warn(e);
        }

        RiftScreen.over();
        if (mc.field_1755 instanceof RiftScreen) {
            mc.method_1507(null);
        }
        try {
            mc.method_1538().method_4859();
            s.music = new class_1109(MUSIC, class_3419.field_15250, 1, 1,
                    class_1113.method_43221(), false, 0, class_1113.class_1114.field_5478,
                    0, 0, 0, true);
            // Any failure starting the music is ignored, and the show runs silent.
            mc.method_1483().method_4873(s.music);
        } catch (Throwable ignored) {
        }
        // t0 is set after setup, so the time spent preparing does not eat into the show.
        fadeFrom = 0;
        s.t0 = System.nanoTime();
        // show is assigned last, so the callbacks only ever see a fully set-up show.
        show = s;
        System.out.println("[TownExtend] Christmas landing started"
                + (s.broken ? " (failed to set up: black screen with the title)" : "")
                + (s.effects ? "" : " (no screen effects)"));
    }

    private static void prepare(class_310 mc, Show s, JsonObject o) {
        class_638 level = s.level;
        /* the relief: the floor under the site, measured in the real world once. */
        s.gx0 = class_3532.method_15357(s.hx) - GRID;
        s.gz0 = class_3532.method_15357(s.hz) - GRID;
        int n = 2 * GRID + 1;
        s.ground = new float[n * n];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < n; k++) {
                // Each sample is taken at the block centre, scanning from 3 above the site down 7
                // blocks. A column without a floor stores NaN, which groundAt() passes on.
                s.ground[i * n + k] = (float) floor(level, s.gx0 + i + 0.5, s.hy + 3, s.gz0 + k + 0.5, 7);
            }
        }
        double g0 = floor(level, s.hx, s.hy + 1.2, s.hz, 3.5);
        // gy is the floor's height relative to hy. When no floor is found within 3.5 blocks it
        // stays 0.
        s.gy = Double.isNaN(g0) ? 0 : g0 - s.hy;
        class_2680 under = level.method_8320(class_2338.method_49637(s.hx, s.hy + s.gy - 0.5, s.hz));
        // When the block under the floor is air, the default floorState from Show is kept, and the
        // impact debris uses it.
        if (!under.method_26215()) {
            s.floorState = under;
        }

        /* the team: the player first, then the ids the server sent, without duplicates. */
        List<UUID> ids = new ArrayList<>();
        // The local player always goes first, so index 0, the lead, is always this client's
        // player.
        ids.add(mc.field_1724.method_5667());
        JsonArray team = o.has("team") && o.get("team").isJsonArray()
                ? o.getAsJsonArray("team") : new JsonArray();
        for (JsonElement el : team) {
            try {
                UUID id = UUID.fromString(el.isJsonObject()
                        ? str(el.getAsJsonObject(), "id") : el.getAsString());
                // Repeated ids, including the player's own, are added only once. An entry that is
                // not a valid UUID is skipped.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            } catch (Exception ignored) {
            }
        }
        // The slot counter is shared by all members, so each formation spot is tried only once. A
        // spot that fails at both scales is used up.
        int slot = 0;
        for (UUID id : ids) {
            Member m = new Member();
            m.id = id;
            m.index = s.team.size();
            if (m.index == 0) {
                m.sy = s.gy;
            } else {
                /* the next formation spot (full or pulled in) with a floor near the site's level and free air above. */
                boolean ok = false;
                while (!ok && slot < LandingPlan.FORMATION.length) {
                    double[] f = LandingPlan.FORMATION[slot++];
                    for (double scale : new double[]{1.0, 0.65}) {
                        // The formation's x is negated into the site frame, and mirror follows the
                        // sign of the formation entry.
                        double sx = -f[0] * scale;
                        double sz = f[1] * scale;
                        double[] w = world(s, sx, 0, sz);
                        double g = floor(level, w[0], s.hy + 1.6, w[2], 3.2);
                        // A spot is taken only if its floor is within 1.6 blocks of the lead's
                        // floor and has 6 free blocks above. A NaN floor is rejected first.
                        if (!Double.isNaN(g) && !(Math.abs(g - s.hy - s.gy) > 1.6)
                                && clearAbove(level, w[0], g, w[2], 6)) {
                            m.sx = sx;
                            m.sz = sz;
                            m.sy = g - s.hy;
                            m.mirror = f[0] < 0;
                            ok = true;
                            break;
                        }
                    }
                }
                // Once the formation runs out, this member and every later id are dropped, so the
                // team never holds an unplaced member.
                if (!ok) {
                    break;
                }
            }
            skin(mc, m);
            s.team.add(m);
        }
        // The camera path must come after gy is measured, because every shot is lifted by it.
        cameraPath(level, s);
        try {
            // The cracks read the relief grid, so they must come after it. A failure here leaves
            // no cracks rather than a broken show.
            cracks(s);
        } catch (Throwable e) {
            s.cracks.clear();
            note("cracks", e);
        }
        try {
            /* the cinematic light: a block just above the landing spot, only if it is loaded and air.
             * if any of this fails the show just has no light. */
            class_2338 lp = class_2338.method_49637(s.hx, s.hy + s.gy + 2.2, s.hz);
            // The light goes only into a block that is loaded and currently air.
            if (level.method_8477(lp) && level.method_8320(lp).method_26215()) {
                s.light = lp;
            }
        } catch (Throwable e) {
            note("light", e);
        }
    }

    private static void skin(class_310 mc, Member m) {
        class_8685 skin = null;
        try {
            if (mc.field_1724 != null && m.id.equals(mc.field_1724.method_5667())) {
                skin = mc.field_1724.method_52814();
            } else if (mc.method_1562() != null) {
                class_640 info = mc.method_1562().method_2871(m.id);
                if (info != null) {
                    skin = info.method_52810();
                }
            }
        } catch (Throwable ignored) {
        }
        if (skin == null) {
            // When no skin is known, the default skin for that id is used.
            skin = class_1068.method_4648(m.id);
        }
        m.skin = skin.comp_1626();
        m.slim = skin.comp_1629() == class_8685.class_7920.field_41122;
    }

    /** Resolves every authored camera shot against the terrain, once. */
    private static void cameraPath(class_638 level, Show s) {
        // The two extra samples let sample() always read index i + 1, even at t = dur. Duration 10
        // s at a 0.05 s step gives 200 + 2 = 202 samples.
        int n = (int) Math.ceil(s.dur / STEP) + 2;
        s.cam = new float[n][8];
        s.camShot = new int[n];
        double[] subject = world(s, 0, s.gy + 1, 0);
        /* score each (distance, side) spot by how much of the screen - over several beats - is blocked. */
        double near = 1, side = 1, best = Double.MAX_VALUE;
        try {
            for (double sd : new double[]{1, -1}) {
                for (double f : new double[]{1.0, 0.85, 0.7, 0.58, 0.48, 0.40}) {
                    double score = 0;
                    for (double u : new double[]{0.3, 1.4, 2.2}) {
                        score += occluded(level, s, LandingPlan.camera(u), f, sd);
                    }
                    // A pulled-in spot costs (1 - f) * 2 and the mirrored side costs 1, so the
                    // authored full-distance spot wins unless the others are clearly less blocked.
                    // For example, f = 0.58 adds 0.84.
                    score += (1 - f) * 2 + (sd < 0 ? 1 : 0);
                    // The comparison is strict, so on a tie the earlier candidate wins, and side 1
                    // with f 1.0 is tried first.
                    if (score < best) {
                        best = score;
                        near = f;
                        side = sd;
                    }
                }
            }
        } catch (Throwable e) {
            near = 1;
            side = 1;
            note("camera spot", e);
        }
        for (int i = 0; i < n; i++) {
            double u = s.u(i * STEP);
            double[] c = LandingPlan.camera(u);
            // Only shot 0 moves to the scored spot. All later shots keep their authored distance
            // and side.
            boolean first = LandingPlan.shot(u) == 0;
            double k = first ? near : 1;
            double sd = first ? side : 1;
            if (first) {
                // In the mirrored case the roll flips with the side, so the shot banks toward the
                // same screen side.
                c[7] *= side;
            }
            // The pull-in k scales only the horizontal offset of the eye, never its height. The
            // side mirrors the eye's local x.
            double[] eye = world(s, c[0] * k * sd, c[1] + s.gy, c[2] * k);
            // The look-at point is mirrored with the eye but never pulled in.
            double[] at = world(s, c[3] * sd, c[4] + s.gy, c[5]);
            /* never inside the floor: keep the eye above the ground column under it. */
            try {
                double g = floor(level, eye[0], eye[1] + 0.6, eye[2], 3.0);
                if (!Double.isNaN(g) && eye[1] < g + 0.35) {
                    eye[1] = g + 0.35;
                }
                /* never behind a wall: pull the eye in front of the first solid block between subject and eye. */
                class_243 from = new class_243(subject[0], subject[1], subject[2]);
                class_243 to = new class_243(eye[0], eye[1], eye[2]);
                class_3965 hit = level.method_17742(new class_3959(from,
                        to, class_3959.class_3960.field_23142,
                        class_3959.class_242.field_1348, class_3726.method_16194()));
                if (hit.method_17783() == class_239.class_240.field_1332) {
                    class_243 d = to.method_1020(from);
                    double len = d.method_1033();
                    // The eye stops 0.35 short of the hit, and never closer than 0.9 blocks to the
                    // subject.
                    double keep = Math.max(0.9, hit.method_17784().method_1022(from) - 0.35);
                    // This step only pulls the eye toward the subject and never pushes it out. A
                    // zero-length path is left alone.
                    if (len > 1.0E-6 && keep < len) {
                        class_243 e = from.method_1019(d.method_1021(keep / len));
                        eye = new double[]{e.field_1352, e.field_1351, e.field_1350};
                    }
                }
            } catch (Throwable e) {
                note("camera walls", e);
            }
            s.cam[i] = new float[]{(float) eye[0], (float) eye[1], (float) eye[2],
                    (float) at[0], (float) at[1], (float) at[2], (float) c[6], (float) c[7]};
            s.camShot[i] = LandingPlan.shot(u);
        }
        /* smooth the eye positions, but never across a shot cut. */
        for (int pass = 0; pass < 2; pass++) {
            // Each pass writes into a fresh copy, so it reads only the previous pass's values.
            float[][] c = new float[n][];
            for (int i = 0; i < n; i++) {
                c[i] = s.cam[i].clone();
                if (i != 0 && i != n - 1 && s.camShot[i - 1] == s.camShot[i] && s.camShot[i + 1] == s.camShot[i]) {
                    for (int k = 0; k < 3; k++) {
                        c[i][k] = (s.cam[i - 1][k] + 2 * s.cam[i][k] + s.cam[i + 1][k]) / 4f;
                    }
                }
            }
            s.cam = c;
        }
    }

    /**
     * The blocked share of a coarse grid of view rays (9 blocks long) from a camera spot, plus one point for
     * each blocked line of sight to the subject column - the composition cost of that spot.
     */
    private static double occluded(class_638 level, Show s, double[] c, double f, double side) {
        double[] eye = world(s, c[0] * f * side, c[1] + s.gy, c[2] * f);
        double[] at = world(s, c[3] * side, c[4] + s.gy, c[5]);
        double fx = at[0] - eye[0], fy = at[1] - eye[1], fz = at[2] - eye[2];
        double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;
        double rx = -fz, rz = fx;
        // The right vector is horizontal. The 1e-6 floor avoids a divide by zero when the view
        // looks straight up or down.
        double rl = Math.max(1e-6, Math.sqrt(rx * rx + rz * rz));
        rx /= rl;
        rz /= rl;
        double ux = -rz * fy, uy = rz * fx - rx * fz, uz = rx * fy;
        double ty = Math.tan(Math.toRadians(c[6]) / 2), tx = ty * (16.0 / 9.0);
        int hits = 0;
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 6; j++) {
                // There are 12 x 6 = 72 rays. x spans the full 16:9 width at this fov, and y spans
                // only 74% of the height.
                double sx = ((i + 0.5) / 12 * 2 - 1) * tx;
                double sy = ((j + 0.5) / 6 * 2 - 1) * ty * 0.74;
                double dx = fx + rx * sx + ux * sy, dy = fy + uy * sy, dz = fz + rz * sx + uz * sy;
                double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (!clear(level, eye, new double[]{eye[0] + dx / dl * 9, eye[1] + dy / dl * 9, eye[2] + dz / dl * 9})) {
                    hits++;
                }
            }
        }
        /* each blocked line of sight to the subject column adds a full point. */
        double score = hits / 72.0;
        for (double hy : new double[]{1.0, 6.0, 14.0}) {
            if (!clear(level, eye, world(s, 0, s.gy + hy, 0))) {
                score += 1;
            }
        }
        return score;
    }

    private static boolean clear(class_638 level, double[] a, double[] b) {
        class_3965 hit = level.method_17742(new class_3959(
                new class_243(a[0], a[1], a[2]), new class_243(b[0], b[1], b[2]),
                class_3959.class_3960.field_23142, class_3959.class_242.field_1348,
                class_3726.method_16194()));
        return hit.method_17783() != class_239.class_240.field_1332;
    }

    /** The impact cracks: short local-frame segments on the ground, tapering toward their tips. */
    private static void cracks(Show s) {
        // The seed comes from the site position, so the same site always gets the same crack
        // pattern.
        Random r = new Random(Double.doubleToLongBits(s.hx * 31 + s.hz));
        for (int i = 0; i < 9; i++) {
            // Nine arms start 40 degrees apart, each jittered and starting 0.5 blocks out from the
            // centre.
            double ang = i * Math.PI * 2 / 9 + r.nextGaussian() * 0.2;
            double len = 2.4 + r.nextDouble() * 2.6;
            double x = Math.sin(ang) * 0.5, z = Math.cos(ang) * 0.5;
            double w = 0.20;
            double y = groundAt(s, x, z);
            int segs = 7;
            for (int k = 0; k < segs && !Double.isNaN(y); k++) {
                ang += r.nextGaussian() * 0.35;
                double step = len / segs;
                double nx = x + Math.sin(ang) * step, nz = z + Math.cos(ang) * step;
                double ny = groundAt(s, nx, nz);
                // An arm ends where it leaves the grid or the ground steps more than 0.30, so
                // cracks never climb walls or ledges.
                if (Double.isNaN(ny) || Math.abs(ny - y) > 0.30) {
                    break;
                }
                // The width tapers from 0.20 to 0.20 * 0.15 = 0.03 at the last segment.
                double w1 = 0.20 * (1 - (k + 1.0) / segs * 0.85);
                // Layout: start x, y, z; end x, y, z; start width; end width; fraction along the
                // arm (0..6/7). particles() reads the end point and effects() reads the fraction.
                s.cracks.add(new double[]{x, y, z, nx, ny, nz, w, w1, k / (double) segs});
                x = nx;
                z = nz;
                y = ny;
                w = w1;
            }
        }
    }

    /* ambience + end                                                                                        */

    private static void tick(class_310 mc, Show s) {
        // A world change or a missing player ends the show at once, with no fade.
        if (mc.field_1687 != s.level || mc.field_1724 == null) {
            stop(false);
            return;
        }
        double t = s.time();
        double u = s.u(t);
        if (!s.broken) {
            /* the cinematic light follows the plan's light level; only our own placed light is touched. */
            int want = s.light == null ? 0 : LandingPlan.lightLevel(u);
            if (want != s.lightOn) {
                light(s, want);
            }
            particles(s, u);
        }
        // After the duration, the show waits until the camera entity is the player again, or for
        // at most 3 more seconds.
        if (t >= s.dur && (mc.method_1560() == mc.field_1724 || t >= s.dur + 3)) {
            stop(true);
        }
    }

    private static void light(Show s, int level) {
        class_2680 now = s.level.method_8320(s.light);
        // Only air or the light block this show placed is overwritten. Anything else means the
        // block changed under us, and the light is given up for the rest of the show.
        if (now.method_26215() || now.method_27852(class_2246.field_31037)) {
            s.level.method_8652(s.light, level <= 0
                    ? class_2246.field_10124.method_9564()
                    : class_2246.field_31037.method_9564().method_11657(
                    class_6089.field_31187, level), 3);
            s.lightOn = level;
        } else {
            s.light = null;
            s.lightOn = 0;
        }
    }

    /** The particle side of the show, driven by the plan's beats. */
    private static void particles(Show s, double u) {
        class_638 lv = s.level;
        class_5819 r = lv.field_9229;
        double land = 2.45;

        /* the portal drip while the portal is open. */
        double portal = LandingPlan.portal(u);
        if (portal > 0.05) {
            for (int i = 0; i < 4; i++) {
                double a = r.method_43058() * Math.PI * 2, rad = 4 + r.method_43058() * 3;
                add(s, class_2398.field_11207, Math.sin(a) * rad, 29.5 + r.method_43058(),
                        Math.cos(a) * rad, Math.cos(a) * 0.12, -0.02, -Math.sin(a) * 0.12);
            }
        }
        /* one burst as the portal opens. */
        if (!s.fired.get(0) && u >= 0.05) {
            s.fired.set(0);
            for (int i = 0; i < 40; i++) {
                add(s, class_2398.field_11248, r.method_43059() * 2.5, 30 + r.method_43059() * 0.5,
                        r.method_43059() * 2.5, r.method_43059() * 0.15, -0.05 - r.method_43058() * 0.2,
                        r.method_43059() * 0.15);
            }
        }

        /* the beam: rising particles inside the column. */
        double beam = LandingPlan.beam(u);
        if (beam > 0.6 && u < 9.0) {
            for (int i = 0; i < 1 + (int) (2 * Math.min(1.5, beam)); i++) {
                double a = r.method_43058() * Math.PI * 2;
                double rad = r.method_43058() * 1.2;
                add(s, class_2398.field_11207, Math.sin(a) * rad, s.gy + r.method_43058() * 7,
                        Math.cos(a) * rad, 0, 0.04 + r.method_43058() * 0.08, 0);
            }
        }

        /* the falling members: trails on the way down. */
        for (Member m : s.team) {
            // Members are staggered by 0.05 beats each. Index 3 starts falling at 1.20 and lands
            // at 2.60.
            double fall0 = 1.05 + m.index * 0.05, hit = land + m.index * 0.05;
            if (u >= fall0 && u < hit) {
                double y = LandingPlan.fallY(u, m.index * 0.05) + m.sy + 1;
                for (int i = 0; i < 3; i++) {
                    add(s, i == 0 ? class_2398.field_11248 : class_2398.field_11207,
                            m.sx + r.method_43059() * 0.3, y + r.method_43058() * 1.5,
                            m.sz + r.method_43059() * 0.3, r.method_43059() * 0.05, 0.1, r.method_43059() * 0.05);
                }
                add(s, class_2398.field_28013, m.sx + r.method_43059() * 0.6, y + 1, m.sz + r.method_43059() * 0.6, 0, 0.05, 0);
            }
            /* the impact burst, once per member; the lead's is bigger. */
            if (!s.fired.get(10 + m.index) && u >= hit) {
                s.fired.set(10 + m.index);
                impact(s, m, r, m.index == 0);
            }
        }

        /* the plaza after the landing: smoke, smoldering cracks, settling dust. */
        if (u >= land && u < 4.8) {
            if (r.method_43048(2) == 0) {
                add(s, class_2398.field_23956, r.method_43059() * 2.0, s.gy + 0.2 + r.method_43058(), r.method_43059() * 2.0, 0, 0.01, 0);
            }
            if (!s.cracks.isEmpty() && r.method_43048(3) == 0) {
                double[] c = s.cracks.get(r.method_43048(s.cracks.size()));
                add(s, class_2398.field_27783, c[3], c[4] + 0.08, c[5], 0, 0.02 + r.method_43058() * 0.03, 0);
            }
            if (r.method_43048(5) == 0) {
                add(s, class_2398.field_11203, r.method_43059() * 1.8, s.gy + 0.2 - 0.1, r.method_43059() * 1.8,
                        r.method_43059() * 0.01, 0.004, r.method_43059() * 0.01);
            }
        }

        /* the aura rising off the lead, then the fist's pop, once. */
        if (u >= LandingPlan.RISE0 && u < LandingPlan.FIST + 0.4 && !s.team.isEmpty()) {
            Member m = s.team.get(0);
            for (int i = 0; i < 2; i++) {
                double a = r.method_43058() * Math.PI * 2;
                add(s, class_2398.field_29644, m.sx + Math.sin(a) * 0.7, m.sy + 0.2 + r.method_43058() * 1.6,
                        m.sz + Math.cos(a) * 0.7, 0, 0.05, 0);
            }
        }
        if (!s.fired.get(1) && u >= LandingPlan.FIST + 0.12 && !s.team.isEmpty()) {
            s.fired.set(1);
            Member m = s.team.get(0);
            LandingPlan.Pose p = m.pose != null ? m.pose : LandingPlan.pose(u, 0, false);
            double[] f = LandingPlan.fist(p);
            add(s, class_2398.field_17909, f[0], f[1] + 0.1, f[2], 0, 0, 0);
            for (int i = 0; i < 16; i++) {
                add(s, class_2398.field_11248, f[0], f[1], f[2], r.method_43059() * 0.14, r.method_43059() * 0.1 + 0.16, r.method_43059() * 0.14);
            }
            for (int i = 0; i < 10; i++) {
                add(s, class_2398.field_11207, f[0] + r.method_43059() * 0.2, f[1], f[2] + r.method_43059() * 0.2, 0, 0.25 + r.method_43058() * 0.3, 0);
            }
        }

        /* drifting particles above the site late in the show. */
        if (u >= 7.20 && u < 9.30) {
            add(s, class_2398.field_28013, (r.method_43058() - 0.5) * 14, s.gy + 4 + r.method_43058() * 5, -r.method_43058() * 9, 0, -0.05, 0);
        }
    }

    /** The landing burst: debris, dust and sparks; the lead gets a bigger one with extra pops. */
    private static void impact(Show s, Member m, class_5819 r, boolean lead) {
        double x = m.sx, y = m.sy, z = m.sz;
        /* the camera's direction at the landing: debris is thrown away from it. */
        double[] seen = LandingPlan.camera(2.46);
        double cl = Math.max(1e-6, Math.sqrt(seen[0] * seen[0] + seen[2] * seen[2]));
        double cx = seen[0] / cl, cz = seen[2] / cl;
        class_2388 block = new class_2388(class_2398.field_11217, s.floorState);
        for (int i = 0; i < (lead ? 60 : 25); i++) {
            double a = away(r.method_43058() * Math.PI * 2, cx, cz);
            double sp = 0.15 + r.method_43058() * 0.3;
            add(s, block, x + Math.sin(a) * 0.5, y + 0.1, z + Math.cos(a) * 0.5,
                    Math.sin(a) * sp, 0.2 + r.method_43058() * 0.4, Math.cos(a) * sp);
        }
        for (int i = 0; i < (lead ? 14 : 6); i++) {
            double a = away(i * Math.PI * 2 / (lead ? 14 : 6), cx, cz);
            double sp = 0.12 + r.method_43058() * 0.1;
            add(s, class_2398.field_11203, x + Math.sin(a) * 0.6, y + 0.15, z + Math.cos(a) * 0.6,
                    Math.sin(a) * sp, 0.01, Math.cos(a) * sp);
        }
        for (int i = 0; i < (lead ? 30 : 12); i++) {
            add(s, class_2398.field_11248, x, y + 0.3, z, r.method_43059() * 0.2, 0.15 + r.method_43058() * 0.35, r.method_43059() * 0.2);
        }
        for (int i = 0; i < (lead ? 14 : 6); i++) {
            add(s, class_2398.field_28013, x + r.method_43059() * 0.6, y + 0.2, z + r.method_43059() * 0.6, r.method_43059() * 0.08, 0.2 + r.method_43058() * 0.3, r.method_43059() * 0.08);
        }
        if (lead) {
            add(s, class_2398.field_11236, x, y + 0.6, z, 0, 0, 0);
            add(s, class_2398.field_17909, x, y + 0.5, z, 0, 0, 0);
            for (int i = 0; i < 5; i++) {
                double a = i * Math.PI * 2 / 5;
                add(s, class_2398.field_47494, x + Math.sin(a) * 1.6, y + 0.4, z + Math.cos(a) * 1.6, 0, 0, 0);
            }
        }
    }

    /** Turns an ejection angle away from the viewer, so the spectacle never covers the camera. */
    private static double away(double a, double cx, double cz) {
        // An angle whose direction has a dot product above 0.35 with the camera direction is
        // turned 180 degrees. The debris thrown that way would otherwise fly at the lens.
        return Math.sin(a) * cx + Math.cos(a) * cz > 0.35 ? a + Math.PI : a;
    }

    /** Spawns one particle at a position and velocity, both in the site's local frame. */
    private static void add(Show s, class_2394 type, double sx, double sy, double sz, double vx, double vy, double vz) {
        double[] w = world(s, sx, sy, sz);
        double c = s.cos, n = s.sin;
        // The velocity is rotated by the same yaw as the position, so local motion stays local.
        s.level.method_8406(type, w[0], w[1], w[2], vx * c - vz * n, vy, vx * n + vz * c);
    }

    /* camera                                                                                                */

    /**
     * The camera the player sees right now, in world space, or null when no show is playing.
     *
     * @return where the eye is and how it is turned, once per frame
     */
    public static View view() {
        Show s = show;
        if (s == null) {
            return null;
        }
        try {
            // Time is held at dur, so during the wait after the end the camera rests on its last
            // frame.
            double t = Math.min(s.time(), s.dur);
            double u = s.u(t);
            float[] c = sample(s, t);
            double sh = LandingPlan.shake(u);
            double ex = c[0], ey = c[1], ez = c[2];
            if (sh > 1e-4) {
                // The three sines run at unrelated frequencies, so the shake never settles into a
                // visible loop.
                ex += Math.sin(t * 71) * sh;
                ey += Math.sin(t * 53 + 1) * sh;
                ez += Math.sin(t * 61 + 2) * sh * 0.5;
            }
            double dx = c[3] - ex, dy = c[4] - ey, dz = c[5] - ez;
            float yaw = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90;
            float pitch = (float) (-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180 / Math.PI);
            float roll = c[7] + (float) (sh * 14 * Math.sin(t * 47));
            // post() projects with this stored view, so it matches the camera the frame was drawn
            // with.
            return lastView = new View(ex, ey, ez, yaw, pitch, roll);
        } catch (Throwable e) {
            fail(s, e);
            return null;
        }
    }

    /** The fov the show wants, or -1 when no show is playing. */
    public static double fov() {
        Show s = show;
        // Returns -1 also while the camera path is missing, which is the case when setup failed
        // before cameraPath().
        return s == null || s.cam == null ? -1 : sample(s, Math.min(s.time(), s.dur))[6];
    }

    /** Catmull-Rom between the sampled camera positions, clamped at the ends, staying inside one shot. */
    private static float[] sample(Show s, double t) {
        float[][] c = s.cam;
        int n = c.length;
        // The clamp to n - 1.001 keeps i + 1 inside the array. With dur 10 and n 202, t = 10 gives
        // f = 200 and i = 200, so c[201] still exists.
        double f = class_3532.method_15350(t / STEP, 0, n - 1.001);
        int i = (int) f;
        float k = (float) (f - i);
        int shot = LandingPlan.shot(s.u(t));
        /* at a cut, take the frame of the current shot instead of blending across. */
        if (s.camShot[i] != shot) {
            return c[Math.min(n - 1, i + 1)];
        }
        if (s.camShot[i + 1] != shot) {
            return c[i];
        }
        // At the edges of a shot the end point is repeated instead of borrowing a neighbour from
        // the other shot, so the spline never bends toward a cut.
        float[] p0 = i > 0 && s.camShot[i - 1] == shot ? c[i - 1] : c[i];
        float[] p1 = c[i], p2 = c[i + 1];
        float[] p3 = i + 2 < n && s.camShot[i + 2] == shot ? c[i + 2] : c[i + 1];
        float[] o = new float[8];
        float k2 = k * k, k3 = k2 * k;
        for (int j = 0; j < 8; j++) {
            o[j] = 0.5f * (2 * p1[j]
                    + (-p0[j] + p2[j]) * k
                    + (2 * p0[j] - 5 * p1[j] + 4 * p2[j] - p3[j]) * k2
                    + (-p0[j] + 3 * p1[j] - 3 * p2[j] + p3[j]) * k3);
        }
        return o;
    }

    /* the stage                                                                                              */

    /** Renders the cast, their shadows and rim light, and the world-space effects, after the entities. */
    private static void render(WorldRenderContext ctx) {
        Show s = show;
        if (s == null || s.broken) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_4597 buf = ctx.consumers();
        if (mc.field_1687 != s.level || buf == null || ctx.matrixStack() == null) {
            return;
        }
        class_4587 ps = ctx.matrixStack();
        // The push is popped in finally, so a failure mid-frame never leaves the matrix stack
        // unbalanced.
        ps.method_22903();
        try {
            double t = Math.min(s.time(), s.dur);
            double u = s.u(t);
            class_243 cam = ctx.camera().method_19326();
            /* into the site's frame: translate to the site, spin around its up axis by the authored yaw. */
            ps.method_22904(s.hx - cam.field_1352, s.hy - cam.field_1351, s.hz - cam.field_1350);
            ps.method_22907(class_7833.field_40716.rotationDegrees(-s.yaw));
            class_4587.class_4665 pose = ps.method_23760();
            // The camera in the site frame is used by the billboards and the shading below.
            double[] c = site(s, cam.field_1352, cam.field_1351, cam.field_1350);

            /* resolve everybody's live pose + light once for this frame. */
            for (Member m : s.team) {
                LandingPlan.Pose p = LandingPlan.pose(u, m.index, m.mirror);
                // The plan's pose is relative to the member's spot, so the spot offset is added
                // here.
                p.x += m.sx;
                p.y += m.sy;
                p.z += m.sz;
                m.pose = p;
                m.light = light(s, m, p, u);
            }

            // shadows() reads m.pose, so it must run after the loop above has set it for this
            // frame.
            shadows(s, buf, pose, u);
            for (Member m : s.team) {
                if (m.pose.shown) {
                    body(s, buf, pose, c, m, u);
                }
            }
            for (Member m : s.team) {
                if (m.pose.shown) {
                    rim(s, buf, pose, c, m, u);
                }
            }
            effects(s, buf, pose, c, u, t);
        } catch (Throwable e) {
            fail(s, e);
        } finally {
            ps.method_22909();
        }
    }

    /**
     * The light a member's skin is lit at: full bright while glowing, else the world light with the beam's
     * light (at least 12 after the landing) as a floor for the block light.
     */
    private static int light(Show s, Member m, LandingPlan.Pose p, double u) {
        if (p.glow > 0.3) {
            return 0xF000F0;
        }
        double[] w = world(s, m.sx, m.sy + 1, m.sz);
        int packed = class_761.method_23794(s.level,
                class_2338.method_49637(w[0], w[1], w[2]));
        // The beam's 0..1 strength maps to block light 0..15 and sets only a lower bound on the
        // block light. Sky light is kept as measured.
        int beam = (int) Math.round(15 * Math.min(1, LandingPlan.beam(u)));
        if (u >= 2.45) {
            beam = Math.max(beam, 12);
        }
        return class_765.method_23687(Math.max(class_765.method_24186(packed), beam),
                class_765.method_24187(packed));
    }

    private static void body(Show s, class_4597 buf, class_4587.class_4665 pose,
                             double[] cam, Member m, double u) {
        class_4588 vc = buf.getBuffer(class_1921.method_23580(m.skin));
        int light = m.light;
        double glow = m.pose.glow;
        double base = m.sy;
        LandingPlan.mesh(m.pose, m.slim, -1, (a, b, c, d, u0, v0, u1, v1, nx, ny, nz, outer) -> {
            /* one skin-textured quad per face, shaded per corner. */
            skinVertex(vc, pose, a, nx, ny, nz, base, cam, u, glow, (float) u0, (float) v0, light);
            skinVertex(vc, pose, b, nx, ny, nz, base, cam, u, glow, (float) u0, (float) v1, light);
            skinVertex(vc, pose, c, nx, ny, nz, base, cam, u, glow, (float) u1, (float) v1, light);
            skinVertex(vc, pose, d, nx, ny, nz, base, cam, u, glow, (float) u1, (float) v0, light);
        });
    }

    private static void skinVertex(class_4588 vc, class_4587.class_4665 pose, double[] p,
                                   double nx, double ny, double nz, double base, double[] cam,
                                   double u, double glow, float tu, float tv, int light) {
        double[] k = LandingPlan.tint(
                LandingPlan.shade(nx, ny, nz, p[0], p[1] - base, p[2], cam, u, glow)[0]);
        vertex(vc, pose, p, (float) Math.min(1, k[0]), (float) Math.min(1, k[1]), (float) Math.min(1, k[2]),
                1, tu, tv, light);
    }

    /** The rim light pass: a slightly inflated shell, drawn only where shade() gives rim light. */
    private static void rim(Show s, class_4597 buf, class_4587.class_4665 pose,
                            double[] cam, Member m, double u) {
        class_4588 vc = buf.getBuffer(class_1921.method_23026(WHITE));
        double glow = m.pose.glow;
        double base = m.sy;
        LandingPlan.mesh(m.pose, m.slim, 0.35, (a, b, c, d, u0, v0, u1, v1, nx, ny, nz, outer) -> {
            double rim = LandingPlan.shade(nx, ny, nz, (a[0] + c[0]) / 2, (a[1] + c[1]) / 2 - base,
                    (a[2] + c[2]) / 2, cam, u, glow)[1];
            if (rim < 0.02) {
                return;
            }
            float r = (float) (0.55 * rim), g = (float) (0.82 * rim), bl = (float) Math.min(1, rim);
            vertex(vc, pose, a, r, g, bl, 1, 0.5f, 0.5f, 0xF000F0);
            vertex(vc, pose, b, r, g, bl, 1, 0.5f, 0.5f, 0xF000F0);
            vertex(vc, pose, c, r, g, bl, 1, 0.5f, 0.5f, 0xF000F0);
            vertex(vc, pose, d, r, g, bl, 1, 0.5f, 0.5f, 0xF000F0);
        });
    }

    private static void shadows(Show s, class_4597 buf, class_4587.class_4665 pose, double u) {
        class_4588 vc = buf.getBuffer(class_1921.method_24469(SHADOW));
        for (Member m : s.team) {
            LandingPlan.Pose p = m.pose;
            double high = p.y - m.sy;
            // Hidden members still get a shadow unless they are more than 20 blocks above their
            // spot.
            if (!p.shown && high > 20) {
                continue;
            }
            float alpha = (float) (0.8 * (1 - LandingPlan.sat((high - 0.4) / 14.0)));
            if (alpha < 0.02) {
                continue;
            }
            // The shadow widens from 0.55 to 0.8 between beats 2.45 and 5.85.
            double r = u >= 2.45 && u < 5.85 ? 0.8 : 0.55;
            double y = m.sy + 0.015;
            // The shadow always lies at the member's resting floor height, however high the body
            // is.
            vc.method_56824(pose, (float) (m.sx - r), (float) y, (float) (m.sz - r))
                    .method_22915(1, 1, 1, alpha).method_22913(0, 0).method_22922(class_4608.field_21444)
                    .method_60803(0xF000F0).method_60831(pose, 0, 1, 0);
            vc.method_56824(pose, (float) (m.sx - r), (float) y, (float) (m.sz + r))
                    .method_22915(1, 1, 1, alpha).method_22913(0, 1).method_22922(class_4608.field_21444)
                    .method_60803(0xF000F0).method_60831(pose, 0, 1, 0);
            vc.method_56824(pose, (float) (m.sx + r), (float) y, (float) (m.sz + r))
                    .method_22915(1, 1, 1, alpha).method_22913(1, 1).method_22922(class_4608.field_21444)
                    .method_60803(0xF000F0).method_60831(pose, 0, 1, 0);
            vc.method_56824(pose, (float) (m.sx + r), (float) y, (float) (m.sz - r))
                    .method_22915(1, 1, 1, alpha).method_22913(1, 0).method_22922(class_4608.field_21444)
                    .method_60803(0xF000F0).method_60831(pose, 0, 1, 0);
        }
    }

    /** The spectacle: ground sigil, portal, beam, burst rings, the crack map, motes, member auras, the fist glow. */
    private static void effects(Show s, class_4597 buf, class_4587.class_4665 pose,
                                double[] cam, double u, double t) {
        double gy = s.gy;
        double sig = LandingPlan.sigil(u);
        double portal = LandingPlan.portal(u);

        /* the sigil on the plaza and the portal above it, turning opposite ways. */
        if (sig > 0.01 || portal > 0.01) {
            class_4588 vc = buf.getBuffer(class_1921.method_23026(SIGIL));
            if (sig > 0.01) {
                flat(vc, pose, 0, gy + 0.035, 0, 3.1 * (1 + 0.06 * LandingPlan.flash(u)), -t * 0.45,
                        1.0f * (float) sig, 0.78f * (float) sig, 0.42f * (float) sig, false);
            }
            if (portal > 0.01) {
                flat(vc, pose, 0, 30, 0, 6.5, t * 0.7,
                        0.55f * (float) portal, 0.85f * (float) portal, (float) portal, true);
            }
        }

        /* the glow layer: halos under the sigil and around the portal. */
        class_4588 g = buf.getBuffer(class_1921.method_23026(GLOW));
        if (sig > 0.01) {
            flat(g, pose, 0, gy + 0.03, 0, 4.6, 0,
                    0.45f * (float) sig, 0.30f * (float) sig, 0.15f * (float) sig, false);
        }
        if (portal > 0.01) {
            flat(g, pose, 0, 30.05, 0, 14, 0, 0.25f * (float) portal, 0.42f * (float) portal, 0.70f * (float) portal, true);
            flat(g, pose, 0, 29.95, 0, 4, 0, 0.90f * (float) portal, 0.95f * (float) portal, (float) portal, true);
        }

        /* the beam: three nested billboarded columns from the plaza up to the portal. */
        double b = Math.min(2.2, LandingPlan.beam(u));
        if (b > 0.01) {
            /* after the landing the bottom of the beam lifts off the ground. */
            double rise = 2.3 * LandingPlan.smooth(LandingPlan.IMPACT + 0.05, LandingPlan.IMPACT + 0.45, u);
            double top = 30, bot = gy + rise;
            /* once lifted, the columns fade out over their lowest blocks instead of ending in a hard line. */
            double soft = rise > 0.05 ? 1.4 : 0;
            column(g, pose, cam, 0, 0, bot, top, 0.7, (float) (0.9 * b), (float) (0.95 * b), (float) b, 0.5f, soft);
            column(g, pose, cam, 0, 0, bot, top, 2.4, (float) (0.32 * b), (float) (0.55 * b), (float) (0.75 * b), 0.45f, soft);
            column(g, pose, cam, 0, 0, bot, top, 6.0, (float) (0.08 * b), (float) (0.15 * b), (float) (0.26 * b), 0.40f, soft);
        }

        /* the burst rings: the landing one, and the narrower one from the fist. */
        for (boolean fist : new boolean[]{false, true}) {
            double[] ring = LandingPlan.ring(u, fist);
            if (ring[1] > 0.01) {
                ring(s, g, pose, ring[0], fist ? 0.6 : 0.95, (float) (0.75 * ring[1]), (float) (0.90 * ring[1]), (float) ring[1]);
            }
        }

        /* the crack map: hotter right after the landing, dimmer toward the tips. */
        double cr = LandingPlan.cracks(u);
        if (cr > 0.01) {
            double hot = LandingPlan.sat(1 - (u - 2.45) / 2.5);
            for (double[] c : s.cracks) {
                // The tip segment, at fraction 6/7, is about 39% dimmer than the first.
                double k = cr * (1 - 0.45 * c[8]);
                float r = (float) k, gg = (float) (k * (0.35 + 0.4 * hot)), bb = (float) (k * (0.12 + 0.25 * hot));
                strip(g, pose, c, r, gg, bb);
            }
            /* the heat core under the landing spot. */
            flat(g, pose, 0, gy + 0.04, 0, 2.6, 0, (float) (0.7 * cr), (float) (0.32 * cr), (float) (0.12 * cr), false);
        }

        /* the motes from the plan. */
        for (double[] m : LandingPlan.motes(u, t)) {
            if (m[4] > 0.02) {
                sprite(g, pose, cam, m[0], gy + m[1], m[2], m[3] * 3.0, (float) m[4], (float) m[5], (float) m[6]);
            }
        }

        /* member auras, with a light column above each one until it lands. */
        for (Member m : s.team) {
            LandingPlan.Pose p = m.pose;
            if (!p.shown || p.glow < 0.02) {
                continue;
            }
            double[] ch = LandingPlan.chest(p);
            float k = (float) p.glow;
            sprite(g, pose, cam, ch[0], ch[1], ch[2], 1.7, 0.6f * k, 0.85f * k, k);
            sprite(g, pose, cam, ch[0], ch[1], ch[2], 0.7, 0.9f * k, 0.95f * k, k);
            // Each member's column lasts until that member's own staggered landing beat.
            if (u < 2.45 + m.index * 0.05) {
                column(g, pose, cam, ch[0], ch[2], ch[1], ch[1] + 7, 1.1, 0.5f * k, 0.75f * k, 0.95f * k, 0, 0);
            }
        }

        /* the glow on the lead's fist after the punch, fading out late in the show. */
        if (u >= 6.15 && !s.team.isEmpty()) {
            // The fist glow ramps in over 6.20..6.40, settles from full strength toward 45%, and
            // is faded out by 8.80..9.60.
            double k = LandingPlan.smooth(6.20, 6.40, u) * (0.45 + 0.55 * Math.exp(-(u - 6.15 - 0.2) * 2.5));
            k *= 1 - LandingPlan.smooth(8.80, 9.60, u);
            if (k > 0.01) {
                double[] f = LandingPlan.fist(s.team.get(0).pose);
                sprite(g, pose, cam, f[0], f[1] + 0.1, f[2], 0.55, (float) (0.6 * k), (float) (0.5 * k), (float) (0.35 * k));
                sprite(g, pose, cam, f[0], f[1] + 0.1, f[2], 0.22, (float) (0.7 * k), (float) (0.7 * k), (float) (0.7 * k));
            }
        }
    }

    /* raw geometry helpers (positions in the site's local frame, rotated by the pose). */

    /** A horizontal textured quad, rotated by `ang`, optionally double-sided. */
    private static void flat(class_4588 vc, class_4587.class_4665 pose, double cx, double y, double cz,
                             double r, double ang, float cr, float cg, float cb, boolean both) {
        double ax = Math.cos(ang) * r, az = Math.sin(ang) * r;
        // b is a perpendicular to a, so the corners at plus or minus a plus or minus b make a
        // square of side 2r turned by ang.
        double bx = -az, bz = ax;
        double[] A = {cx - ax - bx, y, cz - az - bz};
        double[] B = {cx - ax + bx, y, cz - az + bz};
        double[] C = {cx + ax + bx, y, cz + az + bz};
        double[] D = {cx + ax - bx, y, cz + az - bz};
        vertex(vc, pose, A, cr, cg, cb, 1, 0, 0, 0xF000F0);
        vertex(vc, pose, B, cr, cg, cb, 1, 0, 1, 0xF000F0);
        vertex(vc, pose, C, cr, cg, cb, 1, 1, 1, 0xF000F0);
        vertex(vc, pose, D, cr, cg, cb, 1, 1, 0, 0xF000F0);
        if (both) {
            // The same four corners in reverse order make the back face, so the quad shows from
            // below as well.
            vertex(vc, pose, D, cr, cg, cb, 1, 1, 0, 0xF000F0);
            vertex(vc, pose, C, cr, cg, cb, 1, 1, 1, 0xF000F0);
            vertex(vc, pose, B, cr, cg, cb, 1, 0, 1, 0xF000F0);
            vertex(vc, pose, A, cr, cg, cb, 1, 0, 0, 0xF000F0);
        }
    }

    /** A vertical strip turned toward the camera, dimmed at the top by `topFade` and faded out at the bottom. */
    private static void column(class_4588 vc, class_4587.class_4665 pose, double[] cam, double x, double z,
                               double y0, double y1, double width, float r, float g, float b, float topFade, double soft) {
        double dx = cam[0] - x, dz = cam[2] - z;
        double l = Math.sqrt(dx * dx + dz * dz);
        // Nothing is drawn when the camera is straight above the column's axis or the span is
        // empty.
        if (l < 1e-4 || y1 <= y0) {
            return;
        }
        double sx = -dz / l * width / 2, sz = dx / l * width / 2;
        /* the lowest `soft` blocks fade to nothing (a dissolve, not a cut). */
        double ym = Math.min(y1, y0 + soft);
        float[] top = {r * topFade, g * topFade, b * topFade}, full = {r, g, b}, none = {0, 0, 0};
        quad2(vc, pose, new double[]{x - sx, y1, z - sz}, new double[]{x + sx, y1, z + sz},
                new double[]{x + sx, ym, z + sz}, new double[]{x - sx, ym, z - sz}, top, top, full, full, 0, 1);
        if (ym > y0 + 0.001) {
            quad2(vc, pose, new double[]{x - sx, ym, z - sz}, new double[]{x + sx, ym, z + sz},
                    new double[]{x + sx, y0, z + sz}, new double[]{x - sx, y0, z - sz}, full, full, none, none, 0, 1);
        }
    }

    /** A camera-facing double-sided quad. */
    private static void sprite(class_4588 vc, class_4587.class_4665 pose, double[] cam,
                               double x, double y, double z, double r, float cr, float cg, float cb) {
        double vx = x - cam[0], vy = y - cam[1], vz = z - cam[2];
        double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (l < 1e-4) {
            return;
        }
        vx /= l;
        vy /= l;
        vz /= l;
        double rx = vz, rz = -vx;
        double rl = Math.sqrt(rx * rx + rz * rz);
        // When looking straight down the view vector has no horizontal part, so world x is used as
        // the right vector.
        if (rl < 1e-4) {
            rx = 1;
            rz = 0;
            rl = 1;
        }
        rx /= rl;
        rz /= rl;
        double ux = -rz * vy, uy = rz * vx - rx * vz, uz = rx * vy;
        double[] A = {x - rx * r + ux * r, y + uy * r, z - rz * r + uz * r};
        double[] B = {x - rx * r - ux * r, y - uy * r, z - rz * r - uz * r};
        double[] C = {x + rx * r - ux * r, y - uy * r, z + rz * r - uz * r};
        double[] D = {x + rx * r + ux * r, y + uy * r, z + rz * r + uz * r};
        vertex(vc, pose, A, cr, cg, cb, 1, 0, 0, 0xF000F0);
        vertex(vc, pose, B, cr, cg, cb, 1, 0, 1, 0xF000F0);
        vertex(vc, pose, C, cr, cg, cb, 1, 1, 1, 0xF000F0);
        vertex(vc, pose, D, cr, cg, cb, 1, 1, 0, 0xF000F0);
        vertex(vc, pose, D, cr, cg, cb, 1, 1, 0, 0xF000F0);
        vertex(vc, pose, C, cr, cg, cb, 1, 1, 1, 0xF000F0);
        vertex(vc, pose, B, cr, cg, cb, 1, 0, 1, 0xF000F0);
        vertex(vc, pose, A, cr, cg, cb, 1, 0, 0, 0xF000F0);
    }

    /** A ground ring: each segment sits on the sampled relief so it hugs uneven ground. */
    private static void ring(Show s, class_4588 vc, class_4587.class_4665 pose,
                             double radius, double width, float r, float g, float b) {
        double ri = Math.max(0, radius - width / 2), ro = radius + width / 2;
        int seg = 56;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            double s0 = Math.sin(a0), c0 = Math.cos(a0), s1 = Math.sin(a1), c1 = Math.cos(a1);
            double y0 = groundAt(s, s0 * radius, c0 * radius);
            double y1 = groundAt(s, s1 * radius, c1 * radius);
            // A segment is dropped if its start is off the grid or more than 2.5 blocks from the
            // plaza level.
            if (Double.isNaN(y0) || Math.abs(y0 - s.gy) > 2.5) {
                continue;
            }
            // An end point across a step of more than 0.6 blocks is flattened to the start height,
            // so the ring never stretches over a ledge.
            if (Double.isNaN(y1) || Math.abs(y1 - y0) > 0.6) {
                y1 = y0;
            }
            y0 += 0.06;
            y1 += 0.06;
            double[] A = {s0 * ri, y0, c0 * ri}, B = {s0 * ro, y0, c0 * ro};
            double[] C = {s1 * ro, y1, c1 * ro}, D = {s1 * ri, y1, c1 * ri};
            float[] Ca = {r, g, b};
            quad2(vc, pose, A, B, C, D, Ca, Ca, Ca, Ca, 0, 1);
        }
    }

    /** A crack strip between two relief points, from its start width to its end width. */
    private static void strip(class_4588 vc, class_4587.class_4665 pose, double[] c, float r, float g, float b) {
        double dx = c[3] - c[0], dz = c[5] - c[2];
        double l = Math.sqrt(dx * dx + dz * dz);
        if (l < 1e-4) {
            return;
        }
        double nx = -dz / l, nz = dx / l;
        double w0 = c[6] / 2, w1 = c[7] / 2;
        double[] A = {c[0] - nx * w0, c[1] + 0.03, c[2] - nz * w0};
        double[] B = {c[0] + nx * w0, c[1] + 0.03, c[2] + nz * w0};
        double[] C = {c[3] + nx * w1, c[4] + 0.03, c[5] + nz * w1};
        double[] D = {c[3] - nx * w1, c[4] + 0.03, c[5] - nz * w1};
        float[] Ca = {r, g, b};
        quad2(vc, pose, A, B, C, D, Ca, Ca, Ca, Ca, 0, 1);
    }

    private static void quad2(class_4588 vc, class_4587.class_4665 pose, double[] A, double[] B,
                              double[] C, double[] D, float[] ca, float[] cb, float[] cc, float[] cd, float u0, float u1) {
        // Every quad here is emitted twice, front and reversed, so it shows from both sides. v is
        // fixed at 0.5.
        vertex(vc, pose, A, ca[0], ca[1], ca[2], 1, u0, 0.5f, 0xF000F0);
        vertex(vc, pose, B, cb[0], cb[1], cb[2], 1, u1, 0.5f, 0xF000F0);
        vertex(vc, pose, C, cc[0], cc[1], cc[2], 1, u1, 0.5f, 0xF000F0);
        vertex(vc, pose, D, cd[0], cd[1], cd[2], 1, u0, 0.5f, 0xF000F0);
        vertex(vc, pose, D, cd[0], cd[1], cd[2], 1, u0, 0.5f, 0xF000F0);
        vertex(vc, pose, C, cc[0], cc[1], cc[2], 1, u1, 0.5f, 0xF000F0);
        vertex(vc, pose, B, cb[0], cb[1], cb[2], 1, u1, 0.5f, 0xF000F0);
        vertex(vc, pose, A, ca[0], ca[1], ca[2], 1, u0, 0.5f, 0xF000F0);
    }

    private static void vertex(class_4588 vc, class_4587.class_4665 pose, double[] p,
                               float r, float g, float b, float a, float u, float v, int light) {
        vc.method_56824(pose, (float) p[0], (float) p[1], (float) p[2])
                .method_22915(r, g, b, a).method_22913(u, v).method_22922(class_4608.field_21444)
                .method_60803(light).method_60831(pose, 0, 1, 0);
    }

    /* the screen-space effects                                                                               */

    private static final class_2960 POST =
            class_2960.method_60655("xmaselves", "shaders/post/landing.json");

    /** The post chain: built once, resized when the window size changes. */
    private static class_279 chain;
    private static int chainW, chainH;
    private static boolean postFailed;
    /** The scene-depth grab worked this frame. */
    private static boolean depthOk;
    /** Time of the last post frame; the chain's time step is taken from it. */
    private static long lastPost;
    /** Iris, looked up by reflection. */
    private static Method irisInUse;
    private static Object irisApi;
    private static boolean irisChecked;

    /**
     * The screen pass: hands the plan's effect values and the projected light, impact and focus positions to
     * the post chain and runs it.
     */
    public static void post() {
        Show s = show;
        View v = lastView;
        // Any of these conditions skips the whole screen pass for this frame.
        if (s == null || v == null || s.broken || !s.effects || postFailed || shaderPack()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        boolean depth = depthOk;
        // The depth flag is consumed every frame, so a grab from an earlier frame never counts.
        depthOk = false;
        try {
            class_276 main = mc.method_1522();
            ensureChain(mc, main);
            double t = Math.min(s.time(), s.dur);
            double u = s.u(t);
            // Width over height, with the height floored at 1 so a zero-sized target cannot divide
            // by zero.
            double aspect = (double) main.field_1482 / Math.max(1, main.field_1481);
            double fov = sample(s, t)[6];
            double[] fx = LandingPlan.post(u);
            // Indices 2, 6, 7 and 9 are the terms handed to the chain as Aperture, Haze, Bokeh and
            // AO.
            if (!depth) {
                /* no scene depth this frame: turn off the terms that read it. */
                fx[2] = 0;
                fx[6] = 0;
                fx[7] = 0;
                fx[9] = 0;
            }

            /* the ray source on screen; `vis` fades the rays out as it leaves the screen. */
            Member lead = s.team.isEmpty() ? null : s.team.get(0);
            LandingPlan.Pose lp = lead == null ? null : lead.pose;
            double[] light = screen(v, fov, aspect, world(s, LandingPlan.rayLight(u, lp, s.gy)));
            double vis = 0, lx = 0.5, ly = 0.5;
            if (light != null) {
                lx = light[0];
                ly = light[1];
                vis = 1 - LandingPlan.sat((Math.max(Math.abs(lx - 0.5), Math.abs(ly - 0.5)) - 0.5) / 0.45);
            }
            /* the shockwave sits on the plaza: off when the site is behind the camera. */
            double[] ground = screen(v, fov, aspect, world(s, 0, s.gy, 0));
            /* the focus subject: the lead's chest while shown, else the portal; 6 blocks when off screen. */
            double[] focusAt = lp != null && lp.shown ? LandingPlan.chest(lp) : new double[]{0, 30, 0};
            double[] focus = screen(v, fov, aspect, world(s, focusAt));

            chain.method_57799("Bloom", (float) fx[0]);
            chain.method_57799("Rays", (float) (fx[1] * vis));
            chain.method_57799("LightX", (float) lx);
            chain.method_57799("LightY", (float) ly);
            chain.method_57799("Aperture", (float) fx[2]);
            // Focus is the subject's depth in blocks from the camera, or 6 when it is not on
            // screen.
            chain.method_57799("Focus", (float) (focus == null ? 6 : focus[2]));
            chain.method_57799("Far", mc.field_1773.method_32796());
            chain.method_57799("Wave", ground == null ? 0 : (float) fx[3]);
            chain.method_57799("WaveR", (float) fx[4]);
            chain.method_57799("WaveX", ground == null ? 0.5f : (float) ground[0]);
            chain.method_57799("WaveY", ground == null ? 0.5f : (float) ground[1]);
            chain.method_57799("Exposure", (float) fx[5]);
            chain.method_57799("Haze", (float) fx[6]);
            chain.method_57799("Bokeh", (float) fx[7]);
            chain.method_57799("Streak", (float) fx[8]);
            chain.method_57799("AO", (float) fx[9]);
            long now = System.nanoTime();
            // The step is measured in 50 ms ticks and capped at 20. A 16.7 ms frame gives about
            // 0.33. The first frame after a rebuild uses 1.
            float ticks = lastPost == 0 ? 1 : (float) Math.min(20, (now - lastPost) / 50_000_000.0);
            lastPost = now;
            /* a clean render state for the chain. */
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.method_1258(ticks);
            // The main target is bound again after the chain, so the rest of the frame draws into
            // it.
            main.method_1235(true);
        } catch (Throwable e) {
            /* any failure turns the effects off for good; the cinematic keeps going without them. */
            postFailed = true;
            closeChain();
            System.err.println("[TownExtend] the landing screen effects failed to load; the cinematic keeps going without them: " + e);
            try {
                mc.method_1522().method_1235(true);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void ensureChain(class_310 mc, class_276 main) throws Exception {
        if (chain == null) {
            chain = new class_279(mc.method_1531(), mc.method_1478(), main, POST);
            // -1 never matches a real width, so a new chain is always sized on first use.
            chainW = -1;
        }
        if (chainW != main.field_1482 || chainH != main.field_1481) {
            chain.method_1259(main.field_1482, main.field_1481);
            chainW = main.field_1482;
            chainH = main.field_1481;
        }
    }

    /** Copies the finished scene depth into the chain's `scene` target at the end of the level render. */
    private static void grabDepth() {
        Show s = show;
        if (s == null || s.broken || !s.effects || postFailed || shaderPack()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        try {
            class_276 main = mc.method_1522();
            ensureChain(mc, main);
            class_276 scene = chain.method_1264("scene");
            // Depth is copied only when the scene target matches the main target's size.
            if (scene != null && scene.field_1482 == main.field_1482 && scene.field_1481 == main.field_1481) {
                scene.method_29329(main);
                depthOk = true;
            }
            // The main target is bound again, so what is drawn after this goes to it.
            main.method_1235(false);
        } catch (Throwable e) {
            postFailed = true;
            closeChain();
            System.err.println("[TownExtend] the landing screen effects failed to load; the cinematic keeps going without them: " + e);
            try {
                mc.method_1522().method_1235(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Whether an Iris shader pack is in use; the post chain is skipped then. */
    private static boolean shaderPack() {
        try {
            if (!irisChecked) {
                // The lookup runs once. If the class is absent or any call fails, irisInUse stays
                // null and this returns false from then on.
                irisChecked = true;
                Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = c.getMethod("getInstance").invoke(null);
                irisInUse = c.getMethod("isShaderPackInUse");
            }
            return irisInUse != null && Boolean.TRUE.equals(irisInUse.invoke(irisApi));
        } catch (Throwable e) {
            irisInUse = null;
            return false;
        }
    }

    private static void closeChain() {
        if (chain != null) {
            try {
                chain.close();
            } catch (Throwable ignored) {
            }
        }
        chain = null;
        lastPost = 0;
        depthOk = false;
    }

    /**
     * Projects a world point to screen uv with the frame's camera.
     *
     * @param v the frame camera
     * @param fov vertical fov in degrees
     * @param aspect screen width / height
     * @param w the point, world space
     * @return {x, y, z} with x/y in 0..1 on screen, z the depth in blocks, or null behind the camera
     */
    private static double[] screen(View v, double fov, double aspect, double[] w) {
        /* camera basis, straight from yaw/pitch. */
        double yaw = Math.toRadians(v.yaw()), pitch = Math.toRadians(v.pitch());
        // This forward vector follows the same yaw/pitch convention that view() derives with atan2
        // and the -90 offset, so a point straight ahead lands at 0.5, 0.5.
        double fx = -Math.sin(yaw) * Math.cos(pitch), fy = -Math.sin(pitch), fz = Math.cos(yaw) * Math.cos(pitch);
        double rx = -fz, rz = fx;
        double rl = Math.max(1e-6, Math.sqrt(rx * rx + rz * rz));
        rx /= rl;
        rz /= rl;
        double ux = -rz * fy, uy = rz * fx - rx * fz, uz = rx * fy;
        double dx = w[0] - v.x(), dy = w[1] - v.y(), dz = w[2] - v.z();
        double zc = dx * fx + dy * fy + dz * fz;
        // Points behind the camera, or closer than 0.05 blocks in front of it, project to null;
        // every caller treats null as off screen.
        if (zc < 0.05) {
            return null;
        }
        double tn = Math.tan(Math.toRadians(fov) / 2);
        return new double[]{
                0.5 + (dx * rx + dz * rz) / (zc * tn * aspect) * 0.5,
                0.5 + (dx * ux + dy * uy + dz * uz) / (zc * tn) * 0.5,
                zc};
    }

    /**
     * The show's HUD: the vignette (or black when broken), cinemascope bars, the title, and the flash/fade
     * overlays.
     *
     * @return true while a show is playing
     */
    public static boolean hud(class_332 g) {
        Show s = show;
        if (s == null) {
            return false;
        }
        try {
            double t = s.time();
            double u = s.u(Math.min(t, s.dur));
            int w = g.method_51421(), h = g.method_51443();

            if (s.broken) {
                g.method_25294(0, 0, w, h, 0xFF000000);
            } else {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                /* the corners go dark: the vignette pushes the eye to the middle of the screen. */
                g.method_51422(1, 1, 1, 0.8f);
                g.method_25293(VIGNETTE, 0, 0, w, h, 0, 0, 256, 256, 256, 256);
                g.method_51422(1, 1, 1, 1);
                RenderSystem.disableBlend();
            }

            /* cinemascope bars down to 2.39:1. */
            int bar = Math.max(0, (int) Math.round((h - w / 2.39) / 2));
            if (bar > 0) {
                g.method_25294(0, 0, w, bar, 0xFF000000);
                g.method_25294(0, h - bar, w, h, 0xFF000000);
            }

            title(g, s, u, w, h);

            double white = Math.max(LandingPlan.white(u), LandingPlan.flash(u));
            if (white > 0.004) {
                g.method_25294(0, 0, w, h, argb(white, 0xFFFFFF));
            }
            // Past the duration the screen is fully black until stop() runs.
            double black = t >= s.dur ? 1 : LandingPlan.black(u);
            if (black > 0.004) {
                g.method_25294(0, 0, w, h, argb(black, 0x000000));
            }
        } catch (Throwable e) {
            fail(s, e);
        }
        return true;
    }

    /** The fade-in from black, drawn for 600 ms right after the show ends. */
    public static void hudAfter(class_332 g) {
        // The fade runs only after the show has been cleared.
        if (fadeFrom == 0 || show != null) {
            return;
        }
        // The fade is linear: at 300 ms the black is half alpha.
        double k = (System.currentTimeMillis() - fadeFrom) / 600.0;
        if (k >= 1) {
            fadeFrom = 0;
            return;
        }
        g.method_25294(0, 0, g.method_51421(), g.method_51443(), argb(1 - k, 0x000000));
    }

    /** The title, the player's name above it and the optional line below, growing and drifting up slowly. */
    private static void title(class_332 g, Show s, double u, int w, int h) {
        double a = LandingPlan.title(u);
        if (a < 0.03) {
            return;
        }
        class_327 font = class_310.method_1551().field_1772;
        double k = LandingPlan.sat((u - 7.2) / 2.2);

        /* a slow upward drift. */
        float drift = (float) (-4 * k);

        String big = s.title.toUpperCase(Locale.ROOT);
        float track = (float) (1.2 + 1.6 * LandingPlan.easeOut(k));
        float bw = width(font, big, track);
        // The title fills at most 66% of the screen width, with its scale capped at 4.2. It then
        // grows by up to 2.5% as k rises.
        float sc = (float) Math.min(4.2, (w * 0.66) / Math.max(1f, bw)) * (float) (1.0 + 0.025 * k);
        float cy = h * 0.40f + drift;
        float x = w / 2f - bw * sc / 2;
        float y = cy - 4.5f * sc;

        /* a faint blue halo: eight offset copies around the white title. */
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4;
            spaced(g, font, big, x + (float) Math.cos(ang) * 0.9f * sc * 0.5f, y + (float) Math.sin(ang) * 0.9f * sc * 0.5f,
                    sc, track, argb(a * 0.16, 0x8FDBFF));
        }
        spaced(g, font, big, x, y, sc, track, argb(a, 0xFFFFFF));

        /* the name: a small gold nameplate above the title. */
        String name = s.name.toUpperCase(Locale.ROOT);
        float ns = Math.max(1.2f, sc * 0.42f);
        float nt = (float) (2.2 + 1.4 * k);
        float nw = width(font, name, nt);
        spaced(g, font, name, w / 2f - nw * ns / 2, y - 11.5f * ns, ns, nt,
                argb(a * LandingPlan.smooth(LandingPlan.TITLE + 0.15, 7.8, u), 0xFFD27A));

        /* the line below the title, fading in last. */
        if (!s.line.isEmpty()) {
            String line = s.line.toUpperCase(Locale.ROOT);
            float ls = Math.max(1f, sc * 0.33f);
            float lt = 1.6f;
            float lw = width(font, line, lt);
            spaced(g, font, line, w / 2f - lw * ls / 2, y + 10.5f * sc, ls, lt,
                    argb(a * LandingPlan.smooth(7.7, 8.2, u), 0xBFEFFF));
        }
    }

    private static float width(class_327 font, String s, float track) {
        float wsum = 0;
        for (int i = 0; i < s.length(); i++) {
            // Tracking is added between glyphs only, not before the first one.
            wsum += font.method_27525(class_2561.method_43470(String.valueOf(s.charAt(i))).method_27696(CINE)) + (i > 0 ? track : 0);
        }
        return wsum;
    }

    /** Draws a letter-spaced string at `x,y`, scaled, each glyph in the cine font. */
    private static void spaced(class_332 g, class_327 font, String s, float x, float y, float scale, float track, int argb) {
        // Alpha below 6 of 255 is skipped, which saves the eight halo copies when they are
        // invisible anyway.
        if ((argb >>> 24) < 6) {
            return;
        }
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(scale, scale, 1);
        float cx = 0;
        for (int i = 0; i < s.length(); i++) {
            class_2561 c = class_2561.method_43470(String.valueOf(s.charAt(i))).method_27696(CINE);
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx, 0, 0);
            g.method_51439(font, c, 0, 0, argb, false);
            g.method_51448().method_22909();
            cx += font.method_27525(c) + track;
        }
        g.method_51448().method_22909();
    }

    private static int argb(double a, int rgb) {
        // Alpha is clamped to 0..1 and rounded to a byte. 0.5 gives 128.
        int al = (int) Math.round(class_3532.method_15350(a, 0, 1) * 255);
        return al << 24 | (rgb & 0xFFFFFF);
    }

    /* teardown                                                                                               */

    /** Drops the show quietly, without a fade. */
    static void reset() {
        stop(false);
        fadeFrom = 0;
    }

    private static void stop(boolean fade) {
        Show s = show;
        // The show is cleared first, so the tick, render and HUD callbacks stop touching it even
        // if cleanup throws.
        show = null;
        lastView = null;
        // The chain is closed even when no show was playing.
        closeChain();
        if (s == null) {
            return;
        }
        try {
            class_310 mc = class_310.method_1551();
            /* only undo OUR light, and only while the world we lit is still loaded. */
            if (s.light != null && s.lightOn > 0 && mc.field_1687 == s.level) {
                class_2680 st = s.level.method_8320(s.light);
                if (st.method_27852(class_2246.field_31037)) {
                    s.level.method_8652(s.light, class_2246.field_10124.method_9564(), 3);
                }
            }
            if (s.music != null) {
                mc.method_1483().method_4870(s.music);
            }
        } catch (Throwable ignored) {
        }
        fadeFrom = fade ? System.currentTimeMillis() : 0;
    }

    private static void fail(Show s, Throwable e) {
        if (s == null) {
            return;
        }
        // A failure does not end the show. It turns to the black title screen, and tick() still
        // ends it after the duration.
        s.broken = true;
        if (s.light != null && s.lightOn > 0) {
            try {
                light(s, 0);
            } catch (Throwable ignored) {
            }
        }
        warn(e);
    }

    /** Reported once per step, so a degraded setup explains itself without spamming the log. */
    private static final Set<String> noted = new HashSet<>();

    private static void note(String what, Throwable e) {
        // Set.add returns false for a step already reported.
        if (!noted.add(what)) {
            return;
        }
        System.err.println("[TownExtend] landing: " + what + " skipped: " + e);
    }

    private static void warn(Throwable e) {
        if (warned) {
            return;
        }
        warned = true;
        System.err.println("[TownExtend] the landing cinematic failed and fell back to a black screen: " + e);
        e.printStackTrace();
    }

    /* geometry helpers                                                                                      */

    private static double[] world(Show s, double sx, double sy, double sz) {
        // This rotates local x/z by the site yaw and adds the site origin. At yaw 90, local (1, 0,
        // 0) becomes world (hx, hy, hz + 1).
        return new double[]{s.hx + sx * s.cos - sz * s.sin, s.hy + sy, s.hz + sx * s.sin + sz * s.cos};
    }

    private static double[] world(Show s, double[] p) {
        return world(s, p[0], p[1], p[2]);
    }

    private static double[] site(Show s, double wx, double wy, double wz) {
        double dx = wx - s.hx, dz = wz - s.hz;
        // This is the inverse of world(): it subtracts the origin and rotates by -yaw.
        return new double[]{dx * s.cos + dz * s.sin, wy - s.hy, -dx * s.sin + dz * s.cos};
    }

    /** The terrain at a local horizontal position, Y relative to the site (NaN off the grid). */
    private static double groundAt(Show s, double sx, double sz) {
        double[] w = world(s, sx, 0, sz);
        // The grid cell holding that world column. Column i runs along world x and k along world
        // z, matching how prepare() fills the grid.
        int i = class_3532.method_15357(w[0]) - s.gx0, k = class_3532.method_15357(w[2]) - s.gz0;
        int n = 2 * GRID + 1;
        if (s.ground == null || i < 0 || k < 0 || i >= n || k >= n) {
            return Double.NaN;
        }
        float v = s.ground[i * n + k];
        return Float.isNaN(v) ? Double.NaN : v - s.hy;
    }

    /** The world Y of the top face of the solid under `(x,z)`, scanning DOWN from `yTop` (NaN if none). */
    private static double floor(class_638 level, double x, double yTop, double z, double depth) {
        int bx = class_3532.method_15357(x);
        int bz = class_3532.method_15357(z);
        // The scan runs from the block at yTop down to the block at yTop - depth, both included.
        for (int by = class_3532.method_15357(yTop); by >= class_3532.method_15357(yTop - depth); by--) {
            class_2338 p = new class_2338(bx, by, bz);
            class_2680 st = level.method_8320(p);
            if (!st.method_26215()) {
                class_265 sh = st.method_26220(level, p);
                // Non-air blocks with no collision shape are passed through, not treated as floor.
                if (!sh.method_1110()) {
                    double top = by + sh.method_1105(class_2350.class_2351.field_11052);
                    // A top above the start height is skipped, which happens when the scan starts
                    // inside a block that reaches above yTop.
                    if (top <= yTop + 0.01) {
                        return top;
                    }
                }
            }
        }
        return Double.NaN;
    }

    /** Whether the `h` blocks above `(x,y,z)` have no collision, so a player can stand there. */
    private static boolean clearAbove(class_638 level, double x, double y, double z, int h) {
        for (int dy = 0; dy < h; dy++) {
            // The 0.2 offset starts the check in the block just above the floor's top face.
            class_2338 p = class_2338.method_49637(x, y + 0.2 + dy, z);
            class_2680 st = level.method_8320(p);
            if (!st.method_26215() && !st.method_26220(level, p).method_1110()) {
                return false;
            }
        }
        return true;
    }

    /* the wire                                                                                              */

    /** Strips legacy & and \u00A7 formatting codes and trims. */
    private static String plain(String s) {
        // The pattern drops & or the section sign followed by one colour or format character, in
        // either case.
        return s.replaceAll("(?i)[&\u00A7][0-9a-fk-orx]", "").trim();
    }

    private static String str(JsonObject o, String k) {
        try {
            // A missing key, JSON null, or a value that cannot be read as a string all give "".
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static double num(JsonObject o, String k, double def) {
        try {
            // A missing key or a value that cannot be read as a number gives the default.
            return o.has(k) ? o.get(k).getAsDouble() : def;
        } catch (Exception e) {
            return def;
        }
    }
}

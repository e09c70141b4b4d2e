package com.ralverix.townextend.client.intro;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_1921;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Vector3f;

/**
 * Glitter and sheen on an intro model's skin, plus stars, rings, trails and dust
 * around it. The skin passes also measure the model through {@link IntroShineTap}.
 */
@Environment(EnvType.CLIENT)
final class IntroShine {

    /**
     * Number of glitter animation frames. ensureTextures uploads this many per grain, and skin()
     * picks one by index modulo this count.
     */
    private static final int FRAMES = 12;
    /**
     * Shared by every instance. It only places and shapes stars and dust; the textures are built
     * without it.
     */
    private static final Random RNG = new Random();

    /** Target energy, 0..1; the effect eases toward it. */
    double energy = 0.4;

    /**
     * Both colours are kept as 0xRRGGBB with the alpha stripped, which is what mix() and scale()
     * expect.
     */
    final int color;
    final int color2;
    final double power;
    final double glitter;
    final double sheen;
    final double stars;
    final double dust;
    final double trails;
    /**
     * Seconds on the sweep clock between bands, never below 0.6. The clock runs at 0.7 to 1.6
     * times real time, depending on energy.
     */
    final double sweepEvery;
    /**
     * Always 128, 256 or 512. It is the glitter texture's side and the key into GLITTER.
     */
    final int grain;

    // ---- measured size ----
    double length;
    double width;

    // ---- per-frame state ----
    private final IntroShineTap tap = new IntroShineTap();
    private final IntroShineTap silent = new IntroShineTap();
    /**
     * The eased energy that drives everything. energy above is only its target.
     */
    private double e = 0.4;
    /**
     * Negative until the first skin pass, so that pass gets a dt of zero.
     */
    private double last = -1.0;
    private double sweepClock;
    /**
     * Starting far in the past keeps the sweep window (0.95 s) and the flash (2.5 s) inactive
     * until something sets them.
     */
    private double sweepAt = -100.0;
    private double flashAt = -100.0;
    private double flashPower;
    /**
     * Fractional star count carried between frames. Whole units spawn in learn().
     */
    private double spawnDebt;
    private double dustDebt;
    private double burst;
    private boolean measuredOnce;
    /**
     * Once set, that path stays off for the life of this instance. tick() also stops when
     * brokenSkin is set.
     */
    private boolean brokenSkin;
    private boolean brokenWorld;

    // camera and model position plus the model's axes for the current frame
    private double camX, camY, camZ;
    private double monX, monY, monZ;
    private final double[] axF = {0, 0, 1};
    private final double[] axR = {-1, 0, 0};
    private final double[] axU = {0, 1, 0};

    private final List<Flare> flares = new ArrayList<>();
    private final List<Ring> rings = new ArrayList<>();
    private final Trail trailLeft = new Trail();
    private final Trail trailRight = new Trail();
    private double trailK;

    /** Draws the model into the given buffers. */
    @Environment(EnvType.CLIENT)
    interface Draw {
        void into(class_4597 buffers);
    }

    @Environment(EnvType.CLIENT)
    private static final class Flare {
        /**
         * -1 means the star is not anchored, as with twinkle(). Otherwise learn() moves it with
         * that face each frame.
         */
        int face = -1;
        /**
         * Position on the face. Spawned stars keep both values within 0.08..0.92, away from the
         * edges.
         */
        double s, t;
        double born, life, size, spin, spinSpeed;
        double x, y, z; // world position, pushed slightly out along the face normal
        int color;
        boolean big;
    }

    @Environment(EnvType.CLIENT)
    private static final class Ring {
        double x, y, z;     // world position
        double nx, ny, nz;  // the disc's normal
        double r0, r1;      // radius at birth and at the end of life
        double born;
        double life;
        int color;
    }

    /** A streak behind one tip; the tip is smoothed in the model's local frame. */
    @Environment(EnvType.CLIENT)
    private static final class Trail {
        final double[] tip = new double[3];
        /**
         * False until the first tip sample, which is taken without easing.
         */
        boolean has;
        // the polyline, oldest first; each point remembers when it was born, for the fade
        final ArrayDeque<double[]> points = new ArrayDeque<>();
    }

    private IntroShine(JsonObject o, double sizeGuess) {
        this.color = IntroJson.color(IntroJson.str(o, "color", "#FFE7A0"), 0xFFE7A0) & 0xFFFFFF;
        this.color2 = IntroJson.color(IntroJson.str(o, "color2", "#9FEAFF"), 0x9FEAFF) & 0xFFFFFF;
        this.power = clamp(IntroJson.num(o, "power", 1.0), 0.0, 3.0);
        this.glitter = clamp(IntroJson.num(o, "glitter", 1.0), 0.0, 3.0);
        this.sheen = clamp(IntroJson.num(o, "sheen", 1.0), 0.0, 3.0);
        this.stars = clamp(IntroJson.num(o, "stars", 1.0), 0.0, 4.0);
        this.dust = clamp(IntroJson.num(o, "dust", 1.0), 0.0, 4.0);
        this.trails = clamp(IntroJson.num(o, "trails", 1.0), 0.0, 3.0);
        this.sweepEvery = Math.max(0.6, IntroJson.num(o, "sweep", 2.6));
        int g = IntroJson.integer(o, "grain", 256);
        // Snaps to the nearest supported size. For example, 100 becomes 128, 300 becomes 256 and
        // 600 becomes 512. Anything from 129 to 511 becomes 256.
        this.grain = g <= 128 ? 128 : g >= 512 ? 512 : 256;
        // Only a guess until the first measurement, at least 1 either way.
        this.length = Math.max(1.0, sizeGuess * 2.0);
        this.width = Math.max(1.0, sizeGuess);
    }

    /**
     * Builds the effect from a config object, a switch string, or nothing (then
     * {@code byDefault} decides); null when off or unreadable.
     */
    static IntroShine create(JsonElement cfg, boolean byDefault, double sizeGuess) {
        // Any runtime failure while reading the config, such as getAsString on an array, turns the
        // effect off rather than failing the intro.
        try {
            if (cfg == null || cfg.isJsonNull()) {
                return byDefault ? new IntroShine(new JsonObject(), sizeGuess) : null;
            }
            if (cfg.isJsonObject()) {
                JsonObject o = cfg.getAsJsonObject();
                return IntroJson.bool(o, "on", true) ? new IntroShine(o, sizeGuess) : null;
            }
            // A string or number is off only for false, off, no or 0. Any other text turns the
            // effect on with defaults.
            String s = cfg.getAsString().trim().toLowerCase(Locale.ROOT);
            boolean on = !s.equals("false") && !s.equals("off") && !s.equals("no") && !s.equals("0");
            return on ? new IntroShine(new JsonObject(), sizeGuess) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ---- triggers ----

    void flash(double strength) {
        double now = IntroScene.now();
        // A new flash never cuts short a brighter one that is still fading.
        flashPower = Math.max(flashNow(now), clamp(strength, 0.0, 1.5));
        flashAt = now;
        // a flash also restarts the sweep
        sweepAt = now;
        sweepClock = 0.0; // the next sweep is a full cadence interval after this one
        // and queues a burst of stars
        burst += 12.0 * strength * stars;
    }

    /**
     * A ring that grows from r0 to r1 over its life, drawn in the plane facing
     * (nx, ny, nz). Ignored for a zero normal or when too many rings are alive.
     */
    void ring(double x, double y, double z, double nx, double ny, double nz,
              double r0, double r1, double life, boolean second) {
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The normal is stored normalised, so callers may pass any non-zero length.
        if (len < 1e-6 || rings.size() > 12) {
            return;
        }
        Ring r = new Ring();
        r.x = x;
        r.y = y;
        r.z = z;
        r.nx = nx / len;
        r.ny = ny / len;
        r.nz = nz / len;
        r.r0 = r0;
        r.r1 = r1;
        r.born = IntroScene.now();
        r.life = life;
        r.color = second ? this.color2 : this.color;
        rings.add(r);
    }

    /** A single big star at a fixed world position, not tied to a face. */
    void twinkle(double x, double y, double z, double size, double life) {
        Flare f = new Flare();
        f.x = x;
        f.y = y;
        f.z = z;
        f.size = size;
        f.life = life;
        f.born = IntroScene.now();
        // 35% of the way from white toward the shine colour.
        f.color = mix(0xffffff, this.color, 0.35);
        f.big = true;
        f.spin = 0.2;
        f.spinSpeed = 0.9;
        flares.add(f);
    }

    /**
     * The middle of the measured body along its forward axis, slightly raised;
     * the model origin until the first measurement.
     */
    double[] centre() {
        double mid = (tap.minA + tap.maxA) / 2.0;
        if (!measuredOnce) {
            mid = 0.0;
        }
        return new double[]{
                monX + axF[0] * mid,
                monY + axF[1] * mid + length * 0.05,
                monZ + axF[2] * mid};
    }

    /** The straight-ahead axis in world space. */
    double[] forward() {
        // A copy, so callers can't alter the axes used by the next frame.
        return new double[]{axF[0], axF[1], axF[2]};
    }

    private double flashNow(double now) {
        double t = now - flashAt;
        // Past 2.5 s the curve is below 0.2% of flashPower, so it is cut to zero. The attack ramps
        // up over 0.06 s; at t = 0.38 s the value is about 37% of flashPower.
        if (t < 0 || t > 2.5) {
            return 0.0;
        }
        double attack = Math.min(1.0, t / 0.06);
        return flashPower * attack * Math.exp(-t / 0.38);
    }

    // ---- the skin pass ----

    /** Draws the glitter and sheen passes over the model and measures it through the tap. */
    void skin(IntroMon mon, class_4597 buffers, class_243 cam, Draw draw) {
        if (brokenSkin) {
            return;
        }
        try {
            ensureTextures(grain);
            double now = IntroScene.now();
            // dt is held to 0..0.1 s, so a stall or a clock going backwards can't make the easing
            // jump.
            double dt = last < 0.0 ? 0.0 : Math.max(0.0, Math.min(0.1, now - last));
            last = now;
            // Exponential easing at 4 per second. With dt = 0.05 s it closes about 18% of the gap.
            e += (clamp(energy, 0.0, 1.0) - e) * (1.0 - Math.exp(-dt * 4.0));

            camX = cam.field_1352;
            camY = cam.field_1351;
            camZ = cam.field_1350;
            monX = mon.x;
            monY = mon.y;
            monZ = mon.z;
            axis(axF, 0, 0, -1, mon); // the model faces its -Z
            axis(axR, 1, 0, 0, mon);
            axis(axU, 0, 1, 0, mon);
            // The tap works camera-relative, which is why place() and tick() add the camera
            // position back.
            tap.ox = monX - camX;
            tap.oy = monY - camY;
            tap.oz = monZ - camZ;
            tap.fx = axF[0];
            tap.fy = axF[1];
            tap.fz = axF[2];
            tap.rx = axR[0];
            tap.ry = axR[1];
            tap.rz = axR[2];
            tap.ux = axU[0];
            tap.uy = axU[1];
            tap.uz = axU[2];

            // a highlight band sweeps along the body every sweepEvery seconds,
            // sooner with more energy
            sweepClock += dt * (0.7 + 0.9 * e);
            if (sweepClock >= sweepEvery) {
                sweepClock = 0.0;
                sweepAt = now;
            }
            // A sweep lasts 0.95 s, and bandAt travels from 1.3 down to -0.3. Outside the sweep,
            // 9.0 parks the band, and the second pass tests bandAt < 5.0 to tell the two cases
            // apart.
            double sweep = (now - sweepAt) / 0.95;
            tap.bandAt = sweep >= 0.0 && sweep <= 1.0 ? 1.3 - 1.6 * sweep : 9.0;
            tap.bandWidth = 0.13;

            double flash = flashNow(now);

            // faces the anchored stars sit on, for the tap to follow
            int[] ids = followBuf;
            int n = 0;
            for (Flare f : flares) {
                if (f.face < 0) continue;
                // The buffer grows by doubling and is reused across frames.
                if (n == ids.length) ids = followBuf = Arrays.copyOf(ids, n * 2);
                ids[n++] = f.face;
            }
            tap.follow(ids, n);

            // glitter animation frame, faster with more energy
            int frame = (int) Math.floor(now * (9.0 + 7.0 * e)) % FRAMES;
            // glitter is tinted mostly white, part way toward the shine colour
            setTint(mix(0xffffff, color, 0.4));
            tap.base = clamp(glitter * power * (0.5 + 0.4 * e) + flash * 0.9, 0.0, 1.0);
            tap.band = glitter * power * 0.95;
            tap.rim = 0.0;
            // Only this pass measures. learn() below depends on what it collected.
            pass(buffers, GLITTER.get(grain)[frame], draw, true);

            // learn() runs only after the glitter pass measured something, so star spawning and
            // trails pause while the model isn't drawn.
            if (tap.measured()) {
                learn(now, dt);
            }

            // second pass: rim, sweep band and flash in the shine colour
            double rim = sheen * power * (0.07 + 0.11 * e) + flash * 0.3;
            double band = tap.bandAt < 5.0 ? sheen * power * 0.32 : 0.0; // no band between sweeps
            double body = flash * 0.3 * Math.min(1.5, sheen + 0.5);
            // The second pass is skipped when it would be close to invisible.
            if (rim + band + body > 0.012) {
                setTint(color);
                tap.base = clamp(body, 0.0, 1.0);
                tap.band = band;
                tap.rim = rim;
                pass(buffers, WHITE, draw, false);
            }
        } catch (Throwable t) {
            brokenSkin = true;
            IntroScene.LOG.warn("[Intro] shine: the light on the skin is off on this client ({})", t.toString());
        }
    }

    /**
     * Runs the draw callback with only its first buffer request going through the
     * tap into the textured layer; later requests go to a silent tap.
     */
    private void pass(class_4597 buffers, class_2960 texture, Draw draw, boolean measuring) {
        // An array, so the lambda can change it.
        boolean[] first = {true};
        tap.begin(null, measuring);
        silent.begin(null, false);
        try {
            draw.into(type -> {
                // Only the model's first buffer request is textured and measured. Later requests
                // go to the silent tap, which was begun with measuring off.
                if (!first[0]) {
                    return silent;
                }
                first[0] = false;
                tap.out = buffers.getBuffer(class_1921.method_23026(texture));
                return tap;
            });
        } finally {
            // Clears the buffer even if the draw throws, so the tap never holds it past this pass.
            tap.out = null;
        }
    }

    private void axis(double[] out, double x, double y, double z, IntroMon mon) {
        out[0] = x;
        out[1] = y;
        out[2] = z;
        // The unit vector turned by the model's yaw, pitch and roll.
        IntroFlight.rotate(out, mon.yaw, mon.pitch, mon.roll);
    }

    private void setTint(int rgb) {
        tap.tr = ((rgb >> 16) & 0xff) / 255.0;
        tap.tg = ((rgb >> 8) & 0xff) / 255.0;
        tap.tb = (rgb & 0xff) / 255.0;
    }

    /** Takes in this frame's measurement, moves anchored stars, spawns new ones and feeds the trails. */
    private void learn(double now, double dt) {
        // the first measurement is taken as is, later ones are eased in
        double k = measuredOnce ? 1.0 - Math.exp(-dt * 8.0) : 1.0;
        tap.minA += (tap.gotMinA - tap.minA) * k;
        tap.maxA += (tap.gotMaxA - tap.maxA) * k;
        // Length follows the eased extents along the forward axis, at least 0.5.
        length = Math.max(0.5, tap.maxA - tap.minA);
        width += (Math.max(0.5, tap.tipRight[0] - tap.tipLeft[0]) - width) * k;
        measuredOnce = true;

        // anchored stars follow their faces
        for (Flare f : flares) {
            if (f.face < 0) {
                continue;
            }
            double[] p = tap.followed(f.face);
            if (p != null) {
                place(f, p);
            }
        }

        // Example: stars 1, power 1, e 0.4 and length 12 give 11.8 stars per second. The length
        // factor is held to 1..2.2, so models shorter than 12 get no fewer and models longer than
        // 26.4 get no more.
        double rate = stars * power * (5.0 + 17.0 * e) * clamp(length / 12.0, 1.0, 2.2);
        spawnDebt += rate * dt + burst;
        burst = 0.0;
        while (spawnDebt >= 1.0) {
            spawnDebt -= 1.0;
            // The debt is still spent here. Stars that find no pool, or hit the 90 cap, are
            // dropped, not postponed.
            if (tap.poolSize == 0 || flares.size() >= 90) {
                continue;
            }
            int slot = RNG.nextInt(tap.poolSize);
            Flare f = new Flare();
            f.face = tap.poolFace[slot];
            f.s = 0.08 + 0.84 * RNG.nextDouble();
            f.t = 0.08 + 0.84 * RNG.nextDouble();
            place(f, tap.pool[slot]);
            double u = RNG.nextDouble();
            // u > 0.86 means about 14% are big.
            f.big = u > 0.86; // about one in seven is big
            // size grows with the measured length
            f.size = clamp(0.13 * Math.pow(length, 0.62) * (0.18 + 0.4 * u * u)
                    * (f.big ? 1.45 : 1.0), 0.1, 1.6);
            f.life = 0.32 + 0.42 * RNG.nextDouble() + (f.big ? 0.2 : 0.0);
            f.born = now;
            f.spin = RNG.nextDouble() * Math.PI;
            f.spinSpeed = (RNG.nextBoolean() ? 1 : -1) * (0.5 + RNG.nextDouble() * 1.4);
            double c = RNG.nextDouble();
            // near-white, the shine colour or the second colour
            f.color = c < 0.5 ? mix(0xffffff, this.color, 0.3) : c < 0.8 ? this.color : color2;
            flares.add(f);
        }
        if (spawnDebt > 40.0) {
            spawnDebt = 40.0; // cap the backlog
        }

        // trails fade in with energy
        double want = trails * power * smooth((e - 0.42) / 0.30);
        trailK += (want - trailK) * (1.0 - Math.exp(-dt * 3.0));
        tip(trailLeft, tap.tipLeft, now, dt);
        tip(trailRight, tap.tipRight, now, dt);
    }

    /** Scratch point for placing stars and dust. */
    private final double[] spot = new double[3];
    private int[] followBuf = new int[64];

    /** Puts a star on its face, just off the surface along the face normal. */
    private void place(Flare f, double[] face) {
        IntroShineTap.pointOn(face, f.s, f.t, spot);
        // At length 10 the star sits 0.05 blocks off the surface.
        double off = 0.03 + length * 0.002;
        f.x = spot[0] + camX + face[12] * off;
        f.y = spot[1] + camY + face[13] * off;
        f.z = spot[2] + camZ + face[14] * off;
    }

    private void tip(Trail t, double[] local, double now, double dt) {
        if (!t.has) {
            // The first sample is copied as is, so the trail doesn't sweep in from the origin.
            System.arraycopy(local, 0, t.tip, 0, 3);
            t.has = true;
        } else {
            double k = 1.0 - Math.exp(-dt * 7.0);
            for (int i = 0; i < 3; i++) {
                t.tip[i] += (local[i] - t.tip[i]) * k;
            }
        }
        // drop points older than the trail's life
        while (!t.points.isEmpty() && now - t.points.peekFirst()[3] > 0.85) {
            t.points.pollFirst();
        }
        if (trailK < 0.03) {
            return;
        }
        // the smoothed tip in world space
        double x = monX + axR[0] * t.tip[0] + axU[0] * t.tip[1] + axF[0] * t.tip[2];
        double y = monY + axR[1] * t.tip[0] + axU[1] * t.tip[1] + axF[1] * t.tip[2];
        double z = monZ + axR[2] * t.tip[0] + axU[2] * t.tip[1] + axF[2] * t.tip[2];
        double[] lastP = t.points.peekLast();
        if (lastP != null) {
            double dx = x - lastP[0];
            double dy = y - lastP[1];
            double dz = z - lastP[2];
            double d2 = dx * dx + dy * dy + dz * dz;
            // 0.16 is 0.4 squared, so samples are at least 0.4 blocks apart.
            if (d2 < 0.16) {
                return; // not far enough to be worth a sample
            }
            // A jump of more than 30 blocks counts as this.
            if (d2 > 30 * 30) {
                t.points.clear(); // a jump this large restarts the trail
            }
        }
        t.points.addLast(new double[]{x, y, z, now});
        // At most 160 points per trail.
        if (t.points.size() > 160) {
            t.points.pollFirst();
        }
    }

    // ---- particles and world-space sprites ----

    /** Spawns dust particles from the measured surface. */
    void tick() {
        if (brokenSkin || !measuredOnce || dust <= 0.0 || tap.poolSize == 0) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        // skip while the skin pass isn't running
        if (IntroScene.now() - last > 0.5) {
            return;
        }
        try {
            // Example: dust 1, power 1 and e 0.4 give 2.88 particles per call. The fraction
            // carries over.
            dustDebt += dust * power * (0.8 + 5.2 * e);
            int n = (int) dustDebt;
            dustDebt -= n;
            // At most 16 per call. Whole units beyond that are already taken from the debt, so
            // they are dropped.
            for (int i = 0; i < Math.min(n, 16); i++) {
                int slot = RNG.nextInt(tap.poolSize);
                double[] p = tap.pool[slot];
                IntroShineTap.pointOn(p, RNG.nextDouble(), RNG.nextDouble(), spot);
                // pushed out along the face normal
                double x = spot[0] + camX + p[12] * 0.15;
                double y = spot[1] + camY + p[13] * 0.15;
                double z = spot[2] + camZ + p[14] * 0.15;
                double u = RNG.nextDouble();
                class_2394 type = u < 0.50 ? class_2398.field_11207
                        : u < 0.82 ? class_2398.field_29643 : class_2398.field_29644;
                double spread = u < 0.50 ? 0.012 : 0.06; // the first kind stays close, the others spread more
                mc.field_1687.method_8466(type, true,
                        x, y, z,
                        p[12] * 0.03 + (RNG.nextDouble() - 0.5) * spread,
                        p[13] * 0.03 + (RNG.nextDouble() - 0.5) * spread,
                        p[14] * 0.03 + (RNG.nextDouble() - 0.5) * spread);
            }
        } catch (Throwable t) {
            // Unlike the draw paths, a failure here only clears the debt. The next tick tries
            // again.
            dustDebt = 0.0;
        }
    }

    /** Draws rings, trails and stars in world space. */
    void world(class_4587 ps, class_4597 buffers, class_243 cam) {
        if (brokenWorld) {
            return;
        }
        // Nothing to draw, so no buffers or textures are touched.
        if (flares.isEmpty() && rings.isEmpty()
                && trailLeft.points.isEmpty() && trailRight.points.isEmpty()) {
            return;
        }
        try {
            ensureTextures(grain);
            double now = IntroScene.now();
            class_310 mc = class_310.method_1551();
            Vector3f left = new Vector3f(mc.field_1773.method_19418().method_35689());
            Vector3f up = new Vector3f(mc.field_1773.method_19418().method_19336());
            // The negated left vector, so sprites face the camera.
            Vector3f right = new Vector3f(left).negate();
            class_4587.class_4665 p = ps.method_23760();

            if (!rings.isEmpty()) {
                class_4588 vc = buffers.getBuffer(class_1921.method_23026(RING));
                Iterator<Ring> it = rings.iterator();
                while (it.hasNext()) {
                    Ring r = it.next();
                    // u < 0 means the ring's birth time is ahead of now, and it is skipped without
                    // being removed.
                    double u = (now - r.born) / r.life;
                    if (u >= 1.0) {
                        it.remove();
                        continue;
                    }
                    if (u < 0.0) {
                        continue;
                    }
                    // Cubic ease-out: at u = 0.5 the ring has covered 87.5% of its growth.
                    double grow = 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u);
                    double radius = (r.r0 + (r.r1 - r.r0) * grow) / 0.78; // quad radius for the ring's outer edge
                    // fades in quickly, then out over its life
                    double fade = Math.min(1.0, u * 8.0) * (1.0 - u) * (1.0 - u);
                    // two axes spanning the disc's plane
                    double ax, ay, az;
                    // The helper axis is picked so it is never near-parallel to the normal. This
                    // keeps the cross product, and bl, away from zero.
                    if (Math.abs(r.ny) > 0.9) {
                        ax = 1;
                        ay = 0;
                        az = 0;
                    } else {
                        ax = 0;
                        ay = 1;
                        az = 0;
                    }
                    double bx = r.ny * az - r.nz * ay;
                    double by = r.nz * ax - r.nx * az;
                    double bz = r.nx * ay - r.ny * ax;
                    double bl = Math.sqrt(bx * bx + by * by + bz * bz);
                    bx /= bl;
                    by /= bl;
                    bz /= bl;
                    // c = b × n completes the disc's basis.
                    double cx = by * r.nz - bz * r.ny, cy = bz * r.nx - bx * r.nz, cz = bx * r.ny - by * r.nx;
                    Vector3f a = new Vector3f((float) bx, (float) by, (float) bz);
                    Vector3f b = new Vector3f((float) cx, (float) cy, (float) cz);
                    sprite(vc, p, (float) (r.x - cam.field_1352), (float) (r.y - cam.field_1351),
                            (float) (r.z - cam.field_1350), (float) radius, 0f,
                            scale(r.color, 0.85 * fade * power), a, b);
                }
            }

            // A strip needs at least two points.
            if (trailK > 0.03 && (trailLeft.points.size() > 1 || trailRight.points.size() > 1)) {
                class_4588 vc = buffers.getBuffer(class_1921.method_23026(TRAIL));
                ribbon(vc, p, trailLeft, cam, now);
                ribbon(vc, p, trailRight, cam, now);
            }

            if (flares.isEmpty()) {
                return;
            }
            // Stars expire only here. learn()'s cap of 90 counts them until this removal runs.
            flares.removeIf(f -> now - f.born >= f.life);

            // All glows go first into their own buffer, then all stars into theirs.
            class_4588 glow = buffers.getBuffer(class_1921.method_23026(GLOW));
            for (Flare f : flares) {
                double k = shape(f, now);
                if (k <= 0.0) {
                    continue;
                }
                // drawn pulled a little toward the camera so the star isn't hidden in the model
                float[] at = towardCamera(f, cam);
                sprite(glow, p, at[0], at[1], at[2], (float) (f.size * (f.big ? 2.4 : 1.8) * (0.6 + 0.4 * k)),
                        0f, scale(f.color, 0.30 * k * Math.min(1.5, power)), right, up);
            }

            class_4588 star = buffers.getBuffer(class_1921.method_23026(STAR));
            for (Flare f : flares) {
                double k = shape(f, now);
                if (k <= 0.0) {
                    continue;
                }
                float[] at = towardCamera(f, cam);
                float spin = (float) (f.spin + f.spinSpeed * (now - f.born));
                int c = scale(f.color, Math.min(1.0, 0.95 * k * Math.min(1.5, power)));
                sprite(star, p, at[0], at[1], at[2], (float) (f.size * 2.1 * k), spin, c, right, up);
                // the big ones wear a second, rotated arm set: an 8-point read
                if (f.big) {
                    // 0.785 is about π/4, so the second arm set sits between the first.
                    sprite(star, p, at[0], at[1], at[2], (float) (f.size * 1.15 * k), spin + 0.785f,
                            scale(c, 0.7), right, up);
                }
            }
        } catch (Throwable t) {
            brokenWorld = true;
            IntroScene.LOG.warn("[Intro] shine: the stars are off on this client ({})", t.toString());
        }
    }

    private static double shape(Flare f, double now) {
        double u = (now - f.born) / f.life;
        if (u <= 0.0 || u >= 1.0) {
            return 0.0;
        }
        // fast in, eased out, with a slight flicker
        double in = Math.min(1.0, u / 0.22);
        double out = Math.min(1.0, (1.0 - u) / 0.55);
        in = 1.0 - (1.0 - in) * (1.0 - in);
        // Smoothstep on the way out, with a ±12% flicker.
        return in * out * out * (3.0 - 2.0 * out) * (1.0 + 0.12 * Math.sin(u * 40.0));
    }

    /**
     * The star's position, camera-relative; beyond 1.5 blocks it is pulled toward the
     * camera by a quarter of the distance, at most 0.3 + 0.6 × size.
     */
    private static float[] towardCamera(Flare f, class_243 cam) {
        double x = f.x - cam.field_1352;
        double y = f.y - cam.field_1351;
        double z = f.z - cam.field_1350;
        double d = Math.sqrt(x * x + y * y + z * z);
        if (d > 1.5) {
            // Example: at d = 4 with size 0.3, the pull is min(1.0, 0.48), so the star is drawn
            // 0.48 blocks closer.
            double pull = Math.min(d * 0.25, 0.3 + f.size * 0.6) / d;
            x -= x * pull;
            y -= y * pull;
            z -= z * pull;
        }
        return new float[]{(float) x, (float) y, (float) z};
    }

    /** Draws a trail as a camera-facing strip that narrows and fades with age. */
    private void ribbon(class_4588 vc, class_4587.class_4665 p, Trail t, class_243 cam, double now) {
        if (t.points.size() < 2) {
            return;
        }
        // Strip half-width scales with the model, from 0.07 to 0.5 blocks.
        double width = clamp(length * 0.011, 0.07, 0.5);
        double[] prev = null;
        float plx = 0, ply = 0, plz = 0, prx = 0, pry = 0, prz = 0;
        int pc = 0;
        boolean had = false;
        for (double[] q : t.points) {
            if (prev != null) {
                double dx = q[0] - prev[0];
                double dy = q[1] - prev[1];
                double dz = q[2] - prev[2];
                // sideways direction: segment × view vector at the previous point
                double vx = prev[0] - cam.field_1352;
                double vy = prev[1] - cam.field_1351;
                double vz = prev[2] - cam.field_1350;
                double sx = dy * vz - dz * vy;
                double sy = dz * vx - dx * vz;
                double sz = dx * vy - dy * vx;
                double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                // Segments seen end-on have no sideways direction and are skipped.
                if (sl > 1.0e-6) {
                    double age = (now - prev[3]) / 0.85;
                    double life = Math.max(0.0, 1.0 - age);
                    // narrower with age
                    double w = width * (0.35 + 0.65 * life) / sl;
                    float lx = (float) (vx - sx * w), ly = (float) (vy - sy * w), lz = (float) (vz - sz * w);
                    float rx = (float) (vx + sx * w), ry = (float) (vy + sy * w), rz = (float) (vz + sz * w);
                    int c = scale(color, 0.60 * trailK * life * life);
                    // The first usable segment only records its edge. Each later one joins its
                    // edge to the previous edge, coloured per end.
                    if (had)
                        quad(vc, p, plx, ply, plz, prx, pry, prz, rx, ry, rz, lx, ly, lz, pc, c);
                    plx = lx;
                    ply = ly;
                    plz = lz;
                    prx = rx;
                    pry = ry;
                    prz = rz;
                    pc = c;
                    had = true;
                }
            }
            prev = q;
        }
    }

    // ---- quad emission ----

    private static void sprite(class_4588 vc, class_4587.class_4665 p, float x, float y, float z, float size,
                               float spin, int col, Vector3f right, Vector3f up) {
        // size is the half-extent: the quad spans 2 × size across.
        float c = (float) Math.cos(spin) * size;
        float s = (float) Math.sin(spin) * size;
        float rx = right.x * c + up.x * s, ry = right.y * c + up.y * s, rz = right.z * c + up.z * s;
        float ux = up.x * c - right.x * s, uy = up.y * c - right.y * s, uz = up.z * c - right.z * s;
        vertex(vc, p, x - rx - ux, y - ry - uy, z - rz - uz, 0, 1, col);
        vertex(vc, p, x + rx - ux, y + ry - uy, z + rz - uz, 1, 1, col);
        vertex(vc, p, x + rx + ux, y + ry + uy, z + rz + uz, 1, 0, col);
        vertex(vc, p, x - rx + ux, y - ry + uy, z - rz + uz, 0, 0, col);
        // the other winding, so the quad shows from both sides
        vertex(vc, p, x - rx + ux, y - ry + uy, z - rz + uz, 0, 0, col);
        vertex(vc, p, x + rx + ux, y + ry + uy, z + rz + uz, 1, 0, col);
        vertex(vc, p, x + rx - ux, y + ry - uy, z + rz - uz, 1, 1, col);
        vertex(vc, p, x - rx - ux, y - ry - uy, z - rz - uz, 0, 1, col);
    }

    private static void quad(class_4588 vc, class_4587.class_4665 p,
                             float l0x, float l0y, float l0z, float r0x, float r0y, float r0z,
                             float r1x, float r1y, float r1z, float l1x, float l1y, float l1z,
                             int c0, int c1) {
        vertex(vc, p, l0x, l0y, l0z, 0, 0, c0);
        vertex(vc, p, r0x, r0y, r0z, 1, 0, c0);
        vertex(vc, p, r1x, r1y, r1z, 1, 1, c1);
        vertex(vc, p, l1x, l1y, l1z, 0, 1, c1);
        // the other winding, as in sprite()
        vertex(vc, p, l1x, l1y, l1z, 0, 1, c1);
        vertex(vc, p, r1x, r1y, r1z, 1, 1, c1);
        vertex(vc, p, r0x, r0y, r0z, 1, 0, c0);
        vertex(vc, p, l0x, l0y, l0z, 0, 0, c0);
    }

    private static void vertex(class_4588 vc, class_4587.class_4665 p, float x, float y, float z,
                               float u, float v, int col) {
        vc.method_22918(p.method_23761(), x, y, z)
                .method_39415(col)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15 << 20 | 15 << 4)
                .method_60831(p, 0f, 1f, 0f);
    }

    // ---- color math ----

    private static int scale(int rgb, double k) {
        // Alpha is always 0xff. Only the colour channels dim.
        k = clamp(k, 0.0, 1.0);
        int r = (int) (((rgb >> 16) & 0xff) * k);
        int g = (int) (((rgb >> 8) & 0xff) * k);
        int b = (int) ((rgb & 0xff) * k);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int mix(int a, int b, double k) {
        int r = (int) Math.round(((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * k);
        int g = (int) Math.round(((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * k);
        int bl = (int) Math.round((a & 0xff) + ((b & 0xff) - (a & 0xff)) * k);
        // The result has no alpha byte.
        return (r << 16) | (g << 8) | bl;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(hi, v);
    }

    private static double smooth(double x) {
        x = clamp(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    // ---- procedural textures ----

    private static class_2960 WHITE, GLOW, STAR, RING, TRAIL;
    private static final Map<Integer, class_2960[]> GLITTER = new HashMap<>();

    private static void ensureTextures(int grain) {
        // Uploaded once per client, and shared by all instances until release().
        if (WHITE == null) {
            int[] w = new int[64];
            Arrays.fill(w, 0xffffffff);
            WHITE = upload(w, 8, 8, "intro/shine/white");
            GLOW = upload(IntroShineArt.glow(64), 64, 64, "intro/shine/glow");
            STAR = upload(IntroShineArt.star(64), 64, 64, "intro/shine/star");
            RING = upload(IntroShineArt.ring(128), 128, 128, "intro/shine/ring");
            TRAIL = upload(IntroShineArt.trail(32, 4), 32, 4, "intro/shine/trail");
        }
        // Each grain gets its own FRAMES textures, uploaded once.
        if (!GLITTER.containsKey(grain)) {
            class_2960[] frames = new class_2960[FRAMES];
            int[][] art = IntroShineArt.glitter(grain, FRAMES, 20261109L);
            for (int i = 0; i < FRAMES; i++) {
                frames[i] = upload(art[i], grain, grain, "intro/shine/glitter_" + grain + "_" + i);
            }
            GLITTER.put(grain, frames);
        }
    }

    private static class_2960 upload(int[] argb, int w, int h, String path) {
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                // ARGB -> the image's ABGR
                img.method_4305(x, y, (c & 0xff00ff00) | ((c >> 16) & 0xff) | ((c & 0xff) << 16));
            }
        }
        class_2960 id = class_2960.method_60655("townextend", path);
        class_310.method_1551().method_1531().method_4616(id, new class_1043(img));
        return id;
    }

    static void release() {
        try {
            class_1060 tm = class_310.method_1551().method_1531();
            for (class_2960 r : new class_2960[]{WHITE, GLOW, STAR, RING, TRAIL}) {
                if (r != null) tm.method_4615(r);
            }
            for (class_2960[] frames : GLITTER.values()) {
                for (class_2960 r : frames) {
                    if (r != null) tm.method_4615(r);
                }
            }
        } catch (Throwable ignored) {
        }
        // Clearing these makes the next ensureTextures upload everything again.
        WHITE = GLOW = STAR = RING = TRAIL = null;
        GLITTER.clear();
    }
}

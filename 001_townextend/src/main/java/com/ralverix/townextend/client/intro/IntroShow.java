/*
 * Runs the optional cinematic layer over a mounted flight. create builds it from the show JSON and
 * the ride. The caller then drives frame every render frame, tick every world tick, on for
 * take-off, landing and fly-away edges, key for input and hud for the boost prompt. frame computes
 * the storm level, sun level and extra pitch, then feeds the lens look, the camera cuts and the
 * flock positions; tick eases the clock rate, holds the sky, plays the storm, roar and blast,
 * terrain reactions, the flock's arrival and departure, and the title card. Each of the five
 * catches Throwable and passes it to fail, which marks the show dead, restores the flight's speeds
 * and clock rate, and releases what the static holding field says this show took.
 */
package com.ralverix.townextend.client.intro;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3486;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import org.lwjgl.glfw.GLFW;

/**
 * The cinematic layer over a ride. It sits on top of the flight and never
 * replaces it; with "show": "off" (or on any fault) it drops away and the ride
 * flies on as before. What it changes — sky hold, look envelope, camera, clock
 * rate, flight speeds — is handed back when it dies.
 *
 * The moments: flight tempo, a storm broken by a roar and a blast, a boost and
 * roll on keys, camera cuts with letterbox bars, a flock on the wing, terrain
 * reactions on take-off, touch-down and low passes, and a title card. All of it
 * is tunable per moment in the show JSON; with no keys given every moment
 * appears by itself.
 */
@Environment(EnvType.CLIENT)
final class IntroShow {
    /**
     * Shared by every show; it feeds lightning timing, thunder pitch and the random scatter of
     * particles.
     */
    private static final Random RNG = new Random();
    /**
     * Set by look and sky whenever they push state, and cleared by release. look hands the lens
     * back only while this is still its own show, so an older show cannot drop a newer one's hold.
     */
    private static IntroShow holding; // which show last held the sky / look (release unbinds it)

    private final IntroRide ride;
    /**
     * full gates the storm, boost, cuts, flock, the sky hold and a stronger look; lands and
     * fromHover only shape the tempo and tilt curves.
     */
    private final boolean full, lands, fromHover;

    // toggles ("tempo": false, … — every moment with no keys given appears by itself)
    private final boolean tempoOn, reactionsOn, lookOn, stormOn, boostOn, cutsOn, flockOn;
    /**
     * Ticks in 0..23999 to hold, or -1 to leave the world's own time.
     */
    private final long dayTime;
    private final IntroShowMath.Plan plan;
    private final String title, titleSub, titleSound, sunSound;
    private final List<String> flockSpecies = new ArrayList<>();

    /**
     * Captured once at construction, so unboost puts back the flight's original values no matter
     * how many boosts came before.
     */
    private final double length, cruise0, vMax0, accel0; // the flight's own speeds, restored after a boost
    /**
     * Set only by fail and never cleared; once true, every entry point returns at once.
     */
    private boolean dead;

    // per-tick state
    private double startedAt = -1;
    /**
     * Rebuilt every frame from the tilt curve (zero with tempo off), minus the roar lift.
     */
    double pitchExtra;                    // the show's extra pitch for the current flight state
    private double rate = 1;              // the eased clock rate
    private double roarAt = -1;           // when the roar came, or -1
    /**
     * Starts at 0, so the first tick of a heavy storm strikes at once.
     */
    private double nextLightning;
    /**
     * When the white flash from blast is to be faded out; -1 while none is pending.
     */
    private double veilOffAt = -1;
    private boolean blasted, sunSaid;
    private double stormNow, sunNow;      // 0..1 — frame-fresh, feed the sky hold + look warmth
    // cuts
    private final IntroCuts cuts = new IntroCuts();
    /**
     * Seven-value camera buffer filled by cuts.frame and copied whole into ride.cam.
     */
    private final double[] shot = new double[7];
    /**
     * Index into plan.cuts. It moves past a cut once that cut's fraction is reached, whether or
     * not the cut could start, so a skipped cut is not retried.
     */
    private int nextCut;
    private boolean barsOn;
    // reactions
    private double takeoffAt = -1, landedAt = -1, lastSplash;
    /**
     * Pulses still owed after take-off (2) and touch-down (3); world spends one each time one
     * falls due.
     */
    private int gusts, waves;
    // flock
    private final List<IntroMon> flock = new ArrayList<>();
    /**
     * Times the flock appeared and began to leave, -1 until then.
     */
    private double flockAt = -1, flockLeaveAt = -1;
    private boolean flockCame;
    // boost
    private final IntroShowMath.Boost boost = new IntroShowMath.Boost();
    private boolean boosted;
    /**
     * Starts far in the past, so the 1.5 s spacing never holds back the first roll.
     */
    private double lastRoll = -100;
    // HUD prompt
    private double prompt, promptAt;
    // glow pulse and the fallback tint
    private double glowPulse, tintAt;
    /**
     * tinted lets release clear a fallback tint; titled makes the title card fire once.
     */
    private boolean tinted, titled;

    // ── build ──

    /** The show for this ride, or null (off / a fault). Never throws. */
    static IntroShow create(IntroRide ride, JsonObject b, boolean lands, boolean fromHover) {
        try {
            // With no "show" key the mode is "auto".
            String mode = IntroJson.str(b, "show", "auto").toLowerCase(Locale.ROOT);
            if (mode.equals("off") || mode.equals("false") || mode.equals("no") || mode.equals("none")) return null;
            // "full" forces the full show and "lite" rules it out. Any other mode is full only for
            // a landing ride with a path of at least 150: "auto" with lands and length 200 is
            // full, and with length 120 it is lite.
            boolean full = mode.equals("full")
                    || (!mode.equals("lite") && lands && ride.flight.path.length() >= 150);
            return new IntroShow(ride, b, full, lands, fromHover);
        } catch (Throwable t) {
            IntroScene.LOG.warn("[Intro] ride show: {} (the flight goes on without it)", t.toString());
            return null;
        }
    }

    private IntroShow(IntroRide ride, JsonObject b, boolean full, boolean lands, boolean fromHover) {
        this.ride = ride;
        this.full = full;
        this.lands = lands;
        this.fromHover = fromHover;
        this.length = ride.flight.path.length();
        this.cruise0 = ride.flight.cruise;
        this.vMax0 = ride.flight.vMax;
        this.accel0 = ride.flight.accel;

        this.tempoOn = on(b, "tempo", true);
        this.reactionsOn = on(b, "reactions", true);
        this.lookOn = on(b, "look", true);
        // The heavy moments need a full show, and cuts also need ride.third. A JSON switch can
        // only turn a moment off; it cannot force one on in a lite show.
        this.stormOn = full && on(b, "storm", true);
        this.boostOn = full && on(b, "boost", true);
        this.cutsOn = full && ride.third && on(b, "cuts", true);
        this.flockOn = full && on(b, "flock", true);

        // The time of day to hold: "time" as a number, noon by default on a full
        // show, or none (the world's own) on a lite show or with "time" switched off.
        long hour = full ? 12000L : -1;
        JsonElement t = b.get("time");
        if (t != null && t.isJsonPrimitive()) {
            // A number is clamped at zero and then wrapped to one day: 30000 becomes 6000 and -5
            // becomes 0. A non-number primitive goes through on(), so "time": "off" drops the
            // hold, while "time": "on" keeps the default (noon on full, none on lite).
            if (t.getAsJsonPrimitive().isNumber()) hour = Math.max(0, t.getAsLong()) % 24000L;
            else if (!on(b, "time", true)) hour = -1;
        }
        this.dayTime = hour;

        // The plan supplies default fractions for every moment; the keys below only override them.
        this.plan = IntroShowMath.plan(length, cruise0, stormOn, cutsOn, flockOn);
        // per-moment overrides (fractions of the ride unless marked)
        if (stormOn && b.has("storm_until"))
            plan.stormUntil = IntroShowMath.clamp(IntroJson.num(b, "storm_until", plan.stormUntil), 0.02, 0.9);
        List<JsonObject> own = IntroJson.objects(b, "cuts");
        if (cutsOn && !own.isEmpty()) {
            // Any cuts given in the JSON replace the planned ones entirely.
            plan.cuts.clear();
            for (JsonObject c : own) {
                // "mark" wins over "at". An entry with neither gets -1 and is dropped, as is one
                // whose fraction falls outside 0..1.
                double u = c.has("mark") ? ride.markAt(IntroJson.str(c, "mark", ""))
                        : IntroJson.num(c, "at", -1);
                if (u < 0 || u > 1) continue;
                // A missing or unknown cam name falls back to the side camera.
                int which = switch (IntroJson.str(c, "cam", "side").toLowerCase(Locale.ROOT)) {
                    case "top", "above" -> IntroShowMath.TOP;
                    case "flyby", "fixed", "pass" -> IntroShowMath.FLYBY;
                    case "front" -> IntroShowMath.FRONT;
                    default -> IntroShowMath.SIDE;
                };
                // Each cut is stored as {fraction, camera id, seconds}, with seconds clamped to
                // 0.8..8 and a default of 2.4.
                plan.cuts.add(new double[]{u, which, IntroShowMath.clamp(IntroJson.num(c, "time", 2.4), 0.8, 8)});
            }
            // Kept in ascending order because camera walks the list front to back with nextCut.
            plan.cuts.sort((x, y) -> Double.compare(x[0], y[0]));
        }
        // When flockOn is false, flock_from becomes -1, which makes flockTick return at once.
        if (b.has("flock_from")) plan.flockFrom = flockOn ? IntroJson.num(b, "flock_from", plan.flockFrom) : -1;
        if (b.has("flock_to")) plan.flockTo = IntroJson.num(b, "flock_to", plan.flockTo);
        // Entries are split on commas and whitespace and lower-cased, so "Wingull, pelipper
        // pelipper" gives three names; at most eight are kept.
        for (String line : IntroJson.lines(b, "flock_species"))
            for (String one : line.split("[,\\s]+"))
                if (!one.isBlank() && flockSpecies.size() < 8) flockSpecies.add(one.trim().toLowerCase(Locale.ROOT));
        // With no species given, the default flock has five members.
        if (flockSpecies.isEmpty()) flockSpecies.addAll(List.of("wingull", "wingull", "pelipper", "wingull", "wingull"));

        this.title = IntroJson.colorize(IntroJson.str(b, "title", ""));
        this.titleSub = IntroJson.colorize(IntroJson.str(b, "title_sub", ""));
        this.titleSound = IntroJson.str(b, "title_sound", "minecraft:block.beacon.activate");
        this.sunSound = IntroJson.str(b, "storm_sound", "minecraft:ui.toast.challenge_complete");
        // title_mark takes precedence over title_at. If the mark yields a negative fraction, the
        // plan's default stays and title_at is not read.
        if (b.has("title_mark")) {
            double u = ride.markAt(IntroJson.str(b, "title_mark", ""));
            if (u >= 0) plan.titleAt = u;
        } else if (b.has("title_at")) {
            plan.titleAt = IntroShowMath.clamp(IntroJson.num(b, "title_at", plan.titleAt), 0, 1);
        }
    }

    /** A key as a switch: absent means the default; "false/off/no/0/none" off, anything else on. */
    private static boolean on(JsonObject b, String key, boolean def) {
        // A missing object or key gives the default, and objects and arrays count as on. A
        // primitive is read as a string, so the number 0 and the string "0" both switch a moment
        // off.
        JsonElement e = b == null ? null : b.get(key);
        if (e == null || e.isJsonNull()) return def;
        if (!e.isJsonPrimitive()) return true;
        String s = e.getAsString().trim().toLowerCase(Locale.ROOT);
        return !(s.equals("false") || s.equals("off") || s.equals("no") || s.equals("0") || s.equals("none"));
    }

    /**
     * Maps the ride's state to the names the tilt and tempo curves take; any other state becomes
     * "off".
     */
    private String stateName() {
        return switch (ride.state) {
            case HOVER -> "hover";
            case FLY -> "fly";
            case LANDED -> "landed";
            case FLYAWAY -> "flyaway";
            default -> "off";
        };
    }

    private boolean flying() {
        // True only in FLY and only while the ride is not waiting; cuts, the roar, the flock, the
        // title and the boost all depend on it.
        return ride.state == IntroRide.State.FLY && !ride.waitingNow();
    }

    private double part() {
        // Fraction of the path already flown: s 50 on a 200-long path gives 0.25. A path of length
        // 1 or less reports 0.
        return length > 1 ? ride.flight.s / length : 0;
    }

    private void fail(Throwable t) {
        // Setting dead before cleanup means a second failure during cleanup, or any later call,
        // returns at once. Cleanup errors are swallowed so nothing escapes to the caller.
        if (dead) return;
        dead = true;
        IntroScene.LOG.warn("[Intro] ride show: {} (the flight goes on without it)", t.toString());
        try {
            endCut();
            pitchExtra = 0;
            ride.mount.clock.rate = 1;
            unboost();
            release();
        } catch (Throwable ignored) {}
    }

    // ── the per-render-frame look (tilt + envelope + camera + flock) ──

    void frame(double now, double dt) {
        if (dead) return;
        try {
            // While the ride waits nothing updates, not even startedAt.
            if (ride.waitingNow()) return;
            // Set by the first frame or tick outside a wait, whichever comes first; it is the zero
            // of the storm clock.
            if (startedAt < 0) startedAt = now;
            String st = stateName();
            double since = ride.stateSince(now);

            // The show's extra pitch for the current flight state.
            pitchExtra = tempoOn ? IntroShowMath.tilt(st, since, fromHover, ride.flight.pitch,
                    ride.flight.left(), lands) : 0;
            // The roar lifts the nose until the blast.
            if (roarAt >= 0 && !blasted)
                pitchExtra -= 9 * IntroShowMath.smooth((now - roarAt) / 0.85);

            // -1 stands for "no roar yet". With the storm off, the sun sits at 1.
            stormNow = stormOn ? IntroShowMath.storm(now - startedAt, roarAt < 0 ? -1 : now - roarAt) : 0;
            sunNow = stormOn ? IntroShowMath.sun(roarAt < 0 ? -1 : now - roarAt) : 1;
            // The pulse decays by 0.9 per second, so the blast's 0.6 is gone after about 0.67 s.
            glowPulse = Math.max(0, glowPulse - dt * 0.9);

            // The storm and sun levels above must be fresh before look reads them.
            look(now);
            camera(now, dt);
            flockFrame(now);
        } catch (Throwable t) {
            fail(t);
        }
    }

    private void look(double now) {
        if (!lookOn) return;
        // The look holds while mounted, off or flying away; otherwise it is handed back.
        boolean riding = ride.mounted() || ride.state == IntroRide.State.OFF || ride.state == IntroRide.State.FLYAWAY;
        if (!riding) {
            // The lens is handed back only while this show is the holder.
            if (holding == this) IntroLook.release();
            return;
        }
        double wind = ride.mounted() ? Math.max(0, ride.flight.wind) : 0;
        // With wind 0.6 and no boost, speed is 0.51; during a cut it is 0.51 × 0.35 ≈ 0.18.
        double speed = IntroShowMath.clamp(wind * 0.85 + boost.level(now) * 0.8, 0, 1)
                * (cuts.active() ? 0.35 : 1); // calmer during a cut
        double energy = ride.shine != null ? ride.shine.energy : 0.3;
        // A full show with energy 0.5 and no pulse gives 0.28 + 0.17 = 0.45. Without a shine,
        // energy counts as 0.3.
        double glow = (full ? 0.28 : 0.18) + 0.34 * energy + glowPulse;
        double warm = full && dayTime >= 0 ? sunNow * 0.85 : 0; // only the show warms the world
        double corners = (full ? 0.3 : 0.16) + 0.25 * stormNow; // weather into the lens
        IntroLook.set(warm, glow, speed, stormNow, corners);
        holding = this;

        // When IntroLook reports broken, a full show sends at most one tint every 0.25 s. Storm
        // colour comes before warmth; with neither, the tint is sent at strength 0.
        if (IntroLook.broken() && full && now - tintAt > 0.25) { // fallback tint, paced
            tintAt = now;
            tinted = true;
            if (stormNow > 0.04) IntroScene.fx("tint", 0.28 * stormNow, 0.3, "#0A1830", null);
            else if (warm > 0.04) IntroScene.fx("tint", 0.10 * warm, 0.3, "#FF9433", null);
            else IntroScene.fx("tint", 0, 0.3, null, null);
        }
    }

    // Camera cuts at the planned beats, with letterbox bars while one runs.
    private void camera(double now, double dt) {
        if (!cutsOn) return;
        // Leaving FLY, or starting a wait, ends any running cut and lowers the bars.
        if (!flying()) {
            endCut();
            return;
        }
        double size = ride.sizeNow();
        // The mount's position with pivotNow added to y, the same centre height that later and the
        // flock use.
        double[] c = {ride.mount.x, ride.mount.y + ride.pivotNow(), ride.mount.z};

        if (!cuts.active() && nextCut < plan.cuts.size()
                && part() >= plan.cuts.get(nextCut)[0]) {
            double[] cut = plan.cuts.get(nextCut++);
            // The 1.35 s after the roar spans the 0.85 s lift and the blast, so no cut starts over
            // them.
            boolean busy = roarAt >= 0 && now - roarAt < 1.35;
            // No cut starts with 45 or less of the path left.
            if (!busy && ride.flight.left() > 45) {
                int which = (int) cut[1];
                // this::later lets the cut camera ask where the mount will be some seconds ahead.
                boolean ok = cuts.start(which, now, cut[2], c, ride.flight.yaw, size,
                        IntroRide.BLOCKS, this::later);
                // If the planned camera cannot start, the side camera is tried once. Bars come
                // up only if one of them runs.
                if (!ok && which != IntroCuts.SIDE) ok = cuts.start(IntroCuts.SIDE, now, cut[2], c, ride.flight.yaw,
                        size, IntroRide.BLOCKS, this::later);
                if (ok) {
                    IntroScene.fx("bars", 0.105, 0.3, null, true);
                    barsOn = true;
                }
            }
        }
        if (!cuts.active()) return;

        // A false return means the cut cannot go on; endCut then stops it and lowers the bars.
        if (cuts.frame(now, dt, c, ride.flight.yaw, ride.flight.bank, size, IntroRide.BLOCKS, shot)) {
            System.arraycopy(shot, 0, ride.cam, 0, 7);
            if (cuts.passedNow()) { // the whoosh, where the lens saw it go by
                IntroScene.sound("minecraft:entity.ender_dragon.flap", 1.0f, 0.6f);
                IntroScene.sound("minecraft:item.trident.riptide_1", 0.7f, 0.7f);
                IntroScene.fx("shake", 0.3, 0.4, null, null);
            }
        } else {
            endCut();
        }
    }

    /**
     * Raises the predicted point by the pivot so predictions share the centre height of c; it
     * always reports success.
     */
    private boolean later(double seconds, double[] out) {
        ride.flight.later(seconds, out);
        out[1] += ride.pivotNow();
        return true;
    }

    /**
     * Safe to call repeatedly: stop runs every time, and the bars-off effect is sent once per
     * bars-on.
     */
    private void endCut() {
        cuts.stop();
        if (barsOn) {
            barsOn = false;
            IntroScene.fx("bars", 0, 0.35, null, false);
        }
    }

    // ── the flock joining on the wing ──

    private void flockFrame(double now) {
        if (flock.isEmpty() || flockAt < 0) return;
        // joined grows by 1 every 2.4 s after arrival; leaving grows by 1 every 2.6 s after
        // departure begins, the same 2.6 s after which flockTick discards the flock.
        double joined = (now - flockAt) / 2.4;
        double leaving = flockLeaveAt < 0 ? 0 : (now - flockLeaveAt) / 2.6;
        double[] f = IntroCuts.forward(ride.flight.yaw);
        double[] r = IntroCuts.right(ride.flight.yaw);
        double[] off = new double[3];
        double size = ride.sizeNow();
        double by = ride.mount.y + ride.pivotNow(); // the mount's centre height
        for (int i = 0; i < flock.size(); i++) {
            IntroMon m = flock.get(i);
            IntroShowMath.formation(i, flock.size(), size, now - flockAt, joined, leaving, off);
            // formation offsets are in the mount's frame: off[0] along right, off[2] along
            // forward, and off[1] straight up, added to the centre height.
            m.x = ride.mount.x + r[0] * off[0] + f[0] * off[2];
            m.y = by + off[1];
            m.z = ride.mount.z + r[2] * off[0] + f[2] * off[2];
            // As leaving ramps up, even members veer 35 degrees to one side and odd members to the
            // other, banking 28 degrees outward and pitching down by 14 × smooth(leaving).
            double out = ((i % 2 == 0) ? -1 : 1) * IntroShowMath.smooth(leaving);
            m.yaw = (float) (ride.flight.yaw + out * 35);
            m.pitch = ride.flight.pitch * 0.5 - 14 * IntroShowMath.smooth(leaving);
            m.roll = ride.flight.bank * 0.8 + out * 28;
        }
    }

    // ── world work: clock, sky, reactions, moments ──

    void tick(double now) {
        if (dead) return;
        try {
            if (ride.waitingNow()) return;
            if (startedAt < 0) startedAt = now;
            double u = part();

            // The flight tempo: the clock rate eased toward the state's want.
            if (tempoOn) {
                double want = IntroShowMath.tempo(stateName(), ride.stateSince(now), fromHover,
                        ride.flight.pitch, ride.flight.left(), lands, boosted);
                // The rate moves 24% of the gap each tick: easing from 1 toward 0.5 gives 0.88,
                // then about 0.79.
                rate += (want - rate) * 0.24;
                // Written to the mount's clock; fail sets it back to 1.
                ride.mount.clock.rate = rate;
            }

            sky(now, u);
            if (reactionsOn) world(now);
            flockTick(now, u);
            // When the boost's window closes, the flight's own speeds return.
            if (boosted && !boost.on(now)) unboost();
            // Fires once, on the first flying tick at or past titleAt, and only when the title is
            // not blank.
            if (!titled && !title.isBlank() && flying() && u >= plan.titleAt) title();
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** One-shot edges the flight emits: take-off, landing, fly-away. */
    void on(String what) {
        if (dead) return;
        double now = IntroScene.now();
        switch (what) {
            case "takeoff" -> {
                takeoffAt = now;
                // Two gusts are owed only when reactions are on; world spends them.
                gusts = reactionsOn ? 2 : 0;
                glowPulse = 0.25;
            }
            case "land" -> {
                landedAt = now;
                waves = reactionsOn ? 3 : 0;
                // Landing ends any boost and cut at once, so the flight's speeds are restored
                // before time on the ground.
                unboost();
                endCut();
                if (reactionsOn) IntroScene.fx("shake", 0.55, 0.5, null, null);
            }
            // On fly-away the flock begins leaving, if it is present.
            case "flyaway" -> flockLeave(now);
        }
    }

    private void sky(double now, double u) {
        // Only a full show holds the sky, and only when it has a storm or a fixed time.
        if (!full) return;
        if (!stormOn && dayTime < 0) return;
        // With the storm off, -1 goes in place of both storm levels and only the time is held.
        IntroSky.hold(stormOn ? stormNow : -1, stormOn ? stormNow : -1, dayTime);
        holding = this;
        if (!stormOn) return;

        // lightning while the storm is heavy
        if (stormNow > 0.6 && !blasted && now >= nextLightning) {
            nextLightning = now + 1.2 + RNG.nextDouble() * 2.3;
            IntroSky.lightning(2 + RNG.nextInt(2));
            IntroScene.sound("minecraft:entity.lightning_bolt.thunder", 0.5f, 0.8f + RNG.nextFloat() * 0.3f);
            IntroScene.fx("shake", 0.2, 0.4, null, null);
            if (ride.shine != null) ride.shine.flash(0.35);
        }
        // the Roar — once, at the storm's planned end, provided the craft is up
        if (roarAt < 0 && flying() && u >= plan.stormUntil) {
            roarAt = now;
            ride.mount.cry();
            if (ride.shine != null) ride.shine.flash(0.7);
            IntroScene.sound("minecraft:block.respawn_anchor.charge", 0.9f, 0.7f);
            IntroScene.fx("shake", 0.3, 0.85, null, null);
        }
        // Every tick between roar and blast draws particles in; the blast is checked per tick, so
        // it lands on the first tick at or after 0.85 s.
        if (roarAt >= 0 && !blasted) {
            gather();
            if (now - roarAt >= 0.85) blast();
        }
        // Lifts the white flash that blast raised 0.10 s earlier.
        if (veilOffAt >= 0 && now >= veilOffAt) {
            veilOffAt = -1;
            IntroScene.fx("fade", 0, 0.7, null, null);
        }
        // The sun cue comes 1.75 s after the roar, about 0.9 s after the blast.
        if (blasted && !sunSaid && now - roarAt >= 1.75) {
            sunSaid = true;
            IntroScene.sound(sunSound, 0.8f, 1.0f);
            glowPulse = 0.45;
        }
    }

    private double[] head() {
        // The point 0.55 of the size ahead along the yaw and 0.15 of it above the centre; gather
        // and blast both aim there.
        double[] f = IntroCuts.forward(ride.flight.yaw);
        double size = ride.sizeNow(), pivot = ride.pivotNow();
        return new double[]{ride.mount.x + f[0] * size * 0.55,
                ride.mount.y + pivot + size * 0.15,
                ride.mount.z + f[2] * size * 0.55};
    }

    private void gather() { // particles drawn in toward the head
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        double[] h = head();
        // Seven particles per tick, on a shell 4–7 away from the head, each moving at -0.12 × its
        // offset, so it travels inward.
        for (int i = 0; i < 7; i++) {
            double a = RNG.nextDouble() * Math.PI * 2, e = (RNG.nextDouble() - 0.5) * Math.PI;
            double rad = 4 + RNG.nextDouble() * 3;
            double ox = Math.cos(a) * Math.cos(e) * rad, oy = Math.sin(e) * rad, oz = Math.sin(a) * Math.cos(e) * rad;
            mc.field_1687.method_8406(class_2398.field_11207, h[0] + ox, h[1] + oy, h[2] + oz,
                    -ox * 0.12, -oy * 0.12, -oz * 0.12);
        }
    }

    private void blast() { // the veil blown, the sky lit
        blasted = true;
        class_310 mc = class_310.method_1551();
        double[] h = head();
        double[] f = new double[3];
        // Uses the path's own direction 1.5 ahead rather than the yaw, so the rings follow a
        // curving path.
        ride.flight.path.direction(ride.flight.s, 1.5, f); // the path's heading ahead
        double[] r = IntroCuts.right(ride.flight.yaw);
        ride.burst(1.0, false, 14);

        // nine rings down the path ahead, each with a spray of particles
        for (int i = 1; i <= 9; i++) {
            // Rings every 5.5 along that direction, the last at 49.5. The ring argument grows as
            // 5.0 + 1.3 i (6.3 to 16.7), and the last flag alternates.
            double d = i * 5.5;
            double px = h[0] + f[0] * d, py = h[1] + f[1] * d, pz = h[2] + f[2] * d;
            if (ride.shine != null)
                ride.shine.ring(px, py, pz, f[0], f[1], f[2], 1.2, 5.0 + i * 1.3, 0.5 + i * 0.06, i % 2 == 0);
            // The rings are still drawn when there is no world; only the particles are skipped.
            if (mc.field_1687 == null) continue;
            if (i % 2 == 1) mc.field_1687.method_8406(class_2398.field_38908, px, py, pz, 0, 0, 0);
            for (int k = 0; k < 8; k++) {
                double a = RNG.nextDouble() * Math.PI * 2, c = Math.cos(a), s = Math.sin(a);
                double rad = 1.5 + RNG.nextDouble() * 3;
                // The offset spans the right and up axes, so each spray fans out across the path.
                double[] off = {r[0] * c, s, r[2] * c};
                mc.field_1687.method_8406(class_2398.field_11204, px + off[0] * rad, py + off[1] * rad, pz + off[2] * rad,
                        off[0] * 0.55 + f[0] * 0.2, off[1] * 0.4, off[2] * 0.55 + f[2] * 0.2);
                if (k < 3)
                    mc.field_1687.method_8406(class_2398.field_11207, px, py, pz,
                            off[0] * 0.3 + f[0] * 0.6, off[1] * 0.3 + f[1] * 0.6, off[2] * 0.3 + f[2] * 0.6);
            }
        }
        // a white flash, lifted shortly after
        IntroScene.fx("fade", 0.60, 0.07, "#EAF6FF", null);
        veilOffAt = IntroScene.now() + 0.10;
        IntroScene.fx("shake", 0.9, 0.7, null, null);
        IntroScene.sound("minecraft:entity.warden.sonic_boom", 0.8f, 1.15f);
        IntroScene.sound("minecraft:item.trident.thunder", 0.7f, 0.9f);
        IntroSky.lightning(4);
        glowPulse = 0.6;
    }

    private void world(double now) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        // Take-off: two ground pulses — dust, debris and a wing-beat each.
        if (gusts > 0 && takeoffAt >= 0 && now - takeoffAt >= 0.42 * (3 - gusts)) {
            gusts--;
            ride.dust();
            debris(mc, ride.mount.x, ride.mount.y, ride.mount.z, 10, 0.35);
            IntroScene.sound("minecraft:entity.ender_dragon.flap", 0.8f, 0.75f + 0.1f * gusts);
            ride.push(4.0);
        }
        // Touch-down: three widening rings run out over the ground, with debris.
        if (waves > 0 && landedAt >= 0 && now - landedAt >= 0.12 * (3 - waves)) {
            int n = 3 - waves;
            waves--;
            double rad = ride.sizeNow() * (0.5 + 0.45 * n) + 1.5;
            double gy = IntroMon.ground(ride.mount.x, ride.mount.y, ride.mount.z);
            for (int i = 0; i < 28; i++) { // a ring on the horizontal = a ground wave
                // Each ring is turned by n × 0.11 rad, so its 28 particles do not line up with the
                // previous ring's.
                double a = (i / 28.0) * Math.PI * 2 + n * 0.11;
                double c = Math.cos(a), s = Math.sin(a);
                mc.field_1687.method_8406(class_2398.field_11204, ride.mount.x + c * rad, gy + 0.15,
                        ride.mount.z + s * rad, c * (0.2 + 0.08 * n), 0.015, s * (0.2 + 0.08 * n));
            }
            debris(mc, ride.mount.x, ride.mount.y, ride.mount.z, 12, 0.3);
            // The flap sound plays only with the first ring.
            if (n == 0) IntroScene.sound("minecraft:entity.ender_dragon.flap", 0.9f, 0.55f);
        }

        // Terrain reactions under the craft, down a ray: water splashes, blocks
        // shed debris — particles only; the kick fades with altitude.
        if (!ride.mounted() || ride.waitingNow() || ride.flight.v < 4) return;
        double size = ride.sizeNow();
        double x = ride.mount.x, y = ride.mount.y + ride.pivotNow(), z = ride.mount.z;
        // The probe reaches size × 1.1 + 7 below the centre: 9.2 for size 2.
        double reach = size * 1.1 + 7.0;
        class_3965 hit = mc.field_1687.method_17742(new class_3959(new class_243(x, y, z), new class_243(x, y - reach, z),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, class_3726.method_16194()));
        if (hit.method_17783() == class_239.class_240.field_1333) return;
        double top = hit.method_17784().field_1351;
        // For size 2, sitting 4.6 above the hit gives 1 - 4.6/9.2 = 0.5.
        double near = IntroShowMath.clamp(1 - (y - top) / reach, 0, 1); // 1 = hugging it
        class_2338 pos = hit.method_17777();
        double[] f = IntroCuts.forward(ride.flight.yaw);
        double[] r = IntroCuts.right(ride.flight.yaw);

        if (mc.field_1687.method_8316(pos).method_15767(class_3486.field_15517)) {
            // 3 + floor(near × 9) particles: near 0.5 gives 7, thrown beside and behind the mount.
            int n = 3 + (int) (near * 9);
            for (int i = 0; i < n; i++) {
                double side = (RNG.nextBoolean() ? 1 : -1) * (size * 0.25 + RNG.nextDouble() * size * 0.55);
                double back = RNG.nextDouble() * size * 0.9;
                double px = x + r[0] * side - f[0] * back, pz = z + r[2] * side - f[2] * back;
                mc.field_1687.method_8406(class_2398.field_11202, px, top + 0.1, pz,
                        r[0] * side * 0.05 - f[0] * 0.1, 0.25 + near * 0.3, r[2] * side * 0.05 - f[2] * 0.1);
                if (i % 2 == 0)
                    mc.field_1687.method_8406(class_2398.field_11244, px, top + 0.05, pz, -f[0] * 0.2, 0.02, -f[2] * 0.2);
                if (i % 3 == 0)
                    mc.field_1687.method_8406(class_2398.field_11204, px, top + 0.3, pz, -f[0] * 0.15, 0.06, -f[2] * 0.15);
            }
            if (now - lastSplash > 0.45) { // one splash sound per skim, not per particle
                lastSplash = now;
                IntroScene.sound("minecraft:entity.generic.splash", (float) (0.2 + 0.3 * near), 1.3f);
            }
        } else if (y - top < size * 0.9 + 4) {
            class_2680 state = mc.field_1687.method_8320(pos);
            if (state.method_26215()) return;
            // 1 + floor(near × 4) particles, using the block's own state.
            int n = 1 + (int) (near * 4);
            for (int i = 0; i < n; i++) {
                double side = (RNG.nextDouble() - 0.5) * size * 1.4;
                double back = RNG.nextDouble() * size * 0.8;
                double px = x + r[0] * side - f[0] * back, pz = z + r[2] * side - f[2] * back;
                mc.field_1687.method_8406(new class_2388(class_2398.field_11217, state), px, top + 0.2, pz,
                        -f[0] * 0.3, 0.3, -f[2] * 0.3);
            }
            mc.field_1687.method_8406(class_2398.field_11204, x - f[0] * size * 0.5, top + 0.3, z - f[2] * size * 0.5,
                    -f[0] * 0.1, 0.05, -f[2] * 0.1);
        }
    }

    private static void debris(class_310 mc, double x, double y, double z, int n, double power) {
        if (mc.field_1687 == null) return;
        // The probe runs from 1.2 above the given point to 4 below it. The n particles land on a
        // ring 0.6–2.8 out and move outward at the given power.
        class_3965 hit = mc.field_1687.method_17742(new class_3959(new class_243(x, y + 1.2, z), new class_243(x, y - 4, z),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, class_3726.method_16194()));
        if (hit.method_17783() == class_239.class_240.field_1333) return;
        class_2680 state = mc.field_1687.method_8320(hit.method_17777());
        if (state.method_26215()) return;
        double top = hit.method_17784().field_1351;
        for (int i = 0; i < n; i++) {
            double a = RNG.nextDouble() * Math.PI * 2, rad = 0.6 + RNG.nextDouble() * 2.2;
            mc.field_1687.method_8406(new class_2388(class_2398.field_11217, state),
                    x + Math.cos(a) * rad, top + 0.15, z + Math.sin(a) * rad,
                    Math.cos(a) * power, 0.25 + RNG.nextDouble() * 0.2, Math.sin(a) * power);
        }
    }

    // ── the flock: friends on the wing ──

    private void flockTick(double now, double u) {
        // A negative flockFrom means no flock for this show.
        if (!flockOn || plan.flockFrom < 0) return;
        // Arrival happens once, on a flying tick inside the flockFrom..flockTo window.
        if (!flockCame && flying() && u >= plan.flockFrom && u < plan.flockTo) {
            flockCame = true;
            for (int i = 0; i < flockSpecies.size(); i++) {
                // Ids follow the species index; a species that fails to create is skipped, so ids
                // can have gaps.
                IntroMon m = IntroMon.create("flock_" + i, flockSpecies.get(i), false, 20);
                if (m == null) continue;
                m.flying = true;
                m.pivot = 0.3;
                m.pose("FLY");
                m.x = ride.mount.x;
                // Parked 60 below the mount until flockFrame places each member in formation.
                m.y = ride.mount.y - 60;
                m.z = ride.mount.z;
                // Replacing a scene member with the same id discards the older one.
                IntroMon old = ride.scene.mons.put(m.id, m);
                if (old != null) old.discard();
                flock.add(m);
            }
            // flockAt is set only when at least one member was created; an empty flock returns
            // below.
            if (!flock.isEmpty()) flockAt = now;
        }
        if (flock.isEmpty()) return;
        // Leaving starts past flockTo, once the craft is no longer flying, or with less than 55 of
        // the path left.
        if (flockLeaveAt < 0 && (u >= plan.flockTo || !flying() || ride.flight.left() < 55))
            flockLeave(now);
        // After the 2.6 s exit each member is discarded, and it is removed from the scene only if
        // the scene still holds that same instance.
        if (flockLeaveAt >= 0 && now - flockLeaveAt >= 2.6) {
            for (IntroMon m : flock) {
                if (ride.scene.mons.get(m.id) == m) ride.scene.mons.remove(m.id);
                m.discard();
            }
            flock.clear();
        }
    }

    private void flockLeave(double now) {
        // Starts only once and only with members present; the first member cries.
        if (flock.isEmpty() || flockLeaveAt >= 0) return;
        flockLeaveAt = now;
        flock.get(0).cry();
    }

    // ── the title card ──

    private void title() {
        titled = true;
        IntroFx.FxDef f = new IntroFx.FxDef();
        f.type = "title";
        f.text = title;
        f.sub = titleSub.isBlank() ? null : titleSub;
        // On screen for about 3.75 s in all: 0.45 in, 2.4 held, 0.9 out.
        f.in = 0.45;
        f.stay = 2.4;
        f.out = 0.9;
        IntroFx.apply(f, null);
        IntroScene.sound(titleSound, 0.9f, 1.0f);
        ride.push(5.0);
        glowPulse = Math.max(glowPulse, 0.35);
    }

    // ── boost: input, effect, meter ──

    private boolean yours(double now) {
        if (!boostOn || !flying()) return false;
        double u = part();
        // The boost only works while flying inside the plan's boost window, with at least 40 of
        // the path left, and never between the roar and the blast.
        if (u < plan.boostFrom || u > plan.boostTo || ride.flight.left() < 40) return false;
        return roarAt < 0 || blasted; // not while the Roar owns the sky
    }

    void key(int key) {
        if (dead) return;
        try {
            double now = IntroScene.now();
            if (!yours(now)) return;
            if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_UP) {
                // A false return from go leaves everything unchanged.
                if (!boost.go(now)) return;
                boosted = true;
                // With cruise0 10: cruise 15.5, vMax at least 20, accel 2.4 times the original.
                // Only these three flight fields change.
                ride.flight.cruise = cruise0 * 1.55; // restored by unboost
                ride.flight.vMax = Math.max(vMax0, cruise0 * 2.0);
                ride.flight.accel = accel0 * 2.4;
                ride.burst(0.7, false, 9);
                IntroScene.sound("minecraft:item.trident.riptide_3", 0.6f, 1.1f);
                IntroScene.sound("minecraft:entity.ender_dragon.flap", 0.9f, 0.9f);
                IntroScene.fx("shake", 0.35, 0.5, null, null);
                glowPulse = Math.max(glowPulse, 0.4);
            } else if (key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_LEFT
                    || key == GLFW.GLFW_KEY_D || key == GLFW.GLFW_KEY_RIGHT) {
                // Rolls come at most once every 1.5 s; A and left roll -1, D and right roll +1.
                if (now - lastRoll < 1.5) return;
                lastRoll = now;
                ride.roll(key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_LEFT ? -1 : 1, 1.0);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    private void unboost() {
        // Does nothing unless a boost is in force, so landing, expiry and fail can all call it.
        if (!boosted) return;
        boosted = false;
        ride.flight.cruise = cruise0;
        ride.flight.vMax = vMax0;
        ride.flight.accel = accel0;
    }

    /** The boost prompt and its charge gauge. */
    void hud(class_332 g, class_327 font, int w, int h) {
        if (dead || !boostOn) return;
        try {
            double now = IntroScene.now();
            // The first draw assumes 0.016 s; after that the step is capped at 0.1 s.
            double dt = promptAt == 0 ? 0.016 : Math.min(0.1, now - promptAt);
            promptAt = now;
            // Eases toward 1 while the boost is usable and toward 0 otherwise: at 60 fps it covers
            // 8% of the gap per frame, and below 0.03 nothing is drawn.
            prompt += ((yours(now) ? 1 : 0) - prompt) * Math.min(1.0, dt * 5.0);
            if (prompt < 0.03) return;
            String text = ride.scene.preview ? "SPACE  boost      \u2190 / \u2192  roll"
                    : "SPACE  boost      A / D  roll";
            boolean talking = ride.scene.dialog != null && !ride.scene.dialog.closed;
            float tw = font.method_1727(text) * 0.75f;
            // The prompt moves higher up while an open dialog occupies the bottom.
            int y = talking ? h - 92 : h - 26;
            float a = (float) prompt;
            boolean ready = boost.ready(now);
            IntroDraw.text(g, font, text, (w - tw) / 2f, y, 0.75f,
                    IntroDraw.alpha(0xFFF6F8FB, a * (ready ? 1f : 0.6f)), true, false);
            // A 56-wide, 2-tall gauge filled to the boost's charge fraction; the fill colour
            // changes when ready.
            int bw = 56, bx = (w - bw) / 2, by = y + 10; // the charge gauge
            g.method_25294(bx, by, bx + bw, by + 2, IntroDraw.alpha(0xFF000000, a * 0.45f));
            g.method_25294(bx, by, bx + (int) Math.round(bw * boost.charge(now)), by + 2,
                    IntroDraw.alpha(ready ? 0xFF7FE3A8 : 0xFFD3DCE8, a));
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** Hand whatever this show owned back: the sky, the look, the tint. */
    static void release() {
        // Takes and clears holding first, then releases the sky and lens whether or not a show
        // held them. A tint is cleared only when the holder had used the fallback.
        IntroShow s = holding;
        holding = null;
        IntroSky.release();
        IntroLook.release();
        if (s != null && s.tinted) {
            s.tinted = false;
            IntroScene.fx("tint", 0, 0.3, null, null);
        }
    }
}

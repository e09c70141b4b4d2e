package com.ralverix.townextend.client.intro;

import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralverix.townextend.packets.intro.IntroPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_631;

/**
 * The Pokémon being flown: the camera and the mount's body are both read off the same flight.
 */
@Environment(EnvType.CLIENT)
final class IntroRide extends IntroScene.Step {
    private static final Random RNG = new Random();
    private static final double EYES = 1.02;   // the rider's eye height above the seat

    final IntroScene scene;
    final String id;
    final IntroMon mount;
    final IntroFlight flight;

    private final JsonObject b;

    /**
     * The states in order. reached() compares them by position.
     */
    @Environment(EnvType.CLIENT)
    enum State { HOVER, FLY, LANDED, OFF, FLYAWAY, DONE }
    State state;
    /**
     * stateAt is when the current state began. Waiting also resets it and t0.
     */
    private double t0 = IntroScene.now(), stateAt = t0;

    private final String end;
    private boolean fading;
    private boolean boomReady;  // armed below low wind, spent on the first climb past high wind
    private final double[] clouds;
    private final List<JsonObject> events;
    private final boolean[] fired;
    private final boolean windOn;
    private final double fovBase, fovFast;

    private IntroFlight away;   // the flight away after the dismount

    // ---- where the body is, next to where the flight is (the engine lives in IntroFlight) ----
    private double pivot;           // height of the point the body turns about
    private JsonObject anims, poses;  // per phase: animations and poses from the JSON
    private boolean waiting;
    private double waitFrom, readyFrom = -1;    // waitFrom: when waiting started; readyFrom: when the world was first seen ready, -1 while not
    private final int waitRadius;
    private final double waitMax, fadeIn;
    private final boolean follow;
    private int ticks;
    private double[] lastSent;

    // ---- waiting for the world: where the player's body is held while flying -----------------
    private List<IntroAnchor.Spot> spots;  // null = not decided yet, empty = follow the path
    private int spotAt;
    private int notThere;
    /**
     * Integer.MIN_VALUE means no chunk has been recorded yet.
     */
    private int bodyChunkX = Integer.MIN_VALUE, bodyChunkZ;   // the chunk the player's body was last in, for counting borders crossed
    private double loadedPlanned = -1, loadedBest = -1, loadedGrewAt;   // loaded world seen by the plan and at best, and when it last grew
    private final String followMode;
    private final double followSee, followSeeLeast, followReach;
    private final int followSpots;
    final IntroPerf perf = new IntroPerf();
    private boolean perfSaid;   // say the verdict once, on landing
    private final boolean perfHud;   // show the live figures on the HUD while testing
    private String[] hudLines;
    private double hudAt;

    // ---- the camera, flying with the mon ------------------------------------------------------
    boolean third;
    double camDist, camHeight, camSide, camAhead;
    private final double camLag, camRoll, camFollowPitch;
    private final double fov3Base, fov3Fast;
    private final IntroChase chase = new IntroChase();
    // the chase point last frame, for its velocity
    private final double[] chestBefore = new double[3];
    private boolean chestKnown, orbitChosen;

    private double size = 3.0;

    // ---- the farewell -------------------------------------------------------------------------
    private boolean farewell, backInEyes, farewellCut;

    // ---- the seat -----------------------------------------------------------------------------
    private final double bodyMinY;
    private final boolean manualSeat;
    private final List<String> seatLocators = new ArrayList<>();   // locator names read off the model, first that exists wins
    // the seat offset in metres, and the pitch added to the first-person camera
    double seatForward, seatUp, seatRight, seatPitch;
    private final double estUp, estFwd;  // the seat guessed from the size, when the model has no locator
    String seatSource = "";
    private double[] seatLocal = {0, 0, 0};   // metres, body frame (right, up, forward)
    private double[] seatFrom;                // when the source changes: the seat to blend from
    private double seatChangeAt = -1;         // when the seat source last changed
    private double seatSourceAt = -1;         // when this source arrived
    private final double modelPitch, maxPitch, pitchRate;
    private double bodyPitch;                 // the pitch being drawn: it eases toward its target instead of snapping
    private final double[] seatWorld = new double[3]; // the seat in the world this frame
    private double[] seatRaw;                 // the seat as read last frame, before blending

    // ---- the rider and the effects ------------------------------------------------------------
    private final IntroRider rider = new IntroRider();
    private double[] hopTo;                   // landing point of the dismount
    IntroShine shine;
    private double trick, trickFrom = -1, trickTurns, trickTime = 1.15;
    private double kickAt = -100, kickPower;       // a push forward that decays, added to the camera's fov

    private final double hoverTime, orbit;      // orbit: degrees the chase camera swings round at the start
    private double orbitUse;                    // the orbit angle actually used, after checking for blocks in the way
    private final List<String> pointNames;
    final double[] cam = new double[7];   // x y z yaw pitch fov roll
    IntroShow show;   // the cinematic arc, when there is one
    private final double[] tmp = new double[3];

    private IntroRide(IntroScene scene, JsonObject b, IntroMon mount, IntroPath path, List<String> pointNames) {
        this.scene = scene;
        this.b = b;
        this.pointNames = pointNames;
        this.id = mount.id;
        this.mount = mount;
        this.flight = new IntroFlight(path);

        flight.cruise = IntroJson.num(b, "cruise", 20);
        // vMax is never below cruise. The default is twice cruise, 40 with the default 20.
        flight.vMax = Math.max(flight.cruise, IntroJson.num(b, "max_speed", flight.cruise * 2));
        flight.vMin = IntroJson.num(b, "min_speed", 6);
        flight.accel = IntroJson.num(b, "accel", 11);
        flight.decel = IntroJson.num(b, "brake", 9);
        flight.climb = IntroJson.num(b, "climb", 0.5);
        flight.dive = IntroJson.num(b, "dive", 1.5);
        flight.bankMax = IntroJson.num(b, "bank", 42);
        flight.turnMost = Math.max(0, IntroJson.num(b, "turn_speed", flight.turnMost));
        flight.weave = Math.max(0, IntroJson.num(b, "weave", 0.5));
        flight.weaveTime = IntroJson.num(b, "weave_time", 2.6);
        end = IntroJson.str(b, "end", "land").toLowerCase(Locale.ROOT);
        flight.land = end.equals("land");
        boolean hover = !IntroJson.str(b, "start", "hover").equalsIgnoreCase("flying");
        flight.hover = hover;
        flight.v = hover ? 0 : flight.cruise;
        state = hover ? State.HOVER : State.FLY;

        JsonArray cl = IntroJson.arr(b, "clouds");
        // clouds[0] is seconds from the start spent in clouds. clouds[1] is the distance left at
        // which clouds come back, and only while flying. Missing entries are 0, meaning none.
        clouds = new double[]{ cl.size() > 0 ? cl.get(0).getAsDouble() : 0, cl.size() > 1 ? cl.get(1).getAsDouble() : 0 };
        events = IntroJson.objects(b, "events");
        fired = new boolean[events.size()];
        windOn = IntroJson.bool(b, "wind", true);
        JsonArray fov = IntroJson.arr(b, "fov");
        fovBase = fov.size() > 0 ? fov.get(0).getAsDouble() : 78;
        fovFast = fov.size() > 1 ? fov.get(1).getAsDouble() : 104;

        // size: from the entity's bounding box, scaled
        double h = 3.0, w = 2.0;
        try {
            // If reading the bounding box throws, the defaults of 3 high and 2 wide stay. The
            // minimums keep a tiny mon from getting a tiny camera and seat.
            h = Math.max(0.8, mount.entity.method_17682() * mount.scale);
            w = Math.max(0.6, mount.entity.method_17681() * mount.scale);
        } catch (Throwable ignored) {}

        // The default pivot is 0.45 of the height. h = 3 gives 1.35.
        pivot = IntroJson.num(b, "pivot", h * 0.45);
        mount.pivot = pivot;
        mount.flying = true;
        double size = Math.max(h, w);
        this.size = size;

        // seat locators to try, in order
        String loc = IntroJson.str(b, "seat_locator", "seat_1");
        // The configured locator is tried first, and the list holds no duplicates.
        for (String n : new String[]{loc, "seat_1", "seat1", "seat", "saddle", "rider"})
            if (!seatLocators.contains(n)) seatLocators.add(n);
        // the guess used when no locator is found
        estUp = h * 0.62 + 0.55 - EYES;
        estFwd = w * 0.28;
        JsonElement seatE = b.get("seat");
        manualSeat = seatE != null && seatE.isJsonObject();

        // a "seat" object sets the seat by hand; otherwise "seat_offset" shifts the one found
        if (manualSeat) {
            JsonObject seatObj = seatE.getAsJsonObject();
            seatForward = IntroJson.num(seatObj, "forward", w * 0.28);
            seatUp = IntroJson.num(seatObj, "up", h * 0.62 + 0.55);
            seatRight = IntroJson.num(seatObj, "right", 0);
            seatPitch = IntroJson.num(seatObj, "pitch", 9);
        } else {
            JsonObject off = IntroJson.obj(b, "seat_offset");
            seatForward = IntroJson.num(off, "forward", 0);
            seatUp = IntroJson.num(off, "up", 0);
            seatRight = IntroJson.num(off, "right", 0);
            seatPitch = IntroJson.num(b, "seat_pitch", 9);
        }

        third = !IntroJson.str(b, "camera", "third").equalsIgnoreCase("first");
        JsonObject t3 = IntroJson.obj(b, "third");
        // With size 3 the defaults are distance 9.3 and height 4.0.
        camDist = IntroJson.num(t3, "distance", 6.0 + size * 1.1);
        camHeight = IntroJson.num(t3, "height", 2.2 + size * 0.6);
        camSide = IntroJson.num(t3, "side", 0);
        camAhead = IntroJson.num(t3, "ahead", 6);       // how far down the road ahead to look
        camLag = IntroJson.num(t3, "lag", 0.12);
        camRoll = IntroJson.num(t3, "roll", 0.3);      // how much of the bank the camera rolls with
        camFollowPitch = IntroJson.num(t3, "follow_pitch", 0.6);
        JsonArray f3 = IntroJson.arr(t3, "fov");
        fov3Base = f3.size() > 0 ? f3.get(0).getAsDouble() : 72;
        fov3Fast = f3.size() > 1 ? f3.get(1).getAsDouble() : 92;
        hoverTime = Math.max(0.2, IntroJson.num(b, "hover", 2.0));
        orbit = IntroJson.num(t3, "orbit", hover ? 115 : 0);
        orbitUse = orbit;
        chase.lag = camLag;
        chase.roll = camRoll;
        chase.followPitch = camFollowPitch;
        chase.fovBase = fov3Base;
        chase.fovFast = fov3Fast;
        // how close the camera may be pulled in by blocks: not much nearer than the mon's own size
        chase.minPart = Math.max(IntroJson.num(t3, "min_part", chase.minPart),
                Math.min(0.85, size * 0.8 / Math.max(1.0, camDist)));
        chase.hardPart = Math.max(0.1, IntroJson.num(t3, "hard_part", chase.hardPart));
        chase.swingMost = IntroJson.num(t3, "swing", chase.swingMost);
        chase.liftMost = IntroJson.num(t3, "lift", chase.liftMost);
        // let the chase look along the route ahead while hovering or flying
        if (IntroJson.bool(t3, "look_ahead", true))
            chase.route = (ahead, n) -> {
                // The route is offered only while hovering or flying and not waiting. Returning
                // false tells the chase there is no route to look along.
                if (waiting || (state != State.HOVER && state != State.FLY)) return false;
                flight.later(ahead, n);
                return true;
            };
        chase.swingRate = IntroJson.num(t3, "swing_rate", chase.swingRate);
        chase.shake = Math.max(0, IntroJson.num(t3, "shake", chase.shake));
        chase.rollTime = Math.max(0, IntroJson.num(t3, "roll_time", chase.rollTime));
        chase.easyRound = IntroJson.num(t3, "easy_round", chase.easyRound);
        chase.minElev = IntroJson.num(t3, "min_elevation", chase.minElev);
        chase.turnTime = IntroJson.num(t3, "turn_time", chase.turnTime);
        chase.turnRate = IntroJson.num(t3, "turn_rate", chase.turnRate);
        chase.turnMax = IntroJson.num(t3, "turn_max", chase.turnMax);
        chase.near = IntroJson.num(t3, "near", chase.near);
        chase.closeTime = IntroJson.num(t3, "close_time", chase.closeTime);
        chase.closeEasy = Math.max(chase.closeTime, IntroJson.num(t3, "close_easy", chase.closeEasy));
        chase.openTime = IntroJson.num(t3, "open_time", chase.openTime);
        chase.lookTime = IntroJson.num(t3, "look_time", chase.lookTime);
        // avoid_blocks off: the camera ignores blocks
        if (!IntroJson.bool(t3, "avoid_blocks", true)) { chase.hardPart = 1; chase.minPart = 1; chase.liftMost = 0; chase.swingMost = 0; }
        shine = IntroShine.create(b.get("shine"), true, size);
        mount.shine = shine;

        // the lowest height the player's body is sent to while following the path
        bodyMinY = IntroJson.num(b, "body_min_y", 66);

        follow = IntroJson.bool(b, "follow", true);
        followMode = IntroJson.str(b, "follow_mode", "auto").toLowerCase(Locale.ROOT);
        followSee = Math.max(0, IntroJson.num(b, "follow_see", 56));
        followSeeLeast = Math.max(0, IntroJson.num(b, "follow_see_least", 0));
        followReach = Math.max(16, IntroJson.num(b, "follow_reach", 144));
        followSpots = Math.max(1, IntroJson.integer(b, "follow_spots", 3));
        perfHud = IntroJson.bool(b, "perf_hud", false);
        // Clamped to 0..8. The default 3 checks a 7×7 square of 49 chunks round the mount.
        waitRadius = Math.max(0, Math.min(8, IntroJson.integer(b, "wait_chunks", 3)));
        waitMax = IntroJson.num(b, "wait_max", 8);
        fadeIn = IntroJson.num(b, "fade_in", 0);
        // Even with wait_chunks 0 the ride waits when the seat is not set by hand, because the
        // locator seat needs the model drawn.
        waiting = waitRadius > 0 || !manualSeat;   // wait for the world, and for the seat unless it is set by hand
        waitFrom = t0;
        // This fade covers the wait. The fade with fadeIn is started when waiting ends.
        if (waiting && fadeIn > 0)
            IntroScene.fx("fade", 1, 0, IntroJson.str(b, "fade_color", "#FFFFFF"), null);

        modelPitch = IntroJson.num(b, "model_pitch", 0.75);
        maxPitch = IntroJson.num(b, "max_pitch", 30);
        pitchRate = IntroJson.num(b, "pitch_rate", 45);   // degrees per second the body's pitch may change
        // This starts at the target so the body doesn't ease from 0. show is still null here, so
        // its extra is not included yet.
        bodyPitch = bodyPitchTarget();

        anims = IntroJson.obj(b, "anims");       // {"takeoff":"animation.x","fly":"...","land":"...","flyaway":"...","dismount":"..."} forced on the entity
        poses = IntroJson.obj(b, "poses");              // the pose for each phase

        if (windOn) IntroWind.Sound.start();
        // Order matters. The pose and loop are set first. place(0) needs bodyPitch. The first body
        // position is forced out before the show exists.
        phase(hover ? "hover" : "fly");
        place(0);
        sendFollow(true);
        // The show is built last. Until then bodyPitchTarget and frame() run without it.
        show = IntroShow.create(this, b, end.equals("land"), hover);
    }

    /** Builds the path and the mon; null if the path has fewer than 2 points or the mon can't be made.
     *  The mon is kept in the scene under its 'id'. */
    static IntroRide create(IntroScene scene, JsonObject b) {
        List<double[]> pts = scene.pathPoints(b.get("path"));
        if (pts.size() < 2) {
            IntroScene.LOG.warn("[Intro] ride: the path needs 2 points or more (got {})", pts.size());
            return null;
        }
        String id = IntroJson.str(b, "id", "ride");
        List<String> aspects = new ArrayList<>(IntroJson.lines(b, "aspects"));
        aspects.addAll(IntroJson.lines(b, "aspect"));
        IntroMon m = IntroMon.create(id, IntroJson.str(b, "species", "rayquaza"),
                IntroJson.bool(b, "shiny", false), IntroJson.integer(b, "level", 70), aspects);
        if (m == null) return null;
        m.scale = IntroJson.num(b, "scale", 1);
        // A mon already under this id is discarded, so two entities never share one id.
        IntroMon old = scene.mons.put(id, m);
        if (old != null) old.discard();
        return new IntroRide(scene, b, m, new IntroPath(pts), scene.pathNames(b.get("path")));
    }

    /** Is the rider in the saddle? */
    boolean mounted() {
        return state == State.HOVER || state == State.FLY || state == State.LANDED;
    }

    /** Whether the player's own body is hidden: while mounted, and in third person during the dismount. */
    boolean hidesYou() {
        if (mounted()) return true;
        // In first person the body is shown again as soon as the dismount starts.
        return state == State.OFF && third && IntroScene.now() - stateAt < dismountTime();
    }

    /** How long the dismount takes. */
    private double dismountTime() {
        return IntroJson.num(b, "dismount_time", 1.6);
    }

    double wind() {
        // -1 means no wind: off, dismounted, or still waiting.
        return windOn && mounted() && !waiting ? flight.wind : -1;
    }

    // ---- the animation ------------------------------------------------------------------------

    private void pose(PoseType p) {
        try { mount.entity.method_5841().method_12778(PokemonEntity.Companion.getPOSE_TYPE(), p); }
        catch (Throwable ignored) {}
    }

    private void phase(String name) {
        PoseType dflt = name.equals("hover") ? PoseType.HOVER : PoseType.FLY;
        // Only "hover" defaults to the HOVER pose, and everything else to FLY. Flyaway takes the
        // "fly" pose when it has none of its own.
        String pose = IntroJson.str(poses, name, name.equals("flyaway") ? IntroJson.str(poses, "fly", "") : "");
        PoseType pt = dflt;
        if (!pose.isBlank()) {
            try { pt = PoseType.valueOf(pose.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) {
                // An unknown pose name is logged and the default pose is kept.
                IntroScene.LOG.warn("[Intro] ride: there's no pose '{}' (FLY, HOVER, STAND, WALK, FLOAT, SWIM…)", pose);
            }
        }
        pose(pt);
        // the looping animation for this phase; flyaway falls back to fly
        String anim = IntroJson.str(anims, name, "");
        if (anim.isBlank() && name.equals("flyaway")) anim = IntroJson.str(anims, "fly", "");
        // With anim_mode "replace" the loop replaces the entity's own animation; otherwise it is
        // layered.
        mount.loop(anim.isBlank() ? null : anim, IntroJson.str(b, "anim_mode", "layer").equalsIgnoreCase("replace"));
    }

    /** A one-shot animation (a takeoff, a landing) */
    private void once(String name) {
        String anim = IntroJson.str(anims, name, "");
        if (!anim.isBlank()) mount.anim(anim);
    }

    // ---- the frame ----------------------------------------------------------------------------

    void frame(double dt) {
        double now = IntroScene.now();

        // While flying away only the away flight drives the body. The main flight, the seat and
        // the ride camera are no longer updated.
        if (state == State.FLYAWAY && away != null) {
            if (shine != null) shine.energy = 0.95;
            away.step(dt);
            mount.x = away.pos[0];
            mount.y = away.pos[1];
            mount.z = away.pos[2];
            mount.yaw = (float) away.yaw;
            mount.pitch = Math.max(-55, away.pitch);   // no steeper than 55° down
            mount.roll = away.bank;
            if (show != null) show.frame(now, dt);
            return;
        }
        if (state == State.DONE) return;

        // ---- where it is -------------------------------------------------------------------
        if (waiting) waitForChunks(now);
        else flight.step(dt);
        double want = bodyPitchTarget();
        double step = pitchRate * dt;
        // The pitch may move at most pitchRate·dt a frame. With 45°/s at dt = 0.05 that is 2.25°,
        // so a sudden dive tips the body over several frames.
        bodyPitch += Math.max(-step, Math.min(step, want - bodyPitch));   // eases toward the target
        double t = now - t0;

        // the roll trick, eased over trickTime
        if (trickFrom >= 0) {
            double k = (now - trickFrom) / trickTime;
            // At k ≥ 1 the trick snaps back to 0. With whole turns that matches the last angle, so
            // nothing jumps.
            if (k >= 1) { trick = 0; trickFrom = -1; }
            else {
                // Smootherstep, 6k⁵ − 15k⁴ + 10k³: it starts and ends with no speed and no
                // acceleration, so the roll eases in and out. At k = 0.5, s = 0.5; with 2 turns
                // that is 360°.
                double s = k * k * k * (k * (k * 6 - 15) + 10);
                trick = 360.0 * trickTurns * s;
            }
        }

        // the shine's energy follows the flight
        if (shine != null) {
            // While hovering the energy climbs from 0.3 to 0.9 over hoverTime. At t = 1 with
            // hoverTime 2 it is 0.6.
            shine.energy = waiting ? 0.3
                    : switch (state) {
                        case HOVER -> 0.3 + 0.6 * Math.min(1, t / hoverTime);
                        case FLY -> 0.38 + 0.62 * flight.wind;
                        default -> 0.3;
                    };
        }

        place(t);
        seat(now);
        // The seat gets the same bob as the body, so the rider moves with it.
        flight.local(seatLocal[0], seatLocal[1] + bob(t), seatLocal[2], pivot, bodyPitch, bodyRoll(), seatWorld);

        // ---- the camera ---------------------------------------------------------------------
        if (mounted()) {
            if (third) thirdCamera(now, dt);
            else firstCamera(now);
        }
        if (show != null) show.frame(now, dt);
    }

    /** The body's pitch target: the flight's pitch scaled and clamped, plus the show's extra. */
    private double bodyPitchTarget() {
        double own = Math.max(-maxPitch, Math.min(maxPitch, flight.pitch * modelPitch));
        return show != null ? own + show.pitchExtra : own;
    }

    /** A slow bob, bigger while still: waiting, hovering, landed or dismounted. */
    private double bob(double t) {
        boolean still = waiting || state == State.HOVER || state == State.LANDED || state == State.OFF;
        return still ? 0.16 * Math.sin(t * 2.1) : 0.05 * Math.sin(t * 2.4);
    }

    /** The body in the world, from the flight. */
    private void place(double t) {
        double bob = bob(t);
        mount.x = flight.pos[0];
        mount.y = flight.pos[1] + bob;
        mount.z = flight.pos[2];
        mount.yaw = (float) flight.yaw;
        mount.pitch = bodyPitch;
        mount.roll = bodyRoll();
    }

    /** The bank plus the roll trick, in degrees. */
    private double bodyRoll() {
        return flight.bank + trick;
    }

    /** The forward push of a burst, decaying over ~0.4 s. */
    private double kick(double now) {
        double t = now - kickAt;
        // The kick lasts at most 3 s. Power 11 gives 4.05 after 0.4 s and about 0.6 after 1.2 s.
        return t < 0 || t > 3 ? 0 : kickPower * Math.exp(-t / 0.4);
    }

    /** Where the rider sits in the body's frame: a model locator, the species' riding seat, a guess
     * from the size, or set by hand. A change of source blends over 0.4 s. */
    private void seat(double now) {
        double[] l = null;
        String src;
        if (!manualSeat) {
            src = null;
            for (String n : seatLocators) if ((l = mount.locator(n)) != null) { src = "its model's locator " + n; break; }
            if (l == null && (l = mount.speciesSeat()) != null) {
                src = "the riding seat of its species";
            }
            if (l == null) {
                // estUp already has EYES taken off. With h = 3 it is 1.86 + 0.55 − 1.02 = 1.39.
                l = new double[]{0, estUp, estFwd};
                src = "a guess from its size (its model has no seat_1 locator)";
            }
            // seat_offset shifts whichever seat was found, the locator, the species seat or the
            // guess.
            l[0] += seatRight;
            l[1] += seatUp;
            l[2] += seatForward;
        } else {
            // Hand values are at eye height, so EYES comes off to get the seat itself.
            l = new double[]{seatRight, seatUp - EYES, seatForward};   // set by hand at eye height
            src = "by hand (\"seat\" in the JSON)";
        }

        // Seat jitter is measured only while the source stays the same and a reading from last
        // frame exists. A change of source is a blend, not jitter.
        if (seatRaw != null && src.equals(seatSource) && aloft())
            perf.seat(Math.sqrt((l[0] - seatRaw[0]) * (l[0] - seatRaw[0])
                    + (l[1] - seatRaw[1]) * (l[1] - seatRaw[1])
                    + (l[2] - seatRaw[2]) * (l[2] - seatRaw[2])));
        seatRaw = l.clone();

        if (!src.equals(seatSource)) {
            // The first source (seatSource still "") is taken as it is. Only later changes blend
            // from the old seat.
            if (!seatSource.isEmpty()) { seatFrom = seatLocal.clone(); seatChangeAt = now; }
            seatSource = src;
            seatSourceAt = now;
            IntroScene.LOG.info("[Intro] {}: seat = {}", id, src);
        }
        if (seatFrom != null) {
            double k = Math.min(1, (now - seatChangeAt) / 0.4);
            if (k >= 1) seatFrom = null;
            else { double s = k * k * (3 - 2 * k); for (int i = 0; i < 3; i++) l[i] = seatFrom[i] + (l[i] - seatFrom[i]) * s; }
        }
        seatLocal = l;
    }

    /** Whether the seat has settled enough to start flying. */
    private boolean seatSettled(double now) {
        if (manualSeat) return true;
        if (!mount.drawnOnce()) return false;
        // a guessed seat is held longer, in case a locator turns up
        return seatFrom == null && now - seatSourceAt >= (seatSource.startsWith("a guess") ? 1.2 : 0.4);
    }

    /** The first-person camera at the rider's eyes. */
    private void firstCamera(double now) {
        double t = now - t0;
        double w = waiting ? 0 : flight.wind;
        flight.local(seatLocal[0], seatLocal[1] + EYES + bob(t), seatLocal[2], pivot, bodyPitch, bodyRoll(), tmp);
        // The view leads into turns by 0.22 of the turn rate, up to ±18°. A rate of 40 gives 8.8°.
        double yaw = flight.yaw + Math.max(-18, Math.min(18, flight.turnRate * 0.22));
        double pitch = flight.pitch * 0.85 + seatPitch;

        // the wind hits the face: a tremor, stronger the faster you go
        if (w > 0.02) {
            yaw += w * 0.38 * (Math.sin(t * 31) + 0.6 * Math.sin(t * 47 + 1.3));
            pitch += w * 0.32 * (Math.sin(t * 37 + 0.7) + 0.5 * Math.sin(t * 53));
        }
        cam[0] = tmp[0]; cam[1] = tmp[1]; cam[2] = tmp[2];
        // The pitch is kept within ±89°, never straight up or down.
        cam[3] = yaw; cam[4] = Math.max(-89, Math.min(89, pitch));
        cam[5] = fovBase + (fovFast - fovBase) * w + kick(now);
        // The camera rolls with 0.78 of the bank, plus a slow sway of up to 1.3°.
        cam[6] = flight.bank * 0.78 + 1.3 * Math.sin(t * 1.25);
    }

    /** The camera that follows from behind */
    private void thirdCamera(double now, double dt) {
        double t = now - t0;
        double w = waiting ? 0 : flight.wind;

        // the chase centres on a point just above the seat
        double cx = seatWorld[0], cy = seatWorld[1] + 0.90, cz = seatWorld[2];

        // the opening orbit eases out over the hover
        double orb = 0;
        if (orbit != 0 && (state == State.HOVER || state == State.FLY)) {
            // The orbit share goes from 1 to 0 over hoverTime + 0.8 s. It stays at 1 while
            // waiting. With hoverTime 2, t = 1.4 gives k = 0.5 and a share of 0.5.
            double k = waiting ? 0 : Math.min(1, t / (hoverTime + 0.8));
            orb = 1.0 - k * k * (3 - 2 * k);
        }
        chase.dist = camDist;
        chase.height = camHeight;
        chase.side = camSide;
        chase.ahead = camAhead;

        // once the chunks round it are loaded, pick an orbit angle that blocks don't cover
        if (!orbitChosen && orbit != 0 && chunksNear(cx, cz)) {
            orbitChosen = true;
            orbitUse = chase.chooseOrbit(BLOCKS, cx, cy, cz, flight.yaw, orbit);
            if (Math.abs(orbitUse - orbit) > 0.5) {
                IntroScene.LOG.info("[Intro] {}: the camera comes round {}° instead of {}° (blocks in the way: {})",
                        id, Math.round(orbitUse), Math.round(orbit), chase.orbitNotes);
                chase.reset();   // its state was for the other angle
            }
        }
        // the velocity of the chase point
        double vx = 0, vy = 0, vz = 0;
        // There is no velocity on the first frame, or after chestKnown is cleared, so a jump of
        // the chase point does not read as speed. dt is guarded against division by almost zero.
        if (chestKnown && dt > 1e-4) {
            vx = (cx - chestBefore[0]) / dt;
            vy = (cy - chestBefore[1]) / dt;
            vz = (cz - chestBefore[2]) / dt;
        }
        chestBefore[0] = cx; chestBefore[1] = cy; chestBefore[2] = cz; chestKnown = true;
        chase.frame(dt, cx, cy, cz, vx, vy, vz,
                flight.yaw, flight.pitch, flight.bank, w,
                orb, orbitChosen ? orbitUse : orbit, kick(now), t, BLOCKS);
        System.arraycopy(chase.out, 0, cam, 0, 7);
    }

    /** Whether the ride is still waiting for the world and the seat. */
    boolean waitingNow() { return waiting; }

    double stateSince(double now) { return now - stateAt; }
    double sizeNow() { return size; }
    double pivotNow() { return pivot; }

    /** Where along the flight the path's mark '@name' is, in [0, 1], or -1. */
    double markAt(String name) {
        if (name == null) return -1;
        int i = pointNames.indexOf(name.startsWith("@") ? name.substring(1) : name);
        double len = flight.path.length();
        // The mark's distance along the path is divided by the path's length. An unknown mark, or
        // a path of about zero length, gives -1.
        return i >= 0 && len >= 1e-6 ? flight.path.pointAt(i) / len : -1;
    }

    /** Push the camera forward, as a burst does. */
    void push(double power) {
        double now = IntroScene.now();
        // The larger of what is left of the current kick and the new power is kept, and the decay
        // restarts.
        kickPower = Math.max(kick(now), power);
        kickAt = now;
    }

    /** A key pressed during the ride, passed to the show. */
    void key(int key) {
        if (show != null) show.key(key);
    }

    /** The show's HUD */
    void showHud(class_332 g, class_327 font, int w, int h) {
        if (show != null) show.hud(g, font, w, h);
    }

    /** How far a line can go through the client world before it hits a block. */
    static final IntroChase.World BLOCKS = (fx, fy, fz, tx, ty, tz) -> {
        double dx = tx - fx, dy = ty - fy, dz = tz - fz;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        class_310 mc = class_310.method_1551();
        // With no world, or a line under 1e-3 long, the whole length counts as free.
        if (mc.field_1687 == null || len < 1e-3) return len;
        try {
            class_243 from = new class_243(fx, fy, fz);
            class_239 hit = mc.field_1687.method_17742(new class_3959(from,
                    new class_243(tx, ty, tz), class_3959.class_3960.field_23142,
                    class_3959.class_242.field_1348, class_3726.method_16194()));
            // A miss returns the full length. A hit returns the distance from the start to the hit
            // point.
            return hit.method_17783() == class_239.class_240.field_1333 ? len : hit.method_17784().method_1022(from);
        } catch (Throwable t) { return len; }   // unknown: treated as free
    };

    /** Whether the chunks within 2 of that point are in the client's world. */
    private static boolean chunksNear(double x, double z) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        // floor comes before >> 4 so negative coordinates land in the right chunk. x = -0.5 floors
        // to -1, which is chunk -1; a cast alone would give 0.
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                if (!mc.field_1687.method_2935().method_12123(cx + dx, cz + dz)) return false;
        return true;
    }

    /** Starts the flight once the world, the stretch ahead and the seat have been ready for 0.6 s,
     * or after wait_max. */
    private void waitForChunks(double now) {
        // Ready needs the chunks, the stretch ahead, no growth of the loaded world for 0.9 s, and
        // a settled seat, all at once. A single frame that fails resets readyFrom, so the 0.6 s
        // count starts over.
        boolean ready = chunksReady() && stretchLoaded() && now - loadedGrewAt >= 0.9 && seatSettled(now);
        if (!ready) readyFrom = -1;
        else if (readyFrom < 0) readyFrom = now;
        boolean timeout = now - waitFrom >= waitMax;
        // The flight starts after 0.6 s of unbroken readiness, or at wait_max whatever the state.
        if ((readyFrom >= 0 && now - readyFrom >= 0.6) || timeout) {
            if (timeout && !ready)
                IntroScene.LOG.warn("[Intro] ride: the world around / its model wasn't ready after {} s, flying anyway",
                        waitMax);
            waiting = false;
            // The clock restarts here, so the hover time, the "at" events, the bob and the opening
            // orbit all count from the end of the wait, not from construction.
            t0 = now;
            stateAt = now;
            if (fadeIn > 0) IntroScene.fx("fade", 0, fadeIn, null, null);
        }
    }

    private boolean chunksReady() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        int cx = (int) Math.floor(mount.x) >> 4, cz = (int) Math.floor(mount.z) >> 4;
        for (int dx = -waitRadius; dx <= waitRadius; dx++)
            for (int dz = -waitRadius; dz <= waitRadius; dz++)
                if (!mc.field_1687.method_2935().method_12123(cx + dx, cz + dz)) return false;
        return true;
    }

    /** Sends where the player's body should be: a place to wait, a point ahead on the path, or
     * the landing. */
    private void sendFollow(boolean force) {
        if (!follow) return;
        boolean flying = state == State.HOVER || state == State.FLY;
        boolean parked = false;
        double[] p;
        if (flying) {
            p = waitingPlace();
            parked = p != null;
            // no place to wait: a point a little ahead on the path
            if (p == null) {
                double[] point = new double[3];
                // The target is 24 blocks ahead, clamped to the path's end and raised to at least
                // bodyMinY.
                flight.path.at(Math.min(flight.path.length(), flight.s + 24), point);
                if (point[1] < bodyMinY) point[1] = bodyMinY;
                p = point;
            }
        } else if (state == State.LANDED || state == State.OFF) {
            p = landing();
        } else return;
        if (p == null) return;
        // On the path the point moves every call, so it is always sent. Parked or landed, a place
        // within 0.2 blocks of the last one (0.04 squared) is skipped.
        if (!force && lastSent != null && (parked || !flying)) {
            // while parked or landed, the same place is not sent again unless the body has left it
            double dx = p[0] - lastSent[0], dy = p[1] - lastSent[1], dz = p[2] - lastSent[2];
            if (dx * dx + dy * dy + dz * dz < 0.04) {
                // The same spot is sent again when the body is not near it.
                if (parked && !bodyNear(p)) { /* the body is somewhere else: send it again */ }
                else return;
            }
        }
        // Only moves of over 1 block horizontally count as a body move.
        if (lastSent == null || Math.hypot(p[0] - lastSent[0], p[2] - lastSent[2]) > 1)
            perf.bodyMoves++;
        lastSent = p;
        // Locale.ROOT keeps the decimal point a dot, as in "12.50 70.00 -3.25" after the session
        // and '|'.
        IntroClient.send(IntroPackets.IN_FOLLOW,
                scene.session + "|" + String.format(Locale.ROOT, "%.2f %.2f %.2f", p[0], p[1], p[2]));
    }

    /** Whether the flight is being measured: hovering or flying, not waiting, before the summary. */
    private boolean aloft() {
        return !waiting && !perfSaid && (state == State.FLY || state == State.HOVER);
    }

    void perfFrame(double seconds, double work) {
        if (!aloft()) return;
        perf.frame(seconds);
        perf.step(work);
    }

    void perfDraw(double seconds) {
        if (aloft()) perf.draw(seconds);
    }

    void perfTick(double seconds) {
        if (aloft()) perf.tick(seconds);
    }

    void perfWorld(double seconds) {
        if (aloft()) perf.worldTick(seconds);
    }

    void perfChunk(boolean in) {
        if (aloft()) perf.chunk(in);
    }

    void perfEntity() {
        if (aloft()) perf.entity();
    }

    /** The performance lines for the HUD while testing, or null. */
    String[] hud() {
        // The HUD lines show only with perf_hud, while aloft, and while the scene is testing.
        if (!perfHud || !aloft() || !scene.testing()) return null;
        try {
            // refreshed at most every quarter second
            double now = IntroScene.now();
            if (hudLines != null && now - hudAt < 0.25) return hudLines;
            String line = perf.live();
            // An empty live line keeps the previous lines, which are still null before the first.
            if (line.isEmpty()) return hudLines;
            hudAt = now;
            hudLines = new String[]{line, "cuerpo: " + bodyNow() + "  " + worldNow()};
            return hudLines;
        } catch (Throwable t) {
            return null;
        }
    }

    /** What the player's body is doing right now. */
    private String bodyNow() {
        if (!follow) return "no se mueve (\"follow\": false)";
        if (spots != null && !spots.isEmpty())
            return "espera en " + spots.size() + " sitio(s), va por el " + (Math.min(spotAt, spots.size() - 1) + 1)
                    + ", " + perf.bodyChunks + " bordes de chunk";
        return "sigue la ruta, " + perf.bodyChunks + " bordes de chunk";
    }

    /** How much world is loaded round the player's body, and the render distance set and in use. */
    private String worldNow() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return "";
        try {
            int loaded = (int) Math.round(loadedRound(mc.field_1724.method_23317(), mc.field_1724.method_23321()) / 16.0);
            return "mundo cargado " + loaded + " chunks (tu distancia de render "
                    + mc.field_1690.method_42503().method_41753() + ", en uso " + mc.field_1690.method_38521() + ")";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Counts the chunk borders the player's body crosses while flying. */
    private void bodyBorders() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || waiting || (state != State.FLY && state != State.HOVER)) return;
        int cx = (int) Math.floor(mc.field_1724.method_23317()) >> 4;
        int cz = (int) Math.floor(mc.field_1724.method_23321()) >> 4;
        // The first call only records the chunk. After that each call adds the chunk distance in x
        // plus z. A move from (0, 0) to (2, -1) adds 3.
        if (bodyChunkX != Integer.MIN_VALUE)
            perf.bodyChunks += Math.abs(cx - bodyChunkX) + Math.abs(cz - bodyChunkZ);
        bodyChunkX = cx;
        bodyChunkZ = cz;
    }

    /** Logs the performance summary once; with perf_hud also the timeline and a chat line. */
    private void sayPerf() {
        if (perfSaid) return;
        perfSaid = true;
        try {
            perf.world = worldNow();
            IntroScene.LOG.info("[Intro] {}", perf.summary(id));
            if (!perfHud) return;
            StringBuilder story = new StringBuilder();
            for (String l : perf.timeline()) story.append("\n    ").append(l);
            if (story.length() > 0) IntroScene.LOG.info("[Intro] ride '{}', half a second a line (! = a jerk):{}", id, story);
            String line = perf.shortLine();
            if (!line.isEmpty())
                scene.tell("\u00A7e[Tutorial] \u00A7fVuelo: \u00A77" + line + "; " + bodyNow() + "; " + perf.world);
        } catch (Throwable ignored) {}
    }

    /** Whether the player's body is near that place. */
    private static boolean bodyNear(double[] p) {
        class_310 mc = class_310.method_1551();
        // With no player the body counts as near, so nothing is sent again.
        if (mc.field_1724 == null) return true;
        // Near means within 4 blocks horizontally and 6 vertically.
        return Math.hypot(mc.field_1724.method_23317() - p[0], mc.field_1724.method_23321() - p[2]) < 4
                && Math.abs(mc.field_1724.method_23318() - p[1]) < 6;
    }

    /** Where the player's body should wait, or null to follow the path */
    private double[] waitingPlace() {
        if (followMode.equals("path")) {
            perf.body = "along the path (\"follow_mode\": \"path\")";
            return null;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return null;
        try {
            double loaded = loadedRound(mc.field_1724.method_23317(), mc.field_1724.method_23321());
            // loadedRound gives multiples of 16, so any growth of one chunk ring counts. Its time
            // is kept for the 0.9 s settling in waitForChunks.
            if (loaded > loadedBest + 1) { loadedBest = loaded; loadedGrewAt = IntroScene.now(); }
            // plan once, and again while waiting if much more world has loaded
            if (spots == null || (waiting && loaded > loadedPlanned + 15)) plan(loaded);
            if (spots.isEmpty()) return null;
            // if the world is missing round the camera or the mount three times running, follow the path
            if (!waiting && state == State.FLY) {
                // notThere is reset on any good call, so it takes three failing calls in a row.
                // After that the empty list makes the body follow the path for the rest of the
                // flight.
                if (chunkThere(cam[0], cam[2]) && chunkThere(mount.x, mount.z)) notThere = 0;
                else if (++notThere >= 3) {
                    IntroScene.LOG.warn("[Intro] {}: the world is not there round the camera with the body waiting at {} - it follows the path from here on", id, spots.get(spotAt));
                    perf.body = "along the path (the world was missing round the camera from a place to wait)";
                    spots = new ArrayList<>();
                    return null;
                }
            }
            // The body only moves on to later spots, never back. Only plan() resets spotAt to 0.
            while (spotAt + 1 < spots.size() && flight.s >= spots.get(spotAt + 1).from) {
                spotAt++;
                IntroScene.LOG.info("[Intro] {}: your body moves on to {}", id, spots.get(spotAt));
            }
            IntroAnchor.Spot sp = spots.get(spotAt);
            // above the spot's top, raised until the body fits
            double y = Math.max(bodyMinY, sp.top + 8);
            int cx = (int) Math.floor(sp.x) >> 4, cz = (int) Math.floor(sp.z) >> 4;
            if (mc.field_1687.method_2935().method_12123(cx, cz)) {
                for (int i = 0; i < 40 && !IntroScene.GROUND.fits(sp.x, y, sp.z); i++) y += 3;
            }
            return new double[]{sp.x, y, sp.z};
        } catch (Throwable t) {
            IntroScene.LOG.warn("[Intro] {}: no place for the body to wait ({}), it follows the path", id, t.toString());
            perf.body = "along the path (" + t + ")";
            spots = new ArrayList<>();   // no plan: it follows the path from here on
            return null;
        }
    }

    /** Whether the chunk at that point is loaded. */
    private static boolean chunkThere(double x, double z) {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 != null && mc.field_1687.method_2935().method_12123(
                (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** Picks the places to wait at, from how much world is loaded round the player's body. */
    private void plan(double loaded) {
        loadedPlanned = Math.max(loadedPlanned, loaded);
        // The lead is at least 48 blocks. At the default cruise of 20 it is 80.
        double lead = Math.max(48, flight.cruise * 4);
        double[] land = landing();
        IntroAnchor.Plan best = IntroAnchor.best(flight.path, flight.s, loaded, camDist * 1.5 + 10,
                followSee, followSeeLeast, followReach, 30, lead, 80,
                land == null ? null : new double[]{land[0], land[2]}, followSpots);
        List<IntroAnchor.Spot> picked = best.spots;
        // Only a change in the number of spots counts as changed and is logged.
        boolean changed = spots == null || picked.size() != spots.size();
        spots = picked;
        spotAt = 0;
        if (picked.isEmpty())
            perf.body = String.format(Locale.ROOT, "along the path (only %.0f blocks of world round it: no place covers enough of the flight)", loaded);
        else perf.body = String.format(Locale.ROOT, "waited in %d place(s) (%.0f blocks of world round it, %.0f kept beyond the camera)", picked.size(), loaded, best.see);
        if (changed) IntroScene.LOG.info("[Intro] {}: {} blocks of world round your body -> {}", id, Math.round(loaded),
                picked.isEmpty()
                        ? "it follows the path, as before"
                        : "it waits at " + picked + " (" + Math.round(best.see) + " blocks kept in view beyond the camera)");
    }

    /** How far, in blocks, the loaded chunks reach from that point along all four axes (up to 48 chunks). */
    private static double loadedRound(double x, double z) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0;
        class_631 chunks = mc.field_1687.method_2935();
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        // No loaded chunk under the point gives 0.
        if (!chunks.method_12123(cx, cz)) return 0;
        int k = 0;
        // Rings are counted while all four axis neighbours at that step are loaded. Three on every
        // side give 48 blocks. At most 48 rings, 768 blocks.
        while (k < 48 && chunks.method_12123(cx + k + 1, cz) && chunks.method_12123(cx - k - 1, cz)
                && chunks.method_12123(cx, cz + k + 1) && chunks.method_12123(cx, cz - k - 1)) k++;
        return k * 16.0;
    }

    /** Whether the path along the current waiting place, from 30 blocks before it, is loaded,
     * checked every 14 blocks. */
    private boolean stretchLoaded() {
        if (spots == null || spots.isEmpty()) return true;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        // spotAt is clamped to the list.
        IntroAnchor.Spot sp = spots.get(Math.min(spotAt, spots.size() - 1));
        double[] p = new double[3];
        // The walk starts 30 before the spot, clamped to 0 and to its end, and steps 14. The last
        // step is clamped to sp.to, so the end is always checked. From 100 to 150 it checks 70,
        // 84, 98, 112, 126, 140 and 150.
        for (double q = Math.min(sp.to, Math.max(0, sp.from - 30)); ; q = Math.min(sp.to, q + 14)) {
            flight.path.at(q, p);
            if (!mc.field_1687.method_2935().method_12123((int) Math.floor(p[0]) >> 4, (int) Math.floor(p[2]) >> 4))
                return false;
            if (q >= sp.to) return true;
        }
    }

    // ---- the farewell -------------------------------------------------------------------------

    /** Whether blocks lie between the camera and the farewell shot, so it has to cut. */
    boolean farewellCuts() { return farewellCut; }

    /** Where the camera goes for the farewell, or null for none. */
    double[] farewellSpot() {
        if (!third || !IntroJson.bool(b, "farewell", true)) return null;
        try {
            double[] you = hopTo != null ? hopTo : landing();
            if (you == null) return null;
            // The shot is framed between where the rider lands and the mount's body at its pivot
            // height.
            double[] spot = IntroChase.farewell(BLOCKS, you, new double[]{mount.x, mount.y + pivot, mount.z}, flight.yaw, size);
            farewell = spot != null;
            farewellCut = false;
            if (spot != null) {
                double way = Math.sqrt((spot[0] - cam[0]) * (spot[0] - cam[0])
                        + (spot[1] - cam[1]) * (spot[1] - cam[1])
                        + (spot[2] - cam[2]) * (spot[2] - cam[2]));
                // A cut is needed when blocks stop the straight line from the current camera short
                // of the spot.
                farewellCut = BLOCKS.free(cam[0], cam[1], cam[2], spot[0], spot[1], spot[2]) < way - 1e-3;
            }
            return spot;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- the dismount -------------------------------------------------------------------------

    /** Where the rider lands: the scene's @player point, or near the mount on the ground. */
    private double[] landing() {
        double[] p = scene.point("@player");
        if (p != null) return p;
        double r = Math.toRadians(flight.yaw);
        // Without a @player point the rider lands 3 blocks from the flight's position along (cos,
        // sin) of its yaw, at ground height.
        return new double[]{flight.pos[0] - Math.cos(r) * 3, IntroMon.ground(flight.pos[0], flight.pos[1], flight.pos[2]),
                flight.pos[2] - Math.sin(r) * 3};
    }

    /** Draws the rider in third person: in the seat while mounted, then the hop down. */
    void renderRider(class_4587 ps, class_4597 buffers, class_243 cam) {
        if (!third || state == State.DONE || state == State.FLYAWAY) return;
        if (mounted()) {
            rider.render(ps, buffers, cam, seatWorld, flight.yaw, bodyPitch,
                    bodyRoll(), waiting ? 0 : flight.wind, -1, null);
        } else if (state == State.OFF && hopTo != null) {
            // k runs 0 to 1 over the dismount, taken as at least 0.2 s. The rider is drawn until
            // 0.85 of it, or to the end while the farewell shot is on.
            double k = (IntroScene.now() - stateAt) / Math.max(0.2, dismountTime());
            if (k < ((farewell && !backInEyes) ? 1 : 0.85))
                rider.render(ps, buffers, cam, seatWorld, flight.yaw, bodyPitch,
                        bodyRoll(), 0, k, hopTo);
        }
    }

    /** Draws the shine on its own once the mount is no longer among the scene's mons. */
    void renderLight(class_4587 ps, class_4597 buffers, class_243 cam) {
        // The shine is drawn here only once the mount has left the scene's mons.
        if (shine != null && !scene.mons.containsValue(mount)) shine.world(ps, buffers, cam);
    }

    // ---- hooks for the show -------------------------------------------------------------------

    void roll(double turns, double seconds) {
        // A roll is ignored while one is running, outside FLY, or with 0 turns.
        if (trickFrom >= 0 || state != State.FLY || turns == 0) return;
        trickTurns = turns;
        // A roll takes at least 0.4 s.
        trickTime = Math.max(0.4, seconds);
        trickFrom = IntroScene.now();
        if (shine != null) shine.flash(0.55);
        IntroScene.sound("minecraft:item.trident.riptide_2", 0.55f, 1.15f);
    }

    void burst(double strength, boolean flat, double push) {
        double now = IntroScene.now();
        if (push > 0) { kickPower = Math.max(kick(now), push); kickAt = now; }   // the blast pushes the camera

        if (shine == null) return;
        shine.flash(strength);
        double[] c = shine.centre();
        // The rings are at least a quarter of the shine's length wide.
        double len = shine.length, wide = Math.max(shine.width, len * 0.25);
        if (flat) {
            // on the ground: a flat ring
            double gy = IntroMon.ground(mount.x, mount.y, mount.z);
            shine.ring(mount.x, gy + 0.25, mount.z, 0, 1, 0, wide * 0.2, wide * 1.15, 0.9, false);
        } else {
            double[] f = shine.forward();
            shine.ring(c[0], c[1], c[2], f[0], f[1], f[2], wide * 0.15, wide * 0.95 * (0.6 + 0.4 * strength), 0.7, false);
            shine.ring(c[0] - f[0] * len * 0.2, c[1] - f[1] * len * 0.2, c[2] - f[2] * len * 0.2,
                    f[0], f[1], f[2], wide * 0.08, wide * 0.6 * (0.6 + 0.4 * strength), 0.95, true);
        }
    }

    @Override
    boolean update(double now) {
        // The body's place is sent on the first update and then every fifth.
        if (ticks++ % 5 == 0) sendFollow(false);
        bodyBorders();
        try {
            // the entity count, for the performance summary
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 != null) perf.entities = mc.field_1687.method_18120();
        } catch (Throwable ignored) {}
        // nothing moves on while waiting
        if (waiting) return false;

        double t = now - t0;
        events(t);
        particles(t);
        if (show != null) show.tick(now);

        switch (state) {
            case HOVER -> {
                // Hover time counts from the end of the wait, since t0 was reset then.
                if (t >= IntroJson.num(b, "hover", 2.0)) {
                    state = State.FLY;
                    stateAt = now;
                    flight.hover = false;
                    phase("fly");
                    once("takeoff");
                    IntroScene.sound("minecraft:entity.ender_dragon.flap", 0.9f, 0.8f);
                    IntroScene.sound("minecraft:item.trident.riptide_3", 0.6f, 0.9f);
                    dust();
                    burst(1.0, false, 11);
                    IntroScene.fx("shake", 0.5, 0.5, null, null);
                    if (show != null) show.on("takeoff");
                }
            }
            case FLY -> {
                // a boom when the speed first climbs high, ready again once it drops
                if (flight.wind < 0.45) boomReady = true;
                else if (boomReady && flight.wind > 0.82 && t > 1.2) {
                    boomReady = false;
                    burst(0.75, false, 7);
                    IntroScene.sound("minecraft:item.trident.riptide_3", 0.5f, 0.75f);
                }
                // The fade is started once, fade_distance before the end.
                if (end.equals("fade") && !fading && flight.left() <= IntroJson.num(b, "fade_distance", 28)) {
                    fading = true;
                    IntroScene.fx("fade", 1, IntroJson.num(b, "fade_time", 1.3),
                            IntroJson.str(b, "fade_color", "#FFFFFF"), null);
                }
                if (flight.arrived()) {
                    stateAt = now;
                    // The summary comes first. perfSaid then stops aloft(), so nothing after
                    // arrival is measured.
                    sayPerf();
                    // Any end other than "land" finishes the ride on arrival, with no landing,
                    // dismount or flyaway.
                    if (!end.equals("land")) {
                        state = State.DONE;
                        return true;
                    }
                    state = State.LANDED;
                    flight.hover = true;
                    phase("hover");
                    once("land");
                    dust();
                    burst(0.6, true, 0);
                    IntroScene.sound("minecraft:block.amethyst_block.chime", 0.7f, 0.8f);
                    if (show != null) show.on("land");
                    // Forced, so the body goes to the landing even if it was parked nearby.
                    sendFollow(true);   // landed: send the body to the landing
                }
            }
            case LANDED -> {
                if (now - stateAt >= IntroJson.num(b, "land_hover", 1.2)) {
                    if (!IntroJson.bool(b, "dismount", true)) {
                        state = State.DONE;
                        return true;
                    }
                    state = State.OFF;
                    stateAt = now;
                    // The landing point is fixed here. The hop and the farewell read hopTo from
                    // now on.
                    hopTo = landing();
                    scene.dismount(this, dismountTime());
                    mount.cry();
                    once("dismount");
                }
            }
            case OFF -> {
                if (now - stateAt >= IntroJson.num(b, "flyaway_after", 2.2)) {
                    if (!IntroJson.bool(b, "flyaway", true)) {
                        state = State.DONE;
                        return true;
                    }
                    flyAway();
                }
            }
            case FLYAWAY -> {
                // after the farewell shot, back to the player's eyes
                if (farewell && !backInEyes && now - stateAt >= IntroJson.num(b, "farewell_time", 1.5)) {
                    backInEyes = true;
                    scene.backToEyes(this, 1.2);
                }
                // The flyaway ends when more than 4.5 s have passed or the away flight has
                // arrived.
                if (now - stateAt <= 4.5 && away != null && !away.arrived()) break;
                // gone: a twinkle, and the mon is removed
                if (shine != null) {
                    shine.twinkle(mount.x, mount.y + shine.length * 0.1, mount.z, Math.max(3.5, shine.length * 0.3), 1.2);
                    IntroScene.sound("minecraft:block.amethyst_block.chime", 0.9f, 1.5f);
                }
                // The mon leaves the mons before it is discarded, so renderLight draws the shine
                // on its own.
                IntroMon m = scene.mons.remove(id);
                if (m != null) m.discard();
                state = State.DONE;
                return true;
            }
            default -> { return true; }
        }
        return false;
    }

    /** Flies off along a rising path ahead of the mount. */
    private void flyAway() {
        state = State.FLYAWAY;
        stateAt = IntroScene.now();
        double r = Math.toRadians(mount.yaw);
        // Forward from the mount's yaw is (−sin, cos). The points climb ever steeper: 5 up over 8,
        // then 23 over 22, 47 over 40 and 65 over 50.
        double fx = -Math.sin(r), fz = Math.cos(r);
        List<double[]> pts = new ArrayList<>();
        double x = mount.x, y = mount.y, z = mount.z;
        pts.add(new double[]{x, y, z});
        pts.add(new double[]{x + fx * 8, y + 5, z + fz * 8});
        pts.add(new double[]{x + fx * 30, y + 28, z + fz * 30});
        pts.add(new double[]{x + fx * 70, y + 75, z + fz * 70});
        pts.add(new double[]{x + fx * 120, y + 140, z + fz * 120});
        away = new IntroFlight(new IntroPath(pts));
        away.cruise = 24;
        away.vMax = 42;
        away.accel = 16;
        away.climb = 0.1;
        // It leaves slowly, at 3, and speeds up toward cruise.
        away.v = 3;
        phase("flyaway");
        if (show != null) show.on("flyaway");
        burst(0.85, false, 0);
        IntroScene.sound("minecraft:item.trident.riptide_3", 0.5f, 1.0f);
        IntroScene.sound("minecraft:entity.ender_dragon.flap", 1.0f, 0.7f);
        mount.cry();
        dust();
    }

    private void events(double t) {
        for (int i = 0; i < events.size(); i++) {
            if (fired[i]) continue;
            JsonObject e = events.get(i);
            boolean go;
            // an event fires at a path mark, a path point, a distance left, a stage of the ride,
            // or a time since the start
            if (e.has("mark")) {
                String name = IntroJson.str(e, "mark", "");
                int markIndex = pointNames.indexOf(name.startsWith("@") ? name.substring(1) : name);
                if (markIndex < 0) {
                    // An unknown mark is marked as fired, so the warning is logged once.
                    fired[i] = true;   // the path has no such mark
                    IntroScene.LOG.warn("[Intro] ride event: the path has no mark '{}'", name);
                    continue;
                }
                // The 0.01 tolerance lets a mark exactly at the flight's position fire. Marks
                // never fire during the hover.
                go = flight.s >= flight.path.pointAt(markIndex) - 0.01 && state != State.HOVER;
            } else if (e.has("point")) {
                // "point" counts from 1, so point 1 is the path's first point.
                go = flight.s >= flight.path.pointAt(IntroJson.integer(e, "point", 0) - 1) - 0.01
                        && state != State.HOVER;
            } else if (e.has("left")) {
                go = state != State.HOVER && flight.left() <= IntroJson.num(e, "left", 0);
            } else if (e.has("when")) {
                go = reached(IntroJson.str(e, "when", ""), IntroJson.num(e, "after", 0));
            } else go = t >= IntroJson.num(e, "at", 0);
            if (!go) continue;
            // "arms" waits for the player's eyes while the farewell shot is on
            if (e.has("arms") && third && farewell && !backInEyes && (state == State.OFF || state == State.FLYAWAY)) continue;
            // The event is marked before it runs, so one that throws is not retried every tick.
            fired[i] = true;
            try {
                if (IntroJson.bool(e, "cry", false)) {
                    mount.cry();
                    if (shine != null) shine.flash(0.6);
                }
                if (e.has("roll")) roll(IntroJson.num(e, "roll", 1), IntroJson.num(e, "roll_time", 1.15));
                if (e.has("flash") && shine != null) shine.flash(IntroJson.num(e, "flash", 1));
                if (IntroJson.bool(e, "burst", false)) burst(0.8, false, 6);
                if (e.has("say")) scene.sayDuringRide(e);
                if (e.has("fx")) scene.applyFx(e);
                if (e.has("sound"))
                    IntroScene.sound(IntroJson.str(e, "sound", ""), (float) IntroJson.num(e, "volume", 1),
                            (float) IntroJson.num(e, "pitch", 1));
                if (e.has("anim")) mount.anim(IntroJson.str(e, "anim", ""));
                if (e.has("loop")) mount.loop(IntroJson.str(e, "loop", ""));
                if (e.has("emote")) {
                    IntroActor who = e.has("actor") ? scene.actors.get(IntroJson.str(e, "actor", "")) : null;
                    if (who != null) who.emote(IntroJson.str(e, "emote", ""), IntroJson.num(e, "seconds", 0),
                            IntroJson.num(e, "speed", 1), 0.25);
                    // with no actor named, the rider plays it
                    else if (!e.has("actor")) rider.emote(IntroJson.str(e, "emote", ""), IntroJson.num(e, "seconds", 0));
                }
                // the player's arms only in first person or once off the mount
                if (e.has("arms") && (!third || state == State.OFF || state == State.FLYAWAY))
                    IntroEmotes.playArms(IntroJson.str(e, "arms", ""), IntroJson.num(e, "seconds", 0));
            } catch (RuntimeException ex) {
                // one bad event must not stop the rest
                IntroScene.LOG.warn("[Intro] ride event {}: {}", e, ex.toString());
            }
        }
    }

    /** Whether the ride has passed that stage, or been in it for 'after' seconds. */
    private boolean reached(String when, double after) {
        State want = switch (when.toLowerCase(Locale.ROOT)) {
            case "land", "landed" -> State.LANDED;
            case "dismount", "off" -> State.OFF;
            case "flyaway", "leave" -> State.FLYAWAY;
            default -> null;
        };
        if (want == null) return false;
        // This relies on the enum's order (HOVER, FLY, LANDED, OFF, FLYAWAY, DONE). Any later
        // state counts as having passed the stage, so DONE passes them all. Reordering the
        // constants changes what every "when" event waits for.
        if (state.ordinal() > want.ordinal()) return true;
        return state == want && IntroScene.now() - stateAt >= after;
    }

    /** Wind and cloud particles going past while mounted */
    private void particles(double t) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || !mounted()) return;

        double[] f = new double[3];
        flight.path.direction(flight.s, 1.5, f);
        // they go by a point in front of the camera, not the body
        double cx = cam[0], cy = cam[1], cz = cam[2];
        // Speed in blocks per second becomes blocks per tick, at 20 ticks a second, for particle
        // motion.
        double speed = flight.v / 20.0;
        boolean inClouds = t < clouds[0] || (clouds[1] > 0 && state == State.FLY && flight.left() < clouds[1]);

        // In clouds there are 14 particles a call, otherwise up to 3 at full wind.
        int n = inClouds ? 14 : (int) Math.round(flight.wind * 3.2);
        for (int i = 0; i < n; i++) {
            double ahead = inClouds ? 2.0 + RNG.nextDouble() * 9.0 : 9.0 + RNG.nextDouble() * 10.0;
            double spread = inClouds ? 7 : 5;
            double px = cx + f[0] * ahead + (RNG.nextDouble() - 0.5) * spread * 2;
            double py = cy + f[1] * ahead + (RNG.nextDouble() - 0.5) * spread;
            double pz = cz + f[2] * ahead + (RNG.nextDouble() - 0.5) * spread * 2;
            double k = inClouds ? 0.35 : 0.85;
            mc.field_1687.method_8406(class_2398.field_11204, px, py, pz,
                    -f[0] * speed * k, -f[1] * speed * k, -f[2] * speed * k);
        }
    }

    /** A ring of dust on the ground round the mount */
    void dust() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        double gy = IntroMon.ground(mount.x, mount.y, mount.z);
        for (int i = 0; i < 26; i++) {
            double a = RNG.nextDouble() * Math.PI * 2, r = 1.0 + RNG.nextDouble() * 2.5;
            mc.field_1687.method_8406(class_2398.field_11204, mount.x + Math.cos(a) * r, gy + 0.2, mount.z + Math.sin(a) * r,
                    Math.cos(a) * 0.25, 0.02, Math.sin(a) * 0.25);
        }
    }

    /**
     * The test dials on the keys: V switches the camera, B the light, C copies the numbers;
     * the rest tune the chase camera or the seat.
     */
    boolean tune(char key) {
        char k = Character.toLowerCase(key);
        // Switching camera resets the chase and forgets the chase point, so the jump gives no
        // velocity spike.
        if (k == 'v') { third = !third; chase.reset(); chestKnown = false; IntroScene.sound("minecraft:ui.button.click", 0.6f, 1.3f); return true; }
        if (k == 'b' && shine != null) { mount.shine = mount.shine == null ? shine : null; IntroScene.sound("minecraft:ui.button.click", 0.6f, mount.shine == null ? 0.9f : 1.5f); return true; }
        if (k == 'c') {
            // to the clipboard and to the log
            String json = tuneText();
            try { class_310.method_1551().field_1774.method_1455(json); } catch (Throwable ignored) {}
            IntroScene.LOG.info("[Intro] {}: {}", id, json);
            IntroScene.sound("minecraft:ui.button.click", 0.6f, 1.6f);
            return true;
        }
        if (third) {
            switch (k) {
                // The distance never goes below 2.
                case 'w' -> camDist = Math.max(2, camDist - 0.5);
                case 's' -> camDist += 0.5;
                case 'a' -> camSide -= 0.25;
                case 'd' -> camSide += 0.25;
                case 'q' -> camHeight -= 0.25;
                case 'e' -> camHeight += 0.25;
                case 'r' -> camAhead += 1;
                case 'f' -> camAhead -= 1;
                default -> { return false; }
            }
        } else {
            switch (k) {
                case 's' -> seatForward -= 0.1;
                case 'w' -> seatForward += 0.1;
                case 'a' -> seatRight -= 0.1;
                case 'd' -> seatRight += 0.1;
                case 'e' -> seatUp += 0.1;
                case 'q' -> seatUp -= 0.1;
                case 'r' -> seatPitch -= 2;
                case 'f' -> seatPitch += 2;
                default -> { return false; }
            }
        }
        IntroScene.LOG.info("[Intro] {}: {}", id, tuneText());
        return true;
    }

    /** The numbers being tuned, as JSON */
    String tuneText() {
        if (third) return String.format(Locale.ROOT,
                "\"third\": {\"distance\": %.2f, \"height\": %.2f, \"side\": %.2f, \"ahead\": %.1f}",
                camDist, camHeight, camSide, camAhead);
        return seatJson();
    }

    /** Which dial each key turns */
    String tuneHelp() {
        return third
                ? "camera: W/S distance  E/Q height  A/D side  R/F look ahead  V first person  B light on/off  C copy"
                : "seat: W/S forward  A/D side  E/Q up  R/F look  V third person  B light on/off  C copy";
    }

    /** The seat as JSON: "seat" when set by hand, otherwise "seat_offset" and "seat_pitch". */
    String seatJson() {
        if (manualSeat)
            return String.format(Locale.ROOT,
                    "\"seat\": {\"forward\": %.2f, \"up\": %.2f, \"right\": %.2f, \"pitch\": %.0f}",
                    seatForward, seatUp, seatRight, seatPitch);
        return String.format(Locale.ROOT,
                "\"seat_offset\": {\"forward\": %.2f, \"up\": %.2f, \"right\": %.2f}, \"seat_pitch\": %.0f",
                seatForward, seatUp, seatRight, seatPitch);
    }

    /** The marks starting with the pattern's prefix (its trailing '*' dropped), sorted by the number after it. */
    static List<String> prefixed(Iterable<String> markNames, String pattern) {
        String prefix = pattern.startsWith("@") ? pattern.substring(1) : pattern;
        // The pattern has to end in '*', as isPattern checks; otherwise its last character is
        // dropped.
        prefix = prefix.substring(0, prefix.length() - 1);   // drop the '*'
        TreeMap<Double, String> sorted = new TreeMap<>();    // by number: 2 before 10
        for (String name : markNames) {
            if (!name.startsWith(prefix)) continue;
            // The number after the prefix sorts the marks: "ring2" comes before "ring10". A name
            // with no number, even the bare prefix, is skipped. Two names with the same number
            // keep only the later one.
            try { sorted.put(Double.parseDouble(name.substring(prefix.length())), name); }
            catch (NumberFormatException ignored) { /* not numbered */ }
        }
        return new ArrayList<>(sorted.values());
    }

    /** Whether it is a pattern for several marks, ending in '*'. */
    static boolean isPattern(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsString().endsWith("*");
    }
}

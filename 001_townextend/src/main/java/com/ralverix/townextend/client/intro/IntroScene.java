/*
 * Plays a scene described by server-sent JSON on the client: a scripted sequence of beats that
 * moves actors and pokemon, shows dialogue, slides and a starter choice, and drives the camera.
 * The static hooks (startFromServer, tickAll, frame, renderAll and the input methods) all forward
 * to the single ACTIVE instance. That instance waits in WAIT until the right world, the player and
 * a free screen are present, then begin() builds the cast and switches to PLAY. In PLAY, each
 * client tick runBeats() pulls beats into one foreground step plus a list of parallel steps, while
 * each render frame runs perFrame() and cameraFrame() to move things smoothly and produce the
 * camera pose. Every position goes through point(), mark() and standing(), which read literal
 * coordinates, live actors or pokemon, or named marks that may be relative to other marks.
 * finish(), abort() and fail() tear everything down through cleanup() and tell the server how the
 * scene ended.
 */
package com.ralverix.townextend.client.intro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralverix.townextend.packets.intro.IntroPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3414;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_434;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5498;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cinematic intro, played on the client from a JSON scene sent by the server: beats,
 * actors, pokemon, dialogue, starter selection, slides and a scripted camera. Default
 * positions resolve from {@code @marks} (named spots, possibly defined relative to other
 * marks), so a scene can be restaged by changing its marks rather than its beats.
 */
@Environment(EnvType.CLIENT)
public final class IntroScene {

    static final Logger LOG = LoggerFactory.getLogger("TownExtend/Intro");

    /** The running scene, or {@code null} when nothing is playing. */
    public static IntroScene ACTIVE;

    /** After a scene ends, the fade overlay is kept until this instant. */
    private static double releaseAt = -1;

    /**
     * Shared by voice-blip pitch jitter, particle spread and the melee victim draw; it is not
     * seeded, so these details differ between runs.
     */
    private static final Random RNG = new Random();

    /**
     * Server-assigned id, echoed in every packet sent back (ready, answer, starter, done, fail)
     * and compared against incoming stop and starter messages so that messages meant for another
     * session are ignored.
     */
    final int session;
    /**
     * The full scene JSON, kept after construction because begin(), showStarters() and the starter
     * step read actors, starters and pokemon from it later.
     */
    final JsonObject def;
    /**
     * Compared as a string with the current world's key in tickWait; the scene does not begin
     * while they differ.
     */
    final String dimension;
    /**
     * An empty value makes fill() substitute the local player's own name for %player%.
     */
    final String playerName;
    /**
     * ARGB colour used for dialogues whose speaker is not an actor and for the starter selection
     * arrow; slides may override it with their own accent.
     */
    final int accent;
    /**
     * Lower-cased with Locale.ROOT so that "ALL" or "None" still match the switch in hidesEntity;
     * any value other than none, players or all behaves like "living".
     */
    private final String hideMode;

    /**
     * WAIT lasts until begin(), PLAY while beats run, CLOSING after finish or abort; camera, input
     * and rendering act only in PLAY.
     */
    @Environment(EnvType.CLIENT)
    enum Phase { WAIT, PLAY, CLOSING }
    Phase phase = Phase.WAIT;

    /**
     * Start of the waiting period; tickWait measures its 0.6 s minimum, 6 s proximity wait, 10 s
     * screen grace and 30 s failure limits from here.
     */
    private final double createdAt = now();
    /**
     * The world captured at begin(); tickPlay ends the scene as soon as the client's current world
     * is a different object, for example after a dimension change.
     */
    private class_638 level;
    /**
     * Makes finish, abort and fail idempotent, so a crash during teardown or a late server stop
     * cannot send a second outcome.
     */
    private boolean finished;

    // ---------- marks ----------
    /** Raw {@code @marks} entries: [x,y,z,yaw,pitch] literals or relative definitions. */
    private final Map<String, JsonElement> markDefs = new HashMap<>();
    /**
     * The player's transform at begin(); mark("player") returns it when the scene defines no
     * "player" mark, so relative marks stay fixed even while the player turns or moves. Before
     * begin() it is null, and marks based on it resolve to null.
     */
    private double[] playerMarkFallback;

    // ---------- cast and actors ----------
    final Map<String, IntroActor> actors = new LinkedHashMap<>();
    /**
     * Scene pokemon by id, in insertion order for ticking and drawing; the ids starter_1 to
     * starter_3 are owned by showStarters, which replaces them.
     */
    final Map<String, IntroMon> mons = new LinkedHashMap<>();
    /**
     * Beats in document order; cursor indexes into this list and goto jumps move it.
     */
    private final List<JsonObject> beats = new ArrayList<>();
    /**
     * Label name to the index of the label beat itself; a label beat is skipped when reached
     * because startBeat has no case for it. When two labels share a name, the later one wins.
     */
    private final Map<String, Integer> labels = new HashMap<>();
    /**
     * Index of the next beat to start; it can equal beats.size(), which means no beats are left.
     */
    private int cursor;
    /**
     * The foreground step; while it is non-null and unfinished, no further beat is started.
     */
    private Step current;
    /**
     * Async steps updated on every tick next to the foreground one; steps flagged background do
     * not hold back "await" or the end of the scene.
     */
    private final List<Step> parallel = new ArrayList<>();

    // Interpreter state.
    final Map<String, String> answers = new HashMap<>();
    /**
     * The dialogue box shown now; steps replace it and clear it only while it is still theirs, so
     * a newer dialogue is never wiped by an older step.
     */
    Dialog dialog;
    /**
     * Set by the SlidesStep constructor and cleared when the slides end; input and the per-frame
     * and render passes check it.
     */
    SlidesStep slides;
    /**
     * Set while a starter step runs; input routing and the selection arrow depend on its state.
     */
    StarterStep starter;
    /**
     * The current ride, created by a "ride" beat, which also uses it as its step; the performance
     * meters and windLevel read it, and cleanup nulls it.
     */
    IntroRide ride;
    /**
     * Read from the scene's "preview" flag; along with permission level 2 it enables the tester
     * chat messages.
     */
    final boolean preview;

    /**
     * Starter categories from starters.categories; when empty, starter beats are skipped and
     * showStarters does nothing.
     */
    final List<JsonObject> categories = new ArrayList<>();
    /**
     * The picked starter; it is removed from mons, which is why tickPlay, perFrame and render
     * tick, move and draw it separately while it is not in mons.
     */
    IntroMon chosen;
    /**
     * Display name substituted for %starter%; while empty, fill() writes "it".
     */
    String chosenName = "";
    /**
     * The server's ok flag from the starter result; an "if" beat with has "given" tests it.
     */
    boolean starterGiven;

    // Camera.
    private Cam cam = new Cam();
    /**
     * Stays null until the first camera frame and is reset in begin(); setCamera blends only when
     * it is non-null.
     */
    private double[] last;          // x y z yaw pitch fov flag of the last live pose, the blend source
    /**
     * Copy of last taken at a camera change; null means no blend is running and the live pose is
     * used unchanged.
     */
    private double[] blendFrom;
    /**
     * With blendDur, gives the blend progress k = (now - blendStart) / blendDur; for a 0.5 s
     * blend, 0.25 s in, k is 0.5.
     */
    private double blendStart;
    private double blendDur;
    /**
     * While NaN, the eyes mode snaps straight to the wanted direction instead of easing toward it.
     */
    private double eyeYaw = Double.NaN; // lined up with the wanted direction on first use
    private double eyePitch;
    /**
     * The wake step sets it to 1.3 and later eases it down to 0.12; cameraFrame scales the sway by
     * it.
     */
    private final Anim daze = new Anim();           // strength of the wake-up sway
    private double lastFrame;   // time of the last per-frame pass
    /**
     * renderAll clears it after each frame, so the per-frame pass runs once per frame whichever
     * hook comes first.
     */
    private boolean steppedByCamera; // the camera hook already ran the per-frame pass this frame
    private static long tickBegan, worldBegan; // nanoTime markers for the performance meters

    /**
     * Roll of the last camera frame, kept as the starting roll for the next blend.
     */
    private double lastRoll;
    private double blendFromRoll;
    private boolean lastDetached;
    private boolean blendFromLow; // the blend started from a lowered or pulled-back eyes camera
    private class_5498 viewBefore; // camera perspective to restore when the scene ends
    private double lastCam;     // time of the last camera frame

    /**
     * Only parses JSON and touches no world state, so a scene can be built before its world has
     * loaded; actors, pokemon and starters are created later in begin().
     */
    private IntroScene(int session, JsonObject def) {
        this.session = session;
        this.def = def;
        this.dimension = IntroJson.str(def, "dimension", "minecraft:overworld");
        this.playerName = IntroJson.str(def, "player", "");
        this.accent = IntroJson.color(IntroJson.str(def, "accent", "#8FF0B4"), 0xFF8FF0B4);
        this.hideMode = IntroJson.str(def, "hide_entities", "living").toLowerCase(java.util.Locale.ROOT);
        this.preview = IntroJson.bool(def, "preview", false);

        // Marks are copied unresolved; mark() resolves them on each lookup, so relative marks
        // follow whatever their base resolves to at that moment.
        JsonObject marks = IntroJson.obj(def, "marks");
        if (marks != null) for (Map.Entry<String, JsonElement> e : marks.entrySet()) {
            markDefs.put(e.getKey(), e.getValue());
        }
        // A label's index is recorded before the beat is added, so it equals the label's own
        // position; a label as the third beat maps to 2.
        for (JsonObject b : IntroJson.objects(def, "beats")) {
            if ("label".equals(IntroJson.str(b, "type", ""))) labels.put(IntroJson.str(b, "name", ""), beats.size());
            beats.add(b);
        }
        JsonObject st = IntroJson.obj(def, "starters");
        categories.addAll(IntroJson.objects(st, "categories"));

        // Pre-filled answers let "if" beats branch on a value before any question was asked; a
        // later pick overwrites the same key.
        JsonObject ans = IntroJson.obj(def, "answers");
        if (ans != null) for (Map.Entry<String, JsonElement> e : ans.entrySet()) {
            answers.put(e.getKey(), IntroJson.str(ans, e.getKey(), ""));
        }
    }

    // ---------- lifecycle ----------

    static void startFromServer(int session, JsonObject scene) {
        // A running scene is dropped without restoring effects, because the new scene puts up its
        // own cover immediately.
        if (ACTIVE != null) ACTIVE.abort(false);
        // Clears a pending release from an earlier scene, so tickAll does not fade out the cover
        // that the new scene relies on.
        releaseAt = -1;
        IntroEmotes.keepOnly(session);
        IntroScene s = new IntroScene(session, scene);
        // The instance becomes active at once in WAIT, which is the phase in which coverColor
        // shows the cover.
        ACTIVE = s;
        // Cover the screen until the scene begins.
        fx("fade", 1.0, 0.0, IntroJson.str(scene, "fade_color", "#000000"), null);
        // No HUD while the scene runs.
        fx("hud", null, null, null, false);
    }

    /**
     * Session 0 stops whatever is running; otherwise only a matching session stops. abort(true)
     * restores the screen effects but does not send the done packet.
     */
    static void stopFromServer(int session) {
        IntroScene s = ACTIVE;
        if (s != null && (session == 0 || s.session == session)) s.abort(true);
    }

    /**
     * A result for another session, or one that arrives when no starter step is running, is
     * dropped; result() further ignores it unless the step is waiting.
     */
    static void starterFromServer(JsonObject o) {
        IntroScene s = ACTIVE;
        if (s == null || IntroJson.integer(o, "session", 0) != s.session) return;
        if (s.starter != null) s.starter.result(IntroJson.bool(o, "ok", false), IntroJson.str(o, "message", ""));
    }

    /**
     * Hard reset: no packets and no effect restore, only cleanup and clearing the shared state,
     * including any pending cover release.
     */
    static void reset() {
        IntroScene s = ACTIVE;
        if (s != null) s.cleanup();
        ACTIVE = null;
        releaseAt = -1;
        IntroEmotes.clear();
    }

    public static boolean active() { return ACTIVE != null; }

    /** ARGB fade overlay colour, 0 when none. */
    public static int coverColor() {
        // The cover shows while the scene waits to begin, or after it ends until releaseAt passes.
        // With no scene and releaseAt set to now + 1.3, it returns the fade colour. In PLAY it
        // returns 0, and any error also returns 0, so no cover is drawn.
        try {
            IntroScene s = ACTIVE;
            if ((s == null || s.phase != Phase.WAIT) && !(releaseAt > now())) return 0;
            return IntroFx.fadeArgb();
        } catch (Throwable t) { return 0; }
    }

    /** True while the scene drives the camera. */
    public static boolean camActive() {
        IntroScene s = ACTIVE;
        return s != null && s.phase == Phase.PLAY;
    }

    /**
     * Camera pose for this frame, {@code {x, y, z, yaw, pitch, detached, roll}}, or null for
     * the normal camera. Runs the per-frame pass first.
     */
    public static double[] frame(float partial) {
        // Runs the per-frame pass here and sets the flag so renderAll does not run it again this
        // frame; an error ends the scene through crash and returns null, which leaves the normal
        // camera.
        IntroScene s = ACTIVE;
        if (s == null || s.phase != Phase.PLAY) return null;
        try {
            s.perFrame();
            s.steppedByCamera = true;
            return s.cameraFrame(partial);
        } catch (Throwable t) {
            LOG.error("[Intro] camera", t);
            s.crash(t);
            return null;
        }
    }

    /** FOV scale relative to the user's setting; {@code 1.0} when the shot sets no FOV. */
    public static double fovScale() {
        // A last FOV of 1 or less means the shot sets none, so the scale is 1.
        IntroScene s = ACTIVE;
        if (s == null || s.phase != Phase.PLAY || s.last == null) return 1.0;
        if (s.last[5] <= 1.0) return 1.0;
        try {
            // The user's FOV is clamped to at least 30; a shot FOV of 58 with a user FOV of 70
            // gives about 0.83, and with a user FOV of 20 it gives 58 / 30, about 1.93.
            double user = class_310.method_1551().field_1690.method_41808().method_41753();
            return s.last[5] / Math.max(30.0, user);
        } catch (Throwable t) { return 1.0; }
    }

    /** Whether this entity is hidden during the scene, by the scene's {@code hide_entities} mode. */
    public static boolean hidesEntity(class_1297 e) {
        // With no scene every entity shows; while a scene is active, including WAIT, the mode
        // applies.
        IntroScene s = ACTIVE;
        if (s == null || e == null) return false;
        class_310 mc = class_310.method_1551();
        // The local player follows its own rules.
        if (e == mc.field_1724) return s.hidesSelf();
        // Default is "living": only living entities are hidden.
        return switch (s.hideMode) {
            case "none" -> false;
            case "players" -> e instanceof class_1657;
            case "all" -> true;
            default -> e instanceof class_1309;
        };
    }

    /**
     * Whether the local player's entity should be hidden: while a ride hides them, on a
     * {@code focus} or {@code hide_self} shot, on a lowered or pulled-back eyes camera, or
     * while a visible "self" actor stands in for them.
     */
    boolean hidesSelf() {
        // Checked in order and the first match wins; any true result hides the local player's body
        // from rendering.
        if (ride != null && ride.hidesYou()) return true;
        if ("focus".equals(cam.mode) || cam.hideSelf) return true;
        // A pending blend that began from a lowered or pulled-back eyes camera keeps the body
        // hidden until the blend finishes, even though the new shot is a plain eyes camera.
        if ("eyes".equals(cam.mode) && (cam.drop > 0.01 || cam.back > 0.01
                || (blendFrom != null && blendFromLow))) return true;
        // A visible "self" actor takes the player's place, so the real body must not show as well.
        for (IntroActor a : actors.values()) if (a.self && a.visible) return true;
        return false;
    }

    /** Whether the first-person hand is hidden this frame: it shows only from the player's
     *  own eyes while the arms emote is on. */
    public static boolean hidesHand() {
        IntroScene s = ACTIVE;
        if (s == null || s.phase != Phase.PLAY) return false;
        try {
            // Own eyes means the eyes mode, or a ride mounted in first person (not third).
            boolean ownEyes = "eyes".equals(s.cam.mode)
                    || ("ride".equals(s.cam.mode) && s.ride != null && !s.ride.third);
            // An error hides the hand, the same as being away from the eyes.
            return !ownEyes || !IntroEmotes.armsOn();
        } catch (Throwable t) { return true; }
    }

    /** True while the last camera pose was away from the player's eyes. */
    boolean camDetached() { return lastDetached; }

    /** Wind level of the ride, or -1 when the scene is not riding. */
    public static double windLevel() {
        IntroScene s = ACTIVE;
        // Reports -1 outside PLAY or without a ride, so a caller can tell no wind from calm.
        return (s != null && s.phase == Phase.PLAY && s.ride != null) ? s.ride.wind() : -1;
    }

    // ---------- performance meters ----------

    static void tickBegins(class_310 mc) { tickBegan = ACTIVE != null ? System.nanoTime() : 0L; }

    static void worldTickBegins() { worldBegan = ACTIVE != null ? System.nanoTime() : 0L; }

    /**
     * A world tick is reported only when worldTickBegins stamped it during a scene; the stamp is
     * then zeroed so a later end without a begin reports nothing.
     */
    static void worldTickEnds() {
        IntroScene s = ACTIVE;
        if (s != null && s.ride != null && worldBegan != 0) s.ride.perfWorld((System.nanoTime() - worldBegan) / 1e9);
        worldBegan = 0;
    }

    static void chunkEvent(boolean in) {
        IntroScene s = ACTIVE;
        if (s != null && s.ride != null) s.ride.perfChunk(in);
    }

    static void entityEvent() {
        IntroScene s = ACTIVE;
        if (s != null && s.ride != null) s.ride.perfEntity();
    }

    /** True for a preview scene or a player with permission level 2. */
    boolean testing() {
        // Any failure, such as no player yet, reads as not testing.
        try {
            class_746 p = class_310.method_1551().field_1724;
            return p != null && (preview || p.method_5687(2));
        } catch (Throwable t) { return false; }
    }

    /** Per-client-tick driver. */
    static void tickAll(class_310 mc) {
        // The release countdown starts only after the scene is gone, and only once a world exists
        // and the screen checked here is not open; until then the deadline keeps getting pushed to
        // at least 1.2 s ahead.
        if (releaseAt > 0 && ACTIVE == null) {
            if (mc.field_1687 != null && !(mc.field_1755 instanceof class_434)) {
                if (now() >= releaseAt) {
                    // Cleared before restoring, so the fade-out starts once.
                    releaseAt = -1;
                    restoreFx(0.9);
                }
            } else {
                // Still loading: keep the cover a little longer.
                releaseAt = Math.max(releaseAt, now() + 1.2);
            }
        }
        IntroScene s = ACTIVE;
        if (s == null) return;
        try {
            // Tick duration is measured from the tickBegins stamp; zeroing it afterwards keeps a
            // stale stamp from being counted twice.
            if (s.ride != null && tickBegan != 0)
                s.ride.perfTick((System.nanoTime() - tickBegan) / 1e9);
            tickBegan = 0;
            // Both phase handlers run under one catch; an exception ends the scene through crash,
            // which fails it in WAIT and finishes it in PLAY.
            if (s.phase == Phase.WAIT) s.tickWait(mc);
            else if (s.phase == Phase.PLAY) s.tickPlay(mc);
        } catch (Throwable t) {
            LOG.error("[Intro] tick", t);
            s.crash(t);
        }
    }

    /**
     * Runs each tick in WAIT and calls begin() once every gate passes.
     */
    private void tickWait(class_310 mc) {
        double waited = now() - createdAt;
        // The dimension is compared against the world's key text exactly, for example
        // "minecraft:overworld".
        boolean dimOk = mc.field_1687 != null
                && mc.field_1687.method_27983().method_29177().toString().equals(dimension);
        if (!dimOk || mc.field_1724 == null) {
            // After 30 s without the right world and player, the scene fails and reports
            // "dimension".
            if (waited > 30) fail("dimension");
            return;
        }
        if (mc.field_1755 instanceof class_434) {
            // The same 30 s limit applies while the screen type checked here stays open; the
            // reason sent is "loading".
            if (waited > 30) fail("loading");
            return;
        }
        // Another screen is open: give it up to 10 seconds.
        if (mc.field_1755 != null && !(mc.field_1755 instanceof IntroScreen) && waited < 10) return;
        // For a while, wait until the player is near the scene's literal player mark.
        double[] pm = rawMark("player");
        // Only a literal coordinate "player" mark is used; the player must come within 6 blocks
        // horizontally (36 is 6 squared) during the first 6 s, and after that the scene starts
        // regardless.
        if (pm != null && waited < 6) {
            double dx = mc.field_1724.method_23317() - pm[0], dz = mc.field_1724.method_23321() - pm[2];
            if (dx * dx + dz * dz > 36) return;
        }
        // A short floor of 0.6 s gives the world a moment to settle before the cast is built.
        if (waited < 0.6) return;
        begin(mc);
    }

    private void begin(class_310 mc) {
        // Recorded so that tickPlay can tell when the world object changes.
        level = mc.field_1687;
        class_746 p = mc.field_1724;

        // The player's transform at scene start: the "player" mark falls back to it.
        playerMarkFallback = new double[]{p.method_23317(), p.method_23318(), p.method_23321(),
                p.method_36454(), p.method_36455()};

        // Cast.
        JsonObject actorDefs = IntroJson.obj(def, "actors");
        // Each actor starts at its "at" reference, by default "@<id>_start" and then "@<id>"; the
        // professor therefore lands on the default mark 7.5 blocks ahead of the player. An actor
        // with no resolvable spot is created invisible.
        if (actorDefs != null) for (Map.Entry<String, JsonElement> e : actorDefs.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            IntroActor a = new IntroActor(e.getKey(), e.getValue().getAsJsonObject());
            double[] at = standing(IntroJson.str(e.getValue().getAsJsonObject(), "at", "@" + e.getKey() + "_start"));
            if (at == null) at = standing("@" + e.getKey());
            if (at != null) a.place(at); else a.visible = false;
            actors.put(e.getKey(), a);
        }

        JsonObject st = IntroJson.obj(def, "starters");
        // Starters are placed at the start unless starters.show is false, so they stand on their
        // pedestals before any starter beat; this call uses no pop effect.
        if (IntroJson.bool(st, "show", true) && !categories.isEmpty()) {
            showStarters(defaultCategory(), false);
        }
        // Scene pokemon are spawned after the starters; one sharing a starter id replaces it.
        for (JsonObject m : IntroJson.objects(def, "pokemon")) spawn(m);

        // Force first person for the scene; remember the previous perspective to restore it.
        try {
            this.viewBefore = mc.field_1690.method_31044();
            // When the current perspective fails this check, it is switched and remembered for
            // cleanup; otherwise viewBefore is set to null and cleanup leaves the perspective
            // alone.
            if (!this.viewBefore.method_31034()) mc.field_1690.method_31043(class_5498.field_26664);
            else this.viewBefore = null;
        } catch (Throwable t) {
            this.viewBefore = null;
        }

        // Tell testers which emotes the scene uses but nobody has.
        try {
            // The report runs for every scene, but the chat line goes only to preview or
            // permission-level-2 players, and only when some emote is missing.
            List<String> missing = IntroEmotes.report(IntroJson.str(def, "name", "?"), def);
            if (!missing.isEmpty() && (preview || p.method_5687(2))) {
                p.method_7353(class_2561.method_43470("§e[Tutorial] §fEmotes que nadie tiene: §c"
                        + String.join(", ", missing)
                        + " §7(¿su .bbmodel está en config/townextend/emotes? /emote reload)"), false);
            }
        } catch (Throwable ignored) {}

        // A fresh camera starts at the eyes, looking at the professor when there is one.
        cam = new Cam(); cam.mode = "eyes"; cam.look = actors.containsKey("professor") ? "actor:professor" : null;
        last = null; eyeYaw = Double.NaN; // never blend out of another scene's last shot
        // The phase switches only after the cast exists, so the camera and render hooks never see
        // a half-built scene.
        phase = Phase.PLAY;
        // Zero makes perFrame treat its next call as a first frame with a fixed 16 ms step.
        lastFrame = 0; // fresh clock for the per-frame pass

        // The intro screen captures input; tickPlay reopens it whenever no screen is open.
        mc.method_1507(new IntroScreen());
        // Tells the server the scene has actually started.
        IntroClient.send(IntroPackets.IN_READY, Integer.toString(session));
    }

    private void tickPlay(class_310 mc) {
        // Losing the player or the world, or a world change, finishes the scene and notifies the
        // server.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1687 != level) {
            // The world went away or changed.
            finish(true);
            return;
        }
        if (mc.field_1755 == null) mc.method_1507(new IntroScreen());
        IntroEmotes.armsOn();

        // Tick-rate updates run before runBeats, so beats act on entities that have already ticked
        // this tick.
        for (IntroMon m : mons.values()) m.tick();
        // The chosen starter is ticked here only while it is outside mons, so it is never ticked
        // twice.
        if (chosen != null && !mons.containsValue(chosen)) chosen.tick();
        if (slides != null) slides.tickDemos();
        if (dialog != null) dialog.tick();
        runBeats();
    }

    // ---------- beats ----------

    @Environment(EnvType.CLIENT)
    abstract static class Step {
        /**
         * A step's update returns true when it is done; it is first called right after it starts
         * and then once per tick. async puts it in the parallel list; background stops it from
         * blocking "await" and the end of the scene.
         */
        boolean async, background;
        abstract boolean update(double now);
    }

    private void runBeats() {
        double now = now();
        // Parallel steps update first and drop out as they finish, so a step that finishes here no
        // longer blocks "await" beats started below.
        parallel.removeIf(s -> s.update(now));

        if (current != null && current.update(now)) current = null;
        // The guard caps beats started in one tick at 300, which stops a goto loop of instant
        // beats from freezing the client; the rest continue on the next tick.
        int guard = 0;
        while (current == null && phase == Phase.PLAY && cursor < beats.size() && guard++ < 300) {
            JsonObject b = beats.get(cursor++);
            Step s;
            try {
                // A beat that throws is logged and skipped, and the scene goes on with the next
                // one.
                s = startBeat(b);
            } catch (RuntimeException ex) {
                LOG.warn("[Intro] bad beat {}: {}", b, ex.toString());
                continue;
            }
            // Instant beats such as place, look or goto return null and the loop moves straight
            // on.
            if (s == null) continue;
            // A step that is already done on its first update (for example a wait of 0 s) never
            // becomes current.
            if (s.update(now)) continue;
            if (s.async) parallel.add(s);
            else current = s;
        }
        // Out of beats and no foreground step left: end the scene.
        if (current == null && cursor >= beats.size() && phase == Phase.PLAY
                && parallel.stream().noneMatch(s -> !s.background)) {
            // The closing fade is 0.8 s; background steps such as the wake-up do not delay it, but
            // foreground async steps do.
            current = new EndStep(0.8);
        }
    }

    /** Per-render-frame pass for visible movement; skipped when it already ran within 2 ms. */
    private void perFrame() {
        // Uses a real-time dt, unlike the fixed client tick, so walking and the ride move smoothly
        // at any frame rate.
        double n = now();
        // Skips when it ran less than 2 ms ago; both the camera hook and the render hook may call
        // it in the same frame.
        if (lastFrame != 0 && n - lastFrame < 0.002) return;
        double real = lastFrame == 0 ? 0.016 : n - lastFrame;
        // dt is capped at 0.1 s, so after a 0.5 s hitch things advance 0.1 s instead of jumping.
        double dt = Math.min(0.1, real);
        lastFrame = n;
        long began = System.nanoTime();
        if (ride != null) ride.frame(dt);
        Dialog open = dialog != null && !dialog.closed ? dialog : null;
        for (IntroActor a : actors.values()) {
            // An actor counts as talking only while the open dialogue is its own and still typing,
            // which ties mouth movement to the typewriter.
            a.talking = open != null && open.speaker == a && open.typing(n);
            a.frame(dt, this);
        }
        for (IntroMon m : mons.values()) m.frame(dt, this);
        if (chosen != null && !mons.containsValue(chosen)) chosen.frame(dt, this);
        if (slides != null) slides.frame(dt);
        // The meter gets both the real frame gap and the time this pass took.
        if (ride != null) ride.perfFrame(real, (System.nanoTime() - began) / 1e9);
    }

    /** Sends a chat line to the local player when it is a preview or they have permission level 2. */
    void tell(String text) {
        // Testers only: preview scenes or players with permission level 2; errors are swallowed.
        try {
            class_746 p = class_310.method_1551().field_1724;
            if (p != null && (preview || p.method_5687(2))) p.method_7353(class_2561.method_43470(text), false);
        } catch (Throwable ignored) {}
    }

    private Step startBeat(JsonObject b) {
        // The type is lower-cased, so "Say" and "say" are the same; an unknown type is ignored by
        // returning null.
        String type = IntroJson.str(b, "type", "").toLowerCase(Locale.ROOT);
        Step step;
        switch (type) {
            case "setup" -> {
                // With a "color" the screen is first covered fully in that colour, then always
                // faded to clear over fade_in, 0.8 s by default.
                double in = IntroJson.num(b, "fade_in", 0.8);
                if (b.has("color")) fx("fade", 1.0, 0.0, IntroJson.str(b, "color", "#000000"), null);
                fx("fade", 0.0, in, null, null);
                fx("hud", null, null, null, false);
                step = null;
            }
            case "wake" -> step = new WakeStep(IntroJson.num(b, "seconds", 7.5));
            case "wait" -> step = new WaitStep(IntroJson.num(b, "seconds", 1.0));
            case "camera" -> {
                Cam c = camFrom(b);
                double time = IntroJson.num(b, "time", 1.0);
                // A cut switches without blending; with wait set, the step still waits the full
                // time even on a cut.
                setCamera(c, IntroJson.bool(b, "cut", false) ? 0.0 : time);
                step = IntroJson.bool(b, "wait", false) ? new WaitStep(time) : null;
            }
            case "say" -> step = new SayStep(b);
            case "ask" -> step = new AskStep(b);
            case "walk" -> step = walk(b);
            case "look" -> {
                // A missing target gives null, which clears any current look.
                String target = IntroJson.str(b, "target", null);
                IntroActor a = actors.get(IntroJson.str(b, "actor", ""));
                if (a != null) a.look = target;
                IntroMon m = mon(IntroJson.str(b, "pokemon", ""));
                if (m != null) m.look = target;
                step = null;
            }
            case "gesture" -> {
                // Defaults to the professor; with wait set, the step lasts the gesture's seconds.
                IntroActor a = actors.get(IntroJson.str(b, "actor", "professor"));
                double secs = IntroJson.num(b, "seconds", 1.6);
                if (a != null) a.gesture(IntroJson.str(b, "gesture", "wave"), secs);
                step = IntroJson.bool(b, "wait", false) ? new WaitStep(secs) : null;
            }
            case "place" -> {
                double[] at = point(IntroJson.str(b, "at", null));
                IntroActor a = actors.get(IntroJson.str(b, "actor", ""));
                if (a != null) {
                    // Actors prefer a standing spot, which may move off a blocked mark; pokemon
                    // use the plain point.
                    double[] stand = standing(IntroJson.str(b, "at", null));
                    if (stand != null) at = stand;
                }
                if (a != null && at != null) {
                    // An actor snaps only when the beat asks; a pokemon is always placed with snap
                    // enabled.
                    a.place(at, IntroJson.bool(b, "snap", false));
                    a.visible = true;
                    if (b.has("look")) a.look = IntroJson.str(b, "look", null);
                }
                IntroMon m = mon(IntroJson.str(b, "pokemon", ""));
                if (m != null && at != null) m.place(at, true);
                step = null;
            }
            case "show", "hide" -> {
                IntroActor a = actors.get(IntroJson.str(b, "actor", ""));
                // One beat may name both an actor and a pokemon, and both are switched.
                if (a != null) a.visible = type.equals("show");
                IntroMon m = mon(IntroJson.str(b, "pokemon", ""));
                if (m != null) m.visible = type.equals("show");
                step = null;
            }
            case "spawn" -> {
                spawn(b);
                step = null;
            }
            case "despawn" -> {
                // Only scene pokemon are removed by id; the chosen starter and slide demo pokemon
                // are not in mons.
                IntroMon m = mons.remove(IntroJson.str(b, "id", ""));
                if (m != null) {
                    puff(m.x, m.y + 0.4, m.z);
                    m.discard();
                }
                step = null;
            }
            case "cry" -> {
                // Defaults to the chosen starter, so a bare cry beat after the choice works
                // without an id.
                IntroMon m = mon(IntroJson.str(b, "id", "chosen"));
                if (m != null) m.cry();
                step = null;
            }
            case "anim" -> {
                IntroMon m = mon(IntroJson.str(b, "id", "chosen"));
                if (m != null) {
                    if (b.has("anim")) m.anim(IntroJson.str(b, "anim", ""));
                    if (b.has("loop")) m.loop(IntroJson.str(b, "loop", ""));
                    // A flash needs the pokemon to have a shine set up by spawn.
                    if (b.has("flash") && m.shine != null) m.shine.flash(IntroJson.num(b, "flash", 1.0));
                }
                step = null;
            }
            case "fx" -> {
                applyFx(b);
                step = null;
            }
            case "emote" -> {
                boolean stop = IntroJson.bool(b, "stop", false);
                double secs = 0.0;
                // Arm and actor emotes can run in the same beat; secs takes the longer of the two
                // reported durations.
                if (b.has("arms")) {
                    if (stop) IntroEmotes.stopArms();
                    else secs = Math.max(secs,
                            IntroEmotes.playArms(IntroJson.str(b, "arms", ""), IntroJson.num(b, "seconds", 0.0)));
                }
                IntroActor a = actors.get(IntroJson.str(b, "actor", ""));
                if (a != null) {
                    if (stop) {
                        a.stopEmote(IntroJson.num(b, "blend", 0.25));
                    } else if (b.has("emote")) {
                        if (IntroJson.bool(b, "show", false)) a.visible = true;
                        // hold passes -1, which keeps the emote instead of timing it out.
                        double keep = IntroJson.bool(b, "hold", false) ? -1.0 : IntroJson.num(b, "seconds", 0.0);
                        secs = Math.max(secs, a.emote(IntroJson.str(b, "emote", ""), keep,
                                IntroJson.num(b, "speed", 1.0), IntroJson.num(b, "blend", 0.22)));
                    }
                }
                // Waits only when asked and when some emote reported a positive length.
                step = IntroJson.bool(b, "wait", false) && secs > 0.0 ? new WaitStep(secs) : null;
            }
            case "hop" -> {
                IntroMon m = mon(IntroJson.str(b, "pokemon", "chosen"));
                if (m == null) {
                    step = null;
                } else {
                    double[] to = point(IntroJson.str(b, "to", null));
                    // Without a destination the pokemon hops in place.
                    if (to == null) to = new double[]{m.x, m.y, m.z};
                    double secs = IntroJson.num(b, "seconds", 0.8);
                    m.hop(to, secs, IntroJson.num(b, "height", 0.8));
                    if (b.has("look")) m.look = IntroJson.str(b, "look", null);
                    if (IntroJson.bool(b, "cry", false)) m.cry();
                    step = IntroJson.bool(b, "wait", false) ? new WaitStep(secs) : null;
                }
            }
            case "pose" -> {
                // Reads "pokemon" first and falls back to "id".
                IntroMon m = mon(IntroJson.str(b, "pokemon", IntroJson.str(b, "id", "")));
                if (m != null) m.pose(IntroJson.str(b, "pose", "default"));
                step = null;
            }
            case "ride" -> {
                // The ride is both the state the camera reads and the step that runs; a failed
                // create skips the beat.
                IntroRide r = IntroRide.create(this, b);
                if (r == null) {
                    step = null;
                } else {
                    ride = r;
                    Cam c = new Cam();
                    c.mode = "ride";
                    c.look = "pokemon:" + r.id;
                    // The ride camera looks at the ride's own pokemon; blend defaults to 0, a cut.
                    setCamera(c, IntroJson.num(b, "blend", 0.0));
                    step = r;
                }
            }
            // Waits until every foreground async step has finished; it does not wait for steps
            // marked background.
            case "await" -> step = new Step() {
                @Override boolean update(double now) {
                    // Done once no foreground parallel step is left.
                    for (Step p : IntroScene.this.parallel) if (!p.background) return false;
                    return true;
                }
            };
            case "sound" -> {
                sound(IntroJson.str(b, "id", ""), (float) IntroJson.num(b, "volume", 1.0),
                        (float) IntroJson.num(b, "pitch", 1.0));
                step = null;
            }
            // Skipped when the scene has no starter categories, and likewise for slides without
            // chapters.
            case "starter" -> step = categories.isEmpty() ? null : new StarterStep(b);
            case "slides" -> step = IntroJson.objects(b, "chapters").isEmpty() ? null : new SlidesStep(b);
            case "goto" -> {
                // The label is resolved at run time; an unknown label only logs, and the beats
                // continue in order.
                jump(IntroJson.str(b, "label", ""));
                step = null;
            }
            case "if" -> {
                boolean match;
                // "has" tests scene state; prefixes are cut after their length, 8 for "pokemon:"
                // and 6 for "actor:" and "emote:". Anything unrecognised is false.
                if (b.has("has")) {
                    String what = IntroJson.str(b, "has", "");
                    if (what.equals("chosen")) match = chosen != null;
                    else if (what.equals("given")) match = chosen != null && starterGiven;
                    else if (what.startsWith("pokemon:")) match = mon(what.substring(8)) != null;
                    else if (what.startsWith("actor:")) match = actors.containsKey(what.substring(6));
                    else if (what.startsWith("emote:")) match = IntroEmotes.get(what.substring(6)) != null;
                    else match = false;
                } else {
                    // Without "has", the test compares an answer case-insensitively against
                    // "equals", which defaults to "true"; a stored "yes" matches "YES". An unknown
                    // answer reads as empty.
                    String have = answers.getOrDefault(IntroJson.str(b, "answer", ""), "");
                    match = have.equalsIgnoreCase(IntroJson.str(b, "equals", "true"));
                }
                // A match jumps to "goto", otherwise to "else"; an empty target falls through to
                // the next beat.
                String to = IntroJson.str(b, match ? "goto" : "else", "");
                if (!to.isEmpty()) jump(to);
                step = null;
            }
            case "end" -> step = new EndStep(IntroJson.num(b, "fade", 0.9), IntroJson.str(b, "color", "#000000"));
            default -> step = null;
        }
        // The beat's own async flag overrides the step's default only when present, so a wake beat
        // stays async unless the beat sets it false.
        if (step != null && b.has("async")) step.async = IntroJson.bool(b, "async", false);
        return step;
    }

    void applyFx(JsonObject b) {
        IntroFx.FxDef f = new IntroFx.FxDef();
        f.type = IntroJson.str(b, "fx", "");
        // Keys not present leave the FxDef fields at their defaults rather than forcing values.
        if (b.has("value")) f.value = IntroJson.num(b, "value", 0.0);
        if (b.has("time")) f.time = IntroJson.num(b, "time", 0.0);
        f.color = IntroJson.str(b, "color", null);
        if (b.has("on")) f.on = IntroJson.bool(b, "on", true);
        f.text = IntroJson.str(b, "text", null);
        f.sub = IntroJson.str(b, "sub", null);
        IntroFx.apply(f, null);
    }

    /** A line spoken during a ride; ignored while another dialogue is open. */
    void sayDuringRide(JsonObject e) {
        // Ride lines never interrupt an open dialogue; they are dropped, not queued.
        if (dialog != null && !dialog.closed) return;
        // auto defaults to 2.6 s, so ride lines page and close on their own.
        dialog = new Dialog(IntroJson.str(e, "speaker", "professor"), IntroJson.str(e, "name", null),
                IntroJson.lines(e, "say"), IntroJson.num(e, "auto", 2.6));
    }

    void dismount(IntroRide r, double seconds) {
        // With no farewell spot, the camera goes straight back to the eyes while facing the ride's
        // pokemon.
        double[] spot = r.farewellSpot();
        if (spot == null) {
            backToEyes(r, seconds);
            return;
        }
        Cam c = new Cam();
        c.mode = "shot";
        // The spot is turned into a "#x,y,z" reference, which point() parses back into
        // coordinates.
        c.pos = "#" + spot[0] + "," + spot[1] + "," + spot[2];
        c.look = "pokemon:" + r.id;
        // A blend is at least 1.4 s unless the ride asks for cuts.
        setCamera(c, r.farewellCuts() ? 0.0 : Math.max(seconds, 1.4));
    }

    void backToEyes(IntroRide r, double seconds) {
        Cam c = new Cam();
        c.mode = "eyes";
        c.look = "pokemon:" + r.id;
        setCamera(c, seconds);
    }

    /** Names of the marks matching a path pattern that resolve to a point. */
    List<String> pathNames(JsonElement e) {
        List<String> out = new ArrayList<>();
        // Only a pattern is expanded; a plain value returns an empty list.
        if (!IntroRide.isPattern(e)) return out;
        // Scene marks come first, then default ones, in a set so a name defined in both appears
        // once.
        Set<String> names = new LinkedHashSet<>(markDefs.keySet());
        names.addAll(DEFAULT_MARKS.keySet());
        for (String name : IntroRide.prefixed(names, e.getAsString())) {
            // Names whose mark cannot be resolved, for example one relative to an undefined base,
            // are left out.
            if (point("@" + name) != null) out.add(name);
        }
        return out;
    }

    /** Points of a path: a mark pattern, a single coordinate array, a list of references or one reference. */
    List<double[]> pathPoints(JsonElement e) {
        List<double[]> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (IntroRide.isPattern(e)) {
            Set<String> names = new LinkedHashSet<>(markDefs.keySet());
            names.addAll(DEFAULT_MARKS.keySet());
            for (String name : IntroRide.prefixed(names, e.getAsString())) {
                double[] p = point("@" + name);
                if (p != null) out.add(p);
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            // A numeric array of three or more is one coordinate ([1,2,3] gives one point);
            // anything else is treated as a list of references (["@a","@b"] gives two).
            boolean single = a.size() >= 3 && a.get(0).isJsonPrimitive() && a.get(0).getAsJsonPrimitive().isNumber();
            if (single) {
                double[] p = point(e);
                if (p != null) out.add(p);
            } else {
                for (JsonElement x : a) {
                    double[] p = point(x);
                    if (p != null) out.add(p);
                }
            }
        } else {
            double[] p = point(e);
            if (p != null) out.add(p);
        }
        return out;
    }

    private void jump(String label) {
        Integer at = labels.get(label);
        // The cursor lands on the label beat itself, which startBeat then skips, so the beat after
        // the label runs next.
        if (at != null) cursor = at;
        else LOG.warn("[Intro] no label '{}'", label);
    }

    @Environment(EnvType.CLIENT)
    private final class WaitStep extends Step {
        final double until;
        /**
         * Negative seconds become 0, which ends the step on its first update.
         */
        WaitStep(double seconds) { until = now() + Math.max(0, seconds); }
        @Override boolean update(double now) { return now >= until; }
    }

    /**
     * The wake-up: the view starts closed and blurred, the eyes crack open, flinch, half
     * open, blink and open fully while the blur and the sway fade. Milestones scale with the
     * authored seconds against a 7.5 s reference.
     */
    @Environment(EnvType.CLIENT)
    private final class WakeStep extends Step {
        final double t0 = now();
        /**
         * Milestones are stored in reference seconds and compared against elapsed time divided by
         * k. seconds 15 gives k 2, so the first crack comes at 2 s; seconds 1 clamps k to 0.3, so
         * the whole wake-up lasts 2.25 s.
         */
        final double k; // scale against the reference length (7.5 s)
        int i;

        WakeStep(double seconds) {
            k = Math.max(0.3, seconds / 7.5);
            // As a background async step it runs under the following beats and never holds up
            // await or the end of the scene.
            async = true; background = true; // runs under the following beats
            fx("eyes", 0.0, 0.0, null, null);          // closed
            fx("fade", 0.0, 0.0, null, null);          // lift the scene cover
            fx("blur", 0.9, 0.0, null, null);
            // set() jumps the sway straight to full strength without easing.
            daze.set(1.3);
        }

        @Override boolean update(double now) {
            double t = (now - t0) / k;
            double[] at = {1.0, 3.4, 4.0, 4.9, 5.8, 7.5};
            // A loop rather than an if, so a late tick fires every milestone it has passed, in
            // order.
            while (i < at.length && t >= at[i]) {
                switch (i) {
                    case 0 -> fx("eyes", 0.42, 1.6 * k, null, null);     // the lids crack
                    case 1 -> fx("eyes", 0.10, 0.45 * k, null, null);    // a flinch and back
                    case 2 -> { fx("eyes", 0.58, 0.7 * k, null, null);   // half open
                                fx("blur", 0.55, 0.8 * k, null, null); }
                    case 3 -> fx("blink", 2.0, 0.8 * k, null, null);
                    case 4 -> { fx("eyes", 1.0, 0.8 * k, null, null);    // fully open
                                fx("blur", 0.0, 2.0 * k, null, null);
                                // The sway eases to 0.12 over 3k seconds instead of stopping at 0,
                                // leaving a faint drift.
                                daze.go(0.12, 3.0 * k); }                 // the sway keeps decaying
                    default -> {}
                }
                i++;
            }
            // Done after the 7.5 reference-second mark has fired.
            return i >= at.length;
        }
    }

    // ---------- movement ----------

    private Step walk(JsonObject b) {
        IntroActor a = actors.get(IntroJson.str(b, "actor", "professor"));
        // The actor lookup defaults to "professor", so the pokemon key is used only when no such
        // actor is found.
        IntroMon m = a == null ? mon(IntroJson.str(b, "pokemon", "")) : null;
        List<double[]> pts = new ArrayList<>();
        // Path entries that do not resolve are dropped; an empty or missing path falls back to
        // "to".
        for (JsonElement e : IntroJson.arr(b, "path")) {
            double[] p = point(e); if (p != null) pts.add(p);
        }
        if (pts.isEmpty()) {
            double[] p = point(IntroJson.str(b, "to", null)); if (p != null) pts.add(p);
        }
        if (pts.isEmpty() || (a == null && m == null)) return null;
        // Speed defaults to 2.
        double speed = IntroJson.num(b, "speed", 2.0);

        if (a != null) {
            // Actors walk to standing spots: where every reference resolves to one, use it.
            List<double[]> refs = new ArrayList<>();
            for (JsonElement e : IntroJson.arr(b, "path")) refs.add(standing(ref(e)));
            if (refs.isEmpty()) refs.add(standing(IntroJson.str(b, "to", null)));
            // Standing spots replace points only when every path entry resolved, keeping the lists
            // aligned by index; a single unresolved entry leaves all the plain points.
            if (refs.size() == pts.size()) {
                for (int i = 0; i < pts.size(); i++) if (refs.get(i) != null) pts.set(i, refs.get(i));
            }
            // Route around obstacles unless the beat opts out (avoid=false).
            if (IntroJson.bool(b, "avoid", true)) pts = routed(new double[]{a.x, a.y, a.z}, pts);
            a.visible = true;
            // Facing at the stop: toward "face" if given, else the end point's own yaw.
            double[] face = point(IntroJson.str(b, "face", null));
            double[] last = pts.get(pts.size() - 1);
            Float endYaw = null;
            if (face != null) {
                // Yaw toward the face point by atan2(-dx, dz); a point due +x of the end gives -90
                // degrees.
                endYaw = (float) Math.toDegrees(Math.atan2(-(face[0] - last[0]), face[2] - last[2]));
            } else if (last.length > 3) {
                // Without a face point, a stop that carries a yaw (five-value marks) keeps it.
                endYaw = (float) last[3];
            }
            a.walk(pts, speed, endYaw);
            // Finishes when the actor stops walking.
            return new Step() { @Override boolean update(double now) { return !a.walking(); } };
        }
        // A pokemon walk may loop; its step finishes when the pokemon stops being busy, so a
        // looping walk may keep its step running.
        m.walk(pts, speed, IntroJson.bool(b, "loop", false));
        return new Step() { @Override boolean update(double now) { return !m.busy(); } };
    }

    // ---------- dialogue ----------

    /** One dialogue box: paged text, typewriter, optional choices. */
    @Environment(EnvType.CLIENT)
    final class Dialog {
        final String name;
        final IntroActor speaker;
        final int color;
        final List<String> pages = new ArrayList<>();
        final double auto;
        final List<String> options = new ArrayList<>();
        int page, sel;
        /**
         * Typing time starts here; characters shown are 42 per second from this moment.
         */
        double pageAt = now();
        /**
         * Moment the page finished typing, or -1 while typing; auto-advance counts from it.
         */
        double typedAt = -1;
        boolean closed;
        /**
         * Set for the starter prompt, which must stay up while the player browses.
         */
        boolean sticky;           // advancing never closes it
        /**
         * Called with the picked index after the box closes; set by ask and confirmation
         * dialogues.
         */
        IntConsumer onPick;

        Dialog(String speakerId, String nameOverride, List<String> texts, double auto) {
            this.speaker = actors.get(speakerId);
            // An explicit name wins; otherwise the speaker actor's name is used, or empty when the
            // speaker is not an actor.
            String n = nameOverride != null ? nameOverride : (speaker != null ? speaker.name : "");
            this.name = IntroJson.colorize(n);
            this.color = speaker != null ? speaker.color : accent;
            for (String t : texts) pages.add(fill(t));
            // An empty text list still gets one empty page, so text() and lastPage() always have
            // something to read.
            if (pages.isEmpty()) pages.add("");
            this.auto = auto;
        }

        /**
         * The page index is clamped, so reading past the end shows the last page.
         */
        String text() { return pages.get(Math.min(page, pages.size() - 1)); }

        /** Characters typed so far, at 42 per second. */
        int typed(double now) { return (int) Math.floor((now - pageAt) * 42); }

        boolean typing(double now) {
            // Typing goes on until the count of typed characters reaches the text's visible
            // length.
            return typed(now) < IntroDraw.visibleLength(text());
        }

        boolean lastPage() { return page >= pages.size() - 1; }

        boolean showOptions(double now) { return !options.isEmpty() && lastPage() && !typing(now); }

        void advance() {
            double now = now();
            // A first press finishes the typing by moving the page start 1000 s into the past,
            // enough for 42000 characters.
            if (typing(now)) { pageAt = now - 1000; return; } // finish the typing
            if (!lastPage()) { page++; pageAt = now; typedAt = -1; blipped = 0; return; }
            // On the last page with options, advancing picks the current selection.
            if (!options.isEmpty()) { pick(sel); return; }
            // A sticky box ignores the final advance and stays open.
            if (!sticky) closed = true;
        }

        void pick(int i) {
            // Out-of-range indexes and repeat picks are ignored; a pick while typing or before the
            // last page is refused as well.
            if (closed || options.isEmpty() || i < 0 || i >= options.size()) return;
            if (typing(now()) || !lastPage()) return;
            // The box closes before the callback, so a reply dialogue set by the callback is not
            // closed by this pick.
            closed = true;
            sound("minecraft:ui.button.click", 0.5f, 1.25f);
            if (onPick != null) onPick.accept(i);
        }

        void tick() {
            double now = now();
            // n is clamped to the visible length, so blips stop when typing ends.
            int n = Math.min(typed(now), IntroDraw.visibleLength(text()));
            // A voice blip every three typed characters.
            if (n - blipped >= 3) {
                blipped = n;
                // A speaker that is not an actor uses a fixed note sound; an actor with no voice
                // stays silent.
                String v = speaker != null ? speaker.voice : "minecraft:block.note_block.bit";
                if (v != null && !v.isEmpty())
                    sound(v, 0.16f, 1.35f + RNG.nextFloat() * 0.3f);
            }
            if (!typing(now) && typedAt < 0) typedAt = now;
            // Auto-advance needs a positive auto time, no options and no sticky flag; after auto
            // seconds of fully typed text it turns the page, or closes on the last one.
            if (auto > 0 && !sticky && options.isEmpty() && typedAt >= 0 && now - typedAt >= auto) {
                if (lastPage()) closed = true;
                else {
                    page++; pageAt = now; typedAt = -1; blipped = 0;
                }
            }
        }

        /**
         * Characters already blipped on this page; reset with each page.
         */
        private int blipped;
    }

    @Environment(EnvType.CLIENT)
    private final class SayStep extends Step {
        final Dialog d;
        SayStep(JsonObject b) {
            d = new Dialog(IntroJson.str(b, "speaker", "professor"), IntroJson.str(b, "name", null),
                    IntroJson.lines(b, "text"), IntroJson.num(b, "auto", 0));
            // Taking over the dialogue slot immediately replaces any open box.
            dialog = d;
            lookAtSpeaker(b);
            speakerEmote(b);
        }
        @Override boolean update(double now) {
            // The shared slot is cleared only while it still holds this dialogue, so a newer box
            // is kept.
            if (d.closed && dialog == d) dialog = null;
            return d.closed;
        }
    }

    /** The speaking actor looks at the player's eyes, unless it is already looking somewhere. */
    private void lookAtSpeaker(JsonObject b) {
        IntroActor a = actors.get(IntroJson.str(b, "speaker", "professor"));
        // An actor already looking somewhere keeps that target.
        if (a != null && a.look == null) a.look = "eyes";
    }

    /**
     * {@code "emote"} plays an emote on the speaker; {@code "emote_seconds"} sets how long.
     */
    private void speakerEmote(JsonObject b) {
        if (!b.has("emote")) return;
        IntroActor a = actors.get(IntroJson.str(b, "speaker", "professor"));
        // Plays at normal speed with a 0.22 blend.
        if (a != null) a.emote(IntroJson.str(b, "emote", ""),
                IntroJson.num(b, "emote_seconds", 0), 1.0, 0.22);
    }

    @Environment(EnvType.CLIENT)
    private final class AskStep extends Step {
        final Dialog d;
        final String id;
        final List<JsonObject> opts;
        Dialog reply;
        String go;

        AskStep(JsonObject b) {
            // The answer key defaults to "question", so unnamed questions share one entry.
            this.id = IntroJson.str(b, "id", "question");
            this.opts = IntroJson.objects(b, "options");
            this.d = new Dialog(IntroJson.str(b, "speaker", "professor"), IntroJson.str(b, "name", null),
                    IntroJson.lines(b, "text"), 0);
            for (JsonObject o : opts) d.options.add(fill(IntroJson.str(o, "text", "?")));
            // With no options, a single "OK" is offered so the question can still be answered.
            if (d.options.isEmpty()) d.options.add("OK");
            d.onPick = i -> {
                // An index past the authored options (the "OK" fallback) reads an empty object, so
                // its value is the index text, "0".
                JsonObject o = i < opts.size() ? opts.get(i) : new JsonObject();
                String value = IntroJson.str(o, "value", Integer.toString(i));
                answers.put(id, value);
                // The server gets "session|id|value".
                IntroClient.send(IntroPackets.IN_ANSWER, session + "|" + id + "|" + value);
                go = IntroJson.str(o, "goto", null);
                List<String> r = IntroJson.lines(o, "reply");
                // A reply, if any, becomes the open dialogue right after the pick, using the
                // question's speaker.
                if (!r.isEmpty()) {
                    reply = new Dialog(IntroJson.str(b, "speaker", "professor"), IntroJson.str(b, "name", null),
                            r, IntroJson.num(o, "auto", 0));
                    dialog = reply;
                }
            };
            dialog = d;
            lookAtSpeaker(b);
            speakerEmote(b);
        }

        @Override boolean update(double now) {
            // The step waits for the question and then for any reply to close.
            if (!d.closed) return false;
            if (reply != null && !reply.closed) return false;
            if (dialog == d || (reply != null && dialog == reply)) dialog = null;
            // The jump happens only after the reply has been read.
            if (go != null && !go.isEmpty()) jump(go);
            return true;
        }
    }

    // ---------- starters ----------

    /** The starter selection, driven by keys; the server grants the pokemon. */
    @Environment(EnvType.CLIENT)
    final class StarterStep extends Step {
        /**
         * CHOOSE browses, CONFIRM asks yes or no, WAIT awaits the server, HOP plays the hop to the
         * buddy spot, AFTER shows the closing line, DONE ends without it.
         */
        static final int CHOOSE = 0, CONFIRM = 1, WAIT = 2, HOP = 3, AFTER = 4, DONE = 5;
        int state = CHOOSE;
        /**
         * Set on the no-hop failure path so AFTER keeps the close shot instead of restoring the
         * earlier camera.
         */
        boolean scripted;   // the no-hop failure path: keep the camera afterwards
        /**
         * Starts on the middle pedestal (index 1) when there are at least two starters.
         */
        int sel = 1;
        int category;
        final JsonObject b;
        /**
         * The camera active when the step began, restored in AFTER unless scripted.
         */
        private final Cam before;
        private double at = now();
        private Dialog prompt;
        private Dialog ask;
        private Dialog after;

        StarterStep(JsonObject b) {
            this.b = b;
            this.before = IntroScene.this.cam;
            starter = this;
            category = defaultCategory();
            // Starters are spawned here only when begin() did not already place them.
            if (mons.get("starter_1") == null && mons.get("starter_2") == null) {
                showStarters(category, true);
            }
            // Wake sleeping starters.
            for (int i = 1; i <= 3; i++) {
                IntroMon mon = mons.get("starter_" + i);
                // Starters placed asleep are woken for the choice.
                if (mon != null && mon.asleep()) mon.pose("default");
            }
            // One starter gives 0; two or three give 1.
            sel = Math.min(1, count() - 1);
            choosePrompt();
            focus(1.1);
        }

        int count() {
            JsonObject c = categories.get(category);
            // Clamped to 1..3; an empty pokemon list still counts as 1, so sel never goes
            // negative.
            return Math.max(1, Math.min(3, IntroJson.arr(c, "pokemon").size()));
        }

        JsonObject entry(int i) {
            JsonArray a = IntroJson.arr(categories.get(category), "pokemon");
            // An index out of range, or a non-object entry, gives an empty object whose species
            // reads as "".
            return i >= 0 && i < a.size() && a.get(i).isJsonObject() ? a.get(i).getAsJsonObject() : new JsonObject();
        }

        String species(int i) { return IntroJson.str(entry(i), "species", ""); }

        String categoryLabel(int i) {
            JsonObject c = categories.get(Math.max(0, Math.min(categories.size() - 1, i)));
            String disp = IntroJson.str(c, "display", "");
            String t = disp.isEmpty() ? "" : class_2561.method_43471(disp).getString();
            // When the translation returns the key unchanged and the key contains a dot, it is
            // treated as untranslated and the capitalised category name is shown.
            if (t.isEmpty() || (t.equals(disp) && disp.contains(".")))
                t = cap(IntroJson.str(c, "name", "?"));
            return t;
        }

        private void choosePrompt() {
            prompt = new Dialog(IntroJson.str(b, "speaker", "professor"), null,
                    List.of(IntroJson.str(b, "prompt", "Please choose your starter!")), 0);
            // Stays up while browsing; inputAdvance sends advance to confirm instead while
            // choosing.
            prompt.sticky = true; // stays up while browsing
            dialog = prompt;
        }

        /** Camera on the selected starter: a close {@code focus} shot, or {@code over} when zoom is off. */
        private void focus(double blend) {
            Cam c = new Cam();
            // zoom defaults to true, which uses the close focus shot; without it, an
            // over-the-shoulder view at the selected starter.
            if (IntroJson.bool(b, "zoom", true)) {
                c.mode = "focus"; c.look = "pokemon:selected";
                c.dist = IntroJson.num(b, "zoom_distance", 1.45);
                c.height = IntroJson.num(b, "zoom_height", 0.35);
                c.side = IntroJson.num(b, "zoom_angle", 24);
                c.fov = IntroJson.num(b, "zoom_fov", 58);
            } else {
                c.mode = "over"; c.look = "pokemon:selected";
                c.dist = IntroJson.num(b, "distance", 2.3);
                c.height = IntroJson.num(b, "height", 0.55);
                c.side = IntroJson.num(b, "side", 0.75);
            }
            setCamera(c, blend);
            IntroActor prof = actors.get("professor");
            if (prof != null) prof.look = "pokemon:selected";
            for (int i = 0; i < 3; i++) {
                IntroMon mon = mons.get("starter_" + (i + 1));
                // Only the selected starter is highlighted, and only while choosing; confirming
                // clears all highlights through the same call.
                if (mon != null) mon.highlighted = (i == sel && state == CHOOSE);
            }
        }

        void move(int dx) {
            if (state != CHOOSE || dx == 0) return;
            int n = count();
            // Movement clamps at the ends rather than wrapping; from index 2, moving +1 stays at 2
            // and makes no sound.
            int s = Math.max(0, Math.min(n - 1, sel + dx));
            if (s == sel) return;
            sel = s;
            sound("minecraft:ui.button.click", 0.4f, 1.4f);
            IntroMon m = mons.get("starter_" + (sel + 1));
            if (m != null) m.cry();
            focus(0.55);
        }

        void region(int dy) {
            if (state != CHOOSE || dy == 0 || categories.size() < 2) return;
            // Category changes wrap with floorMod; with three categories, moving -1 from 0 goes to
            // 2.
            category = Math.floorMod(category + dy, categories.size());
            // Respawns the pedestals with the pop effect.
            showStarters(category, true);
            // The selection is clamped to the new category's count.
            sel = Math.min(sel, count() - 1);
            sound("minecraft:item.book.page_turn", 0.7f, 1.1f);
            focus(0.4);
        }

        void confirm() {
            if (state != CHOOSE) return;
            IntroMon m = mons.get("starter_" + (sel + 1));
            if (m == null) return;
            // The name is set before the question so %starter% in the confirm text shows the
            // species.
            chosenName = IntroScene.displayName(species(sel));
            state = CONFIRM;
            m.cry();
            ask = new Dialog(IntroJson.str(b, "speaker", "professor"), null,
                    List.of(IntroJson.str(b, "confirm", "So you choose %starter%? Are you sure?")), 0);
            ask.options.add(IntroJson.colorize(IntroJson.str(b, "yes", "&a&lYes!")));
            ask.options.add(IntroJson.colorize(IntroJson.str(b, "no", "&c&lNo, let me look again")));
            ask.onPick = i -> {
                if (i == 0) {
                    state = WAIT;
                    at = now();
                    // The server gets "session|categoryName|index" and grants the pokemon; the
                    // step then waits for result().
                    IntroClient.send(IntroPackets.IN_STARTER,
                            session + "|" + IntroJson.str(categories.get(category), "name", "") + "|" + sel);
                } else {
                    state = CHOOSE;
                    // Saying no returns to browsing with the prompt and focus restored.
                    choosePrompt();
                    focus(0.5);
                }
            };
            dialog = ask;
            focus(0.5);
        }

        /** The server's answer to the choice. */
        void result(boolean ok, String message) {
            // Results outside WAIT are ignored, which covers late answers after the 7 s timeout.
            if (state != WAIT) return;
            starterGiven = ok;
            // The no-hop branch leaves the starter on its pedestal under a close shot.
            if (!IntroJson.bool(b, "hop", true)) {
                // No hop: the chosen starter stays on its spot under a close shot.
                chosen = mons.remove("starter_" + (sel + 1));
                if (chosen != null) {
                    chosen.highlighted = false;
                    chosen.look = "eyes";
                    chosen.cry();
                    sparkle(chosen.x, chosen.y + 0.6, chosen.z, 14);
                    Cam c = new Cam(); c.mode = "focus"; c.look = "pokemon:chosen";
                    c.dist = IntroJson.num(b, "zoom_distance", 1.45);
                    c.height = IntroJson.num(b, "zoom_height", 0.35);
                    c.side = IntroJson.num(b, "zoom_angle", 24);
                    c.fov = IntroJson.num(b, "zoom_fov", 58);
                    setCamera(c, 0.4);
                }
                if (ok) {
                    sound("minecraft:entity.player.levelup", 0.6f, 1.2f);
                    // DONE leaves the close shot in place for the next beat.
                    state = DONE;
                } else {
                    // On failure the closing dialogue uses the server's message, or a default line
                    // when it is blank.
                    scripted = true;
                    state = AFTER;
                    after = new Dialog(IntroJson.str(b, "speaker", "professor"), null,
                            List.of(message == null || message.isBlank()
                                    ? "It looks like you already have a partner!" : message), 0);
                    dialog = after;
                }
                return;
            }
            if (ok) {
                state = HOP;
                at = now();
                chosen = mons.remove("starter_" + (sel + 1));
                if (chosen != null) {
                    // The chosen starter hops to the buddy spot.
                    double[] buddy = point(IntroJson.str(IntroJson.obj(def, "starters"), "buddy", "@buddy"));
                    if (buddy != null) chosen.hop(buddy, 1.0, 0.9);
                    chosen.highlighted = false;
                    chosen.look = "eyes";
                    chosen.cry();
                    sparkle(chosen.x, chosen.y + 0.6, chosen.z, 14);
                }
                sound("minecraft:entity.player.levelup", 0.6f, 1.2f);
                IntroActor prof = actors.get("professor");
                if (prof != null) {
                    prof.gesture("cheer", 1.8);
                    prof.look = "pokemon:chosen";
                }
                Cam c = new Cam(); c.mode = "over"; c.look = "pokemon:chosen";
                // A negative side puts the camera on the left of the line to the pokemon.
                c.dist = 2.0; c.height = 0.6; c.side = -0.8;
                setCamera(c, 0.9);
            } else {
                state = AFTER;
                after = new Dialog(IntroJson.str(b, "speaker", "professor"), null,
                        List.of(message == null || message.isBlank()
                                ? "It looks like you already have a partner!" : message), 0);
                dialog = after;
            }
        }

        @Override boolean update(double now) {
            switch (state) {
                case WAIT -> {
                    // Without a server answer within 7 s, the starter is treated as granted and
                    // the scene goes on.
                    if (now - at > 7) { result(true, ""); } // no answer from the server: carry on as granted
                }
                case HOP -> {
                    // Waits at least 1.4 s and until the hop is over.
                    if (now - at > 1.4 && (chosen == null || !chosen.busy())) {
                        state = AFTER;
                        after = new Dialog(IntroJson.str(b, "speaker", "professor"), null,
                                IntroJson.lines(b, "after").isEmpty()
                                        ? List.of("%starter% seems to like you already!") : IntroJson.lines(b, "after"), 0);
                        dialog = after;
                    }
                }
                case AFTER -> {
                    if (after != null && after.closed) {
                        if (dialog == after) dialog = null;
                        starter = null;
                        IntroActor prof = actors.get("professor");
                        if (prof != null) prof.look = "eyes";
                        for (IntroMon mon : mons.values()) mon.highlighted = false;
                        // A scripted failure keeps the close shot; otherwise the camera blends
                        // back over 1 s.
                        if (!scripted) setCamera(before, 1.0);
                        return true;
                    }
                }
                case DONE -> {
                    // Clears the prompt or question if it is still showing, since DONE has no
                    // dialogue of its own.
                    if (dialog == prompt || dialog == ask) dialog = null;
                    starter = null;
                    for (IntroMon mon : mons.values()) mon.highlighted = false;
                    return true; // the camera stays until the next beat moves it
                }
                default -> {}
            }
            return false;
        }
    }

    private int defaultCategory() {
        // Matches the starters.default name case-insensitively; no match, or no default, gives
        // category 0.
        String want = IntroJson.str(IntroJson.obj(def, "starters"), "default", "");
        for (int i = 0; i < categories.size(); i++) {
            if (IntroJson.str(categories.get(i), "name", "").equalsIgnoreCase(want)) return i;
        }
        return 0;
    }

    /** (Re)spawns up to three pokemon of the category on their pedestals. */
    private void showStarters(int category, boolean pop) {
        // Each call replaces all three starter slots; slots beyond the list are left empty.
        if (categories.isEmpty()) return;
        JsonObject st = IntroJson.obj(def, "starters");
        JsonArray spots = IntroJson.arr(st, "pedestals");
        // The category index is clamped into range.
        JsonArray list = IntroJson.arr(categories.get(Math.max(0, Math.min(categories.size() - 1, category))), "pokemon");
        for (int i = 0; i < 3; i++) {
            String id = "starter_" + (i + 1);
            // The old pokemon is removed even when the new category has fewer entries, so no stale
            // starter stays behind.
            IntroMon old = mons.remove(id);
            if (old != null) old.discard();
            if (i >= list.size() || !list.get(i).isJsonObject()) continue;
            JsonObject e = list.get(i).getAsJsonObject();
            // A pedestal by index is tried first, then the starter_<n> mark (2 ahead, spaced 1.1
            // sideways); a slot with neither is skipped.
            double[] at = point(i < spots.size() ? spots.get(i) : null);
            if (at == null) at = point("@" + id);
            if (at == null) continue;
            IntroMon m = IntroMon.create(id, IntroJson.str(e, "species", ""), IntroJson.bool(e, "shiny", false),
                    IntroJson.integer(e, "level", 5));
            if (m == null) continue;
            m.place(at, IntroJson.bool(st, "snap", true));
            m.look = "eyes";
            // A pop with a puff is used when switching categories; on the first placement, the
            // starter may be posed asleep instead.
            if (pop) {
                m.pop();
                puff(m.x, m.y + 0.4, m.z);
            } else if (IntroJson.bool(st, "asleep", false)) {
                m.pose("SLEEP");
            }
            mons.put(id, m);
        }
    }

    // ---------- entities ----------

    private void spawn(JsonObject m) {
        // Without an id, the count of scene pokemon gives one; the third unnamed spawn is "mon2".
        String id = IntroJson.str(m, "id", "mon" + mons.size());
        double[] at = point(IntroJson.str(m, "at", null));
        // No position means no spawn.
        if (at == null) return;
        IntroMon old = mons.remove(id);
        // A spawn reusing an id replaces the old pokemon.
        if (old != null) old.discard();
        IntroMon e = IntroMon.create(id, IntroJson.str(m, "species", ""), IntroJson.bool(m, "shiny", false),
                IntroJson.integer(m, "level", 10), IntroJson.lines(m, "aspects"));
        if (e == null) return;
        e.place(at, IntroJson.bool(m, "snap", true));
        e.look = IntroJson.str(m, "look", null);
        if (IntroJson.bool(m, "pop", false)) e.pop();
        if (m.has("pose")) e.pose(IntroJson.str(m, "pose", "default"));
        if (m.has("anim")) e.loop(IntroJson.str(m, "anim", ""));
        // The shine is sized by the larger of the entity's two dimensions times the pokemon's
        // scale.
        e.shine = IntroShine.create(m.get("shine"), false,
                Math.max(e.entity.method_17682(), e.entity.method_17681()) * e.scale());
        mons.put(id, e);
    }

    /** Tutorial chapters shown one after another, each with an optional camera, demo pieces and actors. */
    @Environment(EnvType.CLIENT)
    final class SlidesStep extends Step {
        final String title, label;
        final List<JsonObject> chapters;
        final double seconds;
        final boolean skippable;
        final int accent;
        /**
         * -1 until the first chapter is applied; next() and back() refuse to act until then.
         */
        int index = -1;
        double chapterAt;
        private final Cam before;
        /** The chapter to apply once the fade to black is done; -1 when none. */
        private int pending = -1;
        /**
         * Time the fade started; the chapter switch waits 0.30 s after it.
         */
        private double fadeAt;
        /**
         * Set once the last chapter has been passed; the next update ends the step.
         */
        private boolean ending;
        private final List<IntroMon> demo = new ArrayList<>();
        private Capture capture;
        private Duel duel;
        private Melee melee;
        /** Actors used by the current chapter, with the visibility they had before. */
        private final Map<IntroActor, Boolean> cast = new LinkedHashMap<>();

        SlidesStep(JsonObject b) {
            this.title = IntroJson.colorize(IntroJson.str(b, "title", "Tutorial"));
            this.label = IntroJson.colorize(IntroJson.str(b, "label", "TUTORIAL"));
            this.chapters = IntroJson.objects(b, "chapters");
            this.seconds = IntroJson.num(b, "seconds", 8);
            this.skippable = IntroJson.bool(b, "skippable", true);
            this.accent = IntroJson.color(IntroJson.str(b, "accent", ""), IntroScene.this.accent);
            this.before = IntroScene.this.cam;
            slides = this;
            // Slides hide any open dialogue.
            dialog = null;
            go(0);
        }

        /**
         * The index is clamped, so chapter() is safe while index is still -1.
         */
        JsonObject chapter() { return chapters.get(Math.max(0, Math.min(chapters.size() - 1, index))); }

        /**
         * Seconds since the current chapter was applied.
         */
        double within() { return now() - chapterAt; }

        /** True while a chapter change is in flight. */
        boolean switching() { return pending >= 0 || ending; }

        private boolean hasCamera(int i) {
            return i >= 0 && i < chapters.size() && IntroJson.obj(chapters.get(i), "camera") != null;
        }

        private void go(int i) {
            // Camera changes, the first chapter and the end go through a fade to black.
            boolean fade = hasCamera(i) || hasCamera(index) || i >= chapters.size();
            // A fade is used only after a chapter is showing, or for the first chapter.
            if (fade && (index >= 0 || i == 0)) {
                pending = i;
                fadeAt = now();
                fx("fade", 1.0, 0.28, null, null);
            } else {
                apply(i);
            }
        }

        private void apply(int i) {
            clearDemo();
            // Past the last chapter, the demo is cleared, the original camera is restored with a
            // cut under the black, and the view fades back in over 0.45 s.
            if (i >= chapters.size()) {
                ending = true;
                setCamera(before, 0.0);
                fx("fade", 0.0, 0.45, null, null);
                return;
            }
            index = i;
            chapterAt = now();
            JsonObject ch = chapters.get(i);
            JsonObject c = IntroJson.obj(ch, "camera");
            if (c != null) {
                Cam k = camFrom(c);
                // A dolly chapter restarts its travel at the switch; its length comes from the
                // chapter's time, else the slide seconds, else 8.
                if (k.mode.equals("dolly")) { k.start = now(); k.dur = IntroJson.num(c, "time", seconds > 0 ? seconds : 8); }
                setCamera(k, 0.0);
            }
            for (JsonObject d : IntroJson.objects(ch, "demo")) {
                String kind = IntroJson.str(d, "kind", "pokemon");
                if (kind.equals("capture")) { capture = new Capture(d); continue; }
                if (kind.equals("battle")) { duel = new Duel(d); continue; }
                // A second melee in one chapter discards the first.
                if (kind.equals("melee")) { if (melee != null) melee.discard(); melee = new Melee(d); continue; }
                // Demo ids are "demo" plus a running index, and mon() can find them by that id.
                IntroMon m = IntroMon.create("demo" + demo.size(), IntroJson.str(d, "species", ""),
                        IntroJson.bool(d, "shiny", false), 10);
                double[] at = point(d.get("at"));
                if (m == null || at == null) continue;
                m.place(at, true);
                m.look = IntroJson.str(d, "look", null);
                List<double[]> path = new ArrayList<>();
                for (JsonElement e : IntroJson.arr(d, "path")) { double[] p = point(e); if (p != null) path.add(p); }
                // Demo walks loop by default.
                if (!path.isEmpty()) m.walk(path, IntroJson.num(d, "speed", 1.0), IntroJson.bool(d, "loop", true));
                if (d.has("pose")) m.pose(IntroJson.str(d, "pose", "default"));
                demo.add(m);
            }
            // Actors used by the chapter: place them, make them visible, optional emote.
            JsonObject who = IntroJson.obj(ch, "actors");
            if (who != null) for (Map.Entry<String, JsonElement> e : who.entrySet()) {
                IntroActor a = actors.get(e.getKey());
                if (a == null || !e.getValue().isJsonObject()) continue;
                JsonObject o = e.getValue().getAsJsonObject();
                // putIfAbsent keeps the visibility from before the first chapter that used this
                // actor; clearDemo puts it back.
                cast.putIfAbsent(a, a.visible);
                double[] at = standing(ref(o.get("at")));
                if (at != null) a.place(at, IntroJson.bool(o, "snap", true));
                a.visible = true;
                a.look = IntroJson.str(o, "look", null);
                // Actors without an emote in the chapter have any running emote stopped
                // immediately.
                if (o.has("emote")) a.emote(IntroJson.str(o, "emote", ""),
                        IntroJson.num(o, "seconds", 0), 1.0, 0.0);
                else a.stopEmote(0.0);
            }
            // A chapter sound plays on each switch, with a page-turn sound as the default.
            if (!IntroJson.str(ch, "sound", "").isEmpty()) sound(IntroJson.str(ch, "sound", ""), 0.8f, 1.0f);
            else sound("minecraft:item.book.page_turn", 0.6f, 1.0f);
        }

        /**
         * next needs 1.2 s in the chapter and back 0.6 s, which keeps quick double presses from
         * skipping chapters.
         */
        void next() { if (!switching() && index >= 0 && within() >= 1.2) go(index + 1); }

        void back() { if (!switching() && index > 0 && within() >= 0.6) go(index - 1); }

        /**
         * Skipping goes through the same end path as finishing the last chapter.
         */
        void skip() { if (skippable && !switching()) go(chapters.size()); }

        /** Per-tick driver for the demo pieces. */
        void tickDemos() {
            // Demo entities tick here at tick rate; their frame updates run in frame().
            for (IntroMon m : demo) m.tick();
            if (capture != null && capture.mon != null) capture.mon.tick();
            if (duel != null) duel.tick();
            if (melee != null) melee.tick();
        }

        /** Per-frame driver for the demo pieces. */
        void frame(double dt) {
            for (IntroMon m : demo) m.frame(dt, IntroScene.this);
            if (capture != null) capture.frame(dt);
            if (duel != null) duel.frame(dt);
            if (melee != null) melee.frame(dt);
        }

        void render(class_4587 ps, class_4597 buffers, class_243 camPos, float partial) {
            for (IntroMon m : demo) m.render(ps, buffers, camPos, partial);
            if (capture != null) capture.render(ps, buffers, camPos, partial);
            if (duel != null) duel.render(ps, buffers, camPos, partial);
            if (melee != null) melee.render(ps, buffers, camPos, partial);
        }

        private void clearDemo() {
            for (IntroMon m : demo) m.discard();
            demo.clear();
            if (capture != null && capture.mon != null) capture.mon.discard();
            capture = null;
            if (duel != null) duel.discard();
            duel = null;
            if (melee != null) melee.discard();
            melee = null;
            // Actors used by the chapter have their emotes stopped and their earlier visibility
            // restored.
            for (Map.Entry<IntroActor, Boolean> e : cast.entrySet()) {
                e.getKey().stopEmote(0.0);
                e.getKey().visible = e.getValue();
            }
            cast.clear();
        }

        @Override boolean update(double now) {
            // Once faded to black, apply the pending chapter and fade back in.
            if (pending >= 0 && now - fadeAt >= 0.30) {
                int p = pending;
                pending = -1;
                apply(p);
                // The end path starts its own fade-in, so the general one is skipped there.
                if (!ending) fx("fade", 0.0, 0.4, null, null);
            }
            if (ending) { slides = null; return true; }
            // With seconds above 0, chapters advance on their own after that long; 0 turns
            // auto-advance off.
            if (!switching() && index >= 0 && seconds > 0 && within() >= seconds) go(index + 1);
            return false;
        }
    }

    /** A capture demo: a ball is thrown at the pokemon, it shrinks, the ball shakes three times and clicks. */
    @Environment(EnvType.CLIENT)
    private final class Capture {
        final IntroMon mon;
        final double t0 = now();
        final class_1799 ball;
        double bx, by, bz, spin;
        boolean shrunk, clicked;
        int shakes;
        /**
         * Fixed on first use so the throw does not follow a thrower or camera that moves later.
         */
        double[] from; // throw origin, captured once

        /** Optional thrower actor and the emote it plays on the throw. */
        final IntroActor thrower;
        /**
         * Defaults to the tutorial throw emote.
         */
        final String throwEmote;
        boolean threw;

        Capture(JsonObject d) {
            this.thrower = actors.get(IntroJson.str(d, "thrower", ""));
            this.throwEmote = IntroJson.str(d, "throw_emote", "tut_hero_throw");
            this.mon = IntroMon.create("capture", IntroJson.str(d, "species", "pikachu"), false, 5);
            double[] at = point(d.get("at"));
            if (mon != null && at != null) mon.place(at, true);
            // The lookup result replaces the default item only when it is not the registry's empty
            // value; an unparsable id keeps the default.
            class_1792 it = class_1802.field_8543;
            try {
                class_2960 rl = class_2960.method_12829(IntroJson.str(d, "ball", "cobblemon:poke_ball"));
                class_1792 found = rl == null ? class_1802.field_8162
                        : class_7923.field_41178.method_10223(rl);
                if (found != class_1802.field_8162) it = found;
            } catch (Throwable ignored) {}
            this.ball = new class_1799(it);
        }

        void frame(double dt) {
            if (mon == null) return;
            double t = now() - t0;
            // Thrown from the thrower's hand when there is one, else from beside the camera.
            if (thrower != null && thrower.visible) {
                // The thrower starts its emote at 0.38 s, ahead of the ball's release at 1.0 s.
                if (!threw && t >= 0.38) {
                    threw = true;
                    thrower.emote(throwEmote, 0.0, 1.0, 0.15);
                }
                if (from == null) {
                    double yaw = Math.toRadians(thrower.yaw);
                    // Right is (-cos, -sin) and forward is (-sin, cos) of the yaw; at yaw 0,
                    // forward is +z and right is -x.
                    double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
                    double fx = -Math.sin(yaw), fz = Math.cos(yaw);
                    // The ball leaves from 0.35 to the right, 0.45 ahead and 1.95 up from the
                    // thrower's feet.
                    from = new double[]{thrower.x + rx * 0.35 + fx * 0.45, thrower.y + 1.95,
                            thrower.z + rz * 0.35 + fz * 0.45};
                }
            }
            // Without a visible thrower, the throw starts beside the last camera pose: 0.35 right,
            // 0.6 ahead and 0.35 below it.
            if (from == null && last != null) {
                double yaw = Math.toRadians(last[3]);
                double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
                double fx = -Math.sin(yaw), fz = Math.cos(yaw);
                from = new double[]{last[0] + rx * 0.35 + fx * 0.6, last[1] - 0.35,
                        last[2] + rz * 0.35 + fz * 0.6};
            }
            // Until some origin is known, neither the ball nor the timeline moves.
            if (from == null) return;
            // The target is half the entity's height, at least 0.3 above its feet.
            double tx = mon.x, ty = mon.y + Math.max(0.3, mon.entity.method_17682() * 0.5), tz = mon.z;
            if (t < 1.0) {
                // The ball is parked 10 blocks below the origin until it is thrown.
                bx = from[0]; by = from[1] - 10; bz = from[2]; // out of sight until the throw
            } else if (t < 1.9) {
                // Flight lasts 0.9 s; k goes 0 to 1 on a straight line plus a 1.1-block sine arc
                // that peaks at k = 0.5.
                double k = (t - 1.0) / 0.9;
                bx = from[0] + (tx - from[0]) * k;
                bz = from[2] + (tz - from[2]) * k;
                by = from[1] + (ty - from[1]) * k + Math.sin(Math.PI * k) * 1.1;
                spin += dt * 900; // flight spin
                // The throw sound plays only on the frame that crosses 1.0 s.
                if (t > 1.0 && t - dt <= 1.0) sound("minecraft:entity.snowball.throw", 0.7f, 0.9f);
            } else {
                if (!shrunk) {
                    shrunk = true;
                    mon.shrink(0.35);
                    sparkle(tx, ty, tz, 10);
                    sound("minecraft:entity.experience_orb.pickup", 0.6f, 1.6f);
                }
                // The floor is found starting half a block above the pokemon's feet, plus 0.12 so
                // the ball rests on it.
                double floor = IntroMon.ground(tx, mon.y + 0.5, tz) + 0.12;
                if (t < 2.4) {
                    double k = (t - 1.9) / 0.5;
                    bx = tx; bz = tz;
                    by = ty + Math.sin(Math.PI * k) * 0.45 + (floor - ty) * k; // bounces down to the floor
                } else {
                    bx = tx; bz = tz; by = floor;
                    double[] shakeAt = {2.7, 3.4, 4.1};
                    // Each of the three shakes clicks once, at 2.7, 3.4 and 4.1 s; a late frame
                    // catches up on missed clicks.
                    while (shakes < 3 && t >= shakeAt[shakes]) {
                        shakes++;
                        sound("minecraft:block.wooden_button.click_on", 0.8f, 0.8f);
                    }
                    // The final click at 4.8 s adds sparkles and a level-up sound.
                    if (!clicked && t >= 4.8) {
                        clicked = true;
                        sparkle(bx, by + 0.3, bz, 16);
                        sound("minecraft:entity.player.levelup", 0.5f, 1.6f);
                    }
                }
                spin = 0;
            }
        }

        void render(class_4587 ps, class_4597 buffers, class_243 camPos, float partial) {
            if (mon != null) mon.render(ps, buffers, camPos, partial);
            double t = now() - t0;
            // Nothing is drawn before the throw, and nothing at all without an origin.
            if (t < 1.0 || from == null) return; // not thrown yet
            class_310 mc = class_310.method_1551();
            ps.method_22903();
            try {
                ps.method_22904(bx - camPos.field_1352, by - camPos.field_1351, bz - camPos.field_1350);
                double wob = 0;
                // Each shake is one full sine swing of up to 22 degrees over 0.45 s; once the
                // final click has played, the ball stops wobbling.
                if (t >= 2.4 && !clicked) {
                    double[] shakeAt = {2.7, 3.4, 4.1};
                    for (double s : shakeAt) {
                        double u = t - s;
                        if (u >= 0 && u < 0.45) wob = Math.sin(u / 0.45 * Math.PI * 2) * 22;
                    }
                }
                ps.method_22907(class_7833.field_40718.rotationDegrees((float) wob));
                ps.method_22907(class_7833.field_40714.rotationDegrees((float) spin));
                // The ball item is drawn at 0.55 scale, lit from the light level just above it.
                ps.method_22905(0.55f, 0.55f, 0.55f);
                mc.method_1480().method_23178(ball, class_811.field_4318,
                        IntroScene.light(bx, by + 0.2, bz),
                        class_4608.field_21444, ps, buffers, mc.field_1687, 0);
            } catch (Throwable ignored) {
            } finally {
                // Pop runs in finally so a draw error cannot leave the matrix stack unbalanced.
                ps.method_22909();
            }
        }
    }

    /** A battle demo: two pokemon take turns lunging at each other. */
    @Environment(EnvType.CLIENT)
    private final class Duel {
        /**
         * Index 0 is the friendly side and 1 the opponent; attacker and 1 - attacker select them.
         */
        final IntroMon[] mon = new IntroMon[2];
        final double[][] home = new double[2][];
        final double t0 = now();
        final double every;
        final String anims;
        int turn;
        double nextAt;
        double hitAt = -1, backAt = -1;
        int attacker;

        Duel(JsonObject d) {
            String mine = IntroJson.str(d, "species", "pikachu");
            // The chosen starter takes the friendly side unless "own" is false.
            if (IntroJson.bool(d, "own", true) && chosen != null) mine = chosen.species;
            mon[0] = IntroMon.create("duel_a", mine, false, 5);
            mon[1] = IntroMon.create("duel_b", IntroJson.str(d, "against", "rattata"), false, 5);
            home[0] = point(d.get("at"));
            home[1] = point(d.get("versus"));
            // At least 1.2 s between attacks, 1.9 by default.
            every = Math.max(1.2, IntroJson.num(d, "every", 1.9));
            anims = IntroJson.str(d, "anim", "physical|special|cry");
            nextAt = IntroJson.num(d, "first", 1.1);
            // Each side is placed only when both homes resolve; ok() then requires all four
            // values.
            for (int i = 0; i < 2; i++) if (mon[i] != null && home[i] != null && home[1 - i] != null) {
                mon[i].place(home[i], true);
                // Home is where the placement actually put them.
                home[i] = new double[]{mon[i].x, mon[i].y, mon[i].z};
                // Each side faces the other using the look yaw formula.
                mon[i].yaw = (float) Math.toDegrees(Math.atan2(-(home[1 - i][0] - home[i][0]), home[1 - i][2] - home[i][2]));
            }
        }

        boolean ok() { return mon[0] != null && mon[1] != null && home[0] != null && home[1] != null; }

        void tick() { for (IntroMon m : mon) if (m != null) m.tick(); }

        void frame(double dt) {
            if (!ok()) return;
            double t = now() - t0;
            // A new attack starts only when the last one has fully returned and the turn time has
            // come.
            if (hitAt < 0 && backAt < 0 && t >= nextAt) {
                // Turns alternate 0, 1, 0, 1.
                attacker = turn++ % 2;
                IntroMon who = mon[attacker];
                double[] a = home[attacker], b = home[1 - attacker];
                who.anim(anims);
                // Only the first two attacks cry, once for each side.
                if (turn <= 2) sound("cobblemon:pokemon." + who.species.toLowerCase(Locale.ROOT) + ".cry", 0.7f, 1.0f);
                // The lunge reaches the midpoint between homes in 0.26 s; the hit lands 0.24 s
                // after it starts.
                who.hop(new double[]{a[0] + (b[0] - a[0]) * 0.5, a[1], a[2] + (b[2] - a[2]) * 0.5}, 0.26, 0.28, false);
                hitAt = t + 0.24;
                nextAt = t + every;
            }
            if (hitAt >= 0 && t >= hitAt) {
                hitAt = -1;
                backAt = t + 0.1;
                IntroMon victim = mon[1 - attacker];
                double[] v = home[1 - attacker], a = home[attacker];
                double dx = v[0] - a[0], dz = v[2] - a[2];
                double len = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
                // The victim is knocked 0.3 blocks directly away from the attacker.
                victim.hop(new double[]{v[0] + dx / len * 0.3, v[1], v[2] + dz / len * 0.3}, 0.22, 0.2, false);
                double hy = victim.y + Math.max(0.3, victim.entity.method_17682() * 0.55);
                class_310 mc = class_310.method_1551();
                // Nine particles burst at just over half the victim's height.
                if (mc.field_1687 != null) for (int i = 0; i < 9; i++)
                    mc.field_1687.method_8406(class_2398.field_11205,
                            victim.x, hy, victim.z,
                            (RNG.nextDouble() - 0.5) * 0.7, RNG.nextDouble() * 0.5, (RNG.nextDouble() - 0.5) * 0.7);
                sound("minecraft:entity.player.attack.strong", 0.7f, 1.0f + RNG.nextFloat() * 0.2f);
            }
            if (backAt >= 0 && t >= backAt) {
                backAt = -1;
                // 0.1 s after the hit, both hop back to their homes.
                mon[attacker].hop(home[attacker], 0.3, 0.15, false);
                mon[1 - attacker].hop(home[1 - attacker], 0.34, 0.1, false);
            }
            for (IntroMon m : mon) m.frame(dt, IntroScene.this);
        }

        void render(class_4587 ps, class_4597 buffers, class_243 camPos, float partial) {
            if (!ok()) return;
            for (IntroMon m : mon) m.render(ps, buffers, camPos, partial);
        }

        void discard() { for (IntroMon m : mon) if (m != null) m.discard(); }
    }

    /**
     * A brawl demo: up to eight fighters take turns attacking a random other one, never the
     * same victim twice in a row when there are more than two.
     */
    @Environment(EnvType.CLIENT)
    private final class Melee {
        final List<IntroMon> mon = new ArrayList<>();
        final List<double[]> home = new ArrayList<>();
        final double t0 = now();
        final double every;
        final String anims;
        int turn;
        int attacker;
        int victim = -1;
        double nextAt;
        double hitAt = -1, backAt = -1;

        Melee(JsonObject d) {
            List<String> species = IntroJson.lines(d, "fighters");
            JsonArray spots = IntroJson.arr(d, "at");
            double scale = Math.max(0.05, IntroJson.num(d, "scale", 1.0));
            boolean shiny = IntroJson.bool(d, "shiny", false);
            // Species and spots pair up by index; extras on either side are ignored, at most 8 are
            // kept, and unresolvable entries are skipped, so indexes in mon can differ from the
            // JSON's.
            for (int i = 0; i < species.size() && i < spots.size() && mon.size() < 8; i++) {
                double[] p = point(spots.get(i));
                IntroMon m = p == null ? null : IntroMon.create("melee_" + i, species.get(i), shiny, 50);
                if (m == null) continue;
                // Scale is at least 0.05 and applies to every fighter.
                m.scale = scale;
                m.place(p, true);
                mon.add(m);
                home.add(new double[]{m.x, m.y, m.z});
            }
            // At least 0.7 s between attacks, 1.0 by default.
            every = Math.max(0.7, IntroJson.num(d, "every", 1.0));
            anims = IntroJson.str(d, "anim", "physical|special|cry");
            nextAt = IntroJson.num(d, "first", 0.8);
            // The group centre is the mean of the homes; each fighter starts facing it.
            double cx = 0, cz = 0;
            for (double[] h : home) { cx += h[0]; cz += h[2]; }
            if (!home.isEmpty()) { cx /= home.size(); cz /= home.size(); }
            // Everyone faces the centre of the group.
            for (int i = 0; i < mon.size(); i++) mon.get(i).yaw = facing(home.get(i), cx, cz);
        }

        /** Yaw that points {@code from} at (x, z). */
        private float facing(double[] from, double x, double z) {
            // Same convention as look(): a target due +z gives 0 degrees.
            return (float) Math.toDegrees(Math.atan2(-(x - from[0]), z - from[2]));
        }

        void tick() { for (IntroMon m : mon) m.tick(); }

        void frame(double dt) {
            int n = mon.size();
            // With fewer than two fighters there is nobody to attack; they only animate.
            if (n >= 2) {
                double t = now() - t0;
                if (hitAt < 0 && backAt < 0 && t >= nextAt) {
                    // Attackers go round in order.
                    attacker = turn++ % n;
                    int last = victim;
                    // A random victim other than the attacker, and not the previous one.
                    victim = RNG.nextInt(n - 1);
                    if (victim >= attacker) victim++;
                    // With more than two fighters, a repeat victim is stepped forward past both
                    // the attacker and the previous victim; with three, one valid choice always
                    // remains.
                    if (n > 2 && victim == last) {
                        do { victim = (victim + 1) % n; } while (victim == attacker || victim == last);
                    }
                    IntroMon who = mon.get(attacker);
                    double[] a = home.get(attacker), b = home.get(victim);
                    who.yaw = facing(a, b[0], b[2]);
                    who.anim(anims);
                    // Each fighter cries only on its first attack.
                    if (turn <= n) sound("cobblemon:pokemon." + who.species.toLowerCase(Locale.ROOT) + ".cry", 0.7f, 1.0f);
                    // The lunge goes 0.55 of the way, a little past the midpoint.
                    who.hop(new double[]{a[0] + (b[0] - a[0]) * 0.55, a[1], a[2] + (b[2] - a[2]) * 0.55}, 0.26, 0.3, false);
                    hitAt = t + 0.24;
                    nextAt = t + every;
                }
                if (hitAt >= 0 && t >= hitAt) {
                    hitAt = -1;
                    backAt = t + 0.1;
                    IntroMon hurt = mon.get(victim);
                    double[] v = home.get(victim), a = home.get(attacker);
                    // The victim turns to the attacker and is knocked back.
                    hurt.yaw = facing(v, a[0], a[2]);
                    double dx = v[0] - a[0], dz = v[2] - a[2];
                    double len = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
                    hurt.hop(new double[]{v[0] + dx / len * 0.4, v[1], v[2] + dz / len * 0.4}, 0.22, 0.2, false);
                    double hy = hurt.y + Math.max(0.3, hurt.entity.method_17682() * 0.55);
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1687 != null) for (int i = 0; i < 10; i++)
                        mc.field_1687.method_8406(class_2398.field_11205,
                                hurt.x, hy, hurt.z,
                                (RNG.nextDouble() - 0.5) * 0.8, RNG.nextDouble() * 0.5, (RNG.nextDouble() - 0.5) * 0.8);
                    sound("minecraft:entity.player.attack.strong", 0.7f, 0.9f + RNG.nextFloat() * 0.3f);
                }
                if (backAt >= 0 && t >= backAt) {
                    backAt = -1;
                    mon.get(attacker).hop(home.get(attacker), 0.3, 0.15, false);
                    mon.get(victim).hop(home.get(victim), 0.34, 0.1, false);
                }
            }
            for (IntroMon m : mon) m.frame(dt, IntroScene.this);
        }

        void render(class_4587 ps, class_4597 buffers, class_243 camPos, float partial) {
            for (IntroMon m : mon) m.render(ps, buffers, camPos, partial);
        }

        void discard() { for (IntroMon m : mon) m.discard(); }
    }

    // ---------- the curtain ----------

    /** Fades out and ends the scene. */
    @Environment(EnvType.CLIENT)
    private final class EndStep extends Step {
        final double fade;
        final double t0 = now();
        EndStep(double fade) { this(fade, "#000000"); }
        /**
         * The fade is at least 0.1 s and starts in the constructor.
         */
        EndStep(double fade, String color) { this.fade = Math.max(0.1, fade); fx("fade", 1.0, this.fade, color, null); }
        @Override boolean update(double now) {
            // The scene finishes 0.1 s after the fade ends, sending the done packet.
            if (now - t0 >= fade + 0.1) { finish(true); return true; }
            return false;
        }
    }


    // ---------- player inputs (from IntroScreen) ----------

    /** Advance: dialogue first, then starter confirmation, then the next slide. */
    void inputAdvance() {
        if (phase != Phase.PLAY) return;
        // A non-sticky open dialogue takes the press first; a sticky one is advanced only when
        // neither the starter choice nor slides claim it.
        if (dialog != null && !dialog.closed && !dialog.sticky) {
            dialog.advance();
        } else if (starter != null && starter.state == StarterStep.CHOOSE) {
            starter.confirm();
        } else if (slides != null) {
            slides.next();
        } else if (dialog != null && !dialog.closed) {
            dialog.advance();
        }
    }

    /**
     * One step in a direction: moves the dialogue option selection when options show,
     * otherwise left/right picks a starter and up/down its category, or left/right turns slides.
     */
    void inputMove(int dx, int dy) {
        if (phase != Phase.PLAY) return;
        // With options shown, vertical input wins over horizontal and the selection wraps; with
        // three options, moving up from 0 goes to 2.
        if (dialog != null && !dialog.closed && !dialog.options.isEmpty() && dialog.showOptions(now())) {
            int d = dy != 0 ? dy : dx;
            int n = dialog.options.size();
            dialog.sel = Math.floorMod(dialog.sel + d, n);
            sound("minecraft:ui.button.click", 0.25f, 1.8f);
            return;
        }
        // While choosing, horizontal input moves the pick and vertical input changes the category;
        // both can happen in one call.
        if (starter != null && starter.state == StarterStep.CHOOSE) {
            if (dx != 0) starter.move(dx);
            if (dy != 0) starter.region(dy);
            return;
        }
        if (slides != null) {
            // Slides turn only on horizontal input.
            if (dx > 0) slides.next();
            else if (dx < 0) slides.back();
        }
    }

    /** Cycle starter categories while choosing. */
    void inputRegion(int d) { if (starter != null && starter.state == StarterStep.CHOOSE) starter.region(d); }

    /** Skip the slides, or dismiss a plain dialogue. */
    void inputEscape() {
        if (phase != Phase.PLAY) return;
        // Escape does not close a dialogue with options or a sticky one.
        if (slides != null) slides.skip();
        else if (dialog != null && !dialog.closed && dialog.options.isEmpty() && !dialog.sticky) dialog.advance();
    }

    /** Pick a dialogue option by index. */
    void inputPick(int option) {
        // The selection is set first, so the highlight follows even when pick refuses because the
        // text is still typing.
        if (dialog != null && !dialog.closed) { dialog.sel = option; dialog.pick(option); }
    }

    /** Pick a starter by 0-based index: confirms the selected one, otherwise selects it. */
    void inputPickStarter(int i) {
        if (starter == null || starter.state != StarterStep.CHOOSE) return;
        // Pressing the selected index again confirms; any other index moves by the difference,
        // clamped at the ends.
        if (i == starter.sel) starter.confirm();
        else starter.move(i - starter.sel);
    }

    // ============================  the camera  ============================

    @Environment(EnvType.CLIENT)
    static final class Cam {
        /**
         * The mode names the case in live(); an unknown mode behaves like eyes.
         */
        String mode = "eyes";
        String pos, look;
        double[] from, to;          // dolly endpoints
        /**
         * 0 or less means unset; setCamera starts the clock for dolly, orbit and focus.
         */
        double start;               // seconds, on the now() clock
        double dur = 6.0;
        /**
         * Values of 1 or less count as none in fovScale and lerpPose.
         */
        double fov;                 // 0 = the player's setting
        /**
         * Blocks behind the subject for over and orbit; for focus, a multiple of the subject's
         * size.
         */
        double dist = 2.4;
        double height = 0.5;
        /**
         * Blocks to the side for over; degrees around the subject for focus.
         */
        double side = 0.7;
        double speed = 10;          // orbit degrees/second
        double drop;         // eyes mode: lower the viewpoint by this many blocks
        double back;         // eyes mode: move the viewpoint back by this many blocks
        double roll;
        /** Hide the local player for this shot. */
        boolean hideSelf;
    }

    private Cam camFrom(JsonObject c) {
        Cam k = new Cam();
        // The mode defaults to "shot" and is lower-cased.
        k.mode = IntroJson.str(c, "mode", "shot").toLowerCase(Locale.ROOT);
        k.pos = ref(c.get("pos"));
        k.look = ref(c.get("look"));
        k.fov = IntroJson.num(c, "fov", 0);
        k.dist = IntroJson.num(c, "distance", k.dist);
        k.height = IntroJson.num(c, "height", k.height);
        k.side = IntroJson.num(c, "side", k.side);
        k.speed = IntroJson.num(c, "speed", k.speed);
        k.drop = IntroJson.num(c, "drop", 0);
        k.back = IntroJson.num(c, "back", 0);
        k.roll = IntroJson.num(c, "roll", 0);
        k.hideSelf = IntroJson.bool(c, "hide_self", false);
        if (k.mode.equals("dolly")) {
            k.from = point(c.get("from"));
            k.to = point(c.get("to"));
            k.start = now();
            k.dur = IntroJson.num(c, "time", 6.0);
            // Without a start point a dolly becomes a shot.
            if (k.from == null) k.mode = "shot";
            else if (k.to == null) k.to = k.from;
        }
        return k;
    }

    /** A point reference as text: a coordinate array becomes "#x,y,z,...", anything else its string. */
    private static String ref(JsonElement e) {
        // An array becomes "#" followed by its numbers, so [1,2,3] gives "#1.0,2.0,3.0"; a value
        // that cannot be read as a string gives null.
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            StringBuilder sb = new StringBuilder("#");
            for (JsonElement x : e.getAsJsonArray()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(x.getAsDouble());
            }
            return sb.toString();
        }
        try {
            return e.getAsString();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private void setCamera(Cam c, double blend) {
        if (c == null) return;
        // A blend needs a previous live pose and a positive time; otherwise the change is a cut.
        if (last != null && blend > 0) {
            blendFrom = last.clone();
            blendStart = now();
            blendDur = blend;
            blendFromRoll = lastRoll;
            // Taken from the outgoing camera, so hidesSelf can keep the body hidden while blending
            // out of a lowered view.
            blendFromLow = "eyes".equals(cam.mode) && (cam.drop > 0.01 || cam.back > 0.01);
        } else {
            blendFrom = null;
        }
        // Time-based modes start their clock now unless already set.
        if ((c.mode.equals("dolly") || c.mode.equals("orbit") || c.mode.equals("focus")) && c.start <= 0) c.start = now();
        if (c.mode.equals("eyes") && last != null) {
            // A new eyes camera starts turning from where the last shot looked, not from an older
            // eyes direction.
            eyeYaw = last[3];
            eyePitch = last[4];
        }
        cam = c;
    }

    /**
     * The camera's per-frame step: resolves the live pose, blends from the previous one after
     * a change, adds the wake-up sway and, while at the eyes, turns the player with it.
     */
    private double[] cameraFrame(float partial) {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        double now = now();
        // dt stays between 1 ms and 100 ms; on the first frame it is taken as 16 ms.
        double dt = Math.min(0.1, Math.max(0.001, now - (lastCam == 0 ? now - 0.016 : lastCam)));
        lastCam = now;
        class_243 eyeV = p != null ? p.method_5836(partial) : new class_243(0, 0, 0);
        double[] eye = {eyeV.field_1352, eyeV.field_1351, eyeV.field_1350};

        double[] live = live(cam, eye, dt);
        // A ride supplies its own roll; other modes use the authored one.
        double roll = "ride".equals(cam.mode)
                ? (ride != null && ride.mounted() ? ride.cam[6] : 0.0) : cam.roll;
        if (blendFrom != null) {
            double k = (now - blendStart) / Math.max(0.01, blendDur);
            if (k >= 1.0) { blendFrom = null; }
            else {
                live = lerpPose(blendFrom, live, smooth(k));
                // Roll blends with the same eased k as the pose.
                roll = blendFromRoll + (roll - blendFromRoll) * smooth(k);
            }
        }
        lastRoll = roll;

        // Wake-up sway: sine wander on yaw and pitch, scaled by the daze strength.
        double dazeLevel = daze.at(now);
        double[] out = live.clone();
        if (dazeLevel > 0.01) {
            // Two sines on yaw and one on pitch; at daze 1.3 the yaw can swing up to about 3.4
            // degrees and the pitch about 1.6.
            out[3] += dazeLevel * (1.9 * Math.sin(now * 0.9 + 0.4) + 0.7 * Math.sin(now * 2.1 + 2.0));
            out[4] += dazeLevel * (1.2 * Math.sin(now * 1.3 + 1.1));
        }
        // Pitch is clamped to plus or minus 90 so the sway cannot flip the view.
        out[4] = Math.max(-90, Math.min(90, out[4]));
        // Detached when the pose is more than 0.3 blocks from the player's eyes.
        double ddx = out[0] - eye[0], ddy = out[1] - eye[1], ddz = out[2] - eye[2];
        // 0.09 is 0.3 squared.
        out[6] = (ddx * ddx + ddy * ddy + ddz * ddz) > 0.09 ? 1.0 : 0.0;
        lastDetached = out[6] > 0.5;

        // The unswayed pose is stored, so blends and eyes restarts never inherit the wobble.
        last = live; // the blend source never carries the sway
        // At the eyes, the player's own rotation follows the camera.
        if (p != null && out[6] < 0.5) {
            // The rotation and its other copies on the player are all set to the pose, so the
            // player looks where the camera looks with no leftover turn between frames.
            p.method_36456((float) out[3]);
            p.method_36457((float) out[4]);
            p.field_5982 = p.method_36454();
            p.field_6004 = p.method_36455();
            p.method_5847((float) out[3]);
            p.field_6259 = (float) out[3];
        }

        // The caller gets x, y, z, yaw, pitch, then the detached flag in place of the fov, then
        // the roll.
        return new double[]{out[0], out[1], out[2], out[3], out[4], out[6], roll};
    }

    /**
     * The pose the camera mode asks for, before blending and sway:
     * {@code {x, y, z, yaw, pitch, fov, detached}}.
     */
    private double[] live(Cam c, double[] eye, double dt) {
        double fov = c.fov;
        switch (c.mode) {
            case "shot" -> {
                // A shot without a position sits at the eyes; without a look target it uses the
                // position's own yaw and pitch, then the last pose.
                double[] pos = point(c.pos);
                if (pos == null) pos = eye;
                double[] rot = rotation(pos, c.look, pos.length > 4 ? new double[]{pos[3], pos[4]} : null);
                return new double[]{pos[0], pos[1], pos[2], rot[0], rot[1], fov, 1};
            }
            case "dolly" -> {
                // Eased travel from one point to the other.
                double k = smooth(Math.min(1.0, Math.max(0, (now() - c.start) / Math.max(0.1, c.dur))));
                double[] a = c.from, b = c.to;
                double[] pos = {a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
                // Without a look target, the orientation blends between the endpoints'
                // yaw/pitch when both carry one, or keeps the start's.
                double[] dflt = null;
                if (a.length > 4 && b.length > 4) {
                    // The yaw takes the shorter way around; blending from 170 to -170 moves 20
                    // degrees, not 340.
                    dflt = new double[]{a[3] + IntroActor.wrap((float) (b[3] - a[3])) * k,
                            a[4] + (b[4] - a[4]) * k};
                } else if (a.length > 4) {
                    dflt = new double[]{a[3], a[4]};
                }
                double[] rot = rotation(pos, c.look, dflt);
                return new double[]{pos[0], pos[1], pos[2], rot[0], rot[1], fov, 1};
            }
            case "over" -> {
                // The target falls back to the professor, then to a point one block +x of the
                // eyes.
                double[] t = point(c.look);
                if (t == null) t = point("actor:professor");
                if (t == null) t = new double[]{eye[0] + 1, eye[1], eye[2]};
                double dx = t[0] - eye[0], dz = t[2] - eye[2];
                double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                double fx = dx / len, fz = dz / len;
                double rx = -fz, rz = fx; // right
                // The camera sits dist behind the eyes, away from the target, and side to the
                // right; with the target due +x, right is +z.
                double[] pos = {eye[0] - fx * c.dist + rx * c.side, eye[1] + c.height, eye[2] - fz * c.dist + rz * c.side};
                double[] rot = look(pos, t);
                return new double[]{pos[0], pos[1], pos[2], rot[0], rot[1], fov, 1};
            }
            case "ride" -> {
                // The ride computes its own camera.
                if (ride != null && ride.mounted()) {
                    double[] k = ride.cam;
                    return new double[]{k[0], k[1], k[2], k[3], k[4], k[5], 1};
                }
                // Until the ride is mounted, the camera behaves like a plain eyes camera.
                return live(eyesCam(), eye, dt);
            }
            case "focus" -> {
                // Close shot of a pokemon, sized by its body, from the player's side with a
                // slow side-to-side drift; the aim sits a little below its centre.
                IntroMon m = (c.look != null && c.look.startsWith("pokemon:")) ? mon(c.look.substring(8)) : null;
                // A look that is not a pokemon, or a pokemon not found, falls back to an
                // over-the-shoulder view.
                if (m == null) return live(fallbackOver(c), eye, dt);
                double sc = m.scale();
                double hgt = Math.max(0.35, m.entity.method_17682() * sc);
                double wid = Math.max(0.35, m.entity.method_17681() * sc);
                double size = Math.max(hgt, wid * 0.85);
                // Distance scales with body size; a one-block-tall pokemon at dist 1.45 is viewed
                // from 2.0 blocks.
                double d = size * c.dist + 0.55;
                double dx = eye[0] - m.x, dz = eye[2] - m.z;
                double len = Math.sqrt(dx * dx + dz * dz);
                // The shot starts on the player's side of the pokemon; with the player right on
                // top of it, it uses the pokemon's facing instead.
                double base = len > 1e-3 ? Math.atan2(dz, dx) : Math.toRadians(m.yaw + 90);
                // side is in degrees, plus a drift of up to 3.5 degrees with a period of about 14
                // s.
                double ang = base + Math.toRadians(c.side + 3.5 * Math.sin((now() - c.start) * 0.45));
                double[] center = {m.x, m.y + hgt * 0.5, m.z};
                double[] pos = {m.x + Math.cos(ang) * d, center[1] + size * c.height, m.z + Math.sin(ang) * d};
                double f = c.fov > 1 ? c.fov : 58;
                // The aim drops below the centre by 0.2 * d * tan(fov / 2); at 2.0 blocks and 58
                // degrees that is about 0.22.
                double[] aim = {center[0], center[1] - 0.2 * d * Math.tan(Math.toRadians(f / 2)), center[2]};
                double[] rot = look(pos, aim);
                return new double[]{pos[0], pos[1], pos[2], rot[0], rot[1], f, 1};
            }
            case "orbit" -> {
                // Orbits the position, else the look target, else the eyes.
                double[] t = point(c.pos != null ? c.pos : c.look);
                if (t == null) t = eye;
                // At 10 degrees per second, one loop takes 36 s.
                double ang = Math.toRadians((now() - c.start) * c.speed);
                double[] pos = {t[0] + Math.sin(ang) * c.dist, t[1] + c.height, t[2] + Math.cos(ang) * c.dist};
                double[] rot = look(pos, t);
                return new double[]{pos[0], pos[1], pos[2], rot[0], rot[1], fov, 1};
            }
            default -> {
                // Eyes (the default): the player's own eyes, turning smoothly toward the wanted direction.
                double[] want = null;
                double[] t = point(c.look);
                if (t != null) want = look(eye, t);
                if (want == null) {
                    // Without a target, the direction comes from the position mark or "@player"
                    // when it carries yaw and pitch.
                    double[] pm = point(c.pos != null ? c.pos : "@player");
                    if (pm != null && pm.length > 4) want = new double[]{pm[3], pm[4]};
                }
                if (want == null) want = new double[]{Double.isNaN(eyeYaw) ? 0 : eyeYaw, eyePitch};
                if (Double.isNaN(eyeYaw)) { eyeYaw = want[0]; eyePitch = want[1]; }
                // Easing: k = 1 - exp(-5.5 dt) moves about 8 percent of the way per 16 ms frame,
                // half-way in about 0.13 s.
                double k = 1.0 - Math.exp(-dt * 5.5);
                eyeYaw += IntroActor.wrap((float) (want[0] - eyeYaw)) * k;
                eyePitch += (want[1] - eyePitch) * k;
                if (c.drop > 0.001 || c.back > 0.001) {
                    double[] pm = point("@player");
                    // A lowered or pulled-back view moves along the player mark's yaw, so it stays
                    // fixed as the eyes turn.
                    double by = Math.toRadians(pm != null && pm.length > 3 ? pm[3] : eyeYaw);
                    return new double[]{eye[0] + Math.sin(by) * c.back, eye[1] - c.drop, eye[2] - Math.cos(by) * c.back,
                            eyeYaw, eyePitch, fov, 1};
                }
                return new double[]{eye[0], eye[1], eye[2], eyeYaw, eyePitch, fov, 0};
            }
        }
    }

    private static Cam eyesCam() { Cam o = new Cam(); o.mode = "eyes"; return o; }

    private static Cam fallbackOver(Cam c) {
        // Fixed framing for the focus fallback, keeping the requested look target.
        Cam o = new Cam(); o.mode = "over"; o.look = c.look; o.dist = 2.3; o.height = 0.55; o.side = 0.75; return o;
    }

    private double[] rotation(double[] pos, String look, double[] dflt) {
        double[] t = point(look);
        if (t != null) return look(pos, t);
        if (dflt != null) return dflt;
        // A shot with no target and no orientation of its own keeps the last direction, or faces
        // yaw 0 at the start.
        return last != null ? new double[]{last[3], last[4]} : new double[]{0, 0};
    }

    /** yaw/pitch that point {@code from} at {@code to} (Minecraft's own convention). */
    static double[] look(double[] from, double[] to) {
        double dx = to[0] - from[0], dy = to[1] - from[1], dz = to[2] - from[2];
        // Yaw 0 faces +z and a target due +x gives -90; a target above gives a negative pitch.
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        double pitch = Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new double[]{yaw, pitch};
    }

    private static double[] lerpPose(double[] a, double[] b, double k) {
        double[] o = b.clone();
        for (int i = 0; i < 3; i++) o[i] = a[i] + (b[i] - a[i]) * k;
        o[3] = a[3] + IntroActor.wrap((float) (b[3] - a[3])) * k; // shortest way around
        o[4] = a[4] + (b[4] - a[4]) * k;
        // When only one end has a FOV, both ends use it, so a shot never blends in from 0; from
        // none to 58 it holds 58.
        double fa = a[5] > 1 ? a[5] : b[5];
        double fb = b[5] > 1 ? b[5] : a[5];
        o[5] = fa + (fb - fa) * k;
        return o;
    }

    static double smooth(double k) {
        // Smoothstep on a clamped k; 0.25 gives 0.15625 and 0.5 gives 0.5.
        k = Math.max(0, Math.min(1, k));
        return k * k * (3 - 2 * k);
    }

    // ---------- marks and points ----------

    /** Resolves a point reference to {x, y, z[, yaw, pitch]} or null. */
    double[] point(JsonElement e) { return point(ref(e)); }

    double[] point(String r) {
        if (r == null || r.isBlank()) return null;
        class_310 mc = class_310.method_1551();
        // A "#" reference needs at least three numbers; any bad number, or fewer than three, gives
        // null.
        if (r.startsWith("#")) {
            String[] parts = r.substring(1).split(",");
            double[] out = new double[parts.length];
            try {
                for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException ex) { return null; }
            return out.length >= 3 ? out : null;
        }
        switch (r) {
            case "player" -> {
                // "player" gives the feet plus live yaw and pitch, unlike the "@player" mark,
                // which is fixed at the scene's start.
                if (mc.field_1724 == null) return null;
                return new double[]{mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
                        mc.field_1724.method_36454(), mc.field_1724.method_36455()};
            }
            case "eyes", "player_eye" -> {
                if (mc.field_1724 == null) return null;
                return new double[]{mc.field_1724.method_23317(), mc.field_1724.method_23320(), mc.field_1724.method_23321()};
            }
            default -> {}
        }
        if (r.startsWith("actor:")) {
            IntroActor a = actors.get(r.substring(6));
            // Hidden actors resolve to null; visible ones give a head height 1.55 above the feet.
            if (a == null || !a.visible) return null;
            return new double[]{a.x, a.y + 1.55, a.z, a.yaw, 0};
        }
        if (r.startsWith("pokemon:")) {
            IntroMon m = mon(r.substring(8));
            if (m == null) return null;
            return new double[]{m.x, m.eyeY(), m.z, m.yaw, 0};
        }
        // Anything else is a mark name, with an optional leading "@".
        return mark(r.startsWith("@") ? r.substring(1) : r, 0);
    }

    /**
     * A point where a person can stand. For a relative mark object that is not opted out
     * ({@code free=false}) and whose chunk is loaded, searches a free spot near it within
     * its {@code radius}, optionally keeping distance and sight to its reference, and
     * optionally facing the reference. Otherwise the plain point.
     */
    double[] standing(String r) {
        double[] p = point(r);
        // Only named marks are adjusted; coordinates and entity references come back unchanged.
        if (p == null || r == null || r.startsWith("#") || r.contains(":")) return p;
        String name = r.startsWith("@") ? r.substring(1) : r;
        JsonElement e = markDefs.get(name);
        if (e == null) e = DEFAULT_MARKS.get(name);
        if (e == null || !e.isJsonObject()) return p;
        JsonObject o = e.getAsJsonObject();
        // Marks that are arrays, or objects with free set to false, are used as they are.
        if (!IntroJson.bool(o, "free", true)) return p;
        try {
            class_310 mc = class_310.method_1551();
            // The search runs only when the mark's chunk (coordinates shifted right by 4) is
            // loaded; otherwise the plain point is used.
            if (mc.field_1687 == null || !mc.field_1687.method_2935()
                    .method_12123((int) Math.floor(p[0]) >> 4, (int) Math.floor(p[2]) >> 4)) return p;
            String rel = IntroJson.str(o, "rel", "player");
            boolean you = rel.equals("player");
            double[] base = mark(rel, 1);
            // keep is a minimum distance from the base, enforced only when positive.
            double keep = IntroJson.num(o, "keep", 0);
            // Sight from the base's head height is checked by default only for marks relative to
            // the player.
            double[] eyes = base != null && IntroJson.bool(o, "sight", you)
                    ? new double[]{base[0], base[1] + 1.5, base[2]} : null;
            // Relative to the player, search at the floor under the player.
            double fy = base != null && you ? GROUND.floor(base[0], base[1], base[2]) : Double.NaN;
            double y = Double.isNaN(fy) ? p[1] : fy + IntroJson.num(o, "up", 0.0);
            double[] spot = IntroSpots.free(GROUND, p[0], y, p[2],
                    keep > 0 ? base : null, keep, eyes, 0.6, IntroJson.num(o, "radius", 3.0));
            if (spot == null) {
                LOG.warn("[Intro] the mark '{}' ({} {} {}) has no room for a person within 3 blocks: set it yourself (/tutorial scene mark)",
                        name, fmt(p[0]), fmt(p[1]), fmt(p[2]));
                // When no spot fits, the plain point is used and a warning is logged.
                return p;
            }
            double moved = Math.hypot(spot[0] - p[0], spot[2] - p[2]);
            double[] out = p.clone();
            out[0] = spot[0];
            out[1] = spot[1];
            out[2] = spot[2];
            // With face set, a moved spot turns toward its base.
            if (base != null && IntroJson.bool(o, "face", false) && out.length > 3)
                out[3] = Math.toDegrees(Math.atan2(-(base[0] - out[0]), base[2] - out[2]));
            // A move of more than 0.2 blocks is logged once per session and mark.
            if (moved > 0.2 && MOVED.add(session + ":" + name))
                LOG.info("[Intro] the mark '{}' was {} {} {} (inside a block, or not where a person fits): using {} {} {} — to choose it yourself stand there and run /tutorial scene mark {} {}",
                        name, fmt(p[0]), fmt(p[1]), fmt(p[2]), fmt(out[0]), fmt(out[1]), fmt(out[2]),
                        IntroJson.str(def, "name", "<scene>"), name);
            return out;
        } catch (Throwable t) {
            // Any world error falls back to the plain point.
            return p;
        }
    }

    /** Marks already reported as moved, per session: one info line each. */
    private static final Set<String> MOVED = new HashSet<>();

    /**
     * Two decimals with Locale.ROOT, so log lines always use a dot.
     */
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    /**
     * Routes a walk around obstacles, stop by stop; a stop without a route is walked to
     * directly. Each stop keeps its own extra values (such as yaw) at the routed end point.
     */
    private List<double[]> routed(double[] from, List<double[]> stops) {
        // Each leg starts where the last one ended; a leg's route supplies the turns, and its
        // final point keeps the stop's extra values.
        List<double[]> out = new ArrayList<>();
        try {
            double[] at = from;
            for (double[] stop : stops) {
                List<double[]> way = IntroSpots.route(GROUND, at, stop, 0.6);
                if (way != null && !way.isEmpty()) {
                    // Waypoints before the last are added as they come; the last one is replaced
                    // by a copy of the stop with the routed position.
                    for (int i = 0; i < way.size() - 1; i++) out.add(way.get(i));
                    double[] end = stop.clone();
                    double[] w = way.get(way.size() - 1);
                    end[0] = w[0];
                    end[1] = w[1];
                    end[2] = w[2];
                    out.add(end);
                } else {
                    // A stop the route finder cannot reach is walked to directly.
                    out.add(stop);
                }
                at = out.get(out.size() - 1);
            }
            return out;
        } catch (Throwable t) {
            // Any error returns the stops as they were given.
            return stops;
        }
    }

    /** Collision, floor and sight queries against the client world. */
    static final IntroSpots.World GROUND = new IntroSpots.World() {
        @Override
        public boolean fits(double x, double y, double z) {
            class_310 mc = class_310.method_1551();
            // With no world, everything fits, every floor is the given height and every sight line
            // is clear.
            if (mc.field_1687 == null) return true;
            try {
                // Tests a person-sized box raised 0.02 above y.
                return mc.field_1687.method_18026(new class_238(
                        x - IntroSpots.HALF, y + 0.02, z - IntroSpots.HALF, x + IntroSpots.HALF, y + IntroSpots.TALL, z + IntroSpots.HALF));
            } catch (Throwable t) {
                return true;
            }
        }

        @Override
        public double floor(double x, double y, double z) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) return y;
            try {
                // The ray runs from one block above to 1.6 below the point.
                class_3965 hit = mc.field_1687.method_17742(new class_3959(
                        new class_243(x, y + 1.0, z),
                        new class_243(x, y - 1.6, z),
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348,
                        class_3726.method_16194()));
                // A miss, or a start inside a block, gives NaN, meaning no floor.
                if (hit.method_17783() == class_239.class_240.field_1333 || hit.method_17781()) return Double.NaN;
                return hit.method_17784().field_1351;
            } catch (Throwable t) {
                return y;
            }
        }

        @Override
        public boolean sees(double x1, double y1, double z1, double x2, double y2, double z2) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) return true;
            try {
                class_3965 hit = mc.field_1687.method_17742(new class_3959(
                        new class_243(x1, y1, z1),
                        new class_243(x2, y2, z2),
                        class_3959.class_3960.field_23142,
                        class_3959.class_242.field_1348,
                        class_3726.method_16194()));
                // The sight line is clear only when the ray hits nothing.
                return hit.method_17783() == class_239.class_240.field_1333;
            } catch (Throwable t) {
                return true;
            }
        }
    };

    /** A pokemon by id: "chosen", "selected", a scene pokemon or a slide demo one. */
    IntroMon mon(String id) {
        if (id == null) return null;
        // "chosen" and "selected" are aliases; selected exists only during a starter step.
        if (id.equals("chosen")) return chosen;
        if (id.equals("selected")) return starter != null ? mons.get("starter_" + (starter.sel + 1)) : null;
        IntroMon m = mons.get(id);
        // Slide demo pokemon are found by id only when no scene pokemon has that id.
        if (m == null && slides != null) {
            for (IntroMon d : slides.demo) if (d.id.equals(id)) return d;
        }
        return m;
    }

    private double[] mark(String name, int depth) {
        // The depth limit stops cycles, for example a mark relative to itself, which gives null.
        if (depth > 6) return null;
        JsonElement e = markDefs.get(name);
        if (e == null) e = DEFAULT_MARKS.get(name);
        if (e == null) {
            // "player" falls back to the stored transform only when no mark named player exists.
            return name.equals("player") ? playerMarkFallback : null;
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (a.size() < 3) return null;
            // At least 5 values; three-value arrays get yaw and pitch 0.
            double[] out = new double[Math.max(5, a.size())];
            for (int i = 0; i < a.size() && i < out.length; i++) out[i] = a.get(i).getAsDouble();
            if (a.size() < 4) {
                out[3] = 0;
                out[4] = 0;
            }
            return out;
        }
        if (!e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        // A base that does not resolve makes this mark null too.
        double[] base = mark(IntroJson.str(o, "rel", "player"), depth + 1);
        if (base == null) return null;
        double by = base.length > 3 ? base[3] : 0;
        double yaw = Math.toRadians(by);
        // forward and right follow the base's yaw; with base yaw 180, forward 2 moves 2 toward -z
        // and right 1.1 moves 1.1 toward +x.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double f = IntroJson.num(o, "forward", 0), s = IntroJson.num(o, "right", 0), u = IntroJson.num(o, "up", 0);
        // yaw adds to the base's yaw; pitch is absolute.
        return new double[]{base[0] + fx * f + rx * s, base[1] + u, base[2] + fz * f + rz * s,
                by + IntroJson.num(o, "yaw", 0), IntroJson.num(o, "pitch", 0)};
    }

    /** A scene mark only when it is a literal coordinate array, else null. */
    private double[] rawMark(String name) {
        JsonElement e = markDefs.get(name);
        // Only literal arrays count; relative marks would need the player's start pose, which does
        // not exist yet.
        return (e != null && e.isJsonArray()) ? mark(name, 0) : null;
    }

    /**
     * Default marks fill in names the scene does not define; scene marks with the same name win.
     */
    private static final Map<String, JsonElement> DEFAULT_MARKS = new HashMap<>();
    static {
        // Default marks, relative to the player unless another base is named.
        rel("professor_start", 7.5, 0, 0, 180);
        // Turned 180 degrees so the professor faces back toward the player.
        rel("professor_stop", 3.4, 0, 0, 180);
        // The three starters stand 2 ahead, 1.1 apart, facing the player.
        rel("starter_1", 2.0, -1.1, 0, 180);
        rel("starter_2", 2.0, 0.0, 0, 180);
        rel("starter_3", 2.0, 1.1, 0, 180);
        rel("buddy", 0.9, 1.1, 0, 0);
        // Camera marks are raised about two blocks, behind and to the side of the player.
        rel("cam_starters", -1.3, -1.4, 2.3, 0);
        rel("cam_lab", -2.6, 1.2, 1.9, 0);
        person("professor_wake", 0.45, 1.2, 1.1);
        person("professor_counter", 3.4, -1.8, 0.0);
        person("professor_side", 2.6, -2.2, 0.0);
        // The player's own spot: never moved by the free-spot search.
        rel("hero", 0, 0, 0, 0);
        // free set to false keeps the player's spot exactly as measured.
        DEFAULT_MARKS.get("hero").getAsJsonObject().addProperty("free", false);
        rel("hero_meet", -0.15, 0.6, 0.0, 0);
        rel("hero_bond", -0.4, 0.0, 0.0, 0);
        rel("buddy_front", 0.5, 0.0, 0.0, 180);
        // These are based on marks not defined here; they resolve only when the scene supplies
        // those bases.
        rel("capture_thrower", "cam_capture", 2.6, -1.35, -1.62, 0);
        rel("battle_a", "capture_target", 0.0, 1.3, 0.0, 0);
        rel("battle_b", "capture_target", 0.0, -1.3, 0.0, 0);
        rel("professor_bye", "takeoff_1", -1.5, 3.2, -1.2, 0);
    }

    /**
     * A default mark for a person relative to the player, turned around and facing the
     * player; {@code keep} is the distance to keep from the player when positive.
     */
    private static void person(String name, double forward, double right, double keep) {
        // The standing search is on by default for these; face turns the found spot toward the
        // player.
        rel(name, "player", forward, right, 0.0, 180);
        JsonObject o = DEFAULT_MARKS.get(name).getAsJsonObject();
        o.addProperty("face", true);
        // keep is set only when positive, so 0 means no minimum distance.
        if (keep > 0) o.addProperty("keep", keep);
    }

    /** A default mark relative to the player. */
    private static void rel(String name, double forward, double right, double up, double yaw) {
        rel(name, "player", forward, right, up, yaw);
    }

    /** A default mark relative to another mark. */
    private static void rel(String name, String base, double forward, double right, double up, double yaw) {
        JsonObject o = new JsonObject();
        o.addProperty("rel", base);
        o.addProperty("forward", forward);
        o.addProperty("right", right);
        o.addProperty("up", up);
        o.addProperty("yaw", yaw);
        DEFAULT_MARKS.put(name, o);
    }

    /** Fills the name placeholders of dialogue text and applies colour codes. */
    String fill(String s) {
        if (s == null) return "";
        IntroActor prof = actors.get("professor");
        // A named player wins over the local name, and an unset starter reads as "it".
        return IntroJson.colorize(s
                .replace("%player%", playerName.isEmpty() ? me() : playerName)
                .replace("%starter%", chosenName.isEmpty() ? "it" : chosenName)
                .replace("%professor%", prof != null ? prof.name : "the professor"));
    }

    private static String me() {
        class_310 mc = class_310.method_1551();
        // Without a player, "Trainer" is used.
        return mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "Trainer";
    }

    /** The translated display name of a species, or its capitalized id. */
    static String displayName(String species) {
        if (species == null || species.isEmpty()) return "";
        String key = "cobblemon.species." + species.toLowerCase(Locale.ROOT) + ".name";
        // When the translation returns the key unchanged, the id is capitalised instead; "xyz"
        // with no translation gives "Xyz".
        String t = class_2561.method_43471(key).getString();
        return t.equals(key) ? cap(species) : t;
    }

    static String cap(String s) {
        // Only the first character is upper-cased; the rest is kept.
        return (s == null || s.isEmpty()) ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ---------- rendering ----------

    /** World-render hook: runs the per-frame pass unless the camera already did, then draws. */
    static void renderAll(WorldRenderContext ctx) {
        IntroScene s = ACTIVE;
        if (s == null || s.phase != Phase.PLAY) return;
        try {
            // The per-frame pass runs here only when the camera hook skipped it this frame; the
            // flag is reset for the next frame.
            if (!s.steppedByCamera) s.perFrame();
            s.steppedByCamera = false;
            long began = System.nanoTime();
            s.render(ctx);
            // Drawing time is passed to the ride meter.
            if (s.ride != null) s.ride.perfDraw((System.nanoTime() - began) / 1e9);
        } catch (Throwable t) {
            LOG.error("[Intro] render", t);
            s.crash(t);
        }
    }

    private void render(WorldRenderContext ctx) {
        // A fresh matrix stack is used when the context gives none.
        class_4587 ps = ctx.matrixStack() != null ? ctx.matrixStack() : new class_4587();
        class_310 mc = class_310.method_1551();
        class_243 camPos = ctx.camera().method_19326();
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        float partial = ctx.tickCounter().method_60637(false);
        for (IntroActor a : actors.values()) {
            // A "self" actor is drawn only while the camera is away from the eyes.
            if (a.self && !lastDetached) continue;
            a.render(ps, buffers, camPos, light(a.x, a.y + 1.0, a.z));
        }
        // Buffers are flushed between groups so actors are drawn before pokemon and effects.
        buffers.method_22993();
        for (IntroMon m : mons.values()) m.render(ps, buffers, camPos, partial);
        if (ride != null) ride.renderRider(ps, buffers, camPos);
        if (chosen != null && !mons.containsValue(chosen)) chosen.render(ps, buffers, camPos, partial);
        if (slides != null) slides.render(ps, buffers, camPos, partial);
        for (IntroMon m : mons.values()) if (m.shine != null) m.shine.world(ps, buffers, camPos);
        if (ride != null) ride.renderLight(ps, buffers, camPos);
        buffers.method_22993();

        // The selection arrow is drawn last.
        if (starter != null && starter.state == StarterStep.CHOOSE) {
            IntroMon m = mons.get("starter_" + (starter.sel + 1));
            if (m != null) marker(ctx, ps, buffers, m, camPos);
        }
        // A final flush makes sure the arrow is drawn this frame.
        buffers.method_22993();
    }

    /** The bobbing arrow over the selected starter. */
    private void marker(WorldRenderContext ctx, class_4587 ps, class_4597 buffers,
                        IntroMon m, class_243 camPos) {
        class_327 font = class_310.method_1551().field_1772;
        // The arrow floats 0.35 above the pokemon, at least 0.5 over its feet, bobbing 0.08 at 5
        // radians per second.
        double top = m.y + Math.max(0.5, m.entity.method_17682() * m.scale()) + 0.35
                + 0.08 * Math.sin(now() * 5.0);
        ps.method_22903();
        try {
            ps.method_22904(m.x - camPos.field_1352, top - camPos.field_1351, m.z - camPos.field_1350);
            // The camera rotation makes the arrow always face the viewer.
            ps.method_22907(ctx.camera().method_23767());
            float size = 0.03f;
            // Negative y scale turns the text upright in world space; the glyph is centred by half
            // its width.
            ps.method_22905(size, -size, size);
            String text = "▼";
            float left = -font.method_1727(text) / 2f;
            font.method_27521(text, left, 0, accent, false, ps.method_23760().method_23761(), buffers,
                    class_327.class_6415.field_33994, 0, 15728880);
        } catch (Throwable ignored) {
        } finally {
            ps.method_22909();
        }
    }

    // ---------- finishing ----------

    void finish(boolean notify) {
        if (finished) return;
        // Set first so a re-entrant call from cleanup returns at once.
        finished = true;
        phase = Phase.CLOSING;
        // Only a normal finish tells the server the scene is done.
        if (notify) IntroClient.send(IntroPackets.IN_DONE, Integer.toString(session));
        cleanup();
        // ACTIVE is cleared only if still this scene, so a newer scene started meanwhile is kept.
        if (ACTIVE == this) ACTIVE = null;
        // Keep the fade over the screen a little after the scene ends.
        releaseAt = now() + 1.3;
    }

    void abort(boolean restore) {
        // Unlike finish, abort sends nothing and sets no release delay; restore decides whether
        // effects are reset at once.
        if (finished) return;
        finished = true;
        phase = Phase.CLOSING;
        cleanup();
        if (ACTIVE == this) ACTIVE = null;
        if (restore) restoreFx(0.5);
    }

    private void fail(String why) {
        if (finished) return;
        // The reason goes to the server before teardown.
        IntroClient.send(IntroPackets.IN_FAIL, session + "|" + why);
        abort(true);
    }

    private void crash(Throwable t) {
        // Errors before the start count as a failure; errors while playing end the scene normally.
        if (phase == Phase.WAIT) fail("error");
        else finish(true);
    }

    private void cleanup() {
        // The ride is nulled first so the performance hooks stop reporting during teardown.
        ride = null;
        IntroShow.release();
        IntroEmotes.stopArms();
        // Put the camera perspective back.
        if (viewBefore != null) {
            // The earlier perspective is restored only when begin() changed it.
            try { class_310.method_1551().field_1690.method_31043(viewBefore); }
            catch (Throwable ignored) {}
            viewBefore = null;
        }
        IntroShine.release();
        for (IntroMon m : mons.values()) m.discard();
        mons.clear();
        // The chosen starter is outside mons and is discarded separately.
        if (chosen != null) chosen.discard();
        chosen = null;
        if (slides != null) slides.clearDemo();
        slides = null;
        dialog = null;
        starter = null;
        actors.clear();
        class_310 mc = class_310.method_1551();
        // The screen is closed only while it is the intro screen, leaving any other open screen
        // alone.
        if (mc.field_1755 instanceof IntroScreen) mc.method_1507(null);
    }

    /** Resets the screen effects and fades the cover out. */
    static void restoreFx(double fadeTime) {
        // Eyes open, blur and bars fade out, FOV reset, HUD back on, then the cover fades over the
        // given time.
        fx("eyes", 1.0, 0.0, null, null);
        fx("blur", 0.0, 0.3, null, null);
        fx("bars", 0.0, 0.3, null, false);
        fx("fov", 0.0, 0.0, null, null);
        fx("hud", null, null, null, true);
        fx("fade", 0.0, fadeTime, null, null);
    }

    // ---------- plumbing ----------

    static double now() { return System.nanoTime() / 1e9; }

    /**
     * The int form exists so calls with whole-number literals box into the Double form.
     */
    static void fx(String type, int value, double time, String color, Boolean on) { fx(type, Double.valueOf(value), Double.valueOf(time), color, on); }

    static void fx(String type, Double value, Double time, String color, Boolean on) {
        try {
            IntroFx.FxDef f = new IntroFx.FxDef();
            f.type = type;
            f.value = value;
            f.time = time;
            f.color = color;
            f.on = on;
            IntroFx.apply(f, null);
        } catch (Throwable t) {
            // Effect errors are logged and swallowed so they never break the scene.
            LOG.warn("[Intro] effect {}: {}", type, t.toString());
        }
    }

    static void sound(String id, float volume, float pitch) {
        if (id == null || id.isBlank()) return;
        try {
            class_2960 rl = class_2960.method_12829(id);
            class_310 mc = class_310.method_1551();
            // Ids that fail to parse, or whose lookup returns null, are skipped silently.
            if (rl == null || mc.method_1483().method_4869(rl) == null) return;
            mc.method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(rl), pitch, volume));
        } catch (Throwable ignored) {}
    }

    static int light(double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        try {
            // A fixed fallback light value is used without a world or on error.
            return mc.field_1687 == null ? 0xF000F0
                    : class_761.method_23794(mc.field_1687, class_2338.method_49637(x, y, z));
        } catch (Throwable t) {
            return 0xF000F0;
        }
    }

    static void puff(double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // Eight particles spread 0.6 wide and 0.4 up, drifting upward.
        for (int i = 0; i < 8; i++) mc.field_1687.method_8406(class_2398.field_11203,
                x + (RNG.nextDouble() - 0.5) * 0.6, y + RNG.nextDouble() * 0.4, z + (RNG.nextDouble() - 0.5) * 0.6,
                0, 0.03, 0);
    }

    static void sparkle(double x, double y, double z, int n) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // n particles from one point with small random velocities.
        for (int i = 0; i < n; i++) mc.field_1687.method_8406(class_2398.field_11207,
                x, y, z, (RNG.nextDouble() - 0.5) * 0.25, RNG.nextDouble() * 0.2, (RNG.nextDouble() - 0.5) * 0.25);
    }

    /** A value eased from one level to another over a time span on the {@link #now()} clock. */
    @Environment(EnvType.CLIENT)
    static final class Anim {
        /**
         * Times come from now(); dur 0 means it holds at the target.
         */
        double from, to, start, dur;
        double at(double now) {
            if (dur <= 0 || now >= start + dur) return to;
            if (now <= start) return from;
            // Between start and end, eased with smoothstep; from 1.3 to 0.12 over 3 s, it reads
            // about 0.71 at 1.5 s.
            return from + (to - from) * IntroScene.smooth((now - start) / dur);
        }
        /** Eases from the current value to {@code target} over {@code seconds}. */
        void go(double target, double seconds) {
            double n = IntroScene.now();
            // Starts from the current eased value, so retargeting mid-ease does not jump.
            from = at(n);
            to = target;
            start = n;
            dur = Math.max(0, seconds);
        }
        /** Jumps to {@code v}. */
        void set(double v) { from = to = v; dur = 0; }
    }

}

/*
 * Plays the intro client end to end through the Game harness: each test boots, clears any scene,
 * then feeds server messages built by s2c() from an op and JSON, and checks the "[to server]"
 * lines and drawn text the harness gives back. begin() opens a scene under a new session number
 * from the shared counter, then ticks in real time through until() until IntroScene.ACTIVE has
 * left its WAIT phase. Tests then drive keys and ticks and read IntroScene.ACTIVE's fields
 * directly. Camera, camera() and hook() call the intro mixins' handlers by reflection to check the
 * camera, HUD and FOV hooks.
 */
package com.ralverix.townextend.client.intro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ralverix.townextend.Game;
import com.ralverix.townextend.client.mixins.IntroCameraMixin;
import com.ralverix.townextend.client.mixins.IntroGameRendererMixin;
import com.ralverix.townextend.client.mixins.IntroGuiMixin;
import host.Launch;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_9779;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The intro as the player meets it: IntroClient.register() runs as the host's client part, the
 * customtutorialtown server is stood in for by s2c lines, and what the client sends prints as
 * [to server]. The game's camera and HUD hooks are the intro mixins' handlers, called as their
 * targets would call them.
 */
class IntroClientTest {
    /**
     * Binary name of the nested payload class handed to Game.s2c; the '$' marks S2C as nested in
     * IntroPackets.
     */
    static final String S2C = "com.ralverix.townextend.packets.intro.IntroPackets$S2C";
    /**
     * JSON member spliced into scene objects; "Oak" is the name the screen checks look for.
     */
    static final String PROFESSOR = "\"actors\":{\"professor\":{\"name\":\"Oak\"}}";
    /**
     * Static, so it keeps growing across all tests; every start pre-increments it, so the first
     * scene is session 101 and no two scenes share an id, whatever order JUnit picks.
     */
    static int session = 100;

    @BeforeEach
    void noScene() throws Exception {
        // Sends op 2 for session 0 and ticks twice, then presses esc up to four times while
        // class_310.method_1551().field_1755 is non-null, so each test begins from a fresh boot
        // with that field cleared.
        Game.boot();
        Game.run(s2c(2, "{\"session\":0}"), "tick 2");
        for (int i = 0; i < 4 && class_310.method_1551().field_1755 != null; i++) Game.run("esc");
    }

    /**
     * Passes the JSON through unchanged, so callers escape their own double quotes.
     */
    static String s2c(int op, String json) {
        return Game.s2c(S2C, op, json);
    }

    /** Starts a scene in a new session and plays until it has begun; returns the session. */
    static int begin(String scene) {
        int s = ++session;
        List<String> out = Game.run(s2c(1, "{\"session\":" + s + ",\"scene\":" + scene + "}"));
        // The start alone must not yield op 2: the scene first sits in WAIT.
        assertFalse(Game.saw(out, "[to server] C2S[op=2"), "it waits before it begins");
        // The op 2 reply, carrying the session number, must show among the lines logged over the
        // ticks that took the phase out of WAIT.
        List<String> later = until(() -> IntroScene.ACTIVE != null && IntroScene.ACTIVE.phase != IntroScene.Phase.WAIT);
        assertTrue(later.contains("[to server] C2S[op=2, text=" + s + "]"), later.toString());
        Game.run("tick");
        return s;
    }

    /** Client ticks, each with its world frame, in real time (the intro's clock), until the condition holds. */
    static List<String> until(BooleanSupplier done) {
        // Marks where the log stands, so only lines added during these ticks are returned.
        int from = Launch.log.size();
        // At most 400 ticks, each followed by a 25 ms sleep: at least 10 s of wall time before
        // giving up; the sleeps matter because the intro runs on real time, not tick counts.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Game.run("tick");
            sleep(25);
        }
        // Checked again after the loop, so running out of ticks fails as "timed out" instead of
        // returning.
        assertTrue(done.getAsBoolean(), "timed out");
        // A copy, so later log growth does not change the list the caller holds.
        return List.copyOf(Launch.log.subList(from, Launch.log.size()));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns the checked interrupt into an unchecked one, so callers and lambdas need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    static boolean drawn(String text) {
        // Only lines indented by two spaces count as drawn text, so headers such as "[screen]
        // IntroScreen" never match; the match is by substring.
        return Game.run("screen").stream().anyMatch(l -> l.startsWith("  ") && l.contains(text));
    }

    // ---- the game's hooks, as the mixin targets call them ----

    /** A camera as the game sets it up: the intro mixin's handler runs at the end of setup. */
    static final class Camera extends IntroCameraMixin {
        /**
         * Hold the last position and angles the handler set, for the test to read.
         */
        double x, y, z;
        float yaw, pitch;

        @Override protected void method_19327(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        @Override protected void method_19325(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }
        /**
         * The getters return what the setters stored, so a handler that reads pitch or yaw back
         * sees its own values.
         */
        @Override public float method_19329() { return pitch; }
        @Override public float method_19330() { return yaw; }
    }

    static Camera camera() {
        Camera c = new Camera();
        // Calls the handler with null for the class_1922 argument,
        // class_310.method_1551().field_1724 for the class_1297 one, false, false, 0 and a
        // CallbackInfo built with false, then returns the camera as the handler left it.
        hook(IntroCameraMixin.class, c, "townextend$intro",
                new Class<?>[]{class_1922.class, class_1297.class, boolean.class, boolean.class, float.class, CallbackInfo.class},
                null, class_310.method_1551().field_1724, false, false, 0f, new CallbackInfo("method_19321", false));
        return c;
    }

    /**
     * getDeclaredMethod finds only methods declared on the mixin class itself; any reflection
     * failure, including an exception thrown inside the handler, surfaces as
     * IllegalStateException.
     */
    static Object hook(Class<?> mixin, Object self, String name, Class<?>[] types, Object... args) {
        try {
            Method m = mixin.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(self, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- jobs ----

    @Test
    void joiningSendsTheHello() {
        // The hello goes out while joining in boot, before any test step, so it is searched for in
        // the whole log, not a slice.
        assertTrue(Launch.log.contains("[to server] C2S[op=1, text=intro-v1]"), Launch.log.toString());
    }

    @Test
    void aStartWithoutASceneAnswersEmpty() {
        // A start with no scene member gets op 6 with "session|empty" and leaves no active scene.
        List<String> out = Game.run(s2c(1, "{\"session\":12}"));
        assertTrue(out.contains("[to server] C2S[op=6, text=12|empty]"), out.toString());
        assertEquals(null, IntroScene.ACTIVE);
    }

    @Test
    void aStartWaitsThenBeginsWithTheScreenAndPlaysItsBeats() {
        // %player% is filled with the player's name, "Player"; the 30 s wait keeps the scene open
        // while the test looks.
        begin("{" + PROFESSOR + ",\"beats\":[{\"type\":\"say\",\"text\":\"Welcome, %player%!\"},{\"type\":\"wait\",\"seconds\":30}]}");
        List<String> screen = Game.run("key space", "screen");
        assertTrue(screen.contains("[screen] IntroScreen"), screen.toString());
        assertTrue(drawn("Oak") && drawn("Welcome, Player!"), screen.toString());
    }

    @Test
    void dialogueAdvancesWithTheKeysAndAnAnswerGoesToTheServer() {
        int s = begin("{" + PROFESSOR + ",\"beats\":["
                + "{\"type\":\"say\",\"text\":[\"First page\",\"Second page\"]},"
                + "{\"type\":\"ask\",\"id\":\"color\",\"text\":\"Which one?\",\"options\":[{\"text\":\"Red\",\"value\":\"red\"},{\"text\":\"Blue\",\"value\":\"blue\"}]},"
                + "{\"type\":\"wait\",\"seconds\":30}]}");
        Game.run("key space");
        assertTrue(drawn("First page"));
        Game.run("key space", "key space");
        assertTrue(drawn("Second page"));
        Game.run("key space", "key space", "tick");
        Game.run("key space");
        assertTrue(drawn("Which one?") && drawn("Red") && drawn("Blue"));
        // down moves the choice from Red to Blue and space answers; op 3 carries session|id|value,
        // the option's value "blue" and not its text "Blue".
        List<String> out = Game.run("key down", "key space");
        assertTrue(out.contains("[to server] C2S[op=3, text=" + s + "|color|blue]"), out.toString());
    }

    /**
     * One category, "kanto", with three species in order, so index 2 is squirtle.
     */
    static final String STARTERS = "\"starters\":{\"categories\":[{\"name\":\"kanto\",\"pokemon\":["
            + "{\"species\":\"bulbasaur\"},{\"species\":\"charmander\"},{\"species\":\"squirtle\"}]}]}";

    /** A starter scene, with the third starter picked (the middle one is selected first) and confirmed. */
    static int pickStarter() {
        // %starter% in the after line is filled once the server grants the pick.
        int s = begin("{" + PROFESSOR + "," + STARTERS + ",\"beats\":[{\"type\":\"starter\",\"after\":\"Look after %starter%!\"},"
                + "{\"type\":\"wait\",\"seconds\":30}]}");
        // right moves the selection from the middle starter (index 1) to index 2.
        Game.run("tick", "key right", "key space", "key space");
        List<String> out = Game.run("key space");
        // op 4 carries session|category|index: "kanto" and 2, zero-based.
        assertTrue(out.contains("[to server] C2S[op=4, text=" + s + "|kanto|2]"), out.toString());
        return s;
    }

    @Test
    void aGrantedStarterHopsOverAndTheProfessorSaysSo() {
        int s = pickStarter();
        // op 3 with ok true grants the pick; the species "squirtle" is shown capitalised as
        // "Squirtle" in the after line.
        Game.run(s2c(3, "{\"session\":" + s + ",\"ok\":true}"));
        until(() -> IntroScene.ACTIVE.dialog != null && IntroScene.ACTIVE.dialog.text().startsWith("Look after"));
        Game.run("key space");
        assertTrue(drawn("Look after Squirtle!"));
    }

    @Test
    void aRefusedStarterShowsTheServersMessage() {
        int s = pickStarter();
        // With ok false the server's message is what gets drawn.
        Game.run(s2c(3, "{\"session\":" + s + ",\"ok\":false,\"message\":\"You have a partner already\"}"), "tick", "key space");
        assertTrue(drawn("You have a partner already"));
    }

    @Test
    void slidesTurnWithTheKeysAndARideSendsTheFollowPosition() {
        // A "#x,y,z" point lands at those coordinates, as the camera test shows for "#4,72,4", so
        // this path runs 800 blocks along x at height 90.
        int s = begin("{" + PROFESSOR + ",\"beats\":["
                + "{\"type\":\"slides\",\"title\":\"Basics\",\"chapters\":[{\"title\":\"Catching\",\"text\":\"Throw a ball\"},{\"title\":\"Battling\",\"text\":\"Win a fight\"}]},"
                + "{\"type\":\"ride\",\"species\":\"dragonite\",\"start\":\"flying\",\"path\":[\"#0,90,0\",\"#400,90,0\",\"#800,90,0\"]," + NO_WAIT
                + "\"cruise\":60,\"show\":\"full\",\"storm\":false,\"cuts\":false,\"flock\":false,\"end\":\"fade\"},"
                + "{\"type\":\"wait\",\"seconds\":30}]}");
        sleep(1300); // a chapter turns after 1.2 s on it
        // Chapter titles are drawn upper-case: "Catching" shows as "CATCHING".
        assertTrue(drawn("CATCHING") && drawn("Throw a ball"));
        Game.run("key space", "tick");
        sleep(1300);
        assertTrue(drawn("BATTLING") && drawn("Win a fight"));
        List<String> out = Game.run("key space", "tick");
        // The list from the space press is replaced: only lines logged while the ride flies past
        // 60 blocks are checked.
        out = until(() -> IntroScene.ACTIVE.ride != null && IntroScene.ACTIVE.ride.flight.s > 60);
        // Matched by prefix only, as the follow position after "session|" varies from run to run.
        assertTrue(Game.saw(out, "[to server] C2S[op=7, text=" + s + "|"), out.toString());
    }

    /**
     * A ride waits for the world round it and for its model to be drawn once, to read the seat off
     * it, or flies anyway after wait_max (8 s). These rides have their seat set by hand and wait for
     * no chunks, so they fly at once.
     */
    static final String NO_WAIT = "\"seat\":{},\"wait_chunks\":0,";

    @Test
    void aRideBoostsAndRollsOnTheKeysInsideItsWindow() {
        begin("{\"beats\":[{\"type\":\"ride\",\"species\":\"dragonite\",\"start\":\"flying\",\"path\":[\"#0,90,0\",\"#800,90,0\"]," + NO_WAIT
                + "\"cruise\":60,\"show\":\"full\",\"storm\":false,\"cuts\":false,\"flock\":false,\"end\":\"fade\"},"
                + "{\"type\":\"wait\",\"seconds\":30}]}");
        // Taken once, so the conditions below read the same ride across ticks.
        IntroRide ride = IntroScene.ACTIVE.ride;
        // The keys act from half a second of flight before 12% of the way: 66 of 800 blocks at 60.
        Game.run("key space");
        // Still at the start of the flight, outside the window, so the press leaves the cruise at
        // 60.
        assertEquals(60.0, ride.flight.cruise, "no boost before the window");
        // 70 blocks is past the window's start: 12% of 800 is 96, less half a second at 60 (30)
        // gives 66.
        until(() -> ride.flight.s > 70);
        // Read before the press, to time the boost's length.
        double pressed = IntroScene.now();
        Game.run("key space", "key d");
        // 60 times 1.55 is 93, set at once as the cruise.
        assertEquals(93.0, ride.flight.cruise, 1e-9, "a boost flies at 1.55 times the cruise");
        // A roll past 180 is halfway through the whole turn the d key gives.
        until(() -> ride.mount.roll > 180);
        // The speed itself climbs past 80 on its way to the boosted 93.
        until(() -> ride.flight.v > 80);
        // One whole turn to the right in a second, then level again.
        until(() -> Math.abs(ride.mount.roll) < 10);
        // The cruise returns to exactly 60 once the boost ends.
        until(() -> ride.flight.cruise == 60.0);
        assertTrue(IntroScene.now() - pressed >= 1.6, "a boost lasts 1.6 s");
    }

    @Test
    void theEndBeatFadesOutAndSendsDone() {
        // A 0.2 s fade keeps the wait short; the scene must then clear, send op 5 with the session
        // and leave no screen open.
        int s = begin("{\"beats\":[{\"type\":\"end\",\"fade\":0.2}]}");
        List<String> out = until(() -> IntroScene.ACTIVE == null);
        assertTrue(out.contains("[to server] C2S[op=5, text=" + s + "]"), out.toString());
        assertEquals(null, class_310.method_1551().field_1755);
    }

    @Test
    void runningOutOfBeatsEndsTheSceneToo() {
        // An empty beat list reaches the end at once and sends the same op 5.
        int s = begin("{\"beats\":[]}");
        List<String> out = until(() -> IntroScene.ACTIVE == null);
        assertTrue(out.contains("[to server] C2S[op=5, text=" + s + "]"), out.toString());
    }

    @Test
    void stopEndsTheSceneWithoutAReply() {
        int s = begin("{\"beats\":[{\"type\":\"wait\",\"seconds\":30}]}");
        // op 2 with the scene's own session stops it; three ticks let it clear.
        List<String> out = Game.run(s2c(2, "{\"session\":" + s + "}"), "tick 3");
        assertEquals(null, IntroScene.ACTIVE);
        // No C2S line of any op may follow a stop.
        assertFalse(Game.saw(out, "[to server] C2S["), out.toString());
    }

    @Test
    void aFailureBeforePlaySendsItsReason() {
        int s = ++session;
        // "up" is not a number, so reading the player mark fails before play and the reply is op 6
        // with "session|error".
        Game.run(s2c(1, "{\"session\":" + s + ",\"scene\":{\"marks\":{\"player\":[0,\"up\",0]},\"beats\":[]}}"));
        List<String> out = until(() -> IntroScene.ACTIVE == null);
        assertTrue(out.contains("[to server] C2S[op=6, text=" + s + "|error]"), out.toString());
    }

    @Test
    void cameraHudAndPostEffectsGoThroughTheMixins() {
        // "@spot" points the shot at the named mark; hide_entities "all" is what hidesEntity
        // checks at the end.
        begin("{\"hide_entities\":\"all\",\"marks\":{\"spot\":[10,70,10]},\"beats\":["
                + "{\"type\":\"camera\",\"mode\":\"shot\",\"pos\":\"#4,72,4\",\"look\":\"@spot\",\"fov\":35,\"cut\":true},"
                + "{\"type\":\"fx\",\"fx\":\"fov\",\"value\":40,\"time\":0},"
                + "{\"type\":\"fx\",\"fx\":\"title\",\"text\":\"Chapter One\"},"
                + "{\"type\":\"wait\",\"seconds\":30}]}");
        Game.run("tick");
        // Real time, as the title is timed by the clock, not by ticks.
        sleep(100); // the title fades in
        Camera c = camera();
        // The handler has put the camera at the shot's pos, 4,72,4, within 0.01.
        assertEquals(4.0, c.x, 0.01);
        assertEquals(72.0, c.y, 0.01);
        assertEquals(4.0, c.z, 0.01);

        // Made cancellable so the handler is able to cancel the HUD render, which isCancelled
        // reports.
        CallbackInfo hud = new CallbackInfo("method_1753", true);
        // This class_332 keeps what is drawn on it, read back through texts().
        class_332 g = new class_332(class_310.method_1551());
        // An empty anonymous subclass gives an instance to call the handler on; the class_9779
        // lambda returns 0 for any argument.
        hook(IntroGuiMixin.class, new IntroGuiMixin() {}, "townextend$introHideHud",
                new Class<?>[]{class_332.class, class_9779.class, CallbackInfo.class}, g, (class_9779) f -> 0f, hud);
        assertTrue(hud.isCancelled(), "the HUD is hidden");
        assertTrue(g.texts().stream().anyMatch(t -> t.text().contains("Chapter One")), g.texts().toString());

        // Starts holding 70.0, the value the handler replaces.
        CallbackInfoReturnable<Double> fov = new CallbackInfoReturnable<>("method_3196", true, 70.0);
        hook(IntroGameRendererMixin.class, new IntroGameRendererMixin() {}, "townextend$introFov",
                new Class<?>[]{class_4184.class, float.class, boolean.class, CallbackInfoReturnable.class}, new class_4184(), 0f, true, fov);
        // The fx sets 40 at once with time 0 (without a time it eases there over 1 s), and the shot's
        // FOV over the player's, 35 of 70, scales it.
        assertEquals(20.0, fov.getReturnValue(), 1e-9);
        // With hide_entities "all", even a class_1297 built from null and field_1687 counts as
        // hidden.
        assertTrue(IntroScene.hidesEntity(new class_1297(null, class_310.method_1551().field_1687)), "entities are hidden");
    }

    // ---- the beat flow ----

    @Test
    void ifAndGotoFollowTheAnswer() {
        // answers presets seen to "yes", so the if goes to the short label and the long branch
        // with its goto never runs.
        begin("{" + PROFESSOR + ",\"answers\":{\"seen\":\"yes\"},\"beats\":["
                + "{\"type\":\"if\",\"answer\":\"seen\",\"equals\":\"yes\",\"goto\":\"short\",\"else\":\"long\"},"
                + "{\"type\":\"label\",\"name\":\"long\"},{\"type\":\"say\",\"text\":\"The long way\"},{\"type\":\"goto\",\"label\":\"done\"},"
                + "{\"type\":\"label\",\"name\":\"short\"},{\"type\":\"say\",\"text\":\"The short way\"},"
                + "{\"type\":\"label\",\"name\":\"done\"},{\"type\":\"say\",\"text\":\"The end\"},{\"type\":\"wait\",\"seconds\":30}]}");
        Game.run("key space");
        assertTrue(drawn("The short way"));
        // Labels take no key press: after the short line the flow passes the done label straight
        // to "The end".
        Game.run("key space", "tick", "key space");
        assertTrue(drawn("The end"));
        // The 30 s wait at the end keeps the scene active.
        assertNotNull(IntroScene.ACTIVE);
    }
}

/*
 * Checks the intro's pure helpers without booting the game: IntroJson's readers on a missing
 * object, a JSON null and values of the wrong kind, plus color parsing; IntroShowMath's clock,
 * tempo, tilt, flight plan, storm and sun curves, boost timing and flock formation, against worked
 * numbers; and IntroPath's walk by distance, its clamping at the ends, angle conventions and
 * smoothing. Each test builds its own inputs and shares no state with the others.
 */
package com.ralverix.townextend.client.intro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The rules the intro rests on: how the scene JSON reads when a value is missing, null or of the
 * wrong kind, the show's timing math, and the path the flights and walks follow.
 */
class IntroRulesTest {
    /**
     * getAsJsonObject throws if the text is not a JSON object.
     */
    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    // ---- IntroJson ----

    @Test
    void noObjectReadsAsTheDefaultsAndEmptyLists() {
        // With no object every scalar reader gives its default, obj gives null, and the list
        // readers give empty lists, never null.
        assertEquals("d", IntroJson.str(null, "k", "d"));
        assertEquals(2.5, IntroJson.num(null, "k", 2.5));
        assertTrue(IntroJson.bool(null, "k", true));
        assertEquals(7, IntroJson.integer(null, "k", 7));
        assertNull(IntroJson.obj(null, "k"));
        assertTrue(IntroJson.objects(null, "k").isEmpty());
        assertEquals(0, IntroJson.arr(null, "k").size());
        assertTrue(IntroJson.lines(null, "k").isEmpty());
    }

    @Test
    void aJsonNullReadsAsTheDefault() {
        // Mixes a string, a null, an object and a number, to see which each list reader keeps.
        JsonObject o = json("{\"k\":null,\"list\":[\"a\",null,{\"x\":1},2]}");
        assertNull(IntroJson.str(o, "k", null));
        assertEquals(3.0, IntroJson.num(o, "k", 3));
        assertFalse(IntroJson.bool(o, "k", false));
        assertNull(IntroJson.obj(o, "k"));
        assertTrue(IntroJson.lines(o, "k").isEmpty());
        // The number 2 reads as the line "2"; the null and the object are dropped.
        assertEquals(List.of("a", "2"), IntroJson.lines(o, "list"), "only the primitives of an array are lines");
        // Only {"x":1} is an object, so the list holds one.
        assertEquals(1, IntroJson.objects(o, "list").size());
    }

    @Test
    void aValueOfTheWrongKindReadsAsTheDefaultAndTextIsReadWhereItParses() {
        JsonObject o = json("{\"obj\":{\"a\":1},\"n\":\"12.5\",\"word\":\"abc\",\"yes\":true,\"t\":\" TRUE \",\"one\":1,\"cut\":2.7,\"line\":\"hi\"}");
        // An object is not text, so the default; a number reads as its text "1".
        assertEquals("d", IntroJson.str(o, "obj", "d"));
        assertEquals("1", IntroJson.str(o, "one", "d"));
        // Text that parses as a number is read; "abc" does not, so -1 comes back.
        assertEquals(12.5, IntroJson.num(o, "n", 0));
        assertEquals(-1.0, IntroJson.num(o, "word", -1));
        assertTrue(IntroJson.bool(o, "yes", false));
        // Text is trimmed and read regardless of case, so " TRUE " is true.
        assertTrue(IntroJson.bool(o, "t", false));
        assertFalse(IntroJson.bool(o, "one", false), "1 is not a boolean");
        // 2.7 is cut to 2, not rounded to 3.
        assertEquals(2, IntroJson.integer(o, "cut", 0));
        assertEquals(0, IntroJson.arr(o, "obj").size());
        // A single string reads as a one-line list.
        assertEquals(List.of("hi"), IntroJson.lines(o, "line"));
    }

    @Test
    void colorsReadAsOpaqueArgbUnlessTheyGiveAlphaAndColorizeTakesNull() {
        // Six hex digits get alpha FF; surrounding spaces and '#' are skipped and lower case is
        // read.
        assertEquals(0xFFFF8800, IntroJson.color(" #ff8800 ", 1));
        // Eight digits keep their own alpha, here 80.
        assertEquals(0x80FF8800, IntroJson.color("80FF8800", 1));
        // The three-digit short form, non-hex digits and null all give the fallback.
        assertEquals(1, IntroJson.color("#FFF", 1));
        assertEquals(1, IntroJson.color("#GG0000", 1));
        assertEquals(1, IntroJson.color(null, 1));
        assertEquals("", IntroJson.colorize(null));
        assertEquals("\u00A7aHi", IntroJson.colorize("&aHi"));
    }

    // ---- IntroShowMath ----

    @Test
    void theClockHandsOutWholeTicksAtItsRateAndHoldsBackThosePastSix() {
        IntroShowMath.Clock c = new IntroShowMath.Clock();
        // The clock adds its rate each tick and hands out whole ticks.
        c.rate = 0.1;
        int n = 0;
        for (int i = 0; i < 9; i++) n += c.tick();
        assertEquals(0, n);
        // Ten additions of 0.1 make 0.9999999999999999 in doubles, yet the tenth tick still yields
        // one.
        assertEquals(1, c.tick(), "ten ticks at 0.1 make one, though the sum comes to 0.9999…");
        c.rate = 10;
        // Rate 10 makes ten whole ticks; six are handed out and four held back.
        assertEquals(6, c.tick());
        // The four held ticks show in partial: 4 plus a fraction of 0.
        assertEquals(4.0, c.partial(0f), 1e-6);
        c.rate = 0;
        // At rate 0 the held four still come out, and after them nothing.
        assertEquals(4, c.tick(), "the ticks past six come on the next tick");
        assertEquals(0, c.tick());
    }

    @Test
    void theTempoSlowsInDivesAndSpeedsUpInClimbsBoostsTakeOffsAndLandings() {
        // hover is a flat 1.35; under fly with the other arguments fixed, a fourth argument of 25
        // lowers 0.72 to 0.28 and -22 raises it to 1.5.
        assertEquals(1.35, IntroShowMath.tempo("hover", 0, false, 0, 100, false, false));
        assertEquals(0.72, IntroShowMath.tempo("fly", 5, false, 0, 100, false, false), 1e-9);
        assertEquals(0.28, IntroShowMath.tempo("fly", 5, false, 25, 100, false, false), 1e-9);
        assertEquals(1.5, IntroShowMath.tempo("fly", 5, false, -22, 100, false, false), 1e-9);
        assertEquals(1.8, IntroShowMath.tempo("fly", 5, false, 0, 100, false, true), 1e-9);
        assertEquals(2.05, IntroShowMath.tempo("fly", 0, true, 0, 100, false, false), 1e-9);
        assertEquals(2.1, IntroShowMath.tempo("fly", 5, false, 0, 6, true, false), 1e-9);
    }

    @Test
    void theNoseTiltsOnlyInFlight() {
        // hover gives 0 whatever the other arguments.
        assertEquals(0.0, IntroShowMath.tilt("hover", 0, true, 30, 3, true));
        assertEquals(-15.0, IntroShowMath.tilt("fly", 0, true, 0, 100, false), 1e-9);
        assertEquals(-19.0, IntroShowMath.tilt("fly", 5, false, 0, 3, true), 1e-9);
        assertEquals(6.0, IntroShowMath.tilt("fly", 5, false, 30, 100, false), 1e-9);
    }

    @Test
    void aLongStormyFlightGetsFourCutsTheTitleAfterTheTopShotAFlockAndTheBoostAfterTheStorm() {
        // 1200 blocks at 20: 60 s. The storm takes at least 12%, the moments start 2 s after it.
        IntroShowMath.Plan p = IntroShowMath.plan(1200, 20, true, true, true);
        // u0 = 0.12 + 2/60, about 0.1533; each = (0.86 - u0) times 60 over 4 cuts = 42.4 / 4 =
        // 10.6 s.
        double u0 = 0.12 + 2 / 60.0, each = (0.86 - u0) * 60 / 4;
        assertEquals(0.12, p.stormUntil, 1e-9);
        assertEquals(4, p.cuts.size());
        for (int i = 0; i < 4; i++) {
            // Cut i sits 0.4 s into its 10.6 s slot, as a fraction of 60 s, with its index and a
            // fixed third value from 2.3, 2.7, 2.6, 2.2.
            assertArrayEquals(new double[]{u0 + (i * each + 0.4) / 60, i, new double[]{2.3, 2.7, 2.6, 2.2}[i]}, p.cuts.get(i), 1e-9);
        }
        // The title comes a quarter second after the second cut.
        assertEquals(p.cuts.get(1)[0] + 0.25 / 60, p.titleAt, 1e-9);
        // The flock starts 28% of the way through the moments: about 0.1533 + 0.28 times 0.7067,
        // about 0.351.
        assertEquals(u0 + 0.28 * (0.86 - u0), p.flockFrom, 1e-9);
        assertEquals(0.84, p.flockTo);
        // The boost window opens half a second before the moments begin.
        assertEquals(u0 - 0.5 / 60, p.boostFrom, 1e-9);
        assertEquals(0.88, p.boostTo);
    }

    @Test
    void aShortCalmFlightHasNoCutsNorFlockAndItsBoostFromTheFloor() {
        // 40 blocks at 20 count as the least, 4 s: 2.96 s of moments are too few for a cut.
        IntroShowMath.Plan p = IntroShowMath.plan(40, 20, false, true, true);
        assertEquals(0.0, p.stormUntil);
        assertTrue(p.cuts.isEmpty());
        // With no storm the moments span 0.12 to 0.86 (0.74 of the flight) and, with no cuts, the
        // title falls at 35% of that, 0.379.
        assertEquals(0.12 + 0.35 * 0.74, p.titleAt, 1e-9);
        // -1 marks a plan with no flock.
        assertEquals(-1.0, p.flockFrom);
        assertEquals(0.04, p.boostFrom, 1e-9);
    }

    @Test
    void theStormGathersHoldsPastTheRoarAndClearsAsTheSunComes() {
        assertEquals(0.5, IntroShowMath.storm(0.55, -1), 1e-9);
        assertEquals(1.0, IntroShowMath.storm(5, 0.8), 1e-9);
        assertEquals(0.5, IntroShowMath.storm(5, 0.85 + 1.3), 1e-9);
        assertEquals(0.0, IntroShowMath.sun(-1));
        assertEquals(0.0, IntroShowMath.sun(1.0));
        assertEquals(0.5, IntroShowMath.sun(0.85 + 0.2 + 1.6), 1e-9);
    }

    @Test
    void aBoostLastsItsTimeAndIsRefusedUntilRechargedWithoutRestarting() {
        // A fresh boost is ready and not yet on.
        IntroShowMath.Boost b = new IntroShowMath.Boost();
        assertTrue(b.ready(0));
        assertFalse(b.on(0));
        assertTrue(b.go(10));
        // Level is 0.5 both 0.075 s in and at 77.5% of the 1.6 s boost, 11.24.
        assertEquals(0.5, b.level(10.075), 1e-9);
        assertEquals(0.5, b.level(10 + 1.6 * 0.775), 1e-9);
        // It ends 1.6 s after the start at 10: on at 11.5, off at 11.7.
        assertTrue(b.on(11.5));
        assertFalse(b.on(11.7));
        // Recharging runs 4.4 s from the start, so 14.3 is too soon and 14.4 is accepted; charge
        // at 12.2 is (12.2 - 10) / 4.4 = 0.5.
        assertFalse(b.go(14.3));
        assertFalse(b.on(14.35), "a refused boost does not start");
        assertEquals(0.5, b.charge(12.2), 1e-9);
        assertTrue(b.go(14.4));
    }

    @Test
    void aFlockFormsInPairsBehindComesInFromBehindAndBelowAndPeelsOffOutwardAndUp() {
        double[] out = new double[3];
        // Results are written into out in place, so one array serves every call.
        IntroShowMath.formation(0, 2, 4, 0, 1, 0, out);
        assertArrayEquals(new double[]{-5.4, 0.5, -4.36}, out, 1e-9);
        IntroShowMath.formation(0, 2, 4, 0, 0, 0, out);
        // With the fifth argument 0 the bird sits below and far behind its place, -10.5 and -48.36
        // against 0.5 and -4.36.
        assertArrayEquals(new double[]{-11.4, -10.5, -48.36}, out, 1e-9);
        IntroShowMath.formation(0, 2, 4, 0, 1, 1, out);
        // With the sixth argument 1 it has moved outward and up, to x -44.4 and y 21.5.
        assertArrayEquals(new double[]{-44.4, 21.5, 9.64}, out, 1e-9);
        IntroShowMath.formation(1, 2, 4, 0, 1, 0, out);
        // Index 1 mirrors index 0's x, 5.4 against -5.4.
        assertEquals(5.4, out[0], 1e-9);
    }

    // ---- IntroPath ----

    static IntroPath path(double[]... points) {
        return new IntroPath(List.of(points));
    }

    @Test
    void aPathGoesThroughItsPointsByDistanceAndHoldsAtItsEnds() {
        IntroPath p = path(new double[]{0, 64, 0}, new double[]{2, 64, 0}, new double[]{20, 64, 0});
        double[] at = new double[3];
        // Length is the sum of the stretches, 2 + 18, and pointAt gives point 1's distance along
        // it, 2.
        assertEquals(20.0, p.length(), 1e-9);
        assertEquals(2.0, p.pointAt(1), 1e-9);
        // Distance 11 falls on the second stretch, 9 past its start at x 2.
        p.at(11, at);
        assertArrayEquals(new double[]{11, 64, 0}, at, 1e-9);
        // Distances before the start and past the end clamp to the end points.
        p.at(-5, at);
        assertArrayEquals(new double[]{0, 64, 0}, at, 1e-9);
        p.at(99, at);
        assertArrayEquals(new double[]{20, 64, 0}, at, 1e-9);
        // Past the end the direction looks back along the last stretch.
        p.direction(30, 1.5, at);
        assertArrayEquals(new double[]{1, 0, 0}, at, 1e-9);
    }

    @Test
    void oneOrARepeatedPointMakesAPathThatStaysPutAndLooksAlongPlusZ() {
        // A single point gives length 0.01, not 0.
        assertEquals(0.01, path(new double[]{5, 70, 5}).length(), 1e-9);
        IntroPath p = path(new double[]{5, 70, 5}, new double[]{5, 70, 5});
        double[] at = new double[3];
        p.at(1, at);
        assertArrayEquals(new double[]{5, 70, 5}, at);
        p.direction(0, 1.5, at);
        // With no way to go the direction is +z.
        assertArrayEquals(new double[]{0, 0, 1}, at);
    }

    @Test
    void yawAndPitchFollowTheGamesWay() {
        // Facing -x is yaw 90; a y slightly over unit length still gives pitch -90.
        assertEquals(90.0, IntroPath.yaw(new double[]{-1, 0, 0}), 1e-9);
        assertEquals(-90.0, IntroPath.pitch(new double[]{0, 1.0000001, 0}), 1e-9);
        // wrap maps into [-180, 180): -190 becomes 170, 540 becomes -180, and -180 stays.
        assertEquals(170.0, IntroPath.wrap(-190), 1e-9);
        assertEquals(-180.0, IntroPath.wrap(540), 1e-9);
        assertEquals(-180.0, IntroPath.wrap(-180), 1e-9);
    }

    @Test
    void theTurnAlongACornerAddsUpToTheHeadingsChangeAcrossTheBackToo() {
        // Heading north (yaw ±180), then west (yaw 90): a quarter turn to the left.
        IntroPath p = path(new double[]{0, 64, 0}, new double[]{0, 64, -30}, new double[]{-30, 64, -30});
        double sum = 0;
        // Sums turn over 0.25-block steps along the 60-block path; the yaw jumps from ±180 to 90,
        // yet the total is within 3 of -90.
        for (double s = 0; s < p.length(); s += 0.25) sum += p.turn(s) * 0.25;
        assertEquals(-90, sum, 3);
    }

    @Test
    void aFollowMovesTheSameInOneStepOrTwoAndAnAngleGoesTheShortWay() {
        // With a last argument of 0 the result jumps to 5, and with a fourth argument of 0 it
        // stays at 1.
        assertEquals(5.0, IntroPath.follow(0, 0, 5, 0.05, 0));
        assertEquals(1.0, IntroPath.follow(1, 0, 5, 0, 1));
        double once = IntroPath.follow(0, 0, 1, 1, 1);
        assertEquals(Math.exp(-1), once, 1e-9);
        // Two chained calls with 0.5 each match one call with 1, so the result does not depend on
        // how time is split.
        assertEquals(once, IntroPath.follow(IntroPath.follow(0, 0, 0.5, 0.5, 1), 0.5, 1, 0.5, 1), 1e-9);
        // From 170 toward -170 the angle goes the short way across 180, landing where a plain
        // follow toward 190 lands once wrapped.
        assertEquals(IntroPath.follow(170, 170, 190, 1, 1), IntroPath.wrap(IntroPath.followAngle(170, 170, -170, 1, 1)), 1e-9);
    }
}

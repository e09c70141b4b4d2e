/*
 * Pins the landing show's timeline by sampling LandingPlan's functions at its named beats: the
 * active camera shot, the lead's height during the fall, the white, title and black fades, the
 * camera shake and the light level. Each check passes a time, and for poses a member index, and
 * compares the result with the value the show is built on. Moving a beat constant moves where
 * these samples land.
 */
package com.ralverix.townextend.client.christmas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The landing's timing: the beats every part of the show is placed on. */
class LandingPlanTest {
    @Test
    void theShotsCutAtImpactAndAfter() {
        // Sampling 0.01 before IMPACT pins the first cut to exactly that beat, not to a step after
        // it.
        assertEquals(0, LandingPlan.shot(LandingPlan.IMPACT - 0.01));
        assertEquals(1, LandingPlan.shot(LandingPlan.IMPACT));
        assertEquals(2, LandingPlan.shot(LandingPlan.SHOT3));
        assertEquals(3, LandingPlan.shot(LandingPlan.SHOT4));
    }

    @Test
    void theLeadWaitsUpHighFallsAndLandsWhileTheOthersFollowLater() {
        // Member 0 is still at DROP height at FALL, is at 25.425 by 1.75 and is at 0.4 on IMPACT.
        assertEquals(LandingPlan.DROP, LandingPlan.fallY(LandingPlan.FALL, 0));
        assertEquals(25.425, LandingPlan.fallY(1.75, 0), 1e-9);
        assertEquals(0.4, LandingPlan.fallY(LandingPlan.IMPACT, 0));
        // At 0.02 past FALL member 1 is hidden while member 0 shows, so each later member starts
        // after the lead.
        assertFalse(LandingPlan.pose(LandingPlan.FALL + 0.02, 1, false).shown, "the second member starts .05 later");
        assertTrue(LandingPlan.pose(LandingPlan.FALL + 0.02, 0, false).shown);
    }

    @Test
    void theScreenFadesInFromWhiteTheTitleComesLateAndTheEndGoesBlack() {
        assertEquals(1, LandingPlan.white(0));
        assertEquals(0, LandingPlan.white(0.65));
        assertEquals(0, LandingPlan.title(LandingPlan.TITLE));
        assertEquals(1, LandingPlan.title(8.0));
        assertEquals(0, LandingPlan.black(LandingPlan.OUT));
        assertEquals(1, LandingPlan.black(LandingPlan.LEN));
        // The shake is 0 just before IMPACT and 0.13 on it, so the jolt starts on the impact beat.
        assertEquals(0, LandingPlan.shake(LandingPlan.IMPACT - 0.01));
        assertEquals(0.13, LandingPlan.shake(LandingPlan.IMPACT), 1e-9);
        // The light level reads 12 during the fall, 15 at IMPACT and 0 by 9.4.
        assertEquals(12, LandingPlan.lightLevel(1.0));
        assertEquals(15, LandingPlan.lightLevel(LandingPlan.IMPACT));
        assertEquals(0, LandingPlan.lightLevel(9.4));
    }
}

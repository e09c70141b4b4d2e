/*
 * Checks how Pred moves the body the client controls, with one Pred.step per simulated tick. Each
 * test adds a fresh entity to the client world at (1000, 100, 1000), names it in Ctrl.entity and
 * moves Ctrl.ticks 100 ahead, so an earlier dodge's cooldown is already over. own() sends a mode 1
 * SyncS2C at the body's position to hand the body to the client. tick() raises Ctrl.ticks before
 * each step, and those raises are the ticks a test counts. After every test Ctrl is cleared and
 * the body removed.
 */
package com.ralverix.townextend.client.xmasbattle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.Game;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Movement prediction of the controlled Pokémon: kicks, dodges, the ult slow, following the server. */
class PredTest {
    private final class_310 mc = class_310.method_1551();
    private class_1309 body;

    @BeforeEach
    void spawn() throws Exception {
        Game.boot();
        body = new class_1309(null, mc.field_1687);
        body.method_5814(1000, 100, 1000);
        mc.field_1687.method_8649(body);
        Ctrl.entity = body.method_5628();
        // Later in the client's run: the cooldown of any earlier dodge is over.
        Ctrl.ticks += 100;
    }

    @AfterEach
    void remove() {
        // Clearing happens before the body is removed, so no kick, dodge or sync state carries
        // into the next test.
        Ctrl.clear();
        body.method_31472();
    }

    /** The server hands the body's movement to the client where it stands. */
    private void own() {
        Pred.onSync(sync(1, body.method_19538(), 0));
    }

    private static Packets.SyncS2C sync(int mode, class_243 at, float yaw) {
        // Only mode, position and yaw change between calls; every sync the tests send uses the
        // same values for the other numbers.
        return new Packets.SyncS2C(1, mode, at.field_1352, at.field_1351, at.field_1350, 0, 0, 0, yaw, 2);
    }

    /** A client tick: the counter, then the body's movement step. */
    private void tick() {
        Ctrl.ticks++;
        Pred.step(body);
    }

    @Test
    void aKickShovesWithADecayingPushAndLaunchesUpwards() {
        own();
        // A kick of 1 along x and 0.3 upwards. The first tick moves x by 1 × 0.82 = 0.82, and the
        // second by 0.82 × 0.82 = 0.6724.
        Pred.onKick(new Packets.KickS2C(1, 1f, 0.3f, 0f, 3));
        class_243 from = body.method_19538();
        tick();
        assertEquals(0.82, body.method_23317() - from.field_1352, 1e-6, "the push decays before it moves");
        assertEquals(0.3, body.method_23318() - from.field_1351, 1e-6, "an upward kick launches");
        double x = body.method_23317();
        tick();
        assertEquals(0.82 * 0.82, body.method_23317() - x, 1e-6);
    }

    @Test
    void aDodgeDashesFadesAndWaitsOutItsCooldown() {
        own();
        // The dash speed fades as 0.35 + 0.45 × k/7. With k = 7 on the first tick that gives 0.8,
        // and with k = 6 on the second it gives about 0.736.
        assertTrue(Pred.tryDodge(new class_243(0, 0, 2)));
        double z = body.method_23321();
        tick();
        assertEquals(0.8, body.method_23321() - z, 1e-6, "the dash starts at 0.8 blocks a tick");
        z = body.method_23321();
        tick();
        assertEquals(0.35 + 0.45 * 6 / 7, body.method_23321() - z, 1e-6, "and fades");
        // With the two ticks above, these 11 make 13 since the press. One more reaches the 14-tick
        // cooldown.
        for (int i = 0; i < 11; i++) tick();
        assertFalse(Pred.tryDodge(new class_243(1, 0, 0)), "no second dodge 13 ticks after the press");
        tick();
        assertTrue(Pred.tryDodge(new class_243(1, 0, 0)), "ready 14 ticks after it");
    }

    @Test
    void anUltPressHoldsOffDodgesUntilItsHeavySlowRunsOut() {
        own();
        // A windup of 10 blocks dodging for 10 + 1 = 11 ticks, counted from the press.
        Pred.castPressed(10, true);
        assertFalse(Pred.tryDodge(new class_243(1, 0, 0)));
        for (int i = 0; i < 10; i++) tick();
        assertFalse(Pred.tryDodge(new class_243(1, 0, 0)), "windup + 1 ticks of heavy slow");
        tick();
        assertTrue(Pred.tryDodge(new class_243(1, 0, 0)));
    }

    @Test
    void followingTheServerEasesTowardItAndJumpsThereFromAfar() {
        class_243 at = body.method_19538();
        // There is no own() here, so mode 0 leaves the body following the server. The first sync
        // is at the body's spot and the second is 1 block along x at yaw 90. One step gives x + 1
        // × 0.65 and yaw 0 + 90 × 0.6 = 54.
        Pred.onSync(sync(0, at, 0));
        Pred.onSync(sync(0, at.method_1031(1, 0, 0), 90));
        Pred.step(body);
        assertEquals(at.field_1352 + 0.65, body.method_23317(), 1e-6, "65% of the way a tick");
        assertEquals(54f, body.method_36454(), 1e-4f, "the body turns 60% of the way");
        // 20 blocks is more than the 5-block limit, so the step puts the body on the target at
        // once.
        Pred.onSync(sync(0, at.method_1031(20, 0, 0), 90));
        Pred.step(body);
        assertEquals(at.field_1352 + 20, body.method_23317(), 1e-6, "more than 5 blocks off: straight there");
    }
}

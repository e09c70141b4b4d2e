/*
 * Tests the per-entity pose values Puppet computes for battle bodies: run, jump and turn, read
 * back through Puppet.run, jump and turn. Each test starts with Puppet cleared and a fresh entity
 * at (-1000, 100, -1000). step() moves the body by a known amount, sets whether it is on the
 * ground and ticks Puppet once. ticks() only ticks Puppet. act, hurt and onFx add actions,
 * flinches and move phases. The gait tests first give the body a health bar through WorldHud. Each
 * test ends by removing the body and clearing both WorldHud and Puppet.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralverix.townextend.Game;
import com.ralverix.townextend.client.xmasbattle.client.hud.WorldHud;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;
import java.util.List;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bodies of battle mons: the gait read from how they move, the actions on top of it, the flinch. */
class PuppetTest {
    private final class_310 mc = class_310.method_1551();
    private class_1309 body;
    private int id;

    @BeforeEach
    void spawn() throws Exception {
        Game.boot();
        Puppet.clear();
        body = new class_1309(null, mc.field_1687);
        body.method_5814(-1000, 100, -1000);
        mc.field_1687.method_8649(body);
        id = body.method_5628();
    }

    @AfterEach
    void remove() {
        body.method_31472();
        WorldHud.clear();
        Puppet.clear();
    }

    /** A client tick in which the body moved by (dx, dy) and ends on the ground or not. */
    private void step(double dx, double dy, boolean ground) {
        // Copies the current x, y and z into field_6014, field_6036 and field_5969 before moving,
        // so those hold the pre-step position and the step is exactly (dx, dy).
        body.field_6014 = body.method_23317();
        body.field_6036 = body.method_23318();
        body.field_5969 = body.method_23321();
        body.method_5814(body.method_23317() + dx, body.method_23318() + dy, body.method_23321());
        body.method_24830(ground);
        Puppet.tick(mc);
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) Puppet.tick(mc);
    }

    /** The body has a health bar, as a battle mon near the player has. */
    private void inBattle() {
        // The array starts with this body's id, and the single name is "Foe".
        WorldHud.bars(new Packets.BarsS2C(new int[] {id, 20, 20, 5, 0, 0}, List.of("Foe")));
    }

    private void fx(String move, int phase, int dur) {
        // A move event with this body as caster and the given phase and duration, passed on with
        // the move id.
        MoveFx.E e = new MoveFx.E();
        e.caster = body;
        e.phase = phase;
        e.dur = dur;
        Puppet.onFx(move, e);
    }

    @Test
    void aBodyRunsOnTheGroundStretchesGoingUpAndSquashesOnLanding() {
        inBattle();
        step(0.3, 0, true);
        // The run eases 30% toward full: 0 + (1 − 0) × 0.3 = 0.3. In the air it eases toward 0:
        // 0.3 − 0.3 × 0.3 = 0.21.
        assertEquals(0.3f, Puppet.run(id), 1e-4f, "a full-speed step eases 30% into the run");
        step(0.3, 0.2, false);
        assertEquals(0.21f, Puppet.run(id), 1e-4f, "in the air the run eases out");
        assertEquals(0.12f, Puppet.jump(id), 1e-4f, "going up stretches, at most 0.12");
        step(0, -0.5, false);
        assertEquals(-0.06f, Puppet.jump(id), 1e-4f, "coming down squashes a touch");
        step(0, 0, true);
        // On landing the squash is −0.14 × 0.6 = −0.084.
        assertEquals(-0.14f * 0.6f, Puppet.jump(id), 1e-4f, "landing squashes, easing out");
    }

    @Test
    void aShortActionRisesAndFallsAHoldStaysUntilStopped() {
        // A JUMP of 10 ticks at strength 1. The jump value peaks at 0.16 after 5 ticks and is back
        // to 0 after 10.
        Puppet.act(body, Puppet.K.JUMP, 10, 1f, 0);
        ticks(5);
        assertEquals(0.16f, Puppet.jump(id), 1e-4f, "at its peak half-way through");
        ticks(5);
        assertEquals(0f, Puppet.jump(id), 1e-4f, "over at the end of its ticks");

        // 170f is passed as the duration here, and the GUARD pose stays at −0.07 until stop.
        Puppet.act(body, Puppet.K.GUARD, 170f, 1f, 0);
        ticks(3);
        assertEquals(-0.07f, Puppet.jump(id), 1e-4f, "a hold is in fully after 3 ticks");
        ticks(100);
        assertEquals(-0.07f, Puppet.jump(id), 1e-4f, "and stays");
        // stop brings the jump value to 0 with no tick in between.
        Puppet.stop(body);
        assertEquals(0f, Puppet.jump(id), 1e-4f);
    }

    @Test
    void aDashRunsAnyOtherActionStillsTheRunAndAPunchTwistsToItsSide() {
        inBattle();
        step(0.3, 0, true);
        // A PUNCH toward side 1 holds the run at 0 and gives a turn of 8.
        Puppet.act(body, Puppet.K.PUNCH, 2, 1f, 1);
        step(0.3, 0, true);
        assertEquals(0f, Puppet.run(id), 1e-4f, "the punch stills the run");
        assertEquals(8f, Puppet.turn(id), 1e-4f, "and twists the body to its side");

        Puppet.act(body, Puppet.K.DASH, 2, 1.3f, 0);
        step(0.3, 0, true);
        assertEquals(1f, Puppet.run(id), 1e-4f, "a dash is a full run");
        assertEquals(0f, Puppet.turn(id), 1e-4f);
    }

    @Test
    void aFlinchSquashesOnTopOfTheActionAndFades() {
        Puppet.act(body, Puppet.K.GUARD, 170f, 1f, 0);
        ticks(3);
        Puppet.hurt(body, 2f);
        // The flinch adds −0.10 on top of the guard's −0.07. It fades by 0.05 every 3 ticks:
        // −0.12, then the guard alone at −0.07.
        assertEquals(-0.17f, Puppet.jump(id), 1e-4f, "the guard plus a flinch of strength 1 at most");
        ticks(3);
        assertEquals(-0.12f, Puppet.jump(id), 1e-4f, "half way out");
        ticks(3);
        assertEquals(-0.07f, Puppet.jump(id), 1e-4f, "the flinch is over, the guard goes on");
    }

    @Test
    void moveEventsWindUpReleaseAndRestTheCaster() {
        // substitute has its own choreography (a crouch), played in full.
        fx("substitute", Proto.WINDUP, 8);
        ticks(5);
        // After 5 of the 8 wind-up ticks, the crouch stands at −0.12.
        assertEquals(-0.12f, Puppet.jump(id), 1e-4f);
        fx("substitute", Proto.END, 0);
        assertEquals(0f, Puppet.jump(id), 1e-4f, "the end of the move rests the body");

        // A move known by its look only (a buff: crouch, then flex) plays softer.
        fx("~g:normal:2:zzz", Proto.WINDUP, 8);
        ticks(5);
        // The same crouch scaled down: −0.12 × 0.75 = −0.09, and the flex after the release
        // reaches 0.10 × 0.75 = 0.075.
        assertEquals(-0.12f * 0.75f, Puppet.jump(id), 1e-4f);
        fx("~g:normal:2:zzz", Proto.RELEASE, 0);
        ticks(4);
        assertEquals(0.10f * 0.75f, Puppet.jump(id), 1e-4f, "the release replaces the wind-up");

        // An END for "~faint" leaves the 0.075 from the release in place.
        fx("~faint", Proto.END, 0);
        assertEquals(0.10f * 0.75f, Puppet.jump(id), 1e-4f, "markers leave the body alone");
    }
}

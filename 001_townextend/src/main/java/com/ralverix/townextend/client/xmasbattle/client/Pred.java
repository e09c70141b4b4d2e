package com.ralverix.townextend.client.xmasbattle.client;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.Cobble;
import com.ralverix.townextend.client.xmasbattle.battle.Fighter;
import com.ralverix.townextend.client.xmasbattle.battle.Floor;
import com.ralverix.townextend.client.xmasbattle.battle.Gait;
import com.ralverix.townextend.client.xmasbattle.client.fx.BodyFx;
import com.ralverix.townextend.client.xmasbattle.client.fx.Kit;
import com.ralverix.townextend.client.xmasbattle.client.fx.Mc;
import com.ralverix.townextend.client.xmasbattle.client.fx.Sfx;
import com.ralverix.townextend.client.xmasbattle.net.Packets;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Client-side movement prediction for the player's battling Pokémon. When the
 * server hands over control (a mode-1 {@code SyncS2C}) the client owns the
 * Pokémon's position and runs its movement each tick: walking, jumping, dodges,
 * knockback, cast and guard slows, flight and swimming. Otherwise it follows the
 * positions the server sends.
 * <p>
 * If the movement hook stops running, {@link #failed} hands movement back to the
 * server and tells it so.
 */
@Environment(EnvType.CLIENT)
public final class Pred {
    private Pred() {
    }

    static final double JUMP = 0.46;
    static final double GRAVITY = 0.08;

    static boolean synced; // a sync for our Pokémon has arrived
    static boolean owning; // we own the Pokémon's position

    static class_243 target = class_243.field_1353;
    static class_243 targetVel = class_243.field_1353;
    @Nullable
    static class_243 serverPos; // last position reported by the server (clear() restores it)
    static int sinceStep = 100; // ticks since step() last ran
    static boolean nopredSent;
    static boolean watchdogFailed;
    static int hookRuns; // step() runs since the watchdog failed (retry gate)
    static int recoveries;
    static long lastPredOk = -1000L;
    static float targetYaw;
    static boolean targetGround = true;
    static int epoch;
    static int seq;
    @Nullable
    static Packets.SyncS2C pending;

    // our predicted state
    static class_243 pos = class_243.field_1353;
    static class_243 vel = class_243.field_1353;
    static boolean onGround = true;
    static boolean flying;
    static boolean inWater;
    static int airJump;
    static int landTicks;
    static int jumpCd;
    static int airTicks;

    // forced motion: kicks and dodges
    static class_243 knock = class_243.field_1353;
    static int knockTicks;
    private static double glideX;
    private static double glideZ; // smoothed horizontal velocity
    static class_243 dodgeDir = class_243.field_1353;
    static int dodgeTicks;
    static long dodgeReadyAt;

    static int heavyTicks;
    static int slowTicks;

    // event edges, reported through feel()
    static boolean jumped;
    static boolean landed;
    static boolean jumpWas;
    static boolean airDashed;
    static int airJumps;
    public static boolean climbing;

    // pose state; hspeed is horizontal blocks moved last tick
    static double hspeed;
    static String poseNow = "";
    static final Gait.Hold HOLD = new Gait.Hold();
    static double stepAcc;
    static float fallFrom;
    static int stuckTicks; // ticks keys were held without the Pokémon moving
    static long lastResync = -1000L;
    static class_243 stuckFrom = class_243.field_1353;

    /**
     * Movement diagnostics: server corrections, ticks spent following or stopped
     * while keys were held, blocked moves, undone outside moves and resyncs.
     * Logged at most every 100 ticks.
     */
    @Environment(EnvType.CLIENT)
    static final class Diag {
        int corrections;
        double lastCorrection;
        int follow; // ticks the server moved us while keys were held
        int rooted; // ticks a movement status stopped us
        int rootedBits;
        int blocked; // ticks move() didn't move us
        int pinned; // outside moves we undid
        double lastPin;
        int resyncs;
        long lastLog;

        boolean any() {
            return corrections + follow + rooted + blocked + pinned + resyncs > 0;
        }

        void flush(long now) {
            // Counters accumulate until at least 100 ticks have passed since the last log.
            // lastCorrection and lastPin carry over between logs.
            if (!any() || now - lastLog < 100) {
                return;
            }
            lastLog = now;
            LoggerFactory.getLogger("xmasbattle").warn(
                    "[CustomCobbleBattle] movement: server corrections {} (last {} blocks), "
                            + "server-moved while keys held {} ticks, stopped by a status {} ticks "
                            + "(bits {}), move() didn't move it {}x, moved by something else {}x "
                            + "(last {} blocks), resyncs {} - owning={} synced={} epoch={} status={}",
                    corrections, String.format("%.2f", lastCorrection),
                    follow, rooted, rootedBits, blocked,
                    pinned, String.format("%.2f", lastPin), resyncs,
                    owning, synced, epoch,
                    com.ralverix.townextend.client.xmasbattle.client.Ctrl.state == null ? -1 : com.ralverix.townextend.client.xmasbattle.client.Ctrl.state.status());
            corrections = follow = rooted = rootedBits = blocked = pinned = resyncs = 0;
        }
    }

    static final Diag DIAG = new Diag();

    /** Is this our battling Pokémon on the client while a sync is active? */
    public static boolean owns(@Nullable class_1297 e) {
        return synced
                && com.ralverix.townextend.client.xmasbattle.client.Ctrl.active()
                && e != null && e.method_5628() == com.ralverix.townextend.client.xmasbattle.client.Ctrl.entity
                && e.method_37908() != null && e.method_37908().method_8608();
    }

    public static boolean owning() {
        return owning;
    }

    /** Like {@link #owns}, but only while step() ran within the last few ticks. */
    public static boolean holds(@Nullable class_1297 e) {
        // sinceStep is raised by tick() and zeroed by step(), so this allows up to three ticks
        // without a step() call.
        return owns(e) && sinceStep <= 3;
    }

    /** The last position the server reported for our Pokémon (restored by clear()). */
    public static void serverAt(double x, double y, double z) {
        serverPos = new class_243(x, y, z);
    }

    /**
     * Mode 0: follow the server's position, yaw and flags. Mode 1: take over the
     * Pokémon's position at the given spot (kept pending while the Pokémon isn't
     * loaded).
     */
    public static void onSync(Packets.SyncS2C p) {
        if (!com.ralverix.townextend.client.xmasbattle.client.Ctrl.active()) {
            return;
        }
        epoch = p.epoch();
        if (p.mode() == 0) {
            class_1297 m = com.ralverix.townextend.client.xmasbattle.client.Ctrl.mob();
            // first is true on the very first sync and when switching from owning to following.
            // The first sync teleports the Pokémon to the target; a switch carries on from where
            // the Pokémon stands.
            boolean first = !synced || owning;
            owning = false;
            pending = null;
            target = new class_243(p.x(), p.y(), p.z());
            targetVel = new class_243(p.vx(), p.vy(), p.vz());
            targetYaw = p.yaw();
            // In SyncS2C flags, bit 1 is flying and bit 2 is ground. flags() below uses a
            // different layout.
            targetGround = (p.flags() & 2) != 0;
            flying = (p.flags() & 1) != 0;
            if (m != null) {
                if (!synced) {
                    m.method_5814(target.field_1352, target.field_1351, target.field_1350);
                    pos = target;
                } else if (first) {
                    pos = m.method_19538();
                }
                synced = true;
            }
            return;
        }
        // mode 1: take back the wheel at that position
        class_1297 m = com.ralverix.townextend.client.xmasbattle.client.Ctrl.mob();
        // With no loaded Pokémon the packet waits in pending. tick() adopts it once mob() returns
        // one.
        if (m == null) {
            pending = p;
            owning = false;
            return;
        }
        if (owning) {
            // a correction while we were already predicting
            DIAG.corrections++;
            DIAG.lastCorrection = Math.sqrt(m.method_19538().method_1028(p.x(), p.y(), p.z()));
        }
        adopt(m, p);
    }

    /** How far the Pokémon at p sits below the floor. */
    private static double sunk(class_1297 m, class_243 p) {
        return Floor.sunk(m, p);
    }

    private static void adopt(class_1297 m, Packets.SyncS2C p) {
        pending = null;
        class_243 at = new class_243(p.x(), p.y(), p.z());
        class_243 here = m.method_19538();
        // 0.36 is 0.6 squared. Within that gap a fresh handover keeps the client's own position.
        if (owning || here.method_1025(at) > 0.36) {
            // seat it on corrections, or when it is more than 0.6 blocks off
            m.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
        // never leave it buried
        double lift = sunk(m, m.method_19538());
        if (lift > 0.0) {
            m.method_5814(m.method_23317(), m.method_23318() + lift, m.method_23321());
        }
        // reset interpolation to the seated position with owns() switched off meanwhile
        if (m instanceof class_1309 le) {
            // synced is cleared for the call so owns() and holds() report false for anything it
            // reaches, and it is restored even if the call throws.
            boolean was = synced;
            synced = false;
            try {
                le.method_5759(m.method_23317(), m.method_23318(), m.method_23321(),
                        m.method_36454(), m.method_36455(), 0);
            } catch (Throwable ignored) {
            } finally {
                synced = was;
            }
        }
        pos = m.method_19538();
        vel = new class_243(p.vx(), p.vy(), p.vz());
        flying = (p.flags() & 1) != 0;
        onGround = (p.flags() & 2) != 0 || m.method_24828();
        knockTicks = 0;
        dodgeTicks = 0;
        owning = true;
        synced = true;
        sinceStep = 0;
        watchdogFailed = false;
        nopredSent = false;
        hookRuns = 0;
    }

    /** Server knockback, applied to our prediction. */
    public static void onKick(Packets.KickS2C p) {
        if (!owning) {
            return;
        }
        knock = new class_243(p.vx(), 0, p.vz());
        // At least one tick, and a kick cancels any dodge in progress.
        knockTicks = Math.max(1, p.ticks());
        dodgeTicks = 0;
        // The vertical kick never enters knock. Only an upward vy above 0.05 replaces the current
        // vertical speed.
        if (p.vy() > 0.05) {
            vel = new class_243(vel.field_1352, p.vy(), vel.field_1350); // launch
        }
    }

    /** A dodge dash; false when it isn't ready. Returns true without acting while not owning. */
    public static boolean tryDodge(class_243 dir) {
        if (!owning) {
            return true;
        }
        long now = com.ralverix.townextend.client.xmasbattle.client.Ctrl.ticks;
        Packets.StateS2C st = com.ralverix.townextend.client.xmasbattle.client.Ctrl.state;
        int status = st == null ? 0 : st.status();
        boolean busy = (status & 0x60700) != 0;
        if (now < dodgeReadyAt || busy || heavyTicks > 0) {
            return false;
        }
        if (!onGround && airDashed) {
            return false; // one mid-air dodge per leap, ground resets it
        }
        if (!onGround) {
            airDashed = true;
        }
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        // A direction shorter than 0.01 blocks can't be normalised, so the dodge is refused.
        if (d.method_1027() < 1.0E-4) {
            return false;
        }
        dodgeDir = d.method_1029();
        dodgeTicks = 7;
        // The cooldown runs from the press: ready again 14 ticks later, which is 7 ticks after the
        // dash ends.
        dodgeReadyAt = now + 14;
        // pop the dash; the rest glides out over dodgeTicks
        vel = new class_243(dodgeDir.field_1352 * 0.75, 0.1, dodgeDir.field_1350 * 0.75);
        knockTicks = 0;
        return true;
    }

    /** A cast press: a short slow, and a heavy slow for ults. */
    public static void castPressed(int windup, boolean ult) {
        if (ult) {
            // Caps: the heavy slow lasts at most 24 ticks, the short slow at most 14. A windup of
            // 10 gives slowTicks 14 and, for an ult, heavyTicks 11.
            heavyTicks = Math.min(windup + 1, 24);
        }
        slowTicks = Math.min(windup + 4, 14);
    }

    public static void clear() {
        class_1297 m = com.ralverix.townextend.client.xmasbattle.client.Ctrl.mob();
        boolean wasSynced = synced;
        owning = false;
        synced = false;
        if (m != null) {
            Cobble.call(m, "setEnablePoseTypeRecalculation", true);
            if (m instanceof class_1309 le) {
                le.method_5728(false);
                // put it back where the server last had it
                if (wasSynced && serverPos != null) {
                    try {
                        le.method_5759(serverPos.field_1352, serverPos.field_1351, serverPos.field_1350,
                                m.method_36454(), m.method_36455(), 3);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        serverPos = null;
        target = class_243.field_1353;
        targetVel = class_243.field_1353;
        nopredSent = false;
        watchdogFailed = false;
        recoveries = 0;
        hookRuns = 0;
        // 100 is past both the watchdog's 20 and holds()'s 3.
        sinceStep = 100;
        pending = null;
        slowTicks = 0;
        heavyTicks = 0;
        dodgeTicks = 0;
        knockTicks = 0;
        glideZ = 0;
        glideX = 0;
        flying = false;
        poseNow = "";
        HOLD.pose = "";
        HOLD.since = 100;
    }

    /**
     * Once per client tick: applies a pending sync, undoes outside moves right
     * after step(), trips the watchdog when step() stops running, and watches for
     * stuck input.
     */
    static void tick() {
        class_310 mc = class_310.method_1551();
        class_1297 m = com.ralverix.townextend.client.xmasbattle.client.Ctrl.mob();
        if (pending != null && m != null) {
            adopt(m, pending);
        }
        if (m == null || mc.method_1493()) {
            return;
        }
        // Capped at 1000 so a long stretch without step() can't wrap the counter negative and make
        // holds() true again.
        if (sinceStep < 1000) {
            sinceStep++;
        }

        // Runs only when step() ran since the previous tick (sinceStep is 1 right after the
        // increment), so a position written between step() and here is undone; any gap over 1e-6
        // squared, about 0.001 blocks, counts.
        if (owning && synced && sinceStep <= 1 && owns(m)) {
            // something other than step() moved the Pokémon: put it back
            double d2 = m.method_19538().method_1025(pos);
            if (d2 > 1.0E-6) {
                DIAG.pinned++;
                DIAG.lastPin = Math.sqrt(d2);
                m.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
            }
        }

        // Over 20 ticks without step() while owning. failed() clears owning, so this fires once
        // per handover.
        if (owning && synced && sinceStep > 20) {
            // the move hook stopped calling step(): fall back to the server
            failed(new IllegalStateException("the client movement hook isn't running"));
            watchdogFailed = true;
            hookRuns = 0;
        }
        watchStuck(mc, m);
        DIAG.flush(com.ralverix.townextend.client.xmasbattle.client.Ctrl.ticks);
    }

    /**
     * Keys held, nothing should stop us, yet the Pokémon isn't moving: ask the
     * server for a resync, at most once every 40 ticks.
     */
    private static void watchStuck(class_310 mc,
           class_1297 m) {
        class_746 pl = mc.field_1724;
        class_744 in = pl == null ? null : pl.field_3913;
        boolean keys = mc.field_1755 == null && in != null
                && (Math.abs(in.field_3905) > 0.01f || Math.abs(in.field_3907) > 0.01f);
        // a status that holds the Pokémon still is not being stuck
        Packets.StateS2C st = com.ralverix.townextend.client.xmasbattle.client.Ctrl.state;
        int status = st == null ? 0 : st.status();
        boolean stopped = (status & 0x64300) != 0;
        if (keys && !owning) {
            DIAG.follow++; // the server is moving us while keys are held
        }
        boolean wall = owning && m.field_5976; // pushing into a wall isn't being stuck
        if (keys && !stopped && !wall && knockTicks <= 0 && dodgeTicks <= 0) {
            if (m.method_19538().method_1025(stuckFrom) > 0.04) {
                stuckFrom = m.method_19538();
                stuckTicks = 0;
                return;
            }
            // 25 ticks of staying within 0.2 blocks (0.04 squared) of stuckFrom asks for a resync.
            // The next can come only more than 40 ticks after the last.
            if (++stuckTicks >= 25
                    && com.ralverix.townextend.client.xmasbattle.client.Ctrl.ticks - lastResync > 40) {
                lastResync = com.ralverix.townextend.client.xmasbattle.client.Ctrl.ticks;
                stuckTicks = 0;
                DIAG.resyncs++;
                com.ralverix.townextend.client.xmasbattle.client.Ctrl.sendAction(
                        Packets.ActionC2S.of(Proto.A_RESYNC, 0));
            }
            return;
        }
        stuckTicks = 0;
        stuckFrom = m.method_19538();
    }

    /**
     * One move() tick of our Pokémon: while owning, reads the keys, works out this
     * tick's velocity and moves the Pokémon with it; otherwise follows the server.
     */
    public static void step(class_1309 m) {
        class_310 mc = class_310.method_1551();
        class_746 pl = mc.field_1724;
        if (pl == null) {
            return;
        }
        sinceStep = 0;
        if (!owning) {
            // the hook runs again after a watchdog failure: ask for prediction back, a few times at most
            if (watchdogFailed && ++hookRuns >= 10 && recoveries < 5
                    && com.ralverix.townextend.client.xmasbattle.client.Ctrl.ticks - lastPredOk > 60) {
                lastPredOk = com.ralverix.townextend.client.xmasbattle.client.Ctrl.ticks;
                recoveries++;
                hookRuns = 0;
                com.ralverix.townextend.client.xmasbattle.client.Ctrl.sendAction(
                        Packets.ActionC2S.of(Proto.A_PREDOK, 0));
            }
            follow(m);
            return;
        }
        // Re-seats the Pokémon at the predicted position if anything moved it more than about
        // 0.00001 blocks.
        if (m.method_19538().method_1025(pos) > 1.0E-10) {
            m.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        }
        double lift = sunk(m, pos);
        if (lift > 0.0) {
            pos = pos.method_1031(0.0, lift, 0.0);
            m.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
            // Once lifted out of the floor, downward speed is dropped so the next move doesn't
            // push it back in.
            if (vel.field_1351 < 0.0) {
                vel = new class_243(vel.field_1352, 0.0, vel.field_1350);
            }
        }
        m.method_24830(onGround);
        Packets.StateS2C st = com.ralverix.townextend.client.xmasbattle.client.Ctrl.state;
        int status = st == null ? 0 : st.status();
        boolean fainted = (status & 0x200) != 0;
        boolean rooted = (status & 0x64100) != 0;
        boolean casting = (status & 0x400) != 0 || slowTicks > 0;
        float f = 0.0f;
        float s = 0.0f;
        boolean jumpKey = false;
        boolean sprint = false;
        boolean downKey = false;
        class_744 in = pl.field_3913;
        if (mc.field_1755 == null && in != null) {
            f = in.field_3905;
            s = in.field_3907;
            jumpKey = in.field_3904;
            downKey = mc.field_1690.field_1832.method_1434();
            sprint = mc.field_1690.field_1867.method_1434();
        }
        if (rooted || fainted) {
            if (Math.abs(f) > 0.01f || Math.abs(s) > 0.01f) {
                DIAG.rooted++;
                DIAG.rootedBits |= status & 0x64300;
            }
            f = 0.0f;
            s = 0.0f;
        }
        float yaw = pl.method_36454();
        float pitch = pl.method_36455();
        // blocks per second, then slowed by sprint, heavy casts, charging and guarding
        double bps = st != null && st.speed() > 0.1f ? st.speed() : 5.6;
        if (sprint && heavyTicks <= 0) {
            bps *= st != null && st.sprintMul() > 0.5f ? st.sprintMul() : 1.45;
        }
        if (heavyTicks > 0) {
            bps *= 0.55;
        }
        if (com.ralverix.townextend.client.xmasbattle.client.Ctrl.charging()) {
            bps *= 0.55;
        }
        if (com.ralverix.townextend.client.xmasbattle.client.Ctrl.guarding()
                || com.ralverix.townextend.client.xmasbattle.client.Ctrl.guardHeld()) {
            bps *= 0.35;
        }
        boolean canFly = st != null && (st.flags() & 1) != 0;
        boolean swimmer = st != null && (st.flags() & 2) != 0;
        inWater = m.method_5799();
        if (canFly) {
            updateFlight(jumpKey && !rooted, inWater);
        } else {
            flying = false;
        }
        class_243 cur = vel;
        boolean moving = Math.abs(f) > 0.001 || Math.abs(s) > 0.001;
        double[] h = Fighter.ground(f, s, yaw, bps / 20.0);
        double vy = cur.field_1351;
        climbing = false;
        jumped = false;
        double vx;
        double vz;
        if (knockTicks > 0) {
            knockTicks--;
            // Decay happens before use, so the first tick already moves 0.82 of the kick. After 5
            // ticks about 0.37 of it remains.
            knock = new class_243(knock.field_1352 * 0.82, 0.0, knock.field_1350 * 0.82);
            vx = knock.field_1352;
            vz = knock.field_1350;
        } else if (dodgeTicks > 0) {
            // Speed falls linearly from 0.8 blocks per tick at dodgeTicks 7 to about 0.41 at 1
            // (0.35 + 0.45 x 1/7).
            double k = dodgeTicks / 7.0;
            vx = dodgeDir.field_1352 * (0.35 + 0.45 * k);
            vz = dodgeDir.field_1350 * (0.35 + 0.45 * k);
            dodgeTicks--;
        } else if (!flying && (!swimmer || !inWater)) {
            if (inWater) {
                h[0] *= 0.6;
                h[1] *= 0.6;
            }
            if (!onGround && !inWater) {
                // airborne: steer loosely and carry the result back to the ground
                vx = approach(cur.field_1352, h[0], 0.25);
                vz = approach(cur.field_1350, h[1], 0.25);
                glideX = vx;
                glideZ = vz;
            } else {
                // move_response is clamped to 0.15..1.0. With no keys held it is raised 30 percent
                // (at most 1.0), so stopping is quicker than starting.
                double k = class_3532.method_15350(CustomCobbleBattle.config.move_response, 0.15, 1.0);
                if (!moving) {
                    k = Math.min(1.0, k * 1.3);
                }
                glideX += (h[0] - glideX) * k;
                glideZ += (h[1] - glideZ) * k;
                // Below 0.02 blocks per tick (0.0004 squared), an idle glide snaps to zero instead
                // of creeping on.
                if (!moving && glideX * glideX + glideZ * glideZ < 0.0004) {
                    glideZ = 0.0;
                    glideX = 0.0;
                }
                vx = glideX;
                vz = glideZ;
            }
            // Walking into a wall while on the ground jumps automatically.
            boolean autoJump = moving && onGround && m.field_5976;
            if (!rooted && !fainted && (jumpKey || autoJump) && onGround && jumpCd <= 0 && !inWater) {
                vy = JUMP;
                // jumpCd also counts down later this tick, so the next ground jump is possible 4
                // ticks later.
                jumpCd = 4;
                jumped = true;
            }
            // The air jump needs a fresh press, so holding jump from the ground jump never
            // triggers it. !jumped stops both jumps firing in the same tick.
            boolean jumpEdge = jumpKey && !jumpWas;
            jumpWas = jumpKey;
            if (!onGround && !inWater) {
                // one extra jump in the air for those that can't fly
                if (jumpEdge && !rooted && !fainted && !canFly && airJumps < 1 && !jumped) {
                    vy = 0.437;
                    airJumps++;
                    jumped = true;
                }
            } else {
                // Touching ground or water restores the air jump and the air dash.
                airJumps = 0;
                airDashed = false;
            }
            if (inWater && jumpKey && !rooted) {
                vy = Math.max(vy, 0.0) + 0.04;
            }
            climbing = CustomCobbleBattle.config.wall_climb && !rooted && !fainted && moving && m.field_5976
                    && !onGround && !inWater;
            if (climbing) {
                vy = Math.max(vy, 0.2);
            }
        } else {
            // flying, or a swimmer in water: free vertical steering
            double wantVy = jumpKey && !rooted ? 0.25
                    : downKey && !rooted ? -0.32 : pitch > 35.0f && moving ? -0.2 : flying ? -0.02 : 0.0;
            vx = approach(cur.field_1352, h[0] * 1.3, 0.5);
            vy = approach(cur.field_1351, wantVy, 0.4);
            vz = approach(cur.field_1350, h[1] * 1.3, 0.5);
        }
        if (fainted) {
            vx = 0.0;
            vz = 0.0;
        }
        // Keeps ground smoothing in step with forced or free motion, so normal walking resumes
        // from the current speed, not a stale one.
        if (knockTicks > 0 || dodgeTicks > 0 || flying || fainted || swimmer && inWater) {
            glideX = fainted ? 0.0 : vx;
            glideZ = fainted ? 0.0 : vz;
        }
        if (jumpCd > 0) {
            jumpCd--;
        }
        boolean wasGround = onGround;
        class_243 before = m.method_19538();
        class_243 v = new class_243(vx, vy, vz);
        m.method_18799(v);
        m.method_5784(class_1313.field_6308, v);
        double wantH = Math.sqrt(vx * vx + vz * vz);
        class_243 got = m.method_19538().method_1020(before);
        // move() barely moved us without a wall in the way: step there when the space is free
        if (wantH > 0.02 && Math.sqrt(got.field_1352 * got.field_1352 + got.field_1350 * got.field_1350) < wantH * 0.2
                && !m.field_5976) {
            class_238 nb = m.method_5829().method_989(vx, 0.0, vz);
            if (m.method_37908().method_8587(m, nb)) {
                DIAG.blocked++;
                m.method_5814(m.method_23317() + vx, m.method_23318(), m.method_23321() + vz);
            }
        }
        class_243 after = m.method_18798();
        onGround = m.method_24828();
        double ny;
        if (flying) {
            ny = after.field_1351 * 0.91;
        } else if (inWater) {
            // A non-swimmer sinks an extra 0.005 per tick; a swimmer is only damped.
            ny = swimmer ? after.field_1351 * 0.8 : after.field_1351 * 0.8 - 0.005;
        } else {
            // Gravity, then drag. From rest in the air, vy goes 0 to -0.0784; a 0.46 jump becomes
            // 0.3724 on the next tick.
            ny = (after.field_1351 - GRAVITY) * 0.98;
        }
        // Horizontal drag is 0.546 on the ground, and 0.91 in the air, while flying or in water.
        double fr = !flying && !inWater ? onGround ? 0.546 : 0.91 : 0.91;
        vel = new class_243(after.field_1352 * fr, ny, after.field_1350 * fr);
        pos = m.method_19538();
        double dx = pos.field_1352 - before.field_1352;
        double dz = pos.field_1350 - before.field_1350;
        hspeed = Math.sqrt(dx * dx + dz * dz);
        // airTicks still holds the count from before this tick, so airborne spells of 3 ticks or
        // fewer never count as a landing.
        landed = !wasGround && onGround && airTicks > 3;
        if (!onGround && wasGround) {
            fallFrom = (float) pos.field_1351;
        }
        airTicks = !onGround && !flying && !inWater ? airTicks + 1 : 0;
        turn(m, moving, h, casting || rooted, yaw, pitch);
        String pose = HOLD.next((status & 0x20000) != 0 ? "SLEEP"
                : Gait.pose(flying, inWater, onGround, airTicks, hspeed, HOLD.pose));
        // Sent on change, and re-sent whenever m.field_6012 is a multiple of 20.
        if (!pose.equals(poseNow) || (m.field_6012 % 20) == 0) {
            Cobble.setPose(m, pose);
            poseNow = pose;
        }
        // The running threshold is the status speed per tick (0.28 by default). follow() uses a
        // fixed 0.25.
        boolean run = Gait.running(onGround && !flying && !inWater, hspeed,
                (st != null && st.speed() > 0.1f ? st.speed() : 5.6) / 20.0);
        if (run != m.method_5624()) {
            m.method_5728(run);
        }
        feel(m, wasGround);
        // Cast slows only count down in owned steps. follow() leaves them as they are.
        if (heavyTicks > 0) {
            heavyTicks--;
        }
        if (slowTicks > 0) {
            slowTicks--;
        }
    }

    /** Follower mode: ease toward the server's position and yaw. No velocity is kept. */
    private static void follow(class_1309 m) {
        // Identity with the zero constant means target hasn't been set since clear(), so both
        // start from where the Pokémon stands.
        if (target == class_243.field_1353) {
            target = pos = m.method_19538();
        }
        // aim one tick ahead along the server's velocity; on the ground never downward
        double ahead = targetGround ? Math.max(0.0, targetVel.field_1351) : Math.max(-0.5, targetVel.field_1351);
        class_243 aim = target.method_1031(targetVel.field_1352, ahead, targetVel.field_1350);
        class_243 d = aim.method_1020(pos);
        // more than 5 blocks away: jump straight to the target
        class_243 before = pos;
        // Closes 65 percent of the gap per tick: a 1-block gap leaves 0.35, then about 0.12.
        pos = d.method_1027() > 25.0 ? target : pos.method_1019(d.method_1021(0.65));
        // never chase into the ground
        double lift = sunk(m, pos);
        if (lift > 0) {
            pos = pos.method_1031(0.0, lift, 0.0);
        }
        m.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        m.method_18799(class_243.field_1353);
        boolean wasGround = onGround;
        onGround = targetGround;
        m.method_24830(onGround);
        inWater = m.method_5799();
        double dx = pos.field_1352 - before.field_1352;
        double dz = pos.field_1350 - before.field_1350;
        hspeed = Math.sqrt(dx * dx + dz * dz);
        landed = !wasGround && onGround && airTicks > 3;
        jumped = false;
        airTicks = !onGround && !flying && !inWater ? airTicks + 1 : 0;
        // The body turns 60 percent of the remaining yaw difference per tick, wrapped the short
        // way around.
        float body = m.field_6283 + class_3532.method_15393(targetYaw - m.field_6283) * 0.6f;
        m.method_36456(body);
        m.method_5636(body);
        m.method_5847(body);
        Packets.StateS2C st = com.ralverix.townextend.client.xmasbattle.client.Ctrl.state;
        int status = st == null ? 0 : st.status();
        String pose = HOLD.next((status & 0x20000) != 0 ? "SLEEP"
                : Gait.pose(flying, inWater, onGround, airTicks, hspeed, HOLD.pose));
        if (!pose.equals(poseNow) || (m.field_6012 % 20) == 0) {
            Cobble.setPose(m, pose);
            poseNow = pose;
        }
        boolean run = Gait.running(onGround && !flying && !inWater,
                hspeed, 0.25);
        if (run != m.method_5624()) {
            m.method_5728(run);
        }
        feel(m, wasGround);
        vel = class_243.field_1353;
    }

    /**
     * Turns the body toward the lock or aim point while aiming, else toward the
     * movement direction, else toward the lock; the head follows the camera.
     */
    private static void turn(class_1309 m, boolean moving, double[] h, boolean aiming, float yaw, float pitch) {
        float body = m.field_6283;
        float want = body;
        class_1297 lock = com.ralverix.townextend.client.xmasbattle.client.Ctrl.lock >= 0 && m.method_37908() != null
                ? m.method_37908().method_8469(com.ralverix.townextend.client.xmasbattle.client.Ctrl.lock) : null;
        if (aiming) {
            class_243 at = lock != null ? lock.method_19538() : com.ralverix.townextend.client.xmasbattle.client.Ctrl.aimPoint;
            // Within 0.2 blocks (0.04 squared) the direction is too short to use, so the camera
            // yaw is taken instead.
            if (at != null && at.method_1025(m.method_19538()) > 0.04) {
                class_243 d = at.method_1020(m.method_19538());
                // atan2 gives radians; times 180/pi gives degrees, and minus 90 makes it a yaw.
                want = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 57.29577951308232) - 90.0f;
            } else {
                want = yaw;
            }
        } else if (moving) {
            want = (float) (class_3532.method_15349(h[1], h[0]) * 57.29577951308232) - 90.0f;
        } else if (lock != null) {
            class_243 d = lock.method_19538().method_1020(m.method_19538());
            want = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 57.29577951308232) - 90.0f;
        }
        float diff = class_3532.method_15393(want - body);
        // aiming turns faster and with a wider cap per tick
        body += class_3532.method_15363(diff * (aiming ? 0.75f : 0.6f), aiming ? -50.0f : -40.0f,
                aiming ? 50.0f : 40.0f);
        m.method_36456(body);
        m.method_5636(body);
        // The head stays within 50 degrees of the body, and pitch within ±30.
        m.method_5847(body + class_3532.method_15363(class_3532.method_15393(yaw - body), -50, 50));
        m.method_36457(class_3532.method_15363(pitch, -30, 30));
    }

    /** Jump, landing and footstep effects. */
    private static void feel(class_1309 m, boolean wasGround) {
        // Effects run inside a catch-all so they never stop the movement step.
        try {
            if (jumped) {
                BodyFx.pose(m, 5, 6, -0.16f);
                Kit.dustRing(m.method_19538(), 5, 0.25f * Kit.size(m), 0.05f, 0xD8D0C0);
                stepSound(m, 0.35f, 1.15f);
            }
            if (landed) {
                float drop = Math.max(0f, fallFrom - (float) pos.field_1351);
                // Strength starts at 0.4, grows 0.25 per block dropped and caps at 1.3 from 3.6
                // blocks. A 2-block drop gives 0.9, a dust count of 7 and a dig count of 9.
                float k = class_3532.method_15363(0.4f + drop * 0.25f, 0.4f, 1.3f);
                BodyFx.pose(m, 5, 5, 0.12f * k);
                Kit.dustRing(m.method_19538(), (int) (6 * k) + 2, 0.3f * Kit.size(m), 0.07f * k, 0xD8D0C0);
                Mc.dig(m.method_19538(), 4 + (int) (6 * k), 0.3f);
                fallSound(m, 0.5f * k);
            }
            if (onGround && !flying && !inWater && hspeed > 0.02) {
                stepAcc += hspeed;
                // The stride is 1.1 plus 0.6 times method_17681(). At 1.0 that is a footstep every
                // 1.7 blocks walked; leaving the ground resets the distance.
                double stride = 1.1 + m.method_17681() * 0.6;
                if (stepAcc >= stride) {
                    stepAcc = 0;
                    stepSound(m, m.method_5624() ? 0.32f : 0.22f, m.method_5624() ? 1.1f : 1.0f);
                    if (m.method_5624()) {
                        Kit.dustRing(m.method_19538(), 3, 0.15f * Kit.size(m), 0.04f, 0xD8D0C0);
                        Mc.dig(m.method_19538(), 2, 0.2f);
                    }
                }
            } else if (!onGround) {
                stepAcc = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    private static void stepSound(class_1309 m, float vol, float pitch) {
        class_2680 bs = under(m);
        if (bs == null) {
            return;
        }
        class_2498 t = bs.method_26231();
        Sfx.event(t.method_10594(), m.method_19538(), vol * t.method_10597(), pitch * t.method_10599());
    }

    private static void fallSound(class_1309 m, float vol) {
        class_2680 bs = under(m);
        if (bs == null) {
            return;
        }
        class_2498 t = bs.method_26231();
        Sfx.event(t.method_10593(), m.method_19538(), vol * t.method_10597(), 0.9f * t.method_10599());
    }

    /** The block under the Pokémon, or null for air or when no world is around. */
    @Nullable
    private static class_2680 under(class_1309 m) {
        if (m.method_37908() == null) {
            return null;
        }
        class_2338 p = m.method_23312();
        class_2680 bs = p == null ? null : m.method_37908().method_8320(p);
        // Air counts as no block, so no sound plays.
        return bs == null || bs.method_26215() ? null : bs;
    }

    // ----- shared predictor -----

    private static void updateFlight(boolean jump, boolean water) {
        if (!flying) {
            if (jump && !onGround && !water) {
                // Flight needs jump held for 4 consecutive airborne ticks; any other tick resets
                // the count. Water ends flight at once, and landing takes 3 grounded ticks without
                // jump.
                if (++airJump >= 4) {
                    flying = true;
                    airJump = 0;
                    landTicks = 0;
                }
            } else {
                airJump = 0;
            }
        } else if (water) {
            flying = false;
        } else if (onGround && !jump) {
            if (++landTicks >= 3) {
                flying = false;
                landTicks = 0;
            }
        } else {
            landTicks = 0;
        }
    }

    /**
     * Moves cur the fraction k toward target: cur 0, target 1 and k 0.25 give 0.25.
     */
    static double approach(double cur, double target, double k) {
        return cur + (target - cur) * k;
    }

    /**
     * Outgoing bits: 1 ground, 2 flying, 4 jumped, 8 water, 0x10 landed.
     */
    static int flags() {
        int f = 0;
        if (onGround) {
            f |= 1;
        }
        if (flying) {
            f |= 2;
        }
        if (jumped) {
            f |= 4;
        }
        if (inWater) {
            f |= 8;
        }
        if (landed) {
            f |= 0x10;
        }
        return f;
    }

    static int nextSeq() {
        return ++seq;
    }

    /** Hands movement back to the server: warns once, follows from here, tells the server once. */
    public static void failed(Throwable t) {
        // warned is never reset, so the error is logged once while the class is loaded. The server
        // is told again after adopt() or clear() resets nopredSent.
        if (!warned) {
            warned = true;
            LoggerFactory.getLogger("xmasbattle").error(
                    "[CustomCobbleBattle] client movement failed; the server moves your Pokémon now", t);
        }
        owning = false;
        class_1297 m = com.ralverix.townextend.client.xmasbattle.client.Ctrl.mob();
        class_243 here = m != null ? m.method_19538() : pos;
        pos = here;
        target = here;
        targetVel = class_243.field_1353;
        targetGround = onGround;
        if (m != null) {
            targetYaw = m.method_36454();
        }
        if (!nopredSent) {
            nopredSent = true;
            com.ralverix.townextend.client.xmasbattle.client.Ctrl.sendAction(
                    Packets.ActionC2S.of(Proto.A_NOPRED, 0));
        }
    }

    @Nullable
    static class_1308 mob() {
        return com.ralverix.townextend.client.xmasbattle.client.Ctrl.mob() instanceof class_1308 m ? m : null;
    }

    private static boolean warned;
}

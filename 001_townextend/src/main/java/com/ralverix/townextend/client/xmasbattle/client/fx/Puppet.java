package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.client.Ctrl;
import com.ralverix.townextend.client.xmasbattle.client.hud.WorldHud;
import com.ralverix.townextend.client.xmasbattle.net.Proto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * Client-side gait and body actions of battle mons. The gait (run weight, stride phase, turn rate,
 * jump stretch) is read each tick from how the body actually moved; a body action (a wind-up, a
 * release, a punch, a guard) runs for its ticks on top of it. {@link BodyFx#begin} reads the result
 * through run/quad/stride/turn/jump: an action stretches or squashes the body, a dash leans it
 * forward as a run does, a punch or kick twists it to its side, and while any action runs the run
 * cycle gives way.
 */
@Environment(EnvType.CLIENT)
public final class Puppet {
    private Puppet() {}

    /** Body actions: wind-ups (W_ and the gathering poses) and releases. */
    public enum K {
        BREATH, CHARGE, CROUCH, CUTE, DANCE, DASH, DOWNED, FLEX, FOCUS, GLARE, GUARD, GUST, GUST_W,
        HAMMER, HOWL, INHALE, JUMP, KICK, MOUTH, NOD, NOVA, PRAY, PSY, PSY_W, PUNCH, PUSH, REST, ROAR,
        ROOST, SHAKE, SING, SPIN, STOMP, SUMMON, THROW, TUMBLE, ULT, UPPERCUT, WIND_BITE, WIND_HAMMER,
        WIND_KICK, WIND_PUNCH, WIND_SLASH, WIND_THROW, ZAP, ZAP_W;

        /** Vertical stretch (+) or squash (-) at full amount, at the action's peak. */
        float lift() {
            return switch (this) {
                case INHALE, ROAR, HOWL, SING, NOVA, SUMMON, PRAY, PSY, ULT, GUST_W, FLEX -> 0.10f;
                case JUMP, UPPERCUT -> 0.16f;
                case CROUCH, CHARGE, STOMP, HAMMER, WIND_PUNCH, WIND_KICK, WIND_SLASH, WIND_BITE,
                     WIND_THROW, WIND_HAMMER, ZAP_W, PSY_W -> -0.12f;
                case GUARD, FOCUS, REST, ROOST -> -0.07f;
                default -> 0f;
            };
        }
    }

    /** Releases hold this long when the move gives no duration. */
    private static final int RELEASE_TICKS = 8;
    /** Actions at least this long are holds: they ramp in and stay until stopped. */
    private static final float HOLD = 60f;

    @Environment(EnvType.CLIENT)
    private static final class Gait {
        float run, stride, turn, jump, land;
        float lastYaw;
        boolean quad, seen;
    }

    @Environment(EnvType.CLIENT)
    private static final class Act {
        K k;
        float life, amount;
        int side, age;
    }

    @Environment(EnvType.CLIENT)
    private static final class Flinch {
        float strength;
        int age;
    }

    private static final Map<Integer, Gait> GAITS = new HashMap<>();
    private static final Map<Integer, Act> ACTS = new HashMap<>();
    private static final Map<Integer, Flinch> FLINCHES = new HashMap<>();
    /** Frames of a flinch. */
    private static final int FLINCH_TICKS = 6;

    // ---- gait queries (BodyFx) ----

    /** Running weight 0..1; a dash counts as a run, any other action stills the run cycle. */
    static float run(int entityId) {
        Gait g = GAITS.get(entityId);
        float run = g == null ? 0f : g.run;
        Act a = ACTS.get(entityId);
        if (a == null) return run;
        if (a.k == K.DASH) return Math.max(run, Math.min(1f, a.amount) * envelope(a, 0f));
        return run * (1f - envelope(a, 0f));
    }

    static boolean quad(int entityId) {
        Gait g = GAITS.get(entityId);
        return g != null && g.quad;
    }

    /** Stride phase in radians. */
    static float stride(int entityId) {
        Gait g = GAITS.get(entityId);
        return g == null ? 0f : g.stride;
    }

    /** Signed turn rate in degrees a tick; a punch or kick adds a twist to its side. */
    static float turn(int entityId) {
        Gait g = GAITS.get(entityId);
        float turn = g == null ? 0f : g.turn;
        Act a = ACTS.get(entityId);
        if (a != null && a.side != 0) turn += a.side * 8f * a.amount * envelope(a, 0f);
        return turn;
    }

    /** Vertical stretch (+) or squash (-): the jump and landing, the action, a flinch. */
    static float jump(int entityId) {
        Gait g = GAITS.get(entityId);
        float lift = g == null ? 0f : g.jump + g.land;
        Act a = ACTS.get(entityId);
        if (a != null) lift += a.k.lift() * a.amount * envelope(a, 0f);
        Flinch f = FLINCHES.get(entityId);
        if (f != null) lift -= 0.10f * f.strength * (1f - f.age / (float) FLINCH_TICKS);
        return class_3532.method_15363(lift, -0.3f, 0.3f);
    }

    /** 0..1 over an action's life: short actions rise and fall, holds ramp in and stay. */
    private static float envelope(Act a, float pt) {
        float age = a.age + pt;
        if (a.life >= HOLD) return Math.min(1f, age / 3f);
        return (float) Math.sin(Math.PI * class_3532.method_15363(age / a.life, 0f, 1f));
    }

    // ---- actions ----

    /** Starts action k on the body for the given ticks; it replaces the running one. */
    static void act(class_1297 e, K k, float ticks, float amount, int side) {
        if (e == null || k == null) return;
        Act a = new Act();
        a.k = k;
        a.life = Math.max(1f, ticks);
        a.amount = amount;
        a.side = side;
        ACTS.put(e.method_5628(), a);
    }

    /** Ends the body's running action. */
    static void stop(class_1297 e) {
        if (e != null) ACTS.remove(e.method_5628());
    }

    /** A hit flinch, strength 0..1: a short squash that does not end the running action. */
    public static void hurt(class_1309 e, float strength) {
        if (e == null) return;
        Flinch f = new Flinch();
        f.strength = class_3532.method_15363(strength, 0f, 1f);
        FLINCHES.put(e.method_5628(), f);
    }

    /**
     * Drives the caster's body from its move events: chain hits and basic jabs by their own
     * choreography, real moves by {@link Choreo}: the wind-up on phase 0, the release on phase 1,
     * and back to rest when the move ends, fails or is cancelled. Moves with an explicit
     * choreography play it in full, the ones that fall back to their look or shape a little softer.
     */
    static void onFx(String move, MoveFx.E e) {
        if (move == null || e.caster == null) return;
        if (ComboFx.isChain(move) || ComboFx.isBasic(move)) {
            ComboFx.body(move, e);
            return;
        }
        if (move.startsWith("~") && !move.startsWith("~g:")) return;
        Arch.Info info = Arch.info(move);
        Choreo.Steps steps = Choreo.of(info);
        float amount = Choreo.named().contains(info.id()) ? 1f : 0.75f;
        switch (e.phase) {
            case Proto.WINDUP -> act(e.caster, steps.wind(), Math.max(4, e.dur + 2), amount, 0);
            case Proto.RELEASE -> act(e.caster, steps.rel(), e.dur > 0 ? e.dur + 2 : RELEASE_TICKS, amount, 0);
            case Proto.END, Proto.FAIL -> stop(e.caster);
            // Phase 4 flag 2: the move was cancelled.
            case Proto.TICK -> { if (e.flags == 2) stop(e.caster); }
            default -> {}
        }
    }

    // ---- per tick ----

    /** Reads each battle body's movement into its gait and ages the actions and flinches. */
    public static void tick(class_310 mc) {
        if (mc.field_1687 == null) return;
        Set<Integer> ids = new HashSet<>(WorldHud.ids());
        if (Ctrl.entity >= 0) ids.add(Ctrl.entity);
        for (int id : ids) {
            class_1297 e = mc.field_1687.method_8469(id);
            if (!(e instanceof class_1309 le)) {
                GAITS.remove(id);
                continue;
            }
            Gait g = GAITS.computeIfAbsent(id, k -> new Gait());
            double dx = e.method_23317() - e.field_6014, dz = e.method_23321() - e.field_5969;
            double dy = e.method_23318() - e.field_6036;
            float speed = (float) Math.sqrt(dx * dx + dz * dz);
            boolean ground = e.method_24828();
            // Wider than tall reads as a four-legged body.
            g.quad = e.method_17681() >= e.method_17682() * 0.9f;
            // From a walk (0.06 blocks a tick) to a full run (0.3), eased toward so it never pops.
            float want = ground ? class_3532.method_15363((speed - 0.06f) / 0.24f, 0f, 1f) : 0f;
            g.run += (want - g.run) * 0.3f;
            // Longer legs take longer strides.
            g.stride = (g.stride + speed / Math.max(0.4f, e.method_17681()) * 2.2f) % (float) (Math.PI * 2);
            float yaw = le.field_6283;
            float dyaw = g.seen ? class_3532.method_15393(yaw - g.lastYaw) : 0f;
            g.lastYaw = yaw;
            g.turn += (dyaw - g.turn) * 0.4f;
            // Stretched going up, a touch squashed coming down, squashed on landing.
            float air = ground ? 0f : class_3532.method_15363((float) dy * 0.6f, -0.06f, 0.12f);
            if (ground && g.seen && g.jump < -0.01f) g.land = -0.14f;
            g.jump = air;
            g.land *= 0.6f;
            if (Math.abs(g.land) < 0.004f) g.land = 0f;
            g.seen = true;
        }
        GAITS.keySet().retainAll(ids);
        ACTS.entrySet().removeIf(en -> mc.field_1687.method_8469(en.getKey()) == null
                || ++en.getValue().age >= en.getValue().life);
        FLINCHES.values().removeIf(f -> ++f.age >= FLINCH_TICKS);
    }

    public static void clear() {
        GAITS.clear();
        ACTS.clear();
        FLINCHES.clear();
    }
}

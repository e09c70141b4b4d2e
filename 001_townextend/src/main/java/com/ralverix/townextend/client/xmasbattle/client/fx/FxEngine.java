/*
 * Runs every client-side battle effect and particle in one shared pool. New effects and particles
 * are first collected in pending lists through `add` and `part`. `tick` moves them into the live
 * lists, advances each one and drops the dead. `render` then draws body ghosts, followed by two
 * passes (alpha, then additive) over particles grouped by texture and over the effects. A static
 * `policy` decides which spawns are kept. Each effect records the policy it was spawned under, and
 * that policy is restored while the effect ticks. The first failure from any effect is logged
 * once, and the failing effect is removed.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.client.Quiet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The effect engine: one pool of effects and particles, ticked and rendered together.
 */
@Environment(EnvType.CLIENT)
public final class FxEngine {
    private FxEngine() {}

    @Nullable
    public static class_1297 entity(int id) {
        // Returns null when `field_1687` is null or the id is negative. Otherwise it returns
        // whatever the `method_8469` lookup gives, which may itself be null.
        class_310 mc = class_310.method_1551();
        return mc.field_1687 == null || id < 0 ? null : mc.field_1687.method_8469(id);
    }

    private static final Logger LOG = LoggerFactory.getLogger("xmasbattle");
    /**
     * Spawns go to PENDING and PENDING_P rather than to the live lists. An effect that spawns
     * another inside its own `tick` would otherwise modify FX while `tick` is iterating it, which
     * throws ConcurrentModificationException.
     */
    private static final List<Fx> FX = new ArrayList<>();
    private static final List<Fx> PENDING = new ArrayList<>();
    private static final List<Fx.P> PARTS = new ArrayList<>();
    private static final List<Fx.P> PENDING_P = new ArrayList<>();
    private static final Rd RD = new Rd();
    public static final Random R = new Random();
    /**
     * The cap counts live and pending particles together. A particle created over the cap is still
     * returned, so callers can set it up, but it is never ticked or drawn.
     */
    private static final int MAX_PARTS = 5000;
    /**
     * Advances only on ticks that get past the `method_1493` check. `render` adds the partial tick
     * to it to get a smooth time value.
     */
    private static int ticks;
    private static boolean errorLogged;

    /** Which spawns the current policy allows. */
    public static final int ALL = 0, OBJECTS = 1, ACCENT = 2;

    /**
     * Shared by all spawns. `tick` sets it to each effect's stored policy and always resets it to
     * ALL afterwards, so spawns made outside an effect's tick use whatever value callers last
     * assigned.
     */
    public static int policy = ALL;

    /** When true, Shell auras are refused. */
    public static boolean noAura;

    /** Largest reading size for scalable effects while Quiet is on; 0 or less disables. */
    public static float circleMax = 2f;

    static float circleScale(Fx fx, float r) {
        // Shrinks only when all of these hold: a positive cap, an effect without `keepSize`, a
        // size over the cap, and Quiet switched on. For example, with circleMax 2 and r 5 the
        // scale is 0.4, while r 1.5 keeps 1.
        if (circleMax <= 0f || fx.keepSize || r <= circleMax) return 1f;
        // shrink oversized effects only while Quiet is on
        if (!Quiet.on()) return 1f;
        return circleMax / r;
    }

    static boolean allowed(Fx fx) {
        // The aura refusal is checked before the policy, so it applies even under ALL.
        if (noAura && fx instanceof Fx.Shell) return false;
        if (policy == ALL) return true;
        // ACCENT keeps only these mesh, projectile, beam, wave, slash and emitter effects. OBJECTS
        // keeps these and the volume effects below.
        if (fx instanceof Fx.MeshFx || fx instanceof Extra.Proj || fx instanceof Extra.Beam
            || fx instanceof Extra.Wave || fx instanceof Extra.Slash) return true;
        if (fx instanceof Extra.Emitter) return true;
        if (policy == ACCENT) return false;
        // the objects policy also allows these volume effects
        return fx instanceof Fx.Bolt || fx instanceof Fx.Ring || fx instanceof Fx.Decal
            || fx instanceof Extra.Storm || fx instanceof Extra.Panels || fx instanceof Extra.Emitter;
    }

    /* ---------- spawn ---------- */

    public static <T extends Fx> T add(T fx) {
        // The policy is stamped even on refused effects. A refused effect is still returned, but
        // marked dead, so callers can configure it without checking. An allowed effect becomes
        // live on the next `tick`.
        fx.policy = policy;
        if (allowed(fx)) PENDING.add(fx);
        else fx.dead = true;
        return fx;
    }

    public static Fx.P part(class_2960 tex, boolean additive) {
        Fx.P p = new Fx.P();
        p.tex = tex;
        p.add = additive;
        // OBJECTS keeps roughly a third of particles; ACCENT drops them all
        boolean keep = policy == ALL || (policy == OBJECTS && R.nextFloat() < 0.35f);
        if (keep && PARTS.size() + PENDING_P.size() < MAX_PARTS) PENDING_P.add(p);
        return p;
    }

    /* ---------- lifecycle ---------- */

    /** Kill a cast's effects by castId; sub >= 0 kills only that sub-visual, negative kills all. */
    public static void kill(int castId, int sub) {
        // A castId of 0 or less is ignored, so effects that carry such an id are never killed
        // here. Pending effects are also marked, so a kill issued in the same tick as a spawn
        // still takes effect.
        if (castId <= 0) return;
        for (Fx f : FX) if (f.castId == castId && (sub < 0 || f.sub == sub)) f.dead = true;
        for (Fx f : PENDING) if (f.castId == castId && (sub < 0 || f.sub == sub)) f.dead = true;
    }

    /** The live effects of a cast. */
    public static List<Fx> ofCast(int castId) {
        // Includes pending effects, so an effect added this tick is already part of its cast.
        List<Fx> out = new ArrayList<>();
        for (Fx f : FX) if (f.castId == castId && !f.dead) out.add(f);
        for (Fx f : PENDING) if (f.castId == castId && !f.dead) out.add(f);
        return out;
    }

    public static void clear() {
        FX.clear();
        PENDING.clear();
        PARTS.clear();
        PENDING_P.clear();
        BodyFx.clear();
        GuardFx.clear();
        Shake.clear();
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        // Clears once when the world goes away, so nothing carries over into the next world. An
        // empty pool is left untouched.
        if (mc.field_1687 == null) {
            if (!FX.isEmpty() || !PARTS.isEmpty() || !PENDING.isEmpty() || !PENDING_P.isEmpty()) clear();
            return;
        }
        // Returns without advancing `ticks` and without promoting pending spawns, which stay
        // queued for the next tick that gets past this check.
        if (mc.method_1493()) return;
        ticks++;
        FX.addAll(PENDING);
        PENDING.clear();
        PARTS.addAll(PENDING_P);
        PENDING_P.clear();

        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx f = it.next();
            if (!f.dead) {
                // tick under the policy the effect was spawned with
                policy = f.policy;
                try { f.tick(); }
                catch (Throwable t) { f.dead = true; logOnce(t); }
                finally { policy = ALL; }
            }
            // Removal happens after the tick, so an effect that dies during its own tick, or that
            // throws, is dropped in the same pass.
            if (f.dead) it.remove();
        }
        Iterator<Fx.P> ip = PARTS.iterator();
        while (ip.hasNext()) {
            Fx.P p = ip.next();
            p.tick();
            if (p.dead) ip.remove();
        }
        BodyFx.tick();
        Shake.tick();
    }

    /* ---------- render ---------- */

    public static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        // Returns early only when there are no effects, no particles and no ghosts to draw.
        if (FX.isEmpty() && PARTS.isEmpty() && !BodyFx.hasGhosts()) return;
        class_4587 ps = ctx.matrixStack();
        if (ps == null) return;
        class_4597.class_4598 buf = mc.method_22940().method_23000();
        float pt = ctx.tickCounter().method_60637(false);
        // The time value passed here is `ticks` plus the partial tick, for example 120 + 0.25 =
        // 120.25, so motion stays smooth between ticks.
        RD.begin(ps, buf, ctx.camera(), pt, ticks + pt);
        try {
            // ghosts first
            BodyFx.renderGhosts(RD);
            // Ghosts are flushed on their own before the passes start, so they are drawn
            // underneath both particle passes.
            buf.method_22993();

            for (int pass = 0; pass < 2; pass++) { // 0 alpha, 1 additive
                // particles batched by texture
                Map<class_2960, List<Fx.P>> groups = new HashMap<>();
                // Particles are split into the two passes by their `add` flag: alpha particles go
                // to pass 0, additive ones to pass 1. Grouping by texture gives one buffer per
                // texture in each pass.
                for (Fx.P p : PARTS) if (p.add == (pass == 1))
                    groups.computeIfAbsent(p.tex, k -> new ArrayList<>()).add(p);
                for (Map.Entry<class_2960, List<Fx.P>> e : groups.entrySet()) {
                    class_4588 vc = pass == 1 ? RD.add(e.getKey()) : RD.alpha(e.getKey());
                    for (Fx.P p : e.getValue()) p.render(RD, vc);
                }
                // a failing effect is removed without aborting the rest of the frame
                for (Fx f : FX) {
                    if (f.dead) continue;
                    // Every live effect receives both pass numbers, and it is up to each effect
                    // which pass it draws in.
                    try { f.render(RD, pass); }
                    catch (Throwable t) { f.dead = true; logOnce(t); }
                }
                // Flushing after each pass makes all alpha-blended geometry reach the screen
                // before the additive pass draws over it.
                buf.method_22993();
            }
        } catch (Throwable t) {
            // An error outside a single effect is logged the same way. The buffer is then flushed,
            // with any error from that flush ignored, so partly written geometry is not left
            // pending.
            logOnce(t);
            try { buf.method_22993(); } catch (Throwable ignored) {}
        }
    }

    /** Logs only the first effect failure. */
    private static void logOnce(Throwable t) {
        // After the first error, later failures are no longer logged, although failing effects are
        // still removed.
        if (errorLogged) return;
        errorLogged = true;
        LOG.error("[CustomCobbleBattle] an effect failed (logged once; it was removed)", t);
    }

    /* ---------- helpers ---------- */

    public static float rf() { return R.nextFloat(); }

    /**
     * Returns a value in the range [-1, 1), for symmetric jitter.
     */
    public static float rs() { return R.nextFloat() * 2f - 1f; }

    /**
     * Counts the same ticks as the `ticks` field and does not include the partial tick.
     */
    public static int time() { return ticks; }
}

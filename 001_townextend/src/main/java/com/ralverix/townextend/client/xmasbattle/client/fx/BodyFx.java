package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_897;
import net.minecraft.class_898;

/**
 * Client-only body effects in one place: one-shot poses and gait motion applied to the body transform,
 * tinted ghost copies, and flash/glow shells on an entity's render layers.
 */
@Environment(EnvType.CLIENT)
public final class BodyFx {
    private BodyFx() {}

    // ---- one-shot poses ----
    public static final int FLIP = 1;
    public static final int LEAN = 2;
    public static final int SINK = 3;
    public static final int SPIN = 4;
    public static final int SQUASH = 5;
    public static final int SHAKE = 6;
    public static final int HIDE = 7;
    public static final int FAINT = 8;
    public static final int HOP = 9;
    public static final int BACKFLIP = 10;
    public static final int TUMBLE = 11; // continuous spin (per tick)
    public static final int DOWN = 12; // quick drop onto the side and STAY there
    public static final int RISE = 13; // stand back up + small hop, from the fallen position

    @Environment(EnvType.CLIENT)
    private static final class Pose { int entity, kind, age, life; float amount; }

    private static final List<Pose> POSES = new ArrayList<>();

    /** A tinted body copy, either frozen where it stood or orbiting the live body. */
    @Environment(EnvType.CLIENT)
    private static final class Ghost {
        int entity; double x, y, z; float yaw; int age, life; int tint;
        float orbitR, orbitA, orbitSpeed; boolean orbit; // live orbit mode, not a static frozen draw
    }

    private static final List<Shine> SHINES = new ArrayList<>();

    private static final List<Ghost> GHOSTS = new ArrayList<>();
    private static boolean renderingGhost; // re-entrancy guard for self-drawn frames

    private static class_1309 drawing;
    private static float drawingPt;

    /** One-shot flash — fades. */
    public static void flash(class_1297 entity, int lifeTicks, int rgb, float intensity) {
        shine(entity, lifeTicks, rgb, intensity, false);
    }

    /**
     * Continuous status glow — pulses gently until {@link #stopGlow} or its life runs out.
     * A new glow replaces the previous one.
     */
    public static void glow(class_1297 entity, int lifeTicks, int rgb, float intensity) {
        // Only the previous hold glow is replaced; one-shot flashes on the same entity keep
        // running.
        if (entity != null) SHINES.removeIf(sh -> sh.entity == entity.method_5628() && sh.hold);
        shine(entity, lifeTicks, rgb, intensity, true);
    }

    /** Releases a {@link #glow} early — fades out over a few ticks. */
    public static void stopGlow(class_1297 entity) {
        if (entity == null) return;
        // Capping life at age+3 lines up with the 3-tick fade-out term in buffers(). It only ever
        // shortens a glow.
        for (Shine sh : SHINES)
            if (sh.entity == entity.method_5628() && sh.hold) sh.life = Math.min(sh.life, sh.age + 3);
    }

    private static void shine(class_1297 entity, int lifeTicks, int rgb, float intensity, boolean hold) {
        // Non-positive lifetimes are ignored. Intensity is clamped to 0..1 as the white strength.
        if (entity == null || lifeTicks <= 0) return;
        Shine sh = new Shine();
        sh.entity = entity.method_5628();
        sh.life = lifeTicks;
        sh.color = rgb;
        sh.white = class_3532.method_15363(intensity, 0f, 1f);
        sh.hold = hold;
        SHINES.add(sh);
        // Past 64 the oldest shine is dropped, held glows included.
        if (SHINES.size() > 64) SHINES.remove(0);
    }

    /** Client-only glow shells (see {@link #flash}); ghost frames are exempt. */
    @Environment(EnvType.CLIENT)
    private static final class Shine {
        int entity, age, life, color;
        float white;
        boolean hold; // true = steady status glow (no fade), released via stopGlow / lease
    }

    /** Wraps {@code source} so the entity being drawn gets its active flash/glow tint, or returns it unchanged. */
    public static class_4597 buffers(class_4597 source) {
        class_1309 drawn = drawing;
        // Ghost frames never pick up flash or glow tints.
        if (drawn == null || source == null || renderingGhost || SHINES.isEmpty()) return source;
        try {
            final int id = drawn.method_5628();
        float cr = 1f, cg = 1f, cb = 1f; // combined color of all active shines, mixed down per channel
        float cw = 0f;
        boolean any = false;
        for (Shine sh : SHINES) {
            if (sh.entity != id) continue;
            float t = class_3532.method_15363((sh.age + drawingPt) / sh.life, 0f, 1f);
            float k;
            if (sh.hold) {
                // status glow: quick bloom in, breathing pulse, quick fade out near the lease end
                float in = Math.min(1f, (sh.age + drawingPt) / 3f);
                float out = Math.min(1f, (sh.life - sh.age - drawingPt) / 3f);
                // Hold glows ramp in over 3 ticks, fade over the last 3 ticks before life, and
                // pulse between 0.5 and 1.0 of that envelope.
                k = Math.max(0f, Math.min(in, out)) * (0.75f + 0.25f * class_3532.method_15374((sh.age + drawingPt) * 0.9f));
            } else k = (1f - t) * (1f - t);
            if (k <= 0.01f) continue;
            any = true;
            cw = Math.max(cw, sh.white * k);
            // Channels get mixed DOWN-only across shines, so a white-heavy flash doesn't wash out
            // the color of another active shine.
            float r = ((sh.color >> 16) & 0xFF) / 255f;
            float g = ((sh.color >> 8) & 0xFF) / 255f;
            float b = (sh.color & 0xFF) / 255f;
            float bmax = Math.max(r, Math.max(g, b));
            // A black colour adds nothing to the channel tint but still feeds the white flash
            // through cw.
            if (bmax > 0.01f) {
                // Each colour is normalised so its brightest channel is 1, then lerped from white
                // toward it by k*0.7. Taking the minimum means channels only ever go down.
                // 0xFF4000 at k=1 gives red 1 and green 1+0.7*(0.25-1)=0.475.
                cr = Math.min(cr, class_3532.method_16439(k * 0.7f, 1f, r / bmax));
                cg = Math.min(cg, class_3532.method_16439(k * 0.7f, 1f, g / bmax));
                cb = Math.min(cb, class_3532.method_16439(k * 0.7f, 1f, b / bmax));
            }
        }
        if (!any) return source;
        final float fr = cr, fg = cg, fb = cb, fw = cw;
        return rt -> new Tint(source.getBuffer(rt), fr, fg, fb, 1f, fw);
        } catch (Throwable ignored) {
            return source; // feature-only; missing one shine frame is never worth a crash
        }
    }

    public static void pose(class_1297 entity, int kind, int lifeTicks, float amount) {
        if (entity == null) return;
        // A new pose replaces one of the same kind on the same entity. Different kinds stack.
        POSES.removeIf(old -> old.entity == entity.method_5628() && old.kind == kind);
        Pose p = new Pose();
        p.entity = entity.method_5628();
        p.kind = kind;
        // Life is at least 1, so (age+pt)/life never divides by zero.
        p.life = Math.max(1, lifeTicks);
        p.amount = amount;
        POSES.add(p);
    }

    /** Drops a running pose of the given kind early. */
    public static void stop(class_1297 entity, int kind) {
        if (entity != null) POSES.removeIf(p -> p.entity == entity.method_5628() && p.kind == kind);
    }

    /** Leaves a frozen copy of {@code entity} rendered where it stands (tinted) for up to {@code lifeTicks}. */
    public static void ghost(class_1297 entity, int lifeTicks, int tint) {
        if (entity == null) return;
        Ghost gh = new Ghost();
        gh.entity = entity.method_5628();
        gh.x = entity.method_23317();
        gh.y = entity.method_23318();
        gh.z = entity.method_23321();
        gh.yaw = entity.method_36454();
        gh.life = lifeTicks;
        gh.tint = tint;
        GHOSTS.add(gh);
        // The cap of 40 drops the oldest ghost and is checked only here.
        if (GHOSTS.size() > 40) GHOSTS.remove(0); // hard cap
    }

    /** Live self-orbiting ghost: re-draws {@code entity} from its CURRENT pose, circling at
     *  {@code radius} blocks around it. */
    public static void orbitGhost(class_1297 entity, int lifeTicks, int tint,
                                  float radius, float startAngle, float radPerTick) {
        if (entity == null) return;
        Ghost gh = new Ghost();
        gh.entity = entity.method_5628();
        gh.orbit = true;
        gh.orbitR = radius;
        gh.orbitA = startAngle;
        gh.orbitSpeed = radPerTick;
        gh.life = lifeTicks;
        gh.tint = tint;
        GHOSTS.add(gh);
    }

    static boolean hasGhosts() {
        return !GHOSTS.isEmpty();
    }

    static void tick() {
        // drop animations whose victim is gone too, so nothing leaks
        POSES.removeIf(p -> ++p.age >= p.life || FxEngine.entity(p.entity) == null);
        GHOSTS.removeIf(gh -> ++gh.age >= gh.life);
        SHINES.removeIf(sh -> ++sh.age >= sh.life);
    }

    static void clear() {
        POSES.clear();
        GHOSTS.clear();
        SHINES.clear();
        drawing = null;
    }

    // ---- per-frame body transform ----

    /** Applies this frame's gait motion and poses to {@code ps}. Returns 0 when nothing applies,
     *  1 when the body was transformed, 2 when the body should be hidden. */
    public static int begin(class_1309 entity, class_4587 ps, float pt) {
        // This is set even when begin returns 0, so buffers() can still tint an untransformed
        // body. clear() resets it.
        drawing = entity; // buffers() tints this entity's layers while it is drawn
        drawingPt = pt;
        // ---- client-side gait pass ----
        float bank = 0f;
        float lean = 0f;
        float bob = 0f;
        // Ghost frames skip gait motion and jump lift. The config scale is clamped to 0..1.
        float run = renderingGhost ? 0f
                : Puppet.run(entity.method_5628()) * (float) class_3532.method_15350(
                CustomCobbleBattle.config.run_animation, 0.0, 1.0);
        if (run > 0.01f) {
            boolean quad = Puppet.quad(entity.method_5628());
            lean = (quad ? 3.5f : 13f) * run;
            // For example, height 1.5, full run and a sine peak give a bob of 0.022*1.5 = 0.033
            // blocks. Height above 2 adds no more bob.
            bob = Math.abs(class_3532.method_15374(Puppet.stride(entity.method_5628()))) * 0.022f * Math.min(2f, entity.method_17682()) * run;
            // Bank is limited to ±9 degrees before the run factor.
            bank = class_3532.method_15363(Puppet.turn(entity.method_5628()) * 0.9f, -9f, 9f) * run; // lean INTO turns
        }
        // jump stretch/squash from the client-side gait
        float lift = renderingGhost ? 0f : Puppet.jump(entity.method_5628());
        // This early return also skips HIDE when no pose is active at all.
        if (POSES.isEmpty() && run <= 0.01f && Math.abs(lift) < 0.004f) return 0;
        float flip = 0, sink = 0, spin = 0, squash = 1f + lift, lx = lean, shake = 0, fainted = 0, lifted = bob, air = 0;
        float downPose = 0f; // 0..1 side-lying (quick fall, sticks); RISE decays it back to standing
        boolean tilted = run > 0.01f || Math.abs(lift) >= 0.004f;
        int id = entity.method_5628();
        for (Pose p : POSES) {
            if (p.entity != id) continue;
            float t = class_3532.method_15363((p.age + pt) / p.life, 0f, 1f);
            tilted = true;
            switch (p.kind) {
                case FLIP -> flip += 360f * smooth(t);
                case BACKFLIP -> flip -= 360f * smooth(t);
                case LEAN -> lx += p.amount * (float) Math.sin(Math.PI * Math.min(1f, t * 1.2f));
                case SINK -> sink += p.amount * smooth(Math.min(1f, t * 1.5f));
                case SPIN -> spin += 720f * t;
                // SQUASH multiplies, so it stacks with jump lift. Amount 0.3 at t=0.5 gives 0.7.
                case SQUASH -> squash *= 1f - p.amount * (float) Math.sin(Math.PI * t);
                case SHAKE -> shake += p.amount * (1f - t);
                case FAINT -> fainted += 90f * smooth(Math.min(1f, t * 2.5f));
                case HOP -> lifted += p.amount * (float) Math.sin(Math.PI * t);
                case TUMBLE -> air += p.amount * (p.age + pt);
                // DOWN ignores its life for the fall. It reaches full side-lying after 4 ticks and
                // holds there until the pose expires.
                case DOWN -> downPose += smooth(Math.min(1f, (p.age + pt) / 4f));
                case RISE -> {
                    // RISE starts fully down and eases to standing. Added to a running DOWN, the
                    // sum is clamped to 1 after the loop.
                    downPose += 1f - smooth(t);
                    lifted += p.amount * (float) Math.sin(Math.PI * t); // pops back to its feet
                }
                case HIDE -> {
                    // total disappearance: skip the whole body
                    if (!renderingGhost) return 2;
                }
            }
        }
        if (!tilted) return 0; // nothing to tilt
        float h = entity.method_17682();
        // Yaw is interpolated by the partial tick between the two yaw fields.
        float hull = class_3532.method_16439(pt, entity.field_6220, entity.field_6283);
        if (shake > 0f) {
            float a = (entity.field_6012 + pt) * 2.7f;
            // The shake offset reaches at most 0.04*shake blocks on x and z.
            ps.method_22904(Math.sin(a * 3.1) * 0.04 * shake, 0, Math.cos(a * 2.3) * 0.04 * shake);
        }
        downPose = Math.min(1f, downPose);
        // Side-lying lowers the body by half of (height - width) so it rests on the ground. Height
        // 2 and width 0.6 at full downPose drop it by 0.7.
        ps.method_46416(0f, -sink + lifted - (h - entity.method_17681()) * 0.5f * downPose, 0f);
        // Translating up by half the height and back down after the rotations puts the pivot at
        // mid-body. Every rotation must stay between the two.
        ps.method_22904(0, h * 0.5f, 0); // everything tilts around the torso, not the feet
        // rotate into the body's own facing so tilts are relative to it
        ps.method_22907(class_7833.field_40716.rotationDegrees(-hull + spin));
        if (air != 0f) ps.method_22907(class_7833.field_40714.rotationDegrees(air)); // tumble
        if (downPose != 0f) ps.method_22907(class_7833.field_40714.rotationDegrees(-90f * downPose)); // onto the side
        if (flip != 0f) ps.method_22907(class_7833.field_40714.rotationDegrees(flip));
        if (lx != 0f) ps.method_22907(class_7833.field_40714.rotationDegrees(lx));
        // Banking is suppressed while lying down or tumbling, so it cannot twist the fallen pose.
        if (bank != 0f && downPose == 0f && air == 0f) ps.method_22907(class_7833.field_40718.rotationDegrees(bank)); // soft bank into turns
        if (fainted != 0f) ps.method_22907(class_7833.field_40718.rotationDegrees(fainted));
        ps.method_22907(class_7833.field_40716.rotationDegrees(hull));
        ps.method_22904(0, -h * 0.5f, 0);
        // The squash scale roughly keeps volume. Squash 0.7 gives 1.15 on x and z and 0.7 on y.
        if (squash != 1f) ps.method_22905(1f + (1f - squash) * 0.5f, squash, 1f + (1f - squash) * 0.5f);
        return 1;
    }

    private static float smooth(float t) {
        // Smoothstep: smooth(0.25)=0.15625 and smooth(0.5)=0.5. It is flat at both ends.
        return t * t * (3f - 2f * t);
    }

    /**
     * Draws the real entity model as a tinted, translucent copy for each ghost: frozen ghosts at their
     * stored position, orbit ghosts circling the live body.
     */
    static void renderGhosts(Rd ctx) {
        if (GHOSTS.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        class_898 dispatcher = mc.method_1561();
        Iterator<Ghost> it = GHOSTS.iterator();
        while (it.hasNext()) {
            Ghost gh = it.next();
            class_1297 target = FxEngine.entity(gh.entity);
            // A ghost whose entity is gone is skipped, not removed. tick() drops it when its life
            // ends.
            if (target == null) continue;
            float t = class_3532.method_15363((gh.age + ctx.pt) / gh.life, 0f, 1f);
            // Orbit ghosts reach full strength within the first sixth of life and fade over the
            // last quarter. Frozen ghosts fade linearly.
            float fade = gh.orbit ? Math.min(1f, Math.min(t * 6f, (1f - t) * 4f)) : 1f - t; // orbit: pop in + ease out at the dissolve end
            if (fade <= 0.03f) continue;
            double x = gh.x, y = gh.y, z = gh.z;
            if (gh.orbit) {
                class_243 anchor = target.method_30950(ctx.pt); // tracks the LIVE body
                double a = gh.orbitA + (gh.age + ctx.pt) * gh.orbitSpeed;
                x = anchor.field_1352 + Math.cos(a) * gh.orbitR;
                y = anchor.field_1351;
                z = anchor.field_1350 + Math.sin(a) * gh.orbitR;
            }
            ctx.ps.method_22903();
            // This flag makes begin() and buffers() skip gait, HIDE and shines for the self-drawn
            // frame. The finally block resets it and pops the matrix, even when the render throws.
            renderingGhost = true;
            try {
                ctx.ps.method_22904(x - ctx.cx, y - ctx.cy, z - ctx.cz);
                class_897<? super class_1297> renderer = dispatcher.method_3953(target);
                int tc = gh.tint;
                float tr = ((tc >> 16) & 0xFF) / 255f, tg = ((tc >> 8) & 0xFF) / 255f, tb = (tc & 0xFF) / 255f;
                float b = 0.35f + 0.65f * fade; // shading fades WITH the copy
                class_4597 tinted = gh.orbit
                    ? rt -> new Tint(ctx.buf.getBuffer(rt), tr * b, tg * b, tb * b, fade, 0f)
                    : rt -> {
                        class_1921 to = seeThrough(rt);
                        // Swapped render types get a lighter alpha (0.62*fade) and a strong white.
                        // The rest keep full fade alpha with darkened colour.
                        return to != rt
                            ? new Tint(ctx.buf.getBuffer(to), tr, tg, tb, fade * 0.62f, 0.9f)
                            : new Tint(ctx.buf.getBuffer(rt), tr * b, tg * b, tb * b, fade, 0.6f * fade);
                    };
                // The copy is drawn with the target's current yaw and pose; only the position
                // comes from the ghost.
                renderer.method_3936(target, target.method_36454(), ctx.pt, ctx.ps, tinted, 15728880);
            } catch (Throwable ignored) {
                // feature-only; missing one frame is never worth a crash
            } finally {
                renderingGhost = false;
                ctx.ps.method_22909();
            }
        }
    }

    /** entity_cutout / entity_solid → a replacement render type on the same texture.
     *  Built once per render type, cached. */
    private static final Map<class_1921, class_1921> SEE = new IdentityHashMap<>();
    private static class_1921 seeThrough(class_1921 rt) {
        class_1921 hit = SEE.get(rt);
        if (hit != null) return hit;
        class_1921 out = rt; // anything we can't parse stays as is
        try {
            String s = String.valueOf(rt);
            // The render type's string form is parsed, and only cutout and solid entity types are
            // swapped. Anything unparsed is cached as itself, so parsing runs once per type.
            if (s.startsWith("RenderType[entity_cutout") || s.startsWith("RenderType[entity_solid")) {
                String key = "texture[Optional[";
                int i = s.indexOf(key), j = i < 0 ? -1 : s.indexOf(']', i + key.length());
                if (j > 0) {
                    class_2960 tex = class_2960.method_12829(s.substring(i + key.length(), j));
                    if (tex != null) out = class_1921.method_23580(tex);
                }
            }
        } catch (Throwable ignored) {}
        // Past 256 entries the whole cache is dropped instead of evicting one entry.
        if (SEE.size() > 256) SEE.clear();
        SEE.put(rt, out);
        return out;
    }

    /** Scales the colour and alpha of a delegate's vertices; {@code white} above zero also drives the
     *  overlay's white flash. */
    @Environment(EnvType.CLIENT)
    static final class Tint implements class_4588 {
        final class_4588 delegate; final float r, g, b, a, white;
        Tint(class_4588 delegate, float r, float g, float b, float a, float white) {
            this.delegate = delegate; this.r = r; this.g = g; this.b = b; this.a = a; this.white = white;
        }
        @Override public class_4588 method_22912(float x, float y, float z) { delegate.method_22912(x, y, z); return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) {
            // Channels are scaled and truncated toward zero.
            delegate.method_1336((int) (r * this.r), (int) (g * this.g), (int) (b * this.b), (int) (a * this.a)); return this;
        }
        @Override public class_4588 method_22913(float u, float v) { delegate.method_22913(u, v); return this; }
        @Override public class_4588 method_60796(int u, int v) {
            // The overlay u is raised to at least round(15*white) and v is forced to 10. White 0.5
            // gives u of at least 8.
            if (white > 0.01f) delegate.method_60796(Math.max(u, Math.round(15f * Math.min(1f, white))), 10); // white overlay flash
            else                delegate.method_60796(u, v); return this;
        }
        @Override public class_4588 method_22921(int u, int v) { delegate.method_22921(u, v); return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { delegate.method_22914(x, y, z); return this; }
    }
}

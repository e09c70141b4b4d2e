package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralverix.townextend.client.xmasbattle.client.fx.Shake;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3749;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_6089;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;

/**
 * Client-side elves, drawn from .bbmodel files shipped in
 * assets/townextend/elves/.
 *
 * The server sends only state (position, facing, animation, pose, lamp, speech)
 * plus the model id; the rig, texture and animations are read here.
 */
@Environment(EnvType.CLIENT)
public final class XmasElves {

    private XmasElves() {}

    /** Invisible light block placed above an elf that carries a lamp. */
    private static final class_2680 GLOW =
            class_2246.field_31037.method_9564().method_11657(class_6089.field_31187, 13);

    /** Standing lantern drawn in the elf's hand. */
    private static final class_2680 LANTERN = class_2246.field_16541.method_9564()
            .method_11657(class_3749.field_16545, false);

    /** typing speed of speech, characters per second */
    private static final float TYPE_SPEED = 32f;
    /** wrap width, px */
    private static final int WRAP = 170;

    /** order in which a quad's four corners are emitted */
    private static final int[] ORDER = {0, 1, 3, 2};

    @Environment(EnvType.CLIENT)
    private record Model(ElfRig rig, class_1921 type, float top,
                         int legL, int legR, int armL, int armR, int head,
                         float[] hand, float legLen) {}

    // === live state ===

    @Environment(EnvType.CLIENT)
    private static final class Live {
        String model = "";
        double x, y, z, tx, ty, tz;
        float yaw, targetYaw, scale = 1f;
        String anim = "idle";
        int seq;
        float born;
        // animation state for the current rig
        ElfRig.Actor actor;

        String name = "";
        String line = "";
        String status = "";
        int lineSeq = Integer.MIN_VALUE; // seq 0 is a real line; never start there
        List<String> wrapped = List.of();
        int blips;
        int hits = Integer.MIN_VALUE;   // same: 0 is a real starting value
        float lineAt, hitAt = -99f;
        float voice = 1.2f;
        float walk, phase;
        float headYaw, headPitch;       // eased, so the head turns instead of snapping
        String pose = "";
        boolean lamp;
        class_2338 light;
    }

    private static final Map<Integer, Live> LIVE = new HashMap<>();
    private static final Map<String, Model> MODELS = new HashMap<>();
    private static final Set<String> MISSING = new HashSet<>();
    private static final long T0 = System.nanoTime();
    /** how far out elves are drawn */
    private static final double RANGE = 96.0;

    private static class_638 shownIn;
    private static long lastNews;
    private static float lastFrame;

    static void reset() {
        class_310 mc = class_310.method_1551();
        // Glow blocks are only cleared in the world they were placed in.
        if (mc.field_1687 != null && mc.field_1687 == shownIn)
            for (Live l : LIVE.values()) unlight(mc.field_1687, l);
        LIVE.clear();
        shownIn = null;
    }

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(XmasElves::render);
        // drop every elf once the world changes or the server has been quiet
        // for 6 seconds
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (LIVE.isEmpty()) return;
            // The elves stay only while the same world is loaded and an update arrived in the last
            // 6000 ms.
            boolean live = mc.field_1687 != null && mc.field_1687 == shownIn
                    && System.currentTimeMillis() - lastNews <= 6000;
            if (!live) {
                if (mc.field_1687 != null && mc.field_1687 == shownIn)
                    for (Live l : LIVE.values()) unlight(mc.field_1687, l);
                LIVE.clear();
                return;
            }
            // keep the lantern glow blocks where the elves are
            try { lights(mc); } catch (Throwable ignored) {}
        });
    }

    // === update ===

    public static void update(JsonObject o) {
        // Each update ties the elves to the world loaded at that moment.
        shownIn = class_310.method_1551().field_1687;
        lastNews = System.currentTimeMillis();
        float now = now();
        Set<Integer> seen = new HashSet<>();

        // A message without an "l" array counts as an empty list and removes every elf.
        JsonArray list = o.has("l") && o.get("l").isJsonArray() ? o.getAsJsonArray("l") : new JsonArray();
        for (var el : list) {
            if (!el.isJsonObject()) continue;
            JsonObject e = el.getAsJsonObject();
            if (!e.has("i")) continue;
            int id = e.get("i").getAsInt();
            seen.add(id);

            Live l = LIVE.get(id);
            if (l == null) {
                l = new Live();
                l.born = now;
                // Start facing the sent yaw so a new elf doesn't swing round from 0.
                l.yaw = (float) num(e, "r", 0);
                LIVE.put(id, l);
            }
            String want = e.has("m") ? e.get("m").getAsString() : "";
            // ids come over the wire: keep them to the same boring shape the
            // model loader accepts, so a bogus one can't wander off the path
            l.model = want.matches("[a-z0-9_]{1,40}") ? want : "";

            l.tx = num(e, "x", 0);
            l.ty = num(e, "y", 0);
            l.tz = num(e, "z", 0);
            // A new elf has born equal to this update's now, so it snaps into place. A jump of
            // more than 8 blocks (|dx| + |dz|) also snaps; anything smaller is glided toward in
            // render.
            if (l.born == now || Math.abs(l.tx - l.x) + Math.abs(l.tz - l.z) > 8) {
                l.x = l.tx;
                l.y = l.ty;
                l.z = l.tz;
            }
            l.pose = str(e, "p");
            l.lamp = num(e, "lm", 0) > 0;
            // Falls back to the previous target when "r" is absent, so the elf keeps her heading.
            l.targetYaw = (float) num(e, "r", l.targetYaw);
            // Scale is kept to 0.2–3.0 whatever the server sends.
            l.scale = (float) Math.max(0.2, Math.min(3.0, num(e, "s", 1)));
            l.anim = e.has("a") ? e.get("a").getAsString() : "idle";
            l.seq = (int) num(e, "q", 0);
            l.name = str(e, "n");

            l.status = str(e, "st");
            l.voice = (float) Math.max(0.5, Math.min(2.0, num(e, "v", 1.2)));
            int dq = (int) num(e, "dq", 0);
            // lineSeq starts at Integer.MIN_VALUE, so the first update always takes its line, even
            // when "dq" is 0.
            if (dq != l.lineSeq) {
                l.lineSeq = dq;
                l.line = str(e, "d");
                l.wrapped = null;   // built on first draw, it needs the font
                l.lineAt = now;
                l.blips = 0;
            }
            // a new hit count means a blow landed: the model recoils. A new elf is never a hit.
            int hits = (int) num(e, "h", 0);
            // The first update only records the count. After that, a recoil starts only when the
            // count rises, not when it drops.
            if (l.hits != Integer.MIN_VALUE && hits > l.hits) l.hitAt = now;
            l.hits = hits;
        }

        // Elves missing from this message are gone. Their glow block is removed first so no light
        // is left in the world.
        var it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            if (seen.contains(en.getKey())) continue;
            if (shownIn != null) unlight(shownIn, en.getValue());
            it.remove();
        }
    }

    /** Camera shake that fades with distance from its source. */
    public static void shake(JsonObject o) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1773 == null || mc.field_1687 == null) return;
        class_243 cam = mc.field_1773.method_19418().method_19326();
        double d = cam.method_1022(new class_243(num(o, "x", 0), num(o, "y", 0), num(o, "z", 0)));
        // Linear falloff with radius r, clamped to at least 1 so it never divides by zero.
        // Example: d = 30, r = 60 gives k = 0.5, and the power is scaled by k² = 0.25.
        float k = (float) Math.max(0, 1.0 - d / Math.max(1.0, num(o, "r", 60)));
        if (k <= 0.02f) return;
        Shake.add((float) num(o, "p", 2.0) * k * k, (int) num(o, "t", 20));
    }

    /** each elf with a lamp lights its own spot while you're within 64 blocks;
     *  the light moves when they walk and leaves nothing behind. */
    private static void lights(class_310 mc) {
        class_638 level = mc.field_1687;
        if (level == null || mc.field_1724 == null) return;
        for (Live l : LIVE.values()) {
            // 4096 is 64 squared, compared against a squared distance.
            class_2338 want = l.lamp
                    && mc.field_1724.method_5649(l.x, l.y, l.z) < 4096
                    ? class_2338.method_49637(l.x, l.y + 1.1, l.z) : null;
            // our glow block is still in place: nothing to do
            if (want != null && want.equals(l.light) && level.method_8320(want) == GLOW) continue;
            unlight(level, l);
            // Only goes into a spot that is currently empty. Flag 3 updates neighbours and sends
            // the change.
            if (want != null && level.method_8320(want).method_26215() && level.method_8477(want)) {
                level.method_8652(want, GLOW, 3);
                l.light = want;
            }
        }
    }

    private static void unlight(class_638 level, Live l) {
        // Only clears the spot if our glow block is still there, so a block placed over it later
        // is left alone.
        if (l.light != null && level != null && level.method_8320(l.light) == GLOW)
            level.method_8652(l.light, class_2246.field_10124.method_9564(), 3);
        l.light = null;
    }

    // === rendering ===

    private static void render(WorldRenderContext ctx) {
        if (LIVE.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        var level = mc.field_1687;
        var consumers = ctx.consumers();
        // only draw into the world the elves were sent for
        if (level == null || consumers == null || level != shownIn) return;
        float now = now();
        // The first frame, or a stall, never moves anything by more than 0.1 s worth.
        float dt = Math.max(0, Math.min(0.1f, now - lastFrame));
        lastFrame = now;

        class_4587 stack = ctx.matrixStack();
        class_243 cam = ctx.camera().method_19326();

        // eased toward the last sent position between updates
        float follow = 1f - (float) Math.exp(-dt * 10f);

        for (Live l : LIVE.values()) {
            double mx = (l.tx - l.x) * follow;
            double mz = (l.tz - l.z) * follow;
            l.x += mx; l.y += (l.ty - l.y) * follow; l.z += mz;

            // how fast she's actually moving, from her own glide - the server
            // only sends positions
            double moved = Math.sqrt(mx * mx + mz * mz);
            // Counts as walking above 0.4 blocks/s. walk eases at 5 per second, so it goes fully
            // on or off in 0.2 s.
            float target = dt > 0 && moved / dt > 0.4 ? 1f : 0f;
            l.walk += class_3532.method_15363(target - l.walk, -dt * 5, dt * 5);
            // ~3 steps per block walked; frozen in place when she stops
            l.phase += (float) moved * 3f;

            double dx = l.x - cam.field_1352, dy = l.y - cam.field_1351, dz = l.z - cam.field_1350;
            // The range check comes after the glide, so elves out of range still keep up with
            // their sent position.
            if (dx * dx + dy * dy + dz * dz > RANGE * RANGE) continue;

            Model m = model(l.model);
            if (m == null) {
                // no figure to pin it to, so overhead will do
                double far = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // An id that was sent but failed to load draws nothing, not even text.
                if (l.model.isEmpty() && !l.line.isEmpty() && far < 40)
                    speech(mc, ctx, stack, consumers, l, null, dx, dy, dz, far, now);
                continue;
            }

            // a different rig needs its own actor
            if (l.actor == null || l.actor.rig != m.rig()) l.actor = new ElfRig.Actor(m.rig());
            l.actor.ask(l.anim, l.seq, now);

            // turn toward the sent facing at no more than 240 degrees a second
            float turn = class_3532.method_15393(l.targetYaw - l.yaw);
            float step = 240f * dt;
            l.yaw += class_3532.method_15363(turn, -step, step);

            float[][] pose = l.actor.pose(now);

            // and take steps: legs and arms swing with her speed, legs wider
            // than arms
            if (l.walk > 0.01f) {
                float swing = (float) Math.sin(l.phase) * l.walk;
                // A bone index below 0 means the rig has no bone by that name.
                if (m.legL() >= 0) pose[m.legL()][0] += 32f * swing;
                if (m.legR() >= 0) pose[m.legR()][0] -= 32f * swing;
                if (m.armL() >= 0) pose[m.armL()][0] -= 24f * swing;
                if (m.armR() >= 0) pose[m.armR()][0] += 24f * swing;
                // a small up-and-down of the root bone with each step
                if (!m.rig().bones.isEmpty())
                    pose[0][4] += (float) Math.abs(Math.cos(l.phase)) * 0.7f * l.walk;
            }

            // turn her head toward the camera when it is close
            float wantYaw = 0, wantPitch = 0;
            double hx = cam.field_1352 - l.x, hz = cam.field_1350 - l.z,
                    hy = cam.field_1351 - (l.y + (m.top() / 16f) * l.scale * 0.8f);
            // hy is measured from 80% of the model's height, roughly eye level.
            double hd = Math.sqrt(hx * hx + hz * hz);
            // elves lying down don't look around
            if (hd < 12 && m.head() >= 0 && !"down".equals(l.pose)) {
                // into the model's own space (rotY 180 - yaw)
                double al = Math.toRadians(180 - l.yaw);
                double c = Math.cos(-al), sn = Math.sin(-al);
                double ox = c * hx + sn * hz, oz = -sn * hx + c * hz;
                wantYaw = (float) class_3532.method_15350(Math.toDegrees(Math.atan2(-ox, -oz)), -70, 70);
                // The horizontal distance is floored at 0.3, so standing right above her doesn't
                // snap the pitch to vertical.
                wantPitch = (float) class_3532.method_15350(Math.toDegrees(Math.atan2(hy, Math.max(0.3, hd))), -25, 35);
            }
            float look = 1f - (float) Math.exp(-dt * 7f);
            l.headYaw += (wantYaw - l.headYaw) * look;
            l.headPitch += (wantPitch - l.headPitch) * look;
            // Applied even when she isn't looking, so the head eases back to straight ahead.
            if (m.head() >= 0) {
                pose[m.head()][1] += l.headYaw;
                pose[m.head()][0] += l.headPitch;
            }

            // a lantern is held out in the left hand
            if (l.lamp && m.armL() >= 0 && !"sit".equals(l.pose) && !"swim".equals(l.pose))
                pose[m.armL()][0] += 20f;

            // poses ride on the figure, so every animation gets the pose free
            if ("sit".equals(l.pose)) {
                // Sit and swim assign rather than add, so they replace the walk swing, the head
                // turn and the lantern lift on these bones.
                if (m.legL() >= 0) pose[m.legL()][0] = 85f;
                if (m.legR() >= 0) pose[m.legR()][0] = 85f;
                if (m.armL() >= 0) pose[m.armL()][0] = 30f;
                if (m.armR() >= 0) pose[m.armR()][0] = 30f;
            }
            if ("swim".equals(l.pose)) {
                float stroke = (float) Math.sin(now * 6f);
                if (m.armL() >= 0) pose[m.armL()][0] = 70f + 30f * stroke;
                if (m.armR() >= 0) pose[m.armR()][0] = 70f - 30f * stroke;
                if (m.legL() >= 0) pose[m.legL()][0] = 20f * stroke;
                if (m.legR() >= 0) pose[m.legR()][0] = -20f * stroke;
            }

            double[][] bones = m.rig().matrices(pose);

            int light = class_761.method_23794(level,
                    class_2338.method_49637(l.x, l.y + 0.5, l.z));
            // pops in with a tiny bounce (back-out ease)
            float s = l.scale * pop(now - l.born) / 16f;
            // recoil: tips back and springs upright over 0.35s
            float hurt = 0f;
            if (now - l.hitAt < 0.35f) {
                // A half sine: 0 at the hit, fully tipped at 0.175 s, upright again at 0.35 s.
                // hitAt starts at -99, so a new elf never recoils.
                hurt = (float) Math.sin(((now - l.hitAt) / 0.35f) * Math.PI);
            }
            // red hurt flash from the vanilla overlay texture
            int overlay = hurt > 0
                    ? class_4608.method_23625(
                            class_4608.method_23210(0),
                            class_4608.method_23212(true))
                    : class_4608.field_21444;
            stack.method_22903();
            // Order matters: move to the elf, face her yaw, tip for the recoil, apply the pose
            // offset, then scale last. That way the pose offsets are in blocks, not model units.
            stack.method_22904(dx, dy, dz);
            stack.method_22907(class_7833.field_40716.rotationDegrees(180 - l.yaw));
            if (hurt > 0) stack.method_22907(class_7833.field_40714.rotationDegrees(-14f * hurt));
            if ("down".equals(l.pose)) {
                // lying nearly flat, with a slight sway
                stack.method_22904(0, 0.12, 0);
                stack.method_22907(class_7833.field_40714.rotationDegrees(
                        82f + (float) Math.sin(now * 2.2) * 1.5f));
            } else if ("sit".equals(l.pose)) {
                // Lowers by 70% of the leg length. Example: legLen 6 at scale 1 drops 6/16 × 0.7 ≈
                // 0.26 blocks.
                stack.method_46416(0, -m.legLen() / 16f * l.scale * 0.7f, 0);
            } else if ("swim".equals(l.pose)) {
                // bobbing, body pitched forward
                stack.method_22904(0, Math.sin(now * 3f) * 0.04, 0);
                stack.method_22907(class_7833.field_40714.rotationDegrees(-12f));
            } else if ("scared".equals(l.pose)) {
                stack.method_22907(class_7833.field_40718.rotationDegrees(
                        (float) Math.sin(now * 38f) * 3f));
                stack.method_22905(1.04f, 0.9f, 1.04f);
            }
            stack.method_22905(s, s, s);

            var pos = stack.method_23760();
            var vc = consumers.getBuffer(m.type());
            m.rig().mesh(bones, (xyz, uv, nx, ny, nz) -> {
                // Corners are emitted 0, 1, 3, 2 so the quad is walked around its edge rather than
                // across it.
                for (int k : ORDER)
                    vc.method_56824(pos, xyz[k * 3], xyz[k * 3 + 1], xyz[k * 3 + 2])
                            .method_1336(255, 255, 255, 255)
                            .method_22913(uv[k * 2], uv[k * 2 + 1])
                            .method_22922(overlay).method_60803(light)
                            .method_60831(pos, nx, ny, nz);
            });
            // draw the lantern at the bottom of the left arm
            if (l.lamp && m.hand() != null && m.armL() >= 0) {
                // g is the arm bone's 3×4 matrix in rows (rotation plus translation). The hand
                // point is carried into model space with it.
                double[] g = bones[m.armL()];
                float[] h = m.hand();
                double px = g[0] * h[0] + g[1] * h[1] + g[2] * h[2] + g[3];
                double py = g[4] * h[0] + g[5] * h[1] + g[6] * h[2] + g[7];
                double pz = g[8] * h[0] + g[9] * h[1] + g[10] * h[2] + g[11];
                stack.method_22903();
                stack.method_22904(px, py, pz);
                stack.method_22905(8f, 8f, 8f); // undo the model's 1/16 scale
                // centre the block model on the hand
                stack.method_22904(-0.5, -10f / 16f, -0.5);
                try {
                    // The same fixed packed light the speech text uses, not the light level at the
                    // elf.
                    mc.method_1541().method_3353(LANTERN, stack, consumers,
                            15728880,
                            class_4608.field_21444);
                } catch (Throwable ignored) {
                    // a lantern can't cost the elf her body
                }
                stack.method_22909();
            }
            stack.method_22909();

            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < 40) speech(mc, ctx, stack, consumers, l, m, dx, dy, dz, dist, now);
        }
    }

    /** Name, typed-out speech and status above the elf; a failure here never breaks the frame. */
    private static void speech(class_310 mc, WorldRenderContext ctx,
                               class_4587 stack, class_4597 consumers,
                               Live l, Model m, double dx, double dy, double dz, double dist, float now) {
        class_327 font = mc.field_1772;
        // Wrapping is done here and not in update because it needs the font.
        if (l.wrapped == null) l.wrapped = wrap(font, l.line);

        // one blip per couple of characters, pitched a little off every time
        int total = 0;
        for (String w : l.wrapped) total += visible(w);
        // Characters revealed so far. Example: 0.5 s after the line arrived, 16 characters show.
        int shown = (int) Math.min(total, Math.max(0, now - l.lineAt) * TYPE_SPEED);
        if (shown < total || l.blips * 2 < shown) {
            // One blip per two characters. The pitch is jittered by up to ±0.08 around the elf's
            // voice.
            int want = shown / 2;
            if (want > l.blips) {
                l.blips = want;
                if (dist < 20 && shown < total + 1)
                    mc.method_1483().method_4873(new class_1109(
                            class_3417.field_18311.comp_349(), class_3419.field_15254,
                            0.32f, l.voice + (float) ((Math.random() - 0.5) * 0.16),
                            class_1113.method_43221(),
                            l.x, l.y + 1.5, l.z));
            }
        }

        // without a figure the text sits at the elf's position; otherwise above
        // its head, or just over a body lying down
        float head = m == null ? 0
                : "down".equals(l.pose) ? 1.0f : (m.top() / 16f * l.scale) + 0.45f;
        // without a figure the text pops in like a model would
        float size = m == null ? 0.03f * pop(now - l.lineAt) : 0.026f;

        stack.method_22903();
        try {
        stack.method_22904(dx, dy + head, dz);
        stack.method_22907(ctx.camera().method_23767());
        // The negative y scale flips the font, which draws downward, so the text reads upright.
        stack.method_22905(size, -size, size);
        var mat = stack.method_23760().method_23761();
        int light = 15728880;

        // show whatever has "arrived" so far
        int left = shown;
        List<String> said = new ArrayList<>();
        for (String w : l.wrapped) {
            int n = visible(w);
            if (left <= 0) break;
            said.add(typed(w, Math.min(left, n)));
            left -= n;
        }

        // Starts above the anchor by one 10 px row per line, so the block of text ends at the
        // anchor.
        float y = -(said.size() + (l.name.isEmpty() ? 0 : 1) + (l.status.isEmpty() ? 0 : 1)) * 10f;
        if (!l.name.isEmpty()) {
            font.method_27521(l.name, -font.method_1727(l.name) / 2f, y, 0xFFFFFFFF, true,
                    mat, consumers, class_327.class_6415.field_33994, 0, light);
            y += 10;
        }
        for (String w : said) {
            font.method_27521(w, -font.method_1727(w) / 2f, y, 0xFFFFFFFF, true,
                    mat, consumers, class_327.class_6415.field_33994, 0, light);
            y += 10;
        }
        if (!l.status.isEmpty()) {
            stack.method_22903();
            stack.method_46416(0, y + 1, 0);
            stack.method_22905(0.8f, 0.8f, 0.8f);
            font.method_27521(l.status, -font.method_1727(l.status) / 2f, 0, 0xFFFFFFFF, true,
                    stack.method_23760().method_23761(), consumers, class_327.class_6415.field_33994, 0, light);
            stack.method_22909();
        }
        } catch (Throwable seen) { stack.method_22909(); return; }
        stack.method_22909();
    }

    // === text ===

    /** Word-wrap to WRAP px. */
    static List<String> wrap(class_327 font, String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder row = new StringBuilder();
        // Splits on single spaces, so two spaces in a row give an empty word. A word wider than
        // WRAP still takes a row of its own, unbroken.
        for (String word : text.split(" ")) {
            String next = row.length() == 0 ? word : row + " " + word;
            if (row.length() > 0 && font.method_1727(next) > WRAP) {
                out.add(row.toString());
                row = new StringBuilder(word);
            } else row = new StringBuilder(next);
        }
        if (row.length() > 0) out.add(row.toString());
        return out;
    }

    /** Characters that actually draw; section signs carry colours, not letters. */
    static int visible(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            // A section sign and the character after it count as nothing. A trailing lone section
            // sign counts as one.
            if (s.charAt(i) == '§' && i + 1 < s.length()) i++; else n++;
        }
        return n;
    }

    /** The first n visible characters of s, colour codes kept whole - so a
     *  code is never cut in half. */
    static String typed(String s, int n) {
        StringBuilder b = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Codes met before the limit are kept whole, including ones that sit right after the
            // nth character.
            if (c == '§' && i + 1 < s.length()) { b.append(c).append(s.charAt(++i)); }
            else { if (shown++ >= n) break; b.append(c); }
        }
        return b.toString();
    }

    // === helpers ===

    /** back-out ease over the first 0.4s: out past 1.0, settle home. Near 0 at birth. */
    private static float pop(float t) {
        if (t >= 0.4f) return 1f;
        // At t = 0, x = -1 and the curve gives 0, clamped to 0.01. It overshoots to about 1.1 near
        // 0.27 s and reaches 1 at 0.4 s.
        float x = Math.max(0, t / 0.4f) - 1f;
        float c1 = 1.70158f, c3 = c1 + 1f;
        return Math.max(0.01f, 1f + c3 * x * x * x + c1 * x * x);
    }

    private static Model model(String id) {
        // Ids that failed once are never read again. Loaded models are cached per id.
        if (id.isEmpty() || MISSING.contains(id)) return null;
        var m = MODELS.get(id);
        if (m != null) return m;
        try {
            String json = read("elves/" + id + ".bbmodel");
            if (json == null) throw new IllegalStateException("assets/townextend/elves/" + id + ".bbmodel is not in the mod");

            ElfRig rig = ElfRig.parse(json);
            if (rig.png == null) throw new IllegalStateException("the model has no texture inside");

            var image = class_1011.method_4309(new ByteArrayInputStream(rig.png));
            // The texture is registered under the model id, so each id gets its own texture.
            var loc = class_2960.method_60655("townextend", "xmas_elf/" + id);
            class_310.method_1551().method_1531()
                    .method_4616(loc, new class_1043(image));

            // measure the rig: overall height, the bottom of the left arm
            // (where the lantern goes) and the leg length
            float top = 24;
            for (var c : rig.cubes) top = Math.max(top, Math.max(c.from[1], c.to[1]));
            int armL = rig.boneNamed("left_arm"), legL = rig.boneNamed("left_leg");
            float[] hand = null;
            float legLo = Float.MAX_VALUE, legHi = -Float.MAX_VALUE;
            for (var c : rig.cubes) {
                if (c.bone == armL && armL >= 0) {
                    float lo = Math.min(c.from[1], c.to[1]);
                    // The lantern point is the centre of the lowest cube on the left arm, at its
                    // bottom face.
                    if (hand == null || lo < hand[1])
                        hand = new float[]{(c.from[0] + c.to[0]) / 2f, lo, (c.from[2] + c.to[2]) / 2f};
                }
                if (c.bone == legL && legL >= 0) {
                    legLo = Math.min(legLo, Math.min(c.from[1], c.to[1]));
                    legHi = Math.max(legHi, Math.max(c.from[1], c.to[1]));
                }
            }
            // Falls back to 6 units when the rig has no left-leg cubes.
            float legLen = legHi > legLo ? legHi - legLo : 6f;

            m = new Model(rig, class_1921.method_23578(loc), top,
                    legL, rig.boneNamed("right_leg"), armL,
                    rig.boneNamed("right_arm"), rig.boneNamed("head"), hand, legLen);
            MODELS.put(id, m);
            return m;
        } catch (Throwable t) {
            // a broken model only hides that elf, and is not tried again
            MISSING.add(id);
            System.err.println("[TownExtend] elf model '" + id + "': " + t);
            return null;
        }
    }

    /** Reads a mod asset through the resource manager, falling back to the
     *  class path; null when it can't be found. */
    private static String read(String path) {
        try {
            // Tries the resource manager first, so resource packs can supply the model, and then
            // the class path.
            var res = class_310.method_1551().method_1478()
                    .method_14486(class_2960.method_60655("townextend", path));
            if (res.isPresent()) try (var s = res.get().method_14482()) {
                return new String(s.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {}
        try (var s = XmasElves.class.getClassLoader().getResourceAsStream("assets/townextend/" + path)) {
            return s == null ? null : new String(s.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Throwable t) { return null; }
    }

    /**
     * Seconds since this class was loaded. All timestamps here share this clock.
     */
    private static float now() { return (System.nanoTime() - T0) / 1e9f; }

    private static String str(JsonObject o, String k) {
        // Missing, null or malformed values all give "".
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (Exception e) { return ""; }
    }

    private static double num(JsonObject o, String k, double def) {
        // A missing or non-numeric value gives the default.
        try { return o.has(k) ? o.get(k).getAsDouble() : def; }
        catch (Exception e) { return def; }
    }
}

/*
 * Draws each frame of the client-side time rift minigame from a RiftGame through a RiftPainter.
 * draw must run first each frame, because it fills the shared static camera fields that the
 * projection helpers sgx and sgy and the drawing methods read: unit size, screen centre, scale,
 * camera offset, tunnel bend, time and scroll depth. It then branches on the game phase: 0 goes to
 * the intro, 3 to the result panel, and every other phase to flight, where phase 2 is the clearing
 * stage. Depth is faked with a pinhole projection in which z is the distance from the camera.
 * Looping scenery is placed with a deterministic hash, so it keeps its layout between frames.
 */
package com.ralverix.townextend.client.christmas;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RiftScene {

    private RiftScene() {
    }

    /**
     * Colours below are ARGB with an opaque top byte; tint discards that byte and applies its own
     * alpha, so they also work as plain RGB.
     */
    static final int WHITE = 0xFFFFFFFF;

    static final int GOLD = 0xFFFFD86B;

    static final int CYAN = 0xFF7FE7FF;

    static final int MUTED = 0xFF9AA6D6;

    static final int PINK = 0xFFFF6AD5;

    static final int INK = 0xFF05061A;

    /**
     * Plain RGB with no alpha byte, cycled by ring index in the tunnel and the intro; tint
     * supplies the alpha.
     */
    private static final int RING_COLORS[] =
            {0x5CE6A0, 0xFFD86B, 0x6FE3FF, 0xFF6A8A};

    /**
     * Sprite indices into RiftArt.ALL for the floating decorations; decoration i uses DECOR[i %
     * 5].
     */
    private static final int DECOR[] = {29, 30, 31, 32, 33};

    /**
     * One colour per position in g.rankName; rankColor falls back to the last entry for names that
     * are not found or lie past the end of this list.
     */
    private static final int RANK_COLORS[] =
            {0xFFD86B, 0x7FE7FF, 0x8CF0A0, 0xC9A6FF, 0xAAB2D8};

    /**
     * Share of the player's position handed to the camera: camX = px * K, so with .5 the view
     * moves half as far as the player.
     */
    private static final float K = .5f;

    /**
     * Lowers the whole scene: subtracting it from camY moves every projected point DROP * S / z
     * pixels down the screen.
     */
    private static final float DROP = .26f;

    /**
     * Ship size as a fraction of S at z = 1; rider maps 32 art units onto RIDER * S * k pixels.
     */
    private static final float RIDER = .3f;

    /**
     * Per-frame camera state written only by draw: u is one layout unit in pixels, cx/cy the
     * projection centre, S the projection scale, camX/camY the camera, bendX/bendY the tunnel
     * sway, time game seconds, and travel the accumulated scroll depth.
     */
    private static float u, cx, cy, S, camX, camY, bendX, bendY, time, travel;

    /**
     * Tick count seen on the previous draw; together with lastGame it gives the ticks elapsed
     * since the last frame.
     */
    private static int lastTotal = -1;

    private static RiftGame lastGame;

    // Maps a mouse position on screen to the player's position in the rift.
    static float[] aim(float mouseX, float mouseY, float w, float h) {
        // Inverts the camera mapping camX = px * K and camY = py * K - DROP, using the same centre
        // (w / 2, h * .44) and scale h * .66 as draw, and ignores shake and bend. Example at h =
        // 360: s = 237.6, so a mouse 118.8 px right of centre gives x = 118.8 / 237.6 / .5 = 1.
        float s = h * .66f;
        return new float[]{(mouseX - w / 2f) / s / K, ((mouseY - h * .44f) / s - DROP) / K};
    }

    static void draw(RiftPainter p, RiftGame g, float w, float h) {
        // One layout unit is 1/360 of the screen height, so every size scales with window height;
        // time counts 60 ticks as one second.
        u = h / 360f;
        time = g.total / 60f;
        // a new game or a rewound clock restarts the tunnel scroll
        if (g != lastGame || g.total < lastTotal) {
            lastGame = g;
            lastTotal = g.total;
            travel = 0;
        }
        // Scroll speed by phase: the intro runs at 2.2 and the result at .12. Clearing ramps from
        // 1 to 4 across 120 steps. Flight adds .12 per multiplier level above 1, so x3 gives 1.24.
        float pace = g.phase == 2 ? 1f + 3f * g.step / 120f
                : g.phase == 0 ? 2.2f : g.phase == 3 ? .12f : 1f + .12f * (g.multiplier() - 1);
        // Advances by the ticks elapsed since the last frame rather than once per frame, so scroll
        // speed does not depend on frame rate; at pace 1 the tunnel moves 5 depth units per 60
        // ticks.
        travel += (g.total - lastTotal) * 5f * pace / 60f;
        lastTotal = g.total;
        // A shake of 36 gives a 7u jolt. Hashing the tick count picks a new offset in [-jolt,
        // jolt] on each axis every tick.
        float jolt = g.shake / 36f * 7f * u;
        cx = w / 2f + jolt * (hash(g.total, 1) - .5f) * 2f;
        cy = h * .44f + jolt * (hash(g.total, 2) - .5f) * 2f;
        S = h * .66f;
        camX = g.px * K;
        camY = g.py * K - DROP;
        // Slow sines with different periods on each axis sway the far end of the tunnel.
        bendX = .5f * (float) Math.sin(time * .45f);
        bendY = .28f * (float) Math.sin(time * .33f + 1f);
        switch (g.phase) {
            case 0:
                intro(p, g, w, h);
                break;
            case 3:
                result(p, g, w, h);
                break;
            default:
                flight(p, g, w, h);
                break;
        }
    }

    /**
     * Projects a world x at depth z: its offset from the camera is scaled by S / z. A bend term is
     * added that is zero at z <= 1 and approaches .45 * S * bendX with depth; at z = 2 it is half
     * of that.
     */
    private static float sgx(float x, float z) {
        return cx + (x - camX) * S / z + (z > 1f ? bendX * (1f - 1f / z) * S * 0.45f : 0f);
    }

    private static float sgy(float y, float z) {
        return cy + (y - camY) * S / z + (z > 1f ? bendY * (1f - 1f / z) * S * 0.45f : 0f);
    }

    /**
     * Deterministic integer mix returning a value in [0, 1] in 65536 steps. The same (n, s) always
     * gives the same value, which keeps hashed scenery stable across frames; s selects an
     * independent stream for each property.
     */
    private static float hash(int n, int s) {
        n = n * 374761393 + s * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xffff) / 65535f;
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /**
     * Modulo that is never negative for positive m, unlike Java %: wrap(-1, 16) gives 15. Used to
     * loop scenery depth as travel grows without bound.
     */
    private static float wrap(float v, float m) {
        float r = v % m;
        return r < 0 ? r + m : r;
    }

    /**
     * Replaces any alpha in rgb with clamp(a) * 255, truncated; tint(c, .5f) gives alpha 0x7F, and
     * a negative a gives 0.
     */
    private static int tint(int rgb, float a) {
        return ((int) (clamp(a) * 0xff)) << 24 | (rgb & 0xffffff);
    }

    /**
     * k scales every alpha (1 in flight, .55 behind the result panel), and big swaps the rings for
     * the plain style used late in clearing. Each looping layer puts item i at depth wrap(offset -
     * travel * speed, length) + near, so items fly toward the camera and reappear at the far end.
     * The fade factors hide that jump at both ends.
     */
    private static void tunnel(RiftPainter p, RiftGame g, float w, float h, float k, boolean big) {
        p.gradient(0, 0, w, h, 0xFF070A22, 0xFF1A1250);

        // Vanishing point: the limit of sgx and sgy as z grows, where the full bend applies.
        float vx = cx + bendX * S * .45f, vy = cy + bendY * S * .45f;
        p.sprite(4, 0, vx, vy, h * 1.7f, h * 1.7f, time * 2.5f, tint(0x3540C8, .6f * k), true);
        p.sprite(5, 0, vx, vy, h * 1.05f, h * 1.05f, -time * 4f, tint(0x8A3BE0, .5f * k), true);
        p.sprite(5, 0, vx - h * .5f, vy + h * .16f, h * .95f, h * .95f, time * 3f + 40, tint(0x1F9A62, .42f * k), true);
        p.sprite(4, 0, vx + h * .52f, vy - h * .12f, h * .9f, h * .9f, -time * 3.5f + 110, tint(0xB02848, .42f * k), true);
        p.sprite(19, 0, vx, vy, h * .5f, h * .5f, 0, tint(0x6FA8FF, .5f * k), true);
        int star[] = {0xFFFFFF, 0xFFE08A, 0xFFFFFF, 0xFF8088, 0x8CF0A0};
        // The 44 stars circle slowly on an ellipse 1.4 times wider than tall around the vanishing
        // point; tw drives both their frame (1 to 3) and their alpha.
        for (int i = 0; i < 44; i++) {
            float a = hash(i, 11) * 6.283f + time * .02f;
            float r = (.06f + hash(i, 12) * .95f) * h;
            float tw = .5f + .5f * (float) Math.sin(time * (2f + hash(i, 13) * 4f) + i);
            float sz = (5f + hash(i, 14) * 5f) * u;
            p.sprite(12, 1 + (int) (tw * 2.99f), vx + (float) Math.cos(a) * r * 1.4f, vy + (float) Math.sin(a) * r,
                    sz, sz, 0, tint(star[i % star.length], (.35f + .65f * tw) * k), true);
        }
        for (int i = 0; i < 7; i++) {
            // Depth loops over 16 units starting at .6, and the fade reaches zero at both z = 16
            // and z = .6.
            float z = wrap(i * 2.3f - travel * .8f, 16f) + .6f;
            float a = i * 2.4f, r = 1.7f + (i % 3) * .45f;
            float fade = clamp((16f - z) / 4f) * clamp((z - .6f) / .9f) * k;
            float sz = 2.6f * S / z;
            p.sprite(i % 2 == 0 ? 4 : 5, 0,
                    sgx((float) Math.cos(a) * r, z), sgy((float) Math.sin(a) * r * .8f, z), sz, sz,
                    i * 50, tint(i % 3 == 0 ? 0x3B5BE6 : i % 3 == 1 ? 0x7446E6 : 0x2F8FE0, .5f * fade), false);
        }

        for (int i = 0; i < 60; i++) {
            float z = wrap(hash(i, 21) * 16f - travel * 1.6f, 16f) + .5f;
            float a = hash(i, 22) * 6.283f, r = .95f + hash(i, 23) * 1.5f;
            float x = (float) Math.cos(a) * r, y = (float) Math.sin(a) * r;
            float z2 = z + .7f + hash(i, 24) * .9f;
            // Each streak runs from its projected point at z to the same point at the deeper z2,
            // drawn as one stretched sprite rotated to the on-screen direction.
            float ax = sgx(x, z), ay = sgy(y, z), bx = sgx(x, z2), by = sgy(y, z2);
            float len = (float) Math.hypot(ax - bx, ay - by);
            // Streaks shorter than 1.5 units on screen, which sit near the vanishing point, are
            // skipped.
            if (len < 1.5f * u) continue;
            float fade = clamp((16f - z) / 5f) * clamp((z - .5f) / .6f) * k;
            p.sprite(6, 0, (ax + bx) / 2f, (ay + by) / 2f, len,
                    Math.max(u, 2.4f * u / z), (float) Math.toDegrees(Math.atan2(ay - by, ax - bx)),
                    tint(i % 4 == 0 ? 0x9FE8FF : i % 4 == 1 ? 0xFFFFFF : i % 4 == 2 ? 0xFFD0D6 : 0xC8FFD8,
                            (.45f + hash(i, 25) * .4f) * fade), true);
        }

        for (int i = 0; i < 26; i++) {
            float z = wrap(hash(i, 51) * 14f - travel * 1.15f, 14f) + .5f;
            float a = hash(i, 52) * 6.283f + time * .15f, r = .75f + hash(i, 53) * .9f;
            // Kept at least 3u so distant sparkles stay visible.
            float s = Math.max(3f * u, .085f * S / z);
            float fade = clamp((14f - z) / 4f) * clamp((z - .5f) / .5f) * k;
            p.sprite(14, i % 3, sgx((float) Math.cos(a) * r, z), sgy((float) Math.sin(a) * r, z), s, s,
                    time * 90f + i * 40, tint(i % 3 == 0 ? 0xBFF6FF : 0xFFFFFF, .8f * fade), true);
        }

        for (int i = 0; i < 11; i++) {
            float z = wrap(i * 1.47f + hash(i, 61) - travel * .9f, 16f) + .55f;
            float a = i * 2.399f + .6f, r = 1.3f + hash(i, 62) * .85f;
            float fade = clamp((16f - z) / 4f) * clamp((z - .55f) / .6f) * k;
            int kind = DECOR[i % DECOR.length];
            RiftArt.Sprite art = RiftArt.ALL[kind];
            float sz = (.42f + hash(i, 63) * .20f) * S / z;
            // Fits the art's longer side to sz and keeps its aspect ratio: 16 x 8 art with sz 40
            // gives ow 40 and oh 20.
            float ow = sz * art.w / Math.max(art.w, art.h), oh = sz * art.h / Math.max(art.w, art.h);
            float sx = sgx((float) Math.cos(a) * r, z), sy = sgy((float) Math.sin(a) * r * .85f, z);
            p.sprite(19, 0, sx, sy, sz * 1.7f, sz * 1.7f, 0, tint(i % 2 == 0 ? GOLD : 0xFF8088, .3f * fade), true);
            float face = (float) Math.sin(time * (.6f + hash(i, 64)) + i) * 28f;
            float spin = i % 2 == 0 ? (time * 14f) : -(time * 11f);
            p.sprite(kind, i % art.frames, sx, sy, ow, oh, face + spin, tint(WHITE, fade), false);
        }

        java.util.List<float[]> order = new java.util.ArrayList<float[]>();
        // Each entry holds a depth and a ring index; depth loops over 14 units from .45.
        for (int k2 = 0; k2 < 8; k2++) order.add(new float[]{wrap(k2 * 1.75f - travel, 14f) + .45f, k2});
        // Sorted farthest first so nearer rings are painted over farther ones.
        order.sort((a1, b1) -> Float.compare(b1[0], a1[0]));
        for (float o[] : order) {
            float z = o[0];
            int k2 = (int) o[1];
            // Fades in over 3 units from the far end and out as z drops from 1.3 to .55; the
            // middle factor dims rings past z = 11.5 to 30% and reaches full strength at 5.5.
            float fade = clamp((14.45f - z) / 3f) * clamp((z - .55f) / .75f) * (.3f + .7f * clamp((11.5f - z) / 6f)) * k;
            float s = 2.36f * S / z;
            s *= 1.1636363f;
            float spin = k2 * 47 + time * (k2 % 2 == 0 ? 14 : -10);
            float sx = sgx(0, z), sy = sgy(0, z);
            // Late in clearing every ring is plain white. Otherwise rings 0 and 4 use sprite 27,
            // and rings 2 and 6 use sprite 28, which alternates two frames every 18 ticks. The odd
            // rings take RING_COLORS[k2 / 2].
            if (big) {
                p.sprite(3, 0, sx, sy, s, s, 0, tint(WHITE, .5f * fade), true);
                p.sprite(k2 % 3, 0, sx, sy, s, s, spin, tint(WHITE, .92f * fade), true);
            } else if (k2 % 4 == 0) {
                p.sprite(3, 0, sx, sy, s, s, 0, tint(0xFF5C6C, .45f * fade), true);
                p.sprite(27, 0, sx, sy, s, s, time * 22f, tint(WHITE, fade), false);
            } else if (k2 % 4 == 2) {
                p.sprite(3, 0, sx, sy, s, s, 0, tint(GOLD, .3f * fade), true);
                p.sprite(28, (g.total / 18 + k2) & 1, sx, sy, s, s, spin * .5f, tint(WHITE, fade), false);
                p.sprite(28, (g.total / 18 + k2) & 1, sx, sy, s, s, spin * .5f, tint(WHITE, .5f * fade), true);
            } else {
                int tint = RING_COLORS[(k2 / 2) % RING_COLORS.length];
                p.sprite(3, 0, sx, sy, s, s, 0, tint(tint, .5f * fade), true);
                p.sprite(k2 % 3, 0, sx, sy, s, s, spin, tint(tint, .92f * fade), true);
            }
        }
    }

    private static void flight(RiftPainter p, RiftGame g, float w, float h) {
        // Clearing progress over phase 2's 120 steps; past .55 the tunnel switches to its plain
        // ring style.
        float out = g.phase == 2 ? (float) g.step / 120f : 0;
        boolean clearing = g.phase == 2;
        tunnel(p, g, w, h, 1, out > .55f);

        float vx = cx + bendX * S * .45f, vy = cy + bendY * S * .45f;
        if (clearing) {
            // Light iris at the vanishing point grows with the cube of progress, from .12h at the
            // start to 5.62h at out = 1.
            float iris = h * (.12f + 5.5f * out * out * out);
            p.sprite(19, 0, vx, vy, iris * 1.6f, iris * 1.6f, 0, tint(0x9FE8FF, clamp(out * 2)), true);
            p.sprite(19, 0, vx, vy, iris, iris, 0, tint(WHITE, clamp(out * 2.5f)), true);
            p.sprite(0, 0, vx, vy, iris * 1.2f, iris * 1.2f, time * 90, tint(WHITE, clamp(out * 2) * .8f), true);
        }
        // Outside clearing, two marks at depths 3.5 and 7.5 and a row of dots from 1.9 to 3.2
        // project the line straight ahead of the player.
        if (!clearing) {
            for (int i = 0; i < 2; i++) {
                float z = i == 0 ? 3.5f : 7.5f;
                float sz = .36f * S / z;
                p.sprite(18, 0, sgx(g.px, z), sgy(g.py, z), sz, sz, i == 0 ? 0 : 45, tint(CYAN, i == 0 ? .75f : .5f), true);
            }

            for (float z = 1.9f; z < 3.2f; z += .45f)
                p.sprite(13, 0, sgx(g.px, z), sgy(g.py, z), 3f * u, 3f * u, 0, tint(CYAN, .4f), true);
        }

        // Objects are copied and sorted farthest first. Those at z >= 1 are drawn before the
        // rider, and those already past it (z < 1) are drawn in a second pass after p.raise().
        java.util.List<RiftGame.Obj> far = new java.util.ArrayList<RiftGame.Obj>(g.objs);
        far.sort((a, b) -> Float.compare(b.z, a.z));
        for (RiftGame.Obj o : far) if (o.z >= 1f) thing(p, g, o);
        for (RiftGame.Shot s : g.shots) {
            // k is 1 up to z = 1.25 and 0 from z = 3.45. It shifts the drawn shot by a fixed
            // offset that shrinks with depth, so near shots start off their true path and converge
            // onto it.
            float k = clamp(1f - (s.z - 1.25f) / 2.2f);
            float mx = s.x + .038f * k, my = s.y + -.178f * k;
            float scale = S / s.z;
            float sx = sgx(mx, s.z), sy = sgy(my, s.z);
            // The direction toward the same point .6 deeper gives the on-screen heading; the
            // sprite gets 90 more degrees to lie along it.
            float tx = sgx(s.x, s.z + .6f) - sx, ty = sgy(s.y, s.z + .6f) - sy;
            float bw = Math.max(2.5f * u, .085f * scale), bl = Math.max(6f * u, .30f * scale);
            p.sprite(19, 0, sx, sy, bw * 3.4f, bw * 3.4f, 0, tint(0x4FC3FF, .55f), true);
            p.sprite(11, 0, sx, sy, bw, bl, (float) Math.toDegrees(Math.atan2(ty, tx)) + 90, WHITE, true);
        }
        for (RiftGame.Bit b : g.bits) if (b.z >= 1f) bit(p, b);
        rider(p, g, sgx(g.px, 1), sgy(g.py, 1), 1f, 0);
        p.raise();
        for (RiftGame.Obj o : far) if (o.z < 1f) thing(p, g, o);
        for (RiftGame.Bit b : g.bits) if (b.z < 1f) bit(p, b);
        for (RiftGame.Pop pop : g.pops) {
            // Pops fade over their last 14 life ticks, and their text grows as they come closer,
            // capped at 2.2u.
            float a = clamp(pop.life / 14f);
            float scale = Math.min(2.2f, 1.1f + 2.2f / pop.z) * u;
            float sx = sgx(pop.x, pop.z), sy = sgy(pop.y, pop.z);
            // A dark copy offset by one unit is drawn first as a shadow, then the coloured text.
            p.text(pop.text, sx + u, sy + u, scale, tint(INK, a * .8f), 0);
            p.text(pop.text, sx, sy, scale, tint(pop.rgb, a), 0);
        }


        p.gradient(0, 0, w, h * .20f, 0xB005061A, 0x05061A);
        p.gradient(0, h * .82f, w, h * .18f, 0x05061A, 0xA005061A);

        int mult = g.multiplier();
        // At x3 and above a pulsing gold wash covers the screen, stronger at x4.
        if (mult >= 3)
            p.fill(0, 0, w, h, tint(GOLD, (mult == 4 ? .10f : .055f) + .02f * (float) Math.sin(time * 6f)));
        // Flash overlays fade linearly with their counters: multFlash from 45, hurtFlash from 36.
        if (g.multFlash > 0) p.fill(0, 0, w, h, tint(0xFFE9A8, g.multFlash / 45f * .3f));
        if (g.hurtFlash > 0) p.fill(0, 0, w, h, tint(0xFF2A5C, g.hurtFlash / 36f * .42f));

        hud(p, g, w, h);

        // GO! grows and fades out over the first 54 flight steps.
        if (g.phase == 1 && g.step < 54) {
            float a = g.step / 54f, s = (5f + 2.5f * a) * u;
            p.text("GO!", w / 2 + 2 * u, h * .30f + 2 * u, s, tint(INK, (1 - a) * .8f), 0);
            p.text("GO!", w / 2, h * .30f, s, tint(0xFFE08A, 1 - a * a), 0);
        }

        // Alpha stays negative, and so clamps to 0, until out = .7, then rises to full white at
        // out = 1.
        if (clearing) p.fill(0, 0, w, h, tint(WHITE, (out - .7f) / .3f));
        if (g.flash > 0) p.fill(0, 0, w, h, tint(WHITE, g.flash / 24f));
    }

    private static void thing(RiftPainter p, RiftGame g, RiftGame.Obj o) {
        float z = o.z, sx = sgx(o.x, z), sy = sgy(o.y, z), scale = S / z;
        // Far objects fade out between z = 14 and 19; objects already past the player fade out
        // from z = 1 down to .35.
        float fade = clamp((19f - z) / 5f) * (z >= 1f ? 1f : clamp((z - .35f) / .65f));
        if (fade <= 0) return;
        // Kinds are chosen by letter; any other kind draws the large anomaly, which pulses and
        // adds a white overlay while o.flash counts down from 6.
        switch (o.kind) {
            case 's': {
                p.sprite(19, 0, sx, sy, .85f * scale, .85f * scale, 0, tint(0x5CC8FF, .55f * fade), true);
                // Cycles 4 frames, one every 5 ticks; adding o.id staggers objects so they do not
                // animate in step.
                p.sprite(7, (g.total / 5 + o.id) & 3, sx, sy, .44f * scale, .44f * scale,
                        12f * (float) Math.sin(time * 3f + o.id), tint(WHITE, fade), false);
                break;
            }
            case 'h': {
                p.sprite(19, 0, sx, sy, .95f * scale, .95f * scale, 0, tint(0xFF3B7F, .55f * fade), true);
                p.sprite(2, 0, sx, sy, .66f * scale, .66f * scale, -time * 160f + o.id * 40, tint(0xFF5C9A, .7f * fade), true);
                p.sprite(9, (g.total / 4 + o.id) & 3, sx, sy, .5f * scale, .5f * scale,
                        time * 70f + o.id * 40, tint(WHITE, fade), false);
                break;
            }
            case 'g': {
                p.sprite(19, 0, sx, sy, 1f * scale, 1f * scale, 0, tint(0xFFB02E, .45f * fade), true);
                p.sprite(8, (g.total / 6 + o.id) & 3, sx, sy, .58f * scale, .58f * scale, 0, tint(WHITE, fade), false);
                break;
            }
            default: {
                float pulse = 1f + .05f * (float) Math.sin(time * 8f);
                p.sprite(19, 0, sx, sy, 1.9f * scale, 1.9f * scale, 0, tint(0xD45CFF, .6f * fade), true);
                p.sprite(2, 0, sx, sy, 1.65f * scale, 1.65f * scale, -time * 40f, tint(0xFFB3F5, .7f * fade), true);
                p.sprite(1, 0, sx, sy, 1.25f * scale, 1.25f * scale, time * 60f, tint(0xD45CFF, .9f * fade), true);
                p.sprite(10, (g.total / 6) & 3, sx, sy, 1.05f * scale * pulse, 1.05f * scale * pulse, 0, tint(WHITE, fade), false);
                if (o.flash > 0)
                    p.sprite(10, (g.total / 6) & 3, sx, sy, 1.05f * scale * pulse, 1.05f * scale * pulse, 0,
                            tint(WHITE, (o.flash / 6f) * .8f), true);
            }
        }
    }

    private static void bit(RiftPainter p, RiftGame.Bit b) {
        float scale = S / b.z;
        // a is life progress, 0 at spawn and 1 at expiry, and drives the size, frame and colour
        // interpolation.
        float a = 1f - (float) b.life / b.max;
        float sz = Math.max(1.5f * u, (b.size + (b.size1 - b.size) * a) * scale);
        // Frames advance evenly over the life and are capped at the last one, since a can reach 1.
        int frame = b.frames > 1 ? Math.min(b.frames - 1, (int) (a * b.frames)) : 0;
        // Sprite 15 keeps full alpha; others fade in over the first eighth of their life and out
        // over roughly the last 42%.
        float fade = b.sprite == 15 ? 1f : Math.min(1f, a * 8f) * Math.min(1f, (1f - a) * 2.4f);
        p.sprite(b.sprite, frame, sgx(b.x, b.z), sgy(b.y, b.z), sz, sz, b.turn,
                tint(mix(b.rgb, b.rgb1, a), fade), b.add);
    }

    /**
     * Per-channel linear blend of two RGB values with alpha dropped; mix(0x000000, 0xFF0000, .5f)
     * gives 0x7F0000.
     */
    private static int mix(int a, int c, float t) {
        t = clamp(t);
        int r = (int) (((a >> 16) & 0xff) + (((c >> 16) & 0xff) - ((a >> 16) & 0xff)) * t);
        int gr = (int) (((a >> 8) & 0xff) + (((c >> 8) & 0xff) - ((a >> 8) & 0xff)) * t);
        int b = (int) ((a & 0xff) + ((c & 0xff) - (a & 0xff)) * t);
        return r << 16 | gr << 8 | b;
    }

    private static void rider(RiftPainter p, RiftGame g, float x, float y, float k, float spin) {
        // s converts the 32-unit ship art space to pixels, and k shrinks the whole rider during
        // the intro.
        float s = RIDER * S * k / 32f;
        // Local offsets (lx, ly) are rotated by the bank angle a with the standard 2D rotation
        // before being added to the ship position, so thrusters and muzzle follow the tilt.
        float a = g.bank, deg = (float) Math.toDegrees(a), c = (float) Math.cos(a), sn = (float) Math.sin(a);
        float gy = y + .10f * S * k;
        p.sprite(19, 0, x, gy + 5 * s, 64 * s, 40 * s, 0, tint(0x4FC3FF, .5f), true);
        p.ship(x, gy, s, deg, 1f);
        for (int side = -1; side <= 1; side += 2) {
            // Flame length flickers by 3 art units, with the two sides out of phase.
            float w = 7.5f * s, h = (17f + 3f * (float) Math.sin(time * 34f + side)) * s;
            float lx = side * 4f * s, ly = 10.66f * s + h * .42f;
            p.sprite(19, 0, x + lx * c - ly * sn, gy + lx * sn + ly * c, w * 2.6f, h * 1.3f, deg, tint(0x4FA8FF, .5f), true);
            p.sprite(26, (g.total / 3 + (side > 0 ? 2 : 0)) & 3, x + lx * c - ly * sn, gy + lx * sn + ly * c, w, h, deg, tint(WHITE, .96f), true);
        }
        p.avatar(x, gy, s, a, spin, g.emoteTime());

        // raiseBy(200f) is undone by raiseBy(-200f), so the two calls must stay paired. The frame
        // steps 0, 0, 1, 1, 2, 2 as muzzle counts down from 6.
        if (g.muzzle > 0 && g.phase == 1) {
            float lx = 4.02f * s, ly = -29.659f * s;
            float mx = x + lx * c - ly * sn, my = gy + lx * sn + ly * c;
            p.raiseBy(200f);
            p.sprite(19, 0, mx, my, 26 * s, 26 * s, 0, tint(CYAN, g.muzzle / 6f * .8f), true);
            p.sprite(25, Math.min(2, (6 - g.muzzle) / 2), mx, my, 18 * s, 18 * s, g.total * 31, tint(0xDFFBFF, 1f), true);
            p.raiseBy(-200f);
        }
    }

    /**
     * The panel leaves its corner pixels out: the background is a centre column plus two side
     * strips inset by one unit. Then the top edge is drawn in the full border colour, the bottom
     * at .45 alpha and the sides at .7 alpha.
     */
    private static void box(RiftPainter p, float x, float y, float w, float h, int border) {
        p.fill(x + u, y, w - 2 * u, h, 0xC4080B26);
        p.fill(x, y + u, u, h - 2 * u, 0xC4080B26);
        p.fill(x + w - u, y + u, u, h - 2 * u, 0xC4080B26);
        p.fill(x + u, y, w - 2 * u, u, border);
        p.fill(x + u, y + h - u, w - 2 * u, u, tint((border & 0xffffff) | 0xff000000, .45f));
        p.fill(x, y + u, u, h - 2 * u, tint((border & 0xffffff) | 0xff000000, .7f));
        p.fill(x + w - u, y + u, u, h - 2 * u, tint((border & 0xffffff) | 0xff000000, .7f));
    }

    /**
     * fill is clamped to [0, 1]; a white highlight covers the top third of the filled part and is
     * at least one pixel tall.
     */
    private static void bar(RiftPainter p, float x, float y, float w, float h, float fill, int color) {
        p.fill(x, y, w, h, 0xC4080B26);
        p.fill(x, y, w * clamp(fill), h, tint(color, 1f));
        p.fill(x, y, w * clamp(fill), Math.max(1, h * .34f), tint(WHITE, .35f));
    }

    private static int rankColor(RiftGame g, String name) {
        for (int i = 0; i < g.rankName.length; i++)
            if (g.rankName[i].equals(name)) return RANK_COLORS[Math.min(i, RANK_COLORS.length - 1)];
        return RANK_COLORS[RANK_COLORS.length - 1];
    }

    private static void hud(RiftPainter p, RiftGame g, float w, float h) {
        float m = 10f * u;
        String rank = g.rankLabel();
        int rc = rankColor(g, rank);
        int rankIndex = g.rank();
        box(p, m, m, 132f * u, 46f * u, 0xFF5B6BFF);
        p.text("Score", m + 8f * u, m + 6f * u, .8f * u, MUTED, -1);
        p.text(String.valueOf(g.score), m + 8f * u, m + 17f * u, 2f * u, WHITE, -1);
        p.text(rank, m + 124f * u, m + 6f * u, 2.2f * u, tint(rc, 1f), 1);
        p.text("+" + g.boost() + "% damage", m + 124f * u, m + 28f * u, .8f * u, tint(rc, 1f), 1);
        // The code treats index rankIndex - 1 as the next rank, or the last rankMin entry when
        // rankIndex is negative. At index 0 next becomes -1, so no bar is drawn.
        int next = rankIndex < 0 ? g.rankMin.length - 1 : rankIndex - 1;
        if (next >= 0 && next < g.rankMin.length) {
            // hi is kept at least lo + 1 so the divisor is never zero. Example: lo 100, hi 300 and
            // score 150 fill (150 - 100) / 200 = .25.
            int lo = rankIndex < 0 ? 0 : g.rankMin[rankIndex], hi = Math.max(lo + 1, g.rankMin[next]);
            bar(p, m, m + 49f * u, 132f * u, 3f * u, (float) (g.score - lo) / (hi - lo), RANK_COLORS[Math.min(next, RANK_COLORS.length - 1)]);
            p.text("Rank " + g.rankName[next] + " at " + g.rankMin[next], m, m + 55f * u, .7f * u, MUTED, -1);
        }

        int mult = g.multiplier(), need = RiftRules.toNext(g.combo);
        // The multiplier label swells by up to 35% while multFlash counts down from 45.
        float pulse = 1f + .35f * g.multFlash / 45f;
        float cx0 = w - m - 92f * u;
        box(p, cx0, m, 92f * u, 46f * u, mult >= 3 ? GOLD : 0xFF5B6BFF);
        p.text("x" + mult, cx0 + 46f * u, m + 6f * u - (pulse - 1f) * 8f * u, 2.6f * u * pulse,
                mult >= 3 ? GOLD : mult == 2 ? CYAN : WHITE, 0);
        p.text(g.combo + " in a row", cx0 + 46f * u, m + 33f * u, .75f * u, MUTED, 0);
        if (need > 0) {
            // Fill assumes spans of 5, 7 and 10 combos per level; x2 with 3 still needed fills 1 -
            // 3 / 7, about .57.
            float span = mult == 1 ? 5 : mult == 2 ? 7 : 10;
            bar(p, cx0, m + 49f * u, 92f * u, 3f * u, 1f - need / span, GOLD);
        }

        float top = m + 2f * u, barW = 190f * u, barX = w / 2 - barW / 2;
        bar(p, barX, top, barW, 4f * u, g.flightLeft(), CYAN);
        RiftGame.Obj core = g.core();
        if (core != null && g.coreMax > 0) {
            p.text("Time Anomaly", w / 2, m + 11f * u, 1f * u, 0xFFFFB3F5, 0);
            bar(p, barX, m + 23f * u, barW, 6f * u, (float) g.coreHp / g.coreMax, 0xD45CFF);
            // since counts steps from 156 before the anomaly's arrive step. The banner fades in
            // over 12 steps and out over the last 30 of 170.
            int since = g.step - (core.arrive - 156);
            if (since < 170) {
                float a = clamp(since / 12f) * clamp((170 - since) / 30f);
                p.text("Break the Time Anomaly", w / 2 + 2 * u, h * .27f + 2 * u, 2.4f * u, tint(INK, a * .8f), 0);
                p.text("Break the Time Anomaly", w / 2, h * .27f, 2.4f * u, tint(0xFFB3F5, a), 0);
            }
        } else if (g.coreDead) {
            p.text("Anomaly sealed", w / 2, m + 11f * u, 1f * u, GOLD, 0);
        }
        // The tutorial row shows for 420 steps, fading in over 20 and out over the last 40.
        if (g.phase == 1 && g.step < 420) {
            float a = clamp(g.step / 20f) * clamp((420 - g.step) / 40f);
            float y = m + 16f * u;
            String parts[] = {"Shoot", "Fly through", "Dodge"};
            int icon[] = {7, 8, 9};
            float total = 0;
            // The first pass sums icon, label and gap widths so the row can be centred; the
            // trailing 16u gap is then taken off the total.
            for (String s : parts) total += 20f * u + p.textWidth(s, u) + 16f * u;
            float x = w / 2 - (total - 16f * u) / 2;
            for (int i = 0; i < 3; i++) {
                p.sprite(icon[i], 0, x + 8f * u, y + 4f * u, 16f * u, 16f * u, 0, tint(WHITE, a), false);
                p.text(parts[i], x + 20f * u, y, u, tint(WHITE, a), -1);
                x += 20f * u + p.textWidth(parts[i], u) + 16f * u;
            }
            p.text("Move with the mouse  ·  your blaster fires on its own", w / 2, y + 16f * u, .9f * u, tint(MUTED, a),
                    0);
        }
    }

    private static void intro(RiftPainter p, RiftGame g, float w, float h) {
        // t is intro time in seconds. Before 2.3 s the portal opens and the rider dives in. After
        // that the scene flashes white and the rider flies out to its flight spot.
        float t = g.step / 60f, cxm = w / 2, cym = h * .44f;
        if (t < 2.3f) {
            // perch eases out over 1.3 s and sets the portal size. dive runs from 1.3 to 2.3 s,
            // and fall = dive squared makes both the hole's swell and the rider's drop accelerate.
            float perch = clamp(t / 1.3f), sit = 1f - (1 - perch) * (1 - perch);
            float dive = clamp((t - 1.3f) / 1f), fall = dive * dive;
            p.fill(0, 0, w, h, tint(INK, .6f * clamp(t / .9f) + .4f * dive));

            // The hole grows from .85h when settled to 4.25h when the dive ends.
            float hole = h * (.85f * sit + 3.4f * fall);
            p.sprite(19, 0, cxm, cym, hole * 1.5f, hole * 1.5f, 0, tint(0x7A3BD6, .8f * sit), true);
            for (int i = 0; i < 3; i++) {
                // Three rings pulse outward one third of a cycle apart, fading as they grow.
                float ph = wrap(t * 1.4f + i / 3f, 1f);
                float s = h * (.2f + 1.4f * ph) * sit;
                p.sprite(i, 0, cxm, cym, s, s, i * 40 + time * 30, tint(RING_COLORS[i], (1 - ph) * .8f * sit), true);
            }
            p.sprite(20, 0, cxm, cym, hole, hole, -time * 260, tint(0xC9A6FF, sit), true);
            p.sprite(20, 0, cxm, cym, hole * .68f, hole * .68f, time * 340 + 60, tint(0x6FE3FF, .9f * sit), true);
            p.sprite(19, 0, cxm, cym, hole * .30f, hole * .30f, 0, tint(WHITE, sit), true);
            for (int i = 0; i < 48; i++) {
                float ph = wrap(t * (.7f + hash(i, 31) * .5f) + hash(i, 32), 1f);
                float a = hash(i, 33) * 6.283f + time * (2f + hash(i, 34) * 2.5f);
                // Radius shrinks quadratically to zero as ph nears 1, so each particle spirals
                // into the centre and then restarts.
                float r = h * .85f * (1 - ph) * (1 - ph);
                float s = (3f + hash(i, 35) * 4f) * u;
                p.sprite(i % 3 == 0 ? 14 : i % 3 == 1 ? 12 : 13,
                        i % 3 == 1 ? 2 : 0, cxm + (float) Math.cos(a) * r * 1.25f, cym + (float) Math.sin(a) * r, s * 1.6f, s * 1.6f,
                        i % 3 == 0 ? time * 200 + i * 30 : 0, tint(i % 4 == 0 ? CYAN : i % 4 == 1 ? 0xFF9DE6 : 0xFFFFFF, clamp(ph * 4) * clamp((1 - ph) * 3) * sit), true);
            }
            // Title fades in from .25 to .65 s and out from 1.4 to 1.7 s.
            float title = clamp((t - .25f) / .40f) * clamp((1.7f - t) / .30f);
            p.text("A time rift opens", cxm + 2 * u, h * .13f + 2 * u, 2.4f * u, tint(INK, title * .8f), 0);
            p.text("A time rift opens", cxm, h * .13f, 2.4f * u, tint(WHITE, title), 0);

            if (dive > 0) {
                // The rider moves from .80h up to the centre, shrinking to at least 5% and turning
                // by dive squared times 4π.
                float ey = h * .80f + (cym - h * .80f) * fall;
                float gs = Math.max(.05f, 1f - fall * .96f);
                rider(p, g, cxm, ey, gs, dive * dive * 12.566f);
            }
            p.raise();
            // White cover rises from dive .72 to full at the end of the dive.
            p.fill(0, 0, w, h, tint(WHITE, (dive - .72f) / .28f));
            return;
        }

        // ph runs 0 to 1 over the 1.2 s after the dive, and e is its ease-out. e moves the rider
        // from the centre to sgx(g.px, 1), sgy(g.py, 1) at full size while unwinding one 2π turn.
        float ph = clamp((t - 2.3f) / 1.2f);
        float e = 1f - (1 - ph) * (1 - ph);
        p.gradient(0, 0, w, h, 0xFF1FB8A6, 0xFF6A3BD6);
        p.sprite(4, 0, cxm, cym, h * 2.2f, h * 2.2f, time * 20, tint(0x5B3BD6, .7f), false);
        p.sprite(19, 0, cxm, cym, h * .90f, h * .90f, 0, tint(WHITE, .7f), true);
        for (int i = 0; i < 18; i++) {
            double a = Math.toRadians(i * 20 + time * 25);
            float L = h * 1.3f;
            p.sprite(23, 0, cxm + (float) Math.cos(a) * L / 2, cym + (float) Math.sin(a) * L / 2,
                    L, 1.3f * u, i * 20 + time * 25, tint(WHITE, .42f), true);
        }
        for (int i = 0; i < 11; i++) {
            // Rings loop over 13.2 depth units and rush toward the camera at 9 units per second.
            float z = wrap(i * 1.2f - time * 9, 13.2f) + .3f;
            float s = 2.2f * S / z;
            float fade = clamp((13.5f - z) / 4) * clamp((z - .3f) / .5f);
            p.sprite(i % 4 == 0 ? 0 : 22, 0, cxm, cym, s, s, i * 30,
                    tint(i % 4 == 0 ? 0xFF8AE0 : 0xFFFFFF, (i % 4 == 0 ? .85f : .6f) * fade), true);
        }
        float fx = sgx(g.px, 1), fy = sgy(g.py, 1);
        rider(p, g, cxm + (fx - cxm) * e, cym + (fy - cym) * e, .05f + .95f * e, (1 - e) * 6.283f);
        p.raise();
        float help = clamp((ph - .15f) / .2f);
        p.text("Move with the mouse  ·  your blaster fires on its own", cxm + u, h - 37 * u, 1.1f * u,
                tint(INK, help * .7f), 0);
        p.text("Move with the mouse  ·  your blaster fires on its own", cxm, h - 38 * u, 1.1f * u,
                tint(WHITE, help), 0);
        // Starts full white, continuing the cover that ended the dive, and clears by ph = .2.
        p.fill(0, 0, w, h, tint(WHITE, 1f - ph * 5));
    }

    private static void result(RiftPainter p, RiftGame g, float w, float h) {
        // The result panel sits over a dimmed, nearly halted tunnel without the plain ring style.
        tunnel(p, g, w, h, .55f, false);
        p.fill(0, 0, w, h, 0x7005061A);
        String rank = g.rankLabel();
        int rc = rankColor(g, rank);
        boolean team = g.team.size() > 1;
        // The team row adds 28u.
        float panelW = 336f * u, panelH = (team ? 204f : 176f) * u;
        float px = w / 2 - panelW / 2, py = h / 2 - panelH / 2 - 6 * u;
        box(p, px, py, panelW, panelH, tint(rc, 1f));
        p.text("Time rift crossed", px + 14 * u, py + 12 * u, 1.3f * u, WHITE, -1);
        p.text("Score " + g.score + " / " + g.par, px + panelW - 14 * u, py + 14 * u, .9f * u, MUTED, 1);
        p.fill(px + 14 * u, py + 28 * u, panelW - 28 * u, u, tint(rc, .5f));
        float rings = 170f * u, rx = px + 76 * u, ry = py + 100 * u;
        // stamp starts at 3.2 and falls quadratically to 1 over 20 steps, shrinking the rank
        // letter into place; fade takes 8 steps.
        float drop = g.step / 20f, stamp = 1f + 2.2f * (float) Math.pow(Math.max(0, 1 - drop), 2);
        float fade = clamp((g.step / 8f));
        p.sprite(19, 0, rx, ry, rings, rings, 0, tint(rc, .55f * fade), true);
        p.sprite(2, 0, rx, ry, 138f * u, 138f * u, -time * 25, tint(rc, .55f * fade), true);
        p.sprite(0, 0, rx, ry, 116f * u, 116f * u, time * 40, tint(rc, .95f * fade), true);
        for (int i = 0; i < 10; i++) {
            float a = hash(i, 41) * 6.283f + time * .6f;
            float r = (48f + hash(i, 42) * 30f) * u;
            // The sine is clamped to [0, 1], so each star stays dark for half its cycle.
            float tw = clamp((float) Math.sin(time * (3f + hash(i, 43) * 3f) + i * 2));
            p.sprite(12, 1 + (int) (tw * 2.99f), rx + (float) Math.cos(a) * r, ry + (float) Math.sin(a) * r,
                    10 * u, 10 * u, 0, tint(WHITE, tw * fade), true);
        }
        float scale = 9f * u * stamp;
        p.text(rank, rx + 3 * u, ry - scale * 4 + 3 * u, scale, tint(INK, fade * .85f), 0);
        p.text(rank, rx, ry - scale * 4, scale, tint(rc, fade), 0);
        float col = px + 162 * u, colR = px + panelW - 16 * u;
        p.text("+" + g.boost() + "% damage", col, py + 38 * u, 2.3f * u, GOLD, -1);
        // A positive boostWaves limits the boost to that many waves, using the singular for 1.
        String lasts = (g.boostWaves > 0 ? "for the first " + g.boostWaves + (g.boostWaves == 1 ? " wave" : " waves") : "for the whole run")
                + (g.shared ? "  ·  group average" : "");
        p.text(lasts, col, py + 61 * u, .9f * u, MUTED, -1);

        // Row order matters: index 4 is the anomaly row, which turns gold when sealed.
        String rows[][] = {
                {"Shards", g.shards + " / " + g.shardsTotal},
                {"Golden rings", g.rings + " / " + g.ringsTotal},
                {"Storm hits", String.valueOf(g.hurt)},
                {"Best streak", String.valueOf(g.bestCombo)},
                {"Time Anomaly", g.coreMax <= 0 || !g.coreSeen ? "-" : g.coreDead ? "sealed" : "got away"},
        };
        for (int i = 0; i < rows.length; i++) {
            float y = py + (80 + i * 13) * u;
            p.text(rows[i][0], col, y, .9f * u, MUTED, -1);
            p.text(rows[i][1], colR, y, .9f * u, i == 4 && g.coreDead ? GOLD : WHITE, 1);
        }
        if (team) {
            float ty = py + panelH - 40 * u;
            // Up to four teammates share the width; each row holds a name, a rank name (empty is
            // shown as -) and a boost percentage.
            float cw = (panelW - 28 * u) / Math.min(4, g.team.size());
            p.fill(px + 14 * u, ty - 6 * u, panelW - 28 * u, u, tint(rc, .5f));
            for (int i = 0; i < Math.min(4, g.team.size()); i++) {
                String row[] = g.team.get(i);
                float tx = px + 14 * u + cw * i + cw / 2;
                p.text(row[0], tx, ty, .85f * u, WHITE, 0);
                p.text((row[1].isEmpty() ? "-" : row[1]) + "   +" + row[2] + "%",
                        tx, ty + 12 * u, u, tint(rankColor(g, row[1]), 1f), 0);
            }
        }
        // Dots cycle through 0 to 3 every 20 steps each.
        int dots = (g.step / 20) % 4;
        p.text("Arriving at the workshop" + ".".repeat(dots), w / 2, py + panelH + 12 * u, .9f * u, MUTED, 0);
        p.raise();
        if (g.flash > 0) p.fill(0, 0, w, h, tint(WHITE, g.flash / 40f));
    }
}

package com.ralverix.townextend.client.intro;

import com.google.gson.JsonObject;
import com.ralverix.townextend.emote.EmoteAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_742;

/** A scripted intro character drawn with the player model: it walks paths,
 *  looks at scene points, plays gestures and skeletal emotes, and can be drawn
 *  as a dialog portrait (see renderBust). */
@Environment(EnvType.CLIENT)
final class IntroActor {
    final String id;
    // display name, color codes applied
    final String name;
    // "" = no portrait for this speaker
    final String portrait;
    /** Portrait style, lower-cased; "light" switches the backdrop gradient
     *  defaults to the pale pair. */
    final String portraitStyle;
    final int portraitTop, portraitBottom;
    final int color;
    final String voice;   // sound id for this actor's dialogue

    private net.minecraft.class_2960 skin;
    private boolean slim;
    private class_591<class_742> model;
    final boolean self; // the skin is the local player's, loaded at render time

    // world state -------------------------------------------------------------
    double x, y, z;
    float yaw;
    boolean visible = true;
    String look;   // scene point id to face (null = none)

    // motion: path walking ----------------------------------------------------
    private final java.util.List<double[]> path = new java.util.ArrayList<>();
    private int seg;
    private double speed = 2.0;
    private double limbPos, limbAmt;
    private Float endYaw;

    // look + timed gesture overlays ------------------------------------------
    private float headYaw, headPitch;
    private String gesture = "";
    private double gestureAt, gestureDur;
    private final double born = IntroScene.now();

    // skeletal emote playback -------------------------------------------------
    private EmoteAnimation emote;
    /** Registered emote name (IntroEmotes). "" = nothing (or a code gesture). */
    private String emoteName = "";
    private double emoteAt, emoteDur, emoteSpeed = 1.0;

    // looping idle/talk emotes, weighted in and out under timed emotes, with
    // short blends between poses
    private final String idleName, talkName;
    private double idleW, talkW;
    boolean talking;
    private float[] shown, blendFrom;
    private double blendAt, blendDur;
    private double lastPose;

    // -------------------------------------------------------------------------

    IntroActor(String id, JsonObject def) {
        this.id = id;
        this.name = IntroJson.colorize(IntroJson.str(def, "name", "Professor"));
        this.portrait = IntroJson.str(def, "portrait", "");
        // Style/backdrop: 'light' picks the pale default gradient, anything else
        // the darker one. Bad colors can't crash — IntroJson.color falls back to
        // these defaults instead.
        this.portraitStyle = IntroJson.str(def, "portrait_style", "pmd").toLowerCase(java.util.Locale.ROOT);
        var bg = com.ralverix.townextend.client.intro.IntroJson.lines(def, "portrait_bg");
        boolean soft = portraitStyle.equals("light");
        this.portraitTop = com.ralverix.townextend.client.intro.IntroJson.color(
                bg.size() > 0 ? bg.get(0) : null, soft ? 0xFFF4F8FC : 0xFFCFE7F0);
        this.portraitBottom = com.ralverix.townextend.client.intro.IntroJson.color(
                bg.size() > 1 ? bg.get(1) : null, soft ? 0xFFC9D8E6 : 0xFF6F9DBA);
        this.color = IntroJson.color(IntroJson.str(def, "color", ""), 0xFF8FF0B4);
        this.voice = IntroJson.str(def, "voice", "minecraft:block.note_block.bit");

        JsonObject skinDef = IntroJson.obj(def, "skin");
        // Only the plain string "player" marks a self actor; a skin object never does.
        this.self = skinDef == null && "player".equalsIgnoreCase(IntroJson.str(def, "skin", ""));
        this.slim = IntroJson.bool(skinDef, "slim", false);
        var tex = net.minecraft.class_2960.method_12829(
                IntroJson.str(skinDef, "texture", "townextend:textures/entity/intro/professor.png"));
        // invalid texture id: fall back to a default skin derived from the id
        // alone, so it stays the same every time
        this.skin = tex != null ? tex
                : net.minecraft.class_1068.method_4648(java.util.UUID.nameUUIDFromBytes(
                        id.getBytes(java.nio.charset.StandardCharsets.UTF_8))).comp_1626();
        if (!self) loadMojangSkin(IntroJson.str(skinDef, "value", ""), IntroJson.str(skinDef, "signature", ""));

        this.look = IntroJson.str(def, "look", null);
        // an actor wearing the player's own skin stays hidden unless the
        // definition asks for it to show
        this.visible = IntroJson.bool(def, "visible", !self);
        // emotes that keep looping while this actor talks/idles ("" = none)
        this.idleName = IntroJson.str(def, "idle", "");
        this.talkName = IntroJson.str(def, "talk", "");
    }

    /** Re-read the local player's skin (self actors only). A change in arm
     *  width drops the model so it is rebuilt on the next draw. */
    private void ownSkin() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // With no local player, the current skin is kept.
        if (mc.field_1724 == null) return;
        boolean newSlim = this.slim;
        try {
            net.minecraft.class_8685 gt = mc.field_1724.method_52814();
            this.skin = gt.comp_1626();
            newSlim = gt.comp_1629() == net.minecraft.class_8685.class_7920.field_41122;
        } catch (Throwable ignored) {
            this.skin = net.minecraft.class_1068.method_4648(mc.field_1724.method_5667()).comp_1626();
        }
        if (newSlim != this.slim) {
            this.slim = newSlim;
            this.model = null;
            // Dropping the cached frames makes the new model snap instead of blending from the old
            // one.
            this.blendFrom = null;
            this.shown = null;
        }
    }

    /** Fire the async load of a skin from a textures property value (and
     *  optional signature). Blank value = nothing to load; failure leaves the
     *  fallback skin in place. */
    private void loadMojangSkin(String value, String signature) {
        if (value == null || value.isBlank()) return;
        try {
            java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(
                    ("intro:" + id + value.hashCode()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(uuid, "Professor");
            profile.getProperties().put("textures", new com.mojang.authlib.properties.Property(
                    "textures", value, (signature == null || signature.isBlank()) ? null : signature));
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            mc.method_1582()
                    .method_52863(profile)
                    .whenCompleteAsync((gt, err) -> {
                        // A failed load (null result) leaves the fallback skin; the error is not
                        // inspected.
                        if (gt == null) return; // keep the fallback
                        this.skin = gt.comp_1626();
                        boolean s = gt.comp_1629() == net.minecraft.class_8685.class_7920.field_41122;
                        if (s != this.slim) { this.slim = s; this.model = null; } // rebuild for the right arm shape
                    }, mc);
        } catch (Throwable t) {
            IntroScene.LOG.warn("[Intro] the professor's skin couldn't load: {}", t.toString());
        }
    }

    net.minecraft.class_2960 skin() { return skin; }

    // -- world control ----------------------------------------------------------
    /** Teleport to [x,y,z(,yaw)], keeping the heading if no yaw is given. Stops
     *  any walk. */
    void place(double[] p) { place(p, false); }

    /** snap=true puts y on the ground at the point (IntroMon.ground) instead of
     *  taking it as given. */
    void place(double[] p, boolean snap) {
        if (p == null) return;
        // With snap, p[1] is passed to IntroMon.ground rather than used as y.
        x = p[0]; y = snap ? IntroMon.ground(p[0], p[1], p[2]) : p[1]; z = p[2];
        if (p.length > 3) yaw = (float) p[3];
        // Placing cancels any walk and any pending end heading.
        path.clear();
        endYaw = null;
    }

    /** Play a registered emote by name. seconds > 0 = play that long, 0 = the
     *  emote's own length (held if it loops), < 0 = hold. blend = blend-in
     *  seconds, speed stretches playback. Unknown emotes fall back to the simple
     *  code gestures by keyword (1.8s by default, 30s when held). Returns how long
     *  the expression plays (-1 = held, 0 = nothing matched). */
    double emote(String name, double seconds, double speed, double blend) {
        EmoteAnimation anim = IntroEmotes.get(name);
        if (anim == null) {
            String g = gestureFor(name);
            if (g == null) return 0;
            // Code gestures have no length of their own. A positive seconds is used as given,
            // "hold" becomes 30 s, and 0 becomes 1.8 s.
            double d = seconds > 0 ? seconds : (seconds < 0 ? 30 : 1.8);
            gesture(g, d);
            return seconds < 0 ? -1 : d;
        }
        // Ending the code gesture keeps it from also counting as active while the emote plays.
        gestureDur = 0;
        // Snapshot before the swap, so the blend starts from the old pose.
        startBlend(blend);
        this.emote = anim;
        this.emoteName = name;
        this.emoteAt = IntroScene.now();
        // A speed at or below 0.01 falls back to 1.0, which also keeps the division below finite.
        this.emoteSpeed = speed > 0.01 ? speed : 1.0;
        double own = anim.length() / this.emoteSpeed;
        // Example: a 2 s clip at speed 0.5 runs 4 s. Looping clips and seconds < 0 are held (-1).
        this.emoteDur = seconds > 0 ? seconds : (seconds < 0 || anim.loop() ? -1 : own);
        return this.emoteDur < 0 ? -1 : this.emoteDur;
    }

    /** Map an emote NAME to one of the code gestures by keyword, or null when it
     *  names no gesture. */
    static String gestureFor(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(java.util.Locale.ROOT);
        if (n.contains("wave"))     return "wave";
        if (n.contains("present"))  return "present";
        if (n.contains("think"))    return "think";
        if (n.contains("cheer") || n.contains("clap")) return "cheer";
        if (n.contains("point"))    return "point";
        if (n.contains("nod") || n.contains("bow"))    return "nod";
        if (n.contains("shrug") || n.contains("surprised")) return "shrug";
        return null;
    }

    void stopEmote(double blend) {
        // With no skeletal emote playing, stopping cancels the code gesture instead.
        if (emote == null) { gestureDur = 0; return; }
        startBlend(blend);
        this.emote = null;
        this.emoteName = "";
    }

    /** The currently-playing registered emote's name ("" if none). */
    String emoteName() { return emote == null ? "" : emoteName; }

    /** Remember the current frame so the next pose change tweens instead of
     *  snapping. */
    private void startBlend(double secs) {
        // No frame drawn yet, or the model was just rebuilt: nothing to tween from, so the change
        // snaps.
        if (secs <= 0.001 || shown == null) { blendFrom = null; return; }
        blendFrom = shown.clone();
        this.blendAt = IntroScene.now();
        this.blendDur = secs;
    }

    /** `walk`: a polyline path ([x,y,z] points) walked at blocks/second,
     *  facing along travel; endYaw (if non-null) is turned to afterwards. A new
     *  walk REPLACES any in-flight one. */
    void walk(java.util.List<double[]> points, double speed, Float endYaw) {
        path.clear();
        path.addAll(points);
        seg = 0;
        // Speed is floored at 0.2 blocks/s.
        this.speed = Math.max(0.2, speed);
        this.endYaw = endYaw;
    }

    boolean walking() { return !path.isEmpty(); }

    void gesture(String g, double seconds) {
        gesture = g == null ? "" : g;
        gestureAt = IntroScene.now();
        // Gestures last at least 0.2 s.
        gestureDur = Math.max(0.2, seconds);
    }

    /** One frame of motion: walk the path turning toward each leg, else turn to
     *  endYaw, else turn the body toward `look` once it leaves the neck's reach.
     *  Limbs and head follow. */
    void frame(double dt, IntroScene scene) {
        double moved = 0;
        if (!path.isEmpty()) {
            double left = speed * dt;
            // One frame may pass several path points. The leftover distance carries on to the next
            // leg, and the 1e-6 floor stops float dust from looping.
            while (left > 1.0e-6 && !path.isEmpty()) {
                double[] n = path.get(0);
                double dx = n[0] - x, dy = n[1] - y, dz = n[2] - z;
                double dist = Math.sqrt(dx * dx + dz * dz + dy * dy);
                // A point already reached is dropped before dividing by dist, which would be near
                // zero.
                if (dist < 1.0e-4) { path.remove(0); continue; }
                // Yaw 0 faces +z and +x gives -90. Example: dx = 1, dz = 0 gives atan2(-1, 0) =
                // -90°.
                float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // Turns at 540°/s while walking, so sharp corners still turn within a few frames.
                yaw = approach(yaw, want, (float) (540.0 * dt));
                double step = Math.min(left, dist);
                x += dx / dist * step;
                y += dy / dist * step;
                z += dz / dist * step;
                moved += step;
                left -= step;
                if (step >= dist - 1.0e-6) path.remove(0);
            }
            // no end heading given: settle on the current one
            if (path.isEmpty() && endYaw == null) endYaw = yaw;
        } else if (endYaw != null) {
            yaw = approach(yaw, endYaw, (float) (300.0 * dt));
            // Within 0.5° the target counts as reached; clearing it hands control back to `look`.
            if (Math.abs(wrap(endYaw - yaw)) < 0.5f) endYaw = null;
        } else if (look != null) {
            double[] t = scene.point(look);
            if (t != null) {
                float want = (float) Math.toDegrees(Math.atan2(-(t[0] - x), t[2] - z));
                float diff = wrap(want - yaw);
                // turn the BODY only when glancing would overflow the neck
                if (Math.abs(diff) > 50) yaw = approach(yaw, want, (float) (120.0 * dt));
            }
        }
        // limb swing follows ACTUAL distance travelled
        double speedNow = dt > 0 ? moved / dt : 0;
        // The swing phase advances 3.2 per block walked; pose() multiplies it by 0.6662.
        limbPos += moved * 4.0 * 0.8;
        // Swing amplitude saturates near 2.4 blocks/s; the default speed 2.0 gives 0.84.
        double amt = Math.min(1.0, speedNow * 0.42);
        limbAmt += (amt - limbAmt) * Math.min(1.0, dt * 9.0);
        // head tracking (independent of body turning)
        float hy = 0, hp = 0;
        if (look != null) {
            double[] t = scene.point(look);
            if (t != null) {
                // Eyes are taken 1.62 above the feet.
                double ex = x, ey = y + 1.62, ez = z;
                double tx = t[0] - ex, ty = t[1] - ey, tz = t[2] - ez;
                float want = (float) Math.toDegrees(Math.atan2(-tx, tz));
                hy = clamp(wrap(want - yaw), -70, 70);
                // The negated atan2 gives a negative (upward) pitch for targets above the eyes,
                // capped at ±40°.
                hp = clamp((float) Math.toDegrees(-Math.atan2(ty,
                        Math.sqrt(tx * tx + tz * tz))), -40, 40);
            }
        }
        float k = (float) Math.min(1.0, dt * 8.0);
        // Head angles are kept in radians, easing toward the target at rate 8/s.
        headYaw += (float) Math.toRadians(hy) * k - headYaw * k;
        headPitch += (float) Math.toRadians(hp) * k - headPitch * k;
    }

    // -- drawing ----------------------------------------------------------------
    /** The real model at its world position (camera-relative coords). */
    void render(net.minecraft.class_4587 poses, net.minecraft.class_4597 buffers,
                net.minecraft.class_243 cam, int light) {
        if (!visible) return;
        var mc = net.minecraft.class_310.method_1551();
        if (self) ownSkin();
        if (model == null) model = new class_591<>(mc.method_31974().method_32072(
                slim ? class_5602.field_27581 : class_5602.field_27577), slim);

        // plant the feet: a soft contact shadow scaled to the body
        IntroDraw.contactShadow(poses, buffers, x - cam.field_1352, y - cam.field_1351,
                z - cam.field_1350, 0.42f);

        poses.method_22903();
        double t = IntroScene.now() - born;
        float breathe = (float) (Math.sin(t * 1.7) * 0.006);
        poses.method_22904(x - cam.field_1352, y - cam.field_1351, z - cam.field_1350);
        // 180 - yaw turns the model, which faces the other way, to the world yaw. The flip below
        // turns its y-down space upright.
        poses.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(180f - yaw));
        poses.method_22905(-1.0f, -1.0f, 1.0f);
        // After the flip the legs end 1.5 blocks under the pivot; lifting 1.501 stands the soles
        // just above y.
        poses.method_46416(0.0f, -1.501f + breathe, 0.0f);

        pose(t);
        net.minecraft.class_4588 vc = buffers.getBuffer(
                net.minecraft.class_1921.method_23580(skin));
        // Base parts and their overlay layers are drawn with the same light and skin.
        for (net.minecraft.class_630 part : java.util.List.of(
                model.field_3398, model.field_3391, model.field_3401, model.field_27433,
                model.field_3392, model.field_3397, model.field_3394, model.field_3483,
                model.field_3486, model.field_3484, model.field_3479, model.field_3482)) {
            part.method_22699(poses, vc, light, net.minecraft.class_4608.field_21444, 0xFFFFFFFF);
        }
        poses.method_22909();
    }

    /** The upper body as a dialog portrait, clipped to the w × h box at
     *  (x, top); nods while talking and fades with alpha. */
    void renderBust(net.minecraft.class_332 g, int x, int top, int w, int h, boolean talking, float alpha) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (self) ownSkin();
        if (model == null) model = new class_591<>(mc.method_31974().method_32072(
                slim ? class_5602.field_27581 : class_5602.field_27577), slim);
        double t = IntroScene.now() - born;
        float bob = (float) Math.sin(t * 1.8) * 0.006f;
        // The scissor, pose push and lighting change are all undone in finally, even when drawing
        // throws.
        g.method_44379(x, top, x + w, top + h);
        net.minecraft.class_4587 ms = g.method_51448();
        ms.method_22903();
        try {
            // 1.2 blocks of model fill the box height; h = 60 gives 50 px per block.
            float scale = h / 1.2f;
            // anchor below the box top, flip z so the model faces the viewer,
            // then a slight tilt and turn
            ms.method_46416(x + w / 2f + w * 0.04f, top + 6 + scale * 0.53f + bob * scale, 100.0f);
            ms.method_22905(scale, scale, -scale);
            ms.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees(-3));
            ms.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(-24));
            // talking adds a quick nod over the slow idle sway
            float talk = talking
                    ? (float) (Math.sin(t * 13.0) * 0.045 + Math.sin(t * 5.3) * 0.03) : 0f;
            float idle = (float) Math.sin(t * 0.9) * 0.04f;
            float armY = slim ? 2.5f : 2.0f;
            set(model.field_3398, 0f, 0f, 0f, 0.06f + talk, -0.12f + idle, (float) Math.sin(t * 0.7) * 0.025f); // head
            set(model.field_3391, 0f, 0f, 0f, 0f, 0f, 0f);                                                   // torso
            // the arms breathe with the body
            set(model.field_3401, -5f, armY, 0f, 0.05f, 0f, 0.09f + bob * 4f);
            set(model.field_27433, 5f, armY, 0f, -0.05f, 0f, -0.09f - bob * 4f);
            model.field_3394.method_17138(model.field_3398);
            model.field_3483.method_17138(model.field_3391);
            model.field_3486.method_17138(model.field_3401);
            model.field_3484.method_17138(model.field_27433);
            // The overlay layers are made visible explicitly, as the base parts are by set().
            model.field_3483.field_3665 =
                    model.field_3484.field_3665 = model.field_3486.field_3665 = model.field_3394.field_3665 = true;
            // entity lighting for GUI drawing, so the model is shaded
            net.minecraft.class_308.method_34742();
            // Alpha is clamped to 0..1 into the top byte: 0.5 gives 128, tint 0x80FFFFFF.
            int tint = (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24) | 0x00FFFFFF;
            net.minecraft.class_4588 vc = g.method_51450()
                    .getBuffer(net.minecraft.class_1921.method_23580(skin));
            for (net.minecraft.class_630 part : java.util.List.of(
                    model.field_3391, model.field_3401, model.field_27433,
                    model.field_3483, model.field_3486, model.field_3484, model.field_3398, model.field_3394)) {
                // Fixed full-bright light, so the portrait does not depend on world lighting.
                part.method_22699(ms, vc, 0x00F000F0, net.minecraft.class_4608.field_21444, tint);
            }
            g.method_51452();
        } catch (Throwable t2) {
            // a failed draw is skipped silently rather than logged every frame
        } finally {
            ms.method_22909();
            net.minecraft.class_308.method_24211();
            g.method_44380();
        }
    }

    private void pose(double t) {
        // Slim models hang the arms half a unit lower.
        float armPivotY = slim ? 2.5f : 2.0f;
        float sw = (float) (limbPos * 0.6662);
        float amt = (float) limbAmt;
        float leg0  =  (float) Math.cos(sw) * 1.4f * amt;
        // The legs swing in opposite phase, and each arm follows the opposite leg.
        float leg1  =  (float) Math.cos(sw + Math.PI) * 1.4f * amt;
        float swing  =  (float) Math.cos(sw + Math.PI) * amt;
        float swing2  =  (float) Math.cos(sw) * amt;
        // idle: the arms sway slightly away from the body
        float breathe = (float) Math.sin(t * 1.55) * 0.05f;
        float armY = 0.0f, zR = 0.06f + breathe, zL = -0.06f - breathe;
        float hp  = headPitch, hy  = headYaw, hr = 0;

        // timed code gesture, eased in over 0.25s and out over 0.3s
        double et = IntroScene.now() - gestureAt;
        if (!gesture.isEmpty() && et >= 0 && et < gestureDur) {
            // Ramp weight: rises over the first 0.25 s and falls over the last 0.3 s, capped at 1.
            // Example: a 1.8 s gesture at et = 0.1 gives 0.4, which smoothstep eases to 0.352.
            float p = (float) Math.min(1.0, Math.min(et / 0.25, (gestureDur - et) / 0.3));
            p = p * p * (3f - 2f * p);
            switch (gesture) {
                case "wave" -> {
                    swing  = lerp(swing, -2.7f, p);            // arm up
                    zR = lerp(zR, 0.35f + 0.35f * (float) Math.sin(et * 11.0), p); // waggle
                }
                case "point" -> {
                    swing  = lerp(swing, -1.5f, p);            // flat forward
                    armY = lerp(armY, -0.15f, p);
                }
                case "present" -> {
                    swing  = lerp(swing, -0.85f, p);           // BOTH arms out
                    swing2  = lerp(swing2, -0.85f, p);
                    zR = lerp(zR, 0.55f, p);
                    zL = lerp(zL, -0.55f, p);
                }
                case "think" -> {
                    swing  = lerp(swing, -2.05f, p);           // chin rest
                    armY = lerp(armY, -0.65f, p);
                    hp  = lerp(hp, 0.2f, p);
                }
                case "cheer" -> {
                    float bob = (float) Math.abs(Math.sin(et * 7.0)) * 0.25f;
                    swing  = lerp(swing, -2.9f + bob, p);
                    swing2  = lerp(swing2, -2.9f + bob, p);
                    zR = lerp(zR, 0.3f, p);
                    zL = lerp(zL, -0.3f, p);
                }
                case "nod" -> hp += p * 0.28f * (float) Math.max(0, Math.sin(et * 9.0));
                case "shrug" -> {
                    swing  = lerp(swing, -0.5f, p);
                    swing2  = lerp(swing2, -0.5f, p);
                    zR = lerp(zR, 0.9f, p);
                    zL = lerp(zL, -0.9f, p);
                    hr = lerp(0, 0.18f, p);
                }
                default -> {}
            }
        }

        set(model.field_3398,  0f, 0f, 0f, hp, hy, hr);
        set(model.field_3391, 0f,  0f, 0f, 0f, 0f, 0f);
        set(model.field_3401, -5f, armPivotY, 0f, swing,  armY, zR);
        set(model.field_27433, 5f, armPivotY, 0f, swing2,  0f, zL);
        set(model.field_3392, -1.9f, 12f, 0f, leg0, 0f, 0f);
        set(model.field_3397, 1.9f, 12f, 0f, leg1, 0f, 0f);
        // if an emote throws, drop THAT emote — never the scene
        try { emotes(t, amt, !gesture.isEmpty() && et >= 0 && et < gestureDur); }
        catch (Throwable e) {
            IntroScene.LOG.warn("[Intro] {}: emote {}: {}", id, emoteName, e.toString());
            emote = null; blendFrom = null;
        }

        // Overlay layers copy their base parts only after the emotes have run, so sleeves, jacket
        // and pants follow the final pose.
        model.field_3394.method_17138(model.field_3398);
        model.field_3483.method_17138(model.field_3391);
        model.field_3486.method_17138(model.field_3401);
        model.field_3484.method_17138(model.field_27433);
        model.field_3479.method_17138(model.field_3392);
        model.field_3482.method_17138(model.field_3397);
        model.field_3479.field_3665 = model.field_3482.field_3665 = model.field_3483.field_3665 =
                model.field_3484.field_3665 = model.field_3486.field_3665 = model.field_3394.field_3665 = true;
    }

    /** The motion layers over the base pose: the talking loop fades in while
     *  talking = true, the idle loop otherwise, and a timed emote plays over
     *  both with a cross-blend at every change. Walking damps the loops out. */
    private void emotes(double t, float walk, boolean gest) {
        double now = IntroScene.now();
        // The first call assumes one 60 fps frame. Later gaps are clamped to 0 to 0.1 s, so a
        // stall or clock jump cannot snap the loop weights.
        double dt = lastPose == 0 ? 0.016 : Math.min(0.1, Math.max(0, now - lastPose));
        lastPose = now;

        // a timed emote that ran its course settles (blend-out to the layers)
        if (emote != null && emoteDur >= 0 && now - emoteAt >= emoteDur) {
            startBlend(0.25);
            emote = null;
            emoteName = "";
        }

        // loop weights ease in and out, so a talk/idle swap never pops
        boolean free = emote == null && !gest;
        // The loops fade out as the legs swing: limbAmt 0.2 leaves half weight, and 0.4 or more
        // removes them.
        double stillness = Math.max(0, 1.0 - walk * 2.5);
        double k = Math.min(1.0, dt * 6.0);
        // Exponential ease at rate 6/s. At dt 0.016 each frame closes about 10% of the gap, so a
        // weight settles in roughly half a second.
        talkW += ((free && talking && !talkName.isEmpty() ? 1.0 : 0.0) - talkW) * k;
        idleW += ((free && !talking && !idleName.isEmpty() ? 1.0 : 0.0) - idleW) * k;

        if (idleW > 0.01)
            IntroEmotes.pose(model, IntroEmotes.get(idleName), t, idleW * stillness);
        if (talkW > 0.01)
            IntroEmotes.pose(model, IntroEmotes.get(talkName), t, talkW * stillness);
        if (emote != null) {
            IntroEmotes.pose(model, emote, (now - emoteAt) * emoteSpeed, 1.0);
            var head = emote.track("head");
            // the emote doesn't rotate the head: keep most of the look on top
            if (head != null && head.rotation.isEmpty()) {
                model.field_3398.field_3675 += headYaw * 0.85f;
                model.field_3398.field_3654 += headPitch * 0.85f;
            }
        }

        // cross-blend between poses
        float[] cur = snapshot();
        // A length mismatch means the snapshot came from a different part list, so the blend is
        // dropped and the pose shows as is.
        if (blendFrom != null && blendFrom.length == cur.length) {
            double u = (now - blendAt) / Math.max(0.01, blendDur);
            if (u >= 1.0) blendFrom = null;
            else {
                float s = (float) IntroScene.smooth(u);
                for (int i = 0; i < cur.length; i++) {
                    // Each part fills 9 slots (see snapshot), so slots 3 to 5 of every group are
                    // rotations and wrap; positions and scales blend straight.
                    int c = i % 9;
                    if (c >= 3 && c <= 5) {
                        // rotations take the SHORT way around
                        float dr = cur[i] - blendFrom[i];
                        // Subtract the nearest whole turn so the delta lies within half a turn.
                        // Example: from -3.0 to 3.0 gives dr = 6.0, round(6.0 / 2π) = 1, so dr
                        // becomes about -0.28 and the limb turns 0.28 rad instead of nearly a full
                        // circle.
                        dr -= 6.2831855f * Math.round(dr / 6.2831855f);
                        cur[i] = blendFrom[i] + dr * s;
                    } else cur[i] = blendFrom[i] + (cur[i] - blendFrom[i]) * s;
                }
                restore(cur);
            }
        }
        // Keep the pose actually drawn, so the next startBlend tweens from what is on screen,
        // mid-blend included.
        shown = cur;
    }

    private net.minecraft.class_630[] parts() {
        return new net.minecraft.class_630[]{ model.field_3398, model.field_3391, model.field_3401,
                model.field_27433, model.field_3392, model.field_3397 };
    }

    /** 9 values per part: pos(3) + rot(3) + scale(3). */
    private float[] snapshot() {
        var parts = parts();
        float[] v = new float[parts.length * 9];
        for (int i = 0; i < parts.length; i++) {
            var p = parts[i]; int o = i * 9;
            v[o] = p.field_3657; v[o + 1] = p.field_3656; v[o + 2] = p.field_3655;
            v[o + 3] = p.field_3654; v[o + 4] = p.field_3675; v[o + 5] = p.field_3674;
            v[o + 6] = p.field_37938; v[o + 7] = p.field_37939; v[o + 8] = p.field_37940;
        }
        return v;
    }

    private void restore(float[] v) {
        var parts = parts();
        for (int i = 0; i < parts.length; i++) {
            var p = parts[i]; int o = i * 9;
            p.field_3657 = v[o]; p.field_3656 = v[o + 1]; p.field_3655 = v[o + 2];
            p.field_3654 = v[o + 3]; p.field_3675 = v[o + 4]; p.field_3674 = v[o + 5];
            p.field_37938 = v[o + 6]; p.field_37939 = v[o + 7]; p.field_37940 = v[o + 8];
        }
    }

    private static void set(net.minecraft.class_630 p, float tx, float ty, float tz,
                            float rx, float ry, float rz) {
        p.field_3657 = tx; p.field_3656 = ty; p.field_3655 = tz;
        p.field_3654 = rx; p.field_3675 = ry; p.field_3674 = rz;
        p.field_37938 = p.field_37939 = p.field_37940 = 1.0f; // reset scale so an emote's scale doesn't stick
        p.field_3665 = true;
    }

    // -- small math -------------------------------------------------------------
    static float wrap(float a) {
        // Java's % keeps the sign, so the two checks map into [-180, 180): 350 becomes -10, and
        // -190 becomes 170.
        a %= 360.0f;
        if (a >= 180.0f) a -= 360.0f;
        if (a < -180.0f) a += 360.0f;
        return a;
    }

    /** Step from `from` toward `to` by at most maxStep degrees, the short way
     *  round, landing exactly on `to` when within reach. */
    static float approach(float from, float to, float maxStep) {
        float d = wrap(to - from);
        // The result is left unwrapped; callers wrap the differences they compare.
        return Math.abs(d) <= maxStep ? to : from + Math.signum(d) * maxStep;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}

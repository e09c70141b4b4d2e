/*
 * Draws a posed figure wearing the current player's skin for the intro scene, either seated at a
 * given point or hopping along an eased arc to a landing point. Each frame, render picks the skin
 * and arm width, works out position and rotations, sets limb angles through pose, then draws every
 * part. emote stores a named animation with its start time, and pose blends it over the seated
 * limbs until its duration runs out. All timing reads IntroScene.now.
 */
package com.ralverix.townextend.client.intro;

import com.ralverix.townextend.emote.EmoteAnimation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

@Environment(EnvType.CLIENT)
final class IntroRider {
    /**
     * Built on the first render and rebuilt only when the skin's arm width differs from the slim
     * flag it was built with.
     */
    private class_591<class_742> model;
    private boolean slim;
    /**
     * Creation time, so the idle sway in pose starts at the same phase for each new rider.
     */
    private final double born = IntroScene.now();
    private EmoteAnimation emote;
    private double emoteAt;
    private double emoteDur;

    /**
     * An unknown id leaves any running emote untouched.
     */
    void emote(String id, double duration) {
        EmoteAnimation a = IntroEmotes.get(id);
        if (a == null) return;
        emote = a;
        emoteAt = IntroScene.now();
        // A non-positive duration falls back to 4 seconds for a looping animation, or to the
        // animation's own length otherwise.
        emoteDur = duration > 0 ? duration : (a.loop() ? 4.0 : a.length());
    }

    /**
     * @param seat   rider seat point [x, footY, z]
     * @param jump   >= 0 → progress 0..1 toward {@code to}; negative → sitting
     * @param to     [x, footY, z] or [x, footY, z, landFacingYaw] to land at
     */
    void render(class_4587 g, class_4597 buffers, class_243 cam, double[] seat,
                double yaw, double pitch, double bank, double wind,
                double jump, double[] to) {
        class_310 mc = class_310.method_1551();
        // With no player there is no skin to show, so nothing is drawn.
        if (mc.field_1724 == null || seat == null) return;

        class_2960 skin;
        boolean wantSlim;
        // If the skin lookup throws, the fallback is a default skin derived from the player's id,
        // with wide arms.
        try {
            class_8685 s = mc.field_1724.method_52814();
            skin = s.comp_1626();
            wantSlim = s.comp_1629() == class_8685.class_7920.field_41122;
        } catch (Throwable t) {
            skin = class_1068.method_4648(mc.field_1724.method_5667()).comp_1626();
            wantSlim = false;
        }
        // Compares against the cached flag so a change of arm width mid-scene swaps the model.
        if (model == null || wantSlim != slim) {
            slim = wantSlim;
            model = new class_591<>(mc.method_31974().method_32072(
                    slim ? class_5602.field_27581 : class_5602.field_27577), slim);
        }
        double t = IntroScene.now() - born;

        double x, y, z;
        double ry = yaw, rp = pitch, rb = bank;
        boolean sitting = jump < 0;
        if (sitting) {
            // Seated: body lowered onto the seat point.
            x = seat[0];
            // The 0.6 drop also starts the jump arc, so take-off begins from the seated height.
            y = seat[1] - 0.6;
            z = seat[2];
        } else {
            // Eased arc from the seat to the target with a raised hop, facing the travel direction.
            double k = Math.min(1.0, jump);
            // Smoothstep of k, so motion starts and ends slowly; k = 0.25 gives e = 0.15625, and k
            // = 0.5 gives 0.5.
            double e = k * k * (3 - 2 * k);
            x = seat[0] + (to[0] - seat[0]) * e;
            y = (seat[1] - 0.6) + (to[1] - (seat[1] - 0.6)) * e
                    + Math.sin(Math.PI * k) * 1.6;
            z = seat[2] + (to[2] - seat[2]) * e;
            double dx = to[0] - seat[0], dz = to[2] - seat[2];
            // Facing follows horizontal travel only when it exceeds 0.1 blocks; dx = 1, dz = 0
            // gives -90 degrees, and a near-vertical jump keeps the passed yaw.
            if (dx * dx + dz * dz > 0.01) ry = Math.toDegrees(Math.atan2(-dx, dz));
            // Ease into the landing yaw over the last part of the jump.
            if (to.length > 3 && k > 0.55) {
                // c runs 0 to 1 over k = 0.55 to 1; at k = 0.775, c = 0.5 and the smoothed blend
                // is half.
                double c = Math.min(1.0, (k - 0.55) / 0.45);
                ry += IntroPath.wrap(to[3] - ry) * (c * c * (3 - 2 * c));
            }
            // Pitch and bank flatten out along the same easing, reaching zero at landing.
            rp = pitch * (1 - e);
            rb = bank * (1 - e);
        }

        // Light is sampled one block above the body position, not at the feet.
        int light = IntroScene.light(x, y + 1, z);

        // Everything pushed here is popped in finally, so an exception while drawing a part cannot
        // leave the stack unbalanced.
        g.method_22903();
        try {
            g.method_22904(x - cam.field_1352, y - cam.field_1351, z - cam.field_1350);
            // Yaw, pitch and bank pivot 0.6 above the body position, not at the feet; the shift
            // back down after the rotations undoes it.
            g.method_22904(0, 0.6, 0);
            g.method_22907(class_7833.field_40716.rotationDegrees((float) (180 - ry)));
            g.method_22907(class_7833.field_40714.rotationDegrees((float) -rp));
            g.method_22907(class_7833.field_40718.rotationDegrees((float) -rb));
            g.method_22904(0, -0.6, 0);
            // Flips X and Y, then the 1.501 shift moves the flipped model down into place.
            g.method_22905(-1.0f, -1.0f, 1.0f);
            g.method_46416(0.0f, -1.501f, 0.0f);
            pose(t, wind, sitting, jump);

            class_4588 vc = buffers.getBuffer(class_1921.method_23580(skin));
            // Base parts and their outer layers are drawn in one list, using the layer poses
            // copied at the end of pose.
            for (class_630 part : List.of(model.field_3398, model.field_3391, model.field_3401,
                    model.field_27433, model.field_3392, model.field_3397,
                    model.field_3394, model.field_3483,
                    model.field_3486, model.field_3484, model.field_3479, model.field_3482)) {
                part.method_22699(g, vc, light, class_4608.field_21444, -1);
            }
        } catch (Throwable ex) {
            IntroScene.LOG.warn("[Intro] rider: {}", ex.toString());
        } finally {
            g.method_22909();
        }
    }

    private void pose(double t, double wind, boolean sitting, double jump) {
        float armY = slim ? 2.5f : 2.0f;
        float grip = (float) (0.95 + 0.25 * wind);          // arms pull up into the wind
        float sway = (float) Math.sin(t * 0.7) * 0.12f;
        if (sitting) {
            set(model.field_3398, 0, 0, 0, (float) (-0.05 - 0.12 * wind), sway, 0);
            set(model.field_3391, 0, 0, 0, (float) (0.05 + 0.10 * wind), 0, 0);
            set(model.field_3401, -5.0f, armY, 0.0f, -grip, 0.10f, 0.18f);
            set(model.field_27433, 5.0f, armY, 0.0f, -grip, -0.10f, -0.18f);
            set(model.field_3392, -1.9f, 12.0f, 0.0f, -1.4137167f, 0.31415927f, 0.07853982f);
            set(model.field_3397, 1.9f, 12.0f, 0.0f, -1.4137167f, -0.31415927f, -0.07853982f);
        } else {
            // mid-jump: arms out for balance, legs gathered
            float k = (float) Math.min(1, Math.max(0, jump));
            float up = (float) Math.sin(Math.PI * k);            // 0 → 1 → 0
            set(model.field_3398, 0, 0, 0, 0, 0, 0);
            set(model.field_3391, 0, 0, 0, 0, 0, 0);
            set(model.field_3401, -5.0f, armY, 0.0f, -0.4f * up, 0, 0.35f + 0.6f * up);
            set(model.field_27433, 5.0f, armY, 0.0f, -0.4f * up, 0, -0.35f - 0.6f * up);
            set(model.field_3392, -1.9f, 12.0f, 0.0f, -0.5f * up, 0, 0.12f * up);
            set(model.field_3397, 1.9f, 12.0f, 0.0f, 0.3f * up, 0, -0.12f * up);
        }
        // While sitting, an active emote overrides the base pose, faded in and out.
        if (emote != null && sitting) {
            double e = IntroScene.now() - emoteAt;
            // An expired emote is dropped here, so the next frame uses only the base pose.
            if (e >= emoteDur) { emote = null; }
            else {
                try {
                    // Fade in over 0.2 s and out over the last 0.25 s; 0.1 s in gives 0.5, and
                    // 0.05 s before the end gives 0.2.
                    double s = Math.min(e / 0.2, (emoteDur - e) / 0.25);
                    IntroEmotes.pose(model, emote, e, Math.min(1, s));
                } catch (Throwable x) { IntroScene.LOG.warn("[Intro] rider emote: {}", x.toString()); emote = null; }
            }
        }
        // Outer layers follow their base parts.
        model.field_3394.method_17138(model.field_3398);
        // The copies run after the emote so outer layers match any emote-driven angles.
        model.field_3483.method_17138(model.field_3391);
        model.field_3486.method_17138(model.field_3401);
        model.field_3484.method_17138(model.field_27433);
        model.field_3479.method_17138(model.field_3392);
        model.field_3482.method_17138(model.field_3397);
        // Forces every outer layer visible regardless of any earlier setting.
        model.field_3394.field_3665 = model.field_3483.field_3665 = model.field_3486.field_3665 =
                model.field_3484.field_3665 = model.field_3479.field_3665 =
                model.field_3482.field_3665 = true;
    }

    /**
     * Sets position and rotation in one call and resets scale to 1 on all axes, so nothing from an
     * earlier pose carries over.
     */
    private static void set(class_630 part, float x, float y, float z,
                            float xr, float yr, float zr) {
        part.field_3657 = x; part.field_3656 = y; part.field_3655 = z;
        part.field_3654 = xr; part.field_3675 = yr; part.field_3674 = zr;
        part.field_37938 = part.field_37939 = part.field_37940 = 1.0f;
    }
}

package com.ralverix.townextend.client.emote;

import com.ralverix.townextend.emote.EmoteAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_742;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Applies the firstperson variant of the active emote to the player's <strong>vanilla held-item
 * arms</strong> during the held-item render, so the vanilla item render follows the same
 * (already-animated) transform.
 *
 * <p>It animates <code>right_arm</code>/<code>left_arm</code> like any other bone: rotation around
 * the shoulder, <b>scale applied to the bone</b> and, optionally, position.
 */
@Environment(EnvType.CLIENT)
public final class ClientEmoteFirstPerson {

    /**
     * <b>Position</b> toggle (per-arm <code>t</code> channels). OFF by default: the arm pivot is
     * only moved when this is on.
     */
    private static boolean USE_POSITION = false;

    /**
     * Global switch read by every later pose() call; it has no effect until the next held-item
     * render.
     */
    public static void setUsePosition(boolean on) { USE_POSITION = on; }
    public static boolean usePosition()           { return USE_POSITION; }

    private ClientEmoteFirstPerson() {}

    /**
     * True only for the local client player while a first-person emote is set, so other players'
     * arms are never changed here.
     */
    public static boolean active(class_742 player) {
        class_310 mc = class_310.method_1551();
        return player == mc.field_1724 && ClientEmoteManager.firstPersonEmote() != null;
    }

    // Arms are constant geometry; we remember that scale was applied to reset cleanly if it ends.
    private static final boolean[] scaled = new boolean[2];

    /**
     * Applies the transform of the emote's arm bone to the corresponding arm. If the
     * animation does <b>not</b> have this arm's bone, returns early <b>without touching
     * anything</b>: the arm stays in its vanilla pose.
     */
    public static void pose(class_742 player, class_630 part, boolean rightArm) {
        int arm = rightArm ? 0 : 1;
        // Scale is reset only if this class set it, so an arm that was never scaled keeps its own
        // values.
        if (!active(player)) {
            if (scaled[arm]) { part.field_37938 = 1f; part.field_37939 = 1f; part.field_37940 = 1f; scaled[arm] = false; }
            return;
        }
        ClientEmoteManager.ActiveEmote active = ClientEmoteManager.firstPersonEmote();
        class_638 level = class_310.method_1551().field_1687;
        if (active == null || level == null) return;
        // The partial tick keeps the pose smooth between ticks. Elapsed is in ticks, hence the
        // division by 20 below.
        float pt = class_310.method_1551().method_60646().method_60637(false);
        float elapsed = active.elapsed(level, pt);
        // Before the start or past the end, the emote is stopped here, so the next call takes the
        // reset branch above.
        if (elapsed < 0 || elapsed >= active.durationTicks()) { ClientEmoteManager.stopFirstPerson(); return; }

        EmoteAnimation anim = active.animation();
        float seconds = elapsed / 20f;
        // A looping emote wraps: 50 ticks is 2.5 s, which on a 2 s loop samples 0.5 s. A
        // non-looping one holds its last frame.
        float time = anim.loop() ? seconds % anim.length() : Math.min(seconds, anim.length());

        String bone = rightArm ? "right_arm" : "left_arm";
        if (anim.track(bone) == null) return; // not this arm -> does not touch anything (vanilla pose)

        Quaternionf rot = new Quaternionf();
        Vector3f trans = new Vector3f();
        ClientEmoteManager.composeBone(anim, bone, time, rot, trans);

        // Rest pivot of the arm, used only when the position toggle is on.
        float rx = part.field_3657, ry = part.field_3656, rz = part.field_3655;

        // ZYX Euler angles go straight into the part's x/y/z rotation fields.
        Vector3f e = rot.getEulerAnglesZYX(new Vector3f());
        // The bone's rotation becomes the arm's rotation around its shoulder.
        part.field_3654 = e.x; part.field_3675 = e.y; part.field_3674 = e.z;
        // Scale on the bone itself (matches the emote).
        float[] sc = new float[3];
        if (ClientEmoteManager.chainScale(anim, bone, time, sc)) {
            part.field_37938 = sc[0]; part.field_37939 = sc[1]; part.field_37940 = sc[2]; scaled[arm] = true;
        } else if (scaled[arm]) {
            part.field_37938 = 1f; part.field_37939 = 1f; part.field_37940 = 1f;
        }
        // Opt-in position: the rest pivot is rotated by the bone and offset by its translation.
        if (USE_POSITION) {
            // Only this branch moves the pivot; with the toggle off the arm keeps its vanilla
            // position.
            Vector3f r = rot.transform(new Vector3f(rx, ry, rz));
            part.field_3657 = r.x + trans.x; part.field_3656 = r.y + trans.y; part.field_3655 = r.z + trans.z;
        }
    }
}

package com.ralverix.townextend.client.emote;

import com.ralverix.townextend.emote.EmoteAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_1306;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person animation with the player's own skin. We pose the real player's
 * <code>PlayerModel</code> with the emote's bones and draw ONLY the arms (with their sleeves),
 * plus the item each hand holds.
 *
 * <p>An arm is drawn only if the emote has its bone (<code>right_arm</code> / <code>left_arm</code>);
 * if neither exists nothing is drawn and the hands stay vanilla.
 */
@Environment(EnvType.CLIENT)
public final class ClientEmoteFirstPersonArms {
    private ClientEmoteFirstPersonArms() {}

    // Nudge / scale / global yaw (to tune the anchor relative to the camera). "Y -" drops the arms.
    private static float offsetX = 0.0f, offsetY = -0.12f, offsetZ = 0.0f, scale = 1.0f, yaw = 0.0f;

    /** Debug: describes what it resolves and what it draws once every ~1s and mirrors it by chat. */
    private static boolean debug = false;
    /**
     * Wall-clock milliseconds of the last debug report; zero makes the next render report at once.
     */
    private static long lastDebug = 0L;

    /**
     * Clearing lastDebug makes the first report appear on the very next render after toggling.
     */
    public static void setDebug(boolean v) { debug = v; lastDebug = 0L; }
    public static boolean debug()          { return debug; }

    private static void say(String msg) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§8[fpv] §7" + msg), false);
        }
    }

    /**
     * A zero or negative scale falls back to 1, so the arms are never collapsed or inverted by a
     * bad value.
     */
    public static void setPlacement(float x, float y, float z, float s) {
        offsetX = x; offsetY = y; offsetZ = z; scale = (s <= 0 ? 1.0f : s);
    }
    /** Global yaw of the arms. */
    public static void setYaw(float y) { yaw = y; }
    /**
     * Returns a new array in the order x, y, z, scale, yaw.
     */
    public static float[] placement() { return new float[]{offsetX, offsetY, offsetZ, scale, yaw}; }

    /**
     * Returns true only when at least one arm was drawn; false leaves the hands to vanilla.
     */
    public static boolean render(class_4587 ps, class_4597 buffer, class_742 player, int light) {
        class_310 mc = class_310.method_1551();
        if (player == null || player != mc.field_1724) return false;
        ClientEmoteManager.ActiveEmote active = ClientEmoteManager.firstPersonEmote();
        class_638 level = mc.field_1687;
        if (active == null || level == null) return false;
        float pt = mc.method_60646().method_60637(false);
        float elapsed = active.elapsed(level, pt);
        // This is the same expiry rule as the held-item path: outside the duration, the
        // first-person emote is stopped.
        if (elapsed < 0 || elapsed >= active.durationTicks()) { ClientEmoteManager.stopFirstPerson(); return false; }

        EmoteAnimation anim = active.animation();
        float time = (anim.loop() ? (elapsed / 20f) % anim.length() : Math.min(elapsed / 20f, anim.length()));

        // Only the arm bones the emote has are drawn; a missing bone leaves that arm vanilla.
        boolean hasRight = anim.track("right_arm") != null;
        boolean hasLeft  = anim.track("left_arm")  != null;
        // Throttled debug (~1s) against the wall clock.
        boolean tick = false;
        if (debug) {
            long now = System.currentTimeMillis();
            // Reports must be more than 1000 ms apart, so there is at most one per second.
            if (now - lastDebug > 1000L) { lastDebug = now; tick = true; }
        }
        if (tick) {
            say("emote=" + anim.name() + " t=" + String.format("%.2f", time)
                    + " huesos: right_arm=" + hasRight + " left_arm=" + hasLeft);
        }
        if (!hasRight && !hasLeft) {
            if (tick) say("§cLa animacion no tiene huesos right_arm/left_arm: no dibujo nada y las manos las hace vanilla.");
            return false;
        }

        // Only a player renderer supplies the player model and skin; any other renderer falls back
        // to vanilla.
        if (!(mc.method_1561().method_3953(player) instanceof class_1007 pr)) return false;
        class_591<class_742> model = pr.method_4038();
        class_2960 skin = pr.method_4216(player);

        // Fully neutral base: no crouch, swim or swing.
        model.method_2805(true);
        model.field_3400 = false; model.field_3396 = 0f; model.field_3447 = 0f;
        // All motion and look arguments are zero, so the base pose ignores how the player is
        // moving; only the emote bones drive the arms.
        model.method_17087(player, 0f, 0f, 0f, 0f, 0f);
        model.field_3484.field_3665 = player.method_7348(class_1664.field_7568);
        model.field_3486.field_3665 = player.method_7348(class_1664.field_7570);

        // Everything pushed here is popped in the finally block, which also restores the model,
        // even if drawing throws.
        ps.method_22903();
        // Anchor + nudge + scale + (optional) global yaw.
        ps.method_46416(offsetX, offsetY, offsetZ);
        ps.method_22905(scale, scale, scale);
        ps.method_22905(-1f, -1f, 1f); // convert to the model's space (Y-down, like the renderer)
        // Yaw is applied after the flip, so it turns the arms in model space.
        if (yaw != 0f) ps.method_22907(class_7833.field_40716.rotationDegrees(yaw));

        // Item held by each arm: the main hand goes to the main arm's side, the off hand to the other.
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        // With a left main hand the stacks swap, so rightStack is always what the right arm holds,
        // not necessarily the main-hand item.
        class_1799 rightStack = mainRight ? player.method_6047() : player.method_6079();
        class_1799 leftStack  = mainRight ? player.method_6079() : player.method_6047();
        if (tick) {
            say("mano principal=" + (mainRight ? "derecha" : "izquierda")
                    + " | brazo derecho lleva: " + describe(rightStack)
                    + " | brazo izquierdo lleva: " + describe(leftStack));
        }

        try {
            if (hasRight) drawArm(ps, buffer, light, skin, anim, time, "right_arm", model.field_3401, model.field_3486,
                    player, rightStack, class_1306.field_6183, tick);
            if (hasLeft)  drawArm(ps, buffer, light, skin, anim, time, "left_arm",  model.field_27433, model.field_3484,
                    player, leftStack, class_1306.field_6182, tick);
        } finally {
            // The pop comes before restore(), which returns the shared player model to a neutral
            // pose for the normal player render.
            ps.method_22909(); restore(model);
        }
        return true;
    }

    /** Draws one arm with its sleeve (skin) and the item that hand holds. */
    private static void drawArm(class_4587 ps, class_4597 buffer, int light,
            class_2960 skin, EmoteAnimation anim, float time, String name,
            class_630 main, class_630 sleeve, class_742 player, class_1799 stack, class_1306 side,
            boolean tick) {
        Quaternionf rot = new Quaternionf();
        Vector3f trans = new Vector3f();
        // One composed rotation, translation and scale goes to both the arm and its sleeve so the
        // two stay aligned.
        ClientEmoteManager.composeBone(anim, name, time, rot, trans);
        Vector3f e = rot.getEulerAnglesZYX(new Vector3f());
        float[] sc = new float[3];
        boolean hasScale = ClientEmoteManager.chainScale(anim, name, time, sc);

        apply(main,   rot, trans, e, hasScale, sc);
        apply(sleeve, rot, trans, e, hasScale, sc);

        // Arm and sleeve use two different render types built from the same skin texture.
        main.method_22698(ps, buffer.getBuffer(class_1921.method_23572(skin)), light, class_4608.field_21444);
        sleeve.method_22698(ps, buffer.getBuffer(class_1921.method_23580(skin)), light, class_4608.field_21444);

        if (tick) {
            // Where the arm pivot lands on the screen (offset + nudge + yaw). +X right, +Y up, -Z forward.
            float sx = -(main.field_3657 / 16f);
            float sy = -(main.field_3656 / 16f) + offsetY;
            float sz =  (main.field_3655 / 16f);
            if (yaw == 180f) { sx = -sx; sz = -sz; } // global yaw 180 mirrors (rotation about Y)
            say(name + ": hombro en (" + fmt(main.field_3657) + ", " + fmt(main.field_3656) + ", " + fmt(main.field_3655)
                    + ") escala y=" + fmt(main.field_37939) + " | item=" + describe(stack));
            // A negative Z means the pivot is in front of the camera.
            say("   §7en pantalla (" + fmt(sx) + ", " + fmt(sy) + ", " + fmt(sz) + ") -> "
                    + (sz < 0 ? "§aadelante del ojo" : "§cDETRAS del ojo, no se ve"));
        }

        // The hand's item, drawn with the transform of the arm we just posed.
        drawHeldItem(ps, buffer, light, main, player, stack, side);
    }

    private static String describe(class_1799 s) {
        // A null stack and an empty stack both read as empty.
        if (s == null || s.method_7960()) return "§cVACIA";
        return "§a" + class_7923.field_41178.method_10221(s.method_7909()) + "§7";
    }

    private static String fmt(float f) { return String.format("%.2f", f); }

    /** Draws the hand's item in first person, attached to the posed arm. */
    private static void drawHeldItem(class_4587 ps, class_4597 buffer, int light,
            class_630 arm, class_742 player, class_1799 stack, class_1306 side) {
        if (stack == null || stack.method_7960()) return;
        // The scale is read before the arm transform is applied, so its inverse can cancel it
        // below.
        float sx = arm.field_37938, sy = arm.field_37939, sz = arm.field_37940;
        // A collapsed axis cannot be undone by the inverse scale, so the item is hidden with the arm.
        if (sx == 0f || sy == 0f || sz == 0f) return;

        ps.method_22903();
        // Follow the arm's transform but cancel its scale so the item keeps its size.
        arm.method_22703(ps);
        if (sx != 1f || sy != 1f || sz != 1f) {
            ps.method_22905(1f / sx, 1f / sy, 1f / sz);
        }
        // Re-orient the item along the arm: -90 about X, then 180 about Y.
        ps.method_22907(class_7833.field_40714.rotationDegrees(-90f));
        ps.method_22907(class_7833.field_40716.rotationDegrees(180f));
        final boolean left = (side == class_1306.field_6182);
        final float mx = left ? -1f : 1f;
        // Per-side offset toward the hand; the length follows the arm's Y scale.
        ps.method_46416(mx / 16f, 0.125f, -0.625f * sy);
        class_310.method_1551().method_1480().method_23177(
                player, stack,
                left ? class_811.field_4323 : class_811.field_4320,
                left, ps, buffer, player.method_37908(), light,
                class_4608.field_21444, player.method_5628());
        ps.method_22909();
    }

    private static void apply(class_630 p, Quaternionf rot, Vector3f trans, Vector3f e,
                              boolean scaled, float[] sc) {
        // Null parts are skipped.
        if (p == null) return;
        // The part is reset to its default pose first, so the rotated pivot is always the rest
        // pivot and results never build up across frames.
        p.method_41923();
        Vector3f r = new Vector3f(p.field_3657, p.field_3656, p.field_3655);
        rot.transform(r).add(trans);
        p.field_3657 = r.x; p.field_3656 = r.y; p.field_3655 = r.z;
        p.field_3654 = e.x; p.field_3675 = e.y; p.field_3674 = e.z;
        // Without a scale curve, every axis goes back to 1.
        p.field_37938 = scaled ? sc[0] : 1f; p.field_37939 = scaled ? sc[1] : 1f; p.field_37940 = scaled ? sc[2] : 1f;
    }

    private static void restore(class_591<class_742> m) {
        // These are the same four parts apply() can touch; each gets its default pose and a scale
        // of 1.
        for (class_630 p : new class_630[]{m.field_3401, m.field_27433, m.field_3486, m.field_3484}) {
            if (p != null) { p.method_41923(); p.field_37938 = p.field_37939 = p.field_37940 = 1f; }
        }
    }

}

package com.ralverix.townextend.client.spins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.lwjgl.glfw.GLFW;

/**
 * Shared button, scissor and cursor primitives for the spins face.
 */
@Environment(EnvType.CLIENT)
public final class SpinsUi {

    private SpinsUi() {}

    /** Receives the clickable rect of each drawn button. */
    @Environment(EnvType.CLIENT)
    public interface Hits {
        /**
         * Called only for buttons that are enabled and clickable, after drawing, with the unlifted
         * layout rect.
         */
        void add(String id, float x, float y, float w, float h);
    }

    /** How a button's icon moves on hover. */
    @Environment(EnvType.CLIENT)
    public enum Motion { NONE, LEFT, RIGHT, TURN }

    public static Btn btn(String id, float x, float y, float w, float h) { return new Btn(id, x, y, w, h); }

    /**
     * One button = chrome + icon + label + an optional attention cue, with the hover/press physics
     * done by {@link SpinsChrome#button}.
     */
    @Environment(EnvType.CLIENT)
    public static final class Btn {
        private final String id;
        private final float x, y, w, h;
        private SpinsChrome.Style style = SpinsChrome.Style.WOOD;
        private boolean enabled = true;
        private boolean clickable = true;
        private boolean attention;
        private String label;
        private float scale = 0.95f;
        private int color = 0xFFFFFFFF;
        /**
         * -1 means no icon. Only cells >= 0 draw and take width.
         */
        private int icon = -1;
        /**
         * -1 is 0xFFFFFFFF, opaque white, so untinted icons keep their cell colors.
         */
        private int iconColor = -1;
        private Motion motion = Motion.NONE;

        private Btn(String id, float x, float y, float w, float h) {
            this.id = id; this.x = x; this.y = y; this.w = w; this.h = h;
        }

        public Btn style(SpinsChrome.Style s) { this.style = s; return this; }
        public Btn label(String text, float textScale, int textColor) {
            this.label = text; this.scale = textScale; this.color = textColor; return this;
        }
        public Btn icon(int cell, Motion m) {
            return icon(cell, -1, m);
        }
        /** {@code tint} is the icon cell's base color. */
        public Btn icon(int cell, int tint, Motion m) {
            this.icon = cell; this.iconColor = tint; this.motion = m; return this;
        }
        public Btn enabled(boolean on) { this.enabled = on; return this; }
        public Btn clickable(boolean on) { this.clickable = on; return this; }
        /** Draws the eye with a breathing gold glow, rim and a periodic sheen. */
        public Btn attention(boolean on) { this.attention = on; return this; }

        /** Draws the button and returns its hover factor for companion effects. */
        public float draw(class_332 g, float mx, float my, Hits hits) {
            SpinsAnim a = SpinsAnim.UI;
            long now = a.now();
            boolean over = SpinsTheme.inRect(mx, my, x, y, w, h);
            // Hover only rises when the button is enabled, clickable and under the pointer. A
            // disabled button never animates.
            float hv = a.hover(id, enabled && clickable && over, true);
            float pr = a.pressed(id);
            // Hover lifts 1 px and press drops 0.9 px. Fully hovered and pressed leaves 0.1 px up.
            float lift = hv * 1.0f - pr * 0.9f;

            // a breathing GOLD glow under the button while it asks for attention
            if (attention && enabled) {
                float beat = SpinsTheme.wave(now, 1000.0, 0);
                SpinsTex.glowRect(g, x + w / 2f, y + h / 2f, w * 0.62f, h * 1.1f,
                        SpinsTheme.withAlpha(SpinsTheme.GOLD, 0.10f + 0.14f * beat));
            }
            // Drawn before the push, so the shadow stays put while the chrome lifts. Attention
            // keeps it at 0.4 or more.
            if (enabled) SpinsChrome.shadow(g, x, y, w, h, Math.max(hv, attention ? 0.4f : 0));

            class_4587 pose = g.method_51448();
            pose.method_22903();
            // Negative y moves up on screen.
            pose.method_46416(0f, -lift, 0f);
            SpinsChrome.button(g, style, hv, pr, enabled, x, y, w, h);
            // one sheen pass right after the hover enters
            long enter = a.sinceEnter(id);
            // The hover sheen runs 0→1 over the first 520 ms after entering and takes priority
            // over the attention sweep.
            if (enabled && enter < 520L)
                SpinsChrome.sheen(g, x + 1, y + 1, w - 2, h - 2, enter / 520f,
                        style == SpinsChrome.Style.GREEN ? 0.3f : 0.24f);
            else if (attention && enabled) {
                // Progress runs 0→1 in the first 700 ms of each 2400 ms cycle and keeps climbing
                // to about 3.4 for the rest.
                long cycle = now % 2400L;
                SpinsChrome.sheen(g, x + 1, y + 1, w - 2, h - 2,
                        cycle / 700f, 0.26f); // periodic sweep while asking for attention
            }
            if (attention && enabled) {
                float beat = SpinsTheme.wave(now, 1000.0, 0);
                // gold rim gently increasing and decreasing on the loop
                SpinsChrome.outline(g, x - 1, y - 1, w + 2, h + 2,
                        SpinsTheme.withAlpha(SpinsTheme.GOLD, 0.35f + 0.55f * beat));
            }

            // icon and label are drawn inside the lifted pose, so they move with the chrome
            content(g, hv, now);
            pose.method_22909();

            // Registered after the pop with the layout rect, so clicks ignore the lift.
            if (enabled && clickable && hits != null) hits.add(id, x, y, w, h);
            return hv;
        }

        private void content(class_332 g, float hv, long now) {
            float th = SpinsTheme.height(scale);
            float ty = y + (h - th) / 2f + (scale >= 0.95f ? 0.75f : 0f); // a hair of optical drop for
            // texts at/above the body size

            int tc = enabled ? color : SpinsTheme.withAlpha(color, 0.45f);
            // Disabled parts keep their color at 0.45 of its alpha: 0xFF becomes 0x72.
            int ic = enabled ? iconColor : SpinsTheme.withAlpha(iconColor, 0.45f);
            float iconS = 8f;

            // icon + gap + label are measured together and centered as one block
            float gap = 3f;
            float tw = label == null ? 0 : SpinsTheme.width(label, scale);
            // The gap counts only when both icon and label exist. An 8 px icon, 3 px gap and 30 px
            // label make 41, centered at x + (w - 41) / 2.
            float total = (icon >= 0 ? iconS : 0) + (icon >= 0 && label != null ? gap : 0) + tw;
            float left = x + (w - total) / 2f;

            if (icon >= 0) {
                float ix = left, iy = y + (h - iconS) / 2f;
                // At full hover a LEFT or RIGHT icon shifts 1.5 px plus a 0.6 to 1.2 px bob, so up
                // to 2.7 px.
                float bob = hv * (0.6f + 0.6f * SpinsTheme.wave(now, 700.0, 0));
                switch (motion) {
                    case LEFT -> ix -= hv * 1.5f + bob;
                    case RIGHT -> ix += hv * 1.5f + bob;
                    default -> {}
                }
                // Below 0.01 hover a TURN icon takes the plain path, where its warm-up is near
                // zero anyway.
                if (motion == Motion.TURN && hv > 0.01f) {
                    class_4587 pose = g.method_51448();
                    pose.method_22903();
                    // rotate about the icon center
                    pose.method_46416(ix + iconS / 2f, iy + iconS / 2f, 0f);
                    pose.method_22907(class_7833.field_40718
                            .rotationDegrees(90f * SpinsTheme.easeOut(hv)));
                    SpinsTex.BITS.cell(g, icon, -iconS / 2f, -iconS / 2f, iconS,
                            SpinsTheme.mix(ic, SpinsTheme.GOLD_LIGHT, hv));
                    pose.method_22909();
                } else {
                    // a moving icon warms toward light gold on hover
                    SpinsTex.BITS.cell(g, icon, ix, iy, iconS,
                            SpinsTheme.mix(ic, SpinsTheme.GOLD_LIGHT, motion == Motion.NONE ? 0f : hv));
                }
                // The gap is added even without a label, but nothing is drawn after it then.
                left += iconS + gap;
            }
            if (label != null)
                // the label warms toward light gold on hover
                SpinsTheme.text(g, label, left, ty, scale,
                        SpinsTheme.mix(tc, SpinsTheme.GOLD_LIGHT, enabled ? 0.35f * hv : 0f));
        }
    }


    /**
     * Clip to a rect with the GPU scissor. Coordinates are resolved through the CURRENT matrix,
     * so it works under the page transform.
     */
    public static void scissor(class_332 g, float x, float y, float w, float h) {
        // Both corners go through the current matrix, so the clip follows any page translate or
        // scale.
        org.joml.Matrix4f m = g.method_51448().method_23760().method_23761();
        org.joml.Vector4f a = m.transform(new org.joml.Vector4f(x, y, 0, 1));
        org.joml.Vector4f b = m.transform(new org.joml.Vector4f(x + w, y + h, 0, 1));
        // min and max reorder the corners, so a flipped or negative scale still gives an ordered
        // rect.
        int x0 = Math.round(Math.min(a.x, b.x)), y0 = Math.round(Math.min(a.y, b.y));
        int x1 = Math.round(Math.max(a.x, b.x)), y1 = Math.round(Math.max(a.y, b.y));
        // At least 1 px wide and tall even for a zero or negative size.
        g.method_44379(x0, y0, Math.max(x0 + 1, x1), Math.max(y0 + 1, y1));
    }

    private static long handCursor;
    private static boolean handOn;

    /** Sets the OS hand cursor over clickable controls; {@code false} restores the default cursor. */
    public static void cursor(boolean hand) {
        // GLFW is called only when the wanted state changes, not every frame.
        if (hand == handOn) return;
        // The state is stored before the calls, so a failed switch isn't retried until the state
        // flips back and again.
        handOn = hand;
        try {
            long window = class_310.method_1551().method_22683().method_4490();
            if (hand) {
                // Created once on first use and reused. 0 means not created yet.
                if (handCursor == 0)
                    handCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HAND_CURSOR);
                GLFW.glfwSetCursor(window, handCursor);
            } else {
                // A null (0) cursor restores the system default arrow.
                GLFW.glfwSetCursor(window, 0L);
            }
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Static helpers shared by the intro screens: texture identifiers and sizes, a nine-slice painter,
 * text drawing with scale, bold, shadow or an eight-way outline, ARGB alpha scaling, a filled
 * disc, and string helpers that skip § formatting pairs when counting characters. typewriter() and
 * visibleLength() count by the same rule, so revealing visibleLength(s) characters returns the
 * whole string. contactShadow() belongs to the world pass instead and adds one textured quad to a
 * supplied buffer set.
 */
package com.ralverix.townextend.client.intro;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/** Shared drawing helpers for the intro GUI: nine-slice painting, text,
 *  the outlined display-type style, and shadows. */
@Environment(EnvType.CLIENT)
final class IntroDraw {

    private IntroDraw() {}

    /**
     * Panel textures come from the townextend namespace; SHADOW reuses an image from the minecraft
     * namespace.
     */
    static final class_2960 DIALOG = class_2960.method_60655("townextend", "textures/gui/intro/dialog.png");
    static final class_2960 PORTRAIT = class_2960.method_60655("townextend", "textures/gui/intro/portrait.png");
    static final class_2960 PORTRAIT_EDGE = class_2960.method_60655("townextend", "textures/gui/intro/portrait_edge.png");
    static final class_2960 PORTRAIT_LIGHT = class_2960.method_60655("townextend", "textures/gui/intro/portrait_light.png");
    static final class_2960 PORTRAIT_LIGHT_EDGE = class_2960.method_60655("townextend", "textures/gui/intro/portrait_light_edge.png");
    static final class_2960 MENU = class_2960.method_60655("townextend", "textures/gui/intro/menu.png");
    static final class_2960 CARD = class_2960.method_60655("townextend", "textures/gui/intro/card.png");

    static final class_2960 SHADOW = class_2960.method_60655("minecraft", "textures/misc/shadow.png");

    /** Texture sizes and border widths of the intro panel images. */
    static final int DIALOG_TEX = 64;
    /**
     * Each _B is the corner size, in texture pixels, for the matching _TEX square and is passed to
     * nineSlice as its border.
     */
    static final int DIALOG_B = 12;
    static final int PORTRAIT_TEX = 48;
    static final int PORTRAIT_B = 10;
    static final int MENU_TEX = 48;
    static final int MENU_B = 10;
    static final int CARD_TEX = 48;
    static final int CARD_B = 10;

    /**
     * Paints a square texture at any size: the four border-wide corners are
     * drawn whole, the straight edges and the interior stretch.
     */
    static void nineSlice(class_332 g, class_2960 tex, int x, int y, int w, int h,
                          int texSize, int border, float alpha) {
        if (w <= 0 || h <= 0) return;
        if (alpha <= 0.01f) return;
        // b shrinks the drawn corners so they never overlap on small panels: w 16 with border 12
        // gives b 8, and each corner still samples the full 12-pixel source corner. mid is the
        // source span that stretches, e.g. 64 - 24 = 40 for the dialog.
        int b = Math.min(border, Math.min(w / 2, h / 2));
        int mid = texSize - 2 * border;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The colour set here carries the alpha. It is set back to all ones at the end and
        // blending is switched off again, so later draws are not faded.
        g.method_51422(1.0f, 1.0f, 1.0f, Math.min(1.0f, alpha));
        int iw = w - 2 * b, ih = h - 2 * b;
        g.method_25293(tex, x, y, b, b, 0, 0, border, border, texSize, texSize);
        g.method_25293(tex, x + w - b, y, b, b, texSize - border, 0, border, border, texSize, texSize);
        g.method_25293(tex, x, y + h - b, b, b, 0, texSize - border, border, border, texSize, texSize);
        g.method_25293(tex, x + w - b, y + h - b, b, b, texSize - border, texSize - border, border, border, texSize, texSize);
        // Edges and interior are skipped when the panel is no wider or taller than two corners.
        if (iw > 0) {
            g.method_25293(tex, x + b, y, iw, b, border, 0, mid, border, texSize, texSize);
            g.method_25293(tex, x + b, y + h - b, iw, b, border, texSize - border, mid, border, texSize, texSize);
        }
        if (ih > 0) {
            g.method_25293(tex, x, y + b, b, ih, 0, border, border, mid, texSize, texSize);
            g.method_25293(tex, x + w - b, y + b, b, ih, texSize - border, border, border, mid, texSize, texSize);
        }
        if (iw > 0 && ih > 0) {
            g.method_25293(tex, x + b, y + b, iw, ih, border, border, mid, mid, texSize, texSize);
        }
        g.method_51422(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * Single-pass text with optional scale, optional bolding and optional drop
     * shadow, all through the native text renderer.
     */
    static void text(class_332 g, class_327 font, String s, float x, float y, float scale,
                     int color, boolean shadow, boolean bold) {
        // The high byte is the alpha; below 5 nothing is drawn, which includes a plain 0xRRGGBB
        // value with no alpha set.
        if (s == null || s.isEmpty() || (color >>> 24) < 5) return;

        class_4587 pose = g.method_51448();
        // The pose is translated and then scaled before drawing at the origin, so scaling happens
        // about (x, y). The entry added here is removed afterwards so the change does not leak
        // into later draws.
        pose.method_22903();
        pose.method_46416(x, y, 0);
        pose.method_22905(scale, scale, 1f);
        class_2561 msg = bold
                ? class_2561.method_43470(s).method_27692(class_124.field_1067)
                : class_2561.method_43470(s);
        g.method_51439(font, msg, 0, 0, color, shadow);
        pose.method_22909();
    }

    /** Outline halo + a centered, scaled line. */
    static void outlined(class_332 g, class_327 font, String s, float cx, float y,
                         float scale, int color, int outline) {
        if (s == null || s.isEmpty() || (color >>> 24) < 5) return;
        // Width is measured on the plain, unscaled string; the -w/2 offset is applied inside the
        // scaled pose, so the line stays centred on cx at any scale.
        int w = font.method_1727(s);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(cx, y, 0);
        pose.method_22905(scale, scale, 1f);
        // Eight copies offset by one unit in every direction form the halo; they are drawn first
        // so the main line sits on top.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) g.method_51433(font, s, -w / 2 + dx, dy, outline, false);
        g.method_51433(font, s, -w / 2, 0, color, false);
        pose.method_22909();
    }

    static int boldWidth(class_327 font, String s) {
        return font.method_27525(class_2561.method_43470(s).method_27692(class_124.field_1067));
    }

    static int alpha(int argb, float a) {
        // Scales the existing alpha byte rather than replacing it: 0xFF with a = 0.5 gives
        // round(127.5) = 128. An a outside 0..1 is clamped.
        int al = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, a)));
        return (al << 24) | (argb & 0x00FFFFFF);
    }

    /** Filled disc, drawn one row at a time. */
    static void disc(class_332 g, int x, int y, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The half-width per row is floor(sqrt(r² − dy²)): r = 2 gives rows of 1, 3, 5, 3 and
            // 1 pixels, r = 0 gives one pixel, and a negative r draws nothing.
            int dx = (int) Math.sqrt(r * r - dy * dy);
            g.method_25294(x - dx, y + dy, x + dx + 1, y + dy + 1, color);
        }
    }

    // ================================ Typewriter + ease ===============

    /**
     * Reveals the first {@code n} VISIBLE characters of a colored string, passing
     * § formatting codes through free — so the written colors never tear mid-code.
     */
    static String typewriter(String s, int n) {
        StringBuilder out = new StringBuilder();
        int visible = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A § followed by another character is copied as a pair without being counted, while a
            // lone trailing § counts as visible, as in visibleLength. Codes that come before the
            // next visible character are still copied after the limit is reached, so n = 0 on
            // "§aHi" returns "§a" and n = 1 returns "§aH".
            if (ch == '\u00A7' && i + 1 < s.length()) {
                out.append(ch).append(s.charAt(i + 1));
                i++;
                continue;
            }
            if (visible >= n) break;
            out.append(ch);
            visible++;
        }
        return out.toString();
    }

    /** Visible length of a colored string (formatting codes excluded). */
    static int visibleLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00A7' && i + 1 < s.length()) { i++; continue; }
            n++;
        }
        return n;
    }

    /** Smoothstep ease, with the input clamped to 0..1. */
    static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // For example, 0.25 maps to 0.15625 and 0.5 stays 0.5.
        return t * t * (3f - 2f * t);
    }

    /**
     * Contact shadow: a flat quad with the vanilla shadow texture just above
     * the given position.
     */
    static void contactShadow(class_4587 ps, class_4597 buffers, double x, double y, double z, float radius) {
        class_4588 v;
        try {
            // If the buffer cannot be obtained, the shadow is skipped before the pose is touched.
            v = buffers.getBuffer(class_1921.method_24469(SHADOW));
        } catch (Throwable ignored) {
            return;
        }
        // The entry added here is removed in finally, so an exception while writing vertices still
        // leaves the pose stack balanced.
        ps.method_22903();
        try {
            ps.method_22904(x, y, z);
            Matrix4f m = ps.method_23760().method_23761();
            // The square is 2 × radius on a side, centred on the given position and lifted 0.015
            // above it. Each corner has alpha 110 of 255 and texture coordinates from 0 to 1
            // matching its corner.
            v.method_22918(m, -radius, 0.015f, -radius).method_1336(255, 255, 255, 110).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(0xF000F0).method_22914(0, 1, 0);
            v.method_22918(m, -radius, 0.015f, radius).method_1336(255, 255, 255, 110).method_22913(0, 1).method_22922(class_4608.field_21444).method_60803(0xF000F0).method_22914(0, 1, 0);
            v.method_22918(m, radius, 0.015f, radius).method_1336(255, 255, 255, 110).method_22913(1, 1).method_22922(class_4608.field_21444).method_60803(0xF000F0).method_22914(0, 1, 0);
            v.method_22918(m, radius, 0.015f, -radius).method_1336(255, 255, 255, 110).method_22913(1, 0).method_22922(class_4608.field_21444).method_60803(0xF000F0).method_22914(0, 1, 0);
        } catch (Throwable ignored) {
        } finally {
            ps.method_22909();
        }
    }

    static class_327 font() {
        return class_310.method_1551().field_1772;
    }
}

package com.ralverix.townextend.client.xmasbattle.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ralverix.townextend.client.xmasbattle.battle.Types;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The battle UI kit: a quad batcher, the pill/panel primitives, a glyph-atlas text
 * renderer and shared color helpers. Every batched call takes a vertical gradient
 * (top color at the quad's top edge, bottom at its bottom).
 */
@Environment(EnvType.CLIENT)
public final class Ui {
	public static final String MOD = "xmasbattle";

	private Ui() {}

	// ---- texture registry ----

	private static final Map<String, class_2960> TEX = new HashMap<>();

	static class_2960 tex(String name) {
		// Identifiers are cached per name, so each texture's identifier is built once.
		return TEX.computeIfAbsent(name, n -> class_2960.method_60655(MOD, "textures/hud/" + n + ".png"));
	}

	private static float capU(String pill) {
		// The caps of pill_glow span a quarter of its width; every other pill's caps span a sixth.
		return pill.equals("pill_glow") ? 0.25f : 1f / 6f;
	}

	// ---- frame lifecycle ----

	private static class_332 graphics;

	/** Starts the battle HUD's GUI batch. */
	public static void begin(class_332 context) {
		graphics = context;
		context.method_51452();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// With depth testing off, overlapping quads stack purely in call order.
		RenderSystem.disableDepthTest();
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
	}

	/** Flushes the last batch and restores global render state. */
	public static void end() {
		// Alpha is reset so the next frame does not inherit a fade. Quads already queued keep
		// their faded colors.
		alpha = 1f;
		// The last batch is drawn while blending is still on and depth testing still off.
		flush();
		RenderSystem.enableDepthTest();
		RenderSystem.disableBlend();
		graphics = null;
	}

	/** The active graphics context (null outside begin/end). */
	public static class_332 g() {
		return graphics;
	}

	// ---- quad batcher ----
	// Quads accumulate into one buffer in position/texture/color format, flushed whenever
	// the texture changes or the frame ends.

	private static class_2960 curTexture;
	private static class_287 buffer;

	public static void flush() {
		if (buffer == null) return;
		class_287 b = buffer;
		buffer = null;
		// an empty buffer yields no mesh
		class_9801 mesh = b.method_60794();
		if (mesh == null) return;
		RenderSystem.setShader(class_757::method_34543);
		RenderSystem.setShaderTexture(0, curTexture);
		class_286.method_43433(mesh);
	}

	/** Global alpha for overlay fades: every batched quad's color is scaled by it. */
	public static float alpha = 1f;

	static void quad(class_2960 t, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int c0, int c1) {
		quad4(t, x0, y0, x0, y1, x1, y1, x1, y0, u0, v0, u1, v1, c0, c1);
	}

	/**
	 * Quad with explicit corners in a,b,c,d order, for slanted (skewed) bars; colors apply
	 * as top/bottom across the quad. Fully transparent quads, and any drawn outside
	 * begin/end, are dropped.
	 */
	static void quad4(class_2960 t, float xa, float ya, float xb, float yb, float xc, float yc,
					  float xd, float yd, float u0, float v0, float u1, float v1, int c0, int c1) {
		// The global fade is applied before the transparency check, so a quad faded to zero alpha
		// is dropped rather than queued. Anything below 0.999 counts as a fade.
		if (alpha < 0.999f) { c0 = fade(c0, alpha); c1 = fade(c1, alpha); }
		if (graphics == null || ((c0 >>> 24) == 0 && (c1 >>> 24) == 0)) return;
		// A texture switch flushes the pending batch first, so draws stay in call order.
		// Alternating textures costs one draw call per switch.
		if (buffer == null || !t.equals(curTexture)) {
			// Flush must run before curTexture changes, because it binds curTexture for the quads
			// already pending.
			flush();
			curTexture = t;
			buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
		}
		// The pose matrix is read for each quad and applied when the quad is added. Transforms
		// pushed around a quad, as in spriteRot, are therefore baked into its vertices and survive
		// the later pop.
		Matrix4f m = graphics.method_51448().method_23760().method_23761();
		// In quad(), corners a, b, c, d are top-left, bottom-left, bottom-right and top-right. a
		// and d take the top color, b and c the bottom color.
		buffer.method_22918(m, xa, ya, 0).method_22913(u0, v0).method_39415(c0);
		buffer.method_22918(m, xb, yb, 0).method_22913(u0, v1).method_39415(c1);
		buffer.method_22918(m, xc, yc, 0).method_22913(u1, v1).method_39415(c1);
		buffer.method_22918(m, xd, yd, 0).method_22913(u1, v0).method_39415(c0);
	}

	/** Skewed panel: top edge shifted right by skew, bottom at left, using the whole named texture. */
	public static void skew(String name, float x, float y, float w, float h, float skew, int top, int bottom) {
		quad4(tex(name), x + skew, y, x, y + h, x + w, y + h, x + w + skew, y, 0, 0, 1, 1, top, bottom);
	}

	/** A flat solid panel with the same slant, from the plain sprite. */
	public static void skewRect(float x, float y, float w, float h, float skew, int top, int bottom) {
		// UVs 0.48–0.52 by 0.4–0.6 sample the center of pill_flat, away from its rounded caps,
		// giving a solid fill.
		quad4(tex("pill_flat"), x + skew, y, x, y + h, x + w, y + h, x + w + skew, y, 0.48f, 0.4f, 0.52f, 0.6f, top, bottom);
	}

	/**
	 * A pill bar with the rows above {@code fromY} cut away; the gradient and V coordinates
	 * keep mapping to the full bar. fromY &lt;= y draws the full bar; fromY &gt;= y+h draws nothing.
	 */
	public static void pillFrom(String name, float x, float y, float w, float h, float fromY, int top, int bottom) {
		if (fromY >= y + h) return;
		float y0 = Math.max(y, fromY);
		// The cut row's V and color are its fraction down the bar. With y=10, h=20 and fromY=15,
		// v0 is 0.25 and the top color lies a quarter of the way to bottom.
		float v0 = (y0 - y) / h;
		int c0 = lerp(top, bottom, v0);
		// the cap's U width scales with the clamped cap size
		float cap = Math.min(h / 2f, w / 2f);
		// Narrow pills shrink the sampled cap in proportion. With h=10 and w=6, cap is 3 of a
		// possible 5, so cu = 1/6 * 0.6 = 0.1.
		float cu = capU(name) * (cap / (h / 2f));
		class_2960 t = tex(name);
		quad(t, x, y0, x + cap, y + h, 0, v0, cu, 1, c0, bottom);
		if (w - 2 * cap > 0.01f) quad(t, x + cap, y0, x + w - cap, y + h, cu, v0, 1 - cu, 1, c0, bottom);
		quad(t, x + w - cap, y0, x + w, y + h, 1 - cu, v0, 1, 1, c0, bottom);
	}

	// ---- art primitives ----

	/** A full-texture sprite in one flat color. */
	public static void sprite(String name, float x, float y, float w, float h, int argb) {
		quad(tex(name), x, y, x + w, y + h, 0, 0, 1, 1, argb, argb);
	}

	/** A full-texture sprite with a vertical gradient: top color at the quad's top edge, bottom at its bottom. */
	public static void sprite(String name, float x, float y, float w, float h, int top, int bottom) {
		quad(tex(name), x, y, x + w, y + h, 0, 0, 1, 1, top, bottom);
	}

	/** Solid rect from the plain sprite. */
	public static void rect(float x, float y, float w, float h, int top, int bottom) {
		quad(tex("pill_flat"), x, y, x + w, y + h, 0.48f, 0.4f, 0.52f, 0.6f, top, bottom);
	}

	public static void rect(float x, float y, float w, float h, int argb) {
		rect(x, y, w, h, argb, argb);
	}

	/** Sprite centered on (cx, cy), rotated by deg degrees. */
	public static void spriteRot(String name, float cx, float cy, float w, float h, float deg, int argb) {
		if (graphics == null) return;
		graphics.method_51448().method_22903();
		graphics.method_51448().method_46416(cx, cy, 0);
		graphics.method_51448().method_22907(new Quaternionf().rotateZ((float) Math.toRadians(deg)));
		quad(tex(name), -w / 2, -h / 2, w / 2, h / 2, 0, 0, 1, 1, argb, argb);
		// Popping restores the pose for later quads; this quad's vertices are already transformed.
		graphics.method_51448().method_22909();
	}

	/**
	 * A pill bar: the named texture sliced into left cap / stretchable middle / right cap.
	 * Caps are half the bar height wide (at most half its width), so the rounded ends keep
	 * their shape on any pill width.
	 */
	public static void pill(String name, float x, float y, float w, float h, int top, int bottom) {
		float cap = Math.min(h / 2f, w / 2f);
		float cu = capU(name) * (cap / (h / 2f));
		class_2960 t = tex(name);
		quad(t, x, y, x + cap, y + h, 0, 0, cu, 1, top, bottom);
		if (w - 2 * cap > 0.01f) quad(t, x + cap, y, x + w - cap, y + h, cu, 0, 1 - cu, 1, top, bottom);
		quad(t, x + w - cap, y, x + w, y + h, 1 - cu, 0, 1, 1, top, bottom);
	}

	public static void pill(String name, float x, float y, float w, float h, int argb) {
		pill(name, x, y, w, h, argb, argb);
	}

	/**
	 * A 9-slice panel: each third of the source maps to one band, with fixed corners and
	 * edges of width border (clamped to half the smaller side) around a stretched center.
	 */
	public static void panel(String name, float x, float y, float w, float h, float border, int top, int bottom) {
		// Border is clamped so opposite corners never overlap. With w=10, h=6 and border 5, border
		// becomes 3, and the zero-height middle row is then skipped.
		border = Math.min(border, Math.min(w, h) / 2f);
		class_2960 t = tex(name);
		float[] xs = {x, x + border, x + w - border, x + w};
		float[] ys = {y, y + border, y + h - border, y + h};
		float[] us = {0, 1 / 3f, 2 / 3f, 1};
		for (int j = 0; j < 3; j++) {
			if (ys[j + 1] - ys[j] <= 0.01f) continue;
			// Each row gets its own slice of the gradient, so the bands join without steps.
			int c0 = lerp(top, bottom, (ys[j] - y) / h);
			int c1 = lerp(top, bottom, (ys[j + 1] - y) / h);
			for (int i = 0; i < 3; i++) {
				if (xs[i + 1] - xs[i] <= 0.01f) continue;
				// The same thirds serve as both U and V, so the source is treated as a 3x3 grid on
				// both axes.
				quad(t, xs[i], ys[j], xs[i + 1], ys[j + 1], us[i], us[j], us[i + 1], us[j + 1], c0, c1);
			}
		}
	}

	public static void panel(String name, float x, float y, float w, float h, float border, int argb) {
		panel(name, x, y, w, h, border, argb, argb);
	}

	/** The type's icon from types.png's 6x3 grid (its texture index, see Types). */
	public static void icon(String type, float x, float y, float s, int argb) {
		int i = Math.max(0, Types.index(type));
		// The grid is row-major, 6 columns by 3 rows, so index 7 is u 1/6, v 1/3. A negative
		// (unknown) index has already been clamped to the first icon.
		float u = (i % 6) / 6f, v = (i / 6) / 3f;
		quad(tex("types"), x, y, x + s, y + s, u, v, u + 1f / 6f, v + 1f / 3f, argb, argb);
	}

	/** The cooldown ring for a remaining fraction, one of 32 frames in cooldown.png's 8x4 grid. */
	public static void ring(float frac, float x, float y, float s, int argb) {
		if (frac <= 0.001f) return;
		// The frame index rises with the remaining fraction: frac 1 gives 31, 0.5 gives 15 and
		// 0.01 gives 0. Fractions above 1 stay at 31.
		int f = Math.min(31, Math.max(0, (int) Math.ceil(frac * 32) - 1));
		float u = (f % 8) / 8f, v = (f / 8) / 4f;
		quad(tex("cooldown"), x, y, x + s, y + s, u, v, u + 1f / 8f, v + 1f / 4f, argb, argb);
	}

	// ---- text: glyph quads sampled from the font atlases ----
	// Glyph records are packed 8 ints each: codepoint, atlas x, y, w, h, x offset,
	// y offset, advance (x8).

	@Environment(EnvType.CLIENT)
	private static final class Face {
		final int[] data;       // packed records, 8 ints each (see Glyphs)
		final class_2960 tex;
		final float texW, texH;
		final int[] low = new int[256];
		final Map<Integer, Integer> high = new HashMap<>();
		final int fallback;    // record index of '?', rendered for codepoints outside the atlas

		Face(int[] data, String texName, int w, int h) {
			this.data = data;
			this.tex = Ui.tex(texName);
			this.texW = w; this.texH = h;
			Arrays.fill(low, -1);
			for (int i = 0; i < data.length; i += 8) {
				int c = data[i];
				// A repeated codepoint keeps its last record.
				if (c < 256) low[c] = i; else high.put(c, i);
			}
			// If the atlas has no '?', fallback is -1, and text() skips glyphs that resolve to it.
			fallback = low['?'];
		}

		/** Record index for a codepoint, falling back to '?'. */
		int find(int c) {
			int i = c < 256 ? low[c] : high.getOrDefault(c, -1);
			return i < 0 ? fallback : i;
		}
	}

	private static Face bold, medium;

	private static Face face(boolean bold) {
		// Both faces are built together on first use, so checking bold alone also covers medium.
		if (Ui.bold == null) {
			Ui.bold = new Face(Glyphs.BOLD, "font_bold", 512, 256);
			Ui.medium = new Face(Glyphs.MEDIUM, "font_medium", 512, 256);
		}
		return bold ? Ui.bold : Ui.medium;
	}

	/** Width in gui px at the given font size. */
	public static float width(String s, float size, boolean bold) {
		if (s == null || s.isEmpty()) return 0;
		Face f = face(bold);
		float adv = 0;
		for (int k = 0; k < s.length(); ) {
			int c = s.codePointAt(k);
			k += Character.charCount(c);
			// Skipping one extra char drops the formatting code. A trailing section sign simply
			// ends the loop.
			if (c == 0xa7) { k++; continue; } // section sign: skip it and its formatting code
			// Advances are stored in eighths of a pixel at size 20. An advance of 80 is 10 px at
			// size 20 and 5 px at size 10.
			adv += f.data[f.find(c) + 7] / 8f;
		}
		return adv * size / 20f;
	}

	/** Draws text with its left edge at x and returns its advance; section-sign codes are skipped. */
	public static float text(String s, float x, float y, float size, int argb, boolean bold) {
		if (s == null || s.isEmpty()) return 0;
		Face f = face(bold);
		float k = size / 20f;
		float pen = x;
		for (int i = 0; i < s.length(); ) {
			int c = s.codePointAt(i);
			i += Character.charCount(c);
			if (c == 0xa7) { i++; continue; }
			int j = f.find(c);
			if (j < 0) continue;
			int gx = f.data[j + 1], gy = f.data[j + 2], gw = f.data[j + 3], gh = f.data[j + 4];
			// Zero-width glyphs such as spaces draw nothing but still advance the pen.
			if (gw > 0) {
				float x0 = pen + f.data[j + 5] * k, y0 = y + f.data[j + 6] * k;
				quad(f.tex, x0, y0, x0 + gw * k, y0 + gh * k,
						gx / f.texW, gy / f.texH, (gx + gw) / f.texW, (gy + gh) / f.texH, argb, argb);
			}
			pen += f.data[j + 7] / 8f * k;
		}
		return pen - x;
	}

	/** Draws text with a drop shadow offset in proportion to the font size. */
	public static float text(String s, float x, float y, float size, int argb, boolean bold, int shadow) {
		if ((shadow >>> 24) != 0) {
			// The offset grows with size but never falls below 0.35 px. Size 10 gives 0.9 across
			// and 1.08 down.
			float o = Math.max(0.35f, size * 0.09f);
			// the shadow inherits the text's alpha
			int sa = (int) ((shadow >>> 24 & 0xff) * ((argb >>> 24 & 0xff) / 255f));
			// The shadow is queued first so the text draws over it.
			text(s, x + o, y + o * 1.2f, size, sa << 24 | (shadow & 0xffffff), bold);
		}
		return text(s, x, y, size, argb, bold);
	}

	public static float textRight(String s, float right, float y, float size, int argb, boolean bold) {
		return text(s, right - width(s, size, bold), y, size, argb, bold);
	}

	public static float textCenter(String s, float cx, float y, float size, int argb, boolean bold, int shadow) {
		return text(s, cx - width(s, size, bold) / 2, y, size, argb, bold, shadow);
	}

	/** Truncates with an ellipsis so the string fits maxW at the given size. */
	public static String fit(String s, float size, boolean bold, float maxW) {
		if (width(s, size, bold) <= maxW) return s;
		String e = "\u2026";
		int n = s.length();
		while (n > 1 && width(s.substring(0, n) + e, size, bold) > maxW) n--;
		// Trailing whitespace is stripped so the ellipsis does not follow a gap.
		return s.substring(0, n).stripTrailing() + e;
	}

	// ---- shared palette ----

	private static final int[] TYPE_UI = {
			0x9FA19F, 0xE62829, 0x2980EF, 0xFAC000, 0x3FA129,
			0x3DCEF3, 0xFF8000, 0x9141CB, 0x915121, 0x81B9EF,
			0xEF4179, 0x91A119, 0xAFA981, 0x704170, 0x5060E1,
			0x624D4E, 0x60A1B8, 0xEF70EF,
	};

	/** UI color for a type id; unknown types get the first color. */
	public static int typeColor(String t) {
		int i = Types.index(t);
		return i < 0 ? TYPE_UI[0] : TYPE_UI[i];
	}

	/** Multiply an RGB color to darken, or toward white (k above 1) to brighten. */
	public static int shade(int c, float k) {
		float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
		if (k >= 1) {
			float t = k - 1;
			r += (255 - r) * t; g += (255 - g) * t; b += (255 - b) * t;
		} else {
			r *= k; g *= k; b *= k;
		}
		// The alpha byte is dropped, so combine the result with a() for an ARGB color. 0x804020 at
		// k 0.5 gives 0x402010, and k 1.5 moves each channel halfway to white.
		return (int) r << 16 | (int) g << 8 | (int) b;
	}

	/** Applies an alpha to an opaque RGB color. */
	public static int a(int rgb, float alpha) {
		// Alpha is clamped to 0..255; 0.5 gives 127.
		int a = Math.max(0, Math.min(255, (int) (alpha * 255)));
		return a << 24 | (rgb & 0xffffff);
	}

	/** The color with its own alpha multiplied down: fades an overlay without losing its tint. */
	public static int fade(int argb, float k) {
		int a = (int) ((argb >>> 24 & 0xff) * Math.max(0, Math.min(1, k)));
		return a << 24 | (argb & 0xffffff);
	}

	/** Per-channel lerp between two ARGB colors (t in 0..1). */
	public static int lerp(int a, int b, float t) {
		t = Math.max(0, Math.min(1, t));
		int out = 0;
		for (int sh = 0; sh <= 24; sh += 8) {
			int ca = a >>> sh & 0xff, cb = b >>> sh & 0xff;
			// Alpha is lerped like the color channels. 0xff000000 to 0x00ffffff at 0.5 gives
			// 0x7f7f7f7f.
			out |= ((int) (ca + (cb - ca) * t) & 0xff) << sh;
		}
		return out;
	}

	/** Out-cubic rise from 0 to 1: fast start, soft landing. */
	public static float ease(float t) {
		t = Math.max(0, Math.min(1, t));
		// ease(0.5) is 0.875.
		return 1 - (1 - t) * (1 - t) * (1 - t);
	}

	/** HP bar gradient colors (top/bottom ARGB) by health fraction. */
	public static int hpColorTop(float f) {
		// Above half health is green, above a fifth is yellow, otherwise red. Exactly 0.5 is
		// yellow.
		return f > 0.5f ? 0xff7cf29a : f > 0.2f ? 0xffffe066 : 0xffff7a6b;
	}

	public static int hpColorBottom(float f) {
		return f > 0.5f ? 0xff27b957 : f > 0.2f ? 0xffe7a400 : 0xffd8262b;
	}
}

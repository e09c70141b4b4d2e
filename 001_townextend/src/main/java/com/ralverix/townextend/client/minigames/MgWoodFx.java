package com.ralverix.townextend.client.minigames;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Pixel-art effects for the wooden menu scene, built as plain data: the
 * hanging sign's swing, its chains, the flag garland, the torch flame with
 * embers and floating dust. Each builder returns a list of {@link Prim}s
 * snapped to a pixel grid; drawing them is the caller's job.
 */
@Environment(EnvType.CLIENT)
public final class MgWoodFx {

  /** everything is snapped to this: it's how you get blocks. */
  static final float PX = 2f;

  /** size of one torch texel in GUI pixels. */
  static final float TORCH_PX = 3f;

  static final int CHAIN = 0xFF2A2A2E;
  static final int CHAIN_HI = 0xFF77757D;
  static final int ROPE = 0xFFB8925A;
  static final int ROPE_HI = 0xFFD9B57A;

  /**
   * One drawing primitive: a coloured rect, or the named texture when
   * {@code tex} is set, optionally rotated by {@code deg} around
   * ({@code px}, {@code py}).
   */
  @Environment(EnvType.CLIENT)
  public record Prim(
      boolean tex, String name, float x, float y, float w, float h, int argb, float alpha,
      float px, float py, float deg) {
    static Prim rect(float x, float y, float w, float h, int argb) {
      return new Prim(false, "", x, y, w, h, argb, 1f, 0f, 0f, 0f);
    }

    static Prim rect(float x, float y, float w, float h, int argb, float px, float py, float deg) {
      return new Prim(false, "", x, y, w, h, argb, 1f, px, py, deg);
    }

    static Prim tex(String name, float x, float y, float w, float h, float alpha) {
      // argb is always opaque white; alpha alone fades the texture.
      return new Prim(true, name, x, y, w, h, 0xFFFFFFFF, alpha, 0f, 0f, 0f);
    }
  }

  // ── the sign: swing and shove ─────────────────────────────────────────────────────

  /**
   * The sign's swing angle: one slow main swing plus a small faster mode.
   * 0 = hanging still. World seconds.
   */
  public static float signAngle(double t) {
    // Periods are 3.8s and 1.9s. The second is exactly half the first, so the swing repeats every
    // 3.8s and never exceeds ±1.95.
    return (float) (1.6 * Math.sin(2 * Math.PI * t / 3.8) + 0.35 * Math.sin(2 * Math.PI * t / 1.9 + 0.7));
  }

  /**
   * The sign's horizontal shove, snapped to the block grid: one pixel step
   * to either side while the swing is past ±0.8, otherwise none.
   */
  public static float signShift(double t) {
    float a = signAngle(t);
    // Only three results are possible: -PX, 0 or +PX. The 0.8 dead band keeps the sign centred
    // through the gentle part of each swing.
    return a > 0.8f ? PX : a < -0.8f ? -PX : 0f;
  }

  // ── chains hanging from the rail ──────────────────────────────────────────────────

  /** Two chains dropping from {@code yTop} to {@code yBottom}, hanging straight. */
  public static List<Prim> chains(float x1, float x2, float yTop, float yBottom) {
    return chains(x1, x2, yTop, yBottom, 0f);
  }

  /**
   * The same chains dropping to a sign that swings: links in the lower half
   * ride the sign's horizontal {@code shift}, snapped to the grid.
   */
  public static List<Prim> chains(float x1, float x2, float yTop, float yBottom, float shift) {
    List<Prim> out = new ArrayList<>();
    float mid = (yTop + yBottom) / 2f;
    for (float cx0 : new float[] {x1, x2}) {
      // The hook is snapped first, so every link below it stays on the same 2px grid.
      float hook = snap(cx0);
      // hook: a short bar passing through the rail slot
      out.add(Prim.rect(hook - 4, yTop - 2, 8, 4, CHAIN));
      out.add(Prim.rect(hook - 4, yTop - 2, 8, 2, CHAIN_HI));
      // links: a regular 4px rhythm, alternating wide/narrow
      boolean wide = true;
      // Links start at the bottom of the 4px hook bar. The last link is cut short by h, so nothing
      // crosses yBottom. If yBottom is within 2px of yTop, no links are drawn.
      for (float y = yTop + 2f; y < yBottom; y += 4f) {
        // Only links at or below mid move, so the chain kinks halfway instead of tilting as a
        // whole.
        float cx = y >= mid ? hook + snap(shift) : hook;
        float h = Math.min(4f, yBottom - y);
        if (wide) {
          out.add(Prim.rect(cx - 2, y, 4, h, CHAIN));
          // The highlight is clipped too, for a last link shorter than 2px.
          out.add(Prim.rect(cx - 2, y, 2, Math.min(2f, h), CHAIN_HI));
        } else {
          out.add(Prim.rect(cx - 1, y, 2, h, CHAIN));
        }
        wide = !wide;
      }
    }
    return out;
  }

  // ── the flag garland: rope with parabolic sag and waving pennants ─────────────────

  /** the sag depth at the garland's midpoint, in px: 0 = straight string. */
  static float sag(double t) {
    // Ranges from 7.8 to 10.2 px, with a period of 4.3s.
    return (float) (9.0 + 1.2 * Math.sin(2 * Math.PI * t / 4.3));
  }

  /** the rope's y at any x: a parabola through both anchors, sagging down to
   * {@code sag} px at the middle. */
  static float ropeY(float x, float xa, float xb, float y, double t) {
    // The floor of 1 avoids dividing by zero when xb <= xa.
    float span = Math.max(1f, xb - xa);
    // k is 0 at both anchors and 1/4 at the midpoint, so 4 * sag * k drops exactly sag there.
    // Example: xa=0, xb=200, x=100 gives k = 100*100/40000 = 0.25.
    float k = (x - xa) * (xb - x) / (span * span);
    return y + 4f * sag(t) * k;
  }

  /**
   * A rope between {@code xa} and {@code xb} with pennants hung every 28px:
   * pixel-row cloth, lit on one side and edged dark. Each flag's wave has
   * its own phase offset, so the motion travels along the garland.
   */
  public static List<Prim> garland(float xa, float xb, float y, double t) {
    List<Prim> out = new ArrayList<>();
    if (xb - xa < 100f) return out; // too narrow for a garland to read

    // ── the rope: one rect per run of equal snapped y along the curve,
    //    lit/shadow alternating from run to run.
    float runX = snap(xa);
    float runY = snap(ropeY(runX, xa, xb, y, t));
    int run = 0;
    // Walks the curve in PX steps and emits a rect only when the snapped y changes, so a flat
    // stretch becomes one rect as wide as the run.
    for (float x = runX + PX; ; x += PX) {
      // Past xb, ry is NaN. NaN never equals runY, so the final run is always flushed before the
      // break.
      float ry = x < xb ? snap(ropeY(x, xa, xb, y, t)) : Float.NaN;
      if (ry == runY) continue;
      out.add(Prim.rect(runX, runY, x - runX, PX, run++ % 2 == 0 ? ROPE : ROPE_HI));
      if (x >= xb) break;
      runX = x;
      runY = ry;
    }
    // iron anchors on the posts
    out.add(Prim.rect(snap(xa) - 2, snap(y) - 2, 4, 4, CHAIN));
    out.add(Prim.rect(snap(xb) - 2, snap(y) - 2, 4, 4, CHAIN));

    // ── flags: 12px wide on a 28px lattice, centred between the anchors
    int n = (int) ((xb - xa - 28f) / 28f) + 1;
    float first = xa + (xb - xa - (n - 1) * 28f) / 2f;
    for (int k = 0; k < n; k++) {
      float cx = snap(first + k * 28f);
      // The rope row is PX tall, so +PX puts the tie on the first row under it.
      float top = snap(ropeY(cx, xa, xb, y, t)) + PX; // just under the rope
      // Each flag lags the previous one by 0.8 rad of a 2.6s wave.
      float wave = (float) Math.sin(2 * Math.PI * t / 2.6 + k * 0.8);
      // Colours cycle through the four CLOTH entries.
      pennant(out, cx, top, 12f, 14f, CLOTH[k % CLOTH.length], wave);
    }
    return out;
  }

  static final int[] CLOTH = {0xFFA8322A, 0xFFD9A13B, 0xFF3F6B2A, 0xFF2F4E7A};

  /**
   * One flag: a 2px fold at the tie, then pixel rows tapering to a point.
   * Each row's x is snapped to the grid separately, so the same code draws a
   * still flag and a waving one.
   */
  static void pennant(List<Prim> out, float cx, float top, float w, float h, int color, float wave) {
    int dark = shade(color, 0.6f);
    int light = shade(color, 1.3f);
    // dark strip at the tie
    out.add(Prim.rect(cx - w / 2 - 2, top - 2, w + 4, 2, dark));
    for (float j = 0; j < h; j += PX) {
      // Width shrinks linearly with depth. With w=12 and h=14, rows run from 12 at the tie down to
      // snap(12*2/14) = 2 at j=12. The width is never below PX.
      float rw = snap(w * (1f - j / h));
      if (rw < PX) rw = PX;
      // drift grows with distance from the tie
      float shift = snap(wave * 4f * (j / h));
      float x0 = snap(cx - rw / 2) + shift;
      // The edge is one PX wider than the cloth on each side; the cloth then covers its middle.
      out.add(Prim.rect(x0 - PX, top + j, rw + PX * 2, PX, dark)); // 2px edge
      // A row only PX wide stays all edge colour, so the point reads dark.
      if (rw > PX) out.add(Prim.rect(x0, top + j, rw, PX, color));
      // Applies from the second row down to half height, on rows wider than 2*PX.
      if (j >= PX && j < h / 2 && rw > PX * 2) out.add(Prim.rect(x0, top + j, PX, PX, light)); // lit corner
    }
  }

  // ── the torch: flicker, flame and embers ──────────────────────────────────────────

  /** Flicker factor around a 0.85 baseline: three sines at different rates. */
  public static float flicker(double t, int seed) {
    // Ranges from 0.69 to 1.01. seed shifts the phases, so torches with different seeds don't
    // flicker in step.
    return (float) (0.85 + 0.08 * Math.sin(t * 11.3 + seed) + 0.05 * Math.sin(t * 23.1 + 2 * seed)
        + 0.03 * Math.sin(t * 37.7 + 3 * seed));
  }

  /** the flame's half-width at height fraction p, narrowing towards the tip. */
  static float flameHalf(float p, float width) {
    // Also keeps sqrt(1 - p) away from negative input.
    if (p >= 1f) return 0f;
    // At the base the half-width is 0.64 * width/2. It widens to full by p≈0.27, then closes by
    // sqrt. Example: width=4 and p=0 give 1.28, which rounds to 3 cells.
    return (float) (width / 2f * Math.sqrt(1f - p) * (0.55f + 0.45f * Math.min(1f, p * 3f + 0.2f)));
  }

  /**
   * A torch at ({@code x}, {@code y}): the flickering glow texture, the torch
   * texture, a flame of three stacked voxel layers (outer, middle, hot core)
   * and embers rising from the flame and cooling on the way.
   */
  public static List<Prim> torch(float x, float y, double t, int seed) {
    List<Prim> out = new ArrayList<>();
    float q = TORCH_PX;
    float f = flicker(t, seed);
    // the flame's base sits on the torch head
    float baseY = y + 4 * q;

    // halo: the glow texture, sized and faded with the flicker
    float gs = 126f * f;
    // The glow is centred 3 texels above the flame base. gs spans about 87 to 127 px over the
    // flicker range.
    out.add(Prim.tex("card_glow", x - gs / 2, baseY - 3 * q - gs / 2, gs, gs, 0.8f * f));
    // the torch itself: 6x24 texels
    out.add(Prim.tex("torch", x - 3 * q, y, 6 * q, 24 * q, 1f));

    // Over the flicker range this gives 4 to 6 rows, and never fewer than 3.
    int rows = Math.max(3, Math.round(6 * f)); // how tall the flame stands
    float sway = (float) Math.sin(t * 6.7 + seed);

    // three voxel layers: each narrower and shorter than the one below
    float width = 4 * (float) (0.9 + 0.1 * Math.sin(t * 9.1 + seed));
    // Layers draw outer first, so the narrower ones paint over it.
    for (int layer = 0; layer < 3; layer++) {
      float wl = width * (layer == 0 ? 1f : layer == 1 ? 0.6f : 0.3f);
      float reach = layer == 2 ? 0.5f : layer == 1 ? 0.8f : 1f;
      int color = layer == 0 ? FLAME_OUT : layer == 1 ? FLAME_MID : FLAME_CORE;
      for (int i = 0; i < rows; i++) {
        float p = (float) i / rows;
        // p / reach rescales each layer, so it tapers to a point at its own top instead of being
        // cut off.
        if (p > reach) break;
        int cells = Math.round(flameHalf(p / reach, wl) * 2);
        if (cells <= 0) continue;
        // the flame's lean, in whole voxels; grows with height
        float off = Math.round(sway * p * 1.2f);
        float x0 = x - cells * q / 2 + off * q;
        // Snapped to the torch-texel grid anchored at x, not to the PX grid.
        out.add(Prim.rect(snapTo(x0, q, x), baseY - (i + 1) * q, cells * q, q, color));
      }
    }

    // ── embers: 7 paths, period 1.4-2.7s, cooling along the way ───
    for (int k = 0; k < 7; k++) {
      double r1 = hash(k * 12.9898 + seed * 78.233);
      double r2 = hash(k * 39.346 + seed * 11.135);
      double r3 = hash(k * 73.156 + seed * 52.235);
      // r1..r3 are in [0, 1) and fixed per ember and seed. r1 staggers the starts, r2 offsets
      // sideways, and r3 sets speed and height.
      double period = 1.4 + 1.3 * r3;
      // life is a sawtooth from 0 to 1 every period; each wrap respawns the ember at the base.
      double life = frac(t / period + r1);
      // rise with life, drifting sideways; fade in quickly, out slowly
      float ex = (float) (x + ((r2 - 0.5) * 2 + Math.sin(t * 2.3 + k) * life) * q);
      // Starts 3 texels above the base and climbs 14 to 22 more by the end of life.
      float ey = (float) (baseY - (3 + life * (14 + 8 * r3)) * q);
      // Alpha is full after the first sixth of life, then decays. Example: life=0.1 gives 0.9^1.2
      // * 0.6 ≈ 0.53.
      float a = (float) (Math.pow(1 - life, 1.2) * Math.min(1, life * 6));
      if (a < 0.05f) continue;
      out.add(Prim.rect(snapTo(ex, q, x), snapTo(ey, q, y), q, q,
          withAlpha(mix(EMBER_HOT, EMBER_COLD, (float) life), a)));
    }
    return out;
  }

  static final int FLAME_OUT = 0xF0F2761E;
  static final int FLAME_MID = 0xF5F9B233;
  static final int FLAME_CORE = 0xFAFFF1B0;
  static final int EMBER_HOT = 0xFFFFD27A;
  static final int EMBER_COLD = 0xFFFF6A1A;

  /** dust colour, RGB only; alpha is applied per mote. */
  static final int DUST = 0xF0C98A;

  /**
   * 28 dust motes drifting through a {@code w} x {@code h} area and wrapping
   * at its edges, 2px squares with a slowly pulsing alpha.
   */
  public static List<Prim> dust(float w, float h, double t) {
    List<Prim> out = new ArrayList<>();
    // Also keeps mod below from dividing by zero.
    if (w <= 0 || h <= 0) return out;
    for (int k = 0; k < 28; k++) {
      double a1 = hash(k * 1.731);
      double a2 = hash(k * 2.917);
      double a3 = hash(k * 5.113);
      double a4 = hash(k * 7.391);
      // x moves right at 1.8 to 7.8 px/s with an 8px sway; mod wraps it into [0, w).
      float x = (float) mod(a1 * w + t * 6 * (0.3 + a2) + Math.sin(t * 0.5 + k) * 8, w);
      // y moves up at 0.6 to 3.6 px/s with a 12px sway, wrapped into [0, h).
      float y = (float) mod(a3 * h - t * 3 * (0.2 + a4) + Math.sin(t * 0.4 + k * 1.3) * 12, h);
      // Alpha pulses between 40/255 and 90/255.
      float alpha = (float) ((40 + 50 * (0.5 + 0.5 * Math.sin(t * 1.3 + k * 2.1))) / 255f);
      out.add(Prim.rect(Math.round(x / PX) * PX, Math.round(y / PX) * PX, PX, PX,
          withAlpha(DUST, alpha)));
    }
    return out;
  }

  // ── primitives & math ─────────────────────────────────────────────────────────────

  /** rounds to the nearest multiple of {@link #PX}. */
  static float snap(float v) {
    return Math.round(v / PX) * PX;
  }

  static float snapTo(float v, float q, float origin) {
    // Snaps to a grid of step q that passes through origin. Example: origin 10, q 3, v 14.6 gives
    // 4.6/3, which rounds to 2, so the result is 16.
    return origin + Math.round((v - origin) / q) * q;
  }

  static double hash(double v) {
    // Deterministic: the same v always gives the same result in [0, 1), so paths hold steady from
    // frame to frame.
    return frac(Math.sin(v) * 43758.5453);
  }

  /** the fractional part of {@code v}. */
  static double frac(double v) {
    // The result is also in [0, 1) for negatives: -0.25 gives 0.75.
    return v - Math.floor(v);
  }

  static double mod(double v, double m) {
    double r = v % m;
    // Java's % keeps the dividend's sign; this folds the result into [0, m). Example: -3 % 10 is
    // -3, returned as 7.
    return r < 0 ? r + m : r;
  }

  /** colour channel multiply: {@code val * k} per channel, alpha kept. */
  static int shade(int argb, float k) {
    int a = (argb >>> 24) & 255;
    int r = (argb >> 16) & 255;
    int g = (argb >> 8) & 255;
    int b = argb & 255;
    // k above 1 brightens the colour but clamps at 255.
    r = Math.min(255, Math.round(r * k));
    g = Math.min(255, Math.round(g * k));
    b = Math.min(255, Math.round(b * k));
    return a << 24 | r << 16 | g << 8 | b;
  }

  /** linear blend of the RGB channels by {@code t}; the result is opaque. */
  static int mix(int c1, int c2, float t) {
    t = Math.max(0f, Math.min(1f, t));
    int r = Math.round((c1 >> 16 & 255) + ((c2 >> 16 & 255) - (c1 >> 16 & 255)) * t);
    int g = Math.round((c1 >> 8 & 255) + ((c2 >> 8 & 255) - (c1 >> 8 & 255)) * t);
    int b = Math.round((c1 & 255) + ((c2 & 255) - (c1 & 255)) * t);
    // Alpha is forced opaque; withAlpha sets the real one afterwards.
    return 0xFF << 24 | r << 16 | g << 8 | b;
  }

  static int withAlpha(int rgb, float a) {
    // a is clamped, so alpha can't spill into the colour bits. The top byte of rgb is dropped.
    int al = Math.max(0, Math.min(255, Math.round(255 * a)));
    return al << 24 | (rgb & 0xFFFFFF);
  }

  private MgWoodFx() {
  }
}

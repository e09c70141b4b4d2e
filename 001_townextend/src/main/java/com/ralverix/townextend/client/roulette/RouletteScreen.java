package com.ralverix.townextend.client.roulette;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralverix.townextend.client.utils.PokemonPreview;
import com.ralverix.townextend.packets.roulette.RoulettePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_490;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class RouletteScreen extends class_437 {

    // --- Fixed design units --------------------------------------------
    private static final float DW = 560f, DH = 354f;
    private static final float CX = 280f, CY = 174f;
    private static final float R_RIM = 89f, R_DISC = 78f;
    private static final float BTN_W = 134f, BTN_H = 28f, BTN_Y = 284f;

    // --- Palette --------------------------------------------------------
    private static final int CREAM    = 0xFFF9DCC0;  // warm white (wedges, text)
    private static final int TAN      = 0xFFC1A891;  // muted secondary text
    private static final int ORANGE   = 0xFFF39743;  // brand accent (rim, ribbon, CTA)
    private static final int ORANGE_D = 0xFFB8642E;  // accent depth
    private static final int ORANGE_HI = 0xFFFFB872; // accent highlight
    private static final int GOLD     = 0xFFF5C542;  // legendary
    private static final int GOLD_HI  = 0xFFFFE27A;
    private static final int DARK     = 0xFF2E241C;  // needle outline and hub rim
    private static final int CARD     = 0xF02A2119;  // tooltip/card face
    private static final int BORDER   = 0xFF6B5444;
    private static final int WHITE    = 0xFFFFFFFF;
    private static final int INK      = 0xFF3A2A12;  // text on gold

    // Wedge colours for regular prizes, cycled by slice order.
    private static final int[] PRIZE_COLORS = {
            0xFF8A6A50,
            0xFF5E4535,
            0xFFB8642E,
    };

    // --- Timing ---------------------------------------------------------
    private static final long SPIN_MS = 5200;     // total animation runtime
    private static final long FLASH_MS = 1100;    // winner flash before result card
    // Smallest span a legendary slice is given, so even a tiny chance stays
    // visible and can be pointed at.
    private static final float MIN_LEG_SPAN = 15f;
    private static final float MAX_FORCED_SPAN = 150f;  // total all forced legendaries may claim
    private static final int LOCKED = 0xFFC9A24C;         // band for legendaries that can't be won this spin
    private static final int LOCKED_HI = 0xFFE0BF6E;

    // Close button (top-right). The centre is shared by clicks and the X drawing.
    private static final float X_CX = 430f, X_CY = 30f;   // button centre
    private static final float X_R = 9f;                  // ring radius

    // --- State ----------------------------------------------------------
    private JsonObject state;
    private List<Slice> slices = new ArrayList<>();
    private float[] spans = new float[0];   // displayed span per slice; sums to 360

    private float rot;          // disc rotation, degrees
    private float rotFrom, rotTo;
    private long spinAt = -1;
    private long resultAt = -1;
    private int winIndex = -1;
    private JsonObject result;  // the server's spin outcome
    private JsonObject pendingState;
    private boolean waiting;
    private long waitingAt;
    private long nextAt; // when the next free spin unlocks
    private long openedAt = class_156.method_658(); // for gentle idle motion
    private int lastTickSlice = -1;

    // Per-frame layout
    private float scale = 1f, ox, oy;

    // 3D models rendered into the wedges and result card. Cached by species,
    // aspects and pose so each prize is constructed once, then advanced and
    // drawn every frame.
    private final Map<String, PokemonEntity> models = new HashMap<>();
    private final Set<String> failed = new HashSet<>(); // showing them didn't work
    @Environment(EnvType.CLIENT)
    record Slice(boolean leg, float pct, String id, String name, String species,
                        String aspects, String pose, int level, class_1799 item, int index) {}

    public RouletteScreen(JsonObject state) {
        super(class_2561.method_43470("Legendary Roulette"));
        refresh(state);
    }

    // --- Server-driven updates -----------------------------------------

    void refresh(JsonObject o) {
        if (o == null) return;
        // Only the latest deferred state is kept; closeResult() applies it once the result is
        // gone.
        if (spinAt >= 0 || result != null) { pendingState = o; return; } // don't yank mid-spin
        state = o;
        slices = readSlices(arr(o, "slices"));
        measure();
        long next = num(o, "next");
        // next is in seconds. A value of 90 unlocks at now + 90 000 ms, and 0 or less means no
        // timer.
        nextAt = next > 0 ? class_156.method_658() + next * 1000L : 0;
        // Cleared so the tick can ask the server once more when the new unlock time passes.
        asked = false;
        waiting = false;
    }

    void result(JsonObject o) {
        result = o;
        waiting = false;
        List<Slice> wheel = readSlices(arr(o, "wheel"));
        // An empty or missing wheel keeps the slices already shown.
        if (!wheel.isEmpty()) slices = wheel;
        measure();

        winIndex = (int) num(o, "slice");
        // An out-of-range index falls back to the first slice, so span() and slices.get() below
        // stay in range.
        if (winIndex < 0 || winIndex >= slices.size()) winIndex = 0;
        // This replaces whatever refresh() deferred earlier, and clears it when the result carries
        // no state. Only this state is applied when the card is dismissed.
        pendingState = o.has("state") && o.get("state").isJsonObject() ? o.getAsJsonObject("state") : null;

        // Start at where we are, turn an exact number of times, and rest with
        // the winning slice under the pointer. Randomising the landing point
        // inside the slice is what gives the spin its unpredictability.
        float a = 0f;
        for (int i = 0; i < winIndex; i++) a += span(i);
        float center = a + span(winIndex) / 2f;
        // The landing point stays within ±30% of the span from the centre, inside the middle 60%
        // of the slice. A 40° slice lands anywhere from 12° before to 12° after its centre.
        float jitter = (float) ((Math.random() - 0.5) * span(winIndex) * 0.6f);
        rotFrom = rot;
        // Slices are drawn at their angle plus rot and the needle sits at 0°, so rot = -(centre)
        // brings that point to 12 o'clock.
        float want = -(center + jitter);
        // Java's % keeps the sign of the dividend, so the second +360 and % bring the turn into
        // [0, 360). With want = -100 and rot = 30 this gives (-130 + 360) % 360 = 230, always a
        // forward turn.
        float delta = ((want - rot) % 360f + 360f) % 360f;
        // Five whole turns plus delta make rotTo congruent to want mod 360, so the wheel stops
        // with the chosen point under the needle whatever rot started at.
        rotTo = rot + 360f * 5 + delta;
        spinAt = class_156.method_658();
        resultAt = -1;
        lastTickSlice = -1;
        sound(class_3417.field_15015.comp_349(), 1.0f);
    }

    private List<Slice> readSlices(JsonArray a) {
        List<Slice> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).isJsonObject()) continue;
            JsonObject s = a.get(i).getAsJsonObject();
            class_1799 stack = class_1799.field_8037;
            String item = str(s, "item");
            if (!item.isEmpty()) {
                class_1792 it = item(item);
                // Unknown or unregistered ids leave the stack empty. The count is clamped to
                // 1..64, so a missing count gives 1.
                if (it != class_1802.field_8162)
                    stack = new class_1799(it, (int) Math.max(1, Math.min(64, num(s, "count"))));
            }
            // index is the position in the source array, and skipped non-object entries still
            // count toward it.
            out.add(new Slice(bool(s, "leg"), (float) dbl(s, "pct"), str(s, "id"),
                    str(s, "name"), str(s, "species"), str(s, "aspects"), str(s, "pose"),
                    (int) num(s, "level"), stack, i));
        }
        return out;
    }

    /**
     * Assign each slice its angular span. A legendary with a 0.1% chance would
     * otherwise get 0.36° — too little to point at. So once a legendary's
     * true share drops below MIN_LEG_SPAN it is given that floor (shrunk when
     * many need it) and the division leaves it. Iterated, because flooring one
     * legendary changes everyone else's remaining space and may cross another
     * one's line.
     */
    private void measure() {
        int n = slices.size();
        spans = new float[n];
        if (n == 0) return;
        float[] raw = new float[n];
        float total = 0f;
        // Negative chances count as 0, and a total of 0 leaves every raw share at 0.
        for (int i = 0; i < n; i++) total += Math.max(0f, slices.get(i).pct);
        for (int i = 0; i < n; i++)
            raw[i] = total > 0f ? Math.max(0f, slices.get(i).pct) * 360f / total : 0f;

        boolean[] forced = new boolean[n];
        // At most n + 1 passes. A pass only repeats when it forced at least one more legendary,
        // and forced flags are never cleared.
        for (int pass = 0; pass <= n; pass++) {
            // Cap what is given away: a legendary's minimum is worth nothing if it
            // means nobody else can have any. With enough forced legendaries each
            // claiming the full 15°, nothing would be left for the regular prizes.
            int k = 0;
            float rest = 0f;
            for (int i = 0; i < n; i++) {
                if (forced[i]) k++; else rest += raw[i];
            }
            // Each forced legendary gets 15° until more than ten share the 150° budget. With 12
            // forced, each gets 12.5°, 150° in all, and 210° is left for the rest.
            float min = k == 0 ? MIN_LEG_SPAN : Math.min(MIN_LEG_SPAN, MAX_FORCED_SPAN / k);
            float room = 360f - min * k;
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                if (forced[i]) { spans[i] = min; continue; }
                // The unforced slices split what is left in proportion to their raw share.
                // Example: pct 50, 49.9 and 0.1 (legendary) give raw 180, 179.64 and 0.36. The
                // legendary is forced and the next pass gives 172.67, 172.33 and 15.
                spans[i] = rest > 0f ? raw[i] * room / rest : 0f;
                // Only legendaries get the floor; a regular prize may stay thinner than 15°. The
                // 0.01 margin keeps float noise from forcing a slice that sits right on the line.
                if (slices.get(i).leg && spans[i] < min - 0.01f) {
                    forced[i] = true;
                    changed = true;
                }
            }
            if (!changed) break;
        }
        // Rounding drift: the disc must close exactly. If every span came out
        // 0 there is nothing to scale, so the slices share the disc evenly.
        float sum = 0f;
        for (float v : spans) sum += v;
        // When every pct is 0 and nothing is forced, the disc is split evenly. When every slice is
        // forced, the forced spans are scaled up. Two legendaries at 0% become 15° each, then 180°
        // each.
        if (sum <= 0.01f) {
            for (int i = 0; i < n; i++) spans[i] = 360f / n;
        } else if (Math.abs(sum - 360f) > 0.01f) {
            for (int i = 0; i < n; i++) spans[i] *= 360f / sum;
        }
    }

    /**
     * Out-of-range indices, such as a winIndex of -1, count as zero width.
     */
    private float span(int i) { return i >= 0 && i < spans.length ? spans[i] : 0f; }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25419() {
        RouletteClient.send(RoulettePackets.IN_CLOSED);
        super.method_25419();
    }

    // --- Tick ------------------------------------------------------------

    @Override
    public void method_25393() {
        for (PokemonEntity e : models.values()) {
            e.field_6012++; // advance the entity's age for its animations
            try {
                if (e.getDelegate() instanceof PokemonClientDelegate d)
                    d.incrementAge(e);
            } catch (Throwable ignored) {}
        }
        if (waiting && class_156.method_658() - waitingAt > 4000) waiting = false; // no reply, give up
        // This asks only once per unlock and only while idle. asked holds until the next
        // refresh(), so a missing reply is not retried every tick.
        if (nextAt > 0 && class_156.method_658() >= nextAt && !asked && spinAt < 0 && result == null) {
            asked = true;
            RouletteClient.send(RoulettePackets.IN_OPEN);
        }
    }

    /**
     * Set when the unlock request is sent and cleared by refresh().
     */
    private boolean asked;

    private void layout() {
        // One uniform scale fits the 560×354 design and centres it. A 1120×900 window gives scale
        // 2, ox 0 and oy 96.
        scale = Math.min(field_22789 / DW, field_22790 / DH);
        ox = (field_22789 - DW * scale) / 2f;
        oy = (field_22790 - DH * scale) / 2f;
    }

    // --- Render ----------------------------------------------------------

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        try { method_57734(delta); } catch (Throwable ignored) {}
        // Dim the world heavily so the wheel owns the screen.
        g.method_25296(0, 0, field_22789, field_22790, 0xB0140C06, 0xD8100A05);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        layout();
        long now = class_156.method_658();
        // Inverts the translate and scale applied at the pose below, so hit tests use design
        // units.
        float mx = (mouseX - ox) / scale, my = (mouseY - oy) / scale;
        boolean spinning = spinAt >= 0;
        float t = (now - openedAt) / 1000f;

        if (spinning) {
            float p = Math.min(1f, (now - spinAt) / (float) SPIN_MS);
            // Cubic ease-out: fast at first, then settling onto the mark.
            float e = 1f - (float) Math.pow(1f - p, 3);
            rot = rotFrom + (rotTo - rotFrom) * e;
            // The tick plays each time a new slice passes the needle, so it slows along with the
            // wheel.
            tickSound();
            if (p >= 1f) {
                // Snapping to the exact target removes easing rounding, so the result lands where
                // result() aimed.
                rot = rotTo;
                spinAt = -1;
                resultAt = now;
                boolean leg = result != null && bool(result, "legendary");
                if (leg) sound(class_3417.field_15195, 1.0f);
                else sound(class_3417.field_14709, 1.2f);
            }
        }

        // For 1.1 s after landing the winner flashes, and only then does the card appear. The card
        // also needs a result to be present.
        boolean flashing = resultAt >= 0 && now - resultAt < FLASH_MS;
        boolean showResult = resultAt >= 0 && now - resultAt >= FLASH_MS && result != null;

        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(ox, oy, 0);
        pose.method_22905(scale, scale, 1f);

        rays(g, t, spinning);
        glow(g);
        sparks(g, t);
        ribbon(g);
        chips(g);
        closeButton(g, mx, my, spinning);

        // The winning slice alternates bright and normal every 140 ms while flashing.
        wheel(g, flashing && (now - resultAt) / 140 % 2 == 0 ? winIndex : -1);
        rim(g, t, spinning, resultAt >= 0);
        models(g, now); // over the wedges, so each prize sits on its slice
        needle(g);
        button(g, mx, my, spinning);

        if (!spinning && resultAt < 0 && !"done".equals(str(state, "status")))
            centered(g, "Point at the wheel to see each prize and its chance", CX, BTN_Y + BTN_H + 14, 0.75f, 0xFFA88A6C, false);

        int hover = (!spinning && resultAt < 0) ? sliceAt(mx, my) : -1;
        if (hover >= 0) tooltip(g, slices.get(hover), mx, my);
        if (showResult) resultCard(g, now);
        pose.method_22909();
    }

    // --- Backdrop --------------------------------------------------------

    private void rays(class_332 g, float t, boolean spinning) {
        // Faint beams of light fanning out behind the wheel, drifting slowly.
        // They are deliberately near-invisible: enough motion to feel alive,
        // not enough to compete with the wheel for attention.
        float base = t * (spinning ? 30f : 4f);
        float r = 250f;
        // 16 beams at 22.5° apart fill the full turn.
        for (int k = 0; k < 16; k++) {
            float a = base + k * 22.5f;
            // Three side-by-side fans per beam: a dim edge, a brighter core and
            // another dim edge, so the beam softens toward its sides.
            float[][] parts = {{-6f, -3f, 0.35f}, {-3f, 3f, 1.0f}, {3f, 6f, 0.35f}};
            for (float[] pt : parts) {
                double a0 = Math.toRadians(a + pt[0]), a1 = Math.toRadians(a + pt[1]);
                int c = alpha(0xFFE2AA, (int) (26f * pt[2]));
                triGrad(g, CX, CY, c,
                        CX + r * (float) Math.sin(a0), CY - r * (float) Math.cos(a0), alpha(0xFFE2AA, 0),
                        CX + r * (float) Math.sin(a1), CY - r * (float) Math.cos(a1), alpha(0xFFE2AA, 0));
            }
        }
    }

    private void glow(class_332 g) {
        // Two overlapping radial glows: a wide warm wash and a tighter gold
        // core, so the eye lands on the hub.
        fanGrad(g, CX, CY, 200f, alpha(0xF39743, 70), alpha(0xF39743, 0));
        fanGrad(g, CX, CY, 120f, alpha(0xFFC070, 40), alpha(0xFFC070, 0));
    }

    private void sparks(class_332 g, float t) {
        // Golden motes rising up the screen. Deterministic per index so they
        // need no storage, and faded at both ends so they appear to emerge.
        for (int i = 0; i < 26; i++) {
            // Multiples of irrational-looking steps spread the phases and positions with no stored
            // state.
            float ph = frac(i * 0.6180339f);
            float sp = 0.25f + 0.35f * frac(i * 0.4142f);
            float life = frac(ph + t * sp * 0.35f);
            float x = 40f + frac(i * 0.7548f) * (DW - 80f)
                    + 6f * (float) Math.sin(t * 1.3f + ph * 9f);
            float y = (DH - 20f) - life * (DH - 40f);
            // sin(π·life) is 0 as a mote is born and dies and peaks at 200 halfway.
            int a = (int) (200f * Math.sin(Math.PI * life)); // 0 at both ends
            float sz = 1f + frac(i * 0.31f);
            // The alpha goes in the top byte over the fixed RGB.
            rect(g, x, y, sz, sz, (a << 24) | 0xFFD68C);
        }
    }

    private void ribbon(class_332 g) {
        // A banner whose width tracks the title, so longer names don't overflow.
        String title = str(state, "title");
        if (title.isEmpty()) title = "LEGENDARY ROULETTE";
        // Title width at 1.6 scale plus 40 of padding, never narrower than 200.
        float tw = field_22793.method_1727(title) * 1.6f + 40f;
        float w = Math.max(200f, tw), x0 = CX - w / 2f, y0 = 18f, h = 24f;
        // Forked tails either side, folded back so they read as 3D.
        for (int side = -1; side <= 1; side += 2) {
            float ix = side < 0 ? x0 + 6f : x0 + w - 6f;
            float ox2 = ix + side * 30;
            float yt = y0 + 6f, yb = y0 + 6f + h;
            tri(g, ix, yt, ox2, yt, ox2 - side * 11, (yt + yb) / 2f, ORANGE_D);
            tri(g, ix, yt, ox2 - side * 11, (yt + yb) / 2f, ix, yb, ORANGE_D);
            tri(g, ox2 - side * 11, (yt + yb) / 2f, ox2, yb, ix, yb, ORANGE_D);
            tri(g, side < 0 ? x0 + 6f : x0 + w - 6f, y0 + h, side < 0 ? x0 : x0 + w, y0 + h,
                    side < 0 ? x0 + 6f : x0 + w - 6f, y0 + h + 6f, 0xFF7A3F18);
        }
        // Drop shadow, then the face: a vertical gradient with a gloss strip.
        roundRect(g, x0, y0 + 1f, x0 + w, y0 + h + 1f, 3f, 0x50000000);
        roundRect(g, x0, y0, x0 + w, y0 + h, 3f, 0xFFD9822F);
        rectGrad(g, x0 + 1f, y0 + 1f, w - 2f, h - 4f, 0xFFFFA65A, ORANGE);
        rect(g, x0 + 3f, y0 + 2f, w - 6f, 1.2f, 0x90FFE0B8);
        centered(g, title, CX, y0 + 6f, 1.6f, WHITE, true);
    }

    private void chips(class_332 g) {
        int spin = (int) num(state, "spin"), spins = (int) num(state, "spins");
        // The denominator never drops below the current spin, so the chip can't read 3/2.
        chip(g, CX - 50f, 52f, "SPIN ", spin + "/" + Math.max(spin, spins), WHITE);
        // The chance is read as a decimal and shown like a slice's, so a 0.5% legendary doesn't read
        // "0%".
        chip(g, CX + 46f, 52f, "LEGENDARY ", pct((float) dbl(state, "chance")), GOLD);
    }

    private void chip(class_332 g, float cx, float y, String label, String value, int valueColor) {
        float lw = field_22793.method_1727(label) * 0.75f;
        float vw = field_22793.method_1727(value) * 1.1f;
        float w = lw + vw + 16f, x0 = cx - w / 2f;
        roundRect(g, x0 - 0.7f, y - 0.7f, x0 + w + 0.7f, y + 13.7f, 6f, BORDER);
        roundRect(g, x0, y, x0 + w, y + 13f, 6f, CARD);
        text(g, label, x0 + 6f, y + 4f, 0.75f, TAN, false);
        text(g, value, x0 + 8f + lw, y + 2f, 1.1f, valueColor, true);
    }

    // --- Wheel -----------------------------------------------------------

    /**
     * Draws each slice as a wedge with a light band near the rim, a moving
     * glint on legendaries that can still be won, and spokes between slices.
     * The slice whose index equals {@code flash} is drawn brighter.
     */
    private void wheel(class_332 g, int flash) {
        // Broad dark skirt beneath: gives the disc weight and sits the wheel on
        // the backdrop.
        ringGrad(g, CX, CY + 3f, R_DISC + 9f, R_RIM + 12f,
                alpha(0x000000, 120), alpha(0x000000, 0));

        float a = 0f;
        int k = 0; // alternation for regular prizes
        long now = class_156.method_658();
        float shine = (now % 2600) / 2600f;   // sweeps around continuously
        for (int i = 0; i < slices.size(); i++) {
            Slice s = slices.get(i);
            float span = span(i);
            // A locked legendary keeps its floor span and is drawn without the glint.
            boolean locked = s.leg && s.pct <= 0f;
            int col, band;
            if (s.leg) {
                col = locked ? LOCKED : GOLD;
                band = locked ? LOCKED_HI : GOLD_HI;
            } else {
                // k counts regular prizes only, so legendaries between them don't break the colour
                // cycle.
                col = PRIZE_COLORS[k++ % PRIZE_COLORS.length];
                band = lighter(col, 0.14f);
            }
            if (s.index == flash) {
                col = lighter(col, s.leg ? 0.30f : 0.40f);
                band = lighter(band, 0.30f);
            }
            // The face itself, darker toward the hub.
            arcGrad(g, CX, CY, 12f, R_DISC, a + rot, a + span + rot,
                    darker(col, 0.62f), col);
            // A lighter band just inside the rim.
            arcGrad(g, CX, CY, 67.08f, 72.54f, a + rot, a + span + rot,
                    alpha(band & 0xFFFFFF, 0), band);
            if (s.leg && !locked) {
                float sa = a + rot + span * shine;
                // The glint is at most 6° wide and centred on a point that sweeps the slice, so it
                // can spill up to 3° past either edge.
                float sw = Math.min(span, 6f);
                arcGrad(g, CX, CY, 14f, R_DISC - 1f,
                        sa - sw / 2f, sa + sw / 2f, alpha(0xFFFFFF, 0), alpha(0xFFF6D0, 90));
            }
            a += span;
        }
        // Spokes: thin dividers at the start of every slice.
        a = 0f;
        for (int i = 0; i < slices.size(); i++) {
            line(g, a + rot, 13f, R_DISC, 0.55f, 0x99F9DCC0);
            a += span(i);
        }
    }

    /**
     * The border around the disc, lit from the top, with a ring of bulbs.
     * While spinning the bulbs chase around the disc like a marquee; after a
     * win they blink together, otherwise they breathe slowly.
     */
    private void rim(class_332 g, float t, boolean spinning, boolean won) {
        for (int i = 0; i < 72; i++) {
            float a0 = i * 5f, a1 = a0 + 5f;
            // 1.0 at the top (12 o'clock), 0 at the bottom.
            float light = (float) (0.5 + 0.5 * Math.cos(Math.toRadians(a0 + 2.5f)));
            int outer = mix(0xFF2A2018, 0xFF4A3828, light);
            int face = mix(0xFF4A3526, 0xFF7A5A40, light);
            arc(g, CX, CY, R_DISC - 0.5f, R_RIM, a0, a1, outer);  // band
            // A lit boss across the centre of the face.
            arcGrad(g, CX, CY, R_DISC + 1.5f, R_RIM - 1.6f, a0, a1,
                    darker(face, 0.85f), face);
        }
        // Bright seam where the band meets the disc.
        ring(g, CX, CY, R_DISC - 0.7f, R_DISC + 0.7f, ORANGE);
        // Faint light edge on the outside of the band.
        ring(g, CX, CY, R_RIM - 0.6f, R_RIM, 0x60FFE0B8);

        // Bulbs, evenly spaced around the band.
        float rm = 83.9f;
        long now = class_156.method_658();
        for (int k = 0; k < 24; k++) {
            double th = Math.toRadians(k * 15);
            float x = CX + rm * (float) Math.sin(th);
            float y = CY - rm * (float) Math.cos(th);
            float on;
            if (spinning) {
                // A four-step chase, stepping 18 times a second, so the eye
                // reads the direction of motion.
                on = Math.floorMod(k - (int) (t * 18f), 4) == 0 ? 1f : 0.15f;
            } else if (won) {
                // The bulbs use the same 140 ms clock as the winning wedge, so they blink in step
                // with it.
                on = (now - resultAt) / 140 % 2 == 0 ? 1f : 0.2f;
            } else {
                // A slow breathe, out of phase with its neighbours so the ring
                // never strobes in unison.
                on = (float) Math.max(0.15, 0.5 + 0.5 * Math.sin(t * 3f + k * 0.9));
            }
            fanGrad(g, x, y, 6.5f, alpha(0xFFC878, (int) (110f * on)), alpha(0xFFC878, 0));
            circle(g, x, y, 2.3f, mix(0xFF6E5240, 0xFFFFF1C9, on));
            circle(g, x - 0.7f, y - 0.7f, 0.8f, alpha(0xFFFFFF, (int) (90f + 120f * on)));
        }
    }

    /**
     * Every prize stands on the wedge it can win, sized by the wedge's span.
     * Wedges narrower than 10° get nothing; legendaries are drawn at least at
     * a minimum size, and locked ones also get a padlock.
     */
    private void models(class_332 g, long now) {
        float a = 0f;
        for (int i = 0; i < slices.size(); i++) {
            Slice s = slices.get(i);
            float span = span(i);
            // The midpoint is taken and a advanced before the skip, so narrow slices don't shift
            // the ones after them.
            float mid = a + span / 2f + rot;
            a += span;
            if (span < 10f) continue; // nowhere to stand
            double th = Math.toRadians(mid);
            float r = 48.36f; // about halfway out from the hub
            float x = CX + r * (float) Math.sin(th);
            float y = CY - r * (float) Math.cos(th);
            // A 13° wedge draws at half size and wedges of 26° or more at full size; legendaries
            // never go below 0.62.
            float size = Math.min(1f, span / 26f);  // shrink when the wedge is thin
            if (s.leg) {
                size = Math.max(0.62f, size);       // the special reads bigger than its share
                if (s.pct <= 0f) {
                    float lr = 67.08f;
                    padlock(g, CX + lr * (float) Math.sin(th), CY - lr * (float) Math.cos(th));
                }
            }
            if (!s.species.isEmpty()) {
                drawModel(g, s, x, y, 22f * size);
            } else if (!s.item.method_7960()) {
                drawItem(g, s.item, x, y, 18f * size);
            }
        }
    }

    /** A flat padlock carved out of the face — sized so it reads at GUI scale. */
    private static void padlock(class_332 g, float x, float y) {
        ring(g, x, y - 0.9f, 1.05f, 1.75f, INK);          // shackle
        roundRect(g, x - 2.3f, y - 0.9f, x + 2.3f, y + 2.9f, 0.8f, INK); // body
        rect(g, x - 0.45f, y + 0.3f, 0.9f, 1.3f, LOCKED_HI);       // keyhole
    }

    /**
     * The pointer at 12 o'clock and the hub cap, drawn above the wheel and
     * its models.
     */
    private void needle(class_332 g) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Raised in z so the needle and hub cover the models drawn before them.
        pose.method_46416(0f, 0f, 300f);

        // L is 69, so the tip sits at y 105 while the base is near the centre.
        float L = R_DISC - 9f;      // tip stops inside the disc's edge
        float nw = 11f;
        // Soft shadow off to one side.
        tri(g, CX + 1.7f, CY - L + 2.7f, CX - nw / 2f + 1.7f, 169.3f, CX + nw / 2f + 1.7f, 169.3f, 0x6E000000);
        // Dark outline, cream edge, orange body, then a highlight on the left
        // half. Built as progressively smaller triangles.
        tri(g, CX, CY - L - 2.7f, CX - nw / 2f - 2.3f, 171.3f, CX + nw / 2f + 2.3f, 171.3f, DARK);
        tri(g, CX, CY - L - 1.3f, CX - nw / 2f - 1.3f, 170.7f, CX + nw / 2f + 1.3f, 170.7f, CREAM);
        tri(g, CX, CY - L, CX - nw / 2f, 169.3f, CX + nw / 2f, 169.3f, ORANGE);
        tri(g, CX, CY - L, CX - nw / 2f, 169.3f, CX, 169.3f, ORANGE_HI);

        // Cast shadow under the hub, then the hub cap.
        fanGrad(g, CX + 1f, CY + 2f, 18f, alpha(0x000000, 110), alpha(0x000000, 0));
        circle(g, CX, CY, 14.7f, DARK);
        circle(g, CX, CY, 13.3f, CREAM);
        fanGrad(g, CX, CY, 11.3f, ORANGE_HI, 0xFFD9822F);
        fanGrad(g, CX - 3f, CY - 3.5f, 5.5f, alpha(0xFFE2B8, 150), alpha(0xFFE2B8, 0));
        pose.method_22909();
    }

    private void button(class_332 g, float mx, float my, boolean spinning) {
        String status = str(state, "status");
        boolean ready = "ready".equals(status) && !spinning && resultAt < 0 && !waiting;
        String label, sub;
        if (spinning || waiting) { label = "SPINNING"; sub = ""; }
        else if (resultAt >= 0) { label = "OK"; sub = ""; }
        else switch (status) {
            case "ready":
                label = "SPIN";
                // num() is called three times; "1 extra spin" loses the plural only when the bonus
                // is exactly 1.
                sub = num(state, "bonus") > 0
                        ? num(state, "bonus") + " extra spin" + (num(state, "bonus") == 1 ? "" : "s")
                        : "1 free spin today";
                break;
            case "cooldown":
                label = "NEXT SPIN";
                // The remaining time is clamped at 0, so the countdown never shows a negative
                // value.
                sub = "in " + clock(Math.max(0, (nextAt - class_156.method_658()) / 1000));
                break;
            case "play":
                label = "KEEP PLAYING"; sub = num(state, "playLeft") + " more minutes today"; break;
            case "done":
                label = "COMPLETE";
                String won = str(state, "won");
                sub = won.isEmpty() ? "" : "You won " + won;
                break;
            case "expired": label = "EXPIRED"; sub = ""; break;
            case "off": label = "CLOSED"; sub = "Come back later"; break;
            default: label = "LOADING"; sub = ""; break;
        }
        boolean clickable = ready || (resultAt >= 0 && !spinning);

        float x0 = CX - BTN_W / 2f, y0 = BTN_Y;
        boolean hov = clickable && mx >= x0 && mx < x0 + BTN_W && my >= y0 && my < y0 + BTN_H;
        // Face / depth / highlight triplet for a chunky lit-from-above button.
        int face = !clickable ? 0xFF5E4535 : (hov ? 0xFFFFA85A : ORANGE);
        int lip  = !clickable ? 0xFF3A2A20 : ORANGE_D;
        int hi   = !clickable ? 0xFF6E5240 : (hov ? 0xFFFFD1A0 : 0xFFFFC08A);

        roundRect(g, x0, y0 + 3f, x0 + BTN_W, y0 + BTN_H + 3f, 7f, 0x5A000000);
        roundRect(g, x0, y0, x0 + BTN_W, y0 + BTN_H + 2f, 7f, lip);
        roundRect(g, x0, y0, x0 + BTN_W, y0 + BTN_H, 7f, face);
        // Gloss: a gradient strip over the top half, fading out before the
        // middle so the label sits on flat colour.
        rectGrad(g, x0 + 4f, y0 + 1.5f, BTN_W - 8f, BTN_H * 0.45f,
                alpha(hi & 0xFFFFFF, 130), alpha(hi & 0xFFFFFF, 0));

        int tc = clickable ? WHITE : TAN;
        if (sub.isEmpty()) {
            centered(g, label, CX, y0 + 9f, 1.5f, tc, true);
        } else {
            centered(g, label, CX, y0 + 4f, 1.4f, tc, true);
            centered(g, sub, CX, y0 + 18f, 0.7f, clickable ? 0xDDFFF1E0 : 0xFFA88A6C, false);
        }
    }

    // --- Close + interaction ---------------------------------------------

    /** Drawn as two strokes rather than a glyph. */
    private void closeButton(class_332 g, float mx, float my, boolean spinning) {
        boolean hov = !spinning && overClose(mx, my);
        float r = X_R + 0.7f;
        circle(g, X_CX, X_CY + 1.5f, r, 0x5A000000);                       // drop shadow
        circle(g, X_CX, X_CY, r, hov ? ORANGE_D : BORDER);                 // brass ring
        circle(g, X_CX, X_CY, r - 0.7f, hov ? ORANGE : 0xFF2A2119);       // dark face
        int c = spinning ? 0xFF6E5240 : hov ? WHITE : CREAM;
        float k = 3.3f;
        stroke(g, X_CX - k, X_CY - k, X_CX + k, X_CY + k, 1.05f, c);
        stroke(g, X_CX - k, X_CY + k, X_CX + k, X_CY - k, 1.05f, c);
    }

    /** Whether a design-space point is over the close button, with a little slack. */
    private static boolean overClose(float mx, float my) {
        float dx = mx - X_CX, dy = my - X_CY;
        // 121 is 11², a little beyond the 9.7 drawn radius.
        return dx * dx + dy * dy <= 121f;
    }

    /** A flat stroke of half-width {@code half}, drawn as a quad. */
    private static void stroke(class_332 g, float x1, float y1, float x2, float y2, float half, int argb) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-4f) return;
        // The unit normal is scaled to half the width; a horizontal stroke with half 1.05 is
        // offset 1.05 up and down.
        float nx = -dy / len * half, ny = dx / len * half;
        tri(g, x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, argb);
        tri(g, x1 + nx, y1 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny, argb);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        layout();
        float mx = (float) ((mouseX - ox) / scale), my = (float) ((mouseY - oy) / scale);
        if (button == 0) {
            // Result card dismisses on any click once it has appeared.
            if (resultAt >= 0 && spinAt < 0 && class_156.method_658() - resultAt >= FLASH_MS) {
                closeResult();
                return true;
            }
            // Close button: dismisses a showing result, otherwise the screen.
            if (overClose(mx, my) && spinAt < 0) {
                sound(class_3417.field_15015.comp_349(), 1.0f);
                if (result != null && resultAt >= 0) closeResult();
                else method_25419();
                return true;
            }
            float x0 = CX - BTN_W / 2f;
            boolean onButton = mx >= x0 && mx < x0 + BTN_W && my >= BTN_Y && my < BTN_Y + BTN_H;
            // Mirrors the button's ready test. waiting blocks repeat sends until a reply arrives
            // or the 4 s tick timeout clears it.
            if (onButton && "ready".equals(str(state, "status")) && spinAt < 0 && resultAt < 0 && !waiting) {
                waiting = true;
                waitingAt = class_156.method_658();
                sound(class_3417.field_15015.comp_349(), 1.0f);
                RouletteClient.send(RoulettePackets.IN_SPIN);
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && result != null && spinAt < 0 && resultAt >= 0) { // Esc dismisses result, not the whole screen
            closeResult();
            return true;
        }
        // The key is swallowed so the spin can't be interrupted.
        if (keyCode == 256 && spinAt >= 0) return true; // never bail mid-spin
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void closeResult() {
        result = null;
        resultAt = -1;
        winIndex = -1;
        JsonObject next = pendingState;
        pendingState = null;
        // result is already null here, so refresh() applies the state instead of deferring it
        // again.
        if (next != null) refresh(next); // apply the deferred state update
    }

    // --- Tooltip ----------------------------------------------------------

    private void tooltip(class_332 g, Slice s, float mx, float my) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(0, 0, 800); // above the wheel

        String tag = s.leg ? "LEGENDARY" : "PRIZE";
        boolean locked = s.leg && s.pct <= 0f;
        float nameW = field_22793.method_1727(s.name) * 1.2f;
        float w = Math.max(locked ? 132f : 124f, 46f + nameW + 10f);
        float h = locked ? 63f : 52f;
        // Keep the card on-screen near screen edges.
        float x = mx + 9f, y = my - 13f;
        // Near the right edge the card flips to the left of the cursor; near the bottom it is
        // pinned 4 units above the edge.
        if (x + w > DW - 6) x = mx - 9f - w;
        if (y + h > DH - 4) y = DH - 4 - h;

        card(g, x, y, w, h, s.leg ? GOLD : ORANGE);

        // Model framed in a square of the tooltip's own.
        roundRect(g, x + 6f, y + 7f, x + 36f, y + 37f, 5f, 0xFF3A2D23);
        fanGrad(g, x + 21f, y + 22f, 15f, alpha((s.leg ? GOLD : ORANGE) & 0xFFFFFF, 60), alpha(0x000000, 0));
        // Copies made for the lambda, which can only capture effectively final locals.
        float bx = x, by = y;
        clip(g, bx + 6f, by + 7f, bx + 36f, by + 37f, () -> {
            if (!s.species.isEmpty()) drawModel(g, s, bx + 21f, by + 22f, 24f);
            else if (!s.item.method_7960()) drawItem(g, s.item, bx + 21f, by + 22f, 18f);
        });

        text(g, s.name, x + 42f, y + 8f, 1.2f, s.leg ? GOLD : CREAM, true);
        float tagW = field_22793.method_1727(tag) * 0.7f + 8f;
        roundRect(g, x + 42f, y + 21f, x + 42f + tagW, y + 30f, 4f, s.leg ? GOLD : 0xFF6E5240);
        text(g, tag, x + 46f, y + 23.5f, 0.7f, s.leg ? INK : CREAM, false);
        if (s.leg && s.level > 0)
            text(g, "Lv. " + s.level, x + 46f + tagW, y + 23.5f, 0.7f, TAN, false);

        // Chance row: label, value and a bar.
        String val = pct(s.pct);
        text(g, "Chance", x + 6f, y + 42f, 0.7f, TAN, false);
        float vw = field_22793.method_1727(val) * 1.1f;
        text(g, val, x + w - 6f - vw, y + 40f, 1.1f, s.leg ? GOLD : ORANGE, true);

        float bx0 = x + 34f, bx1 = x + w - 10f - vw;
        roundRect(g, bx0, y + 43f, bx1, y + 46.5f, 1.7f, 0xFF140F0A);
        if (s.pct > 0f)
            roundRect(g, bx0, y + 43f, bx0 + Math.max(3f, (bx1 - bx0) * s.pct / 100f), y + 46.5f, 1.7f,
                    s.leg ? GOLD : ORANGE);

        if (locked)
            text(g, "Can't be won on this spin", x + 6f, y + 53f, 0.7f, TAN, false);
        pose.method_22909();
    }

    /**
     * Small shares don't round to something readable: 0.08% is "0%", which
     * looks like "never". Round shares keep whole numbers (so 25% doesn't
     * become 25.0); other shares under 10% show a decimal place.
     */
    static String pct(float p) {
        boolean whole = Math.abs(p - Math.round(p)) < 0.05f;
        return p <= 0f ? "0%"
                : p < 0.05f ? "<0.1%"
                : (whole || p >= 10f ? Math.round(p) + "%"
                : String.format(Locale.ROOT, "%.1f%%", p));
    }

    // --- Result card ---------------------------------------------------------

    private void resultCard(class_332 g, long now) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(0, 0, 900);

        // Flat scrim over the whole screen.
        rect(g, -ox / scale, -oy / scale, field_22789 / scale, field_22790 / scale, 0x8C0E0A06);

        boolean leg = bool(result, "legendary");
        int acc = leg ? GOLD : ORANGE;
        // in ramps from 0 to 1 over the first 250 ms of the card and drives the 8-unit slide up.
        float in = Math.min(1f, (now - resultAt - FLASH_MS) / 250f); // ease in

        float w = 190f, h = 112f, x = CX - w / 2f, y = CY - h / 2f + 8f + (1f - in) * 8f; // slide up
        // Coloured glow beneath the card.
        fanGrad(g, CX, y + 30f, 110f, alpha(acc & 0xFFFFFF, 80), alpha(acc & 0xFFFFFF, 0));
        card(g, x, y, w, h, acc);

        // Model frame + the model itself.
        roundRect(g, 256f, y + 9f, 304f, y + 55f, 6f, 0xFF3A2D23);
        fanGrad(g, CX, y + 32f, 26f, alpha(acc & 0xFFFFFF, 70), alpha(acc & 0xFFFFFF, 0));
        rect(g, 260f, y + 9f, 40f, 1.2f, acc); // top accent
        Slice s = winIndex >= 0 && winIndex < slices.size() ? slices.get(winIndex) : null;
        clip(g, 256f, y + 9f, 304f, y + 55f, () -> {
            if (s != null && !s.species.isEmpty()) drawModel(g, s, CX, y + 33f, 40f);
            else if (s != null && !s.item.method_7960()) drawItem(g, s.item, CX, y + 32f, 30f);
        });

        centered(g, leg ? "LEGENDARY!" : "YOU WON", CX, y + 60f, 1.0f, acc, true);
        String name = str(result, "name");
        centered(g, name, CX, y + 72f, 1.7f, WHITE, true);

        String line = leg ? "The roulette is complete." : str(state, "comeBack");
        if (line.isEmpty()) line = "Come back tomorrow for another spin!";
        centered(g, line, CX, y + 92f, 0.75f, TAN, false);

        centered(g, "Click to continue", CX, y + h + 6f, 0.65f, 0xFF8A7460, false);
        pose.method_22909();
    }

    /** A softly shadowed, bordered rounded card with an accent-tinted top wash. */
    private void card(class_332 g, float x, float y, float w, float h, int accent) {
        roundRect(g, x + 1f, y + 3f, x + w + 1f, y + h + 3f, 5f, 0x60000000); // shadow
        roundRect(g, x - 0.7f, y - 0.7f, x + w + 0.7f, y + h + 0.7f, 5f, BORDER);
        roundRect(g, x, y, x + w, y + h, 5f, CARD);
        rectGrad(g, x + 1f, y + 1f, w - 2f, Math.min(18f, h / 2f),
                alpha(accent & 0xFFFFFF, 34), alpha(accent & 0xFFFFFF, 0));
        rect(g, x + 6f, y, w - 12f, 1.7f, accent);
    }

    // --- Helpers ---------------------------------------------------------------

    /**
     * Run `draw` with drawing confined to the given design-space rect. Pending
     * drawing is flushed before and after, so the scissor applies only to what
     * `draw` adds.
     */
    private void clip(class_332 g, float x0, float y0, float x1, float y1, Runnable draw) {
        g.method_51452();
        // The scissor is in window pixels, so the design rect is scaled and offset, then floored
        // and ceiled outward.
        g.method_44379((int) Math.floor(ox + x0 * scale), (int) Math.floor(oy + y0 * scale),
                (int) Math.ceil(ox + x1 * scale), (int) Math.ceil(oy + y1 * scale));
        try { draw.run(); } finally { g.method_51452(); g.method_44380(); }
    }

    // --- 3D models ------------------------------------------------------------------

    /**
     * Draws the prize's Pokémon centred at (x, y), scaled so its bounding box
     * fits `size`. Falls back to the prize's item if no model can be built.
     */
    private void drawModel(class_332 g, Slice s, float x, float y, float size) {
        PokemonEntity e = model(s);
        if (e == null) {
            if (!s.item.method_7960()) drawItem(g, s.item, x, y, size * 0.7f);
            return;
        }
        // Fit the model's own bounding box into the requested size.
        float bh = Math.max(0.4f, e.method_17682());
        float bw = Math.max(0.4f, e.method_17681());
        // Flying and hovering poses spread out sideways, so width counts for
        // more there to keep them inside the frame.
        boolean wings = "fly".equalsIgnoreCase(s.pose) || "hover".equalsIgnoreCase(s.pose);
        // Example: size 22, height 2, width 1.5 and a standing pose give max(2, 1.8) = 2, so the
        // scale is 11.
        float sc = size / Math.max(bh, bw * (wings ? 1.8f : 1.2f));
        // Level, facing the viewer.
        e.field_6283 = 200f; e.field_6220 = 200f;
        e.method_36456(200f); e.field_6241 = 200f; e.field_6259 = 200f;
        e.method_36457(0f);
        try {
            class_490.method_48472(g, x, y, sc, new Vector3f(0f, bh / 2f, 0f),
                    new Quaternionf().rotateZ((float) Math.PI), null, e);
        } catch (Throwable t) {
            // One model failing must not stop the rest from drawing, and must
            // not be retried every frame.
            failed.add(key(s));
            // Dropping the cached entity along with the failed mark makes model() return null from
            // now on, so the item fallback is drawn instead.
            models.remove(key(s));
        }
    }

    private PokemonEntity model(Slice s) {
        String key = key(s);
        if (failed.contains(key)) return null;
        PokemonEntity e = models.get(key);
        if (e != null) return e;
        class_310 mc = class_310.method_1551();
        // No client world yields null without marking a failure, so the model is tried again on a
        // later frame.
        if (mc.field_1687 == null) return null;
        try {
            PokemonProperties props = new PokemonProperties();
            props.setSpecies(s.species);
            props.setLevel(Math.max(1, s.level));
            // Aspects carry gender and form; without them everything renders
            // as the species' default.
            Set<String> aspects = new HashSet<>();
            // Aspects may be separated by commas or whitespace; they are lowercased so "Shiny" and
            // "shiny" match.
            for (String p : s.aspects.split("[,\\s]+")) if (!p.isBlank()) aspects.add(p.trim().toLowerCase(Locale.ROOT));
            // Shiny is a flag on the properties rather than an aspect string,
            // so take it out of the set before the rest go on.
            if (aspects.remove("shiny")) props.setShiny(true);
            if (!aspects.isEmpty()) props.setAspects(aspects);
            // Build the entity in the client world; null when it can't be made.
            e = PokemonPreview.create(props, mc.field_1687);
            // A null entity is remembered as failed so it is not rebuilt every frame.
            if (e == null) { failed.add(key); return null; }
            // Aspects must reach the entity's own aspect set too, not just its
            // properties.
            if (!aspects.isEmpty()) e.method_5841().method_12778(
                    PokemonEntity.Companion.getASPECTS(), aspects);
            e.method_5875(true); // silent
            e.field_5960 = true;
            e.setEnablePoseTypeRecalculation(false); // keep the configured pose
            e.method_5841().method_12778(
                    PokemonEntity.Companion.getPOSE_TYPE(),
                    poseType(s.pose));
            e.method_18382();
            models.put(key, e);
            return e;
        } catch (Throwable t) {
            System.err.println("[TownExtend] roulette: couldn't show " + s.species + ": " + t);
            failed.add(key);
            return null;
        }
    }

    /**
     * The level is not part of the key, so slices that differ only by level share one entity built
     * with the first level seen.
     */
    private static String key(Slice s) { return s.species + "|" + s.aspects + "|" + s.pose; }

    /** Map the prize's configured pose name onto the enum, falling back to STAND. */
    private static PoseType poseType(String pose) {
        String p = pose == null ? "" : pose.trim().toUpperCase(Locale.ROOT);
        if (p.isEmpty()) return PoseType.STAND;
        // valueOf throws for names that aren't a constant, and those fall back to STAND.
        try { return PoseType.valueOf(p); }
        catch (Throwable t) { return PoseType.STAND; }
    }

    private void drawItem(class_332 g, class_1799 stack, float x, float y, float size) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x - size / 2f, y - size / 2f, 0);
        // Items draw 16 units square, so scaling by size/16 makes them size units wide, centred on
        // (x, y).
        pose.method_22905(size / 16f, size / 16f, 1f);
        g.method_51427(stack, 0, 0);
        pose.method_22909();
    }

    private static class_1792 item(String id) {
        try {
            class_2960 rl = class_2960.method_12829(id.trim().toLowerCase(Locale.ROOT));
            // Air marks "no such item" for the caller.
            if (rl == null || !class_7923.field_41178.method_10250(rl)) return class_1802.field_8162;
            return class_7923.field_41178.method_10223(rl);
        } catch (Throwable t) { return class_1802.field_8162; }
    }

    private int sliceAt(float mx, float my) {
        float dx = mx - CX, dy = my - CY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Hovering works only in the band from 16 out to the disc edge, so the hub and rim give no
        // slice.
        if (d < R_DISC - 62f || d > R_DISC) return -1; // dead centre / over the rim aren't prizes
        if (slices.isEmpty()) return -1;
        // Angle clockwise from 12 o'clock, matching the rotation maths.
        float ang = (float) Math.toDegrees(Math.atan2(dx, -dy));
        // Subtracting rot turns the screen angle back into the wheel's own frame, normalised to
        // [0, 360).
        float a = ((ang - rot) % 360f + 360f) % 360f;
        float acc = 0f;
        for (int i = 0; i < slices.size(); i++) { acc += span(i); if (a < acc) return i; }
        // Reached only if float rounding leaves the summed spans just short of the angle; the last
        // slice owns the seam.
        return slices.size() - 1;
    }

    private void tickSound() {
        // This point is 54.6 units above the centre, inside the 16–78 band sliceAt accepts, so it
        // always reads the slice under the needle.
        int i = sliceAt(CX, 119.4f);
        if (i >= 0 && i != lastTickSlice) {
            lastTickSlice = i;
            sound(class_3417.field_15204.comp_349(), 1.6f); // tick as a new slice passes the needle
        }
    }

    private static void sound(class_3414 ev, float pitch) {
        try { class_310.method_1551().method_1483().method_4873(class_1109.method_4757(ev, pitch, 0.6f)); }
        catch (Throwable ignored) {}
    }

    // --- Primitives ----------------------------------------------------------------

    /**
     * Filled flat triangle, emitted as a quad with a repeated last vertex.
     * Winding is normalised here rather than trusted to callers.
     */
    private static void tri(class_332 g, float x1, float y1, float x2, float y2, float x3, float y3, int argb) {
        // Fully transparent colours draw nothing.
        if ((argb >>> 24) == 0) return;
        // The sign of the cross product gives the winding. Swapping two vertices gives every
        // triangle the same order, however callers list their points.
        float cross = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
        if (cross > 0) {
            float tx = x2, ty = y2;
            x2 = x3; y2 = y3;
            x3 = tx; y3 = ty;
        }
        Matrix4f m = g.method_51448().method_23760().method_23761();
        class_4588 vc = g.method_51450().getBuffer(class_1921.method_51784());
        vc.method_22918(m, x1, y1, 0f).method_39415(argb);
        vc.method_22918(m, x2, y2, 0f).method_39415(argb);
        vc.method_22918(m, x3, y3, 0f).method_39415(argb);
        // Four vertices go in per shape, so the third is repeated and the fourth point adds no
        // area.
        vc.method_22918(m, x3, y3, 0f).method_39415(argb);
    }

    /**
     * Each vertex carries its own colour, and the GPU interpolates across the
     * face — so one triangle can be a smooth gradient.
     */
    private static void triGrad(class_332 g, float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3) {
        if ((c1 >>> 24) == 0 && (c2 >>> 24) == 0 && (c3 >>> 24) == 0) return;
        float cross = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
        if (cross > 0) {
            float tx = x2, ty = y2; int tc = c2;
            x2 = x3; y2 = y3; c2 = c3;
            x3 = tx; y3 = ty; c3 = tc;
        }
        Matrix4f m = g.method_51448().method_23760().method_23761();
        var vc = g.method_51450().getBuffer(class_1921.method_51784());
        vc.method_22918(m, x1, y1, 0f).method_39415(c1);
        vc.method_22918(m, x2, y2, 0f).method_39415(c2);
        vc.method_22918(m, x3, y3, 0f).method_39415(c3);
        vc.method_22918(m, x3, y3, 0f).method_39415(c3);
    }

    /** Vertical gradient: top colour → bottom colour. The standard "lit from above" fill. */
    private static void rectGrad(class_332 g, float x, float y, float w, float h, int top, int bottom) {
        if (w <= 0 || h <= 0) return;
        triGrad(g, x, y, top, x, y + h, bottom, x + w, y + h, bottom);
        triGrad(g, x, y, top, x + w, y + h, bottom, x + w, y, top);
    }

    /** Radial gradient disc: `inner` at the centre to `outer` at the edge. */
    private static void fanGrad(class_332 g, float cx, float cy, float r, int inner, int outer) {
        final int n = 48;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            triGrad(g, cx, cy, inner,
                    cx + r * (float) Math.cos(a0), cy + r * (float) Math.sin(a0), outer,
                    cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1), outer);
        }
    }

    /** Radial gradient annulus: `inner` at r0, `outer` at r1. */
    private static void ringGrad(class_332 g, float cx, float cy, float r0, float r1, int inner, int outer) {
        arcGrad(g, cx, cy, r0, r1, 0, 360, inner, outer);
    }

    /** Arc band whose colour blends across its radius. */
    private static void arcGrad(class_332 g, float cx, float cy, float r0, float r1,
                                float a0, float a1, int inner, int outer) {
        float span = a1 - a0;
        if (span <= 0) return;
        // About 4° per segment and never fewer than 2; a 90° arc uses 23.
        int n = Math.max(2, (int) Math.ceil(span / 4f));
        for (int i = 0; i < n; i++) {
            double t0 = Math.toRadians(a0 + span * i / n), t1 = Math.toRadians(a0 + span * (i + 1) / n);
            float s0 = (float) Math.sin(t0), c0 = (float) Math.cos(t0);
            float s1 = (float) Math.sin(t1), c1 = (float) Math.cos(t1);
            float ix0 = cx + r0 * s0, iy0 = cy - r0 * c0, ix1 = cx + r0 * s1, iy1 = cy - r0 * c1;
            float ox0 = cx + r1 * s0, oy0 = cy - r1 * c0, ox1 = cx + r1 * s1, oy1 = cy - r1 * c1;
            triGrad(g, ix0, iy0, inner, ox0, oy0, outer, ox1, oy1, outer);
            triGrad(g, ix0, iy0, inner, ox1, oy1, outer, ix1, iy1, inner);
        }
    }

    private static int alpha(int rgb, int a) {
        // Out-of-range alphas are clamped to 0..255, and any alpha already in rgb is replaced.
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    private static int darker(int argb, float f) {
        int a = argb >>> 24;
        int r = (int) (((argb >> 16) & 0xFF) * f);
        int green = (int) (((argb >> 8) & 0xFF) * f);
        int b = (int) ((argb & 0xFF) * f);
        return (a << 24) | (r << 16) | (green << 8) | b;
    }

    private static int mix(int c1, int c2, float t) {
        // t is clamped, so a blend never overshoots either colour.
        t = Math.max(0, Math.min(1, t));
        int a = (int) ((c1 >>> 24) + ((c2 >>> 24) - (c1 >>> 24)) * t);
        int r = (int) (((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * t);
        int green = (int) (((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * t);
        int b = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
        return (a << 24) | (r << 16) | (green << 8) | b;
    }

    private static void rect(class_332 g, float x, float y, float w, float h, int argb) {
        if (w <= 0 || h <= 0) return;
        tri(g, x, y, x, y + h, x + w, y + h, argb);
        tri(g, x, y, x + w, y + h, x + w, y, argb);
    }

    private static void roundRect(class_332 g, float x0, float y0, float x1, float y1, float r, int argb) {
        // The radius is clamped to half the shorter side, and below 0.5 the corners are skipped.
        r = Math.min(r, Math.min((x1 - x0) / 2f, (y1 - y0) / 2f));
        if (r <= 0.5f) { rect(g, x0, y0, x1 - x0, y1 - y0, argb); return; }
        rect(g, x0 + r, y0, x1 - x0 - 2 * r, y1 - y0, argb);
        rect(g, x0, y0 + r, r, y1 - y0 - 2 * r, argb);
        rect(g, x1 - r, y0 + r, r, y1 - y0 - 2 * r, argb);
        // Corner angles follow cos and sin with y pointing down, so 180° to 270° is the top-left
        // quarter.
        quarter(g, x0 + r, y0 + r, r, 180f, argb);
        quarter(g, x1 - r, y0 + r, r, 270f, argb);
        quarter(g, x1 - r, y1 - r, r, 0f, argb);
        quarter(g, x0 + r, y1 - r, r, 90f, argb);
    }

    private static void quarter(class_332 g, float cx, float cy, float r, float from, int argb) {
        int n = 6;
        for (int i = 0; i < n; i++) {
            double a0 = Math.toRadians(from + 90.0 * i / n), a1 = Math.toRadians(from + 90.0 * (i + 1) / n);
            tri(g, cx, cy, cx + r * (float) Math.cos(a0), cy + r * (float) Math.sin(a0),
                    cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1), argb);
        }
    }

    private static void circle(class_332 g, float cx, float cy, float r, int argb) {
        arc(g, cx, cy, 0, r, 0, 360, argb);
    }

    private static void ring(class_332 g, float cx, float cy, float r0, float r1, int argb) {
        arc(g, cx, cy, r0, r1, 0, 360, argb);
    }

    /** Annular arc band from r0..r1 spanning degrees a0..a1 (0 at 12 o'clock, clockwise). */
    private static void arc(class_332 g, float cx, float cy, float r0, float r1, float a0, float a1, int argb) {
        float span = a1 - a0;
        if (span <= 0) return;
        int n = Math.max(2, (int) Math.ceil(span / 4f)); // ~4° per segment: smooth rim, cheap fill
        for (int i = 0; i < n; i++) {
            double t0 = Math.toRadians(a0 + span * i / n);
            double t1 = Math.toRadians(a0 + span * (i + 1) / n);
            float s0 = (float) Math.sin(t0), c0 = (float) Math.cos(t0);
            float s1 = (float) Math.sin(t1), c1 = (float) Math.cos(t1);
            float ox0 = cx + r1 * s0, oy0 = cy - r1 * c0;
            float ox1 = cx + r1 * s1, oy1 = cy - r1 * c1;
            // With no inner radius the band becomes a fan from the centre.
            if (r0 <= 0.01f) {
                tri(g, cx, cy, ox0, oy0, ox1, oy1, argb);
            } else {
                float ix0 = cx + r0 * s0, iy0 = cy - r0 * c0;
                float ix1 = cx + r0 * s1, iy1 = cy - r0 * c1;
                tri(g, ix0, iy0, ox0, oy0, ox1, oy1, argb);
                tri(g, ix0, iy0, ox1, oy1, ix1, iy1, argb);
            }
        }
    }

    /** A thick line from the wheel centre out along angle `a`. */
    private static void line(class_332 g, float a, float r0, float r1, float half, int argb) {
        double t = Math.toRadians(a);
        float s = (float) Math.sin(t), c = (float) Math.cos(t);
        // (cos, sin) is perpendicular to the (sin, -cos) direction of the line.
        float px = c * half, py = s * half; // perpendicular offset
        float x0 = CX + r0 * s, y0 = CY - r0 * c;
        float x1 = CX + r1 * s, y1 = CY - r1 * c;
        tri(g, x0 - px, y0 - py, x1 - px, y1 - py, x1 + px, y1 + py, argb);
        tri(g, x0 - px, y0 - py, x1 + px, y1 + py, x0 + px, y0 + py, argb);
    }

    private void text(class_332 g, String s, float x, float y, float sc, int color, boolean shadow) {
        if (s == null || s.isEmpty()) return;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0);
        pose.method_22905(sc, sc, 1f);
        g.method_51433(field_22793, s, 0, 0, color, shadow);
        pose.method_22909();
    }

    private void centered(class_332 g, String s, float cx, float y, float sc, int color, boolean shadow) {
        if (s == null || s.isEmpty()) return;
        text(g, s, cx - field_22793.method_1727(s) * sc / 2f, y, sc, color, shadow);
    }

    /** Brighten any ARGB colour toward white — used for the wedge bands and the winner flash. */
    private static int lighter(int argb, float f) {
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xFF, green = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Moves each channel toward 255 by the fraction f: r = 100 with f = 0.5 gives 177. Alpha
        // is kept.
        r += (int) ((255 - r) * f);
        green += (int) ((255 - green) * f);
        b += (int) ((255 - b) * f);
        return (a << 24) | (r << 16) | (green << 8) | b;
    }

    private static float frac(float v) { return v - (float) Math.floor(v); }

    private static String clock(long s) {
        // 3725 seconds reads "01:02:05". Hours are not wrapped at 24.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    // --- JSON accessors (defensive: a missing field never crashes a frame) ---------

    static String str(JsonObject o, String k) {
        // A missing key, JSON null or a value that can't be read as a string gives "".
        try { JsonElement e = o == null ? null : o.get(k); return e != null && !e.isJsonNull() ? e.getAsString() : ""; }
        catch (Throwable t) { return ""; }
    }

    static long num(JsonObject o, String k) {
        try { JsonElement e = o == null ? null : o.get(k); return e != null && !e.isJsonNull() ? e.getAsLong() : 0; }
        catch (Throwable t) { return 0; }
    }

    static double dbl(JsonObject o, String k) {
        try { JsonElement e = o == null ? null : o.get(k); return e != null && !e.isJsonNull() ? e.getAsDouble() : 0; }
        catch (Throwable t) { return 0; }
    }

    static boolean bool(JsonObject o, String k) {
        try { JsonElement e = o == null ? null : o.get(k); return e != null && !e.isJsonNull() && e.getAsBoolean(); }
        catch (Throwable t) { return false; }
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // A missing or non-array value gives a fresh empty array, never null.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}

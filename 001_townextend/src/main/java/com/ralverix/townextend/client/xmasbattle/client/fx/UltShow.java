package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Client-side visuals for ultimate abilities, driven by JSON messages.
 *
 * <p>Stage "end" kills every effect of the cast, stage "block" draws a ring under the blocking
 * entity, and any other stage starts the show for the given kind:</p>
 * <ul>
 *   <li>{@code storm} : spinning rings around the caster plus rising cubes, sparks and element particles</li>
 *   <li>{@code shield} : a ground ring and sparks under each teammate</li>
 *   <li>{@code rally} : two cubes orbiting the caster</li>
 *   <li>{@code heal} : a ground ring, rising plus signs and sparks on each teammate</li>
 *   <li>{@code stun} : repeated, growing shockwaves</li>
 *   <li>anything else : bolts (electric) or falling cubes crashing down inside the radius</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class UltShow {

    private UltShow() {}

    private static final Random RNG = new Random();

    private static final Fx.Mesh CUBE = cube();
    private static final Fx.Mesh RING = ring(56, 0.016f);
    private static final Fx.Mesh DOME = dome();
    private static final Fx.Mesh BOLT = bolt();
    private static final Fx.Mesh PLUS = plus();

    /** Unit cube centred on the origin. */
    private static Fx.Mesh cube() {
        List<Float> verts = new ArrayList<>();
        List<Float> normals = new ArrayList<>();
        Fx.Mesh.box(verts, normals, -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f, 0f, 0f, 1f, 1f);
        return Fx.Mesh.of(verts, normals);
    }

    private static Fx.Mesh ring(int count, float half) {
        List<Float> verts = new ArrayList<>();
        List<Float> normals = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double angle = 2.0 * Math.PI * i / count;
            float x = (float) Math.cos(angle);
            float z = (float) Math.sin(angle);
            // Boxes alternate between full and 0.6 size so the ring reads as beaded. 56 boxes are
            // spaced about 0.112 radians apart on a unit circle.
            float h = (i % 2 == 0) ? half : half * 0.6f;
            Fx.Mesh.box(verts, normals, x - h, 0f, z - h, x + h, h * 2f, z + h, 0f, 0f, 1f, 1f);
        }
        return Fx.Mesh.of(verts, normals);
    }

    /**
     * Half-sphere shell made of small cubes on a 0.125 grid: only cells with even coordinate parity
     * whose centre lies between radius 0.9 and 1.0 are kept.
     */
    private static Fx.Mesh dome() {
        List<Float> verts = new ArrayList<>();
        List<Float> normals = new ArrayList<>();
        float step = 0.125f;
        float half = step * 0.5f;
        for (int ix = -8; ix <= 8; ix++) {
            for (int iy = 0; iy <= 8; iy++) {
                for (int iz = -8; iz <= 8; iz++) {
                    // Only cells with even coordinate sum are kept, a checkerboard that halves the
                    // cube count.
                    if (((ix + iy + iz) & 1) != 0) continue;
                    float x = ix * step;
                    float y = iy * step;
                    float z = iz * step;
                    double r = Math.sqrt(x * x + y * y + z * z);
                    if (r < 0.9 || r > 1.0) continue;
                    Fx.Mesh.box(verts, normals, x - half, y - half, z - half, x + half, y + half, z + half, 0f, 0f, 1f, 1f);
                }
            }
        }
        return Fx.Mesh.of(verts, normals);
    }

    /**
     * Lightning-bolt mesh standing upright on the origin: 8 thin stacked segments, each slightly
     * offset on x and z so the column looks jagged.
     */
    private static Fx.Mesh bolt() {
        List<Float> verts = new ArrayList<>();
        List<Float> normals = new ArrayList<>();
        float[] off = {0f, 0.035f, -0.02f, 0.045f, 0.005f, -0.04f, 0.02f, 0f};
        float w = 0.012f;
        for (int i = 0; i < 8; i++) {
            float x = off[i];
            // z reads the offset table backwards at 0.7 strength, so the x and z wobble differ.
            float z = off[7 - i] * 0.7f;
            // Segment i spans i/8 to (i+1)/8, so the bolt is one unit tall before scaling.
            Fx.Mesh.box(verts, normals, x - w, i / 8f, z - w, x + w, (i + 1) / 8f, z + w, 0f, 0f, 1f, 1f);
        }
        return Fx.Mesh.of(verts, normals);
    }

    /** Plus sign made of two crossed boxes, used by the heal effect. */
    private static Fx.Mesh plus() {
        List<Float> verts = new ArrayList<>();
        List<Float> normals = new ArrayList<>();
        Fx.Mesh.box(verts, normals, -0.12f, -0.4f, -0.12f, 0.12f, 0.4f, 0.12f, 0f, 0f, 1f, 1f);
        Fx.Mesh.box(verts, normals, -0.4f, -0.12f, -0.12f, 0.4f, 0.12f, 0.12f, 0f, 0f, 1f, 1f);
        return Fx.Mesh.of(verts, normals);
    }

    private static int color(String el) {
        switch (el) {
            case "fire": return 0xFF7A1A;
            case "electric": return 0xFFE632;
            case "ice": return 0x99E6FF;
            case "fighting": return 0x4DB3FF;
            case "poison": return 0xA040C8;
            case "ground": case "rock": return 0xD9B373;
            case "flying": return 0xBFE6FF;
            case "psychic": return 0xFF66B2;
            case "ghost": return 0x664D99;
            case "dragon": return 0x7358F2;
            case "steel": return 0xC0CCD8;
            case "fairy": return 0xFFB3D9;
            default: return 0xFFFFFF;
        }
    }

    /** Creates a mesh effect with the shared settings and registers it with the engine. */
    private static Fx.MeshFx piece(Fx.Mesh mesh, class_243 at, int life, int color, float scale0,
                                   float scale1, float alpha, boolean glow, int cast) {
        Fx.MeshFx fx = new Fx.MeshFx(mesh, at, life);
        fx.color = color;
        fx.alpha = alpha;
        fx.add = false;
        fx.glow = glow;
        fx.glowColor = color;
        fx.scale0 = scale0;
        fx.scale1 = scale1;
        fx.in = 0.05f;
        fx.out = 0.3f;
        fx.castId = cast;
        return FxEngine.add(fx);
    }

    private static class_243 inDisc(class_243 c, double r) {
        double a = RNG.nextDouble() * Math.PI * 2.0;
        // The square root spreads points evenly over the disc's area. Without it, points would
        // bunch towards the centre.
        double d = Math.sqrt(RNG.nextDouble()) * r;
        // The probe starts 1.5 above the centre. If Trail.floor returns null, the point keeps the
        // centre's own height.
        class_243 p = new class_243(c.field_1352 + Math.cos(a) * d, c.field_1351 + 1.5, c.field_1350 + Math.sin(a) * d);
        class_243 floor = Trail.floor(p);
        return floor != null ? floor : new class_243(p.field_1352, c.field_1351, p.field_1350);
    }

    private static class_1297 entity(int id) {
        class_310 mc = class_310.method_1551();
        // Returns null while no world is loaded.
        return mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
    }

    /** A burst of small rising sparks fading from white to the given colour. */
    private static void sparks(class_243 at, int n, int color, float spread, float up) {
        for (int i = 0; i < n; i++) {
            class_243 p = at.method_1031((RNG.nextDouble() - 0.5) * spread, RNG.nextDouble() * 0.4, (RNG.nextDouble() - 0.5) * spread);
            FxEngine.part(Tex.WHITE, true).at(p)
                    .vel(new class_243(0, up * (0.6 + RNG.nextDouble() * 0.8), 0))
                    .life(10 + RNG.nextInt(8)).size(0.14f, 0.03f).col(0xFFFFFF, color).grav(0).drag(0.94f)
                    .fadeIn(0f);
        }
    }

    /** A layered shockwave: two counter-spinning rings, a ground ring, a flash and a debris ring. */
    private static void shock(class_243 at, float r, int color, int cast) {
        // RING has unit radius, so a final scale of r makes the wave end at the requested radius.
        piece(RING, at.method_1031(0, 0.1, 0), 12, 0xFFFFFF, r * 0.15f, r, 1f, false, cast).dyaw = 6f;
        piece(RING, at.method_1031(0, 0.3, 0), 15, color, r * 0.1f, r * 0.93f, 1f, false, cast).dyaw = -6f;
        Kit.groundRing(at.method_1031(0, 0.05, 0), 0.5f, r, color, 10);
        // The flash and debris sizes grow with the radius but are capped at 6 and 4.
        Kit.flash(at.method_1031(0, 1.0, 0), Math.min(6f, r * 0.5f), color, 6);
        Pow.debrisRing(at, Math.min(4f, r * 0.4f), color, 1.2f);
    }

    /** The shared landing impact: burst, debris ring, ground ring, element impact and a particle. */
    private static void crash(class_243 p, String el, int color) {
        Pow.burst(p.method_1031(0, 0.4, 0), color, 1.6f, true);
        Pow.debrisRing(p, 1.6f, color, 1.0f);
        Kit.groundRing(p.method_1031(0, 0.05, 0), 0.3f, 2.6f, color, 8);
        Trail.impact(p, el, false, 1.6f, true);
        Mc.put(class_2398.field_11236, p.method_1031(0, 0.6, 0), 0, 0, 0);
    }

    public static void play(JsonObject o) {
        try {
            String stage = str(o, "stage");
            String kind = str(o, "kind");
            String el = str(o, "element");
            int id = num(o, "id");
            // The low 16 bits of the id are offset into a separate cast-id range, so 70000 gives
            // 70000 & 0xFFFF = 4464 and cast 904464. Ids that match in those bits share a cast,
            // and the "end" message must carry the same id as the start to stop it.
            int cast = 900000 + (id & 0xFFFF);
            int color = color(el);
            // A missing or non-positive duration still runs for one second.
            int seconds = Math.max(1, num(o, "seconds"));
            // A missing radius means 10, and any value is clamped to 2..24, so 30 becomes 24 and
            // 0.5 becomes 2.
            float r = (float) Math.max(2.0, Math.min(24.0, o.has("radius") ? o.get("radius").getAsDouble() : 10.0));

            class_1297 me = entity(id);
            // If the caster is not loaded, the message coordinates are used instead, and missing
            // ones count as 0.
            class_243 at = me != null ? me.method_19538()
                    : new class_243(dbl(o, "x"), dbl(o, "y"), dbl(o, "z"));

            List<class_1297> team = new ArrayList<>();
            if (o.has("team")) {
                JsonArray ids = o.getAsJsonArray("team");
                for (int i = 0; i < ids.size(); i++) {
                    // Ids whose entity is not loaded are skipped. An empty team leaves heal and
                    // shield with only the opening shockwave.
                    class_1297 e = entity(ids.get(i).getAsInt());
                    if (e != null) team.add(e);
                }
            }

            // A missing stage reads as "", which falls to default and starts the show. A missing
            // kind likewise gives the strike effect, and a missing element gives white.
            switch (stage) {
                case "end":
                    FxEngine.kill(cast, -1);
                    break;
                case "block": {
                    class_1297 s = entity(num(o, "santa"));
                    if (s != null) {
                        float sr = reach(s);
                        // The ring spans 0.8 to 1.5 times the blocker's reach.
                        Kit.groundRing(s.method_19538().method_1031(0, 0.05, 0), sr * 0.8f, sr * 1.5f, color, 7);
                    }
                    break;
                }
                default: {// any other stage starts the show
                    start(kind, el, color, r, seconds, id, at, team, cast);
                    break;
                }
            }
        } catch (Throwable ignored) {
            // effects are cosmetic, failures are ignored
        }
    }

    private static void start(String kind, String el, int color, float r, int seconds, int id,
                              class_243 at, List<class_1297> team, int cast) {
        // Rally and heal get a fixed 3-block shockwave rather than the requested radius.
        boolean area = !"rally".equals(kind) && !"heal".equals(kind);
        shock(at, area ? r : 3.0f, color, cast);
        // The mark size is 0.3 of the radius, capped at 3, so r = 10 gives 3 and r = 2 gives 0.6.
        Trail.mark(at, Trail.kindOf(el, false), Math.min(3f, r * 0.3f), 90);

        switch (kind) {
            case "rally": {// two cubes orbit the caster at changing heights
                // seconds * 20 converts to ticks at the game's 20 ticks per second.
                Extra.Emitter em = Extra.every(seconds * 20, 2, age -> {
                    class_1297 c1 = entity(id);
                    if (c1 == null) return;
                    double a = age * 0.45;
                    double h = c1.method_17682();
                    for (int i = 0; i < 2; i++) {
                        // The i * PI term puts the two cubes on opposite sides at radius 1.1. (age
                        // / 2 + i) % 3 steps their height through 0.3, 0.5 and 0.7 of the caster's
                        // height.
                        class_243 p = c1.method_19538().method_1031(Math.cos(a + i * Math.PI) * 1.1, h * (0.3 + 0.4 * ((age / 2 + i) % 3) / 2.0), Math.sin(a + i * Math.PI) * 1.1);
                        piece(CUBE, p, 7, i == 0 ? color : 0xFFFFFF, 0.24f, 0.06f, 1f, true, cast);
                    }
                    if (age % 6 == 0) sparks(c1.method_19538(), 4, color, 1.2f, 0.14f);
                });
                // Every effect and emitter takes the cast id, so that the "end" stage can remove
                // it.
                em.castId = cast;
                break;
            }
            case "heal": {// ground ring, rising plus signs and sparks on each teammate
                for (class_1297 e : team) {
                    Kit.groundRing(e.method_19538().method_1031(0, 0.05, 0), 0.3f, reach(e) * 1.2f, 0x7DFF9A, 12);
                    for (int i = 0; i < 6; i++) {
                        class_243 p = e.method_19538().method_1031((RNG.nextDouble() - 0.5) * 1.6, 0.3 + RNG.nextDouble() * e.method_17682(), (RNG.nextDouble() - 0.5) * 1.6);
                        Fx.MeshFx c = piece(PLUS, p, 22 + RNG.nextInt(8), i % 2 == 0 ? 0x7DFF9A : color, 0.5f, 0.35f, 1f, true, cast);
                        c.vel = new class_243(0, 0.07, 0);
                        c.dyaw = 5f;
                    }
                    sparks(e.method_19538(), 12, 0x7DFF9A, 1.6f, 0.15f);
                }
                break;
            }
            case "stun": {// repeated shockwaves that grow with each pulse
                Extra.Emitter em = Extra.every(13, 6, age -> {
                    // Each pulse is larger: 0.6 of the radius at age 0, and the full radius by age
                    // 12 (6 then 10 blocks for r = 10).
                    shock(at, r * (0.6f + age / 30f), color, cast);
                });
                em.castId = cast;
                break;
            }
            case "storm":
                storm(el, color, r, seconds, id, at, cast);
                break;
            case "shield": {// ground ring and sparks under each teammate
                for (class_1297 e : team) {
                    float er = reach(e);
                    Kit.groundRing(e.method_19538().method_1031(0, 0.05, 0), 0.3f, er * 1.3f, color, 10);
                    sparks(e.method_19538(), 10, color, er, 0.12f);
                }
                break;
            }
            default: {// strikes inside the radius: bolts for electric, falling cubes otherwise
                    boolean electric = "electric".equals(el);
                    Extra.Emitter em = Extra.every(20, 2, age -> {
                        class_243 p = inDisc(at, r);
                        if (electric) {
                            piece(BOLT, p, 5, 0xFFFFFF, 14f, 14f, 1f, true, cast);
                            // The second bolt is slightly offset, larger, fainter and randomly
                            // turned, which doubles the stroke.
                            piece(BOLT, p.method_1031(0.05, 0, 0.05), 7, color, 15f, 15f, 0.7f, false, cast).yaw = RNG.nextInt(360);
                            crash(p, el, color);
                        } else {
                            // a cube falls from above onto the spot and crashes when it lands
                            class_243 from = p.method_1031((RNG.nextDouble() - 0.5) * 5.0, 13.0, (RNG.nextDouble() - 0.5) * 5.0);
                            Fx.MeshFx rock = piece(CUBE, from, 9, color, 0.9f, 0.9f, 1f, true, cast);
                            // One eighth of the drop per step, so eight velocity steps carry the
                            // cube from its start 13 blocks up to p (about -1.625 per step
                            // vertically). Its life of 9 and the landing emitter's age 8 check are
                            // tuned to this.
                            rock.vel = p.method_1020(from).method_1021(1.0 / 8);
                            rock.dyaw = 20f;
                            rock.dpitch = 14f;
                            Fx.MeshFx core = piece(CUBE, from, 9, 0xFFFFFF, 0.5f, 0.5f, 1f, false, cast);
                            // The core shares the rock's velocity so the white centre falls inside
                            // the coloured cube.
                            core.vel = rock.vel;
                            com.ralverix.townextend.client.xmasbattle.client.fx.Extra.Emitter land = Extra.every(9, 8, landAge -> {
                                // The crash fires only once the cube has arrived. Keep this age in
                                // step with the divisor of 8 used for the velocity.
                                if (landAge >= 8) crash(p, el, color);
                            });
                            land.castId = cast;
                        }
                    });
                    em.castId = cast;
                }
            }
    }

    /**
     * Storm kind: two counter-spinning rings that follow the caster, plus rising cubes, sparks,
     * trail marks and element-specific particles inside the radius for the whole duration.
     */
    private static void storm(String el, int color, float r, int seconds, int id, class_243 at, int cast) {
        int life = seconds * 20;
        class_1297 me = entity(id);
        for (int k = 0; k < 2; k++) {
            Fx.MeshFx edge = piece(RING, at.method_1031(0, 0.15 + k * 0.5, 0), life, k == 0 ? color : 0xFFFFFF,
                    r * 0.3f, k == 0 ? r : r * 0.97f, k == 0 ? 1f : 0.8f, false, cast);
            // The rings follow the caster only if it was loaded at start. Otherwise they stay at
            // the start point.
            if (me != null) edge.anchor = Fx.Anchor.on(me, 0f + k * 0.25f);
            edge.dyaw = k == 0 ? 2.5f : -3.5f;
        }

        String mark = Trail.trailOf(el);

        Extra.Emitter em = Extra.every(life, 3, age -> {
            class_1297 c = entity(id);
            // If the caster is gone, emission continues around the start point.
            class_243 center = c != null ? c.method_19538() : at;
            for (int i = 0; i < 3; i++) {
                class_243 p = inDisc(center, r);
                // rising, spinning cubes
                Fx.MeshFx cube = piece(CUBE, p.method_1031(0, 0.2, 0), 14, i == 0 ? 0xFFFFFF : color, 0.34f, 0.1f, 1f, true, cast);
                cube.vel = new class_243(0, 0.22 + RNG.nextDouble() * 0.12, 0);
                cube.dyaw = 12f;
                sparks(p, 3, color, 0.8f, 0.16f);
                // Only the first of the three points leaves a mark, and a null trail type leaves
                // none.
                if (i == 0 && mark != null) Trail.mark(p, mark, 0.7f + RNG.nextFloat() * 0.5f, 60);
                // Extra bolts appear only on every sixth age, and only at the first point.
                if ("electric".equals(el) && i == 0 && age % 6 == 0) {
                    piece(BOLT, p, 5, 0xFFFFFF, 12f, 12f, 1f, true, cast);
                }
                if ("fire".equals(el)) Mc.put(class_2398.field_11240, p.method_1031(0, 0.3, 0), 0, 0.06, 0);
                if ("poison".equals(el)) Mc.put(class_2398.field_11249, p.method_1031(0, 0.4, 0), 0, 0.02, 0);
                if ("flying".equals(el)) Mc.put(class_2398.field_11204, p.method_1031(0, 0.6, 0), (RNG.nextDouble() - 0.5) * 0.3, 0.05, (RNG.nextDouble() - 0.5) * 0.3);
                if ("ice".equals(el)) Mc.put(class_2398.field_28013, p.method_1031(0, 0.6, 0), 0, 0.03, 0);
            }
        });
        em.castId = cast;
    }

    private static float reach(class_1297 e) {
        // The value is never below 1.6. A width of 0.6 gives 0.54 + 0.9 = 1.44, which is raised to
        // 1.6, while a width of 1.4 gives 2.16.
        return Math.max(1.6f, e.method_17681() * 0.9f + 0.9f);
    }

    // --------------------------- json helpers ----------------------------------------

    private static String str(JsonObject o, String k) {
        // Missing and JSON-null keys give "" or 0. Values that cannot be converted throw, and play
        // drops the whole message, though effects already added stay.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    private static double dbl(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }
}

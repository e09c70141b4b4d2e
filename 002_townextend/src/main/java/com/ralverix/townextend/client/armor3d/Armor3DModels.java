package com.ralverix.townextend.client.armor3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.emote.EmoteAnimation;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Cargador y registro de modelos 3D desde `armor3d/registry2.json` o
 * `armor3d/registry.json`. Para cada entrada del registro se intenta
 * cargar `armor3d/<model>.json`; si no existe pero la pack trae
 * `<model>.bbmodel`, se carga directo con `BBModelLoader`.
 */
@Environment(EnvType.CLIENT)
public final class Armor3DModels {

    /** Una entrada del registro para item + CMD. grip = pixel de la pieza
     *  que se pega a la mano; null = default del modelo. pose = postura del
     *  avatar. replace = false cuando mode es "add": el avatar mantiene su
     *  pieza base y solo se añaden las piezas 3D encima. fpOffset/fpRot/
     *  fpScale ajustan la primera persona y groundScale la escala en suelo.
     *  hideLayer/hideSkin ocultan la capa y/o la piel del avatar. Todos los
     *  campos opcionales pueden faltar en el registro. */
    @Environment(EnvType.CLIENT)
    public record Entry(String model, String piece, boolean replace,
                        float @Nullable [] grip, @Nullable String pose,
                        @Nullable Float tilt, float @Nullable [] handOffset,
                        float @Nullable [] rot,
                        float @Nullable [] fpOffset, float @Nullable [] fpRot,
                        @Nullable Float fpScale, @Nullable Float groundScale,
                        boolean hideLayer, boolean hideSkin, @Nullable Transform transform) {

        /** The same entry with another pose transform. */
        Entry withTransform(@Nullable Transform t) {
            return new Entry(model, piece, replace, grip, pose, tilt, handOffset, rot, fpOffset, fpRot, fpScale,
                    groundScale, hideLayer, hideSkin, t);
        }

        /** The same entry with other first-person fields. */
        Entry withFirstPerson(float @Nullable [] off, float @Nullable [] r, @Nullable Float scale) {
            return new Entry(model, piece, replace, grip, pose, tilt, handOffset, rot, off, r, scale,
                    groundScale, hideLayer, hideSkin, transform);
        }
    }

    /**
     * Pose transform of a piece: offset in pixels (x to the player's right, y up, z back),
     * rotation in degrees as Blockbench turns a group, scale per axis, about the pivot (Blockbench
     * coordinates; null = the bone's own pivot).
     */
    @Environment(EnvType.CLIENT)
    public record Transform(float[] offset, float[] rotation, float[] scale, float @Nullable [] pivot) {
        public static final Transform IDENTITY = new Transform(new float[]{0, 0, 0}, new float[]{0, 0, 0},
                new float[]{1, 1, 1}, null);

        public boolean isIdentity() {
            return isZero(offset) && isZero(rotation) && scale[0] == 1 && scale[1] == 1 && scale[2] == 1;
        }

        public String describe() {
            List<String> parts = new ArrayList<>();
            if (!isZero(offset)) parts.add("offset " + fmt3(offset));
            if (!isZero(rotation)) parts.add("rotation " + fmt3(rotation));
            if (scale[0] != 1 || scale[1] != 1 || scale[2] != 1) parts.add("scale " + fmt3(scale));
            if (pivot != null) parts.add("pivot " + fmt3(pivot));
            return parts.isEmpty() ? "ninguno" : String.join(" ", parts);
        }

        public Transform withOffset(float[] v) { return new Transform(v.clone(), rotation, scale, pivot); }

        public Transform withRotation(float[] v) { return new Transform(offset, v.clone(), scale, pivot); }

        public Transform withScale(float[] v) { return new Transform(offset, rotation, v.clone(), pivot); }

        public Transform withPivot(float[] v) { return new Transform(offset, rotation, scale, v.clone()); }

        /** Largest absolute scale of the three axes. */
        public float maxScale() {
            return Math.max(Math.abs(scale[0]), Math.max(Math.abs(scale[1]), Math.abs(scale[2])));
        }

        /** Length of the offset, in pixels. */
        public float offsetLength() {
            return (float) Math.sqrt(offset[0] * offset[0] + offset[1] * offset[1] + offset[2] * offset[2]);
        }

        private static boolean isZero(float[] v) {
            return v[0] == 0 && v[1] == 0 && v[2] == 0;
        }
    }

    /** Cara de cuatro vertices: pos = 4 x [x, y, z], uv = 4 x [u, v], normal = [x, y, z]. */
    @Environment(EnvType.CLIENT)
    public record Quad(float[] pos, float[] uv, float[] normal) {
    }

    /** Nodo de esqueleto Blockbench. */
    @Environment(EnvType.CLIENT)
    public static final class Bone {
        public String name;
        public String anchor;
        public @Nullable String parentBone;
        /**
         * pivot and rest take whatever length the JSON array has; floats does not enforce three
         * values.
         */
        public float[] pivot, rest;
        public String piece;
        public final List<Quad> quads = new ArrayList<>();
        public final List<Bone> children = new ArrayList<>();
    }

    /** Modelo resuelto: jerarquia de huesos. */
    @Environment(EnvType.CLIENT)
    public static final class Model {
        public String id;
        public class_1921 renderType;
        /**
         * Only the first three JSON values are copied in; missing ones stay 0.
         */
        public float[] offset = {0, 0, 0};
        /**
            * Punto de agarre por defecto del item. Para modelos cargados
            * de .bbmodel lo deriva computeDefaultGrip del centro de la
            * geometria.
            */
        public float[] defaultGrip = {0, 8, 0};

        public final List<Bone> roots = new ArrayList<>();
        /**
         * Keyed by bone name, so a duplicate name replaces the earlier bone, and that bone never
         * enters the hierarchy.
         */
        public final Map<String, Bone> byName = new HashMap<>();
        public @Nullable EmoteAnimation idle;
        /** Face UV mapping the model was built with ("legacy", "blockbench", or "json"), and why. */
        public String uvMode = "json";
        public String uvNote = "json convertido: uv tal cual";
        /** The file is an emote rig: its pieces only move with an emote of the same name. */
        public boolean emoteRig;
        /** Every animation of the file, by its name in the file. */
        public final Map<String, EmoteAnimation> animations = new LinkedHashMap<>();
        /** Hand marker (group "hand") and tip marker (group "tip"), in blocks, in the piece's frame. */
        boolean hand;
        public final Vector3f handPos = new Vector3f();
        public @Nullable Vector3f tipPos;
        /** Cached extents per piece (and rod tips), filled by the culling and rod-tip code. */
        public final Map<String, float[]> extents = new HashMap<>();

        public boolean hasHand() {
            return hand;
        }

        /** The animation a back piece loops: the one named "idle", else the first. */
        @Nullable
        public EmoteAnimation backIdle() {
            EmoteAnimation named = animations.get("idle");
            return named != null ? named : idle;
        }

        /**
         * The animation for an emote: the one with its name, or the one the emote's name ends with
         * as "_name". A back piece first looks for "name_back".
         */
        @Nullable
        public EmoteAnimation forEmote(String emote, boolean back) {
            EmoteAnimation a = back ? animations.get(emote + "_back") : null;
            if (a == null) a = animations.get(emote);
            if (a != null) return a;
            for (Map.Entry<String, EmoteAnimation> e : animations.entrySet()) {
                if (emote.endsWith("_" + e.getKey())) return e.getValue();
            }
            return null;
        }
    }

    /**
     * Keyed as "item#cmd", for example "minecraft:stick#12". A later entry with the same key
     * replaces the earlier one, so each key holds exactly one piece.
     */
    private static final Map<String, Entry> REGISTRY = new HashMap<>();

    /** Modelos cargados por id. */
    private static final Map<String, Model> MODELS = new HashMap<>();

    private static boolean loaded = false;

    /** Registry entries as read from the file, before live adjustments. */
    private static final Map<String, Entry> BASE = new HashMap<>();
    /** The JSON object of each entry, for fieldsOf and lineFor. */
    private static final Map<String, JsonObject> RAW = new HashMap<>();
    /** Live (unsaved) adjustments; they outlive reloads until the game closes. */
    private static final Map<String, Transform> LIVE = new HashMap<>();
    private static final Map<String, Entry> LIVE_FP = new HashMap<>();
    private static final List<String> WARNINGS = new ArrayList<>();
    private static final Map<String, String> BROKEN = new LinkedHashMap<>();
    private static BBFaces.UvMode packUv = BBFaces.UvMode.LEGACY;
    private static @Nullable BBFaces.UvMode uvOverride;
    private static @Nullable class_3300 lastManager;
    /** Bumped by every reload, so caches built from models know to rebuild. */
    private static int generation;

    /** Contadores para diagnostico. */
    public static final AtomicInteger DRAWN = new AtomicInteger();
    public static final AtomicInteger FAILED = new AtomicInteger();

    private Armor3DModels() {}

    /**
     * Busca una entrada por item + CMD + pieza ("helmet"|"chestplate"|
     * "leggings"|"boots").
     */
    @Nullable
    public static Entry lookup(String itemId, int cmd, class_1304 slot) {
        ensureLoaded();
        Entry e = REGISTRY.get(itemId + "#" + cmd);
        if (e == null) return null;
        // Slots other than the four armor slots map to "", which matches no piece, so the result
        // is null.
        String key = switch (slot) {
            case field_6169 -> "helmet";
            case field_6174 -> "chestplate";
            case field_6172 -> "leggings";
            case field_6166 -> "boots";
            default -> "";
        };
        // This is also null when the key exists but belongs to a different piece.
        return key.equals(e.piece()) ? e : null;
    }

    /**
     * Entrada de una pieza "back" por item + CMD. Mismo patrón de
     * consulta que `lookup`.
     */
    @Nullable
    public static Entry lookupBack(String itemId, int cmd) {
        ensureLoaded();
        Entry e = REGISTRY.get(itemId + "#" + cmd);
        // Only entries whose piece is "back" are returned.
        return (e != null && "back".equals(e.piece())) ? e : null;
    }

    /**
     * Entrada de una pieza "held" por item + CMD.
     */
    @Nullable
    public static Entry lookupHeld(String itemId, int cmd) {
        ensureLoaded();
        Entry e = REGISTRY.get(itemId + "#" + cmd);
        return (e != null && "held".equals(e.piece())) ? e : null;
    }

    /**
     * Busca la pieza "back" o "held" de un item + CMD para el render en
     * suelo.
     */
    @Nullable
    public static Entry lookupGround(String itemId, int cmd) {
        ensureLoaded();
        Entry e = REGISTRY.get(itemId + "#" + cmd);
        return (e != null && ("back".equals(e.piece()) || "held".equals(e.piece()))) ? e : null;
    }

    @Nullable
    public static Model model(String id) {
        ensureLoaded();
        // This is null for unknown ids and after a reload that failed.
        return MODELS.get(id);
    }

    /** The entry for item + CMD whatever its piece. */
    @Nullable
    public static Entry lookupAny(String itemId, int cmd) {
        ensureLoaded();
        return REGISTRY.get(itemId + "#" + cmd);
    }

    @Nullable
    public static Entry byKey(String key) {
        ensureLoaded();
        return REGISTRY.get(key);
    }

    public static Map<String, Entry> registryView() {
        ensureLoaded();
        return Collections.unmodifiableMap(REGISTRY);
    }

    public static Map<String, Model> modelsView() {
        ensureLoaded();
        return Collections.unmodifiableMap(MODELS);
    }

    public static Map<String, Transform> liveView() {
        return Collections.unmodifiableMap(LIVE);
    }

    public static List<String> warnings() {
        return Collections.unmodifiableList(WARNINGS);
    }

    /** Models that failed to load, with the reason. */
    public static Map<String, String> brokenModels() {
        return Collections.unmodifiableMap(BROKEN);
    }

    public static int generation() {
        return generation;
    }

    @Nullable
    public static BBFaces.UvMode uvOverride() {
        return uvOverride;
    }

    /** The registry2 "uv_mode"; legacy when it has none. */
    public static BBFaces.UvMode packUvMode() {
        return packUv;
    }

    /** Sets (or with null clears) this client's UV mode and loads the models again with it. */
    public static void setUvOverride(@Nullable BBFaces.UvMode mode) {
        uvOverride = mode;
        reload(lastManager != null ? lastManager : class_310.method_1551().method_1478());
    }

    /** Names of the JSON fields the registry entry has. */
    public static Set<String> fieldsOf(String key) {
        JsonObject o = RAW.get(key);
        return o == null ? Set.of() : new LinkedHashSet<>(o.keySet());
    }

    public static void setLive(String key, Transform t) {
        LIVE.put(key, t);
        refresh(key);
    }

    /** Drops the live adjustment of the piece and of its first person; false if it had none. */
    public static boolean clearLive(String key) {
        boolean had = LIVE.remove(key) != null | LIVE_FP.remove(key) != null;
        refresh(key);
        return had;
    }

    public static boolean hasLiveFirstPerson(String key) {
        return LIVE_FP.containsKey(key);
    }

    /** Changes the given first-person fields of the entry; null ones keep their value. */
    public static void setLiveFirstPerson(String key, float @Nullable [] offset, float @Nullable [] rot,
                                          @Nullable Float scale) {
        Entry cur = REGISTRY.get(key);
        if (cur == null) return;
        LIVE_FP.put(key, cur.withFirstPerson(offset != null ? offset.clone() : cur.fpOffset(),
                rot != null ? rot.clone() : cur.fpRot(), scale != null ? scale : cur.fpScale()));
        refresh(key);
    }

    public static boolean clearLiveFirstPerson(String key) {
        boolean had = LIVE_FP.remove(key) != null;
        refresh(key);
        return had;
    }

    /** The registry entry as JSON with the live adjustments written in. */
    @Nullable
    public static String lineFor(String key) {
        JsonObject raw = RAW.get(key);
        Entry e = REGISTRY.get(key);
        if (raw == null || e == null) return null;
        JsonObject o = raw.deepCopy();
        Transform t = LIVE.get(key);
        if (t != null) {
            o.add("offset", array(t.offset()));
            o.add("rotation", array(t.rotation()));
            o.add("scale", array(t.scale()));
            if (t.pivot() != null) o.add("pivot", array(t.pivot()));
        }
        if (LIVE_FP.containsKey(key)) {
            if (e.fpOffset() != null) o.add("fp_offset", array(e.fpOffset()));
            if (e.fpRot() != null) o.add("fp_rot", array(e.fpRot()));
            if (e.fpScale() != null) o.addProperty("fp_scale", e.fpScale());
        }
        return o.toString();
    }

    /** "[1, 2.5, 0]". */
    public static String fmt3(float[] v) {
        return "[" + fmt(v[0]) + ", " + fmt(v[1]) + ", " + fmt(v[2]) + "]";
    }

    /** Whole numbers without decimals, others with up to two: 2, 0.5, 1.25. */
    public static String fmt(float f) {
        if (f == Math.rint(f)) return String.valueOf((long) f);
        String s = String.format(Locale.ROOT, "%.2f", f);
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }

    private static JsonArray array(float[] v) {
        JsonArray a = new JsonArray();
        for (float f : v) a.add(f);
        return a;
    }

    /** The entry as the registry says, with the live adjustments on top. */
    private static void refresh(String key) {
        Entry base = BASE.get(key);
        if (base == null) return;
        Entry fp = LIVE_FP.get(key);
        Entry e = fp != null ? base.withFirstPerson(fp.fpOffset(), fp.fpRot(), fp.fpScale()) : base;
        if (LIVE.containsKey(key)) e = e.withTransform(LIVE.get(key));
        REGISTRY.put(key, e);
    }

    @Nullable
    private static Transform transformOf(JsonObject o) {
        if (!o.has("offset") && !o.has("rotation") && !o.has("scale") && !o.has("pivot")) return null;
        Transform t = Transform.IDENTITY;
        if (o.has("offset")) t = t.withOffset(vec(o, "offset"));
        if (o.has("rotation")) t = t.withRotation(vec(o, "rotation"));
        if (o.has("scale")) {
            JsonElement sc = o.get("scale");
            float s = sc.isJsonPrimitive() ? sc.getAsFloat() : 0;
            t = t.withScale(sc.isJsonPrimitive() ? new float[]{s, s, s} : vec(o, "scale"));
        }
        if (o.has("pivot")) t = t.withPivot(vec(o, "pivot"));
        return t;
    }

    private static float[] vec(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    // ----------------------------------------------------------------- //
    //  Carga desde registry + modelos                                   //
    // ----------------------------------------------------------------- //

    /**
     * Carga inicial perezosa; las recargas posteriores llegan por
     * {@link #reload(class_3300)}.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) return;
        // Both this method and reload lock the class, so the lazy load cannot overlap a resource
        // reload.
        reload(class_310.method_1551().method_1478());
    }

    /** Recarga el registro y los modelos. Si algo falla, el registro
     *  queda vacio. */
    public static synchronized void reload(class_3300 mgr) {
        // Set first, so a failed load still counts as loaded; lookups do not retry it, and only
        // the next resource reload does.
        loaded = true;
        generation++;
        lastManager = mgr;
        REGISTRY.clear();
        MODELS.clear();
        BASE.clear();
        RAW.clear();
        WARNINGS.clear();
        BROKEN.clear();
        packUv = BBFaces.UvMode.LEGACY;
        // Texturas animadas previas: soltarlas antes de volver a cargar.
        AnimatedBBTexture.clear();
        Armor3DRenderer.clearGroundCache();

        try {
            // Se usa registry2.json si existe; si no, registry.json.
            class_2960 registry2Id = Armor3DAssets.resolve(mgr, "armor3d/registry2.json");
            class_2960 registry1Id = Armor3DAssets.resolve(mgr, "armor3d/registry.json");
            // registry2.json wins when it exists in either namespace; the two files are never
            // merged.
            class_2960 use = mgr.method_14486(registry2Id).isPresent() ? registry2Id : registry1Id;

            Optional<class_3298> res = mgr.method_14486(use);
            // If there is no registry at all, both maps stay empty and nothing is logged.
            if (res.isEmpty()) return;
            JsonObject reg = readJson(mgr, use);
            if (reg.has("uv_mode")) {
                BBFaces.UvMode mode = BBFaces.UvMode.byKey(reg.get("uv_mode").getAsString());
                if (mode != null) packUv = mode;
                else warn("uv_mode desconocido: " + reg.get("uv_mode") + " (uso legacy)");
            }
            // A malformed entry or a model that fails to load is reported as a warning and skipped;
            // the rest of the registry still loads.
            int index = 0;
            for (JsonElement el : reg.getAsJsonArray("entries")) {
                index++;
                try {
                JsonObject o = el.getAsJsonObject();
                // mode "add": añade las piezas 3D manteniendo la pieza base.
                boolean replace = !o.has("mode") ||
                        !"add".equals(o.get("mode").getAsString());
                float[] grip = null;
                if (o.has("grip")) {
                    JsonArray ga = o.getAsJsonArray("grip");
                    // Only the first three values are read; a shorter array throws.
                    grip = new float[]{ga.get(0).getAsFloat(), ga.get(1).getAsFloat(), ga.get(2).getAsFloat()};
                }
                String pose = o.has("pose") ? o.get("pose").getAsString() : null;
                Float tilt = o.has("tilt") ? o.get("tilt").getAsFloat() : null;

                float[] hoff = null;
                if (o.has("hand_offset")) {
                    JsonArray ha = o.getAsJsonArray("hand_offset");
                    hoff = new float[]{ha.get(0).getAsFloat(), ha.get(1).getAsFloat(), ha.get(2).getAsFloat()};
                }
                float[] rot = null;
                if (o.has("rot")) {
                    JsonArray ra = o.getAsJsonArray("rot");
                    rot = new float[]{ra.get(0).getAsFloat(), ra.get(1).getAsFloat(), ra.get(2).getAsFloat()};
                }
                // Primera persona: offset y rotacion; ausentes = por defecto.
                float[] fpOff = null;
                if (o.has("fp_offset")) {
                    JsonArray fa = o.getAsJsonArray("fp_offset");
                    fpOff = new float[]{fa.get(0).getAsFloat(), fa.get(1).getAsFloat(), fa.get(2).getAsFloat()};
                }
                float[] fpRot = null;
                if (o.has("fp_rot")) {
                    JsonArray fa = o.getAsJsonArray("fp_rot");
                    fpRot = new float[]{fa.get(0).getAsFloat(), fa.get(1).getAsFloat(), fa.get(2).getAsFloat()};
                }
                Float fpScale = o.has("fp_scale") ? o.get("fp_scale").getAsFloat() : null;
                Float gScale = o.has("ground_scale") ? o.get("ground_scale").getAsFloat() : null;
                // `hide` es un atajo: "layer" oculta la capa, "skin" y "all"
                // ocultan capa y piel.
                boolean hideLayer = o.has("hide_layer") && o.get("hide_layer").getAsBoolean();
                boolean hideSkin = o.has("hide_skin") && o.get("hide_skin").getAsBoolean();
                if (o.has("hide") && o.get("hide").isJsonPrimitive()) {
                    String hide = o.get("hide").getAsString().trim().toLowerCase(Locale.ROOT);
                    // hide only adds to the explicit flags and never clears them: "layer" sets
                    // hideLayer, while "skin" and "all" set both.
                    hideLayer = hideLayer || "layer".equals(hide) || "all".equals(hide) || "skin".equals(hide);
                    hideSkin = hideSkin || "skin".equals(hide) || "all".equals(hide);
                }
                String key = o.get("item").getAsString() + "#" + o.get("cmd").getAsInt();
                BASE.put(key,
                        new Entry(o.get("model").getAsString(), o.get("piece").getAsString(), replace,
                                grip, pose, tilt, hoff, rot, fpOff, fpRot, fpScale, gScale, hideLayer, hideSkin,
                                transformOf(o)));
                RAW.put(key, o);
                refresh(key);
                String model = o.get("model").getAsString();
                // Each model is loaded once even when several entries share it; a model that fails
                // to load is kept as broken and its entries draw vanilla.
                if (!MODELS.containsKey(model) && !BROKEN.containsKey(model)) {
                    try {
                        MODELS.put(model, loadModel(mgr, model));
                    } catch (Throwable t) {
                        BROKEN.put(model, String.valueOf(t.getMessage()));
                        warn("modelo " + model + " (entrada " + index + ", " + key + "): " + t.getMessage());
                    }
                }
                } catch (RuntimeException bad) {
                    warn("entrada " + index + " ignorada: " + bad);
                }
            }
            System.out.println("[townextend/armor3d] " + REGISTRY.size() + " registros, " + MODELS.size() + " modelos");
        } catch (Throwable t) {
            REGISTRY.clear();
            MODELS.clear();
            warn("registro invalido: " + t);
            System.err.println("[townextend/armor3d] registro invalido, mod dormido: " + t);
        }
    }

    private static void warn(String line) {
        WARNINGS.add(line);
        System.err.println("[townextend/armor3d] " + line);
    }

    /**
     * Agarre por defecto: centro vertical de la geometria medido desde el
     * origen Blockbench (y = 24) y centro de la geometria en Z.
     */
    static void computeDefaultGrip(Model m) {
        // Bounds start inverted, so the first vertex sets both minimum and maximum.
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE, zMin = Float.MAX_VALUE, zMax = -Float.MAX_VALUE;
        for (var b : m.byName.values()) {
            for (var q : b.quads) {
                for (int c = 0; c < 4; c++) {
                    float y = q.pos()[c * 3 + 1], z = q.pos()[c * 3 + 2];
                    yMin = Math.min(yMin, y); yMax = Math.max(yMax, y);
                    zMin = Math.min(zMin, z); zMax = Math.max(zMax, z);
                }
            }
        }
        // yMin <= yMax holds only when at least one quad exists; otherwise the default grip stays.
        // Geometry with y 0..16 and z -2..2 gives grip {0, 16, 0}.
        if (yMin <= yMax) m.defaultGrip = new float[]{0f, 24f - (yMin + yMax) / 2f, (zMin + zMax) / 2f};
    }

    private static JsonObject readJson(class_3300 mgr, class_2960 rl) throws Exception {
        Optional<class_3298> res = mgr.method_14486(rl);
        // The missing-file exception is caught by reload, which leaves the registry empty.
        if (res.isEmpty()) throw new IllegalStateException("falta " + rl);
        try (InputStreamReader in = new InputStreamReader(
                res.get().method_14482(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /**
     * Carga {@code armor3d/<id>.json}. Si no existe y hay
     * {@code armor3d/<id>.bbmodel}, el modelo se carga directo de ahi con
     * {@code BBModelLoader}.
     */
    private static Model loadModel(class_3300 mgr, String id) throws Exception {
        class_2960 jrl = Armor3DAssets.resolve(mgr, "armor3d/" + id + ".json");
        // The .json file takes precedence; .bbmodel is used only when no .json exists in either
        // namespace.
        if (mgr.method_14486(jrl).isEmpty()
                && BBModelLoader.exists(mgr, id)) {
            Model bm = BBModelLoader.load(mgr, id, uvOverride != null ? uvOverride : packUv);
            // Only .bbmodel models get a computed grip; JSON models keep the default {0, 8, 0}.
            computeDefaultGrip(bm);
            System.out.println("[townextend/armor3d] " + id + " cargado directo de .bbmodel ("
                    + bm.byName.size() + " huesos)");
            return bm;
        }
        JsonObject root = readJson(mgr, jrl);

        Model m = new Model();
        m.id = id;
        if (root.has("offset")) {
            JsonArray off = root.getAsJsonArray("offset");
            for (int i = 0; i < 3 && i < off.size(); i++) m.offset[i] = off.get(i).getAsFloat();
        }
        // The texture shares the model id and resolves in either namespace.
        m.renderType = class_1921.method_23576(Armor3DAssets.resolve(mgr, "textures/armor3d/" + id + ".png"));

        for (JsonElement el : root.getAsJsonArray("bones")) {
            JsonObject bo = el.getAsJsonObject();
            Bone b = new Bone();
            b.name = bo.get("name").getAsString();
            b.anchor = bo.get("anchor").getAsString();
            b.parentBone = bo.has("parent") ? bo.get("parent").getAsString() : null;
            b.pivot = floats(bo.getAsJsonArray("pivot"));
            b.rest = floats(bo.getAsJsonArray("rest"));
            b.piece = bo.get("piece").getAsString();
            for (JsonElement qel : bo.getAsJsonArray("quads")) {
                // Each quad needs at least 23 numbers; extra values are ignored.
                JsonArray q = qel.getAsJsonArray(); // [12 pos, 8 uv, 3 normal]
                float[] pos = new float[12], uv = new float[8], n = new float[3];
                for (int i = 0; i < 12; i++) pos[i] = q.get(i).getAsFloat();
                for (int i = 0; i < 8; i++) uv[i] = q.get(12 + i).getAsFloat();
                for (int i = 0; i < 3; i++) n[i] = q.get(20 + i).getAsFloat();
                b.quads.add(new Quad(pos, uv, n));
            }
            m.byName.put(b.name, b);
        }
        // jerarquia; huesos sin parent resuelto cuelgan de la raiz
        for (Bone b : m.byName.values()) {
            if (b.parentBone != null && m.byName.containsKey(b.parentBone)) {
                m.byName.get(b.parentBone).children.add(b);
            } else {
                m.roots.add(b);
            }
        }

        
        if (root.has("anim")) {
            JsonObject an = root.getAsJsonObject("anim");
            Map<String, EmoteAnimation.Track> tracks = new HashMap<>();
            JsonObject bones = an.getAsJsonObject("bones");
            for (String bone : bones.keySet()) {
                JsonObject ch = bones.getAsJsonObject(bone);
                EmoteAnimation.Track tr = new EmoteAnimation.Track();
                fill(tr.rotation, ch, "rotation");
                fill(tr.position, ch, "position");
                fill(tr.scale, ch, "scale");
                tracks.put(bone, tr);
            }
            m.idle = new EmoteAnimation("armor3d_idle_" + id,
                    an.get("length").getAsFloat(),
                    !an.has("loop") || an.get("loop").getAsBoolean(),
                    tracks);
            m.animations.put("idle", m.idle);
        }
        return m;
    }

    private static void fill(List<EmoteAnimation.Keyframe> out, JsonObject ch, String key) {
        if (!ch.has(key)) return;
        for (JsonElement el : ch.getAsJsonArray(key)) {
            JsonArray k = el.getAsJsonArray();
            // Each keyframe needs at least five values, and the fifth is read as an int.
            out.add(new EmoteAnimation.Keyframe(
                    k.get(0).getAsFloat(), k.get(1).getAsFloat(), k.get(2).getAsFloat(), k.get(3).getAsFloat(),
                    k.get(4).getAsInt()));
        }
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < a.size(); i++) out[i] = a.get(i).getAsFloat();
        return out;
    }
}

package com.ralverix.townextend.emote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Una animación de emote: huesos -> pistas de keyframes.
 *
 * <p>La comparten el servidor (la lee de los .bbmodel / .animation.json y la
 * manda) y el cliente (la recibe y posa al jugador con ella).
 *
 * <p>Unidades de las pistas: rotación en grados, posición en píxeles
 * (1/16 de bloque), escala como multiplicador. Los valores van tal cual los
 * escribió Blockbench; el cliente pone los signos al dibujar.
 *
 * <p>Huesos con significado fijo: {@code head, body, right_arm, left_arm,
 * right_leg, left_leg} (las partes del jugador), {@code root} (mueve al
 * jugador entero), {@code prop} (el objeto del emote) y {@code fx_*}
 * (emisores de partículas).
 *
 * <h2>Formato de red ({@link #toWire()} / {@link #fromWire})</h2>
 * Un objeto JSON en texto:
 * <pre>
 * {
 *   "name": "saludo", "length": 2.0, "loop": true,
 *   "exact": true, "legacy": true, "exact_marker": true, "camera_marker": true,
 *   "prop_model": "espada", "prop_block": "minecraft:torch",
 *   "hands": {"right": "ocultar", "left": "normal"},
 *   "bones": {
 *     "right_arm": {
 *       "rotation": [[t, x, y, z, interp], ...],
 *       "position": [...], "scale": [...],
 *       "origin": [x, y, z], "parent": "body"
 *     }
 *   }
 * }
 * </pre>
 * Solo {@code bones} hace falta; lo demás se escribe solo si tiene valor
 * ({@code name}, {@code length} y {@code loop} siempre). Es la misma forma que el {@code "anim"} de los modelos armor3d.
 */
public final class EmoteAnimation {

    /** Un keyframe: tiempo en segundos, valores x/y/z e interpolación (1 = catmullrom, otro = lineal). */
    public record Keyframe(float time, float x, float y, float z, int interp) {}

    /** Las pistas de un hueso. */
    public static final class Track {
        public final List<Keyframe> rotation = new ArrayList<>();
        public final List<Keyframe> position = new ArrayList<>();
        public final List<Keyframe> scale = new ArrayList<>();
        /** Pivote de reposo, en píxeles de Blockbench; {@code null} si el archivo no lo trae. */
        public @Nullable float[] origin;
        /** Hueso animado más cercano por encima; {@code null} o {@code "root"} = cuelga de la raíz. */
        public @Nullable String parent;

        public Track() {}
    }

    private final String name;
    private final float length;
    private final boolean loop;
    private final Map<String, Track> bones;

    /** Se reproduce EXACTA como en Blockbench 5 (ver EmoteRegistry). */
    private boolean exact;
    /** El .bbmodel es de Blockbench &lt; 5.0 (keyframes con las convenciones viejas). */
    private boolean legacyKeyframes;
    /** El archivo trae un grupo "exact" / "camera" (ver {@link EmoteBoneMapper#isMarker}). */
    private boolean exactMarker;
    private boolean cameraMarker;
    private @Nullable String propModel;
    private @Nullable String propBlock;
    private @Nullable EmoteFixConfig.Hands hands;

    public EmoteAnimation(String name, float length, boolean loop, Map<String, Track> bones) {
        this.name = name;
        this.length = length;
        this.loop = loop;
        this.bones = bones;
    }

    public String name() {
        return name;
    }

    /** Duración en segundos. */
    public float length() {
        return length;
    }

    public boolean loop() {
        return loop;
    }

    /** Hueso -> pista. Es el mapa vivo: los arreglos de EmoteRegistry lo editan. */
    public Map<String, Track> bones() {
        return bones;
    }

    @Nullable
    public Track track(String bone) {
        return bones.get(bone);
    }

    /** Id del modelo-prop ({@code <id>.propmodel.json}), o {@code null}. */
    @Nullable
    public String propModel() {
        return propModel;
    }

    /** Id del bloque que hace de prop ({@code "minecraft:torch"}), o {@code null}. */
    @Nullable
    public String propBlock() {
        return propBlock;
    }

    public boolean exact() {
        return exact;
    }

    public EmoteAnimation withExact(boolean exact) {
        this.exact = exact;
        return this;
    }

    public boolean hasExactMarker() {
        return exactMarker;
    }

    public boolean hasCameraMarker() {
        return cameraMarker;
    }

    public boolean legacyKeyframes() {
        return legacyKeyframes;
    }

    /** items_en_mano de esta animación, o {@code null} si no se ajustó. */
    @Nullable
    public EmoteFixConfig.Hands hands() {
        return hands;
    }

    public EmoteAnimation withHands(@Nullable EmoteFixConfig.Hands hands) {
        this.hands = hands;
        return this;
    }

    /**
     * Blockbench &lt; 5.0 -> Blockbench 5: invierte la X de posición y la X/Y de
     * rotación de todos los keyframes. {@link #legacyKeyframes()} sigue en true
     * (la ficha dice "convertido").
     */
    public void toBlockbench5() {
        for (Track track : bones.values()) {
            flip(track.position, -1, 1, 1);
            flip(track.rotation, -1, -1, 1);
        }
    }

    /**
     * ¿Rig espejado? El brazo derecho está en X negativa de Blockbench (en el
     * jugador va en X positiva). Sin pivote del brazo derecho mira el izquierdo.
     */
    public boolean looksMirrored() {
        Track right = bones.get("right_arm");
        if (right != null && right.origin != null) {
            return right.origin[0] < 0.0F;
        }
        Track left = bones.get("left_arm");
        return left != null && left.origin != null && left.origin[0] > 0.0F;
    }

    /**
     * Refleja la animación en X: pivotes y posiciones cambian el signo de X;
     * las rotaciones, el de Y y Z (girar en el espejo es girar al revés
     * sobre esos ejes).
     */
    public void mirrorX() {
        for (Track track : bones.values()) {
            if (track.origin != null) {
                track.origin[0] = -track.origin[0];
            }
            flip(track.position, -1, 1, 1);
            flip(track.rotation, 1, -1, -1);
        }
    }

    private static void flip(List<Keyframe> channel, float sx, float sy, float sz) {
        channel.replaceAll(k -> new Keyframe(k.time(), k.x() * sx, k.y() * sy, k.z() * sz, k.interp()));
    }

    /**
     * Valor del canal en {@code time} (segundos), escrito en {@code out[0..2]}.
     * Fuera del rango de keyframes se sostiene el primero / el último.
     *
     * @return false si el canal no tiene keyframes (no se toca {@code out}).
     */
    public boolean sampleChannel(List<Keyframe> channel, float time, float[] out) {
        return sample(channel, time, out);
    }

    /** {@link #sampleChannel} sin instancia, para los arreglos del paquete. */
    static boolean sample(List<Keyframe> channel, float time, float[] out) {
        int n = channel.size();
        if (n == 0) return false;
        Keyframe first = channel.get(0);
        Keyframe last = channel.get(n - 1);
        if (n == 1 || time <= first.time()) {
            return put(first, out);
        }
        if (time >= last.time()) {
            return put(last, out);
        }
        int i = 0;
        while (i + 2 < n && channel.get(i + 1).time() <= time) i++;
        Keyframe a = channel.get(i);
        Keyframe b = channel.get(i + 1);
        float span = b.time() - a.time();
        float f = span > 0.0F ? (time - a.time()) / span : 1.0F;
        // Como Blockbench: el tramo es catmullrom si cualquiera de sus dos keyframes lo es.
        if (a.interp() == 1 || b.interp() == 1) {
            Keyframe p0 = i > 0 ? channel.get(i - 1) : a;
            Keyframe p3 = i + 2 < n ? channel.get(i + 2) : b;
            out[0] = catmullRom(p0.x(), a.x(), b.x(), p3.x(), f);
            out[1] = catmullRom(p0.y(), a.y(), b.y(), p3.y(), f);
            out[2] = catmullRom(p0.z(), a.z(), b.z(), p3.z(), f);
        } else {
            out[0] = a.x() + (b.x() - a.x()) * f;
            out[1] = a.y() + (b.y() - a.y()) * f;
            out[2] = a.z() + (b.z() - a.z()) * f;
        }
        return true;
    }

    private static boolean put(Keyframe k, float[] out) {
        out[0] = k.x();
        out[1] = k.y();
        out[2] = k.z();
        return true;
    }

    private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5F * (2.0F * p1 + (p2 - p0) * t
                + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t2
                + (3.0F * p1 - p0 - 3.0F * p2 + p3) * t3);
    }

    // =====================================================================
    // Formato de red
    // =====================================================================

    /** La animación como texto para {@code EmotePlayPacket.data} (ver el formato arriba). */
    public String toWire() {
        JsonObject root = new JsonObject();
        root.addProperty("name", name);
        root.addProperty("length", length);
        root.addProperty("loop", loop);
        if (exact) root.addProperty("exact", true);
        if (legacyKeyframes) root.addProperty("legacy", true);
        if (exactMarker) root.addProperty("exact_marker", true);
        if (cameraMarker) root.addProperty("camera_marker", true);
        if (propModel != null) root.addProperty("prop_model", propModel);
        if (propBlock != null) root.addProperty("prop_block", propBlock);
        if (hands != null) {
            JsonObject h = new JsonObject();
            h.addProperty("right", hands.right());
            h.addProperty("left", hands.left());
            root.add("hands", h);
        }
        JsonObject bonesJson = new JsonObject();
        for (Map.Entry<String, Track> entry : bones.entrySet()) {
            Track track = entry.getValue();
            JsonObject t = new JsonObject();
            writeChannel(t, "rotation", track.rotation);
            writeChannel(t, "position", track.position);
            writeChannel(t, "scale", track.scale);
            if (track.origin != null) {
                JsonArray o = new JsonArray();
                for (float v : track.origin) o.add(v);
                t.add("origin", o);
            }
            if (track.parent != null) t.addProperty("parent", track.parent);
            bonesJson.add(entry.getKey(), t);
        }
        root.add("bones", bonesJson);
        return root.toString();
    }

    private static void writeChannel(JsonObject track, String key, List<Keyframe> channel) {
        if (channel.isEmpty()) return;
        JsonArray keys = new JsonArray();
        for (Keyframe k : channel) {
            JsonArray a = new JsonArray();
            a.add(k.time());
            a.add(k.x());
            a.add(k.y());
            a.add(k.z());
            a.add(k.interp());
            keys.add(a);
        }
        track.add(key, keys);
    }

    /**
     * Lee el texto de {@link #toWire()} (o el mismo objeto escrito a mano en los
     * json de intro / rift). Sin {@code name} queda {@code ""}; sin
     * {@code length}, el último keyframe; sin {@code loop}, una vez.
     *
     * @throws RuntimeException si el texto no es un objeto de animación.
     */
    public static EmoteAnimation fromWire(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        Map<String, Track> bones = new LinkedHashMap<>();
        float lastTime = 0.0F;
        JsonObject bonesJson = root.getAsJsonObject("bones");
        for (Map.Entry<String, JsonElement> entry : bonesJson.entrySet()) {
            JsonObject t = entry.getValue().getAsJsonObject();
            Track track = new Track();
            readChannel(t, "rotation", track.rotation);
            readChannel(t, "position", track.position);
            readChannel(t, "scale", track.scale);
            if (t.has("origin")) {
                JsonArray o = t.getAsJsonArray("origin");
                track.origin = new float[] {o.get(0).getAsFloat(), o.get(1).getAsFloat(), o.get(2).getAsFloat()};
            }
            if (t.has("parent")) track.parent = t.get("parent").getAsString();
            for (List<Keyframe> channel : List.of(track.rotation, track.position, track.scale)) {
                if (!channel.isEmpty()) lastTime = Math.max(lastTime, channel.get(channel.size() - 1).time());
            }
            bones.put(entry.getKey(), track);
        }
        EmoteAnimation animation = new EmoteAnimation(
                root.has("name") ? root.get("name").getAsString() : "",
                root.has("length") ? root.get("length").getAsFloat() : lastTime,
                root.has("loop") && root.get("loop").getAsBoolean(),
                bones);
        animation.exact = flag(root, "exact");
        animation.legacyKeyframes = flag(root, "legacy");
        animation.exactMarker = flag(root, "exact_marker");
        animation.cameraMarker = flag(root, "camera_marker");
        if (root.has("prop_model")) animation.propModel = root.get("prop_model").getAsString();
        if (root.has("prop_block")) animation.propBlock = root.get("prop_block").getAsString();
        if (root.has("hands")) {
            JsonObject h = root.getAsJsonObject("hands");
            animation.hands = new EmoteFixConfig.Hands(h.get("right").getAsString(), h.get("left").getAsString());
        }
        return animation;
    }

    private static boolean flag(JsonObject root, String key) {
        return root.has(key) && root.get(key).getAsBoolean();
    }

    private static void readChannel(JsonObject track, String key, List<Keyframe> out) {
        if (!track.has(key)) return;
        for (JsonElement el : track.getAsJsonArray(key)) {
            JsonArray k = el.getAsJsonArray();
            out.add(new Keyframe(k.get(0).getAsFloat(), k.get(1).getAsFloat(), k.get(2).getAsFloat(),
                    k.get(3).getAsFloat(), k.size() > 4 ? k.get(4).getAsInt() : 0));
        }
        // El muestreo necesita los keyframes en orden de tiempo (sort es estable).
        out.sort((a, b) -> Float.compare(a.time(), b.time()));
    }

    // =====================================================================
    // Lectura de archivos (servidor)
    // =====================================================================

    /**
     * Todas las animaciones de un .bbmodel.
     *
     * <p>Cada animador se pega al grupo de su uuid; el hueso se llama como
     * dice {@code rename} (grupo -> parte del jugador) o, si no está ahí, con
     * el nombre del grupo en minúsculas. Solo son huesos los grupos con
     * keyframes de rotation / position / scale; su {@code parent} es el
     * grupo animado más cercano por encima.
     *
     * <p>Props: un grupo {@code prop_<id>} es el hueso {@code prop} con el
     * modelo {@code <id>.propmodel.json}; {@code prop_block_<bloque>} es el hueso
     * {@code prop} con ese bloque.
     */
    public static List<EmoteAnimation> parseBbmodel(JsonObject root, Map<String, String> rename) {
        // uuid -> grupo, sacados del árbol "outliner" (jerarquía) y de "groups"
        // (Blockbench 5 guarda ahí nombre y pivote de cada grupo).
        Map<String, JsonObject> groupData = new HashMap<>();
        if (root.has("groups")) {
            for (JsonElement el : root.getAsJsonArray("groups")) {
                JsonObject g = el.getAsJsonObject();
                if (g.has("uuid")) groupData.put(g.get("uuid").getAsString(), g);
            }
        }
        Map<String, String> groupName = new LinkedHashMap<>();
        Map<String, float[]> groupOrigin = new HashMap<>();
        Map<String, String> groupParent = new HashMap<>();
        if (root.has("outliner")) {
            walkOutliner(root.getAsJsonArray("outliner"), null, groupData, groupName, groupOrigin, groupParent);
        }
        for (Map.Entry<String, JsonObject> entry : groupData.entrySet()) {
            if (!groupName.containsKey(entry.getKey())) {
                readGroup(entry.getKey(), entry.getValue(), groupName, groupOrigin);
            }
        }

        boolean exactMarker = false;
        boolean cameraMarker = false;
        for (String group : groupName.values()) {
            String lower = group.toLowerCase(Locale.ROOT);
            if (EmoteBoneMapper.isMarker(lower)) {
                exactMarker |= lower.equals("exact");
                cameraMarker |= lower.equals("camera");
            }
        }
        boolean legacy = false;
        if (root.has("meta") && root.getAsJsonObject("meta").has("format_version")) {
            String version = root.getAsJsonObject("meta").get("format_version").getAsString();
            legacy = (int) num(version.split("\\.")[0], 5.0F) < 5;
        }

        List<EmoteAnimation> out = new ArrayList<>();
        if (!root.has("animations")) return out;
        for (JsonElement el : root.getAsJsonArray("animations")) {
            JsonObject a = el.getAsJsonObject();
            String name = animationName(a.has("name") ? a.get("name").getAsString() : "emote");
            Map<String, Track> bones = new LinkedHashMap<>();
            Map<String, String> boneOfGroup = new HashMap<>();
            String[] prop = new String[2];
            JsonObject animators = a.has("animators") ? a.getAsJsonObject("animators") : new JsonObject();
            for (Map.Entry<String, JsonElement> an : animators.entrySet()) {
                String group = groupName.get(an.getKey());
                JsonObject animator = an.getValue().getAsJsonObject();
                if (group == null || !animator.has("keyframes")) continue;
                Track track = new Track();
                for (JsonElement kel : animator.getAsJsonArray("keyframes")) {
                    JsonObject k = kel.getAsJsonObject();
                    String channel = k.has("channel") ? k.get("channel").getAsString() : "";
                    List<Keyframe> list = switch (channel) {
                        case "rotation" -> track.rotation;
                        case "position" -> track.position;
                        case "scale" -> track.scale;
                        default -> null;
                    };
                    if (list == null || !k.has("data_points") || k.getAsJsonArray("data_points").isEmpty()) continue;
                    JsonObject dp = k.getAsJsonArray("data_points").get(0).getAsJsonObject();
                    float dflt = channel.equals("scale") ? 1.0F : 0.0F;
                    int interp = k.has("interpolation") && k.get("interpolation").getAsString().equals("catmullrom") ? 1 : 0;
                    list.add(new Keyframe(k.get("time").getAsFloat(),
                            num(dp.get("x"), dflt), num(dp.get("y"), dflt), num(dp.get("z"), dflt), interp));
                }
                if (track.rotation.isEmpty() && track.position.isEmpty() && track.scale.isEmpty()) continue;
                String bone = boneName(rename.getOrDefault(group, group.toLowerCase(Locale.ROOT)), prop);
                Track existing = bones.get(bone);
                if (existing != null) {
                    // Dos grupos con el mismo hueso: se juntan sus keyframes.
                    existing.rotation.addAll(track.rotation);
                    existing.position.addAll(track.position);
                    existing.scale.addAll(track.scale);
                    track = existing;
                } else {
                    float[] origin = groupOrigin.get(an.getKey());
                    track.origin = origin == null ? null : origin.clone();
                    bones.put(bone, track);
                }
                boneOfGroup.put(an.getKey(), bone);
            }
            // Padre = el grupo animado más cercano hacia arriba.
            for (Map.Entry<String, String> entry : boneOfGroup.entrySet()) {
                String up = groupParent.get(entry.getKey());
                while (up != null && !boneOfGroup.containsKey(up)) up = groupParent.get(up);
                String parent = up == null ? null : boneOfGroup.get(up);
                if (parent != null && !parent.equals(entry.getValue())) {
                    bones.get(entry.getValue()).parent = parent;
                }
            }
            for (Track track : bones.values()) sortTrack(track);

            float length = a.has("length") ? a.get("length").getAsFloat() : lastTime(bones);
            boolean loop = a.has("loop") && a.get("loop").getAsString().equals("loop");
            EmoteAnimation animation = new EmoteAnimation(name, length, loop, bones);
            animation.legacyKeyframes = legacy;
            animation.exactMarker = exactMarker;
            animation.cameraMarker = cameraMarker;
            animation.propModel = prop[0];
            animation.propBlock = prop[1];
            out.add(animation);
        }
        return out;
    }

    private static void walkOutliner(JsonArray nodes, @Nullable String parentUuid, Map<String, JsonObject> groupData,
                                     Map<String, String> names, Map<String, float[]> origins,
                                     Map<String, String> parents) {
        for (JsonElement el : nodes) {
            // Los hijos en texto son cubos; solo los objetos son grupos.
            if (!el.isJsonObject()) continue;
            JsonObject node = el.getAsJsonObject();
            if (!node.has("uuid")) continue;
            String uuid = node.get("uuid").getAsString();
            readGroup(uuid, node.has("name") ? node : groupData.getOrDefault(uuid, node), names, origins);
            if (parentUuid != null) parents.put(uuid, parentUuid);
            if (node.has("children")) {
                walkOutliner(node.getAsJsonArray("children"), uuid, groupData, names, origins, parents);
            }
        }
    }

    private static void readGroup(String uuid, JsonObject group, Map<String, String> names, Map<String, float[]> origins) {
        if (!group.has("name")) return;
        names.put(uuid, group.get("name").getAsString());
        if (group.has("origin")) {
            JsonArray o = group.getAsJsonArray("origin");
            origins.put(uuid, new float[] {o.get(0).getAsFloat(), o.get(1).getAsFloat(), o.get(2).getAsFloat()});
        }
    }

    /**
     * Todas las animaciones de un .animation.json de Bedrock.
     *
     * <p>Los huesos se emparejan por nombre, sin mayúsculas ni "_"
     * ({@code rightArm} = {@code right_arm}); {@code manual} (parte -> hueso,
     * de huesos/&lt;archivo&gt;.json) manda. Valen también {@code root} y los
     * {@code prop*} (como en {@link #parseBbmodel}); el resto va a
     * {@code ignoredBonesOut}, una vez cada uno.
     */
    public static List<EmoteAnimation> parseBedrock(JsonObject root, Map<String, String> manual, List<String> ignoredBonesOut) {
        List<EmoteAnimation> out = new ArrayList<>();
        if (!root.has("animations") || !root.get("animations").isJsonObject()) return out;
        Map<String, String> manualBone = new HashMap<>();
        for (Map.Entry<String, String> entry : manual.entrySet()) {
            manualBone.put(entry.getValue().toLowerCase(Locale.ROOT), entry.getKey());
        }
        for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("animations").entrySet()) {
            if (!en.getValue().isJsonObject()) continue;
            JsonObject a = en.getValue().getAsJsonObject();
            Map<String, Track> bones = new LinkedHashMap<>();
            String[] prop = new String[2];
            JsonObject bonesJson = a.has("bones") ? a.getAsJsonObject("bones") : new JsonObject();
            for (Map.Entry<String, JsonElement> b : bonesJson.entrySet()) {
                String lower = b.getKey().toLowerCase(Locale.ROOT);
                String bone = manualBone.get(lower);
                if (bone == null) {
                    String flat = lower.replaceAll("[^a-z0-9]", "");
                    for (String slot : EmoteBoneMapper.SLOTS) {
                        if (slot.replace("_", "").equals(flat)) bone = slot;
                    }
                }
                if (bone == null && (lower.equals("root") || lower.startsWith("prop"))) {
                    bone = boneName(lower, prop);
                }
                if (bone == null) {
                    if (!ignoredBonesOut.contains(b.getKey())) ignoredBonesOut.add(b.getKey());
                    continue;
                }
                JsonObject channels = b.getValue().getAsJsonObject();
                Track track = bones.computeIfAbsent(bone, k -> new Track());
                readBedrockChannel(channels.get("rotation"), 0.0F, track.rotation);
                readBedrockChannel(channels.get("position"), 0.0F, track.position);
                readBedrockChannel(channels.get("scale"), 1.0F, track.scale);
                sortTrack(track);
            }
            float length = a.has("animation_length") ? a.get("animation_length").getAsFloat() : lastTime(bones);
            JsonElement loopJson = a.get("loop");
            // loop: true = en bucle; false / "hold_on_last_frame" = una vez.
            boolean loop = loopJson != null && loopJson.isJsonPrimitive() && loopJson.getAsString().equals("true");
            EmoteAnimation animation = new EmoteAnimation(animationName(en.getKey()), length, loop, bones);
            animation.propModel = prop[0];
            animation.propBlock = prop[1];
            out.add(animation);
        }
        return out;
    }

    /**
     * Un canal Bedrock: un vector fijo ({@code [x,y,z]} o un número), o un
     * objeto tiempo -> vector | {@code {"pre","post","lerp_mode"}}.
     */
    private static void readBedrockChannel(@Nullable JsonElement channel, float dflt, List<Keyframe> out) {
        if (channel == null || channel.isJsonNull()) return;
        if (!channel.isJsonObject()) {
            out.add(bedrockKey(0.0F, channel, dflt, 0));
            return;
        }
        for (Map.Entry<String, JsonElement> k : channel.getAsJsonObject().entrySet()) {
            float time = num(k.getKey(), 0.0F);
            JsonElement value = k.getValue();
            int interp = 0;
            if (value.isJsonObject()) {
                JsonObject v = value.getAsJsonObject();
                interp = v.has("lerp_mode") && v.get("lerp_mode").getAsString().equals("catmullrom") ? 1 : 0;
                value = v.has("post") ? v.get("post") : v.get("pre");
            }
            out.add(bedrockKey(time, value, dflt, interp));
        }
    }

    private static Keyframe bedrockKey(float time, JsonElement value, float dflt, int interp) {
        if (value != null && value.isJsonArray()) {
            JsonArray v = value.getAsJsonArray();
            return new Keyframe(time, num(v.get(0), dflt), num(v.get(1), dflt), num(v.get(2), dflt), interp);
        }
        float all = num(value, dflt);
        return new Keyframe(time, all, all, all, interp);
    }

    /**
     * Nombre del emote: minúsculas y sin el prefijo Bedrock
     * ({@code "animation.model.saludo"} -> {@code "saludo"}).
     */
    private static String animationName(String raw) {
        String name = raw.trim();
        if (name.startsWith("animation.")) {
            name = name.substring("animation.".length());
            int dot = name.indexOf('.');
            if (dot >= 0) name = name.substring(dot + 1);
        }
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Hueso para un nombre ya en minúsculas; los {@code prop_*} pasan a
     * {@code prop} y dejan su modelo ({@code prop[0]}) o bloque ({@code prop[1]}).
     */
    private static String boneName(String lower, String[] prop) {
        if (lower.startsWith("prop_block_")) {
            if (prop[1] == null) prop[1] = lower.substring("prop_block_".length());
            return "prop";
        }
        if (lower.startsWith("prop_")) {
            if (prop[0] == null) prop[0] = lower.substring("prop_".length());
            return "prop";
        }
        return lower;
    }

    private static void sortTrack(Track track) {
        track.rotation.sort((a, b) -> Float.compare(a.time(), b.time()));
        track.position.sort((a, b) -> Float.compare(a.time(), b.time()));
        track.scale.sort((a, b) -> Float.compare(a.time(), b.time()));
    }

    private static float lastTime(Map<String, Track> bones) {
        float last = 0.0F;
        for (Track track : bones.values()) {
            for (List<Keyframe> channel : List.of(track.rotation, track.position, track.scale)) {
                if (!channel.isEmpty()) last = Math.max(last, channel.get(channel.size() - 1).time());
            }
        }
        return last;
    }

    /** Número de un valor JSON; texto no numérico (molang) o vacío -> {@code dflt}. */
    private static float num(@Nullable JsonElement value, float dflt) {
        if (value == null || !value.isJsonPrimitive()) return dflt;
        return num(value.getAsString(), dflt);
    }

    private static float num(String text, float dflt) {
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}

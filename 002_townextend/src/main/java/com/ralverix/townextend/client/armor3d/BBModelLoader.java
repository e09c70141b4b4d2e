package com.ralverix.townextend.client.armor3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.emote.EmoteAnimation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Loads a Blockbench .bbmodel into an Armor3DModels.Model on the client: bones, cube quads, the
 * first animation and the texture.
 */
@Environment(EnvType.CLIENT)
public final class BBModelLoader {

    // Caras en el orden en que se emiten los quads.
    private static final String[] FACE_ORDER = { "north", "south", "west", "east", "up", "down" };

    private BBModelLoader() {
    }

    /**
     * True if either the exact id or the id with a trailing "_back" removed has a model file,
     * which matches the two lookups load makes.
     */
    static boolean exists(class_3300 mgr, String id) {
        return Armor3DAssets.exists(mgr, path(id)) || Armor3DAssets.exists(mgr, path(baseId(id)));
    }

    private static String path(String id) {
        return "armor3d/" + id + ".bbmodel";
    }

    private static class_2960 rl(class_3300 mgr, String id) {
        return Armor3DAssets.resolve(mgr, path(id));
    }

    private static String baseId(String id) {
        // "_back" is five characters, so "cape_back" becomes "cape" and any other id is returned
        // unchanged.
        return id.endsWith("_back") ? id.substring(0, id.length() - 5) : id;
    }

    /** Pivote del ancla en el sistema de salida (px). */
    static float[] anchorPivot(String anchor) {
        // Unknown anchors such as "head" and "body" get a zero pivot, so their geometry only goes
        // through the axis flip.
        return switch (anchor) {
            case "left_arm" -> new float[] { 5f, 2f, 0f };
            case "right_arm" -> new float[] { -5f, 2f, 0f };
            case "left_leg" -> new float[] { 1.9f, 12f, 0f };
            case "right_leg" -> new float[] { -1.9f, 12f, 0f };
            default -> new float[] { 0f, 0f, 0f };
        };
    }

    /**
     * Traduce el nombre del grupo superior en Blockbench (normalizado a minúsculas
     * alfanuméricas) a la parte del cuerpo y la pieza de armadura. Devuelve [anchor, piece].
     */
    private static String[] topMap(String top) {
        // Case and every non-alphanumeric character are dropped, so "Left Arm" and "left_arm" both
        // become "leftarm". A null name becomes "" and falls to the body/chestplate default.
        String key = top == null ? "" : top.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return switch (key) {
            case "leftarm", "armleft", "larm", "arml", "leftshoulder", "shoulderleft", "brazoizquierdo",
                    "brazoizq", "lefthand", "handleft" ->
                    new String[] { "left_arm", "chestplate" };
            case "rightarm", "armright", "rarm", "armr", "rightshoulder", "shoulderright", "brazoderecho",
                    "brazoder", "righthand", "handright" ->
                    new String[] { "right_arm", "chestplate" };
            case "leftleg", "legleft", "lleg", "legl", "piernaizquierda", "piernaizq" ->
                    new String[] { "left_leg", "leggings" };
            case "rightleg", "legright", "rleg", "legr", "piernaderecha", "piernader" ->
                    new String[] { "right_leg", "leggings" };
            case "leftfeet", "leftfoot", "footleft", "lfoot", "leftboot", "bootleft", "pieizquierdo",
                    "botaizquierda" ->
                    new String[] { "left_leg", "boots" };
            case "rightfeet", "rightfoot", "footright", "rfoot", "rightboot", "bootright", "piederecho",
                    "botaderecha" ->
                    new String[] { "right_leg", "boots" };
            case "head", "cabeza", "helmet", "casco", "hat" -> new String[] { "head", "helmet" };
            case "back", "espalda" -> new String[] { "body", "back" };
            case "weapon", "sword", "shield", "held", "arma", "espada", "escudo" -> new String[] { "body", "held" };
            default -> new String[] { "body", "chestplate" };
        };
    }

    /**
     * Throws if neither the id nor its base id has a file, or if the JSON lacks the "elements" or
     * "outliner" arrays.
     */
    static Armor3DModels.Model load(class_3300 mgr, String id, BBFaces.UvMode uvMode) throws Exception {
        var res = mgr.method_14486(rl(mgr, id));
        if (res.isEmpty())
            res = mgr.method_14486(rl(mgr, baseId(id)));
        if (res.isEmpty())
            throw new IllegalStateException("no existe armor3d/" + id + ".bbmodel");
        JsonObject root;
        try (var in = new java.io.InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }

        // ── resolution global (fallback) ────────────────────────────────────
        float resW = 16f;
        float resH = 16f;
        if (root.has("resolution")) {
            // When "resolution" is present it must hold both width and height, or the load throws.
            resW = root.getAsJsonObject("resolution").get("width").getAsFloat();
            resH = root.getAsJsonObject("resolution").get("height").getAsFloat();
        }

        // ── resolución POR-TEXTURA ──────────────────────────────────────────
        // Cada cara apunta a un índice de textures[]. Cada textura lleva SU
        // uv_width/uv_height (o width/height); si falta se usa la resolución global.
        List<float[]> texRes = new ArrayList<>();
        JsonArray textures = root.has("textures") ? root.getAsJsonArray("textures") : new JsonArray();
        for (JsonElement tel : textures) {
            JsonObject to = tel.getAsJsonObject();
            // Precedence is uv_width/uv_height, then width/height, then the global resolution.
            float uw = to.has("uv_width") ? to.get("uv_width").getAsFloat()
                    : (to.has("width") ? to.get("width").getAsFloat() : resW);
            float uh = to.has("uv_height") ? to.get("uv_height").getAsFloat()
                    : (to.has("height") ? to.get("height").getAsFloat() : resH);
            texRes.add(new float[] { uw, uh });
        }
        // This guarantees at least one entry, so the index clamp in emitCube and texRes.get(0)
        // further down never fail.
        if (texRes.isEmpty())
            texRes.add(new float[] { resW, resH });

        // ── elementos por uuid ──────────────────────────────────────────────
        Map<String, JsonObject> elements = new HashMap<>();
        for (JsonElement el : root.getAsJsonArray("elements")) {
            JsonObject o = el.getAsJsonObject();
            elements.put(o.get("uuid").getAsString(), o);
        }

        // ── árbol de grupos ─────────────────────────────────────────────────
        Map<String, JsonObject> groups = new HashMap<>();
        if (root.has("groups")) {
            for (JsonElement el : root.getAsJsonArray("groups")) {
                // Non-object entries in "groups" are ignored. Their uuids still appear in the
                // outliner but produce no bone.
                if (!el.isJsonObject())
                    continue;
                JsonObject o = el.getAsJsonObject();
                groups.put(o.get("uuid").getAsString(), o);
            }
        }
        List<String> order = new ArrayList<>();
        Map<String, String> parent = new HashMap<>();
        Map<String, List<String>> cubesOf = new HashMap<>();
        walk(root.getAsJsonArray("outliner"), null, order, parent, cubesOf);

        Armor3DModels.Model m = new Armor3DModels.Model();
        m.id = id;
        // This static counter is reset for each load, so the count reported at the end covers only
        // this model.
        SKIPPED.set(0);
        int[] flipped = BBFaces.flippedFaces(root);
        BBFaces.UvMode mode = BBFaces.resolve(uvMode, flipped);
        m.uvMode = mode.key;
        m.uvNote = uvMode == BBFaces.UvMode.AUTO
                ? "auto: " + flipped[0] + " de " + flipped[1] + " caras con la u volteada"
                : "modo " + mode.key;

        // ── huesos + cubos ──────────────────────────────────────────────────
        for (String gu : order) {
            JsonObject g = groups.get(gu);
            if (g == null)
                continue;
            String top = gu;
            // Climbs to the top-level group. Its name alone decides anchor and piece for the whole
            // subtree, so nested groups inherit the arm or leg they sit under.
            while (parent.get(top) != null)
                top = parent.get(top);
            JsonObject tg = groups.get(top);
            // A top-level uuid with no group entry is treated as "body", which maps to
            // body/chestplate.
            String topName = tg != null ? tg.get("name").getAsString() : "body";
            String[] ap = topMap(topName); // [anchor, piece]
            float[] anchor = anchorPivot(ap[0]);
            Armor3DModels.Bone b = new Armor3DModels.Bone();
            b.name = g.get("name").getAsString();
            b.anchor = ap[0];
            b.piece = ap[1];

            // Origen del grupo volcado al sistema de salida (−x, 24−y, +z) y relativo
            // al pivote del ancla; la rotación de reposo invierte X e Y.
            float[] origin = vec3(g, "origin");
            // Example: an origin of (-5, 22, 0) under left_arm (pivot 5, 2, 0) gives (5-5,
            // 24-22-2, 0) = (0, 0, 0), which is exactly the arm pivot.
            b.pivot = new float[] { -origin[0] - anchor[0], 24f - origin[1] - anchor[1], origin[2] - anchor[2] };
            float[] grot = vec3(g, "rotation");
            b.rest = new float[] { -grot[0], -grot[1], grot[2] };

            String par = parent.get(gu);
            // The parent is linked by name, not uuid. A parent with no group entry leaves the bone
            // as a root.
            b.parentBone = (par != null && groups.containsKey(par)) ? groups.get(par).get("name").getAsString() : null;
            // Marker groups "hand" and "tip": where the hand holds the piece and where a rod's line
            // starts, in blocks in the piece's frame.
            String marker = b.name.toLowerCase(Locale.ROOT);
            if (marker.equals("hand") || marker.equals("tip")) {
                Vector3f at = new Vector3f(b.pivot[0], b.pivot[1], b.pivot[2]).div(16f);
                if (marker.equals("hand")) {
                    m.hand = true;
                    m.handPos.set(at);
                } else {
                    m.tipPos = at;
                }
            }
            if (b.name.equals("root")) m.emoteRig = true;

            for (String cu : cubesOf.getOrDefault(gu, List.of())) {
                JsonObject e = elements.get(cu);
                if (e == null)
                    continue;
                if (e.has("type") && !"cube".equals(e.get("type").getAsString()))
                    continue; // solo cubos renderizables
                if (e.has("export") && !e.get("export").getAsBoolean())
                    continue; // cubo excluido de la exportación → no se renderiza
                emitCube(b, e, anchor, texRes, mode);
            }
            m.byName.put(b.name, b);
        }

        // ── árbol de huesos ─────────────────────────────────────────────────
        for (Armor3DModels.Bone b : m.byName.values()) {
            // A parent name that is not among the built bones makes this bone a root instead of
            // dropping it.
            if (b.parentBone != null && m.byName.containsKey(b.parentBone))
                m.byName.get(b.parentBone).children.add(b);
            else
                m.roots.add(b);
        }

        // ── animaciones: la primera es el idle; todas van por nombre ──────
        JsonArray anims = root.has("animations") ? root.getAsJsonArray("animations") : new JsonArray();
        for (int ai = 0; ai < anims.size(); ai++) {
            JsonObject a = anims.get(ai).getAsJsonObject();
            Map<String, EmoteAnimation.Track> tracks = new HashMap<>();
            JsonObject animators = a.has("animators") ? a.getAsJsonObject("animators") : new JsonObject();
            // Animators are keyed by group uuid. Uuids with no group, such as cube animators, are
            // skipped, and tracks are stored under the group name.
            for (String uid : animators.keySet()) {
                JsonObject go = groups.get(uid);
                if (go == null)
                    continue;
                JsonObject an = animators.getAsJsonObject(uid);
                EmoteAnimation.Track tr = new EmoteAnimation.Track();
                if (an.has("keyframes")) {
                    for (JsonElement kel : an.getAsJsonArray("keyframes")) {
                        JsonObject k = kel.getAsJsonObject();
                        String ch = k.get("channel").getAsString();
                        // Channels other than rotation, position and scale are ignored.
                        List<EmoteAnimation.Keyframe> outCh = switch (ch) {
                            case "rotation" -> tr.rotation;
                            case "position" -> tr.position;
                            case "scale" -> tr.scale;
                            default -> null;
                        };
                        if (outCh == null)
                            continue;
                        // Only the first data point of each keyframe is read. A missing or
                        // non-numeric axis takes the channel default.
                        JsonObject dp = k.getAsJsonArray("data_points").get(0).getAsJsonObject();
                        // Rotación y posición invierten X e Y (mismo volcado que los huesos);
                        // la escala es multiplicativa y va sin reflejo.
                        float dflt = "scale".equals(ch) ? 1f : 0f;
                        float x = num(dp, "x", dflt);
                        float y = num(dp, "y", dflt);
                        float z = num(dp, "z", dflt);
                        if (!"scale".equals(ch)) {
                            x = -x;
                            y = -y;
                        }
                        // Only "catmullrom" maps to 1. Linear, step or any other interpolation
                        // maps to 0.
                        int interp = k.has("interpolation") && "catmullrom".equals(k.get("interpolation").getAsString())
                                ? 1
                                : 0;
                        outCh.add(new EmoteAnimation.Keyframe(k.get("time").getAsFloat(), x, y, z, interp));
                    }
                }
                // Los keyframes del JSON no vienen necesariamente ordenados por tiempo.
                sortTrack(tr.rotation);
                sortTrack(tr.position);
                sortTrack(tr.scale);
                tracks.put(go.get("name").getAsString(), tr);
            }
            if (!tracks.isEmpty()) {
                // loop "once" → se reproduce una vez; cualquier otro valor o ausente → en bucle.
                boolean loop = !a.has("loop") || !"once".equals(a.get("loop").getAsString());
                String name = a.has("name") ? a.get("name").getAsString() : "anim" + ai;
                // A missing length yields a zero-length animation.
                EmoteAnimation anim = new EmoteAnimation(m.idle == null ? "armor3d_idle_" + id : "armor3d_" + id + "_" + name,
                        a.has("length") ? a.get("length").getAsFloat() : 0f, loop, tracks);
                if (m.idle == null) m.idle = anim;
                m.animations.put(name, anim);
            }
        }

        // All quads share the first texture, although UVs were normalised per face against each
        // face's own texture resolution.
        m.renderType = class_1921.method_23576(resolveTexture(mgr, id, textures, texRes.get(0)));
        if (SKIPPED.get() > 0)
            System.out.println("[townextend/armor3d] " + id + ": " + SKIPPED.get()
                    + " caras con \"texture\": null omitidas (cara borrada en Blockbench)");
        return m;
    }

    /**
     * Decodifica el PNG embebido en el campo source de la primera textura
     * (data:...;base64,...) y lo registra como textura dinámica. Si no hay
     * source o no se puede leer, cae al PNG suelto en textures/armor3d/.
     */
    private static class_2960 resolveTexture(class_3300 mgr, String id, JsonArray textures, float[] uv) {
        try {
            if (!textures.isEmpty()) {
                JsonObject t0 = textures.get(0).getAsJsonObject();
                if (t0.has("source")) {
                    String src = t0.get("source").getAsString();
                    int comma = src.indexOf(',');
                    // Expects a data URL like "data:image/png;base64,<payload>". Only the text
                    // after the first comma is decoded.
                    if (src.startsWith("data:") && comma > 0) {
                        byte[] png = java.util.Base64.getDecoder().decode(src.substring(comma + 1));
                        var img = class_1011.method_4309(new java.io.ByteArrayInputStream(png));
                        // The id uses the lowercased model id, so a "_back" model and its base
                        // each get their own dynamic texture id.
                        class_2960 dyn = class_2960.method_60655("townextend",
                                "armor3d_bb/" + id.toLowerCase(Locale.ROOT));
                        // frame_time de la textura (1 si falta)
                        int ft = (int) num(t0, "frame_time", 1f);
                        // The first texture's uv size and frame time are passed. A true result
                        // means the texture is already registered as animated.
                        if (AnimatedBBTexture.register(dyn, img, (int) uv[0], (int) uv[1], ft))
                            return dyn; // registrada como textura animada
                        class_310.method_1551().method_1531().method_4616(dyn, new class_1043(img));
                        return dyn;
                    }
                }
            }
        } catch (Throwable t) {
            System.err.println("[townextend/armor3d] textura embebida ilegible en " + id + ": " + t);
        }
        class_2960 png = Armor3DAssets.resolve(mgr, "textures/armor3d/" + id + ".png");
        // If the exact PNG is missing, the base-id path is returned even if that file does not
        // exist either.
        if (mgr.method_14486(png).isEmpty())
            png = Armor3DAssets.resolve(mgr, "textures/armor3d/" + baseId(id) + ".png");
        return png;
    }

    /** Recorre el outliner; los hijos string son uuids de cubos del grupo padre. */
    private static void walk(JsonArray nodes, @Nullable String par, List<String> order, Map<String, String> parent,
            Map<String, List<String>> cubesOf) {
        for (JsonElement el : nodes) {
            if (el.isJsonPrimitive()) {
                // Cubes at the top level are stored under a null key. No group uuid equals null,
                // so they are never emitted.
                cubesOf.computeIfAbsent(par, k -> new ArrayList<>()).add(el.getAsString());
            } else if (el.isJsonObject()) {
                JsonObject o = el.getAsJsonObject();
                String u = o.get("uuid").getAsString();
                // Pre-order traversal, so every group is listed before its children.
                order.add(u);
                if (par != null)
                    parent.put(u, par);
                if (o.has("children"))
                    walk(o.getAsJsonArray("children"), u, order, parent, cubesOf);
            }
        }
    }

    /**
     * Emite un quad por cara del cubo: las cuatro esquinas se rotan (rotXYZ) alrededor
     * del origin del cubo y se vuelcan al sistema de salida (−x, 24−y, +z); la normal se
     * calcula a partir de las esquinas ya transformadas.
     *
     * <p>Una cara con {@code "texture": null} (borrada en Blockbench) se salta. {@code uv[]}
     * está en píxeles y se divide por la resolución de la textura de la cara
     * ({@code texRes.get(face.texture)}).
     */
    private static void emitCube(Armor3DModels.Bone b, JsonObject e, float[] anchor, List<float[]> texRes,
            BBFaces.UvMode mode) {
        // inflate (e.inflate) — abulta la caja.
        float inf = e.has("inflate") ? e.get("inflate").getAsFloat() : 0f;
        float[] from = vec3(e, "from");
        float[] to = vec3(e, "to");
        // Example: from 0, to 4 with inflate 0.5 gives a box from -0.5 to 4.5 on that axis.
        float x1 = from[0] - inf;
        float y1 = from[1] - inf;
        float z1 = from[2] - inf;
        float x2 = to[0] + inf;
        float y2 = to[1] + inf;
        float z2 = to[2] + inf;

        // rotación POR-CUBO (e.rotation) en grados alrededor de su origin (px). Dos formatos:
        //  • moderno → JSON ARRAY [x,y,z]
        //  • legacy → {"angle":deg,"axis":"x"|"y"|"z","origin"} (un eje)
        float[] erot = { 0f, 0f, 0f };
        // A cube with no origin rotates about (0, 0, 0). In the legacy format the rotation's own
        // origin overrides it.
        float[] eorg = e.has("origin") ? vec3(e, "origin") : new float[] { 0f, 0f, 0f };
        if (e.has("rotation")) {
            JsonElement r = e.get("rotation");
            if (r.isJsonArray()) {
                JsonArray ra = r.getAsJsonArray();
                for (int i = 0; i < 3 && i < ra.size(); i++)
                    erot[i] = ra.get(i).getAsFloat();
            } else if (r.isJsonObject()) {
                JsonObject ro = r.getAsJsonObject();
                int ax = switch (ro.get("axis").getAsString()) {
                    case "x" -> 0;
                    case "y" -> 1;
                    // Any axis other than "x" or "y" is treated as z.
                    default -> 2;
                };
                erot[ax] = ro.get("angle").getAsFloat();
                if (ro.has("origin")) {
                    JsonArray oa = ro.getAsJsonArray("origin");
                    for (int i = 0; i < 3; i++)
                        eorg[i] = oa.get(i).getAsFloat();
                }
            }
        }

        JsonObject faces = e.has("faces") ? e.getAsJsonObject("faces") : new JsonObject();
        for (String fname : FACE_ORDER) {
            if (!faces.has(fname))
                continue;
            JsonObject fd = faces.getAsJsonObject(fname);
            if (!fd.has("uv"))
                continue;
            // Only an explicit JSON null skips the face and is counted. A missing "texture" uses
            // index 0.
            if (fd.has("texture") && fd.get("texture").isJsonNull()) {
                SKIPPED.incrementAndGet();
                continue;
            }
            JsonArray uv = fd.getAsJsonArray("uv");
            if (uv.size() < 4)
                continue;
            float u1 = uv.get(0).getAsFloat();
            float v1 = uv.get(1).getAsFloat();
            float u2 = uv.get(2).getAsFloat();
            float v2 = uv.get(3).getAsFloat();
            int ti = 0;
            if (fd.has("texture"))
                try {
                    ti = fd.get("texture").getAsInt();
                } catch (Throwable ignored) {
                }
            // The index is clamped to the available entries. Example: with two textures, 5 becomes
            // 1 and -1 becomes 0.
            float[] tr = texRes.get(Math.max(0, Math.min(ti, texRes.size() - 1)));

            // 4 esquinas de la cara, cada una rotada por erot alrededor de eorg y
            // volcada al sistema de salida. data: 12 posiciones, 8 UV, 3 normal.
            float[][] corners = faceCorners(fname, x1, y1, z1, x2, y2, z2);
            // Layout of the 23 floats: 0–11 are corner xyz, 12–19 are corner uv, 20–22 are the
            // normal.
            float[] data = new float[5 * 4 + 3];
            for (int c = 0; c < 4; c++) {
                float[] p = rotXYZ(corners[c], eorg, erot);
                // This is the same flip and anchor offset as the bone pivot, so quads and pivot
                // share one space.
                data[c * 3] = -p[0] - anchor[0];
                data[c * 3 + 1] = 24f - p[1] - anchor[1];
                data[c * 3 + 2] = p[2] - anchor[2];
            }
            // UVs normalizados por cara
            float[][] uvs = BBFaces.uvs(mode, u1, v1, u2, v2);
            for (int c = 0; c < 4; c++) {
                // Example: u = 8 on a 64-wide texture gives 0.125.
                data[12 + c * 2] = uvs[c][0] / tr[0];
                data[13 + c * 2] = uvs[c][1] / tr[1];
            }

            // Normal por producto cruz de las aristas 0→1 y 0→3.
            float ax = data[3] - data[0];
            float ay = data[4] - data[1];
            float az = data[5] - data[2];
            float bx = data[9] - data[0];
            float by = data[10] - data[1];
            float bz = data[11] - data[2];
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            float ln = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A face of zero area, for example from equal to to on one axis, gives a zero-length
            // cross product and cannot be normalised.
            if (ln > 1e-6f) {
                nx /= ln;
                ny /= ln;
                nz /= ln;
            } else {
                // Cara degenerada: normal nominal de la cara, rotada por erot y volcada
                // al sistema de salida.
                float[] unrotatedNormal = switch (fname) {
                    case "north" -> new float[] { 0f, 0f, -1f };
                    case "south" -> new float[] { 0f, 0f, 1f };
                    case "west" -> new float[] { -1f, 0f, 0f };
                    case "east" -> new float[] { 1f, 0f, 0f };
                    case "up" -> new float[] { 0f, 1f, 0f };
                    default -> new float[] { 0f, -1f, 0f };
                };
                float[] o = rotXYZ(unrotatedNormal, new float[] { 0f, 0f, 0f }, erot);
                // The normal is flipped on x and y only, matching the position flip above.
                nx = -o[0];
                ny = -o[1];
                nz = o[2]; // volcado
            }
            data[20] = nx;
            data[21] = ny;
            data[22] = nz;

            float[] pos = new float[12];
            float[] uvf = new float[8];
            float[] nrm = { data[20], data[21], data[22] };
            System.arraycopy(data, 0, pos, 0, 12);
            System.arraycopy(data, 12, uvf, 0, 8);
            b.quads.add(new Armor3DModels.Quad(pos, uvf, nrm));
        }
    }

    /**
     * Las 4 esquinas de una cara en espacio Blockbench; la esquina c corresponde a
     * la UV c de emitCube.
     */
    private static float[][] faceCorners(String f, float x1, float y1, float z1, float x2, float y2, float z2) {
        return switch (f) {
            // Corner c pairs with UV c: (u1,v1), (u2,v1), (u2,v2), (u1,v2). Changing either order
            // mismatches the texture.
            case "north" -> new float[][] { { x1, y2, z1 }, { x2, y2, z1 }, { x2, y1, z1 }, { x1, y1, z1 } };
            case "south" -> new float[][] { { x1, y1, z2 }, { x2, y1, z2 }, { x2, y2, z2 }, { x1, y2, z2 } };
            case "west" -> new float[][] { { x1, y2, z2 }, { x1, y2, z1 }, { x1, y1, z1 }, { x1, y1, z2 } };
            case "east" -> new float[][] { { x2, y1, z2 }, { x2, y1, z1 }, { x2, y2, z1 }, { x2, y2, z2 } };
            case "up" -> new float[][] { { x1, y2, z2 }, { x2, y2, z2 }, { x2, y2, z1 }, { x1, y2, z1 } };
            default -> /* down */ new float[][] { { x1, y1, z1 }, { x2, y1, z1 }, { x2, y1, z2 }, { x1, y1, z2 } };
        };
    }

    /**
     * Rota el punto p alrededor de origin por ángulos XYZ en grados: primero en X,
     * luego en Y, luego en Z.
     */
    private static float[] rotXYZ(float[] p, float[] origin, float[] rot) {
        double x = p[0] - origin[0];
        double y = p[1] - origin[1];
        double z = p[2] - origin[2];
        // With all angles zero the trig is skipped and the point comes back unchanged, apart from
        // the float round-trip.
        if (rot[0] != 0f || rot[1] != 0f || rot[2] != 0f) {
            double rx = Math.toRadians(rot[0]);
            double ry = Math.toRadians(rot[1]);
            double rz = Math.toRadians(rot[2]);
            double c, s, x2, y2, z2;
            c = Math.cos(rx);
            s = Math.sin(rx);
            y2 = y * c - z * s;
            z2 = y * s + z * c;
            y = y2;
            z = z2;
            c = Math.cos(ry);
            s = Math.sin(ry);
            x2 = x * c + z * s;
            z2 = -x * s + z * c;
            x = x2;
            z = z2;
            c = Math.cos(rz);
            s = Math.sin(rz);
            x2 = x * c - y * s;
            y2 = x * s + y * c;
            x = x2;
            y = y2;
        }
        return new float[] { (float) (x + origin[0]), (float) (y + origin[1]), (float) (z + origin[2]) };
    }

    private static float[] vec3(JsonObject o, String key) {
        float[] out = { 0f, 0f, 0f };
        // A missing or non-array value gives zeros, and a short array leaves the remaining axes at
        // 0.
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            for (int i = 0; i < 3 && i < a.size(); i++)
                out[i] = a.get(i).getAsFloat();
        }
        return out;
    }

    private static float num(JsonObject o, String key, float dflt) {
        // A missing key or a non-numeric value both return dflt.
        try {
            return o.get(key).getAsFloat();
        } catch (Throwable t) {
            return dflt;
        }
    }

    /**
     * Ordena una pista por tiempo ascendente. List.sort es estable, así que los
     * empates conservan su orden.
     */
    private static void sortTrack(List<EmoteAnimation.Keyframe> ks) {
        ks.sort((a, b) -> Float.compare(a.time(), b.time()));
    }

    private static final AtomicInteger SKIPPED = new AtomicInteger();
}

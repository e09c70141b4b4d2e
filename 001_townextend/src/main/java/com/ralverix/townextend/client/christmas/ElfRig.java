package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.Environment;

@Environment(net.fabricmc.api.EnvType.CLIENT)
final class ElfRig {
    /** Face names in side order: east, west, up, down, south, north. */
    static final String[] FACES = {"east", "west", "up", "down", "south", "north"};

    @Environment(net.fabricmc.api.EnvType.CLIENT)
    static final class Bone {
        String name = "";
        float[] origin = new float[3];
        float[] rotation = new float[3];
        int parent = -1;            // -1 = root
    }

    /** One face of one cuboid: which face, and the four corner UVs (top-left, top-right, bottom-left, bottom-right). */
    @Environment(net.fabricmc.api.EnvType.CLIENT)
    static final class Face {
        int side;
        final float[] uv = new float[8]; // x0,y0, x1,y1, x2,y2, x3,y3 — normalised 0..1
    }

    @Environment(net.fabricmc.api.EnvType.CLIENT)
    static final class Cube {
        int bone = -1;
        float[] from = new float[3];
        float[] to = new float[3];
        float[] origin = new float[3];
        float[] rotation = new float[3];
        final List<Face> faces = new ArrayList<>();
    }

    @Environment(net.fabricmc.api.EnvType.CLIENT)
    static final class Key {
        float time;
        String interpolation = "linear";
        // post = value as the keyframe is left, pre = value arriving at it.
        // A channel sampler interpolates between a.post and b.pre.
        float[] pre = new float[3];
        float[] post = new float[3];
    }

    @Environment(net.fabricmc.api.EnvType.CLIENT)
    static final class Anim {
        String name = "";
        float length;
        boolean loop;
        // [bone][0=rot,1=pos,2=scale] keyframes, sorted by time
        Key[][][] tracks;
    }

    final List<Bone> bones = new ArrayList<>();
    final List<Cube> cubes = new ArrayList<>();
    final Map<String, Anim> anims = new HashMap<>();
    byte[] png;

    /** Per-bone animation offsets at rest: rotation and position 0, scale 1. */
    float[][] rest() {
        float[][] p = new float[bones.size()][9];
        // Slots 6..8 are scale, so a rest pose leaves every bone unscaled.
        for (float[] b : p) b[6] = b[7] = b[8] = 1F;
        return p;
    }

    // ---- parse --------------------------------------------------------------

    static ElfRig parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        ElfRig rig = new ElfRig();

        // Files before format version 5 store animation values with flipped signs:
        // X for rotation and position, and Y for rotation, are negated (see point()).
        JsonObject meta = obj(root, "meta");
        boolean legacy = true;
        try {
            String fv = meta != null && meta.has("format_version")
                    ? meta.get("format_version").getAsString() : "4";
            // Only the major part counts: "4.10" reads as 4 and is legacy. A value that cannot be
            // parsed leaves legacy true.
            legacy = Integer.parseInt(fv.split("\\.")[0]) < 5;
        } catch (Exception ignored) { }

        float resW = 16, resH = 16;
        JsonObject res = obj(root, "resolution");
        if (res != null) {
            resW = num(res, "width", 16);
            resH = num(res, "height", 16);
        }

        // java_block models prefer the project resolution as uv space (see uvSpace()).
        boolean javaBlock = meta != null && meta.has("model_format")
                && "java_block".equals(meta.get("model_format").getAsString());

        // ---- bones: groups form the hierarchy --------------------------------
        Map<String, JsonObject> groups = new HashMap<>();
        JsonArray glist = arr(root, "groups");
        if (glist != null)
            for (JsonElement g : glist)
                if (g.isJsonObject() && g.getAsJsonObject().has("uuid"))
                    groups.put(g.getAsJsonObject().get("uuid").getAsString(), g.getAsJsonObject());

        // outliner: the tree keeps parenting and binds each element to its bone.
        // Elements beneath a group that is hidden or excluded from export are marked hidden.
        Map<String, Integer> boneOf = new HashMap<>();
        Map<String, Integer> elementBone = new HashMap<>();
        Map<String, Boolean> hidden = new HashMap<>();
        JsonArray outliner = arr(root, "outliner");
        if (outliner != null) rig.walk(outliner, -1, false, groups, boneOf, elementBone, hidden);

        // ---- the painted layer ----------------------------------------------
        // The first texture decides the uv space; a data-URL source becomes the PNG.
        float uvW = resW, uvH = resH;
        JsonArray textures = arr(root, "textures");
        if (textures != null && !textures.isEmpty()) {
            JsonObject t0 = textures.get(0).getAsJsonObject();
            float[] space = uvSpace(root, t0, resW, resH, javaBlock);
            uvW = space[0];
            uvH = space[1];
            if (t0.has("source")) {
                String src = t0.get("source").getAsString();
                int comma = src.indexOf(',');
                // Only data URLs carry pixels. A bad Base64 payload leaves png null instead of
                // failing the parse.
                if (src.startsWith("data:") && comma > 0) {
                    try { rig.png = Base64.getDecoder().decode(src.substring(comma + 1)); }
                    catch (IllegalArgumentException ignored) { }
                }
            }
        }
        int textureCount = textures == null ? 0 : textures.size();

        // ---- geometry -------------------------------------------------------
        JsonArray elements = arr(root, "elements");
        if (elements != null) for (JsonElement el : elements) {
            if (!el.isJsonObject()) continue;
            JsonObject e = el.getAsJsonObject();
            String type = e.has("type") ? e.get("type").getAsString() : "cube";
            if (!"cube".equals(type)) continue;          // only cuboids are built
            if (isFalse(e, "visibility") || isFalse(e, "export")) continue;
            String id = e.has("uuid") ? e.get("uuid").getAsString() : "";
            // Set by walk() for elements under a hidden or non-exported group.
            if (Boolean.TRUE.equals(hidden.get(id))) continue;

            Cube c = new Cube();
            // Elements not bound to any bone in the outliner get -1 and render with the identity
            // matrix.
            c.bone = elementBone.getOrDefault(id, -1);
            float[] from = vec(e, "from", 0), to = vec(e, "to", 0), stretch = vec(e, "stretch", 1);
            float inflate = num(e, "inflate", 0);
            for (int i = 0; i < 3; i++) {
                float mid = (from[i] + to[i]) / 2;
                // Stretch scales about the centre, then inflate adds to both ends. For example,
                // from 0, to 4, stretch 2, inflate 1 gives mid 2 and half 4, so the cube spans
                // -3..7.
                float half = (to[i] - from[i]) / 2 * stretch[i];
                float sign = from[i] <= to[i] ? 1 : -1;  // inflate grows outward even when from > to
                c.from[i] = mid - half - inflate * sign;
                c.to[i] = mid + half + inflate * sign;
            }
            c.origin = vec(e, "origin", 0);
            c.rotation = vec(e, "rotation", 0);

            JsonObject faces = obj(e, "faces");
            if (faces == null) continue;
            for (int side = 0; side < 6; side++) {
                JsonObject f = obj(faces, FACES[side]);
                if (f == null) continue;
                // A null or boolean "texture" drops the face; a missing one is kept only when exactly one texture exists.
                if (f.has("texture")) {
                    JsonElement tex = f.get("texture");
                    if (tex.isJsonNull() || (tex.isJsonPrimitive() && tex.getAsJsonPrimitive().isBoolean())) continue;
                } else if (textureCount != 1) continue;
                JsonArray uv = arr(f, "uv");
                // Faces with fewer than four uv numbers are dropped. A cube left with no faces is
                // never added (see below).
                if (uv == null || uv.size() < 4) continue;
                float u1 = uv.get(0).getAsFloat(), v1 = uv.get(1).getAsFloat();
                float u2 = uv.get(2).getAsFloat(), v2 = uv.get(3).getAsFloat();
                // corners top-left, top-right, bottom-left, bottom-right; rotating the face rotates its uv patch
                float[][] corner = {{u1, v1}, {u2, v1}, {u1, v2}, {u2, v2}};
                // Normalises the face rotation into 0..359 and turns the corners one quarter per
                // 90 degrees. For example, -90 becomes 270, which is three turns. Any value left
                // over after the last full 90 still costs one more turn, so 100 turns twice.
                for (int r = (((int) num(f, "rotation", 0)) % 360 + 360) % 360; r > 0; r -= 90) {
                    // One quarter turn: each corner takes the uv of its neighbour, cycling
                    // top-left, bottom-left, bottom-right, top-right.
                    float[] a = corner[0]; corner[0] = corner[2]; corner[2] = corner[3];
                    corner[3] = corner[1]; corner[1] = a;
                }
                Face face = new Face();
                face.side = side;
                for (int k = 0; k < 4; k++) {
                    // UVs are divided by the chosen uv space. For example, u 8 in a 16-wide space
                    // becomes 0.5.
                    face.uv[k * 2] = corner[k][0] / uvW;
                    face.uv[k * 2 + 1] = corner[k][1] / uvH;
                }
                c.faces.add(face);
            }
            if (!c.faces.isEmpty()) rig.cubes.add(c);
        }

        // ---- animations ------------------------------------------------------
        JsonArray animations = arr(root, "animations");
        if (animations != null) for (JsonElement ae : animations) {
            if (!ae.isJsonObject()) continue;
            JsonObject a = ae.getAsJsonObject();
            Anim anim = new Anim();
            anim.name = a.has("name") ? a.get("name").getAsString().toLowerCase(Locale.ROOT) : "";
            anim.length = num(a, "length", 0);
            // Only the exact string "loop" loops. Any other value, including a boolean, plays
            // once.
            anim.loop = a.has("loop") && "loop".equals(a.get("loop").getAsString());
            // Sized from the bones that walk() has already built. A bone with no animator keeps a
            // null track.
            anim.tracks = new Key[rig.bones.size()][][];

            JsonObject animators = obj(a, "animators");
            if (animators != null) for (Map.Entry<String, JsonElement> en : animators.entrySet()) {
                if (!en.getValue().isJsonObject()) continue;
                JsonObject an = en.getValue().getAsJsonObject();
                if (an.has("type") && !"bone".equals(an.get("type").getAsString())) continue;
                Integer bone = boneOf.get(en.getKey());
                // Falls back to the first bone with a matching name when the animator key is not a
                // known group uuid.
                if (bone == null && an.has("name")) bone = rig.boneNamed(an.get("name").getAsString());
                if (bone == null || bone < 0) continue;

                Key[][] channels = new Key[3][];
                JsonArray kfs = arr(an, "keyframes");
                if (kfs == null) continue;
                String[] names = {"rotation", "position", "scale"};
                for (int ch = 0; ch < 3; ch++) {
                    List<Key> keys = new ArrayList<>();
                    for (JsonElement ke : kfs) {
                        JsonObject k = ke.getAsJsonObject();
                        if (!k.has("channel") || !names[ch].equals(k.get("channel").getAsString())) continue;
                        Key key = new Key();
                        key.time = num(k, "time", 0);
                        key.interpolation = k.has("interpolation") ? k.get("interpolation").getAsString() : "linear";
                        JsonArray dps = arr(k, "data_points");
                        float def = ch == 2 ? 1F : 0F;       // empty scale points read as 1, not 0
                        // pre comes from the first data point and post from the last. A single
                        // point makes both equal, and no points gives all defaults.
                        JsonObject first = dps == null || dps.isEmpty() ? new JsonObject() : dps.get(0).getAsJsonObject();
                        JsonObject last = dps == null || dps.isEmpty() ? first : dps.get(dps.size() - 1).getAsJsonObject();
                        key.pre = point(first, def, ch, legacy);
                        key.post = point(last, def, ch, legacy);
                        keys.add(key);
                    }
                    if (!keys.isEmpty()) {
                        keys.sort((x, y) -> Float.compare(x.time, y.time));
                        channels[ch] = keys.toArray(new Key[0]);
                    }
                }
                // If two animators resolve to the same bone, the later one replaces the earlier.
                anim.tracks[bone] = channels;
            }
            // Names are lower-cased, and a later animation with the same name replaces an earlier
            // one.
            rig.anims.put(anim.name, anim);
        }
        return rig;
    }

    private void walk(JsonArray nodes, int parent, boolean parentHidden, Map<String, JsonObject> groups,
                      Map<String, Integer> boneOf, Map<String, Integer> elementBone, Map<String, Boolean> hidden) {
        for (JsonElement n : nodes) {
            // A bare string in the outliner is an element uuid.
            if (n.isJsonPrimitive()) {              // a cuboid by uuid — bound to the nearest enclosing bone
                elementBone.put(n.getAsString(), parent);
                if (parentHidden) hidden.put(n.getAsString(), true);
                continue;
            }
            if (!n.isJsonObject()) continue;
            JsonObject node = n.getAsJsonObject();
            if (!node.has("uuid")) continue;
            String id = node.get("uuid").getAsString();
            // A group's transform is read from its `groups` entry when present, else from the outliner node.
            JsonObject g = groups.getOrDefault(id, node);
            Bone b = new Bone();
            b.name = g.has("name") ? g.get("name").getAsString() : "";
            b.origin = vec(g, "origin", 0);
            b.rotation = vec(g, "rotation", 0);
            b.parent = parent;
            // The index is taken and the bone added before recursing, which keeps every parent
            // index below its children's. matrices() relies on that order.
            int index = bones.size();
            bones.add(b);
            boneOf.put(id, index);
            // Hiding passes down to every descendant. A hidden group still becomes a bone, so
            // indices and animations stay aligned.
            boolean off = parentHidden || isFalse(g, "visibility") || isFalse(g, "export");
            JsonArray children = arr(node, "children");
            if (children != null) walk(children, index, off, groups, boneOf, elementBone, hidden);
        }
    }

    int boneNamed(String name) {
        for (int i = 0; i < bones.size(); i++) if (bones.get(i).name.equals(name)) return i;
        return -1;
    }

    /**
     * The uv space the face coordinates live in, as width, height: either the texture's own
     * uv_width/uv_height or the project resolution. When the two disagree, the preferred one
     * (the project resolution for java_block models, the texture's own otherwise) is used
     * unless only the other one holds the largest face uv.
     */
    private static float[] uvSpace(JsonObject root, JsonObject t0, float resW, float resH, boolean javaBlock) {
        float ownW = num(t0, "uv_width", resW), ownH = num(t0, "uv_height", resH);
        // Exact float compare: values that merely look equal still go through the uv scan below.
        if (ownW == resW && ownH == resH) return new float[]{ownW, ownH};   // agree — nothing to choose

        float mu = 0, mv = 0;
        JsonArray elements = arr(root, "elements");
        if (elements != null) for (JsonElement el : elements) {
            JsonObject faces = el.isJsonObject() ? obj(el.getAsJsonObject(), "faces") : null;
            if (faces == null) continue;
            for (Map.Entry<String, JsonElement> f : faces.entrySet()) {
                if (!f.getValue().isJsonObject()) continue;
                JsonArray uv = arr(f.getValue().getAsJsonObject(), "uv");
                if (uv == null || uv.size() < 4) continue;
                // Largest u and v over every face of every element, including non-cube and hidden
                // ones.
                mu = Math.max(mu, Math.max(uv.get(0).getAsFloat(), uv.get(2).getAsFloat()));
                mv = Math.max(mv, Math.max(uv.get(1).getAsFloat(), uv.get(3).getAsFloat()));
            }
        }
        float[] own = {ownW, ownH}, project = {resW, resH};
        float[] first = javaBlock ? project : own, second = javaBlock ? own : project;
        // The small tolerance lets uv edges that land on the boundary count as fitting despite
        // float rounding.
        boolean fitsFirst = mu <= first[0] + 0.001F && mv <= first[1] + 0.001F;
        boolean fitsSecond = mu <= second[0] + 0.001F && mv <= second[1] + 0.001F;
        // The second space wins only if the first cannot hold the uvs and the second can. If
        // neither fits, the first is kept.
        return !fitsFirst && fitsSecond ? second : first;
    }

    /** A data point as x, y, z; legacy files get X negated for rotation and position, and Y for rotation. */
    private static float[] point(JsonObject dp, float def, int channel, boolean legacy) {
        float[] v = {value(dp, "x", def), value(dp, "y", def), value(dp, "z", def)};
        if (legacy && channel != 2) {
            v[0] = -v[0];
            if (channel == 0) v[1] = -v[1];
        }
        return v;
    }

    private static float value(JsonObject o, String k, float def) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return def;
        try {
            String s = o.get(k).getAsString().trim();
            // Numbers stored as strings are accepted. Blank or non-numeric text reads as the
            // default.
            return s.isEmpty() ? def : Float.parseFloat(s);
        } catch (Exception ex) { return def; }
    }

    // ---- animation sampling + mesh building ---------------------------------

    /**
     * The pose every bone sits at {@code t} seconds into an animation, as per-bone offsets added
     * to the rest transform:
     * [rx, ry, rz] degrees, [px, py, pz] position, [sx, sy, sz] scale (1 = unchanged).
     * Rotation and position are additive offsets; scale multiplies.
     */
    float[][] sample(Anim a, float t) {
        float[][] p = rest();
        if (a == null) return p;
        // With length 0 the time is not wrapped or clamped. A negative t stays negative under %
        // and is clamped to 0 below.
        if (a.length > 0) t = a.loop ? t % a.length : Math.min(t, a.length);
        if (t < 0) t = 0;
        for (int b = 0; b < bones.size() && b < a.tracks.length; b++) {
            Key[][] tr = a.tracks[b];
            if (tr == null) continue;
            for (int ch = 0; ch < 3; ch++) {
                if (tr[ch] == null) continue;
                float[] v = channel(tr[ch], t);
                // Channel ch fills slots ch*3..ch*3+2: rotation 0-2, position 3-5, scale 6-8. A
                // channel with no keys keeps its rest value.
                System.arraycopy(v, 0, p[b], ch * 3, 3);
            }
        }
        return p;
    }

    /** Sample one channel at {@code t}: "step" holds the earlier key's value, "catmullrom" on
     *  either end of the segment gives a spline, anything else is linear. */
    static float[] channel(Key[] k, float t) {
        // A single key, or a time before the first key, gives the first key's arriving value.
        // After the last key, its leaving value. Clones keep callers from writing into the keys.
        if (k.length == 1 || t <= k[0].time) return k[0].pre.clone();
        if (t >= k[k.length - 1].time) return k[k.length - 1].post.clone();
        int i = 0;
        while (i + 2 < k.length && k[i + 1].time <= t) i++;
        Key a = k[i], b = k[i + 1];
        float span = b.time - a.time;
        // Two keys at the same time give a zero span. f = 0 then avoids dividing by zero and
        // yields a.post.
        float f = span <= 0 ? 0 : (t - a.time) / span;
        // The segment runs from the value leaving a to the value arriving at b. A key whose pre
        // and post differ makes a jump at that key.
        float[] p1 = a.post, p2 = b.pre;
        if ("step".equals(a.interpolation)) return p1.clone();
        float[] out = new float[3];
        // Any catmullrom key on either end of the segment makes the curve catmullrom.
        if ("catmullrom".equals(a.interpolation) || "catmullrom".equals(b.interpolation)) {
            // At either end of the track the missing neighbour repeats the segment's own endpoint.
            float[] p0 = i > 0 ? k[i - 1].post : p1;
            float[] p3 = i + 2 < k.length ? k[i + 2].pre : p2;
            float f2 = f * f, f3 = f2 * f;
            for (int c = 0; c < 3; c++)
                out[c] = 0.5F * ((2 * p1[c]) + (-p0[c] + p2[c]) * f
                        + (2 * p0[c] - 5 * p1[c] + 4 * p2[c] - p3[c]) * f2
                        + (-p0[c] + 3 * p1[c] - 3 * p2[c] + p3[c]) * f3);
            return out;
        }
        for (int c = 0; c < 3; c++) out[c] = p1[c] + (p2[c] - p1[c]) * f;   // linear
        return out;
    }

    /** Cross-fade two poses: {@code k} = 0 is {@code from}, 1 is {@code to}. */
    static float[][] blend(float[][] from, float[][] to, float k) {
        // With no start pose, mismatched bone counts or k >= 1, the target array itself is
        // returned, not a copy.
        if (from == null || from.length != to.length || k >= 1) return to;
        float[][] out = new float[to.length][9];
        for (int b = 0; b < to.length; b++)
            for (int i = 0; i < 9; i++)
                out[b][i] = from[b][i] + (to[b][i] - from[b][i]) * k;
        return out;
    }

    /**
     * One rendered figure with its own clock: it plays the requested animation, falls back to
     * idle once a non-looping clip has ended, and cross-fades between clips.
     */
    @Environment(net.fabricmc.api.EnvType.CLIENT)
    static final class Actor {
        static final float BLEND = 0.25F;           // cross-fade between clips, seconds

        final ElfRig rig;

        private Anim current;
        private float started;
        private float[][] from;
        private float fromAt;
        private String want = "";
        private int seq;
        private boolean asked;

        Actor(ElfRig rig) {
            this.rig = rig;
        }

        /** What was last asked for: the behaviour name, and which play of it. */
        void ask(String anim, int counter, float now) {
            // Repeating the same name and counter is a no-op, so callers may ask every frame. A
            // new counter restarts even the same animation.
            if (asked && counter == seq && anim.equals(want)) return;
            // Cross-fade from the current pose, except on the very first request.
            boolean smooth = asked;
            asked = true;
            want = anim;
            seq = counter;
            Anim next = pick(anim, counter);
            // This must run before current is replaced: pose(now) still samples the old clip, and
            // that pose becomes the start of the cross-fade.
            from = smooth ? pose(now) : null;
            fromAt = now;
            current = next;
            started = now;
        }

        float[][] pose(float now) {
            // pose() changes state: once a non-looping clip has run its length, it swaps to idle
            // and restarts the clock. If idle is missing or is the clip itself, the last frame
            // holds.
            if (current != null && !current.loop && now - started >= current.length) {
                // A finished non-looping animation settles into idle rather than
                // freezing on its final keyframe.
                Anim idle = rig.anims.get("idle");
                if (idle != null && idle != current) {
                    // The final frame is passed through any fade still running, so the fade into
                    // idle starts from what was actually on screen.
                    float[][] end = blendNow(rig.sample(current, current.length), now);
                    current = idle;
                    started = now;
                    from = end;
                    fromAt = now;
                }
            }
            float[][] p = current == null ? rig.rest() : rig.sample(current, now - started);
            return blendNow(p, now);
        }

        private float[][] blendNow(float[][] p, float now) {
            if (from == null) return p;
            float k = (now - fromAt) / BLEND;
            // k < 0 means the clock went backwards. The fade is then dropped rather than
            // extrapolated.
            if (k >= 1 || k < 0) {
                from = null;
                return p;
            }
            // Smoothstep easing of the linear fraction. For example, k = 0.25 gives 0.15625 and k
            // = 0.5 gives 0.5, so the fade starts and ends with zero slope.
            return ElfRig.blend(from, p, k * k * (3 - 2 * k));
        }

        /** A behaviour name is a pool: "happy" is laught/laugh/happy/wave, "wave" is wave/wave2, and
         *  the counter rotates through the ones present. An empty "happy" pool falls back to "wave",
         *  any other empty pool to idle. */
        Anim pick(String name, int counter) {
            String[] options = switch (name) {
                case "happy" -> new String[]{"laught", "laugh", "happy", "wave"};
                case "wave" -> new String[]{"wave", "wave2"};
                default -> new String[]{name};
            };
            java.util.List<Anim> found = new java.util.ArrayList<>();
            for (String o : options) if (rig.anims.containsKey(o)) found.add(rig.anims.get(o));
            if (found.isEmpty() && "happy".equals(name)) return pick("wave", counter);
            if (found.isEmpty()) return rig.anims.get("idle");
            return found.get(Math.floorMod(counter, found.size()));
        }

        /** The name of the animation currently playing, or empty when none. */
        String playing() {
            return current == null ? "" : current.name;
        }
    }

    /** A consumer of the built mesh: one call per cube face quad. */
    @Environment(net.fabricmc.api.EnvType.CLIENT)
    interface Sink {
        void face(float[] xyz, float[] uv, float nx, float ny, float nz);
    }

    /**
     * Apply one pose and return each bone's world matrix (a 4x4, row-major, 16 doubles).
     */
    double[][] matrices(float[][] pose) {
        double[][] m = new double[bones.size()][];
        for (int i = 0; i < bones.size(); i++) {
            Bone b = bones.get(i);
            float[] p = pose[i];
            // Rest rotation plus animated rotation about the bone origin, with animated position and scale.
            double[] rot = {b.rotation[0] + p[0], b.rotation[1] + p[1], b.rotation[2] + p[2]};
            double[] local = pivot(b.origin, rot, new double[]{p[3], p[4], p[5]}, new double[]{p[6], p[7], p[8]});
            // Parents always get a smaller index than their children (see walk()), so m[b.parent]
            // is already filled when it is read here. mul(parent, local) applies the local
            // transform first.
            m[i] = b.parent < 0 ? local : mul(m[b.parent], local);
        }
        return m;
    }

    /**
     * Build the posed mesh in model space and hand it to the sink face by face.
     *
     * <p>{@code xyz} holds the four corners as three floats each (12 slots) and is reused
     * between calls, so a consumer must copy it if it keeps it.</p>
     */
    void mesh(double[][] boneMatrices, Sink sink) {
        float[] xyz = new float[12];
        for (Cube c : cubes) {
            double[] g = c.bone < 0 ? IDENTITY : boneMatrices[c.bone];
            // The cube's own rotation about its origin is applied inside the bone's matrix, with
            // no extra shift or scale.
            double[] m = mul(g, pivot(c.origin, new double[]{c.rotation[0], c.rotation[1], c.rotation[2]}, ZERO, ONE));
            for (Face f : c.faces) {
                int[][] corners = CORNERS[f.side];
                for (int k = 0; k < 4; k++) {
                    double x = corners[k][0] == 1 ? c.to[0] : c.from[0];
                    double y = corners[k][1] == 1 ? c.to[1] : c.from[1];
                    double z = corners[k][2] == 1 ? c.to[2] : c.from[2];
                    xyz[k * 3] = (float) (m[0] * x + m[1] * y + m[2] * z + m[3]);
                    xyz[k * 3 + 1] = (float) (m[4] * x + m[5] * y + m[6] * z + m[7]);
                    xyz[k * 3 + 2] = (float) (m[8] * x + m[9] * y + m[10] * z + m[11]);
                }
                // Normal from two edges of the posed quad; a degenerate face points up.
                float ax = xyz[6] - xyz[0], ay = xyz[7] - xyz[1], az = xyz[8] - xyz[2];
                float bx = xyz[3] - xyz[0], by = xyz[4] - xyz[1], bz = xyz[5] - xyz[2];
                float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (len < 1e-6F) {
                    nx = 0;
                    ny = 1;
                    nz = 0;
                } else {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }
                sink.face(xyz, f.uv, nx, ny, nz);
            }
        }
    }

    private static final double[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private static final double[] ZERO = {0, 0, 0}, ONE = {1, 1, 1};

    /** Corner indices per face, in {@link #FACES} order, as 0/1 selectors over (from, to). */
    private static final int[][][] CORNERS = {
            {{1,1,1},{1,1,0},{1,0,1},{1,0,0}}, // east  (+X)
            {{0,1,0},{0,1,1},{0,0,0},{0,0,1}}, // west  (-X)
            {{0,1,0},{1,1,0},{0,1,1},{1,1,1}}, // up    (+Y)
            {{0,0,1},{1,0,1},{0,0,0},{1,0,0}}, // down  (-Y)
            {{0,1,1},{1,1,1},{0,0,1},{1,0,1}}, // south (+Z)
            {{1,1,0},{0,1,0},{1,0,0},{0,0,0}}, // north (-Z)
    };

    /**
     * A pivoted transform: a point {@code p} maps to
     * {@code Mp + origin - M*origin + pos} — rotate and scale about the pivot, then shift.
     * The rotation part is Rz*Ry*Rx.
     */
    static double[] pivot(float[] origin, double[] rotDeg, double[] pos, double[] scale) {
        double x = Math.toRadians(rotDeg[0]), y = Math.toRadians(rotDeg[1]), z = Math.toRadians(rotDeg[2]);
        double cx = Math.cos(x), sx = Math.sin(x), cy = Math.cos(y), sy = Math.sin(y), cz = Math.cos(z), sz = Math.sin(z);
        // rotation = Rz*Ry*Rx * diag(scale)
        double r00 = cz * cy, r01 = cz * sy * sx - sz * cx, r02 = cz * sy * cx + sz * sx;
        double r10 = sz * cy, r11 = sz * sy * sx + cz * cx, r12 = sz * sy * cx - cz * sx;
        double r20 = -sy, r21 = cy * sx, r22 = cy * cx;
        // Scaling the columns applies scale before the rotation, about the pivot.
        r00 *= scale[0]; r01 *= scale[1]; r02 *= scale[2];
        r10 *= scale[0]; r11 *= scale[1]; r12 *= scale[2];
        r20 *= scale[0]; r21 *= scale[1]; r22 *= scale[2];
        double ox = origin[0], oy = origin[1], oz = origin[2];
        double tx = ox + pos[0] - (r00 * ox + r01 * oy + r02 * oz);
        double ty = oy + pos[1] - (r10 * ox + r11 * oy + r12 * oz);
        double tz = oz + pos[2] - (r20 * ox + r21 * oy + r22 * oz);
        // Row-major with the translation in the last column. The bottom row is always 0, 0, 0, 1.
        return new double[]{r00, r01, r02, tx, r10, r11, r12, ty, r20, r21, r22, tz, 0, 0, 0, 1};
    }

    static double[] mul(double[] a, double[] b) {
        double[] r = new double[16];
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++)
            r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + a[i * 4 + 3] * b[12 + j];
        return r;
    }

    // ---- tiny JSON accessors ------------------------------------------------

    private static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : null;
    }

    private static float num(JsonObject o, String k, float def) {
        // getAsFloat throws on objects, arrays and non-numeric strings, and those read as the
        // default.
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsFloat() : def; }
        catch (Exception ex) { return def; }
    }

    private static float[] vec(JsonObject o, String k, float def) {
        JsonArray a = arr(o, k);
        float[] v = {def, def, def};
        if (a != null) for (int i = 0; i < 3 && i < a.size(); i++) {
            // Missing or unreadable components keep the default. Extra components beyond three are
            // ignored.
            try { v[i] = a.get(i).isJsonNull() ? def : a.get(i).getAsFloat(); } catch (Exception ignored) { }
        }
        return v;
    }

    private static boolean isFalse(JsonObject o, String k) {
        // Only a literal false counts. A missing key, or "false" as a string, does not.
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isBoolean() && !o.get(k).getAsBoolean();
    }
}

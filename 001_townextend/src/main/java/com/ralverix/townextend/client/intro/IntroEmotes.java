package com.ralverix.townextend.client.intro;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.client.emote.ClientEmoteFirstPerson;
import com.ralverix.townextend.client.emote.ClientEmoteManager;
import com.ralverix.townextend.emote.EmoteAnimation;
import com.ralverix.townextend.packets.emote.EmotePlayPacket;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_591;

/**
 * The poses a scene can ask for, looked up by name and ready to play.
 *
 * <p>Two places to look:</p>
 * <ul>
 *   <li><b>what the server sent</b> - kept per intro session. This wins when
 *       both have a name.</li>
 *   <li><b>what is baked into the jar</b> - {@code tut_emotes.json} under
 *       {@code assets/townextend/intro/}, the fallback.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
final class IntroEmotes {

    private IntroEmotes() {
    }

    /**
     * @param session the intro session the emote arrived in, {@code -1} when it
     *                came from the jar rather than the server
     * @param wire    the exact string {@link EmoteAnimation#fromWire} reads
     */
    @Environment(EnvType.CLIENT)
    private record Entry(int session, String wire, EmoteAnimation animation) {
    }

    /** The server's, per intro session. */
    private static final Map<String, Entry> ANIMS = new HashMap<>();

    /** The built-ins, read once. */
    private static Map<String, Entry> builtIn;

    /** The bundled emote book. */
    static final String BUILT_IN_FILE = "assets/townextend/intro/tut_emotes.json";

    /**
     * Names already warned about as missing, so get() logs each only once. receive, keepOnly and
     * clear reset it, so a name that goes missing again warns again.
     */
    private static final Set<String> WARNED = new HashSet<>();

    /**
     * When the first-person arms layer should let go, in seconds on
     * {@link IntroScene#now()} (negative: nothing is playing there).
     */
    private static double armsUntil = -1.0;

    /**
     * Take one emote into the book.
     *
     * @param o {@code name} plus either an {@code anim} object or a {@code wire} string
     */
    static void receive(int session, JsonObject o) {
        // Keys are lower-cased and trimmed here, in entry, origin and get, so lookups ignore case
        // and surrounding spaces. A blank name drops the message.
        String name = IntroJson.str(o, "name", "").toLowerCase(Locale.ROOT).trim();
        if (name.isEmpty()) {
            return;
        }
        String wire = null;
        JsonElement anim = o.get("anim");
        if (anim != null && anim.isJsonObject()) {
            // An inline anim object is re-serialised to JSON text, the same form the built-ins use
            // as their wire string.
            wire = anim.toString();
        } else if (o.has("wire")) {
            wire = IntroJson.str(o, "wire", null);
        }
        if (wire == null || wire.isBlank()) {
            return;
        }
        try {
            // fromWire runs before put, so a payload that fails to parse leaves any earlier entry
            // under that name in place.
            ANIMS.put(name, new Entry(session, wire, EmoteAnimation.fromWire(wire)));
            // A name that now resolves may warn again later if it goes missing once more.
            WARNED.remove(name);
        } catch (Throwable t) {
            // A broken payload must not break the intro.
            IntroScene.LOG.warn("[Intro] the emote '{}' sent by the server can't be read: {}", name, t.toString());
        }
    }

    /** Drop the server's emotes from every other session. */
    static void keepOnly(int session) {
        // Built-ins are never touched here. Only server entries tagged with another session go.
        ANIMS.values().removeIf(e -> e.session != session);
        WARNED.clear();
    }

    /** Forget everything. */
    static void clear() {
        ANIMS.clear();
        WARNED.clear();
        stopArms();
    }

    /** The bundled emotes, parsed on first use. Empty when the file is absent. */
    private static Map<String, Entry> builtIn() {
        // The parsed map is cached even when empty or after a read failure, so the jar is read,
        // and a missing file warned about, only once.
        Map<String, Entry> b = builtIn;
        if (b != null) {
            return b;
        }
        b = new HashMap<>();
        try (InputStream in = openBuiltIn()) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // The file may wrap the emotes in an "emotes" object or be the flat
                // name-to-animation map itself.
                JsonObject emotes = root.has("emotes") && root.get("emotes").isJsonObject()
                        ? root.getAsJsonObject("emotes") : root;
                for (Map.Entry<String, JsonElement> en : emotes.entrySet()) {
                    // Non-object values are skipped; only objects can be animations.
                    if (!en.getValue().isJsonObject()) {
                        continue;
                    }
                    String key = en.getKey().toLowerCase(Locale.ROOT).trim();
                    try {
                        String wire = en.getValue().toString();
                        // Session -1 marks a jar entry, which keepOnly never compares.
                        b.put(key, new Entry(-1, wire, EmoteAnimation.fromWire(wire)));
                    } catch (Throwable t) {
                        IntroScene.LOG.warn("[Intro] built-in emote '{}' can't be read: {}", key, t.toString());
                    }
                }
            } else {
                IntroScene.LOG.warn("[Intro] {} isn't in this jar: only the emotes the server sends will play",
                        BUILT_IN_FILE);
            }
        } catch (Throwable t) {
            IntroScene.LOG.warn("[Intro] the built-in emotes can't be read: {}", t.toString());
        }
        builtIn = b;
        return b;
    }

    /** Looks on the classpath first, then in the client's resources. */
    private static InputStream openBuiltIn() {
        try {
            // getResourceAsStream gives null for an absent resource, which falls through to the
            // second lookup.
            InputStream in = IntroEmotes.class.getClassLoader().getResourceAsStream(BUILT_IN_FILE);
            if (in != null) {
                return in;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Same file as BUILT_IN_FILE, addressed as townextend:intro/tut_emotes.json. The
            // caller's try-with-resources closes whichever stream is returned.
            Optional<class_3298> res = class_310.method_1551().method_1478()
                    .method_14486(class_2960.method_60655("townextend", "intro/tut_emotes.json"));
            if (res.isEmpty()) {
                return null;
            }
            return res.get().method_14482();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Entry entry(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT).trim();
        Entry e = ANIMS.get(key);
        // A server entry shadows a built-in of the same name.
        return e != null ? e : builtIn().get(key);
    }

    /** The animation, or {@code null}. An emote that is named but unknown warns once. */
    static EmoteAnimation get(String name) {
        Entry e = entry(name);
        if (e == null) {
            // Set.add returns false for a key already present, which keeps the warning to once per
            // name until WARNED is cleared.
            if (name != null && !name.isBlank() && WARNED.add(name.toLowerCase(Locale.ROOT).trim())) {
                IntroScene.LOG.warn("[Intro] the scene uses the emote '{}' but nobody has it: the server didn't send it (is its .bbmodel in config/townextend/emotes? /emote list) and it isn't one of the built-in ones",
                        name.toLowerCase(Locale.ROOT).trim());
            }
            return null;
        }
        return e.animation;
    }

    /** Where an emote will play from, for the load report. */
    static String origin(String name) {
        if (name == null || name.isBlank()) {
            return "missing";
        }
        String key = name.toLowerCase(Locale.ROOT).trim();
        // Checked in the same order as entry, so the report matches what will actually play.
        if (ANIMS.containsKey(key)) {
            return "server";
        }
        return builtIn().containsKey(key) ? "built-in" : "missing";
    }

    /** Every emote a scene names, in order of appearance. */
    static List<String> namesIn(JsonElement scene) {
        // LinkedHashSet drops repeats but keeps first-appearance order.
        Set<String> out = new LinkedHashSet<>();
        collect(scene, out);
        return new ArrayList<>(out);
    }

    private static final Set<String> KEYS = Set.of("emote", "arms", "idle", "talk", "throw_emote");

    private static void collect(JsonElement e, Set<String> out) {
        if (e == null) {
            return;
        }
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> it : e.getAsJsonObject().entrySet()) {
                JsonElement v = it.getValue();
                // Only string values under these keys count. Other types under a listed key are
                // still walked below.
                if (KEYS.contains(it.getKey()) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                    String n = v.getAsString().trim().toLowerCase(Locale.ROOT);
                    if (!n.isEmpty()) {
                        out.add(n);
                    }
                }
                // Recursion goes into every value, so emote names nested at any depth are found.
                collect(v, out);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                collect(x, out);
            }
        }
    }

    /**
     * Log where every emote the scene names will come from.
     *
     * @return the names that are nowhere to be found
     */
    static List<String> report(String sceneName, JsonElement scene) {
        List<String> names = namesIn(scene);
        List<String> missing = new ArrayList<>();
        int server = 0;
        int own = 0;
        for (String n : names) {
            switch (origin(n)) {
                case "server" -> server++;
                case "built-in" -> own++;
                default -> missing.add(n);
            }
        }
        // Nothing is logged for a scene that names no emotes; the empty missing list is still
        // returned.
        if (!names.isEmpty()) {
            IntroScene.LOG.info("[Intro] scene '{}': {} emote(s) \u2014 {} from the server, {} built in{}",
                    sceneName, names.size(), server, own,
                    missing.isEmpty() ? "" : ", MISSING: " + String.join(", ", missing));
        }
        return missing;
    }

    /** @return the clip's length in seconds, 0 when there is no emote */
    static double length(String name) {
        EmoteAnimation a = get(name);
        return a == null ? 0 : a.length();
    }

    /**
     * Pose {@code model} with one emote layer, held at {@code seconds} of
     * {@code weight}.
     *
     * <p>A one-shot clip holds its last frame instead of snapping back.</p>
     */
    static void pose(class_591<?> model, EmoteAnimation a, double seconds, double weight) {
        if (model == null || a == null || weight <= 0) {
            return;
        }
        float len = a.length();
        float t = (float) Math.max(0, seconds);
        // Looping clips wrap and one-shots clamp, e.g. len 2.0 and t 5.0 gives 1.0 looping, 2.0
        // otherwise. The len > 0 test avoids a NaN from % 0.
        t = a.loop() && len > 0 ? t % len : Math.min(t, len);
        // Weight above 1 is capped; zero or less already returned early.
        ClientEmoteManager.poseModel(a, t, (float) Math.min(1, weight), model);
    }

    /**
     * Play an emote on the player's own first-person arms.
     *
     * @param seconds how long to play it, or 0 and less for the clip's own length
     * @return seconds the emote will play, 0 when the emote isn't there or
     *         there is no player
     */
    static double playArms(String name, double seconds) {
        // get comes first so an unknown name still logs its one warning.
        EmoteAnimation a = get(name);
        class_310 mc = class_310.method_1551();
        if (a == null || mc.field_1724 == null || name == null) {
            return 0;
        }
        // The entry is looked up again for its wire string, which the packet carries.
        Entry e = entry(name);
        if (e == null) {
            return 0;
        }
        double len = seconds > 0 ? seconds : a.length();
        // Anything 0.05 s or shorter is treated as nothing to play.
        if (len <= 0.05) {
            return 0;
        }
        try {
            // 20 ticks per second plus 2 s of slack, e.g. len 3.0 gives ceil(5 × 20) = 100 ticks.
            // The clip outlasts armsUntil, so armsOn ends it by time.
            int ticks = (int) Math.ceil((len + 2.0) * 20.0);
            // Stop whatever is playing before starting this one.
            ClientEmoteManager.stopFirstPerson();
            ClientEmoteManager.play(new EmotePlayPacket(
                    mc.field_1724.method_5667(), a.name(), e.wire, ticks, true));
            // Deadline is on IntroScene.now(), the clock armsOn checks.
            armsUntil = IntroScene.now() + len;
            return len;
        } catch (Throwable t) {
            IntroScene.LOG.warn("[Intro] first-person emote '{}': {}", name, t.toString());
            armsUntil = -1;
            return 0;
        }
    }

    /** Let go of whatever the first-person layer is showing. */
    static void stopArms() {
        // Only a layer started by playArms is stopped; with nothing recorded this does not touch
        // the first-person layer.
        if (armsUntil < 0) {
            return;
        }
        armsUntil = -1;
        try {
            ClientEmoteManager.stopFirstPerson();
        } catch (Throwable ignored) {
        }
    }

    /** Whether the arms emote is still playing right now. */
    static boolean armsOn() {
        if (armsUntil < 0) {
            return false;
        }
        if (IntroScene.now() >= armsUntil) {
            stopArms();
            return false;
        }
        // Let go as soon as the first-person layer is no longer active.
        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null && ClientEmoteFirstPerson.active(mc.field_1724)) {
                return true;
            }
            // The layer ended on its own, so the deadline is dropped without calling stop.
            armsUntil = -1;
            return false;
        } catch (Throwable t) {
            armsUntil = -1;
            return false;
        }
    }
}

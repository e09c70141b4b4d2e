package com.ralverix.townextend.client.intro;

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Plays animations on intro Pokemon. An animation string is either a clip name
 * ({@code pack.anim}), which is run as a MoLang {@code bedrock_stateful} or
 * {@code bedrock_primary} play, a raw MoLang expression, which is run as is, or any other
 * name, which goes to the client delegate's {@code addFirstAnimation}.
 *
 * <p>MoLang is run and the model's animation state is read through reflection, so a
 * Cobblemon version lacking one of these just fails the play and logs a warning once.
 */
@Environment(EnvType.CLIENT)
final class IntroAnim {

    /** Keys already warned about, so each warning shows once. */
    private static final Set<String> WARNED = new HashSet<>();

    // 0 = decide, 1 = ExpressionLike, 2 = MoLang.createParser, -1 = no way at all.
    private static int strategy;

    private IntroAnim() {
    }

    // --------------------------------------------------------------- clip strings

    /**
     * {@code {pack, clip}} when the string is a clip name ({@code pack.anim}, optionally
     * prefixed with {@code animation.}), split at the last dot; {@code null} when it's
     * blank, MoLang, or has no dot with text on both sides.
     */
    static String[] clip(String anim) {
        if (anim == null) {
            return null;
        }
        String a = anim.trim();
        if (a.isEmpty() || molang(a)) {
            return null;
        }
        // The prefix is dropped before splitting. For example, "animation.pack.walk" gives
        // {"pack", "walk"}, and "a.b.c" gives {"a.b", "c"}.
        if (a.startsWith("animation.")) {
            a = a.substring("animation.".length());
        }
        int dot = a.lastIndexOf('.');
        // A dot at the start or the end would leave one side empty.
        if (dot <= 0 || dot >= a.length() - 1) {
            return null;
        }
        // Quotes are removed because both parts are placed inside single-quoted MoLang strings.
        return new String[]{clean(a.substring(0, dot)), clean(a.substring(dot + 1))};
    }

    /**
     * Whether the string looks like a MoLang expression: it starts with a query or variable
     * prefix or contains a call.
     */
    static boolean molang(String a) {
        String s = a.trim().toLowerCase(Locale.ROOT);
        // Any "(" counts, so a plain name containing a parenthesis is treated as an expression.
        return s.startsWith("q.") || s.startsWith("query.") || s.startsWith("v.")
                || s.startsWith("variable.") || s.contains("(");
    }

    /** Strips quotes and surrounding blanks from a name. */
    private static String clean(String s) {
        return s.replace("'", "").replace("\"", "").trim();
    }

    // ---------------------------------------------------------------------- ready

    /**
     * Whether animations can be played: the delegate exists and either has a current model
     * or the entity is older than 3 ticks.
     */
    static boolean ready(PokemonEntity e) {
        Object state = e.getDelegate();
        if (state == null) {
            return false;
        }
        // call also gives null when the method is missing or throws. A delegate without
        // getCurrentModel is therefore ready only once field_6012 exceeds 3.
        Object model = call(state, "getCurrentModel");
        return model != null || e.field_6012 > 3;
    }

    // ------------------------------------------------------------------- one-shot

    /**
     * Plays an animation once: clip names through {@code bedrock_stateful}, MoLang as is,
     * anything else through the poser.
     */
    static boolean once(PokemonEntity e, String anim) {
        if (anim == null || anim.isBlank()) {
            return false;
        }
        String[] c = clip(anim);
        if (c != null) {
            return run(e, "q.play_animation(q.bedrock_stateful('" + c[0] + "', '" + c[1]
                    + "'))", anim, false);
        }
        if (molang(anim)) {
            return run(e, anim, anim, false);
        }
        // A string that is neither a clip name nor MoLang goes to the poser trimmed.
        return poser(e, anim.trim());
    }

    // ----------------------------------------------------------------------- loop

    /**
     * Plays an animation that keeps running, replacing the primary animation where possible.
     * Returns the animation objects it added (the handle for {@link #alive} and
     * {@link #stop}), an empty list when they can't be told, or {@code null} when it
     * couldn't play.
     */
    static List<Object> loop(PokemonEntity e, String anim) {
        return loop(e, anim, true);
    }

    /**
     * @param replace whether a clip name is first tried as a {@code bedrock_primary} play
     *                before falling back to {@code bedrock_stateful}
     */
    static List<Object> loop(PokemonEntity e, String anim, boolean replace) {
        if (anim == null || anim.isBlank()) {
            return null;
        }
        Object state = e.getDelegate();
        // The snapshot must be taken before the play, so that added() can tell the new animation
        // objects apart by identity.
        Snapshot before = new Snapshot(state);
        String[] c = clip(anim);
        boolean ok;
        if (c != null && !replace) {
            ok = run(e, "q.play_animation(q.bedrock_stateful('" + c[0] + "', '" + c[1]
                    + "'))", anim, false);
        } else if (c != null) {
            // The primary attempt runs quietly, because its failure falls through to the stateful
            // play, which warns.
            ok = run(e, "q.play_animation(q.bedrock_primary('" + c[0] + "', '" + c[1]
                    + "', q.curve('one')))", anim, true);
            // No primary slot to inspect: report an empty handle.
            if (ok && !has(state, "getPrimaryAnimation")) {
                return new ArrayList<>();
            }
            List<Object> added = ok ? before.added(state) : null;
            // A null added list means the state couldn't be read. It is returned as an empty
            // handle, which alive treats as always alive.
            if (ok && (added == null || !added.isEmpty())) {
                return added == null ? new ArrayList<>() : added;
            }
            // The primary play added nothing: fall back to a stateful play.
            ok = run(e, "q.play_animation(q.bedrock_stateful('" + c[0] + "', '" + c[1]
                    + "'))", anim, false);
        } else if (molang(anim)) {
            ok = run(e, anim, anim, false);
        } else {
            ok = poser(e, anim.trim());
        }
        if (!ok) {
            return null;
        }
        List<Object> added = before.added(state);
        return added == null ? new ArrayList<>() : added;
    }

    /** Whether any animation of the handle is still the primary or active; an empty handle counts as alive. */
    static boolean alive(PokemonEntity e, List<Object> handle) {
        if (handle == null || handle.isEmpty()) {
            return true;
        }
        Object state = e.getDelegate();
        Object primary = call(state, "getPrimaryAnimation");
        List<?> active = list(call(state, "getActiveAnimations"));
        for (Object h : handle) {
            // Handles are matched by identity, the same way Snapshot told them apart.
            if (h == primary) {
                return true;
            }
            if (active != null) {
                for (Object a : active) {
                    if (a == h) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Removes the handle's animations from the primary slot and the active list. */
    static void stop(PokemonEntity e, List<Object> handle) {
        if (handle == null || handle.isEmpty()) {
            return;
        }
        Object state = e.getDelegate();
        try {
            Object primary = call(state, "getPrimaryAnimation");
            for (Object h : handle) {
                if (h == primary) {
                    set(state, "setPrimaryAnimation", null);
                }
            }
            List<?> active = list(call(state, "getActiveAnimations"));
            if (active != null) {
                // Removal happens in place on the list the delegate returned. If that list refuses
                // removal, the exception lands in the catch and warns once.
                active.removeIf(a -> handle.stream().anyMatch(h -> h == a));
            }
        } catch (Throwable t) {
            warn("stop", "couldn't stop an animation: " + t);
        }
    }

    /** Hands the names, in order, to the client delegate's {@code addFirstAnimation}. */
    static boolean firstOf(PokemonEntity e, List<String> names) {
        if (names == null || names.isEmpty()) {
            return false;
        }
        try {
            if (!(e.getDelegate() instanceof PokemonClientDelegate d)) {
                return false;
            }
            // LinkedHashSet keeps the given order and drops duplicate names.
            d.addFirstAnimation(new LinkedHashSet<>(names));
            return true;
        } catch (Throwable t) {
            // The key includes the names, so each distinct list warns once.
            warn("poser:" + names, "animations " + names + ": " + t);
            return false;
        }
    }

    private static boolean poser(PokemonEntity e, String name) {
        try {
            if (!(e.getDelegate() instanceof PokemonClientDelegate d)) {
                return false;
            }
            d.addFirstAnimation(new LinkedHashSet<>(List.of(name)));
            return true;
        } catch (Throwable t) {
            warn("poser:" + name, "animation '" + name + "': " + t);
            return false;
        }
    }

    // -------------------------------------------------------------------- runner

    /**
     * Runs one MoLang expression on the Pokemon's model runtime. {@code quiet} suppresses
     * the failure warning; a missing runtime is still warned about.
     */
    static boolean run(PokemonEntity e, String expression, String what, boolean quiet) {
        Object state = e.getDelegate();
        Object runtime = state == null ? null : call(state, "getRuntime");
        if (runtime == null) {
            warn("runtime", "this Cobblemon has no MoLang runtime on the model: '" + what + "' can't play");
            return false;
        }
        Throwable last = null;
        // strategy remembers the route that worked: 1 tries only ExpressionLike, 2 only the
        // parser, 0 both, and -1 neither, which goes straight to the warning.
        if (strategy >= 0) {
            if (strategy != 2) {
                try {
                    if (byExpressionLike(runtime, expression)) {
                        strategy = 1;
                        return true;
                    }
                } catch (Throwable t) {
                    // Errors are kept rather than thrown, so the parser route still gets its try.
                    // last holds the latest error for the warning.
                    last = unwrap(t);
                }
            }
            if (strategy != 1) {
                try {
                    if (byParser(runtime, expression)) {
                        strategy = 2;
                        return true;
                    }
                } catch (Throwable t) {
                    last = unwrap(t);
                }
            }
            // Nothing errored and nothing worked either: this Cobblemon has no way in.
            if (strategy == 0 && last == null) {
                // Only a run where neither route errored marks the strategy as -1. An error leaves
                // it at 0, so later calls try both routes again.
                strategy = -1;
            }
        }
        if (!quiet) {
            // The warning key is the animation string, so each failing animation logs once.
            warn("molang:" + what, "animation '" + what + "' couldn't play"
                    + (last == null ? " (no way to run MoLang)" : ": " + last));
        }
        return false;
    }

    private static boolean byExpressionLike(Object runtime, String s) throws Exception {
        // The asExpressionLike extension is looked for in each of these classes in turn.
        Method as = null;
        // The first class that has a one-String asExpressionLike wins.
        for (String cn : new String[]{
                "com.cobblemon.mod.common.util.MoLangExtensionsKt",
                "com.cobblemon.mod.common.api.molang.ExpressionLikeKt",
                "com.cobblemon.mod.common.api.molang.MoLangFunctionsKt"}) {
            try {
                for (Method m : Class.forName(cn).getMethods()) {
                    if (m.getName().equals("asExpressionLike") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0] == String.class) {
                        as = m;
                        break;
                    }
                }
            } catch (ClassNotFoundException ignored) {
                // Not in this version; try the next class.
            }
            if (as != null) {
                break;
            }
        }
        if (as == null) {
            return false;
        }
        Object expr = as.invoke(null, s);
        if (expr == null) {
            return false;
        }
        Method one = null, two = null;
        for (Method m : expr.getClass().getMethods()) {
            if (!m.getName().equals("resolve")) {
                continue;
            }
            Class<?>[] p = m.getParameterTypes();
            // isInstance accepts overloads that take the runtime's own type or any supertype of
            // it.
            if (p.length == 1 && p[0].isInstance(runtime)) {
                one = m;
            } else if (p.length == 2 && p[0].isInstance(runtime) && Map.class.isAssignableFrom(p[1])) {
                two = m;
            }
        }
        // The two-argument resolve is preferred and is given an empty map.
        if (two != null) {
            two.setAccessible(true);
            two.invoke(expr, runtime, new HashMap<>());
            return true;
        }
        if (one != null) {
            one.setAccessible(true);
            one.invoke(expr, runtime);
            return true;
        }
        return false;
    }

    private static boolean byParser(Object runtime, String s) throws Exception {
        Class<?> molang;
        try {
            molang = Class.forName("com.bedrockk.molang.MoLang");
        } catch (ClassNotFoundException gone) {
            return false;
        }
        // Failures in createParser or parse propagate to run, which records them as the last
        // error.
        Object parser = molang.getMethod("createParser", String.class).invoke(null, s);
        Object exprs = parser.getClass().getMethod("parse").invoke(parser);
        // Only a List result can be handed to execute.
        if (!(exprs instanceof List)) {
            return false;
        }
        for (Method m : runtime.getClass().getMethods()) {
            if (!m.getName().equals("execute")) {
                continue;
            }
            Class<?>[] p = m.getParameterTypes();
            // The first execute overload taking a List, with or without a Map, is used.
            if (p.length == 1 && List.class.isAssignableFrom(p[0])) {
                m.invoke(runtime, exprs);
                return true;
            }
            if (p.length == 2 && List.class.isAssignableFrom(p[0]) && Map.class.isAssignableFrom(p[1])) {
                m.invoke(runtime, exprs, new HashMap<>());
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------- access

    /** The primary and active animations as they were before a play. */
    @Environment(EnvType.CLIENT)
    private static final class Snapshot {
        final Object primary;
        final List<Object> active;

        Snapshot(Object state) {
            primary = call(state, "getPrimaryAnimation");
            List<?> a = IntroAnim.list(call(state, "getActiveAnimations"));
            // The list is copied so later changes to the live list don't alter the snapshot.
            active = a == null ? null : new ArrayList<>(a);
        }

        /** Animations playing now that weren't before; null when neither the active list nor the primary can be read. */
        List<Object> added(Object state) {
            List<?> a = IntroAnim.list(call(state, "getActiveAnimations"));
            // The result is null only when the active list is unreadable both times and there is
            // no primary getter.
            if (a == null && active == null && !IntroAnim.has(state, "getPrimaryAnimation")) {
                return null;
            }
            List<Object> out = new ArrayList<>();
            Object p = call(state, "getPrimaryAnimation");
            // A primary that is the same object as before doesn't count as added.
            if (p != null && p != primary) {
                out.add(p);
            }
            // When either list is unreadable, only a changed primary is reported.
            if (a != null && active != null) {
                for (Object x : a) {
                    boolean old = false;
                    for (Object y : active) {
                        if (y == x) {
                            old = true;
                            break;
                        }
                    }
                    if (!old) {
                        out.add(x);
                    }
                }
            }
            return out;
        }
    }

    private static List<?> list(Object o) {
        return o instanceof List<?> l ? l : null;
    }

    private static boolean has(Object target, String name) {
        if (target == null) {
            return false;
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure, including a missing method, gives null, so null doesn't tell "no such method"
     * from a null result. getMethod finds public methods only.
     */
    static Object call(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * This uses the first public one-argument method of that name. When there is none, it does
     * nothing.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                m.invoke(target, value);
                return;
            }
        }
    }

    private static Throwable unwrap(Throwable t) {
        // This strips reflection wrappers so the warning shows the underlying error.
        while (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static void warn(String key, String msg) {
        // Keys are never removed, so each key warns at most once while the client runs.
        if (WARNED.add(key)) {
            IntroScene.LOG.warn("[Intro] {}", msg);
        }
    }
}

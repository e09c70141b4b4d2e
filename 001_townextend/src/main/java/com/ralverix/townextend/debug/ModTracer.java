package com.ralverix.townextend.debug;

import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identifica de que mod viene cada linea de un stack.
 *
 * <p>Se usan dos fuentes:
 * <ul>
 *   <li><b>Mixins.</b> El nombre del metodo generado por un mixin lleva el id
 *       del mod que lo inyecto, aunque la clase sea la del objetivo.</li>
 *   <li><b>El CodeSource.</b> El jar de origen de la clase.</li>
 * </ul>
 */
public final class ModTracer {

    /**
     * Nombres de metodos inyectados por mixins: {@code <tipo>$<hash>$<modid>$...},
     * con tipo handler, redirect, inject, cancel, modify*, wrap* o local*.
     */
    private static final Pattern MIXIN_HANDLER = Pattern.compile(
            "^(?:handler|redirect|inject|cancel|modify[A-Za-z]*|wrap[A-Za-z]*|local[A-Za-z]*)"
                    + "\\$[a-z0-9]+\\$([a-z0-9_\\-]+)\\$");

    /** Metodos de mixin con prefijo md: {@code md<hash>$<modid>$...}. */
    private static final Pattern MIXIN_MD = Pattern.compile("^md[0-9a-f]+\\$([a-z0-9_\\-]+)\\$");

    /** El origen se calcula una vez por clase. */
    private static final Map<String, String> ORIGIN_CACHE = new ConcurrentHashMap<>();

    private ModTracer() {}

    /** El mod cuyo mixin inyecto esta linea, o null si no es codigo de mixin. */
    public static String mixinOwner(StackTraceElement frame) {
        String method = frame.getMethodName();

        Matcher m = MIXIN_HANDLER.matcher(method);
        // The pattern is anchored at the start, so find only matches a prefix, and group 1 is the
        // mod id.
        if (m.find()) return m.group(1);

        m = MIXIN_MD.matcher(method);
        if (m.find()) return m.group(1);

        return null;
    }

    /**
     * El origen de la clase: "minecraft", "jvm", "fabric" o "mixin" por paquete,
     * si no el nombre del jar de su CodeSource, y si no los dos primeros
     * segmentos del paquete.
     */
    public static String originOf(String className) {
        // There is one cached result per class name, fallbacks included. The map is concurrent
        // because BattleTracer calls this from its own watcher thread.
        return ORIGIN_CACHE.computeIfAbsent(className, cls -> {
            // Los paquetes conocidos se identifican sin cargar la clase.
            if (cls.startsWith("net.minecraft.") || cls.startsWith("com.mojang.")) return "minecraft";
            if (cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.")) return "jvm";
            if (cls.startsWith("net.fabricmc.")) return "fabric";
            if (cls.startsWith("org.spongepowered.") || cls.startsWith("com.llamalad7.")) return "mixin";

            try {
                // With initialize false the class is located without running its static
                // initializers.
                Class<?> loaded = Class.forName(cls, false, ModTracer.class.getClassLoader());
                CodeSource source = loaded.getProtectionDomain().getCodeSource();
                if (source != null && source.getLocation() != null) {
                    String location = source.getLocation().toString();
                    int slash = location.lastIndexOf('/');
                    // This takes the last path segment, so "file:/mods/example.jar" gives
                    // "example.jar". A directory location ending in '/' gives "" and falls through
                    // to the package heuristic.
                    String jar = slash >= 0 ? location.substring(slash + 1) : location;
                    if (!jar.isBlank()) return jar;
                }
            } catch (Throwable ignored) {
                // se cae a la heuristica de paquete
            }

            // Sin jar: los dos primeros segmentos del paquete.
            int dot = cls.indexOf('.', cls.indexOf('.') + 1);
            return dot > 0 ? cls.substring(0, dot) : cls;
        });
    }

    /**
     * Si la linea es codigo de un mod: un mixin, o una clase cuyo origen no es
     * minecraft, la JVM ni fabric.
     */
    public static boolean isMod(StackTraceElement frame) {
        // Mixins are checked first because a mixin frame carries the target's class name, often
        // minecraft, which the origin test would reject.
        if (mixinOwner(frame) != null) return true;

        String origin = originOf(frame.getClassName());
        return !origin.equals("minecraft")
                && !origin.equals("jvm")
                && !origin.equals("fabric");
    }

    /** La linea con su procedencia: el mixin si lo hay, clase corta, metodo y origen. */
    public static String describe(StackTraceElement frame) {
        String mixin = mixinOwner(frame);
        String raw = frame.getClassName();
        // With no package lastIndexOf is -1 and the full name is kept.
        String shortCls = raw.substring(raw.lastIndexOf('.') + 1);

        StringBuilder out = new StringBuilder();
        if (mixin != null) {
            out.append("§c[mixin: ").append(mixin).append("] ");
        }
        out.append("§f").append(shortCls).append(".").append(frame.getMethodName())
                .append(" §8(").append(originOf(raw)).append(")");
        return out.toString();
    }

    /**
     * Un stack como texto, con la procedencia en cada linea.
     *
     * @param compact si es true, solo quedan las lineas de mods.
     */
    public static String annotate(StackTraceElement[] stack, int maxFrames, boolean compact) {
        StringBuilder out = new StringBuilder();
        int printed = 0;
        for (StackTraceElement frame : stack) {
            if (compact && !isMod(frame)) continue;
            // Because of the post-increment, at most maxFrames lines are printed, and the next
            // frame only triggers the "more" line.
            if (printed++ >= maxFrames) {
                out.append("\n   §8... (").append(stack.length - printed + 1).append(" lineas mas)");
                break;
            }
            out.append("\n   ").append(describe(frame));
        }
        if (printed == 0) {
            out.append("\n   §8(sin lineas de mods)");
        }
        return out.toString();
    }

    /** Los mods distintos que aparecen en un stack (mixins incluidos), sin duplicar. */
    public static List<String> modsIn(StackTraceElement[] stack) {
        List<String> mods = new ArrayList<>();
        for (StackTraceElement frame : stack) {
            String mixin = mixinOwner(frame);
            String tag = mixin != null ? "mixin:" + mixin : originOf(frame.getClassName());
            // A bare "mixin" is the mixin library itself, not a mod; mixins owned by mods carry
            // the "mixin:" prefix instead.
            if (tag.equals("minecraft") || tag.equals("jvm") || tag.equals("fabric")
                    || tag.equals("mixin")) {
                continue;
            }
            // Mods keep first-appearance order, top of the stack first.
            if (!mods.contains(tag)) mods.add(tag);
        }
        return mods;
    }

    /**
     * Los stacks de los hilos cuyo nombre, clase o metodo contiene el filtro
     * (todos si el filtro es null o vacio).
     */
    public static String threadDump(String filter, int maxFrames) {
        // Lowercasing with Locale.ROOT makes matching case-insensitive regardless of the server
        // locale, and an empty needle matches every thread.
        String needle = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        // All stacks are captured once here, so the getState read below happens later and may be
        // newer than its stack.
        Map<Thread, StackTraceElement[]> all = new LinkedHashMap<>(Thread.getAllStackTraces());

        StringBuilder out = new StringBuilder(
                "§e--- hilos (filtro: §f" + (needle.isEmpty() ? "todos" : needle) + "§e) ---");
        int shown = 0;

        for (var entry : all.entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();

            // The thread name is tried first, and frames are scanned only when it does not match.
            boolean match = needle.isEmpty()
                    || thread.getName().toLowerCase(Locale.ROOT).contains(needle);
            if (!match) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().toLowerCase(Locale.ROOT).contains(needle)
                            || frame.getMethodName().toLowerCase(Locale.ROOT).contains(needle)) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) continue;

            shown++;
            out.append("\n§b").append(thread.getName())
                    .append(" §7[").append(thread.getState()).append("]");

            out.append(annotate(stack, maxFrames, false));
        }

        if (shown == 0) {
            out.append("\n§7Ningun hilo coincide.");
        }
        return out.toString();
    }
}

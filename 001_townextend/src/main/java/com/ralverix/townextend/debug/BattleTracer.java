/*
 * Samples the server thread's stack from a separate watcher thread for a fixed time window, picks
 * the sample that mentions battle-related keywords most, and reports it together with how often
 * each mod appeared. trace returns at once. The watcher gathers the samples, build turns them into
 * colored text using ModTracer's annotate and modsIn, and the message is handed back to the server
 * thread through server.execute. The same report is also logged without color codes. The sample
 * list lives only inside the watcher thread.
 */
package com.ralverix.townextend.debug;

import com.ralverix.townextend.Main;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /pokedebug trace}: muestrea el stack del hilo del servidor desde un
 * hilo aparte durante una ventana de tiempo y envia al jugador un reporte con
 * el camino de ejecucion mas relacionado con batallas y los mods que
 * aparecieron en las muestras.
 */
public final class BattleTracer {

    /** Palabras clave que puntuan una muestra; las primeras pesan mas. */
    private static final String[] INTERESTING = {"showdown", "battle", "cobblemon"};

    private BattleTracer() {}

    public static void trace(
            MinecraftServer server,
            class_3222 player,
            Thread serverThread,
            int windowMs,
            int sampleMs) {

        // The watcher is started but never joined, so the command returns immediately and the
        // server thread keeps running while it is being sampled.
        Thread watcher = new Thread(() -> {
            List<StackTraceElement[]> samples = new ArrayList<>();

            long end = System.currentTimeMillis() + windowMs;
            while (System.currentTimeMillis() < end) {
                try {
                    // An empty array, as returned for a thread that has not started or has ended,
                    // is not stored.
                    StackTraceElement[] stack = serverThread.getStackTrace();
                    if (stack.length > 0) samples.add(stack);
                    Thread.sleep(sampleMs);
                } catch (InterruptedException e) {
                    // On interrupt, the flag is restored and the loop ends, but the samples
                    // gathered so far are still reported.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable ignored) {
                    // nunca tumbar el hilo de diagnostico por una muestra mala
                }
            }

            String report = build(samples, windowMs);
            // The report is queued onto the server thread rather than sent to the player from the
            // watcher thread.
            server.execute(() -> player.method_43496(class_2561.method_43470(report)));
            // This removes each § together with the character after it, so the log shows plain
            // text.
            Main.LOGGER.info("[pokedebug/trace]\n{}", report.replaceAll("§.", ""));
        }, "TownExtend-BattleTracer");

        watcher.start();
    }

    private static String build(List<StackTraceElement[]> samples, int windowMs) {
        StringBuilder out = new StringBuilder("§e--- pokedebug trace ---");
        out.append("\n§7Muestras: §f").append(samples.size())
                .append(" §7en §f").append(windowMs).append(" ms");

        if (samples.isEmpty()) {
            out.append("\n§cNo se pudo muestrear el hilo del servidor.");
            return out.toString();
        }

        // Se elige la muestra con mayor puntaje segun las palabras clave.
        StackTraceElement[] best = null;
        // Because bestScore starts at zero, a stack with no keyword can never win, and best stays
        // null when no sample matches.
        int bestScore = 0;
        for (StackTraceElement[] stack : samples) {
            int score = 0;
            for (StackTraceElement frame : stack) {
                String what = (frame.getClassName() + "." + frame.getMethodName())
                        .toLowerCase(Locale.ROOT);
                for (int i = 0; i < INTERESTING.length; i++) {
                    // Each frame adds 6 for showdown, 4 for battle and 2 for cobblemon. For
                    // example, a frame whose class name contains both cobblemon and battle adds 4
                    // + 2 = 6.
                    if (what.contains(INTERESTING[i])) score += (INTERESTING.length - i) * 2;
                }
            }
            // The strict comparison keeps the earliest sample when scores tie.
            if (score > bestScore) {
                bestScore = score;
                best = stack;
            }
        }

        if (best != null) {
            out.append("\n§e-- camino de ejecucion capturado --");
            out.append(ModTracer.annotate(best, 22, false));
        } else {
            out.append("\n§7Ninguna muestra toco codigo de batalla: el fallo fue mas rapido")
                    .append("\n§7que la ventana, o paso en otro hilo. Prueba §e/pokedebug threads showdown");
        }

        // En cuantas muestras aparecio cada mod.
        Map<String, Integer> byMod = new LinkedHashMap<>();
        for (StackTraceElement[] stack : samples) {
            for (String mod : ModTracer.modsIn(stack)) {
                // modsIn lists each mod once per stack, so the count is the number of samples a
                // mod appeared in, not the number of frames.
                byMod.merge(mod, 1, Integer::sum);
            }
        }

        out.append("\n§e-- mods presentes en el hilo durante el click --");
        if (byMod.isEmpty()) {
            out.append("\n§7Ninguno: solo codigo vanilla.");
        } else {
            // Entries are sorted by count, highest first. Equal counts keep the order in which
            // they were first seen, and only the top 15 are shown.
            byMod.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .limit(15)
                    .forEach(e -> out
                            .append("\n   ")
                            .append(e.getKey().startsWith("mixin:") ? "§c" : "§f")
                            .append(e.getKey())
                            .append(" §7x").append(e.getValue()));

            // This check looks at every entry, including those cut by the limit of 15.
            boolean anyMixin = byMod.keySet().stream().anyMatch(k -> k.startsWith("mixin:"));
            if (anyMixin) {
                out.append("\n§cLos §f[mixin: x]§c son mods inyectando codigo en medio.")
                        .append("\n§cSi alguno no es cobblemon, ese es tu sospechoso.");
            }
        }

        return out.toString();
    }
}

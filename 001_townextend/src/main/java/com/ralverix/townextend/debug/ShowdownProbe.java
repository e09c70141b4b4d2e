/*
 * Reports which loaded Fabric mods ship files with "showdown" in their path, whether any of those
 * text files contains a given rule, and which jar or folder each known service class was loaded
 * from. scan sends a start message, then runs build on a new thread that walks every root path of
 * every mod. The finished report is queued back to the server thread for chat and also written to
 * the log. build returns a single colored string whose closing verdict depends on how many mods
 * matched. Nothing is kept between scans.
 */
package com.ralverix.townextend.debug;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Prueba del <b>bundle de Showdown</b>: que mods cargados traen archivos de
 * showdown, si alguno contiene la regla buscada, y de <b>que jar sale</b> el
 * servicio de showdown cargado.
 *
 * <p>El escaneo de los jars se hace en un hilo aparte: recorrer el {@code .jar}
 * entero no debe bloquear ni el tick ni el chat.
 */
public final class ShowdownProbe {

    /** Clases del servicio de showdown segun la version. Se buscan todas. */
    private static final String[] SERVICE_CLASSES = new String[]{
            "com.cobblemon.mod.common.battles.runner.ShowdownService",
            "com.cobblemon.mod.common.battles.ShowdownService",
            "com.cobblemon.mod.common.battles.runner.graal.GraalShowdownService",
            "com.cobblemon.mod.common.battles.runner.ShowdownConnection",
    };

    /** No se leen archivos que pesen mas que esto. */
    private static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
    /** Tope de entradas recorridas por cada raiz de un mod. */
    private static final int MAX_ENTRIES_PER_MOD = 200_000;

    private ShowdownProbe() {
    }

    public static void scan(MinecraftServer server, class_3222 player, String needle) {
        player.method_43496(class_2561.method_43470(
                "\u00a77Escaneando los jars en busca de \u00a7f\"" + needle + "\"\u00a77... (va en otro hilo, no bloquea)"));

        Thread worker = new Thread(() -> {
            String report;
            try {
                // Any Throwable, errors included, becomes the report text, so the player always
                // gets a reply.
                report = build(needle);
            } catch (Throwable t) {
                report = "\u00a7cFallo el escaneo: " + t;
                com.ralverix.townextend.Main.LOGGER.error("[pokedebug/showdown] fallo el escaneo", t);
            }
            // report is assigned in two branches, so it is copied into an effectively final local
            // that the lambda can capture.
            String finalReport = report;
            // Chat output is queued onto the server thread, while the log line is written directly
            // from this worker.
            server.execute(() -> player.method_43496(class_2561.method_43470(finalReport)));
            com.ralverix.townextend.Main.LOGGER.info("[pokedebug/showdown]\n{}", finalReport.replaceAll("§.", ""));
        }, "TownExtend-ShowdownProbe");
        worker.start();
    }

    private static String build(String needle) {
        List<ModHit> hits = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String id = mod.getMetadata().getId();
            String version = mod.getMetadata().getVersion().getFriendlyString();
            // These counters are per mod and accumulate across all of the mod's root paths.
            int files = 0;
            boolean found = false;
            List<String> samples = new ArrayList<>();

            for (Path root : mod.getRootPaths()) {
                int visited = 0;
                try (Stream<Path> walk = Files.walk(root)) {
                    Iterator<Path> it = walk.iterator();
                    // visited is incremented before the comparison, so at most MAX_ENTRIES_PER_MOD
                    // paths are taken from each root; every entry counts toward the cap, not only
                    // matches, and the count restarts for each root.
                    while (it.hasNext() && ++visited <= MAX_ENTRIES_PER_MOD) {
                        Path path = it.next();
                        // Backslashes are normalized and the path lowercased, so
                        // "Showdown\Data.js" becomes "showdown/data.js" and the match ignores case
                        // and separator style.
                        String lower = path.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
                        // Directories are skipped even when their names match; only files are
                        // counted and sampled.
                        if (!lower.contains("showdown") || Files.isDirectory(path)) {
                            continue;
                        }
                        files++;
                        // At most four sample paths are kept per mod across all its roots, each
                        // shortened to 70 characters.
                        if (samples.size() < 4) {
                            samples.add(shorten(root.relativize(path).toString()));
                        }
                        // La regla solo se busca en archivos de texto.
                        if (!found && isText(lower)) {
                            // Once a file containing the rule is found, no further files of that
                            // mod are read.
                            found = contains(path, needle);
                        }
                    }
                } catch (Throwable ignored) {
                    // un jar que no se puede abrir no tapa el resto
                }
            }
            // Mods without any matching file are left out of the report entirely.
            if (files > 0) {
                hits.add(new ModHit(id, version, files, found, samples));
            }
        }

        StringBuilder out = new StringBuilder("\u00a7e--- pokedebug showdown ---");
        out.append("\n\u00a77Regla buscada: \u00a7f\"").append(needle).append("\u00a7f\"");

        if (hits.isEmpty()) {
            out.append("\n\u00a7cNingun mod cargado contiene archivos de showdown.")
               .append("\n\u00a7cO Cobblemon no esta, o el bundle se carga desde fuera del jar")
               .append("\n\u00a7c(mira si hay una carpeta showdown/ suelta en la raiz del servidor).");
        } else {
            out.append("\n\u00a77Mods que traen showdown: \u00a7f").append(hits.size());
            if (hits.size() > 1) {
                out.append(" \u00a7c<- deberia haber SOLO UNO");
            }
            for (ModHit hit : hits) {
                out.append("\n  ").append(hit.hasNeedle() ? "\u00a7a" : "\u00a7c")
                   .append(hit.id()).append(" \u00a77").append(hit.version())
                   .append(" \u00a78- \u00a7f").append(hit.files()).append(" \u00a77archivos")
                   .append(hit.hasNeedle() ? " \u00a7a[tiene la regla]" : " \u00a7c[NO tiene la regla]");
                for (String sample : hit.samples()) {
                    out.append("\n      \u00a78").append(sample);
                }
            }
        }

        out.append("\n\u00a7e-- servicio de showdown cargado --");
        boolean anyService = false;
        // Each listed class is tried without stopping at the first hit, so several origins can be
        // shown.
        for (String clazz : SERVICE_CLASSES) {
            String origin = originOf(clazz);
            if (origin != null) {
                anyService = true;
                // Only the simple name is printed, e.g.
                // "com.cobblemon.mod.common.battles.ShowdownService" shows as "ShowdownService".
                out.append("\n\u00a77").append(clazz.substring(clazz.lastIndexOf('.') + 1)).append(" \u00a78<- \u00a7f").append(origin);
            }
        }
        if (!anyService) {
            out.append("\n\u00a78Ninguna de las clases conocidas cargo (cambiaron de nombre en esta version).");
        }

        out.append("\n\u00a7e-- lectura --");
        // The verdict covers three cases: more than one mod, exactly one without the rule, and
        // exactly one with it; zero hits leaves this section empty.
        if (hits.size() > 1) {
            out.append("\n\u00a7cHay mas de un mod con showdown: el que aparece en rojo esta")
               .append("\n\u00a7cpisando al de Cobblemon y por eso la regla no existe.");
        } else if (hits.size() == 1 && !hits.get(0).hasNeedle()) {
            out.append("\n\u00a7cEl unico showdown cargado NO define esa regla: el bundle no")
               .append("\n\u00a7ccorresponde a la version del jar de Cobblemon que tienes.");
        } else if (hits.size() == 1) {
            out.append("\n\u00a7aEl bundle SI define la regla. Entonces el problema no es el")
               .append("\n\u00a7abundle sino como se le pasa el formato: mira el log completo")
               .append("\n\u00a7adel error de Showdown en latest.log.");
        }
        return out.toString();
    }

    private record ModHit(String id, String version, int files, boolean hasNeedle, List<String> samples) {
    }

    private static boolean isText(String lowerPath) {
        return lowerPath.endsWith(".js")
                || lowerPath.endsWith(".json")
                || lowerPath.endsWith(".ts")
                || lowerPath.endsWith(".txt")
                || lowerPath.endsWith(".mjs")
                || lowerPath.endsWith(".cjs");
    }

    private static boolean contains(Path file, String needle) {
        try {
            // Files larger than 8 MiB count as not containing the rule and are never read.
            if (Files.size(file) > MAX_FILE_BYTES) {
                return false;
            }
            byte[] bytes = Files.readAllBytes(file);
            String content = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            if (content.contains(needle)) {
                return true;
            }
            // Tambien se busca la regla en minusculas y sin espacios ni simbolos:
            // distingue "no esta" de "esta escrita distinto".
            String squashed = needle.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            return !squashed.isEmpty() && content.toLowerCase(Locale.ROOT).contains(squashed);
        } catch (Throwable t) {
            // Any read or size failure also counts as not found.
            return false;
        }
    }

    private static String shorten(String path) {
        String clean = path.replace('\\', '/');
        // Long paths keep their last 67 characters behind "...", making 70 characters in total.
        return clean.length() <= 70 ? clean : "..." + clean.substring(clean.length() - 67);
    }

    /** El archivo de donde salio la clase (su jar, o una carpeta de classes). Null si no cargo. */
    private static String originOf(String className) {
        try {
            // Class.forName with one argument also initializes the class when it loads.
            Class<?> c = Class.forName(className);
            java.security.CodeSource source = c.getProtectionDomain().getCodeSource();
            // A class with no code source still counts as loaded, so a non-null text is returned.
            if (source == null || source.getLocation() == null) {
                return "cargada (origen desconocido)";
            }
            String location = source.getLocation().toString();
            int slash = location.lastIndexOf('/');
            // Only the last segment after the final '/' is kept, e.g. ".../mods/cobblemon.jar"
            // becomes "cobblemon.jar".
            return slash >= 0 ? location.substring(slash + 1) : location;
        } catch (Throwable t) {
            // A class that cannot be found or fails to load returns null and is not listed.
            return null;
        }
    }
}

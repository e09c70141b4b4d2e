package com.ralverix.townextend.emote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catálogo de emotes cargados desde la carpeta {@code config/townextend/emotes/}.
 *
 * <p>Acepta animaciones exportadas de
 * <a href="https://www.blockbench.net">Blockbench</a> en dos formatos:
 * <ul>
 *   <li><b>.bbmodel</b> — formato Blockbench de la animación embebida.</li>
 *   <li><b>.animation.json</b> — formato Bedrock con una o más animaciones
 *       adentro.</li>
 * </ul>
 *
 * <p>En los .animation.json los huesos se emparejan con las partes del jugador
 * por su <b>nombre</b> (head, body, right_arm, left_arm, right_leg, left_leg);
 * en los .bbmodel los resuelve {@link EmoteBoneMapper}.
 *
 * <p>Cada animación lee sus propios ajustes de {@code ajustes/<nombre>.json}
 * (ver {@link EmoteFixConfig#forAnimation}), así que se puede corregir UN
 * emote que se vea mal sin tocar a los demás.
 */
public final class EmoteRegistry {

    static final Logger LOGGER = LoggerFactory.getLogger("townextend-emotes");

    /** Nombre -> animación. {@code TreeMap} ordena alfabéticamente. */
    private static final Map<String, EmoteAnimation> ANIMATIONS = new TreeMap<>();

    /** Nombre -> archivo del que salió. */
    private static final Map<String, String> SOURCES = new TreeMap<>();

    /**
     * Nombre -> ajustes EFECTIVOS de esa animación
     * (sus propios ajustes/&lt;nombre&gt;.json ya fusionados con los globales).
     */
    private static final Map<String, EmoteFixConfig> SETTINGS = new TreeMap<>();

    /**
     * Nombre de archivo de ajustes (saneado) -> nombre de animación que lo usa.
     * Si dos emotes comparten el mismo ajustes/&lt;archivo&gt;.json, lo que
     * cambies afecta a los dos, y hay que avisarlo.
     */
    private static final Map<String, String> SETTINGS_FILES = new TreeMap<>();

    /** Nombre -> ficha de la animación. */
    private static final Map<String, String> DETAILS = new TreeMap<>();

    /** Nombres que no se pueden usar: chocan con subcomandos del {@code /emote}. */
    private static final Set<String> RESERVED = Set.of("stop", "list", "reload", "otros", "montura");

    /** Ajustes vigentes mientras se carga la carpeta (cada animación parte de estos). */
    private static EmoteFixConfig fixConfig = EmoteFixConfig.DEFAULT;

    /** Keyframes insertados por el arreglo de caminos durante la carga (para el resumen). */
    private static int[] fixStats = {0};

    private EmoteRegistry() {}

    /** Carpeta de emotes: {@code config/townextend/emotes/}. */
    public static Path emoteDir() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("townextend").resolve("emotes");
    }

    @Nullable
    public static EmoteAnimation get(String name) {
        // Lookup lower-cases the query with Locale.ROOT, so the result does not depend on the
        // server locale.
        return ANIMATIONS.get(name.toLowerCase(Locale.ROOT));
    }

    public static Set<String> names() {
        // This is a read-only live view, sorted alphabetically by the TreeMap, and it changes on
        // the next reload.
        return Collections.unmodifiableSet(ANIMATIONS.keySet());
    }

    /** Ajustes efectivos de esta animación (global + las suyas encima). */
    public static EmoteFixConfig settings(String name) {
        // Unknown names fall back to the global settings from the latest load.
        return SETTINGS.getOrDefault(name.toLowerCase(Locale.ROOT), fixConfig);
    }

    /** Archivo del que salió la animación, o {@code "?"} si no existe. */
    public static String source(String name) {
        return SOURCES.getOrDefault(name.toLowerCase(Locale.ROOT), "?");
    }

    /** Ficha detallada de la animación, o {@code "(sin ficha)"}. */
    public static String details(String name) {
        return DETAILS.getOrDefault(name.toLowerCase(Locale.ROOT), "(sin ficha)");
    }

    /** Etiqueta corta del modo, para los listados. */
    public static String modeLabel(EmoteAnimation animation) {
        return animation.exact() ? "EXACTA Blockbench 5" : "legada (orden_rotacion_mc)";
    }

    /**
     * Vuelve a leer la carpeta de emotes. Thread-safe (synchronized).
     * @return cantidad de animaciones cargadas.
     */
    public static synchronized int load() {
        // Everything is cleared up front, so a reload never keeps emotes whose files were deleted.
        // Between this point and the end of the loop, readers see a partial catalog.
        ANIMATIONS.clear();
        SOURCES.clear();
        SETTINGS.clear();
        SETTINGS_FILES.clear();
        DETAILS.clear();
        // Modelos de prop + config global, que las animaciones consultan al leerse.
        PropModelRegistry.load();
        fixConfig = EmoteFixConfig.load();
        // A fresh counter on each reload, so the summary counts only keyframes inserted by this
        // pass.
        fixStats = new int[] {0};

        // A failure to create the folder is only logged. Listing then fails too and is logged as
        // well, so the reload returns 0 instead of throwing.
        Path dir = emoteDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.warn("[TownExtend] No se pudo crear {}", dir, e);
        }

        // Files are sorted by raw String order, which is case-sensitive, so "Z.bbmodel" comes
        // before "a.bbmodel". This order decides which file wins when two define the same
        // animation name.
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(f -> {
                        if (!Files.isRegularFile(f)) return false;
                        String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
                        // The extension check is done on a lower-cased name, so "Baile.BBMODEL" is
                        // accepted as well.
                        return n.endsWith(".bbmodel") || n.endsWith(".animation.json");
                    })
                    .sorted(Comparator.comparing(f -> f.getFileName().toString()))
                    .forEach(EmoteRegistry::loadFile);
        } catch (IOException e) {
            LOGGER.warn("[TownExtend] No se pudo listar {}", dir, e);
        }

        if (ANIMATIONS.isEmpty()) {
            LOGGER.warn("[TownExtend] Sin emotes: coloca archivos .bbmodel o .animation.json en {} y ejecuta /emote reload", dir);
        } else {
            LOGGER.info("[TownExtend] {} emote(s) cargados: {}", ANIMATIONS.size(), String.join(", ", ANIMATIONS.keySet()));
            if (fixStats[0] > 0) {
                LOGGER.info("[TownExtend] Arreglo de caminos: {} keyframes insertados. Ajustes por animación en {}",
                        fixStats[0], EmoteFixConfig.settingsDir());
            }
        }
        return ANIMATIONS.size();
    }

    /**
     * Each file is handled on its own. Animations are registered one by one, so if the file throws
     * partway through, the animations it already stored stay in the catalog.
     */
    private static void loadFile(Path file) {
        try {
            String fileName = file.getFileName().toString();
            // A root that is not a JSON object throws here and the whole file is skipped.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();

            // Primero lo del usuario (huesos/<archivo>.json): le manda sobre la detección.
            Map<String, String> manual = readBoneOverrides(fileName);

            // Los .bbmodel se traducen con EmoteBoneMapper; los .animation.json
            // son Bedrock y se emparejan por nombre directo.
            boolean isBedrock = fileName.toLowerCase(Locale.ROOT).endsWith(".animation.json");
            EmoteBoneMapper.Mapping mapping = isBedrock
                    ? EmoteBoneMapper.NONE
                    : EmoteBoneMapper.resolve(root, manual);
            if (!isBedrock) {
                reportBones(fileName, mapping, manual);
            }
            String bonesText = isBedrock ? "huesos por nombre (Bedrock)" : mappingText(mapping, manual);

            List<EmoteAnimation> parsed;
            if (isBedrock) {
                List<String> ignoredBones = new java.util.ArrayList<>();
                parsed = EmoteAnimation.parseBedrock(root, manual, ignoredBones);
                if (parsed.isEmpty()) {
                    LOGGER.warn("[TownExtend] '{}' no tiene animaciones usables. ¿Es un .animation.json de Bedrock con un objeto \"animations\" adentro?", fileName);
                }
                if (!ignoredBones.isEmpty()) {
                    LOGGER.warn("[TownExtend] '{}': el modelo de jugador no tiene estos huesos, se ignoran: {}. "
                            + "Solo se animan head, body, right_arm, left_arm, right_leg, left_leg (+ root y prop). "
                            + "Si alguno de esos es en realidad un brazo o una pierna, renombralo dentro del json.",
                            fileName, String.join(", ", ignoredBones));
                }
            } else {
                parsed = EmoteAnimation.parseBbmodel(root, mapping.rename());
            }
            for (EmoteAnimation animation : parsed) {
                if (RESERVED.contains(animation.name())) {
                    LOGGER.warn("[TownExtend] Emote '{}' ignorado: nombre reservado del comando /emote", animation.name());
                    continue;
                }

                // Ajustes de ESTA animación: ajustes/<nombre>.json fusionado encima de los globales.
                EmoteFixConfig settings = EmoteFixConfig.forAnimation(animation.name(), fixConfig);
                SETTINGS.put(animation.name(), settings);
                // Two names can sanitize to the same file: "Salto 1" and "salto_1" both become
                // "salto_1". putIfAbsent keeps the first owner, and the warning fires only for a
                // different name. The same name loaded from two files is reported further down as
                // a duplicate source.
                String settingsFile = animation.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
                String owner = SETTINGS_FILES.putIfAbsent(settingsFile, animation.name());
                if (owner != null && !owner.equals(animation.name())) {
                    LOGGER.warn("[TownExtend] '{}' y '{}' comparten el archivo de ajustes '{}.json': "
                            + "lo que cambies afecta a las dos. Renombra una dentro del bbmodel.",
                            owner, animation.name(), settingsFile);
                }

                // ¿Se reproduce EXACTA (Blockbench 5, sin convenciones de Minecraft)?
                // Mando del usuario (blockbench_exacto en el json) > marcador del archivo.
                boolean exactMarker = animation.hasExactMarker();

                // ============================================================
                // MODO BLOCKBENCH 5 EXACTO: sin orden_rotacion_mc, sin suavizado
                // de poses cerradas y sin torsión; /emotesignos no le afecta.
                // ============================================================
                boolean exact = settings.exactFor(animation.hasCameraMarker() || exactMarker);
                // Declared outside the exact block so it stays empty unless release() lets some
                // bone go.
                String releasedNote = "";
                if (exact) {
                    animation.withExact(true);
                    // Los .bbmodel de Blockbench < 5.0 traen las convenciones viejas
                    // (X de posición y X/Y de rotación invertidas): se pasan a las de
                    // Blockbench 5.
                    if (animation.legacyKeyframes()) {
                        animation.toBlockbench5();
                        LOGGER.info("[TownExtend] '{}': .bbmodel de Blockbench < 5.0: keyframes pasados a "
                                + "la convención de Blockbench 5 (X de posición y X/Y de rotación invertidos).", animation.name());
                    }
                    if (animation.looksMirrored()) {
                        animation.mirrorX();
                        LOGGER.info("[TownExtend] '{}': el rig está ESPEJADO (brazo derecho en X negativa de Blockbench): "
                                + "se refleja en X para que derecha sea derecha.", animation.name());
                    }
                    // Grupos que NO son huesos del jugador: se avisan, por si alguno
                    // es un brazo/pierna con otro nombre.
                    // Con marcador camera no aplica: su rig es una cámara.
                    List<String> extras = new java.util.ArrayList<>();
                    // Only bones outside the player slots, the markers, root, fx_* and prop* are
                    // listed. They are reported, not removed.
                    for (String bone : animation.bones().keySet()) {
                        if (!EmoteBoneMapper.SLOTS.contains(bone)
                                && !EmoteBoneMapper.isMarker(bone)
                                && !bone.equals("root")
                                && !bone.startsWith("fx_")
                                && !bone.startsWith("prop")) {
                            extras.add(bone);
                        }
                    }
                    if (!extras.isEmpty() && !animation.hasCameraMarker()) {
                        LOGGER.info("[TownExtend] '{}': grupos que NO son parte del jugador "
                                + "(no se dibujan; si alguno es un brazo/pierna, renómbralo): {}",
                                animation.name(), extras);
                    }
                    // El ajuste_miembros y el corrimiento de pivotes sí se aplican.
                    // El orden de rotación y el tope de torsión no.
                    List<String> adjustedExact = EmoteOrderFix.adjustLimbs(animation.bones(), settings.limbAdjust());
                    if (!adjustedExact.isEmpty()) {
                        LOGGER.info("[TownExtend] '{}': ajuste_miembros aplicado -> {}",
                                animation.name(), String.join("; ", adjustedExact));
                    }
                    // Shifts of 0.05 px or less are not reported, in the log or in the ficha.
                    float movedExact = EmoteOrderFix.alignFlatPivots(animation.bones());
                    if (movedExact > 0.05F) {
                        LOGGER.info("[TownExtend] '{}': pivotes de miembros sueltos corridos hasta {} px al del jugador "
                                + "(compensado en posición).", animation.name(), String.format("%.2f", movedExact));
                    }
                    animation.withHands(settings.hands());
                    // Los huesos_a_vanilla / soltar_huesos_quietos SÍ aplican acá: son
                    // decisiones del usuario. Con marcador camera no.
                    if (!animation.hasCameraMarker()) {
                        List<String> releasedExact = EmoteRotationFixer.release(animation.bones(), settings, true);
                        if (!releasedExact.isEmpty()) {
                            LOGGER.info("[TownExtend] '{}': {} lo mueve Minecraft, no el emote "
                                    + "(huesos_a_vanilla / soltar_huesos_quietos en ajustes/{}.json)",
                                    animation.name(), String.join(", ", releasedExact),
                                    animation.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"));
                            releasedNote = "§ehuesos sueltos a vanilla:§r " + String.join(", ", releasedExact) + "\n";
                        }
                    }
                    // blockbenchExact being non-null means the user setting made the decision.
                    // Otherwise the reason is whichever marker is present, with exact checked
                    // before camera.
                    String why = settings.blockbenchExact() != null ? "blockbench_exacto en ajustes"
                            : exactMarker ? "trae marcador exact" : "trae marcador camera";
                    LOGGER.info("[TownExtend] '{}': EXACTA como Blockbench 5 ({}): sin orden_rotacion_mc, "
                            + "sin suavizado, sin torsión; /emotesignos no le afecta.", animation.name(), why);
                    StringBuilder ficha = new StringBuilder();
                    ficha.append("§aEXACTA Blockbench 5§r (").append(why).append(")\n")
                            .append("archivo: ").append(file.getFileName()).append("\n")
                            .append("formato: ").append(animation.legacyKeyframes()
                                    ? "Blockbench < 5 (convertido)" : "Blockbench 5")
                            .append(animation.looksMirrored() ? "" : "").append("\n")
                            .append("huesos: ").append(bonesText).append("\n")
                            .append("extras (no se dibujan, solo encadenan): ")
                            .append(extras.isEmpty() ? "ninguno" : String.join(", ", extras)).append("\n")
                            .append("duracion: ").append(String.format("%.2f", animation.length())).append(" s")
                            .append(animation.loop() ? " en bucle" : "").append("\n");
                    if (!adjustedExact.isEmpty()) {
                        ficha.append("§eajuste_miembros:§r ").append(String.join("; ", adjustedExact)).append("\n");
                    }
                    if (movedExact > 0.05F) {
                        ficha.append("pivotes sueltos corridos hasta ")
                                .append(String.format("%.2f", movedExact)).append(" px\n");
                    }
                    if (animation.hands() != null) {
                        ficha.append("items_en_mano: ").append(animation.hands().describe()).append("\n");
                    }
                    ficha.append(releasedNote);
                    DETAILS.put(animation.name(), ficha.toString());

                    // An exact animation always replaces an earlier entry with the same name,
                    // whether that entry was exact or legacy. Of two exact copies, the file that
                    // sorts last wins.
                    String previousExact = SOURCES.get(animation.name());
                    if (previousExact != null && !previousExact.equals(file.getFileName().toString())) {
                        LOGGER.warn("[TownExtend] ¡OJO! La animación '{}' está en DOS archivos: '{}' y '{}'. "
                                + "Se usa '{}'. Borra el que no quieras o renombra la animación dentro del bbmodel.",
                                animation.name(), previousExact, file.getFileName(), file.getFileName());
                    }
                    SOURCES.put(animation.name(), file.getFileName().toString());
                    ANIMATIONS.put(animation.name(), animation);
                    // The exact path stops here. Twist limiting, rotation-order fixing,
                    // EmoteRotationFixer.apply and the frozen report never run on it, and it adds
                    // nothing to fixStats.
                    continue;
                }

                // Tope de torsión sobre el propio eje.
                // Con max_torsion_miembros negativo: se mide y avisa, no se toca.
                float twist = EmoteOrderFix.limitTwist(animation.bones(), settings.maxLimbTwist());
                if (twist > 60.0F && settings.maxLimbTwist() < 0.0F) {
                    LOGGER.info("[TownExtend] '{}': algún miembro llega a {}° de TORSIÓN sobre su propio eje. "
                            + "El brazo del jugador es una caja lisa: esa torsión no orienta ninguna mano, pero se ve "
                            + "— el miembro parece puesto del revés. Prueba \"max_torsion_miembros\": 25 en ajustes/{}.json",
                            animation.name(), String.format("%.0f", twist),
                            animation.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"));
                }

                // Ajuste de miembros, antes que el orden de rotación.
                List<String> adjusted = EmoteOrderFix.adjustLimbs(animation.bones(), settings.limbAdjust());
                if (!adjusted.isEmpty()) {
                    LOGGER.info("[TownExtend] '{}': ajuste_miembros aplicado -> {}",
                            animation.name(), String.join("; ", adjusted));
                }

                // ¿Qué pasa con cada mano? (items_en_mano en su ajustes/<nombre>.json).
                animation.withHands(settings.hands());
                if (animation.hands() != null) {
                    LOGGER.info("[TownExtend] '{}': items_en_mano -> {}", animation.name(), animation.hands().describe());
                }

                // Con orden_rotacion_mc las rotaciones se convierten al orden de
                // este juego (ver EmoteOrderFix).
                boolean orderFixed = settings.fixRotationOrder();
                if (orderFixed) {
                    // Solo si la adaptación los va a usar.
                    float moved = EmoteOrderFix.alignPivots(animation.bones());
                    if (moved > 0.05F) {
                        LOGGER.info("[TownExtend] '{}': los pivotes del modelo no son los del jugador; se corrigen "
                                + "hasta {} px para que el miembro gire donde dice el archivo.",
                                animation.name(), String.format("%.2f", moved));
                    }

                    // Se avisa si tras la adaptación queda un desvío apreciable.
                    float residual = EmoteOrderFix.apply(animation.bones(), animation.loop());
                    // A residual of 2.0° or less is accepted without a warning.
                    if (residual > 2.0F) {
                        LOGGER.warn("[TownExtend] '{}': tras adaptar el orden de rotación queda un desvío de {}° "
                                + "en algún tramo (poses muy cerradas). Si se ve mal, prueba \"orden_rotacion_mc\": false "
                                + "en ajustes/{}.json",
                                animation.name(), String.format("%.1f", residual),
                                animation.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"));
                    }
                }

                // Huesos que NO se mueven con el emote: los deja la animación del jugador.
                List<String> released = EmoteRotationFixer.release(animation.bones(), settings);
                if (!released.isEmpty()) {
                    LOGGER.info("[TownExtend] '{}': {} lo mueve Minecraft, no el emote "
                            + "(huesos_a_vanilla / soltar_huesos_quietos en ajustes/{}.json)",
                            animation.name(), String.join(", ", released),
                            animation.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"));
                }

                // This runs after release(), so bones already handed to vanilla are not the ones
                // it patches. The returned count of inserted keyframes feeds the summary in
                // load().
                fixStats[0] += EmoteRotationFixer.apply(animation.bones(), settings, orderFixed);

                // Huesos que la animación DEJA quietos en una pose cerrada: se avisa, no se toca.
                List<String> frozen = EmoteRotationFixer.reportFrozen(animation.bones());
                if (!frozen.isEmpty()) {
                    LOGGER.info("[TownExtend] '{}': {} — la animación lo deja quieto en una pose cerrada "
                            + "(suele ser porque el modelo sujeta algo ahí). En el jugador se verá tieso. "
                            + "Si prefieres que lo mueva Minecraft, pon \"huesos_a_vanilla\": [\"{}\"] en ajustes/{}.json",
                            animation.name(), String.join(", ", frozen), frozen.get(0).split(" ")[0],
                            animation.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"));
                }

                String previous = SOURCES.get(animation.name());
                if (previous != null && !previous.equals(file.getFileName().toString())) {
                    EmoteAnimation existing = ANIMATIONS.get(animation.name());
                    // A legacy copy never replaces an exact one, whatever the file order. It is
                    // skipped before DETAILS, SOURCES and ANIMATIONS are touched, although its
                    // SETTINGS entry was already written above.
                    if (existing != null && existing.exact()) {
                        // La legada NO pisa a una exacta ya cargada.
                        LOGGER.warn("[TownExtend] ¡OJO! La animación '{}' está en DOS archivos: '{}' (EXACTA, "
                                + "con marcador) y '{}' (legada). Se mantiene la EXACTA de '{}'. "
                                + "Borra el archivo viejo para que no confunda.",
                                animation.name(), previous, file.getFileName(), previous);
                        continue;
                    }
                    LOGGER.warn("[TownExtend] ¡OJO! La animación '{}' está en DOS archivos: '{}' y '{}'. "
                            + "Se usa '{}'. Borra el que no quieras o renombra la animación dentro del bbmodel.",
                            animation.name(), previous, file.getFileName(), file.getFileName());
                }

                StringBuilder ficha = new StringBuilder();
                ficha.append("§6legada§r (orden_rotacion_mc ")
                        .append(orderFixed ? "activo" : "apagado").append(", signos de /emotesignos)");
                // A non-null blockbenchExact at this point means the user turned exact mode off.
                // Bedrock files get no marker note.
                if (settings.blockbenchExact() != null) {
                    ficha.append(" — blockbench_exacto: false en ajustes");
                } else if (!isBedrock) {
                    ficha.append(" — sin marcador exact/camera");
                }
                ficha.append("\n").append("archivo: ").append(file.getFileName()).append("\n")
                        .append("huesos: ").append(bonesText).append("\n")
                        .append("duracion: ").append(String.format("%.2f", animation.length())).append(" s")
                        .append(animation.loop() ? " en bucle" : "").append("\n");
                if (twist > 60.0F && settings.maxLimbTwist() < 0.0F) {
                    ficha.append("torsion de miembro hasta ").append(String.format("%.0f", twist)).append("°\n");
                }
                if (!adjusted.isEmpty()) {
                    ficha.append("§eajuste_miembros:§r ").append(String.join("; ", adjusted)).append("\n");
                }
                if (!released.isEmpty()) {
                    ficha.append("§ehuesos sueltos a vanilla:§r ").append(String.join(", ", released)).append("\n");
                }
                if (!frozen.isEmpty()) {
                    ficha.append("quietos en pose cerrada: ").append(String.join(", ", frozen)).append("\n");
                }
                if (animation.hands() != null) {
                    ficha.append("items_en_mano: ").append(animation.hands().describe()).append("\n");
                }
                DETAILS.put(animation.name(), ficha.toString());

                SOURCES.put(animation.name(), file.getFileName().toString());
                ANIMATIONS.put(animation.name(), animation);
            }
        } catch (Exception e) {
            // Un archivo malo se salta entero: nunca tira el reload.
            LOGGER.warn("[TownExtend] Emote ilegible {}: {}", file.getFileName(), e.getMessage());
        }
    }

    /**
     * Lee el mapa de huesos del usuario para un archivo de emote.
     *
     * <p>Va a {@code huesos/<nombre del archivo>.json} dentro de la carpeta de
     * emotes: un json por archivo, nombrado con el archivo entero
     * ("b_spear9.bbmodel.json").</p>
     *
     * <p>Solo se toman los slots que escribió con datos: un campo vacío es
     * "no sé, tú detecta". Y las llaves que empiezan con "_" son comentarios.</p>
     *
     * <pre>
     * {
     *   "_ayuda": "comentario: se ignora",
     *   "head": "Head",
     *   "right_arm": "tube_01"
     * }
     * </pre>
     */
    private static Map<String, String> readBoneOverrides(String fileName) {
        // With no override file, an empty map is returned, which means "detect everything".
        Path path = bonesDir().resolve(bonesFileName(fileName));
        if (!Files.exists(path)) return Map.of();
        try {
            JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> map = new LinkedHashMap<>();
            for (String key : json.keySet()) {
                // Values that are objects, arrays or null are ignored. Numbers and booleans pass
                // through getAsString as text. A blank value after trim means "detect this slot".
                if (key.startsWith("_")) continue; // comentario
                JsonElement value = json.get(key);
                if (value == null || !value.isJsonPrimitive()) continue;
                String name = value.getAsString().trim();
                if (!name.isEmpty()) map.put(key, name);
            }
            return map;
        } catch (Exception e) {
            LOGGER.warn("[TownExtend] Mapa de huesos ilegible {}: {}", path.getFileName(), e.getMessage());
            // An unreadable file counts as having no overrides. Because the file still exists,
            // reportBones will not overwrite it with a template.
            return Map.of();
        }
    }

    /** Carpeta con un mapa de huesos por archivo de emote. */
    public static Path bonesDir() {
        return emoteDir().resolve("huesos");
    }

    /** {@code "b_spear9.bbmodel"} -> {@code "b_spear9.bbmodel.json"}, sin caracteres raros. */
    private static String bonesFileName(String fileName) {
        // The file name is lower-cased and sanitized the same way as the settings files, so "Mi
        // Baile.bbmodel" maps to "mi_baile.bbmodel.json".
        return fileName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_") + ".json";
    }

    /**
     * This builds the same slot=group (how) list that reportBones logs, adds the unidentified
     * slots in red, and falls back to "ninguno reconocido" when both are empty.
     */
    private static String mappingText(EmoteBoneMapper.Mapping mapping, Map<String, String> manual) {
        StringBuilder text = new StringBuilder();
        for (String slot : EmoteBoneMapper.SLOTS) {
            String group = mapping.chosen().get(slot);
            if (group == null) continue;
            if (text.length() > 0) text.append(", ");
            text.append(slot).append('=').append(group).append(" (")
                    .append(mapping.how().getOrDefault(slot, "?")).append(')');
        }
        if (!mapping.missing().isEmpty()) {
            text.append(text.length() > 0 ? "; " : "").append("§cSIN identificar: ")
                    .append(String.join(", ", mapping.missing())).append("§r");
        }
        // The marker only says an override file was read. It does not say which slots came from
        // it.
        if (!manual.isEmpty()) text.append(" [huesos/<archivo>.json]");
        return text.length() == 0 ? "ninguno reconocido" : text.toString();
    }

    /**
     * Muestra qué grupos se reconocieron, y deja un json por archivo para que
     * el usuario corrija lo que falte sin mirar el código.
     */
    private static void reportBones(String fileName, EmoteBoneMapper.Mapping mapping, Map<String, String> manual) {
        StringBuilder detected = new StringBuilder();
        for (String slot : EmoteBoneMapper.SLOTS) {
            String group = mapping.chosen().get(slot);
            if (group == null) continue;
            if (detected.length() > 0) detected.append(", ");
            detected.append(slot).append('=').append(group).append(" (")
                    .append(mapping.how().getOrDefault(slot, "?")).append(')');
        }
        if (detected.length() > 0) {
            LOGGER.info("[TownExtend] '{}': huesos -> {}", fileName, detected);
        }
        if (!mapping.missing().isEmpty()) {
            LOGGER.warn("[TownExtend] '{}': NO se pudo identificar {}. Esas partes no se van a mover. "
                    + "Poné el nombre del grupo en {}",
                    fileName, String.join(", ", mapping.missing()),
                    bonesDir().resolve(bonesFileName(fileName)));
        }
        // A template is written only when the user has no overrides and no file exists yet. An
        // existing file, even a broken one, is never replaced.
        if (!manual.isEmpty()) return;

        // Autogenera la plantilla (una vez) con lo detectado, para poder corregirlo a mano.
        Path path = bonesDir().resolve(bonesFileName(fileName));
        if (Files.exists(path)) return;
        try {
            Files.createDirectories(bonesDir());
            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"_ayuda\": \"Parte del jugador -> nombre del grupo del bbmodel. ")
                    .append("Vacio = detectar solo. Se aplica al recargar con /emote reload.\",\n");
            for (int i = 0; i < EmoteBoneMapper.SLOTS.size(); i++) {
                String slot = EmoteBoneMapper.SLOTS.get(i);
                String group = mapping.chosen().getOrDefault(slot, "");
                // Backslashes are escaped before quotes. The other order would double the
                // backslash that was just added for a quote: a"b must end up as a\"b, not a\\"b.
                json.append("  \"").append(slot).append("\": \"")
                        .append(group.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                // No comma after the last slot, so the written file stays valid JSON for
                // readBoneOverrides.
                json.append(i + 1 < EmoteBoneMapper.SLOTS.size() ? ",\n" : "\n");
            }
            json.append("}\n");
            Files.writeString(path, json.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("[TownExtend] No se pudo escribir {}: {}", path, e.getMessage());
        }
    }
}

package com.ralverix.townextend.emote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Modelos-prop de los emotes: un {@code <id>.propmodel.json} por modelo en
 * {@code config/townextend/emotes/modelos/}.
 *
 * <p>El archivo es el json que dibuja el cliente
 * ({@code {"quads": [[20 floats]...], "texture": "<PNG en base64>"}}); aquí
 * no se lee, se guarda comprimido con gzip tal como lo pide
 * {@code EmoteModelPacket(modelId, hash, data)}.
 */
public final class PropModelRegistry {

    /**
     * Un modelo listo para mandar.
     *
     * @param id   nombre del archivo sin {@code .propmodel.json}, en minúsculas
     * @param hash SHA-1 del archivo en hex: el cliente no lo vuelve a subir si no cambió
     * @param data el archivo comprimido con gzip
     */
    public record Model(String id, String hash, byte[] data) {}

    private static final String SUFFIX = ".propmodel.json";

    /** Id -> modelo. */
    private static final Map<String, Model> MODELS = new TreeMap<>();

    private PropModelRegistry() {}

    /** Carpeta de modelos-prop: {@code config/townextend/emotes/modelos/}. */
    public static Path modelDir() {
        return EmoteRegistry.emoteDir().resolve("modelos");
    }

    @Nullable
    public static Model get(String modelId) {
        return MODELS.get(modelId.toLowerCase(Locale.ROOT));
    }

    /** Vuelve a leer la carpeta. Sin carpeta no hay modelos. */
    public static synchronized void load() {
        MODELS.clear();
        Path dir = modelDir();
        if (!Files.isDirectory(dir)) return;
        List<Path> files;
        try (Stream<Path> stream = Files.list(dir)) {
            files = stream.filter(f -> Files.isRegularFile(f)
                    && f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(SUFFIX)).toList();
        } catch (IOException e) {
            EmoteRegistry.LOGGER.warn("[TownExtend] No se pudo listar {}", dir, e);
            return;
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            String id = name.substring(0, name.length() - SUFFIX.length()).toLowerCase(Locale.ROOT);
            try {
                byte[] raw = Files.readAllBytes(file);
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                    gzip.write(raw);
                }
                String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(raw));
                MODELS.put(id, new Model(id, hash, packed.toByteArray()));
            } catch (Exception e) {
                EmoteRegistry.LOGGER.warn("[TownExtend] Modelo-prop ilegible {}: {}", name, e.getMessage());
            }
        }
        if (!MODELS.isEmpty()) {
            EmoteRegistry.LOGGER.info("[TownExtend] {} modelo(s)-prop cargados: {}",
                    MODELS.size(), String.join(", ", MODELS.keySet()));
        }
    }
}

/*
 * Keeps a client-side cache of prop models keyed by lowercased model id. receive fills it from
 * gzip-compressed JSON packets that carry face arrays and a Base64 PNG texture. It skips the work
 * when the stored hash matches, builds the texture and a Baked entry, then swaps both in and hands
 * the replaced texture handle to method_4615. get lowercases the same way, so lookups ignore case.
 */
package com.ralverix.townextend.client.emote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverix.townextend.packets.emote.EmoteModelPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/** Cache del cliente con los modelos cosméticos ya subidos como texturas. */
@Environment(EnvType.CLIENT)
public final class ClientPropModels {
    /** 20 floats por cara. */
    @Environment(EnvType.CLIENT)
    public record Baked(String hash, float[][] quads, class_1921 renderType) {}

    /**
     * Keyed by the lowercased model id; an entry is replaced only after a packet decodes fully, so
     * a corrupt update leaves the previous model in place.
     */
    private static final Map<String, Baked> CACHE = new HashMap<>();
    private static final Map<String, class_2960> TEXTURES = new HashMap<>();

    private ClientPropModels() {}

    public static @Nullable Baked get(String modelId) {
        return CACHE.get(modelId.toLowerCase(Locale.ROOT));
    }

    /** Recibe un packet de modelo y lo sube a la GPU (si cambió el hash). */
    public static void receive(EmoteModelPacket packet) {
        String id = packet.modelId().toLowerCase(Locale.ROOT);
        Baked current = CACHE.get(id);
        if (current != null && current.hash().equals(packet.hash())) {
            return; // ya cacheado con este contenido
        }
        try {
            // The capacity is only a starting guess of five times the compressed size; the buffer
            // grows if the JSON turns out larger.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(packet.data().length * 5);
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(packet.data()))) {
                gzip.transferTo(bytes);
            }
            JsonObject root = JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray quadsJson = root.getAsJsonArray("quads");
            float[][] quads = new float[quadsJson.size()][];
            for (int q = 0; q < quadsJson.size(); q++) {
                JsonArray quad = quadsJson.get(q).getAsJsonArray();
                float[] vertex = new float[20];
                // Each face must hold at least 20 numbers: a shorter array throws, which discards
                // the whole model, and any extra numbers are ignored.
                for (int v = 0; v < 20; v++) {
                    vertex[v] = quad.get(v).getAsFloat();
                }
                quads[q] = vertex;
            }

            byte[] pngBytes = Base64.getDecoder().decode(root.get("texture").getAsString());
            class_1011 image = class_1011.method_4309(new ByteArrayInputStream(pngBytes));
            // Example of the name: the id "hat.v2" becomes "townextend_prop_hat_v2", since every
            // character outside a-z, 0-9 and underscore is turned into an underscore.
            class_2960 texture = class_310.method_1551().method_1531().method_4617(
                    "townextend_prop_" + id.replaceAll("[^a-z0-9_]", "_"), new class_1043(image));

            CACHE.put(id, new Baked(packet.hash(), quads, class_1921.method_23578(texture)));
            class_2960 previous = TEXTURES.put(id, texture);
            if (previous != null) {
                class_310.method_1551().method_1531().method_4615(previous);
            }
        } catch (Exception ignored) {
            // modelo corrupto: simplemente queda sin renderizar
        }
    }
}

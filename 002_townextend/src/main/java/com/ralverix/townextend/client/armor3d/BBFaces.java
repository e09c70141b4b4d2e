package com.ralverix.townextend.client.armor3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * UV mapping of the faces of a .bbmodel cube. The corners come from BBModelLoader.faceCorners;
 * this decides which corner of the face's uv rectangle each one takes.
 */
@Environment(EnvType.CLIENT)
public final class BBFaces {

    /**
     * legacy = the mapping the loader always had, where each face comes out mirrored relative to
     * Blockbench; blockbench = as Blockbench shows it; auto = per model, legacy when its UVs were
     * already flipped to make up for it.
     */
    @Environment(EnvType.CLIENT)
    public enum UvMode {
        LEGACY("legacy"), BLOCKBENCH("blockbench"), AUTO("auto");

        public final String key;

        UvMode(String key) {
            this.key = key;
        }

        @Nullable
        public static UvMode byKey(String key) {
            for (UvMode mode : values()) {
                if (mode.key.equalsIgnoreCase(key.trim())) return mode;
            }
            return null;
        }
    }

    private BBFaces() {
    }

    /**
     * UV of the four corners, in corner order. Legacy gives (u1,v1) (u2,v1) (u2,v2) (u1,v2);
     * blockbench swaps u1 and u2, which undoes the mirror the x flip of the output puts on every
     * face.
     */
    static float[][] uvs(UvMode mode, float u1, float v1, float u2, float v2) {
        if (mode == UvMode.BLOCKBENCH) {
            return new float[][] { { u2, v1 }, { u1, v1 }, { u1, v2 }, { u2, v2 } };
        }
        return new float[][] { { u1, v1 }, { u2, v1 }, { u2, v2 }, { u1, v2 } };
    }

    /** Faces of the model's cubes as {flipped, total}: flipped ones have their u running backwards (u1 > u2). */
    static int[] flippedFaces(JsonObject root) {
        int flipped = 0, total = 0;
        if (!root.has("elements")) return new int[] { 0, 0 };
        for (JsonElement el : root.getAsJsonArray("elements")) {
            JsonObject e = el.getAsJsonObject();
            if (!e.has("faces")) continue;
            for (String face : e.getAsJsonObject("faces").keySet()) {
                JsonObject fd = e.getAsJsonObject("faces").getAsJsonObject(face);
                if (!fd.has("uv") || (fd.has("texture") && fd.get("texture").isJsonNull())) continue;
                JsonArray uv = fd.getAsJsonArray("uv");
                if (uv.size() < 4) continue;
                float u1 = uv.get(0).getAsFloat(), u2 = uv.get(2).getAsFloat();
                // Faces with no width say nothing either way.
                if (u1 == u2) continue;
                total++;
                if (u1 > u2) flipped++;
            }
        }
        return new int[] { flipped, total };
    }

    /** The mode a model is built with: auto turns into legacy when most faces come flipped, else blockbench. */
    static UvMode resolve(UvMode mode, int[] flipped) {
        if (mode != UvMode.AUTO) return mode;
        return flipped[1] > 0 && flipped[0] * 2 > flipped[1] ? UvMode.LEGACY : UvMode.BLOCKBENCH;
    }
}

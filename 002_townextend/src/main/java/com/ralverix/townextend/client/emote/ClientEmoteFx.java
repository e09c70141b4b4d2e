package com.ralverix.townextend.client.emote;

import com.ralverix.townextend.emote.EmoteAnimation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_7923;

/**
 * Los bones <code>fx_*</code> son emisores de particulas. Mientras el bone tiene <code>scale &gt; 0.05</code>
 * emite; su magnitud marca la <b>potencia</b> (mas escala = mas particulas por tick, 2 si no hay curva de
 * scale). La posicion del bone se muestrea igual que la de cualquier otro y se lleva a coordenadas de
 * mundo segun el yaw del emote. El nombre tras el prefijo indica la particula (<code>namespace.path</code>).
 */
@Environment(EnvType.CLIENT)
public final class ClientEmoteFx {

    /** Bone-prefijo que marca un emisor de particulas de efecto. */
    private static final String FX_PREFIX = "fx_";

    /** Tope duro de particulas por emisor y tick. */
    private static final int MAX_PER_TICK = 20;

    /** Cache nombre-de-bone -> particula resuelta. */
    private static final Map<String, class_2394> PARTICLE_CACHE = new HashMap<>();

    private ClientEmoteFx() {}

    /**
     * Runs at the end of every client tick, so emission counts are per tick, not per frame.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ClientEmoteFx::tick);
    }

    private static void tick(class_310 mc) {
        class_638 level = mc.field_1687;
        if (level == null) return;
        Map<UUID, ClientEmoteManager.ActiveEmote> actives = ClientEmoteManager.activeEmotes();
        if (actives.isEmpty()) return;

        float[] pos = new float[3];
        float[] sc = new float[3];
        for (Map.Entry<UUID, ClientEmoteManager.ActiveEmote> en : actives.entrySet()) {
            ClientEmoteManager.ActiveEmote ae = en.getValue();
            EmoteAnimation anim = ae.animation();
            // Descartar rapido los bailes sin emisores.
            boolean hasFx = false;
            // Emotes without fx_ bones skip the player lookup and sampling entirely.
            for (String name : anim.bones().keySet()) {
                if (name.startsWith(FX_PREFIX)) { hasFx = true; break; }
            }
            if (!hasFx) continue;

            class_1657 player = level.method_18470(en.getKey());
            if (player == null) continue;
            // Partial tick 0 samples at whole ticks, matching a once-per-tick emitter. Expired
            // emotes are only skipped here.
            float elapsed = ae.elapsed(level, 0f);
            if (elapsed < 0 || elapsed >= ae.durationTicks()) continue;
            float seconds = elapsed / 20f;
            float time = anim.loop() ? seconds % anim.length() : Math.min(seconds, anim.length());

            // Ejes derecha (rightX, rightZ) y adelante (forwardX, forwardZ) segun el yaw del emote (grados -> radianes).
            float rad = ae.ensureYaw(player) * 0.017453292F;
            float sin = class_3532.method_15374(rad), cos = class_3532.method_15362(rad);
            // Example: a yaw of 0 gives right = (-1, 0) and forward = (0, 1) in x/z.
            float rightX = -cos, rightZ = -sin, forwardX = -sin, forwardZ = cos;

            for (Map.Entry<String, EmoteAnimation.Track> b : anim.bones().entrySet()) {
                String bone = b.getKey();
                if (!bone.startsWith(FX_PREFIX)) continue;
                EmoteAnimation.Track tr = b.getValue();
                // An fx_ bone with no position curve never emits.
                if (!anim.sampleChannel(tr.position, time, pos)) continue;

                float scale = 2f; // emisor sin curva de scale = 2 por tick
                if (anim.sampleChannel(tr.scale, time, sc)) scale = sc[0];
                // A scale of 0.05 or less counts as off.
                if (scale <= 0.05f) continue; // scale~0 = emisor apagado

                class_2394 type = resolve(bone.substring(FX_PREFIX.length()));
                // Punto del emisor en coords de mundo (px -> bloques).
                double px = pos[0] / 16.0, py = pos[1] / 16.0, pz = pos[2] / 16.0;
                // Bone Z is negated onto the forward axis. Example: a bone at (16, 0, -16) px with
                // a yaw of 0 lands 1 block at -x and 1 block at +z from the player.
                double wx = player.method_23317() + rightX * px + forwardX * -pz;
                double wy = player.method_23318() + py;
                double wz = player.method_23321() + rightZ * px + forwardZ * -pz;
                // Example: a scale of 3.4 gives 3 particles, 2.5 rounds to 3, and 50 is capped at
                // 20.
                int count = Math.min(MAX_PER_TICK, Math.round(scale));
                class_5819 rnd = level.field_9229;
                for (int i = 0; i < count; i++) {
                    // Each particle jitters up to ±0.175 blocks per axis and drifts up to ±0.01
                    // sideways, rising at 0.03 to 0.06.
                    level.method_8406(type,
                            wx + (rnd.method_43058() - 0.5) * 0.35, wy + (rnd.method_43058() - 0.5) * 0.35,
                            wz + (rnd.method_43058() - 0.5) * 0.35,
                            (rnd.method_43058() - 0.5) * 0.02, 0.03 + rnd.method_43058() * 0.03,
                            (rnd.method_43058() - 0.5) * 0.02);
                }
            }
        }
    }

    /** Resuelve el nombre-de-bone a particula; lo que no sea una particula simple cae en la particula por defecto. */
    private static class_2394 resolve(String raw) {
        // The cache key keeps the numeric suffix, so fx_x_1 and fx_x_2 are separate entries for
        // the same particle. Entries are never removed here.
        return PARTICLE_CACHE.computeIfAbsent(raw, name -> {
            try {
                // Quita el sufijo numerico (_1, _2, ...).
                name = name.replaceFirst("_\\d+$", "");
                class_2960 id = class_2960.method_60654(name.replaceFirst("\\.", ":")); // primer punto -> namespace:path
                class_2396<?> type = class_7923.field_41180.method_10223(id);
                // Unknown ids (null) and particle types that need parameters both fail this check
                // and get the default particle.
                return type instanceof class_2400 st ? st : class_2398.field_11240;
            } catch (Exception e) {
                return class_2398.field_11240;
            }
        });
    }
}

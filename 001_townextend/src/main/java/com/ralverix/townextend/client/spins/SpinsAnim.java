package com.ralverix.townextend.client.spins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;

/**
 * Muelles y transiciones del menú de spins: cada animación de la UI es un valor suavizado
 * hacia un objetivo, un hover hacia su estar o no estar encima, y un golpe de press que crece
 * y cae. Vive entero en el render, sin paquetes.
 *
 * <p>Todo se indexa por una clave de texto para que los componentes se animen solos sin que el
 * menú tenga que crear un muelle por cada botón. El tiempo va entre frames, así que los muelles
 * son independientes del framerate.
 */
@Environment(EnvType.CLIENT)
public final class SpinsAnim {

    /** Duración del entrante del press y del rebote de vuelta, en milisegundos. */
    private static final long PRESS_DOWN_MS = 70L;
    private static final long PRESS_UP_MS = 190L;

    public static final SpinsAnim UI = new SpinsAnim();

    private final Map<String, float[]> values = new HashMap<>();
    private final Map<String, Long> marks = new HashMap<>();

    /** Quién estaba encima en el frame anterior y en el actual, para detectar la entrada. */
    private Set<String> overPrev = new HashSet<>();
    private Set<String> overNow = new HashSet<>();

    private long last;
    private long now;
    private float dt;

    private SpinsAnim() {
    }

    /** Empieza una pantalla con todo limpio. */
    public void reset() {
        values.clear();
        marks.clear();
        overPrev.clear();
        overNow.clear();
        last = 0L;
        dt = 0f;
        now = class_156.method_658();
    }

    /** Arranca un frame nuevo; todos los muelles calculan contra este tiempo. */
    public void frame() {
        now = class_156.method_658();
        // The first frame after a reset gets dt 0, so no spring moves. Gaps are capped at 0.1 s: a
        // 500 ms stall moves springs as if 100 ms had passed.
        dt = last == 0L ? 0f : Math.min(0.1f, (now - last) / 1000f);
        last = now;
        // Swaps the two sets instead of allocating. An id must be reported by hover every frame it
        // stays under the cursor, or its next report counts as a fresh entry.
        var swap = overPrev;
        overPrev = overNow;
        overNow = swap;
        overNow.clear();
    }

    public long now() {
        // Before any reset or frame, now is 0, so the live clock is used.
        return now == 0L ? class_156.method_658() : now;
    }

    public float dt() {
        return dt;
    }

    /** Acerca el muelle {@code id} a {@code target}; {@code from} es el valor si nace ahora. */
    public float approach(String id, float target, float rate, float from) {
        float[] v = values.get(id);
        if (v == null) {
            values.put(id, v = new float[]{from});
        }
        // Frame-rate independent smoothing, k = 1 - e^(-rate*dt). With rate 20 and dt 0.016, k is
        // about 0.27, so a quarter of the remaining gap closes each frame. With dt 0, nothing
        // moves.
        float k = 1f - (float) Math.exp(-rate * dt);
        v[0] += (target - v[0]) * k;
        // Snaps the last tiny gap, so the value ends exactly on target.
        if (Math.abs(target - v[0]) < 0.0015f) {
            v[0] = target;
        }
        return v[0];
    }

    public float approach(String id, float target, float rate) {
        // A spring born here starts at its target, so it shows no entry animation.
        return approach(id, target, rate, target);
    }

    /** Fija un muelle a mano (sin avanzar el tiempo), p. ej. una altura medida. */
    public void set(String id, float value) {
        // The next approach continues from this value.
        values.put(id, new float[]{value});
    }

    public float get(String id, float def) {
        float[] v = values.get(id);
        return v == null ? def : v[0];
    }

    /**
     * Hover con memoria: 0..1 que sube al entrar y cae al salir, y registra el instante de
     * entrada para que cada botón cuente su propio "recién encendido" (el click del sonido).
     */
    public float hover(String id, boolean over, boolean sound) {
        if (over) {
            overNow.add(id);
            // An entry means over in this frame but not in the previous one; the mark and sound
            // fire only then.
            if (!overPrev.contains(id)) {
                marks.put("enter:" + id, now());
                if (sound) {
                    SpinsTheme.hoverSound();
                }
            }
        }
        // Rises at rate 20 and falls at rate 9, so leaving fades slower than entering. A new hover
        // starts at 0.
        return approach("hover:" + id, over ? 1f : 0f, over ? 20f : 9f, 0f);
    }

    /** Tiempo desde que {@code id} se encendió el hover; MAX si aún no. */
    public long sinceEnter(String id) {
        return since("enter:" + id);
    }

    /** Marca un evento ahora (click, recompensa, reloj). */
    public void mark(String key) {
        marks.put(key, now());
    }

    public void markOnce(String key) {
        // Keeps the first instant; later calls leave it unchanged.
        marks.putIfAbsent(key, now());
    }

    /** Planta una marca en el instante {@code at}. */
    public void markAt(String key, long at) {
        marks.put(key, at);
    }

    public boolean has(String key) {
        return marks.containsKey(key);
    }

    public void clear(String key) {
        marks.remove(key);
    }

    public long since(String key) {
        Long at = marks.get(key);
        // An unmarked key yields Long.MAX_VALUE, which every elapsed-time comparison treats as
        // long ago.
        return at == null ? Long.MAX_VALUE : now() - at;
    }

    /* ---------- Presión: crece y cae, como una tecla de verdad ---------- */

    /** Un click fresco sobre {@code id} (llámalo donde se lanza).*/
    public void press(String id) {
        mark("press:" + id);
    }

    /**
     * Escala del golpe de press: sube de 0 a 1 en el entrante, vuelve de 1 a 0 en el rebote y
     * se queda en 0 si no hay click (llamarlo es barato y no marca hover).
     */
    public float pressed(String id) {
        // Rises for t < 70, falls over 70..260, and is 0 from 260 on or when never pressed. At t =
        // 140, ease gets (140-70)/190 ≈ 0.37.
        long t = since("press:" + id);
        if (t < PRESS_DOWN_MS) {
            return SpinsTheme.ease(t / (float) PRESS_DOWN_MS);
        }
        if (t < PRESS_DOWN_MS + PRESS_UP_MS) {
            return 1f - SpinsTheme.ease((t - PRESS_DOWN_MS) / (float) PRESS_UP_MS);
        }
        return 0f;
    }

    /**
     * Entrada escalonada de un elemento por su marca: 0 mientras no llega su turno, sube a 1
     * en {@code dur}ms. Si nunca se marcó, ya está entrado.
     */
    public float appear(String key, long delay, long dur) {
        long t = since(key);
        if (t == Long.MAX_VALUE) {
            return 1f;
        }
        // Before the delay the value is negative and clamps to 0. dur is floored at 1 to avoid
        // dividing by zero. With delay 100, dur 200 and t 200, the result is 0.5.
        return SpinsTheme.clamp01((t - delay) / (float) Math.max(1, dur));
    }
}

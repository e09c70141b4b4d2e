package com.ralverix.townextend.emote;

import com.ralverix.townextend.emote.EmoteAnimation.Keyframe;
import com.ralverix.townextend.emote.EmoteAnimation.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Últimos arreglos del modo legado: qué huesos se sueltan a Minecraft, el
 * arreglo de caminos y el aviso de huesos quietos en pose cerrada.
 */
public final class EmoteRotationFixer {

    /** Desvío (grados) a partir del cual un tramo lleva keyframe intermedio. */
    private static final double PATH_TOLERANCE = 5.0;

    /** Cuántas veces se puede partir un tramo (a lo sumo 7 keyframes nuevos por tramo). */
    private static final int PATH_DEPTH = 3;

    /** Pose cerrada: giro total desde la de reposo, en grados. */
    private static final double CLOSED_POSE = 45.0;

    private EmoteRotationFixer() {}

    /** {@link #release(Map, EmoteFixConfig, boolean)} del modo legado. */
    public static List<String> release(Map<String, Track> bones, EmoteFixConfig settings) {
        return release(bones, settings, false);
    }

    /**
     * Quita de la animación los huesos que debe mover Minecraft: los de
     * {@code huesos_a_vanilla} y, con {@code soltar_huesos_quietos}, las partes
     * del jugador que el emote deja en reposo todo el rato (rotación 0,
     * posición 0, escala 1). En modo exacto "en reposo" es exacto; en el
     * legado se toleran restos de los arreglos (1°, 0.1 px).
     *
     * @return los huesos soltados
     */
    public static List<String> release(Map<String, Track> bones, EmoteFixConfig settings, boolean exact) {
        List<String> released = new ArrayList<>();
        for (String bone : settings.vanillaBones()) {
            if (bones.remove(bone) != null) released.add(bone);
        }
        if (settings.releaseStillBones()) {
            float degrees = exact ? 0.01F : 1.0F;
            float pixels = exact ? 0.01F : 0.1F;
            for (String slot : EmoteBoneMapper.SLOTS) {
                Track track = bones.get(slot);
                if (track != null && atRest(track.rotation, 0.0F, degrees)
                        && atRest(track.position, 0.0F, pixels)
                        && atRest(track.scale, 1.0F, pixels / 10.0F)) {
                    bones.remove(slot);
                    released.add(slot);
                }
            }
        }
        return released;
    }

    private static boolean atRest(List<Keyframe> channel, float rest, float tolerance) {
        for (Keyframe k : channel) {
            if (Math.abs(k.x() - rest) > tolerance || Math.abs(k.y() - rest) > tolerance
                    || Math.abs(k.z() - rest) > tolerance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arreglo de caminos (solo con {@code orden_rotacion_mc}): tras pasar las
     * rotaciones al orden de este juego, la interpolación de los ángulos puede
     * irse lejos del giro directo entre dos poses. Donde se aleja más de 5° se
     * inserta un keyframe con el punto medio del giro directo (y se vuelve a
     * mirar cada mitad). Los tramos de 180° o más en un eje son vueltas
     * buscadas y no se tocan. En brazos y piernas, los keyframes nuevos
     * respetan {@code max_torsion_miembros}.
     *
     * @return keyframes insertados
     */
    public static int apply(Map<String, Track> bones, EmoteFixConfig settings, boolean orderFixed) {
        if (!orderFixed) return 0;
        int inserted = 0;
        for (Map.Entry<String, Track> entry : bones.entrySet()) {
            List<Keyframe> keys = entry.getValue().rotation;
            if (keys.size() < 2) continue;
            float maxTwist = EmoteOrderFix.LIMBS.contains(entry.getKey()) ? settings.maxLimbTwist() : -1.0F;
            List<Keyframe> out = new ArrayList<>();
            out.add(keys.get(0));
            for (int i = 0; i + 1 < keys.size(); i++) {
                Keyframe a = keys.get(i);
                Keyframe b = keys.get(i + 1);
                if (Math.abs(b.x() - a.x()) < 180.0F && Math.abs(b.y() - a.y()) < 180.0F
                        && Math.abs(b.z() - a.z()) < 180.0F) {
                    inserted += split(a, b, maxTwist, 0, out);
                }
                out.add(b);
            }
            keys.clear();
            keys.addAll(out);
        }
        return inserted;
    }

    /** Parte el tramo a-b si hace falta; deja en {@code out} los keyframes nuevos, en orden. */
    private static int split(Keyframe a, Keyframe b, float maxTwist, int depth, List<Keyframe> out) {
        if (depth >= PATH_DEPTH || b.time() - a.time() <= 0.0F) return 0;
        float time = (a.time() + b.time()) / 2.0F;
        float lx = (a.x() + b.x()) / 2.0F;
        float ly = (a.y() + b.y()) / 2.0F;
        float lz = (a.z() + b.z()) / 2.0F;
        double[] direct = EmoteOrderFix.slerp(
                EmoteOrderFix.quat(EmoteOrderFix.matrix(a.x(), a.y(), a.z(), EmoteOrderFix.MC_ORDER)),
                EmoteOrderFix.quat(EmoteOrderFix.matrix(b.x(), b.y(), b.z(), EmoteOrderFix.MC_ORDER)), 0.5);
        if (maxTwist >= 0.0F) direct = EmoteOrderFix.clampTwist(direct, maxTwist);
        double[] directMatrix = EmoteOrderFix.matrix(direct);
        if (EmoteOrderFix.angle(EmoteOrderFix.matrix(lx, ly, lz, EmoteOrderFix.MC_ORDER), directMatrix) <= PATH_TOLERANCE) {
            return 0;
        }
        float[] e = EmoteOrderFix.euler(directMatrix, EmoteOrderFix.MC_ORDER, lx, ly, lz);
        Keyframe middle = new Keyframe(time, e[0], e[1], e[2], a.interp());
        int inserted = split(a, middle, maxTwist, depth + 1, out);
        out.add(middle);
        return inserted + 1 + split(middle, b, maxTwist, depth + 1, out);
    }

    /**
     * Partes del jugador que la animación deja con la misma rotación todo el
     * rato, en una pose cerrada (45° o más desde la de reposo). Solo se avisa.
     *
     * @return "hueso (quieto a N°)" por cada una
     */
    public static List<String> reportFrozen(Map<String, Track> bones) {
        List<String> frozen = new ArrayList<>();
        for (String slot : EmoteBoneMapper.SLOTS) {
            Track track = bones.get(slot);
            if (track == null || track.rotation.isEmpty()) continue;
            Keyframe first = track.rotation.get(0);
            if (!still(track.rotation, first)) continue;
            double pose = EmoteOrderFix.angle(EmoteOrderFix.matrix(0, 0, 0, EmoteOrderFix.MC_ORDER),
                    EmoteOrderFix.matrix(first.x(), first.y(), first.z(), EmoteOrderFix.MC_ORDER));
            if (pose >= CLOSED_POSE) {
                frozen.add(slot + " (quieto a " + String.format("%.0f", pose) + "°)");
            }
        }
        return frozen;
    }

    /** ¿Todos los keyframes a menos de 0.5° del primero, eje por eje? */
    private static boolean still(List<Keyframe> channel, Keyframe first) {
        for (Keyframe k : channel) {
            if (Math.abs(k.x() - first.x()) > 0.5F || Math.abs(k.y() - first.y()) > 0.5F
                    || Math.abs(k.z() - first.z()) > 0.5F) {
                return false;
            }
        }
        return true;
    }
}

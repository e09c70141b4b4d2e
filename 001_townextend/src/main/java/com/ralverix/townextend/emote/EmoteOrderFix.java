package com.ralverix.townextend.emote;

import com.ralverix.townextend.emote.EmoteAnimation.Keyframe;
import com.ralverix.townextend.emote.EmoteAnimation.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Arreglos de rotación y pivotes de las partes del jugador.
 *
 * <p>Orden de rotación: el jugador de este juego compone cada parte como
 * Z·Y·X (ModelPart: {@code rotationZYX}); los archivos legados traen los
 * ángulos pensados para X·Y·Z. Con {@code orden_rotacion_mc} ({@link #apply})
 * cada keyframe se reescribe para que, en el orden de este juego, dé la misma
 * pose. Las cuentas van en el espacio de Blockbench (los signos del cliente no
 * cambian el orden).
 */
public final class EmoteOrderFix {

    /** Pivotes del jugador en píxeles de Blockbench (el cliente los lleva a {@code (-x, 24-y, z)}). */
    private static final Map<String, float[]> PLAYER_PIVOTS = Map.of(
            "head", new float[] {0.0F, 24.0F, 0.0F},
            "body", new float[] {0.0F, 24.0F, 0.0F},
            "right_arm", new float[] {5.0F, 22.0F, 0.0F},
            "left_arm", new float[] {-5.0F, 22.0F, 0.0F},
            "right_leg", new float[] {1.9F, 12.0F, 0.0F},
            "left_leg", new float[] {-1.9F, 12.0F, 0.0F});

    /** Brazos y piernas: los que tienen torsión sobre su propio eje (Y). */
    static final List<String> LIMBS = List.of("right_arm", "left_arm", "right_leg", "left_leg");

    /** Orden Z·Y·X, el de este juego. */
    static final boolean MC_ORDER = true;
    /** Orden X·Y·Z, el de los archivos legados. */
    static final boolean FILE_ORDER = false;

    private EmoteOrderFix() {}

    /**
     * ajuste_miembros: suma los grados de cada hueso a todos sus keyframes de
     * rotación (uno en el segundo 0 si no tenía). Huesos que la animación no
     * trae no se tocan.
     *
     * @return lo aplicado, "hueso +x/+y/+z°" por hueso
     */
    public static List<String> adjustLimbs(Map<String, Track> bones, Map<String, float[]> adjust) {
        List<String> applied = new ArrayList<>();
        for (Map.Entry<String, float[]> entry : adjust.entrySet()) {
            Track track = bones.get(entry.getKey());
            if (track == null) continue;
            float[] d = entry.getValue();
            if (track.rotation.isEmpty()) {
                track.rotation.add(new Keyframe(0.0F, d[0], d[1], d[2], 0));
            } else {
                track.rotation.replaceAll(k -> new Keyframe(k.time(), k.x() + d[0], k.y() + d[1], k.z() + d[2], k.interp()));
            }
            applied.add(entry.getKey() + " " + String.format("%+.0f/%+.0f/%+.0f°", d[0], d[1], d[2]));
        }
        return applied;
    }

    /**
     * Modo exacto: las partes sueltas (sin padre animado) el cliente las gira
     * en SU pivote, no en el del archivo. Se corre el pivote al del jugador y se
     * compensa en posición para que giren donde dice el archivo. Rotaciones en
     * el orden de este juego.
     *
     * @return el mayor corrimiento, en píxeles
     */
    public static float alignFlatPivots(Map<String, Track> bones) {
        float moved = 0.0F;
        for (String bone : PLAYER_PIVOTS.keySet()) {
            Track track = bones.get(bone);
            if (track == null || track.origin == null) continue;
            boolean flat = track.parent == null || track.parent.equals("root") || !bones.containsKey(track.parent);
            if (flat) moved = Math.max(moved, movePivot(track, PLAYER_PIVOTS.get(bone), MC_ORDER));
        }
        return moved;
    }

    /**
     * Modo legado (antes de {@link #apply}): corre el pivote de cada parte del
     * jugador al del jugador, compensando en posición. Rotaciones en el orden
     * del archivo.
     *
     * @return el mayor corrimiento, en píxeles
     */
    public static float alignPivots(Map<String, Track> bones) {
        float moved = 0.0F;
        for (String bone : PLAYER_PIVOTS.keySet()) {
            Track track = bones.get(bone);
            if (track == null || track.origin == null) continue;
            moved = Math.max(moved, movePivot(track, PLAYER_PIVOTS.get(bone), FILE_ORDER));
        }
        return moved;
    }

    /**
     * Girar R en el pivote o = girar R en el pivote p y moverse (I - R)(o - p).
     * Se reescriben las posiciones en cada tiempo con keyframe de rotación o
     * de posición.
     */
    private static float movePivot(Track track, float[] pivot, boolean order) {
        float[] o = track.origin;
        double[] delta = {o[0] - pivot[0], o[1] - pivot[1], o[2] - pivot[2]};
        float distance = (float) Math.sqrt(delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2]);
        if (!track.rotation.isEmpty() && distance > 0.0F) {
            TreeSet<Float> times = new TreeSet<>();
            for (Keyframe k : track.rotation) times.add(k.time());
            for (Keyframe k : track.position) times.add(k.time());
            List<Keyframe> positions = new ArrayList<>();
            float[] rot = new float[3];
            float[] pos = new float[3];
            for (float t : times) {
                EmoteAnimation.sample(track.rotation, t, rot);
                if (!EmoteAnimation.sample(track.position, t, pos)) {
                    pos[0] = pos[1] = pos[2] = 0.0F;
                }
                double[] m = matrix(rot[0], rot[1], rot[2], order);
                double[] turned = transform(m, delta);
                positions.add(new Keyframe(t,
                        pos[0] + (float) (delta[0] - turned[0]),
                        pos[1] + (float) (delta[1] - turned[1]),
                        pos[2] + (float) (delta[2] - turned[2]),
                        interpAt(track, t)));
            }
            track.position.clear();
            track.position.addAll(positions);
        }
        track.origin = pivot.clone();
        return distance;
    }

    /** Interpolación del keyframe de rotación (si no, de posición) en ese tiempo. */
    private static int interpAt(Track track, float time) {
        for (Keyframe k : track.rotation) if (k.time() == time) return k.interp();
        for (Keyframe k : track.position) if (k.time() == time) return k.interp();
        return 0;
    }

    /**
     * Torsión de brazos y piernas sobre su propio eje (Y), en el orden del
     * archivo. Con {@code max} &ge; 0 los keyframes que pasan el tope se
     * recortan a {@code max} grados (el resto de la pose queda igual); con
     * {@code max} negativo solo se mide.
     *
     * @return la mayor torsión encontrada (antes de recortar), en grados
     */
    public static float limitTwist(Map<String, Track> bones, float max) {
        float worst = 0.0F;
        for (String bone : LIMBS) {
            Track track = bones.get(bone);
            if (track == null) continue;
            for (int i = 0; i < track.rotation.size(); i++) {
                Keyframe k = track.rotation.get(i);
                double[] q = quat(matrix(k.x(), k.y(), k.z(), FILE_ORDER));
                float twist = (float) Math.abs(twist(q));
                worst = Math.max(worst, twist);
                if (max >= 0.0F && twist > max) {
                    float[] e = euler(matrix(clampTwist(q, max)), FILE_ORDER, k.x(), k.y(), k.z());
                    track.rotation.set(i, new Keyframe(k.time(), e[0], e[1], e[2], k.interp()));
                }
            }
        }
        return worst;
    }

    /**
     * orden_rotacion_mc: reescribe cada keyframe de rotación de X·Y·Z a Z·Y·X
     * (la misma pose; de las dos soluciones, la más cercana al keyframe
     * anterior para que no haya vueltas de más).
     *
     * <p>{@code loop} no cambia nada: el empalme del bucle salta del último
     * keyframe al primero sin interpolar, y cada keyframe ya da su misma pose
     * (aunque con otros ángulos), así que el salto se ve igual que en el archivo.
     *
     * <p>Entre keyframes los ángulos se interpolan, y el camino interpolado en
     * un orden no es el del otro: el desvío se mide a 1/4, 1/2 y 3/4 de cada
     * tramo.
     *
     * @return el mayor desvío entre keyframes, en grados
     */
    public static float apply(Map<String, Track> bones, boolean loop) {
        float residual = 0.0F;
        for (Track track : bones.values()) {
            List<Keyframe> original = new ArrayList<>(track.rotation);
            int n = original.size();
            if (n == 0) continue;
            List<Keyframe> converted = new ArrayList<>(n);
            float[] near = {original.get(0).x(), original.get(0).y(), original.get(0).z()};
            for (Keyframe k : original) {
                float[] e = euler(matrix(k.x(), k.y(), k.z(), FILE_ORDER), MC_ORDER, near[0], near[1], near[2]);
                converted.add(new Keyframe(k.time(), e[0], e[1], e[2], k.interp()));
                near = e;
            }
            track.rotation.clear();
            track.rotation.addAll(converted);

            float[] a = new float[3];
            float[] b = new float[3];
            for (int i = 0; i + 1 < n; i++) {
                float t0 = original.get(i).time();
                float t1 = original.get(i + 1).time();
                for (float f : new float[] {0.25F, 0.5F, 0.75F}) {
                    float t = t0 + (t1 - t0) * f;
                    EmoteAnimation.sample(original, t, a);
                    EmoteAnimation.sample(converted, t, b);
                    residual = Math.max(residual, (float) angle(
                            matrix(a[0], a[1], a[2], FILE_ORDER), matrix(b[0], b[1], b[2], MC_ORDER)));
                }
            }
        }
        return residual;
    }

    // =====================================================================
    // Cuentas: matrices 3x3 por filas, cuaterniones (w, x, y, z), grados.
    // =====================================================================

    /** Matriz de giro de los ángulos (grados): Z·Y·X con {@link #MC_ORDER}, X·Y·Z si no. */
    static double[] matrix(float x, float y, float z, boolean order) {
        double a = Math.toRadians(x), b = Math.toRadians(y), c = Math.toRadians(z);
        double[] rx = {1, 0, 0, 0, Math.cos(a), -Math.sin(a), 0, Math.sin(a), Math.cos(a)};
        double[] ry = {Math.cos(b), 0, Math.sin(b), 0, 1, 0, -Math.sin(b), 0, Math.cos(b)};
        double[] rz = {Math.cos(c), -Math.sin(c), 0, Math.sin(c), Math.cos(c), 0, 0, 0, 1};
        return order == MC_ORDER ? mul(rz, mul(ry, rx)) : mul(rx, mul(ry, rz));
    }

    /**
     * Ángulos (grados) de una matriz en ese orden. De las dos soluciones, y de
     * sus vueltas de 360°, la más cercana a {@code (nx, ny, nz)}.
     */
    static float[] euler(double[] m, boolean order, float nx, float ny, float nz) {
        double a, b, c;
        if (order == MC_ORDER) {
            double cos = Math.sqrt(m[7] * m[7] + m[8] * m[8]);
            b = Math.atan2(-m[6], cos);
            if (cos > 1e-9) {
                a = Math.atan2(m[7], m[8]);
                c = Math.atan2(m[3], m[0]);
            } else {
                // Bloqueo de cardán: X queda libre; se deja la de antes y Z absorbe el resto.
                a = Math.toRadians(nx);
                double[] r = mul(m, transpose(matrix(nx, 0, 0, MC_ORDER)));
                c = Math.atan2(-r[1], r[4]);
            }
        } else {
            double cos = Math.sqrt(m[5] * m[5] + m[8] * m[8]);
            b = Math.atan2(m[2], cos);
            if (cos > 1e-9) {
                a = Math.atan2(-m[5], m[8]);
                c = Math.atan2(-m[1], m[0]);
            } else {
                a = Math.toRadians(nx);
                double[] r = mul(transpose(matrix(nx, 0, 0, FILE_ORDER)), m);
                c = Math.atan2(r[3], r[4]);
            }
        }
        float[] one = near(Math.toDegrees(a), Math.toDegrees(b), Math.toDegrees(c), nx, ny, nz);
        float[] two = near(Math.toDegrees(a) + 180, 180 - Math.toDegrees(b), Math.toDegrees(c) + 180, nx, ny, nz);
        float d1 = Math.abs(one[0] - nx) + Math.abs(one[1] - ny) + Math.abs(one[2] - nz);
        float d2 = Math.abs(two[0] - nx) + Math.abs(two[1] - ny) + Math.abs(two[2] - nz);
        return d2 < d1 ? two : one;
    }

    private static float[] near(double x, double y, double z, float nx, float ny, float nz) {
        return new float[] {(float) wrapNear(x, nx), (float) wrapNear(y, ny), (float) wrapNear(z, nz)};
    }

    private static double wrapNear(double v, double near) {
        return v + 360.0 * Math.round((near - v) / 360.0);
    }

    /** Ángulo entre dos giros, en grados. */
    static double angle(double[] m1, double[] m2) {
        double[] r = mul(transpose(m1), m2);
        double cos = (r[0] + r[4] + r[8] - 1) / 2;
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }

    static double[] quat(double[] m) {
        double tr = m[0] + m[4] + m[8];
        double w, x, y, z;
        if (tr > 0) {
            double s = Math.sqrt(tr + 1) * 2;
            w = s / 4;
            x = (m[7] - m[5]) / s;
            y = (m[2] - m[6]) / s;
            z = (m[3] - m[1]) / s;
        } else if (m[0] > m[4] && m[0] > m[8]) {
            double s = Math.sqrt(1 + m[0] - m[4] - m[8]) * 2;
            w = (m[7] - m[5]) / s;
            x = s / 4;
            y = (m[1] + m[3]) / s;
            z = (m[2] + m[6]) / s;
        } else if (m[4] > m[8]) {
            double s = Math.sqrt(1 + m[4] - m[0] - m[8]) * 2;
            w = (m[2] - m[6]) / s;
            x = (m[1] + m[3]) / s;
            y = s / 4;
            z = (m[5] + m[7]) / s;
        } else {
            double s = Math.sqrt(1 + m[8] - m[0] - m[4]) * 2;
            w = (m[3] - m[1]) / s;
            x = (m[2] + m[6]) / s;
            y = (m[5] + m[7]) / s;
            z = s / 4;
        }
        return new double[] {w, x, y, z};
    }

    static double[] matrix(double[] q) {
        double w = q[0], x = q[1], y = q[2], z = q[3];
        return new double[] {
                1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y),
                2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x),
                2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)};
    }

    static double[] mulQ(double[] p, double[] q) {
        return new double[] {
                p[0] * q[0] - p[1] * q[1] - p[2] * q[2] - p[3] * q[3],
                p[0] * q[1] + p[1] * q[0] + p[2] * q[3] - p[3] * q[2],
                p[0] * q[2] - p[1] * q[3] + p[2] * q[0] + p[3] * q[1],
                p[0] * q[3] + p[1] * q[2] - p[2] * q[1] + p[3] * q[0]};
    }

    /** Giro directo (el más corto) de {@code p} a {@code q}, en la fracción {@code f}. */
    static double[] slerp(double[] p, double[] q, double f) {
        double dot = p[0] * q[0] + p[1] * q[1] + p[2] * q[2] + p[3] * q[3];
        double[] to = q;
        if (dot < 0) {
            dot = -dot;
            to = new double[] {-q[0], -q[1], -q[2], -q[3]};
        }
        double wp, wq;
        if (dot > 0.9995) {
            wp = 1 - f;
            wq = f;
        } else {
            double theta = Math.acos(dot);
            wp = Math.sin((1 - f) * theta) / Math.sin(theta);
            wq = Math.sin(f * theta) / Math.sin(theta);
        }
        double[] r = new double[4];
        for (int i = 0; i < 4; i++) r[i] = wp * p[i] + wq * to[i];
        double len = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2] + r[3] * r[3]);
        for (int i = 0; i < 4; i++) r[i] /= len;
        return r;
    }

    /** Torsión del giro sobre el eje Y propio, en grados (-180..180). */
    static double twist(double[] q) {
        double deg = Math.toDegrees(2 * Math.atan2(q[2], q[0]));
        return deg > 180 ? deg - 360 : deg < -180 ? deg + 360 : deg;
    }

    /** El mismo giro con la torsión sobre Y recortada a &plusmn;{@code max} grados. */
    static double[] clampTwist(double[] q, float max) {
        double twist = twist(q);
        if (Math.abs(twist) <= max) return q;
        double half = Math.toRadians(twist) / 2;
        double[] swing = mulQ(q, new double[] {Math.cos(half), 0, -Math.sin(half), 0});
        double limit = Math.toRadians(Math.copySign(max, twist)) / 2;
        return mulQ(swing, new double[] {Math.cos(limit), 0, Math.sin(limit), 0});
    }

    private static double[] mul(double[] a, double[] b) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }

    private static double[] transpose(double[] m) {
        return new double[] {m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    private static double[] transform(double[] m, double[] v) {
        return new double[] {
                m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
                m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
                m[6] * v[0] + m[7] * v[1] + m[8] * v[2]};
    }
}

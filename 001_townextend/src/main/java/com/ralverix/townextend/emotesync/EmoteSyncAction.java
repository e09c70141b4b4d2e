package com.ralverix.townextend.emotesync;

import java.util.Locale;

import net.minecraft.class_3222;

/**
 * Cuando lanzar la animacion. El jugador esta en un solo estado a la vez,
 * asi que solo una de estas es verdad cada instante.
 */
public enum EmoteSyncAction {

    IDLE_ON_GROUND("idle_on_ground"),
    WALK_ON_GROUND("walk_on_ground"),
    RUN_ON_GROUND("run_on_ground"),
    CROUCH_ON_GROUND("crouch_on_ground"),

    /**
     * Al saltar, una vez por salto.
     */
    JUMP("jump"),

    /**
     * Cayendo. Se repite, es un estado continuo.
     */
    FALL("fall"),

    /**
     * Nadando o dentro del agua.
     */
    SWIM("swim"),

    /**
     * Volando de verdad: modo creativo con el vuelo activado o elytra.
     */
    FLY("fly");

    private final String id;

    EmoteSyncAction(String id) {
        this.id = id;
    }

    /**
     * Nombre con el que se escribe en el json.
     */
    public String id() {
        return id;
    }

    /**
     * Si es un disparo puntual (salto) y no un estado continuo.
     */
    public boolean isEvent() {
        // Every other action is a continuous state.
        return this == JUMP;
    }

    /**
     * Parsea el nombre del json. null si no existe.
     */
    public static EmoteSyncAction byId(String raw) {
        if (raw == null) return null;
        // Matching is trimmed and case-insensitive. Canonical ids are tried first, then the
        // aliases below.
        String key = raw.trim().toLowerCase(Locale.ROOT);

        for (EmoteSyncAction action : values()) {
            if (action.id.equals(key)) return action;
        }

        return switch (key) {
            case "idle", "quieto", "parado" -> IDLE_ON_GROUND;
            case "walk", "walking", "caminar", "andar" -> WALK_ON_GROUND;
            case "run", "running", "sprint", "sprinting", "correr" -> RUN_ON_GROUND;
            case "crouch", "sneak", "agachado" -> CROUCH_ON_GROUND;
            case "saltar" -> JUMP;
            case "falling", "caer", "cayendo" -> FALL;
            case "swimming", "nadar" -> SWIM;
            case "flying", "volar" -> FLY;
            default -> null;
        };
    }

    /**
     * Lista de las que existen, separadas por coma, para los avisos.
     */
    public static String allIds() {
        StringBuilder sb = new StringBuilder();
        for (EmoteSyncAction a : values()) {
            // The separator goes only between ids, so there is no trailing comma.
            if (sb.length() > 0) sb.append(", ");
            sb.append(a.id);
        }
        return sb.toString();
    }

    /**
     * Velocidad horizontal por tick por encima de la cual se considera que se mueve.
     */
    private static final double MOVE_THRESHOLD = 0.02;

    /**
     * Estado en el que esta el jugador sobre este tick.
     *
     * @param dx/dy/dz desplazamiento medido
     * @param ticks ticks por los que se mide el desplazamiento, al revisar cada n
     * @param wasOnGround si tocaba el suelo en la revision anterior (para detectar el salto)
     */
    public static EmoteSyncAction detect(class_3222 player, double dx, double dy, double dz,
                                         int ticks, boolean wasOnGround) {
        boolean onGround = player.method_24828();
        boolean flying = player.method_31549().field_7479 || player.method_6128();

        // El salto: deja el suelo subiendo.
        if (!flying && wasOnGround && !onGround && dy > MOVE_THRESHOLD) {
            // Fires only on the check where onGround turns false while rising. It is tested before
            // SWIM, so this wins even in water. The caller must pass the previous check's onGround
            // for this to fire once per jump.
            return JUMP;
        }

        if (flying) return FLY;
        if (player.method_5681() || player.method_5799()) return SWIM;

        if (onGround) {
            // Velocidad horizontal media por tick
            double perTick = Math.sqrt(dx * dx + dz * dz) / Math.max(1, ticks);
            // Math.max(1, ticks) keeps a ticks of 0 or less from dividing by zero or flipping the
            // sign. For example, dx 0.12 and dz 0.16 over 4 ticks give 0.2 / 4 = 0.05 per tick,
            // which is above 0.02, so the player is moving.
            boolean moving = perTick > MOVE_THRESHOLD;

            // el agachado pisa al correr y al andar.
            if (player.method_5715()) return CROUCH_ON_GROUND;
            // Order matters: crouch beats run, and run beats walk.
            if (moving && player.method_5624()) return RUN_ON_GROUND;
            if (moving) return WALK_ON_GROUND;
            return IDLE_ON_GROUND;
        }

        // Cayendo: solo cuenta si baja lo bastante rapido por tick
        if (dy / Math.max(1, ticks) < -0.08) return FALL;

        // Airborne but not falling fast enough, such as the top of a jump. dy of -0.2 over 4 ticks
        // is -0.05 per tick, which is not a fall.
        return null;
    }
}

package com.ralverix.townextend.emotesync;

import java.util.List;
import java.util.Set;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Una regla de {@code emotes-sync.json}.
 *
 * @param id          identificador de la regla (para logs)
 * @param enabled     si la regla esta activa
 * @param cmds        modelo(s) CustomModelData a vigilar, en cualquier casilla equipada
 * @param matchAll    true = deben estar TODOS a la vez; false = basta con uno
 * @param slots       casillas en las que puede estar el item (vacio = las 6 del equipo)
 * @param mainHand    requisito de mano principal (CMD); vacio = no se comprueba
 * @param offHand     requisito de mano secundaria (CMD); vacio = no se comprueba
 * @param anyHand     debe estar en la mano principal O la secundaria; vacio = no se comprueba
 * @param action      que gatilla la emocion
 * @param animation   id de la animacion a reproducir
 * @param repeat     segundos entre repeticiones para gatillos continuos (0 = una vez)
 * @param duration   segundos que dura cada emote; 0 o menos = se decide segun repeat o la animacion
 * @param priority   si el gatillo ya esta activo, solo puede interrumpirlo uno de
 *                    prioridad mayor
 * @param stopOnExit cortar la emocion al salir el gatillo
 */
public record EmoteSyncEntry(
        String id,
        boolean enabled,
        List<Integer> cmds,
        boolean matchAll,
        Set<class_1304> slots,
        List<Integer> mainHand,
        List<Integer> offHand,
        List<Integer> anyHand,
        EmoteSyncAction action,
        String animation,
        float repeat,
        float duration,
        int priority,
        boolean stopOnExit
) {

    /** Casillas que se inspeccionan cuando la regla no indica ninguna. */
    public static final Set<class_1304> DEFAULT_SLOTS = Set.of(
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
            class_1304.field_6166, class_1304.field_6173, class_1304.field_6171
    );

    /** True si el jugador cumple TODOS los requisitos de equipo de la regla. */
    public boolean matchesEquipment(class_3222 player) {
        // Both groups must pass; a rule with no requirements matches any player.
        return matchesWorn(player) && matchesHands(player);
    }

    /** Requisitos de lo que lleva puesto (las casillas de ropa/armadura). */
    private boolean matchesWorn(class_3222 player) {
        // With no worn models listed, only the hand requirements decide.
        if (cmds.isEmpty()) {
            return true;
        }
        // An empty slot set means all of DEFAULT_SLOTS.
        Set<class_1304> where = slots.isEmpty() ? DEFAULT_SLOTS : slots;

        int hits = 0;
        // Each listed model is searched in every slot, so a duplicate in cmds can be satisfied by
        // the same item again.
        for (int wanted : cmds) {
            boolean found = false;
            for (class_1304 slot : where) {
                if (cmdOf(player.method_6118(slot)) == wanted) {
                    found = true;
                    break;
                }
            }
            if (found) {
                hits++;
                if (!matchAll) {
                    return true; // basta con una
                }
            } else if (matchAll) {
                return false; // falta uno y se piden todos
            }
        }
        // With matchAll this is reached only when every model was found; without it only when none
        // was, so it is false.
        return matchAll ? hits == cmds.size() : hits > 0;
    }

    /** Requisitos de mano. Vacio = cualquier cosa (incluida la mano vacia). */
    private boolean matchesHands(class_3222 player) {
        // Empty or unmarked hands read as Integer.MIN_VALUE, so any non-empty hand list rejects
        // them.
        int main = cmdOf(player.method_6047());
        int off = cmdOf(player.method_6079());

        if (!mainHand.isEmpty() && !mainHand.contains(main)) {
            return false;
        }
        if (!offHand.isEmpty() && !offHand.contains(off)) {
            return false;
        }
        if (!anyHand.isEmpty() && !anyHand.contains(main) && !anyHand.contains(off)) {
            return false;
        }
        return true;
    }

    /**
     * Integer.MIN_VALUE stands for a null or empty stack and for a stack without the model
     * component.
     */
    private static int cmdOf(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return Integer.MIN_VALUE;
        }
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        return cmd == null ? Integer.MIN_VALUE : cmd.comp_2382();
    }

    /** Duracion pedida, o null si se deja a la animacion. */
    public Float durationSeconds() {
        // duration wins over repeat; with duration 0 and repeat 3 this returns 4.
        if (duration > 0) {
            return duration;
        }
        if (repeat > 0) {
            // sin duracion explicita, se da un segundo de margen
            // por encima del periodo de repeticion
            return repeat + 1f;
        }
        return null;
    }

    /** Descripcion compacta para listados. */
    public String describe() {
        return id + "  [" + action.id() + "]  animacion=" + animation
                + "  cmd=" + cmds + (matchAll ? " (todos)" : " (cualquiera)")
                + (mainHand.isEmpty() ? "" : "  mano_principal=" + mainHand)
                + (offHand.isEmpty() ? "" : "  mano_secundaria=" + offHand)
                + (anyHand.isEmpty() ? "" : "  cualquier_mano=" + anyHand)
                + "  repeat=" + (repeat <= 0 ? "una vez" : repeat + "s")
                + (enabled ? "" : "  (DESACTIVADA)");
    }
}

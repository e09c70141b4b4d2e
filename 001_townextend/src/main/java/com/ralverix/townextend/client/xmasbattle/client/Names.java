/*
 * Picks a move's display text. The two-argument form uses the translation of cobblemon.move.<id>
 * when that key exists, else the fallback, or the id when the fallback is null or empty. The
 * one-argument form takes its fallback from MoveBook's entry.
 */
package com.ralverix.townextend.client.xmasbattle.client;

import com.ralverix.townextend.client.xmasbattle.moves.Move;
import com.ralverix.townextend.client.xmasbattle.moves.MoveBook;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;

/** Move display names in the player's language, from the move's language key (falls back to the given name). */
@Environment(EnvType.CLIENT)
public final class Names {
    private Names() {}

    public static String move(String id, String fallback) {
        // A null id skips the lookup; with no usable fallback, String.valueOf turns it into the
        // text null.
        if (id == null || id.isEmpty()) return fallback == null || fallback.isEmpty() ? String.valueOf(id) : fallback;
        try {
            String key = "cobblemon.move." + id;
            if (class_1074.method_4663(key)) return class_1074.method_4662(key, new Object[0]);
        } catch (Throwable ignored) {}
        return fallback == null || fallback.isEmpty() ? String.valueOf(id) : fallback;
    }

    public static String move(String id) {
        Move m = id == null ? null : MoveBook.get(id);
        // An id MoveBook doesn't know becomes its own fallback.
        return move(id, m != null ? m.es : id);
    }
}

package com.ralverix.townextend.client.xmasbattle.battle;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

/** Compatibility with HubExtend's possession.
 *  <p>If HubExtend is possessing with the player while we have their mon in battle,
 *  the possession is stopped and the player is put back on our mon.
 *  Entirely reflective: no dependency. Without HubExtend it costs one failed
 *  {@code Class.forName}, once ({@link #looked}). */
@Environment(EnvType.CLIENT)
final class HubCompat {
    /** Set once the lookup has been done. */
    private static boolean looked;
    private static Method isPossessing, stop;

    private HubCompat() {}

    /** Stops HubExtend's possession by {@code player}, if any, and remounts {@code ours}.
     *  A no-op when HubExtend isn't there or isn't possessing. */
    static void release(class_3222 player, class_1308 ours) {
        if (!looked) {
            looked = true;
            try {
                Class<?> pm = Class.forName("com.ralverix.hubextend.possess.PossessManager");
                isPossessing = pm.getMethod("isPossessing", class_1657.class);
                stop = pm.getMethod("stop", class_3222.class, String.class);
            } catch (Throwable ignored) {
                // No HubExtend: nothing to undo.
            }
        }
        if (isPossessing == null || stop == null) return;
        try {
            if (!Boolean.TRUE.equals(isPossessing.invoke(null, player))) return;
            stop.invoke(null, player, null);
            if (player.method_14242() != ours) player.method_14224(ours);
            CustomCobbleBattle.LOG.warn("[CustomCobbleBattle] {}: HubExtend's possession had taken {} too; stopped it",
                    player.method_7334().getName(), Cobble.species(ours));
        } catch (Throwable ignored) {
            // HubExtend's API changed: nothing we can do.
        }
    }
}

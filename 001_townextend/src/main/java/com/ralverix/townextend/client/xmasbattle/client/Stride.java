/*
 * Each tick, tracks the entities that have world bars plus the controlled entity. For each living
 * Pokemon, it adds a speed-based fraction to a per-entity accumulator and spends whole units as
 * extra Cobble.ageModel steps. An entity that is missing, not a Pokemon, or has status bit 0x400
 * set loses its accumulator. Ids no longer tracked are dropped at the end.
 */
package com.ralverix.townextend.client.xmasbattle.client;

import com.ralverix.townextend.client.xmasbattle.CustomCobbleBattle;
import com.ralverix.townextend.client.xmasbattle.battle.Cobble;
import com.ralverix.townextend.client.xmasbattle.client.hud.WorldHud;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;

/**
 * Advances the model animation of tracked Pokemon in proportion to how fast
 * they move, so fast movement doesn't look frozen.
 */
@Environment(EnvType.CLIENT)
public final class Stride {
    private Stride() {}

    /**
     * Fractional extra model steps carried between ticks, keyed by entity id.
     */
    private static final Map<Integer, Double> ACC = new HashMap<>();

    static void tick(class_310 mc) {
        if (mc.field_1687 == null) return;
        Set<Integer> ids = new HashSet<>(WorldHud.ids());
        if (Ctrl.entity >= 0) ids.add(Ctrl.entity);
        for (int id : ids) {
            class_1297 e = mc.field_1687.method_8469(id);
            WorldHud.Bar bar = WorldHud.bar(id);
            // The controlled entity's status comes from Ctrl.state when present; others use their
            // bar's status, or 0 without a bar.
            int status = (id == Ctrl.entity && Ctrl.state != null) ? Ctrl.state.status()
                    : (bar != null ? bar.status : 0);
            if (!(e instanceof class_1309 le) || !Cobble.isPokemon(e) || (status & 0x400) != 0) {
                ACC.remove(id);
                continue;
            }
            // Horizontal speed comes only from the X and Z difference against the entity's stored
            // earlier position.
            double dx = e.method_23317() - e.field_6014, dz = e.method_23321() - e.field_5969;
            double sp = Math.sqrt(dx * dx + dz * dz);
            /** Speed above the reference, scaled by the config, accrues extra model ticks (at most three per tick). */
            double ref = 0.24 + Math.min(0.12, e.method_17681() * 0.04);
            // Example: method_17681() of 1.5 gives ref 0.30; at speed 0.45 with run_animation 1,
            // mine is 1 and k is min(0.9, 0.5) = 0.5, one extra step every second tick. The cap is
            // 1.8 when method_5624() is true.
            double mine = 0.25 + 0.75 * Math.max(0, Math.min(1, CustomCobbleBattle.config.run_animation));
            double k = Math.max(0, Math.min(le.method_5624() ? 1.8 : 0.9, sp / ref - 1.0)) * mine;
            double acc = ACC.getOrDefault(id, 0.0) + k;
            // At most three steps per tick; any remainder stays in acc and is spent on later
            // ticks.
            for (int guard = 0; acc >= 1.0 && guard++ < 3; acc -= 1.0) {
                Cobble.ageModel(e);
            }
            ACC.put(id, acc);
        }
        // Drops accumulators for ids outside this tick's set.
        ACC.keySet().retainAll(ids);
    }

    static void clear() { ACC.clear(); }
}

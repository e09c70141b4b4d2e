package com.ralverix.townextend.client.xmasbattle.battle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;

/** How far a mon is sunk into the ground, and how to lift it back out.
 *  <p>A thin box around the feet is probed against the mob's own collision; if it
 *  is blocked, the box is raised in 1/16 steps until it is free and the exact
 *  lift is then refined by bisection. */
@Environment(EnvType.CLIENT)
public final class Floor {
    private Floor() {}

    /** How far someone stands inside the ground; 0 when the point is in the air. */
    public static double sunk(class_1297 e, class_243 at) {
        try {
            if (e == null || at == null || e.method_37908() == null) return 0;
            // X/Z follow the mob's width, but only ~30% of it is sampled so brushing
            // a fence never counts as "inside the ground".
            double r = Math.max(0.1, e.method_17681() * 0.3);
            double h = Math.min(0.5, e.method_17682() * 0.4);
            class_238 box = new class_238(at.field_1352 - r, at.field_1351, at.field_1350 - r,
                    at.field_1352 + r, at.field_1351 + h, at.field_1350 + r).method_1011(1.0E-7);
            if (e.method_37908().method_8587(e, box)) return 0;
            // Rise until the box around the feet sits in open air, then bisect to the exact height.
            final double s = 0.0625; // 1/16, a bottom slab
            for (int i = 1; i <= 24; i++) {
                if (e.method_37908().method_8587(e, box.method_989(0, i * s, 0))) {
                    double bad = (i - 1) * s, good = i * s;
                    for (int k = 0; k < 8; k++) {
                        double mid = (bad + good) * 0.5;
                        if (e.method_37908().method_8587(e, box.method_989(0, mid, 0))) good = mid;
                        else bad = mid;
                    }
                    return good;
                }
            }
            return 0; // no free space within the probed range: better not to touch it
        } catch (Throwable t) {
            return 0; // A broken probe must never break the battle.
        }
    }

    /** Lifts the mob until its feet are in open air, teleporting it. true if it moved. */
    public static boolean free(class_1297 e) {
        double up = sunk(e, e.method_19538());
        if (up <= 0) return false;
        e.method_5814(e.method_23317(), e.method_23318() + up, e.method_23321());
        return true;
    }
}

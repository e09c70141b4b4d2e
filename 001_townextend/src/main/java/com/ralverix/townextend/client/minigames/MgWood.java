package com.ralverix.townextend.client.minigames;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Draws the solid-colour primitives of a {@link MgWoodFx} plan in order,
 * rotating each one about its pivot when it has an angle.
 */
@Environment(EnvType.CLIENT)
final class MgWood {

    private MgWood() {}

    static void draw(class_332 g, List<MgWoodFx.Prim> prims) {
        class_4587 pose = g.method_51448();
        for (MgWoodFx.Prim p : prims) {
            boolean turned = p.deg() != 0f;
            // Push and pop happen only for turned prims, so unrotated ones cost no matrix work.
            if (turned) {
                pose.method_22903();
                // Translate to the pivot, rotate, then translate back, so the prim turns about
                // (px, py) and not the origin.
                pose.method_46416(p.px(), p.py(), 0f);
                pose.method_22907(class_7833.field_40718.rotationDegrees(p.deg()));
                pose.method_46416(-p.px(), -p.py(), 0f);
            }
            if (!p.tex()) rect(g, p.x(), p.y(), p.w(), p.h(), p.argb());
            // Textured prims are skipped here.
            if (turned) pose.method_22909();
        }
    }

    /** A (w×h) fill at (x,y) drawn as a unit quad scaled through the pose stack,
     *  so fractional positions and sizes are kept. */
    static void rect(class_332 g, float x, float y, float w, float h, int argb) {
        // The >>> keeps the alpha byte unsigned; alpha 0 or a non-positive size draws nothing.
        if (argb >>> 24 == 0 || w <= 0 || h <= 0) return;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        pose.method_22905(w, h, 1f);
        g.method_25294(0, 0, 1, 1, argb);
        pose.method_22909();
    }
}

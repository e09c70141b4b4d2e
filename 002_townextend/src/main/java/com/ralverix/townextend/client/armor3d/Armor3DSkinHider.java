/*
 * For each of four equipment slots on a player, looks up the 3D armor entry for the equipped item
 * and its custom model data, and switches off the matching player model parts and outer layers
 * when that entry replaces the armor and asks for hiding. The code only ever sets parts invisible
 * and never turns one back on.
 */
package com.ralverix.townextend.client.armor3d;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Hides player model parts and their outer layers where equipped 3D armor
 * replaces them.
 */
@Environment(EnvType.CLIENT)
public final class Armor3DSkinHider {

    private static final class_1304[] ARMOR_SLOTS = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166 };

    private Armor3DSkinHider() {}

    public static void apply(class_742 player, class_591<?> model) {
        class_310 minecraft = class_310.method_1551();
        // Leave the local player untouched in first person.
        if (player == minecraft.field_1724
                && minecraft.field_1690.method_31044().method_31034()) {
            return;
        }
        for (class_1304 slot : ARMOR_SLOTS) {
            class_1799 stack = player.method_6118(slot);
            if (stack.method_7960()) continue;
            class_9280 cmd = stack.method_57824(class_9334.field_49637);
            if (cmd == null) continue;
            String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            Armor3DModels.Entry entry = Armor3DModels.lookup(item, cmd.comp_2382(), slot);
            // Skips the slot unless an entry exists, replaces the armor and hides the layer, the
            // skin or both.
            if (entry == null || !entry.replace() || !(entry.hideLayer() || entry.hideSkin())) continue;
            if (Armor3DModels.model(entry.model()) == null) continue; // art not loaded → keep default skin
            // A skin hide also turns the outer layer off, so the layer flag is true whenever the
            // skin flag is.
            hide(model, slot, entry.hideLayer() || entry.hideSkin(), entry.hideSkin());
        }
    }

    private static void hide(class_591<?> model, class_1304 slot, boolean layer, boolean skin) {
        switch (slot) {
            case field_6169 -> {
                if (layer) model.field_3394.field_3665 = false;
                // The skin part is the one the renderer anchors head pieces to.
                if (skin) model.field_3398.field_3665 = false;
            }
            case field_6174 -> {
                if (layer) {
                    model.field_3483.field_3665 = false;
                    model.field_3486.field_3665 = false;
                    model.field_3484.field_3665 = false;
                }
                if (skin) {
                    // These are the parts the renderer uses for body and arm anchors.
                    model.field_3391.field_3665 = false;
                    model.field_3401.field_3665 = false;
                    model.field_27433.field_3665 = false;
                }
            }
            case field_6172 -> {
                if (layer) {
                    model.field_3479.field_3665 = false;
                    model.field_3482.field_3665 = false;
                }
                if (skin) {
                    // Leg anchor parts.
                    model.field_3392.field_3665 = false;
                    model.field_3397.field_3665 = false;
                }
            }
            // Any other slot, including the last one in the list, leaves the model unchanged.
            default -> {}
        }
    }
}

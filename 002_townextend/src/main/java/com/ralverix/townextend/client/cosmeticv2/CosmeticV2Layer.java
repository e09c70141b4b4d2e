package com.ralverix.townextend.client.cosmeticv2;

import com.ralverix.townextend.client.armor3d.Armor3DModels;
import com.ralverix.townextend.client.armor3d.Armor3DRenderer;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Transform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Wings or backpack on the player's back: the armor3d "back" model of the item when it has one,
 * else the item itself, placed by the slot's transform from the middle of the back.
 */
@Environment(EnvType.CLIENT)
public class CosmeticV2Layer extends class_3887<class_742, class_591<class_742>> {
    private final CosmeticV2Slot slot;

    public CosmeticV2Layer(class_1007 renderer, CosmeticV2Slot slot) {
        super(renderer);
        this.slot = slot;
    }

    @Override
    public void method_4199(class_4587 poseStack, class_4597 buffer, int light, class_742 player, float limbSwing,
                            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
                            float headPitch) {
        class_1799 stack = ClientCosmeticsV2.equipped(player.method_5667(), slot);
        if (stack == null || stack.method_7960()) return;
        class_9280 cmd = stack.method_57824(class_9334.field_49637);
        if (cmd != null) {
            String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            Armor3DModels.Entry entry = Armor3DModels.lookupBack(item, cmd.comp_2382());
            Armor3DModels.Model model = entry != null ? Armor3DModels.model(entry.model()) : null;
            if (model != null) {
                Armor3DRenderer.render(poseStack, buffer, light, player, this.method_17165(), model, "back",
                        partialTicks, entry);
                return;
            }
        }
        poseStack.method_22903();
        this.method_17165().field_3391.method_22703(poseStack);
        // Middle of the back (body space: y down, back towards +z), then the slot's offset with +y up.
        poseStack.method_46416(0f, 0.375f, 0.15f);
        place(poseStack, ClientCosmeticsV2.transform(player.method_5667(), slot));
        class_310.method_1551().method_1480().method_23177(player, stack, class_811.field_4316, false, poseStack,
                buffer, player.method_37908(), light, class_4608.field_21444, player.method_5628());
        poseStack.method_22909();
    }

    /** Offset in blocks (+y up), rotation in degrees X, Y, Z, then the scale; the item stands upright. */
    static void place(class_4587 poseStack, CosmeticV2Transform t) {
        poseStack.method_46416(t.x(), -t.y(), t.z());
        if (t.rotX() != 0f) poseStack.method_22907(class_7833.field_40714.rotationDegrees(t.rotX()));
        if (t.rotY() != 0f) poseStack.method_22907(class_7833.field_40716.rotationDegrees(t.rotY()));
        if (t.rotZ() != 0f) poseStack.method_22907(class_7833.field_40718.rotationDegrees(t.rotZ()));
        poseStack.method_22905(t.scale(), t.scale(), t.scale());
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(180f));
    }
}

package com.ralverix.townextend.client.cosmeticv2;

import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_811;

/**
 * The balloon: the BALLOON item floating above the player's shoulder, bobbing slowly, placed by the
 * slot's transform.
 */
@Environment(EnvType.CLIENT)
public class CosmeticV2BalloonLayer extends class_3887<class_742, class_591<class_742>> {

    public CosmeticV2BalloonLayer(class_1007 renderer) {
        super(renderer);
    }

    @Override
    public void method_4199(class_4587 poseStack, class_4597 buffer, int light, class_742 player, float limbSwing,
                            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
                            float headPitch) {
        class_1799 stack = ClientCosmeticsV2.equipped(player.method_5667(), CosmeticV2Slot.BALLOON);
        if (stack == null || stack.method_7960()) return;
        poseStack.method_22903();
        // Model space is y down: 1.25 blocks above the neck, half a block to the player's right,
        // bobbing 0.05 blocks every ~3 s.
        poseStack.method_46416(-0.5f, -1.25f + 0.05f * class_3532.method_15374(ageInTicks * 0.1f), 0f);
        CosmeticV2Layer.place(poseStack, ClientCosmeticsV2.transform(player.method_5667(), CosmeticV2Slot.BALLOON));
        class_310.method_1551().method_1480().method_23177(player, stack, class_811.field_4316, false, poseStack,
                buffer, player.method_37908(), light, class_4608.field_21444, player.method_5628());
        poseStack.method_22909();
    }
}

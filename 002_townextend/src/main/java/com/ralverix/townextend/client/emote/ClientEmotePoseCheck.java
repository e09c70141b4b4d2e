package com.ralverix.townextend.client.emote;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_572;

/**
 * Checked when the armor layer of an entity starts: while the entity plays an emote, the player
 * model gets its emote pose back before the armor pieces copy it.
 */
@Environment(EnvType.CLIENT)
public final class ClientEmotePoseCheck {
    private ClientEmotePoseCheck() {}

    public static void snapshot(class_1309 entity, class_572<?> parentModel, float partialTicks) {
        if (ClientEmoteManager.playing(entity, partialTicks) != null) {
            ClientEmoteManager.reassert(parentModel);
        }
    }
}

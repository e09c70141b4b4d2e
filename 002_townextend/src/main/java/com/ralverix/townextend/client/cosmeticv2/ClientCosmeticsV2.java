package com.ralverix.townextend.client.cosmeticv2;

import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Transform;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2ConfigPacket;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2RequestPacket;
import com.ralverix.townextend.packets.cosmeticv2.CosmeticV2SyncPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of cosmetics v2: what each player wears (sync packets) and the server's config, asked
 * for on join. The /cosmetics GUI opens through CosmeticsV2ScreenMixin.
 */
@Environment(EnvType.CLIENT)
public final class ClientCosmeticsV2 {
    /** Last sync of each player. */
    private static final Map<UUID, CosmeticV2SyncPacket> WORN = new HashMap<>();
    private static @Nullable CosmeticV2ConfigPacket config;

    private ClientCosmeticsV2() {}

    public static void register() {
        // Receiving the sync packet is also what tells the server this client has TownExtend.
        ClientPlayNetworking.registerGlobalReceiver(CosmeticV2SyncPacket.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> WORN.put(payload.playerId(), payload)));
        ClientPlayNetworking.registerGlobalReceiver(CosmeticV2ConfigPacket.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> config = payload));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (ClientPlayNetworking.canSend(CosmeticV2RequestPacket.TYPE)) {
                sender.sendPacket(CosmeticV2RequestPacket.INSTANCE);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            WORN.clear();
            config = null;
        });
    }

    /** What the player wears in the slot; null when nothing is known of the player. */
    @Nullable
    public static class_1799 equipped(UUID playerId, CosmeticV2Slot slot) {
        CosmeticV2SyncPacket worn = WORN.get(playerId);
        return worn == null ? null : worn.item(slot);
    }

    /** Where the slot's item is drawn: the config's override for that item, else what the sync says. */
    static CosmeticV2Transform transform(UUID playerId, CosmeticV2Slot slot) {
        CosmeticV2SyncPacket worn = WORN.get(playerId);
        class_1799 stack = equipped(playerId, slot);
        if (config != null && stack != null && !stack.method_7960()) {
            String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            for (CosmeticV2ConfigPacket.OverrideEntry o : config.overrides()) {
                if (o.itemId().equals(item)) return o.transform();
            }
        }
        return worn != null ? worn.transform(slot) : config != null ? config.transform(slot) : CosmeticV2Transform.DEFAULT;
    }
}

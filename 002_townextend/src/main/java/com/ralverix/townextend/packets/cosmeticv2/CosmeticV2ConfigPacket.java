/*
 * Carries cosmetic configuration from server to client: a transform and a list of item ids per
 * slot, plus a list of per-item override transforms. write emits the slot key, transform and item
 * ids for each slot in transforms, then the override list. read consumes that same sequence into
 * EnumMaps and drops unknown slot keys. The accessors fall back to the default transform or an
 * empty list for absent slots.
 */
package com.ralverix.townextend.packets.cosmeticv2;

import com.ralverix.townextend.cosmeticv2.CosmeticV2Slot;
import com.ralverix.townextend.cosmeticv2.CosmeticV2Transform;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record CosmeticV2ConfigPacket(Map<CosmeticV2Slot, CosmeticV2Transform> transforms, Map<CosmeticV2Slot, List<String>> items, List<OverrideEntry> overrides) implements class_8710 {

    public static final class_8710.class_9154<CosmeticV2ConfigPacket> TYPE = new class_8710.class_9154<>(class_2960.method_60655("townextend", "cosmeticv2_config"));
    /**
     * Bounds the number of slots read, and also bounds the length of each slot key string.
     */
    private static final int MAX_SLOTS = 32;
    private static final int MAX_ITEMS = 4_096;

    public static final class_9139<class_9129, CosmeticV2ConfigPacket> CODEC = class_9139.method_56437(CosmeticV2ConfigPacket::write, CosmeticV2ConfigPacket::read);

    private static void write(class_9129 buf, CosmeticV2ConfigPacket packet) {
        buf.method_10804(packet.transforms.size());
        for (var entry : packet.transforms.entrySet()) {
            CosmeticV2Slot slot = entry.getKey();
            buf.method_10788(slot.key, MAX_SLOTS);
            CosmeticV2Transform.STREAM_CODEC.encode(buf, entry.getValue() == null ? CosmeticV2Transform.DEFAULT : entry.getValue());
            // Item ids are sent only for slots present in transforms, so ids for other slots are
            // dropped. A list longer than MAX_ITEMS is cut: for example, 5,000 ids send only the
            // first 4,096.
            List<String> ids = packet.items.getOrDefault(slot, List.of());
            if (ids.size() > MAX_ITEMS) ids = ids.subList(0, MAX_ITEMS);
            buf.method_10804(ids.size());
            for (String id : ids) buf.method_10788(id, 256);
        }
        OverrideEntry.STREAM_CODEC.method_56433(class_9135.method_56363()).encode(buf, packet.overrides);
    }

    private static CosmeticV2ConfigPacket read(class_9129 buf) {
        Map<CosmeticV2Slot, CosmeticV2Transform> transforms = new EnumMap<>(CosmeticV2Slot.class);
        Map<CosmeticV2Slot, List<String>> items = new EnumMap<>(CosmeticV2Slot.class);
        // The claimed slot count is clamped into 0..32, so a claimed 40 reads 32 entries and a
        // negative value reads none.
        int count = Math.max(0, Math.min(MAX_SLOTS, buf.method_10816()));
        for (int i = 0; i < count; i++) {
            String key = buf.method_10800(MAX_SLOTS);
            CosmeticV2Transform transform = CosmeticV2Transform.STREAM_CODEC.decode(buf);
            int size = Math.max(0, Math.min(MAX_ITEMS, buf.method_10816()));
            // Initial capacity is capped at 64, so a large claimed size does not pre-allocate
            // before the strings actually arrive.
            List<String> ids = new ArrayList<>(Math.min(size, 64));
            for (int j = 0; j < size; j++) ids.add(buf.method_10800(256));
            // The slot is resolved only after its transform and ids are read. An unknown key
            // therefore still consumes its bytes, and the next entry stays aligned.
            CosmeticV2Slot slot = CosmeticV2Slot.byKey(key);
            if (slot == null) continue;
            transforms.put(slot, transform);
            items.put(slot, List.copyOf(ids));
        }
        List<OverrideEntry> overrides = OverrideEntry.STREAM_CODEC.method_56433(class_9135.method_56363()).decode(buf);
        return new CosmeticV2ConfigPacket(transforms, items, List.copyOf(overrides));
    }

    public CosmeticV2Transform transform(CosmeticV2Slot slot) {
        CosmeticV2Transform transform = transforms.get(slot);
        return transform == null ? CosmeticV2Transform.DEFAULT : transform;
    }

    public List<String> items(CosmeticV2Slot slot) {
        return items.getOrDefault(slot, List.of());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public record OverrideEntry(String itemId, CosmeticV2Transform transform) {
        public static final class_9139<class_9129, OverrideEntry> STREAM_CODEC = class_9139.method_56435(
                class_9135.field_48554, OverrideEntry::itemId,
                CosmeticV2Transform.STREAM_CODEC, OverrideEntry::transform,
                OverrideEntry::new
        );
    }
}

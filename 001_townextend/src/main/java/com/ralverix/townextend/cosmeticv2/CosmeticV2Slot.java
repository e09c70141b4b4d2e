package com.ralverix.townextend.cosmeticv2;

/**
 * The three cosmetic slots, in menu order. The key names the slot in cosmeticsv2.json, in the
 * /cosmetics create command and on the wire.
 */
public enum CosmeticV2Slot {
    WINGS("wings"),
    BACKPACK("backpack"),
    BALLOON("balloon");

    public final String key;

    CosmeticV2Slot(String key) {
        this.key = key;
    }

    /**
     * Null for an unknown key. The match is exact, so "Wings" is unknown.
     */
    public static CosmeticV2Slot byKey(String key) {
        for (CosmeticV2Slot slot : values()) {
            if (slot.key.equals(key)) return slot;
        }
        return null;
    }
}

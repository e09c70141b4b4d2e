/*
 * Builds a menu with one nine-slot row above the player's 27 inventory slots and 9 hotbar slots.
 * The row holds three cosmetic slots (wings, backpack, balloon) and six locked filler slots. The
 * constructor fills the cosmetic slots with copies of the given items and records matching copies
 * as the last saved state. A listener registered last compares each cosmetic slot with that record
 * and, for a server player, hands a copy of any changed item to CosmeticV2Manager.setEquipped.
 * Shift-transfer moves items between the cosmetic slots and the player inventory, while the
 * cosmetic slots take only one item that CosmeticV2Config allows.
 */
package com.ralverix.townextend.cosmeticv2;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_9334;

public class CosmeticV2Menu extends class_1703 {
    public static final int SLOT_WINGS = 0;
    public static final int SLOT_BACKPACK = 1;
    public static final int SLOT_BALLOON = 2;
    public static final int COSMETIC_SLOTS = 3;
    public static final String TITLE = "Cosmetics";
    public static final String MARKER = "\u200B";

    /**
     * Width of the cosmetic container: three cosmetic slots plus six locked filler slots.
     */
    private static final int SIZE = 9;

    private final class_1277 cosmetics = new class_1277(SIZE);
    private final class_1657 player;
    /**
     * Copies of what was last handed to CosmeticV2Manager, indexed like the cosmetic slots, so the
     * listener saves only the slots that differ.
     */
    private final class_1799[] lastPersisted = {class_1799.field_8037, class_1799.field_8037, class_1799.field_8037};

    public CosmeticV2Menu(int containerId, class_1661 playerInventory, class_1799 wings,
                          class_1799 backpack, class_1799 balloon) {
        super(class_3917.field_18664, containerId);
        this.player = playerInventory.field_7546;

        // The container gets copies so that edits in the menu leave the caller's stacks alone, and
        // lastPersisted gets its own copies so it shares no objects with the container.
        cosmetics.method_5447(SLOT_WINGS, wings.method_7972());
        cosmetics.method_5447(SLOT_BACKPACK, backpack.method_7972());
        cosmetics.method_5447(SLOT_BALLOON, balloon.method_7972());
        lastPersisted[SLOT_WINGS] = wings.method_7972();
        lastPersisted[SLOT_BACKPACK] = backpack.method_7972();
        lastPersisted[SLOT_BALLOON] = balloon.method_7972();

        this.method_7621(new CosmeticSlot(cosmetics, SLOT_WINGS, 8, 18, CosmeticV2Slot.WINGS));
        this.method_7621(new CosmeticSlot(cosmetics, SLOT_BACKPACK, 26, 18, CosmeticV2Slot.BACKPACK));
        this.method_7621(new CosmeticSlot(cosmetics, SLOT_BALLOON, 44, 18, CosmeticV2Slot.BALLOON));

        // Slots 3..8 get a filler item and a LockedSlot at x = 8 + col*18 (62 to 152), continuing
        // the row after the cosmetic slots at x 8, 26 and 44.
        for (int col = COSMETIC_SLOTS; col < SIZE; col++) {
            cosmetics.method_5447(col, filler());
            this.method_7621(new LockedSlot(cosmetics, col, 8 + col * 18, 18));
        }

        // Menu slots 9..35 map to player inventory slots 9..35 in three rows from y 49, and the
        // hotbar becomes menu slots 36..44, which makes 45 menu slots in total.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.method_7621(new class_1735(playerInventory, 9 + row * 9 + col, 8 + col * 18, 49 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.method_7621(new class_1735(playerInventory, col, 8 + col * 18, 107));
        }

        // Registered after the starting items are set, so filling the slots does not trigger a
        // save.
        cosmetics.method_5489(container -> onCosmeticsChanged());
    }

    private static class_1799 filler() {
        class_1799 pane = new class_1799(class_1802.field_8871);
        // Gives the filler a display name of a single space.
        pane.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
        return pane;
    }

    /**
     * Maps cosmetic slot index 0..2 to the slot kind passed to CosmeticV2Manager, in the same
     * order as SLOT_WINGS, SLOT_BACKPACK and SLOT_BALLOON.
     */
    private static final CosmeticV2Slot[] SLOT_ORDER =
            {CosmeticV2Slot.WINGS, CosmeticV2Slot.BACKPACK, CosmeticV2Slot.BALLOON};

    private void onCosmeticsChanged() {
        // Only a server player is saved; for any other player the listener returns without doing
        // anything.
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }
        for (int i = 0; i < COSMETIC_SLOTS; i++) {
            class_1799 now = cosmetics.method_5438(i);
            // The stored copy and the copy given to the manager are separate objects, so later
            // edits to the slot's stack reach neither until the next comparison.
            if (!class_1799.method_7973(now, lastPersisted[i])) {
                lastPersisted[i] = now.method_7972();
                CosmeticV2Manager.setEquipped(serverPlayer, SLOT_ORDER[i], now.method_7972());
            }
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // Moves the clicked slot's stack to the other section and returns a copy of what was
        // there, or the empty stack when nothing moved.
        class_1735 slot = this.field_7761.get(index);
        if (!slot.method_7681()) return class_1799.field_8037;

        // The locked slots 3..8 never transfer.
        if (index >= COSMETIC_SLOTS && index < SIZE) {
            return class_1799.field_8037;
        }

        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();

        if (index < COSMETIC_SLOTS) {
            // From a cosmetic slot, the stack merges into player slots 9..44, starting from the
            // end, so the hotbar is tried first.
            if (!this.method_7616(stack, SIZE, this.field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else {
            // From the player inventory, the stack merges into cosmetic slots 0..2 front to back,
            // and CosmeticSlot's filter and its limit of one decide which slot, if any, takes it.
            if (!this.method_7616(stack, 0, COSMETIC_SLOTS, false)) {
                return class_1799.field_8037;
            }
        }

        // A source slot left empty is set to the empty stack, and a partly moved one is marked as
        // changed.
        if (stack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }

        return original;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    private static class CosmeticSlot extends class_1735 {
        private final CosmeticV2Slot type;

        CosmeticSlot(class_1277 container, int index, int x, int y, CosmeticV2Slot type) {
            super(container, index, x, y);
            this.type = type;
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return CosmeticV2Config.allowed(type, stack);
        }

        /**
         * Holds at most one item, so a merge moves a single item and leaves the rest in the source
         * slot.
         */
        @Override
        public int method_7675() {
            return 1;
        }
    }

    /**
     * Refuses both inserting and taking, so the filler items stay where they are.
     */
    private static class LockedSlot extends class_1735 {
        LockedSlot(class_1277 container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return false;
        }

        @Override
        public boolean method_7674(class_1657 player) {
            return false;
        }
    }
}

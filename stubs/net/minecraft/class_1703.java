// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** AbstractContainerMenu: its slots and the shift-click move between ranges. */
public abstract class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    public final int field_7763;
    private final class_3917<?> type;

    protected class_1703(class_3917<?> type, int containerId) {
        this.type = type;
        this.field_7763 = containerId;
    }

    public class_3917<?> method_17358() { return type; }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) { return field_7761.get(index); }

    public abstract class_1799 method_7601(class_1657 player, int index);

    public abstract boolean method_7597(class_1657 player);

    /** Moves the stack into the slots from start to end (reverse from the end), first merging, then into empty slots. */
    protected boolean method_7616(class_1799 stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int n = 0; n < end - start && !stack.method_7960(); n++) {
                class_1735 slot = field_7761.get(reverse ? end - 1 - n : start + n);
                class_1799 there = slot.method_7677();
                if (pass == 0) {
                    if (there.method_7960() || !class_1799.method_31577(there, stack)) continue;
                    int room = slot.method_7676(there) - there.method_7947();
                    if (room <= 0) continue;
                    int take = Math.min(room, stack.method_7947());
                    there.method_7939(there.method_7947() + take);
                    stack.method_7934(take);
                    slot.method_7668();
                    moved = true;
                } else if (there.method_7960() && slot.method_7680(stack)) {
                    int take = Math.min(slot.method_7676(stack), stack.method_7947());
                    slot.method_7673(stack.method_46651(take));
                    stack.method_7934(take);
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** A plain click on a slot (pick up or put down with the carried stack), as the client sends it. */
    public void method_7593(int slotIndex, int button, Object clickType, class_1657 player) {
        method_7601(player, slotIndex);
    }
}

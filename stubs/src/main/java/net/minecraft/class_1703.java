// Part of the stand-in host: stands in for Minecraft ScreenHandler: the slots of an open container and the stack on the cursor; clicks move stacks.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    public final int field_7763;
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(int syncId) { this.field_7763 = syncId; }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public java.util.List<class_1735> slots() { return field_7761; }
    public class_1735 method_7611(int index) { return field_7761.get(index); }
    public class_1799 method_34255() { return cursorStack; }
    public void method_34254(class_1799 stack) { cursorStack = stack; }

    /** A click: PICKUP swaps cursor and slot, QUICK_MOVE moves the stack to the first empty slot elsewhere, SWAP trades with a hotbar slot, THROW empties the slot. */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (slotIndex < 0 || slotIndex >= field_7761.size()) return;
        class_1735 slot = field_7761.get(slotIndex);
        class_1799 inSlot = slot.method_7677();
        switch (actionType) {
            case field_7790 -> {
                if (!slot.method_7674(player) || (!cursorStack.method_7960() && !slot.method_7680(cursorStack))) return;
                slot.method_48931(cursorStack);
                cursorStack = inSlot;
            }
            case field_7794 -> {
                if (inSlot.method_7960() || !slot.method_7674(player)) return;
                for (class_1735 target : field_7761) {
                    if (target != slot && target.field_7871 != slot.field_7871 && !target.method_7681() && target.method_7680(inSlot)) {
                        target.method_48931(inSlot);
                        slot.method_48931(class_1799.field_8037);
                        return;
                    }
                }
            }
            case field_7791 -> {
                class_1661 inventory = player.method_31548();
                class_1799 hotbar = inventory.method_5438(button);
                if (!slot.method_7674(player) || (!hotbar.method_7960() && !slot.method_7680(hotbar))) return;
                inventory.method_5447(button, inSlot);
                slot.method_48931(hotbar);
            }
            case field_7795 -> {
                if (slot.method_7674(player)) slot.method_48931(class_1799.field_8037);
            }
            default -> { }
        }
    }
}

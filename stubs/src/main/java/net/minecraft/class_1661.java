// Part of the stand-in host: stands in for Minecraft PlayerInventory: 36 main slots, 4 armour, offhand; the selected hotbar slot.
package net.minecraft;

/**
 * Holds all 41 stacks in one flat array that starts out empty, without the game inventory's change
 * counting through markDirty.
 */
public class class_1661 implements class_1263 {
    private final class_1657 player;
    private final class_1799[] stacks = new class_1799[41];
    private int selectedSlot;

    public class_1661(class_1657 player) {
        this.player = player;
        java.util.Arrays.fill(stacks, class_1799.field_8037);
    }

    public class_1657 player() { return player; }
    @Override public int method_5439() { return stacks.length; }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037; }
    @Override public void method_5447(int slot, class_1799 stack) { if (slot >= 0 && slot < stacks.length) stacks[slot] = stack; }
    public int method_67532() { return selectedSlot; }
    public void method_61496(int slot) { if (slot >= 0 && slot < 9) selectedSlot = slot; }
    public class_1799 method_7391() { return stacks[selectedSlot]; }
}

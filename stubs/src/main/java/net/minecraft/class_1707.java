// Part of the stand-in host: stands in for Minecraft GenericContainerScreenHandler: a chest's rows of slots above the player's inventory.
package net.minecraft;

public class class_1707 extends class_1703 {
    public class_1707(int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(syncId);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) method_7621(new class_1735(inventory, column + row * 9, 8 + column * 18, 18 + row * 18));
        }
        int offset = (rows - 4) * 18;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(playerInventory, 9 + row * 9 + column, 8 + column * 18, 103 + row * 18 + offset));
            }
        }
        for (int column = 0; column < 9; column++) method_7621(new class_1735(playerInventory, column, 8 + column * 18, 161 + offset));
    }
}

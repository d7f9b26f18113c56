// Part of the stand-in host: stands in for Minecraft PlayerScreenHandler: the player's own inventory slots (crafting, armour, main, hotbar, offhand).
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723(class_1661 inventory) {
        super(0);
        class_1277 crafting = new class_1277(5);
        for (int i = 0; i < 5; i++) method_7621(new class_1735(crafting, i, 0, 0));
        for (int i = 0; i < 4; i++) method_7621(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) method_7621(new class_1735(inventory, column, 8 + column * 18, 142));
        method_7621(new class_1735(inventory, 40, 77, 62));
    }
}

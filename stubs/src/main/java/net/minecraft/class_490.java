// Part of the stand-in host: stands in for Minecraft InventoryScreen: the player's inventory.
package net.minecraft;

public class class_490 extends class_465<class_1723> {
    public class_490(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43471("container.crafting"));
    }
}

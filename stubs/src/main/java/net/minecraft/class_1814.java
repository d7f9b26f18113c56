// Part of the stand-in host: stands in for Minecraft Rarity: how rare an item is (the colour of its name).
package net.minecraft;

public enum class_1814 {
    field_8906, field_8907, field_8903, field_8904
}

// Part of the stand-in host: stands in for Minecraft UseAction: what using an item does.
package net.minecraft;

public enum class_1839 {
    /** None. */
    field_8952,
    /** Eat. */
    field_8950,
    /** Drink. */
    field_8946,
    /** Block. */
    field_8949
}

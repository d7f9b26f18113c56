// Part of the stand-in host: stands in for Minecraft Hand: the main or the off hand.
package net.minecraft;

public enum class_1268 {
    /** Main hand. */
    field_5808,
    /** Off hand. */
    field_5810
}

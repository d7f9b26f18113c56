// Part of the stand-in host: stands in for Minecraft Arm: the left or right arm.
package net.minecraft;

public enum class_1306 {
    /** Left. */
    field_6182,
    /** Right. */
    field_6183;

    public class_1306 method_5928() { return this == field_6182 ? field_6183 : field_6182; }
}

// Part of the stand-in host: stands in for Minecraft CameraSubmersionType: what the camera is inside of.
package net.minecraft;

public enum class_5636 {
    /** Lava. */
    field_27884,
    /** Water. */
    field_27886,
    /** Powder snow. */
    field_27887,
    /** None. */
    field_27888
}

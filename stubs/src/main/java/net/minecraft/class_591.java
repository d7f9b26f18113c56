// Part of the stand-in host: stands in for Minecraft PlayerEntityModel.
package net.minecraft;

public class class_591 {
    private final boolean field_3480;

    public class_591(boolean thinArms) { this.field_3480 = thinArms; }
}

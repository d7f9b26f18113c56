// Part of the stand-in host: stands in for Minecraft EntityRenderState: what an entity renderer draws this frame.
package net.minecraft;

public class class_10017 {
    public float field_53328;
    public boolean field_53333;
    public class_2561 field_53337;
    public class_243 field_53338;
    public int field_61821;
}

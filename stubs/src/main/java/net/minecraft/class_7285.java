// Part of the stand-in host: stands in for Minecraft FogData: the fog's start and end distances as a fog modifier sets them.
package net.minecraft;

public class class_7285 {
    /** Environmental fog start and end. */
    public float field_60582;
    public float field_60584;
    /** Render-distance fog start and end. */
    public float field_60099;
    public float field_60100;
}

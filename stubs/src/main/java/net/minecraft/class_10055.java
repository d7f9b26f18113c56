// Part of the stand-in host: stands in for Minecraft PlayerEntityRenderState.
package net.minecraft;

public class class_10055 extends class_10034 {
    public int field_53528;
    /** Shoulder parrots (their variants), null when none. */
    public Object field_53526;
    public Object field_53527;
}

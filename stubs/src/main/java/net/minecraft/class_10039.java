// Part of the stand-in host: stands in for Minecraft ItemEntityRenderState: what a dropped item is drawn from in one frame.
package net.minecraft;

public class class_10039 {
    public final class_10444 field_55310 = new class_10444();
    /** Age in ticks, with the frame's fraction. */
    public float field_53328;
    /** A per-entity offset so items do not bob and spin in step. */
    public float field_53435;
}

// Part of the stand-in host: stands in for Minecraft FogModifier: one kind of fog, which applies for one camera submersion.
package net.minecraft;

public abstract class class_11400 {
    /** Whether this fog applies to a camera in that submersion (the stand-in's own test). */
    public abstract boolean appliesTo(class_5636 submersion);

    /** Sets the fog's start and end distances. */
    public abstract void method_42591(class_7285 fogData, class_4184 camera, class_638 world, float viewDistance, class_9779 tickCounter);

    protected static void set(class_7285 fogData, float start, float end) {
        fogData.field_60582 = start;
        fogData.field_60584 = end;
        fogData.field_60099 = start;
        fogData.field_60100 = end;
    }
}

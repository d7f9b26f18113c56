// Part of the stand-in host: stands in for Minecraft LightmapTextureManager.
package net.minecraft;

public class class_765 {
    private float appliedGamma = Float.NaN;

    /** Rebuilds the lightmap; the stand-in records the brightness it was built with. */
    public void method_3313(float gamma) {
        this.appliedGamma = gamma;
    }

    /** The brightness of the last lightmap update (stand-in only). */
    public float appliedGamma() { return appliedGamma; }
}

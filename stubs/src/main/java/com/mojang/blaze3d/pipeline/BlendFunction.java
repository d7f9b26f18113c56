// Part of the stand-in host: stands in for Minecraft BlendFunction (blaze3d): source and destination factors, by name.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String source, String destination) {
    /** Source alpha, one: additive. */
    public static final BlendFunction LIGHTNING = new BlendFunction("SRC_ALPHA", "ONE");
    /** Source alpha, one minus source alpha. */
    public static final BlendFunction TRANSLUCENT = new BlendFunction("SRC_ALPHA", "ONE_MINUS_SRC_ALPHA");
}

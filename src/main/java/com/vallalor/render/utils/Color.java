package com.vallalor.render.utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Helpers for colours packed as ARGB ints (0xAARRGGBB). */
@Environment(EnvType.CLIENT)
public final class Color {
    private Color() {
    }

    /** The RGB of rgb with an alpha byte made from alpha (0..1); any alpha byte rgb had is replaced. */
    public static int getRGB(int rgb, double alpha) {
        int a = (int) Math.round(Math.max(0.0, Math.min(1.0, alpha)) * 255.0);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Interpolates every channel, alpha included, from colorA (t = 0) to colorB (t = 1). */
    public static int lerp(int colorA, int colorB, float t) {
        float f = Math.max(0.0f, Math.min(1.0f, t));
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (colorA >>> shift) & 0xFF;
            int b = (colorB >>> shift) & 0xFF;
            result |= Math.round(a + (b - a) * f) << shift;
        }
        return result;
    }

    /** Multiplies the alpha byte by factor (0..1), keeping RGB. */
    public static int modulateAlpha(int argb, float factor) {
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0.0f, Math.min(1.0f, factor)));
        return (a << 24) | (argb & 0xFFFFFF);
    }
}

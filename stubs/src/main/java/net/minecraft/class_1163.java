// Part of the stand-in host: stands in for Minecraft BiomeColors: the tints block rendering asks for at a position (the stand-in world is all plains).
package net.minecraft;

public final class class_1163 {
    private class_1163() { }

    /** Water tint: the biome's water colour. */
    public static int method_4961(class_1920 world, class_2338 pos) { return class_4763.PLAINS.comp_5169(); }

    /** Grass tint. */
    public static int method_4962(class_1920 world, class_2338 pos) { return 0x91BD59; }

    /** Foliage tint. */
    public static int method_4966(class_1920 world, class_2338 pos) { return 0x77AB2F; }
}

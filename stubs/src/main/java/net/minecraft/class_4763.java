// Part of the stand-in host: stands in for Minecraft BiomeEffects: a biome's colours (the stand-in keeps the water colour).
package net.minecraft;

public record class_4763(int comp_5169) {
    /** The effects of the stand-in world's one biome, plains. */
    public static final class_4763 PLAINS = new class_4763(0x3F76E4);
}

// Part of the stand-in host: stands in for Minecraft TextColor: an RGB text colour.
package net.minecraft;

public final class class_5251 {
    private final int rgb;

    private class_5251(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static class_5251 method_27717(int rgb) { return new class_5251(rgb); }
    public int method_27716() { return rgb; }
}

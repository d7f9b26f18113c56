// Part of the stand-in host: stands in for Minecraft Style (colour and font).
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null);

    private final Integer color;
    private final class_11719 font;

    private class_2583(Integer color, class_11719 font) { this.color = color; this.font = font; }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb & 0xFFFFFF, font); }
    public class_2583 method_27704(class_11719 font) { return new class_2583(color, font); }

    /** Colour as 0xRRGGBB, or null when unset. */
    public Integer color() { return color; }
    public class_11719 method_27708() { return font; }
}

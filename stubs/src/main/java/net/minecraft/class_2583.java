// Part of the stand-in host: stands in for Minecraft Style (colour, font, bold, underline, click and hover events).
package net.minecraft;

/**
 * Has no equals, so two styles with the same values are unequal, unlike Minecraft's Style, which
 * compares its fields.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null);

    private final Integer color;
    private final class_11719 font;
    private final Boolean bold;
    private final Boolean underlined;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(Integer color, class_11719 font) { this(color, font, null, null, null, null); }

    private class_2583(Integer color, class_11719 font, Boolean bold, Boolean underlined, class_2558 click, class_2568 hover) {
        this.color = color;
        this.font = font;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = click;
        this.hoverEvent = hover;
    }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb & 0xFFFFFF, font, bold, underlined, clickEvent, hoverEvent); }
    public class_2583 method_27704(class_11719 font) { return new class_2583(color, font, bold, underlined, clickEvent, hoverEvent); }
    public class_2583 method_27703(class_5251 color) { return method_36139(color.method_27716()); }
    public class_2583 method_10982(Boolean bold) { return new class_2583(color, font, bold, underlined, clickEvent, hoverEvent); }
    public class_2583 method_30938(Boolean underlined) { return new class_2583(color, font, bold, underlined, clickEvent, hoverEvent); }
    public class_2583 method_10958(class_2558 click) { return new class_2583(color, font, bold, underlined, click, hoverEvent); }
    public class_2583 method_10949(class_2568 hover) { return new class_2583(color, font, bold, underlined, clickEvent, hover); }

    /** Colour as 0xRRGGBB, or null when unset. */
    public Integer color() { return color; }
    public class_11719 method_27708() { return font; }
    public class_5251 method_10973() { return color == null ? null : class_5251.method_27717(color); }
}

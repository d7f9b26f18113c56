// Part of the stand-in host: stands in for Minecraft Formatting: the chat colours and styles the mod uses.
package net.minecraft;

public enum class_124 {
    field_1063(0x555555),
    field_1078(0x5555FF),
    field_1060(0x55FF55),
    field_1075(0x55FFFF),
    field_1061(0xFF5555),
    field_1076(0xFF55FF),
    field_1065(0xFFAA00),
    field_1054(0xFFFF55),
    field_1080(0xAAAAAA),
    field_1068(0xFFFFFF),
    /** Bold: a modifier, not a colour. */
    field_1067(null);

    private final Integer color;

    class_124(Integer color) { this.color = color; }

    /** The colour as 0xRRGGBB, or null for a modifier. */
    public Integer method_532() { return color; }
}

// Part of the stand-in host: stands in for Minecraft MessageIndicator: the mark beside a chat line.
package net.minecraft;

public record class_7591(int comp_899, class_7591.class_7592 comp_900, class_2561 comp_901, String comp_902) {
    public enum class_7592 { field_39766, field_39767 }

    public static class_7591 method_44710() { return new class_7591(0x9A9A9A, null, null, "System"); }
}

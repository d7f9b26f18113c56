// Part of the stand-in host: stands in for Minecraft TooltipComponent: one part of a tooltip, with its size and drawing.
package net.minecraft;

public interface class_5684 {
    int method_32661(class_327 textRenderer);

    int method_32664(class_327 textRenderer);

    default void method_32666(class_327 textRenderer, int x, int y, int width, int height, class_332 context) {
    }

    /** The game makes components only for its own tooltip data; the stand-in has none of those. */
    static class_5684 method_32663(class_5632 data) {
        throw new IllegalArgumentException("Unknown TooltipComponent");
    }
}

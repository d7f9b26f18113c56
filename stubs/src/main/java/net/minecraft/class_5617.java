// Part of the stand-in host: stands in for Minecraft EntityRendererFactory.
package net.minecraft;

public interface class_5617 {
    /** Context: what renderers are built with (the stand-in needs nothing from it). */
    final class class_5618 {
    }
}

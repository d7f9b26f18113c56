// Part of the stand-in host: stands in for Minecraft HoverEvent: what hovering a piece of chat text shows.
package net.minecraft;

public interface class_2568 {
    /** Shows the text as a tooltip. */
    record class_10613(class_2561 value) implements class_2568 {
    }
}

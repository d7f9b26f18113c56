// Part of the stand-in host: stands in for Minecraft TextContent.
package net.minecraft;

public interface class_7417 {
    /** The plain string this content contributes. */
    String asString();
}

// Part of the stand-in host: stands in for Minecraft DebugHud: the F3 screen, which the stand-in never shows.
package net.minecraft;

public class class_340 {
    /** Whether the debug screen is shown (shouldShowDebugHud). */
    public boolean method_53536() { return false; }
}

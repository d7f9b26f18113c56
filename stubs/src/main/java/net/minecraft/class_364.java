// Part of the stand-in host: stands in for Minecraft Element: a part of a screen that can have focus.
package net.minecraft;

public interface class_364 {
    default void method_25365(boolean focused) { }

    default boolean method_25370() { return false; }
}

// Part of the stand-in host: stands in for Minecraft the style's sprite/font source (a font id).
package net.minecraft;

public interface class_11719 {
    record class_11721(class_2960 comp_4605) implements class_11719 {
    }
}

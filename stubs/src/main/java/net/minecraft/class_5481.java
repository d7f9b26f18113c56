// Part of the stand-in host: stands in for Minecraft OrderedText: styled characters, visited in order.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);
}

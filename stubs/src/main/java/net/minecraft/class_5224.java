// Part of the stand-in host: stands in for Minecraft CharacterVisitor: receives the characters of an OrderedText one by one.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}

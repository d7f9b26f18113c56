// Part of the stand-in host: stands in for Minecraft SpriteIdentifier: a sprite named by its atlas and texture ids.
package net.minecraft;

public record class_4730(class_2960 atlas, class_2960 texture) {
}

// Part of the stand-in host: stands in for Minecraft TagKey: a named tag of registry entries.
package net.minecraft;

public record class_6862<T>(class_2960 comp_327) {
}

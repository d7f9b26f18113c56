// Part of the stand-in host: stands in for Minecraft DynamicRegistryManager: a world's registries.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
}

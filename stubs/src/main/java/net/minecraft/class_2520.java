// Part of the stand-in host: stands in for Minecraft NbtElement: a value in NBT data.
package net.minecraft;

public interface class_2520 {
}

// Part of the stand-in host: stands in for Minecraft BlockEntityType.
package net.minecraft;

public final class class_2591<T> {
}

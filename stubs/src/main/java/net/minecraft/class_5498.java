// Part of the stand-in host: stands in for Minecraft Perspective.
package net.minecraft;

public enum class_5498 { field_26664, field_26665, field_26666 }

// Part of the stand-in host: stands in for Minecraft StatusEffectCategory.
package net.minecraft;

public enum class_4081 { field_18271, field_18272, field_18273 }

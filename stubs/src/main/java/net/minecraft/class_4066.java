// Part of the stand-in host: stands in for Minecraft ParticlesMode.
package net.minecraft;

public enum class_4066 { field_18197, field_18198, field_18199 }

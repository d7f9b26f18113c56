// Part of the stand-in host: stands in for Minecraft UniformType: how a pipeline uniform is bound.
package net.minecraft;

public enum class_10789 {
    field_60031,
    field_60032
}

// Part of the stand-in host: stands in for Minecraft EntityPose: standing, crouching and the other body poses.
package net.minecraft;

public enum class_4050 { field_18076, field_18077, field_18078, field_18079, field_18080, field_18081 }

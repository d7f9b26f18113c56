// Part of the stand-in host: stands in for Minecraft EntityAttachmentType.
package net.minecraft;

public enum class_9064 { field_47743, field_47744, field_47745, field_47746 }

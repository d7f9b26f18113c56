// Part of the stand-in host: stands in for Minecraft TooltipData: extra data an item shows in its tooltip.
package net.minecraft;

public interface class_5632 {
}

// Part of the stand-in host: stands in for Minecraft BlockRenderView: a world as block rendering reads it.
package net.minecraft;

public interface class_1920 {
}

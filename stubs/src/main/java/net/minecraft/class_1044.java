// Part of the stand-in host: stands in for Minecraft AbstractTexture: a texture the TextureManager keeps.
package net.minecraft;

public abstract class class_1044 {
}

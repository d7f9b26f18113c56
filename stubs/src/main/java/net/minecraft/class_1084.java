// Part of the stand-in host: stands in for Minecraft TextureResourceMetadata: how a texture is sampled.
package net.minecraft;

public record class_1084(boolean blur, boolean clamp) {
}

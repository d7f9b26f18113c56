// Part of the stand-in host: stands in for Minecraft's blaze3d TextureFormat.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    DEPTH32
}

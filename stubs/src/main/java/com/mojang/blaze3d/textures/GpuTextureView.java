// Part of the stand-in host: stands in for Minecraft's blaze3d GpuTextureView: a view of a GpuTexture.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return texture; }

    @Override public void close() { }
}

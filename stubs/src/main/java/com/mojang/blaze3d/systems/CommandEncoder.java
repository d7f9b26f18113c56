// Part of the stand-in host: stands in for Minecraft's blaze3d CommandEncoder: clears, copies, buffer writes and render passes, kept by its device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) { this.device = device; }

    public void clearColorAndDepthTextures(GpuTexture color, int argb, GpuTexture depth, double clearDepth) {
        device.recordClear(argb);
    }

    /**
     * The closed and size checks are kept, but no bytes are stored in this stub.
     */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (slice.buffer().isClosed()) throw new IllegalStateException("write to a closed buffer");
        if (data.remaining() > slice.length()) throw new IllegalArgumentException(data.remaining() + " bytes do not fit in " + slice.length());
    }

    /**
     * The empty body copies no texels, unlike the game's encoder, which copies the region.
     */
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY, int sourceX, int sourceY,
            int width, int height) {
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor) {
        return new RenderPass(device, label.get());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor, GpuTextureView depth,
            OptionalDouble clearDepth) {
        return new RenderPass(device, label.get());
    }
}

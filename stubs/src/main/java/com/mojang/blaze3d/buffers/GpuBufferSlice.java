// Part of the stand-in host: stands in for Minecraft's blaze3d GpuBufferSlice: a range of a GpuBuffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}

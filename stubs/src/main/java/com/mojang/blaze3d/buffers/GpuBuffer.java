// Part of the stand-in host: stands in for Minecraft's blaze3d GpuBuffer (a GPU buffer handle; nothing is uploaded).
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
    private final int size;
    private boolean closed;

    public GpuBuffer(int size) { this.size = size; }

    public int size() { return size; }

    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }

    public void close() { closed = true; }
    public boolean isClosed() { return closed; }
}

// Part of the stand-in host: stands in for Minecraft's blaze3d GpuDevice: it makes buffer, texture and encoder handles and keeps the clears and render passes run, so a run can show them.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class GpuDevice {
    private final List<RenderPass.Recorded> passes = new CopyOnWriteArrayList<>();
    private final List<Integer> clears = new CopyOnWriteArrayList<>();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) { return new GpuBuffer(size); }
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) { return new GpuBuffer(data.remaining()); }

    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(label.get(), format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(this); }

    void recordPass(RenderPass.Recorded pass) { passes.add(pass); }
    void recordClear(int argb) { clears.add(argb); }

    /** The render passes run so far, oldest first. */
    public List<RenderPass.Recorded> passes() { return passes; }
    /** The colours colour attachments were cleared to, oldest first. */
    public List<Integer> clears() { return clears; }
}

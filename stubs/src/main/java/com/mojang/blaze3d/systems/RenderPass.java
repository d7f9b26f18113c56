// Part of the stand-in host: stands in for Minecraft's blaze3d RenderPass: it keeps what a pass binds and draws, and on close hands the record to its device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    /** What one pass did: its label, the pipeline, the uniform and sampler names bound and the vertex count of each draw. */
    public record Recorded(String label, RenderPipeline pipeline, List<String> uniforms, List<String> samplers, List<Integer> draws) {
    }

    private final GpuDevice device;
    private final String label;
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    private final Map<String, GpuTextureView> samplers = new LinkedHashMap<>();
    private final List<Integer> draws = new ArrayList<>();
    private RenderPipeline pipeline;

    RenderPass(GpuDevice device, String label) {
        this.device = device;
        this.label = label;
    }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }
    public void setUniform(String name, GpuBuffer buffer) { uniforms.put(name, buffer); }
    public void setUniform(String name, GpuBufferSlice slice) { uniforms.put(name, slice); }
    public void setVertexBuffer(int slot, GpuBuffer buffer) { }
    public void bindSampler(String name, GpuTextureView view) { samplers.put(name, view); }

    public void draw(int firstVertex, int vertexCount) {
        if (pipeline == null) throw new IllegalStateException("draw without a pipeline");
        draws.add(vertexCount);
    }

    @Override public void close() {
        device.recordPass(new Recorded(label, pipeline, List.copyOf(uniforms.keySet()), List.copyOf(samplers.keySet()), List.copyOf(draws)));
    }
}

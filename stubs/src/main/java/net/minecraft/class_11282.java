// Part of the stand-in host: stands in for Minecraft DynamicUniforms: per-draw transforms written into a uniform buffer slice.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class class_11282 {
    private static final int TRANSFORMS_SIZE = 160;

    /** Writes model-view, colour modulator, model offset, texture matrix and line width; returns their slice. */
    public GpuBufferSlice method_71106(Matrix4f modelView, Vector4f colorModulator, Vector3f modelOffset, Matrix4f textureMatrix, float lineWidth) {
        return new GpuBuffer(TRANSFORMS_SIZE).slice();
    }
}

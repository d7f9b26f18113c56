// Part of the stand-in host: stands in for Minecraft's blaze3d RenderSystem: the device, the current model-view matrix and the dynamic uniforms.
package com.mojang.blaze3d.systems;

import net.minecraft.class_11282;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final class_11282 DYNAMIC_UNIFORMS = new class_11282();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() { }

    public static GpuDevice getDevice() { return DEVICE; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static class_11282 getDynamicUniforms() { return DYNAMIC_UNIFORMS; }

    /** Binds the projection, fog and globals uniforms every pipeline reads. */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", DEVICE.createBuffer(() -> "projection", 128, 64));
        pass.setUniform("Fog", DEVICE.createBuffer(() -> "fog", 128, 64));
        pass.setUniform("Globals", DEVICE.createBuffer(() -> "globals", 128, 32));
    }
}

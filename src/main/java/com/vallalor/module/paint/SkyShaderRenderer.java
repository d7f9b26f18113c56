/*
 * Draws a sky as a camera-centred sphere of triangles with custom shaders, in one of two modes
 * chosen on each call from SkyTweaksModule. The constructor builds the sphere once into a GPU
 * vertex buffer and allocates two uniform buffers. Each render call clears the target, rebuilds
 * the uniform bytes in reusable direct scratch buffers, uploads them and issues a single draw of
 * the whole sphere. Both render paths share the sky uniform block and its scratch buffer, and only
 * the aurora path also fills the aurora block. close frees the three GPU buffers.
 */
package com.vallalor.module.paint;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_276;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class SkyShaderRenderer implements AutoCloseable {
    /**
     * Byte size of the SkyData block as fillSkyUniforms writes it: two 4x4 float matrices (2 × 64
     * = 128), a four-float colour (16) and four floats for mode, time and two zero pads (16), so
     * 128 + 16 + 16 = 160.
     */
    private static final int SKY_DATA_SIZE = 160;
    /**
     * Byte size of the AuroraData block: eight floats (32) followed by a four-float colour (16),
     * 48 in all.
     */
    private static final int AURORA_DATA_SIZE = 48;
    /**
     * Tessellation of 72 slices around and 36 bands from the bottom pole to the top, giving 72 ×
     * 36 × 6 = 15552 vertices.
     */
    private static final int HORIZONTAL_SEGMENTS = 72;
    private static final int VERTICAL_SEGMENTS = 36;
    private static final float DOME_RADIUS = 100F;

    /**
     * The sphere is seen from inside, so culling is off. Depth test and depth writes are off so
     * depth never hides the sky or anything drawn after it, and translucent blending mixes the
     * shader's alpha with the clear colour.
     */
    private static final RenderPipeline SKY_PIPELINE = class_10799.method_67887(RenderPipeline.builder(class_10799.field_56860)
        .withLocation(class_2960.method_60655("anomatweaks", "pipeline/sky/sky"))
        .withVertexShader(class_2960.method_60655("anomatweaks", "core/sky"))
        .withFragmentShader(class_2960.method_60655("anomatweaks", "core/sky"))
        .withUniform("SkyData", class_10789.field_60031)
        .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
        .withCull(false)
        .withDepthWrite(false)
        .withBlend(BlendFunction.TRANSLUCENT)
        .build());

    /**
     * Same state and vertex shader as SKY_PIPELINE, but a different fragment shader that also
     * reads the AuroraData block.
     */
    private static final RenderPipeline AURORA_PIPELINE = class_10799.method_67887(RenderPipeline.builder(class_10799.field_56860)
        .withLocation(class_2960.method_60655("anomatweaks", "pipeline/sky/aurora"))
        .withVertexShader(class_2960.method_60655("anomatweaks", "core/sky"))
        .withFragmentShader(class_2960.method_60655("anomatweaks", "core/sky_aurora"))
        .withUniform("SkyData", class_10789.field_60031)
        .withUniform("AuroraData", class_10789.field_60031)
        .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
        .withCull(false)
        .withDepthWrite(false)
        .withBlend(BlendFunction.TRANSLUCENT)
        .build());

    private final GpuBuffer domeBuffer;
    /**
     * Taken from the built mesh and used by both draw calls.
     */
    private final int domeVertexCount;
    private final GpuBuffer skyDataBuffer;
    private final GpuBuffer auroraDataBuffer;
    /**
     * Reused on every render call, so each call overwrites the previous bytes; each is sized
     * exactly to its block, so any extra put would overflow.
     */
    private final ByteBuffer skyUniformScratch = ByteBuffer.allocateDirect(SKY_DATA_SIZE).order(ByteOrder.nativeOrder());
    private final ByteBuffer auroraUniformScratch = ByteBuffer.allocateDirect(AURORA_DATA_SIZE).order(ByteOrder.nativeOrder());
    /**
     * Origin for the aurora's elapsed-time uniform.
     */
    private final long startNanos = System.nanoTime();

    public SkyShaderRenderer() {
        // The allocator is sized to the exact mesh size and is closed once the vertex data has
        // been handed to createBuffer.
        try (class_9799 allocator = new class_9799(estimatedBufferSize())) {
            class_287 bufferBuilder = new class_287(allocator, VertexFormat.class_5596.field_27379, class_290.field_1576);
            // Each band spans π/36 (5°) of pitch from -π/2 at the bottom pole up to π/2; for
            // example, y = 0 covers -90° to -85°.
            for (int y = 0; y < VERTICAL_SEGMENTS; y++) {
                double pitch1 = (-Math.PI / 2D) + Math.PI * (y / (double) VERTICAL_SEGMENTS);
                double pitch2 = (-Math.PI / 2D) + Math.PI * ((y + 1) / (double) VERTICAL_SEGMENTS);
                for (int x = 0; x < HORIZONTAL_SEGMENTS; x++) {
                    // Each slice spans 5° of yaw; x = 71 ends at 2π, which closes the ring on the
                    // start of x = 0.
                    double angle1 = 2D * Math.PI * (x / (double) HORIZONTAL_SEGMENTS);
                    double angle2 = 2D * Math.PI * ((x + 1) / (double) HORIZONTAL_SEGMENTS);
                    // Two triangles per cell, (p1,a1)(p2,a1)(p2,a2) and (p1,a1)(p2,a2)(p1,a2); at
                    // the poles cos(pitch) is 0, so some triangles have two equal vertices and
                    // zero area.
                    addDomeVertex(bufferBuilder, pitch1, angle1);
                    addDomeVertex(bufferBuilder, pitch2, angle1);
                    addDomeVertex(bufferBuilder, pitch2, angle2);
                    addDomeVertex(bufferBuilder, pitch1, angle1);
                    addDomeVertex(bufferBuilder, pitch2, angle2);
                    addDomeVertex(bufferBuilder, pitch1, angle2);
                }
            }

            try (class_9801 builtBuffer = bufferBuilder.method_60800()) {
                // The count is read from the built data before the upload, and the built buffer is
                // closed when this block ends.
                domeVertexCount = builtBuffer.method_60822().comp_750();
                domeBuffer = RenderSystem.getDevice().createBuffer(() -> "Anoma sky dome", 32, builtBuffer.method_60818());
            }
        }

        // Created at their block sizes with no initial data and refilled through writeToBuffer on
        // each frame.
        skyDataBuffer = RenderSystem.getDevice().createBuffer(() -> "Anoma sky uniforms", 128 | 8, SKY_DATA_SIZE);
        auroraDataBuffer = RenderSystem.getDevice().createBuffer(() -> "Anoma sky aurora uniforms", 128 | 8, AURORA_DATA_SIZE);
    }

    public void render(class_276 framebuffer, SkyTweaksModule module, Matrix4f capturedModelView) {
        // Any null argument skips the frame entirely, including the clear.
        if (framebuffer == null || module == null || capturedModelView == null) {
            return;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Colour is cleared to the module's clear colour and depth to 1.0 before any pass; the
        // passes below get empty clear values and draw over this.
        encoder.clearColorAndDepthTextures(framebuffer.method_30277(), module.getSkyShaderClearColorRgba(), framebuffer.method_30278(), 1.0);

        // Only AURORA selects the aurora path; every other mode draws with the plain sky pipeline.
        switch (module.resolveSkyShaderMode()) {
            case AURORA -> renderAurora(framebuffer, module, capturedModelView, encoder);
            default -> renderDome(framebuffer, module, capturedModelView, encoder);
        }
    }

    private void renderDome(class_276 framebuffer, SkyTweaksModule module, Matrix4f capturedModelView, CommandEncoder encoder) {
        // Works on a copy so the caller's matrix is untouched; zeroing m30–m32, the translation
        // column in JOML, keeps the sphere centred on the camera.
        Matrix4f modelView = new Matrix4f(capturedModelView);
        modelView.m30(0.0F);
        modelView.m31(0.0F);
        modelView.m32(0.0F);
        // The inverse comes from the translation-free matrix with its bottom row forced to 0, 0,
        // 0, 1, so only the rotation/scale part is inverted.
        Matrix4f inverseModelView = new Matrix4f(modelView);
        inverseModelView.m03(0.0F);
        inverseModelView.m13(0.0F);
        inverseModelView.m23(0.0F);
        inverseModelView.m33(1.0F);
        inverseModelView.invert();

        fillSkyUniforms(skyUniformScratch, module, modelView, inverseModelView);
        // Written before the render pass opens; the upload takes the scratch bytes up to the limit
        // set by flip.
        encoder.writeToBuffer(skyDataBuffer.slice(), skyUniformScratch);

        try (RenderPass renderPass = encoder.createRenderPass(() -> "Anoma sky render", framebuffer.method_71639(), OptionalInt.empty(), framebuffer.method_71640(), OptionalDouble.empty())) {
            renderPass.setPipeline(SKY_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("SkyData", skyDataBuffer);
            renderPass.setVertexBuffer(0, domeBuffer);
            renderPass.draw(0, domeVertexCount);
        }
    }

    private void renderAurora(class_276 framebuffer, SkyTweaksModule module, Matrix4f capturedModelView, CommandEncoder encoder) {
        // Same camera-centred matrices as renderDome.
        Matrix4f modelView = new Matrix4f(capturedModelView);
        modelView.m30(0.0F);
        modelView.m31(0.0F);
        modelView.m32(0.0F);
        Matrix4f inverseModelView = new Matrix4f(modelView);
        inverseModelView.m03(0.0F);
        inverseModelView.m13(0.0F);
        inverseModelView.m23(0.0F);
        inverseModelView.m33(1.0F);
        inverseModelView.invert();

        fillSkyUniforms(skyUniformScratch, module, modelView, inverseModelView);
        encoder.writeToBuffer(skyDataBuffer.slice(), skyUniformScratch);
        fillAuroraUniforms(auroraUniformScratch, framebuffer, module);
        // Both blocks are uploaded before the pass that binds them.
        encoder.writeToBuffer(auroraDataBuffer.slice(), auroraUniformScratch);

        try (RenderPass renderPass = encoder.createRenderPass(() -> "Anoma sky aurora render", framebuffer.method_71639(), OptionalInt.empty(), framebuffer.method_71640(), OptionalDouble.empty())) {
            renderPass.setPipeline(AURORA_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("SkyData", skyDataBuffer);
            renderPass.setUniform("AuroraData", auroraDataBuffer);
            renderPass.setVertexBuffer(0, domeBuffer);
            renderPass.draw(0, domeVertexCount);
        }
    }

    private static void addDomeVertex(class_287 bufferBuilder, double pitch, double angle) {
        float cosPitch = (float) Math.cos(pitch);
        // Converts pitch and yaw to Cartesian with yaw around Y; for example, pitch 0 and angle 0
        // give (0, 0, 100), and pitch π/2 gives (0, 100, 0). Every vertex is opaque white.
        float x = (float) (Math.sin(angle) * cosPitch * DOME_RADIUS);
        float y = (float) (Math.sin(pitch) * DOME_RADIUS);
        float z = (float) (Math.cos(angle) * cosPitch * DOME_RADIUS);
        bufferBuilder.method_22912(x, y, z).method_1336(255, 255, 255, 255);
    }

    private static int estimatedBufferSize() {
        // Six vertices per cell, times the format's vertex size, gives the exact byte count the
        // constructor writes.
        int vertexCount = HORIZONTAL_SEGMENTS * VERTICAL_SEGMENTS * 6;
        return vertexCount * class_290.field_1576.getVertexSize();
    }

    /**
     * Writes 16 floats (64 bytes) in JOML mColumnRow order, that is column by column.
     */
    private static void putMatrix(ByteBuffer buffer, Matrix4f matrix) {
        buffer.putFloat(matrix.m00());
        buffer.putFloat(matrix.m01());
        buffer.putFloat(matrix.m02());
        buffer.putFloat(matrix.m03());
        buffer.putFloat(matrix.m10());
        buffer.putFloat(matrix.m11());
        buffer.putFloat(matrix.m12());
        buffer.putFloat(matrix.m13());
        buffer.putFloat(matrix.m20());
        buffer.putFloat(matrix.m21());
        buffer.putFloat(matrix.m22());
        buffer.putFloat(matrix.m23());
        buffer.putFloat(matrix.m30());
        buffer.putFloat(matrix.m31());
        buffer.putFloat(matrix.m32());
        buffer.putFloat(matrix.m33());
    }

    /**
     * Treats the int as alpha in the top byte with red, green and blue below it, and writes r, g,
     * b, a as 0–1 floats; >>> keeps the alpha byte unsigned. For example, 0x80FF0000 gives 1, 0,
     * 0, 128/255 ≈ 0.502.
     */
    private static void putColor(ByteBuffer buffer, int rgba) {
        buffer.putFloat(((rgba >> 16) & 255) / 255.0F);
        buffer.putFloat(((rgba >> 8) & 255) / 255.0F);
        buffer.putFloat((rgba & 255) / 255.0F);
        buffer.putFloat(((rgba >>> 24) & 255) / 255.0F);
    }

    private void fillSkyUniforms(ByteBuffer buffer, SkyTweaksModule module, Matrix4f modelView, Matrix4f inverseModelView) {
        // clear restarts the write at byte 0, and flip at the end limits the upload to the 160
        // bytes written.
        buffer.clear();
        putMatrix(buffer, modelView);
        putMatrix(buffer, inverseModelView);

        int rgba = module.getSkyShaderColorValue().toRgba();
        putColor(buffer, rgba);
        buffer.putFloat(module.getSkyShaderModeValue());
        // Wall-clock seconds that wrap every 1000 s so the float keeps millisecond precision; for
        // example, 1,234,567 ms becomes 234,567 and then 234.567.
        buffer.putFloat((System.currentTimeMillis() % 1_000_000L) / 1000.0F);
        // Pads mode and time out to a full four-float row.
        buffer.putFloat(0.0F);
        buffer.putFloat(0.0F);

        buffer.flip();
    }

    private void fillAuroraUniforms(ByteBuffer buffer, class_276 framebuffer, SkyTweaksModule module) {
        buffer.clear();
        // Seconds since construction from the monotonic clock; for example, 2,500,000,000 ns gives
        // 2.5. Unlike the sky time, this value does not wrap.
        buffer.putFloat((float) ((System.nanoTime() - this.startNanos) / 1_000_000_000D));
        buffer.putFloat(framebuffer.field_1482);
        buffer.putFloat(framebuffer.field_1481);
        // Zero pads fill out the first and second four-float rows before the colour.
        buffer.putFloat(0.0F);
        buffer.putFloat(module.getAuroraSpeed());
        buffer.putFloat(module.getAuroraStars());
        buffer.putFloat(module.getAuroraGlow());
        buffer.putFloat(0.0F);

        int rgba = module.getSkyShaderColorValue().toRgba();
        putColor(buffer, rgba);

        buffer.flip();
    }

    @Override
    public void close() {
        // Releases the three GPU buffers; render must not be called afterwards.
        domeBuffer.close();
        skyDataBuffer.close();
        auroraDataBuffer.close();
    }
}

/*
 * Draws a full-screen pass over the main framebuffer with a custom pipeline whose shader samples
 * copies of the frame's color and depth. Each render first checks that the module wants drawing
 * and that the framebuffer has both attachments and a positive size. It then makes sure
 * size-matched copy textures exist, copies the frame into them, packs the module's current
 * settings into a uniform buffer and draws two triangles. GPU objects are created lazily and kept
 * across frames. releaseResources frees them for later re-creation, while close also frees the
 * off-heap scratch memory. Failures are caught and logged at most once per five seconds.
 */
package com.vallalor.module.paint;

import com.vallalor.module.setting.ColorSetting;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

@Environment(EnvType.CLIENT)
public final class HandShaderRenderer implements AutoCloseable {
    private static final Logger LOGGER = LogManager.getLogger("AnomaHandShader");
    private static final long ERROR_LOG_INTERVAL_MS = 5000L;
    /**
     * The sampler names and the "HandData" uniform must match the names bound in render. Depth
     * testing, depth writes and culling are off and blending is translucent, so the quad is drawn
     * over whatever the frame already holds.
     */
    private static final RenderPipeline PIPELINE = class_10799.method_67887(
            RenderPipeline.builder(new RenderPipeline.Snippet[]{class_10799.field_60125})
                    .withLocation(class_2960.method_60655("anomatweaks", "pipeline/handshader"))
                    .withVertexShader(class_2960.method_60655("anomatweaks", "hand/base"))
                    .withFragmentShader(class_2960.method_60655("anomatweaks", "hand/handshader"))
                    .withVertexFormat(class_290.field_1592, VertexFormat.class_5596.field_27379)
                    .withUniform("HandData", class_10789.field_60031)
                    .withSampler("ColorTexture")
                    .withSampler("DepthTexture")
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withDepthWrite(false)
                    .withCull(false)
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .build()
    );

    /**
     * Constant inputs for the per-frame dynamic transforms: an all-ones modulator, a zero offset
     * and an identity texture matrix.
     */
    private static final Vector4f COLOR_MODULATOR = new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
    private static final Vector3f MODEL_OFFSET = new Vector3f();
    private static final Matrix4f TEXTURE_MATRIX = new Matrix4f();
    /**
     * Byte size of the HandData block. fillUniforms writes twelve floats, 48 bytes, into a scratch
     * buffer of this capacity.
     */
    private static final int UNIFORM_SIZE = 64;

    /**
     * Off-heap memory allocated once and reused every frame; only close frees it.
     */
    private final ByteBuffer uniformScratch = MemoryUtil.memAlloc(UNIFORM_SIZE);

    private GpuBuffer uniformBuffer;
    private GpuBuffer quadVertexBuffer;
    private GpuTexture sceneTexture;
    private GpuTextureView sceneTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;
    /**
     * Size the current copy textures were created for; closeTextures zeroes it.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Time of the last logged failure. Starting at zero means the first failure is always logged.
     */
    private long lastErrorLogTime;
    /**
     * Time origin for the animation value written into the uniforms.
     */
    private final long startNanos = System.nanoTime();

    public void render() {
        try {
            HandShaderModule module = HandShaderModule.getInstance();
            if (module == null || !module.shouldRender()) {
                return;
            }

            class_310 client = class_310.method_1551();
            // Skips drawing when class_310.method_1551(), its field_1687 or its method_1522() is
            // null.
            if (client == null || client.field_1687 == null || client.method_1522() == null) {
                return;
            }

            class_276 framebuffer = client.method_1522();
            if (framebuffer.method_30277() == null || framebuffer.method_30278() == null) {
                return;
            }

            int width = framebuffer.field_1482;
            int height = framebuffer.field_1481;
            if (width <= 0 || height <= 0) {
                return;
            }

            // Textures follow the framebuffer size, so after a resize new copy textures exist
            // before the copies below.
            this.ensureResources(width, height);
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            // Copying the full width by height region of both attachments gives the samplers a
            // snapshot of the frame taken before this pass draws into it.
            encoder.copyTextureToTexture(
                    framebuffer.method_30277(),
                    this.sceneTexture,
                    0,
                    0,
                    0,
                    0,
                    0,
                    width,
                    height
            );
            encoder.copyTextureToTexture(
                    framebuffer.method_30278(),
                    this.depthTexture,
                    0,
                    0,
                    0,
                    0,
                    0,
                    width,
                    height
            );

            // fillUniforms leaves the scratch buffer flipped to its 48 written bytes, and the
            // target buffer must exist before writeToBuffer.
            this.fillUniforms(width, height, module);
            this.ensureUniformBuffer();
            encoder.writeToBuffer(this.uniformBuffer.slice(), this.uniformScratch);

            GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().method_71106(
                    RenderSystem.getModelViewMatrix(),
                    COLOR_MODULATOR,
                    MODEL_OFFSET,
                    TEXTURE_MATRIX,
                    1.0F
            );

            try (RenderPass renderPass = encoder.createRenderPass(
                    () -> "anomatweaks hand shader render",
                    framebuffer.method_71639(),
                    OptionalInt.empty()
            )) {
                renderPass.setPipeline(PIPELINE);
                renderPass.setVertexBuffer(0, this.ensureQuadVertexBuffer());
                renderPass.bindSampler("ColorTexture", this.sceneTextureView);
                renderPass.bindSampler("DepthTexture", this.depthTextureView);
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.setUniform("DynamicTransforms", dynamicTransforms);
                renderPass.setUniform("HandData", this.uniformBuffer);
                // Six vertices, the two triangles from ensureQuadVertexBuffer.
                renderPass.draw(0, 6);
            }
        } catch (Throwable throwable) {
            // Catching Throwable stops any failure from leaving render; logFailure throttles the
            // message.
            this.logFailure("Failed to render hand shader", throwable);
        }
    }

    /**
     * Layout, four floats per group: width, height and two zero pads; then red, green, blue and
     * alpha; then time, opacity, speed and mode ordinal. Time is elapsed seconds times speed, so 3
     * s at speed 0.5 gives 1.5, and speed 0 keeps it at 0.
     */
    private void fillUniforms(int width, int height, HandShaderModule module) {
        this.uniformScratch.clear();
        this.uniformScratch.putFloat((float) width);
        this.uniformScratch.putFloat((float) height);
        this.uniformScratch.putFloat(0.0F);
        this.uniformScratch.putFloat(0.0F);

        ColorSetting.ColorValue color = module.getCurrentColor();
        this.uniformScratch.putFloat(color.red());
        this.uniformScratch.putFloat(color.green());
        this.uniformScratch.putFloat(color.blue());
        this.uniformScratch.putFloat(color.alpha());

        float speed = module.getCurrentSpeed();
        float opacity = module.getCurrentOpacity();
        this.uniformScratch.putFloat((float) ((System.nanoTime() - this.startNanos) / 1_000_000_000.0D * speed));
        this.uniformScratch.putFloat(opacity);
        this.uniformScratch.putFloat(speed);
        this.uniformScratch.putFloat(module.getCurrentModeOrdinal());
        this.uniformScratch.flip();
    }

    private void ensureUniformBuffer() {
        // An existing buffer of at least 64 bytes is reused; a smaller one is closed and replaced.
        if (this.uniformBuffer != null && this.uniformBuffer.size() >= UNIFORM_SIZE) {
            return;
        }

        if (this.uniformBuffer != null) {
            this.uniformBuffer.close();
        }

        this.uniformBuffer = RenderSystem.getDevice().createBuffer(() -> "anomatweaks hand shader uniforms", 128 | 8, UNIFORM_SIZE);
    }

    private void ensureResources(int width, int height) {
        // Reuse needs both textures present and the size unchanged. Otherwise all four texture
        // objects are closed and recreated at the new size.
        if (this.sceneTexture != null && this.depthTexture != null && this.lastWidth == width && this.lastHeight == height) {
            return;
        }

        this.closeTextures();
        this.sceneTexture = RenderSystem.getDevice().createTexture(() -> "anomatweaks hand shader scene", 8 | 4 | 1, TextureFormat.RGBA8, width, height, 1, 1);
        this.sceneTextureView = RenderSystem.getDevice().createTextureView(this.sceneTexture);
        this.depthTexture = RenderSystem.getDevice().createTexture(() -> "anomatweaks hand shader depth", 8 | 4 | 1, TextureFormat.DEPTH32, width, height, 1, 1);
        this.depthTextureView = RenderSystem.getDevice().createTextureView(this.depthTexture);
        this.lastWidth = width;
        this.lastHeight = height;
    }

    private GpuBuffer ensureQuadVertexBuffer() {
        // Built once and reused, since the vertex data never changes.
        if (this.quadVertexBuffer != null) {
            return this.quadVertexBuffer;
        }

        // Six vertices of three floats each
        ByteBuffer buffer = MemoryUtil.memAlloc(72);
        // Two triangles sharing the diagonal from (-1,-1) to (1,1) cover the square from -1 to 1
        // on both axes.
        putVertex(buffer, -1.0F, -1.0F, 0.0F);
        putVertex(buffer, 1.0F, -1.0F, 0.0F);
        putVertex(buffer, 1.0F, 1.0F, 0.0F);
        putVertex(buffer, -1.0F, -1.0F, 0.0F);
        putVertex(buffer, 1.0F, 1.0F, 0.0F);
        putVertex(buffer, -1.0F, 1.0F, 0.0F);
        // Flipping exposes the 72 written bytes for createBuffer.
        buffer.flip();

        this.quadVertexBuffer = RenderSystem.getDevice().createBuffer(() -> "anomatweaks hand shader quad", 32, buffer);
        MemoryUtil.memFree(buffer);
        return this.quadVertexBuffer;
    }

    private static void putVertex(ByteBuffer buffer, float x, float y, float z) {
        buffer.putFloat(x);
        buffer.putFloat(y);
        buffer.putFloat(z);
    }

    private void closeTextures() {
        if (this.sceneTextureView != null) {
            this.sceneTextureView.close();
            this.sceneTextureView = null;
        }
        if (this.sceneTexture != null) {
            this.sceneTexture.close();
            this.sceneTexture = null;
        }
        if (this.depthTextureView != null) {
            this.depthTextureView.close();
            this.depthTextureView = null;
        }
        if (this.depthTexture != null) {
            this.depthTexture.close();
            this.depthTexture = null;
        }

        // Zero never matches a framebuffer that render draws to, since render returns for sizes of
        // zero or below, so the next ensureResources rebuilds.
        this.lastWidth = 0;
        this.lastHeight = 0;
    }

    /**
     * Frees every GPU object but keeps the scratch memory, so the renderer stays usable and
     * rebuilds on the next render.
     */
    public void releaseResources() {
        this.closeTextures();
        if (this.uniformBuffer != null) {
            this.uniformBuffer.close();
            this.uniformBuffer = null;
        }
        if (this.quadVertexBuffer != null) {
            this.quadVertexBuffer.close();
            this.quadVertexBuffer = null;
        }
    }

    /**
     * After a warning at time T, failures before T plus 5000 ms are dropped. The first failure at
     * or after that is logged and becomes the new T.
     */
    private void logFailure(String message, Throwable throwable) {
        long now = System.currentTimeMillis();
        if (now - this.lastErrorLogTime < ERROR_LOG_INTERVAL_MS) {
            return;
        }

        this.lastErrorLogTime = now;
        LOGGER.warn(message, throwable);
    }

    /**
     * Also frees the scratch memory, so render must not be called after close.
     */
    @Override
    public void close() {
        this.releaseResources();
        MemoryUtil.memFree(this.uniformScratch);
    }
}

package com.vallalor.render.backends.gl;

import static org.lwjgl.nanovg.NanoVG.NVG_IMAGE_FLIPY;
import static org.lwjgl.nanovg.NanoVG.nvgDeleteImage;
import static org.lwjgl.nanovg.NanoVGGL3.NVG_ANTIALIAS;
import static org.lwjgl.nanovg.NanoVGGL3.NVG_IMAGE_NODELETE;
import static org.lwjgl.nanovg.NanoVGGL3.nvgCreate;
import static org.lwjgl.nanovg.NanoVGGL3.nvglCreateImageFromHandle;
import static org.lwjgl.opengl.GL33C.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The GPU side of the 2D renderer: the NanoVG context that draws shapes and text, the blur passes that read the
 * framebuffer, and the off-screen layers that rounded clips draw into. Created on the render thread with the GL
 * context current.
 */
@Environment(EnvType.CLIENT)
public final class GlBackend {
    private static final String SHADER_ROOT = "/assets/anomatweaks/shaders/ui/";
    /** Taps on each side of a blur pass, at most. */
    private static final int MAX_BLUR_RADIUS = 32;

    private final long nvg;
    private final int blurProgram;
    private final int maskProgram;
    private final int emptyVertexArray;
    private final Deque<Layer> freeLayers = new ArrayDeque<>();

    public GlBackend() {
        nvg = nvgCreate(NVG_ANTIALIAS);
        if (nvg == 0L) {
            throw new IllegalStateException("NanoVG could not start (is an OpenGL 3.3 context current?)");
        }
        int vertex = compile(GL_VERTEX_SHADER, "fullscreen.vsh");
        blurProgram = link(vertex, compile(GL_FRAGMENT_SHADER, "blur.fsh"));
        maskProgram = link(vertex, compile(GL_FRAGMENT_SHADER, "rounded_mask.fsh"));
        glDeleteShader(vertex);
        emptyVertexArray = glGenVertexArrays();
    }

    /** The NanoVG context. */
    public long nvg() {
        return nvg;
    }

    /** A blurred copy of (part of) the framebuffer, kept at a reduced size; NanoVG draws it as an image. */
    public static final class BlurTarget {
        private final int[] textures = new int[2];
        private final int[] framebuffers = new int[2];
        private int width;
        private int height;
        private int image;

        /** The NanoVG image of the blurred copy (its size stands for the whole screen), or 0 before the first blur. */
        public int image() {
            return image;
        }
    }

    /** How far (px) the blur of a given strength reaches: three standard deviations. */
    public static float blurReach(float strength) {
        return 3.0f * sigma(strength);
    }

    private static float sigma(float strength) {
        return Math.max(0.5f, strength * 0.5f);
    }

    /**
     * Copies the framebuffer region (x, y, w, h in framebuffer pixels, y up) of source into target, reduced, and
     * blurs it with a Gaussian of sigma = strength / 2 px. Pixels of target outside the region are left as they were.
     * Leaves its own framebuffer and viewport bound: the caller rebinds its target.
     */
    public void blur(BlurTarget target, int sourceFramebuffer, int screenWidth, int screenHeight,
                     int x, int y, int w, int h, float strength) {
        float sigma = sigma(strength);
        float reduction = sigma > 6.0f ? 0.25f : sigma > 2.0f ? 0.5f : 1.0f;
        ensureSize(target, Math.max(1, (int) Math.ceil(screenWidth * reduction)),
                Math.max(1, (int) Math.ceil(screenHeight * reduction)));
        float sx = target.width / (float) screenWidth;
        float sy = target.height / (float) screenHeight;
        int dx0 = (int) Math.floor(x * sx);
        int dy0 = (int) Math.floor(y * sy);
        int dx1 = (int) Math.ceil((x + w) * sx);
        int dy1 = (int) Math.ceil((y + h) * sy);

        glDisable(GL_SCISSOR_TEST);
        glColorMask(true, true, true, true);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, sourceFramebuffer);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, target.framebuffers[0]);
        glBlitFramebuffer(x, y, x + w, y + h, dx0, dy0, dx1, dy1, GL_COLOR_BUFFER_BIT, GL_LINEAR);

        glDisable(GL_BLEND);
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        glDisable(GL_STENCIL_TEST);
        glEnable(GL_SCISSOR_TEST);
        glScissor(dx0, dy0, dx1 - dx0, dy1 - dy0);
        glViewport(0, 0, target.width, target.height);
        glUseProgram(blurProgram);
        glBindVertexArray(emptyVertexArray);
        glActiveTexture(GL_TEXTURE0);
        glBindSampler(0, 0);
        float reducedSigma = Math.max(0.5f, sigma * reduction);
        glUniform1i(glGetUniformLocation(blurProgram, "Source"), 0);
        glUniform1f(glGetUniformLocation(blurProgram, "Sigma"), reducedSigma);
        glUniform1i(glGetUniformLocation(blurProgram, "Radius"), Math.min(MAX_BLUR_RADIUS, (int) Math.ceil(reducedSigma * 3.0f)));
        int direction = glGetUniformLocation(blurProgram, "Direction");
        for (int pass = 0; pass < 2; pass++) {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, target.framebuffers[1 - pass]);
            glBindTexture(GL_TEXTURE_2D, target.textures[pass]);
            glUniform2f(direction, pass == 0 ? 1.0f / target.width : 0.0f, pass == 0 ? 0.0f : 1.0f / target.height);
            glDrawArrays(GL_TRIANGLES, 0, 3);
        }
        glDisable(GL_SCISSOR_TEST);
        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);
        glBindVertexArray(0);
    }

    private void ensureSize(BlurTarget target, int width, int height) {
        if (target.width == width && target.height == height) {
            return;
        }
        if (target.image != 0) {
            nvgDeleteImage(nvg, target.image);
            glDeleteFramebuffers(target.framebuffers);
            glDeleteTextures(target.textures);
        }
        for (int i = 0; i < 2; i++) {
            target.textures[i] = createTexture(width, height);
            target.framebuffers[i] = createFramebuffer(target.textures[i], 0);
        }
        target.width = width;
        target.height = height;
        target.image = nvglCreateImageFromHandle(nvg, target.textures[0], width, height, NVG_IMAGE_FLIPY | NVG_IMAGE_NODELETE);
    }

    /** An off-screen canvas of screen size with a stencil buffer (NanoVG fills concave paths through it). */
    public static final class Layer {
        private int texture;
        private int depthStencil;
        private int framebuffer;
        private int width;
        private int height;

        public int framebuffer() {
            return framebuffer;
        }
    }

    /** A cleared layer of the given size whose framebuffer is bound for drawing; clearing is limited to the box. */
    public Layer acquireLayer(int width, int height, int clearX, int clearY, int clearW, int clearH) {
        Layer layer = freeLayers.poll();
        if (layer == null) {
            layer = new Layer();
        }
        if (layer.width != width || layer.height != height) {
            if (layer.framebuffer != 0) {
                deleteLayer(layer);
            }
            layer.texture = createTexture(width, height);
            layer.depthStencil = glGenRenderbuffers();
            glBindRenderbuffer(GL_RENDERBUFFER, layer.depthStencil);
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, width, height);
            glBindRenderbuffer(GL_RENDERBUFFER, 0);
            layer.framebuffer = createFramebuffer(layer.texture, layer.depthStencil);
            layer.width = width;
            layer.height = height;
        }
        glBindFramebuffer(GL_FRAMEBUFFER, layer.framebuffer);
        glEnable(GL_SCISSOR_TEST);
        glScissor(clearX, clearY, Math.max(0, clearW), Math.max(0, clearH));
        glColorMask(true, true, true, true);
        glStencilMask(0xFF);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClearStencil(0);
        glClear(GL_COLOR_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);
        glDisable(GL_SCISSOR_TEST);
        return layer;
    }

    /**
     * Draws the layer into the framebuffer bound for drawing, through the rounded rectangle (x, y, w, h in
     * framebuffer pixels, y up; radii top-left, top-right, bottom-right, bottom-left), limited to the scissor box,
     * then gives the layer back.
     */
    public void compositeLayer(Layer layer, float x, float y, float w, float h, float[] radii,
                               int scissorX, int scissorY, int scissorW, int scissorH) {
        glEnable(GL_SCISSOR_TEST);
        glScissor(scissorX, scissorY, Math.max(0, scissorW), Math.max(0, scissorH));
        glEnable(GL_BLEND);
        glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glBlendEquation(GL_FUNC_ADD);
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        glDisable(GL_STENCIL_TEST);
        glColorMask(true, true, true, true);
        glUseProgram(maskProgram);
        glBindVertexArray(emptyVertexArray);
        glActiveTexture(GL_TEXTURE0);
        glBindSampler(0, 0);
        glBindTexture(GL_TEXTURE_2D, layer.texture);
        glUniform1i(glGetUniformLocation(maskProgram, "Layer"), 0);
        glUniform4f(glGetUniformLocation(maskProgram, "Rect"), x, y, w, h);
        glUniform4f(glGetUniformLocation(maskProgram, "Radii"), radii[0], radii[1], radii[2], radii[3]);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);
        glBindVertexArray(0);
        glDisable(GL_SCISSOR_TEST);
        freeLayers.push(layer);
    }

    private static void deleteLayer(Layer layer) {
        glDeleteFramebuffers(layer.framebuffer);
        glDeleteRenderbuffers(layer.depthStencil);
        glDeleteTextures(layer.texture);
    }

    private static int createTexture(int width, int height) {
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glBindTexture(GL_TEXTURE_2D, 0);
        return texture;
    }

    private static int createFramebuffer(int texture, int depthStencil) {
        int framebuffer = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
        if (depthStencil != 0) {
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_STENCIL_ATTACHMENT, GL_RENDERBUFFER, depthStencil);
        }
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Off-screen framebuffer is incomplete");
        }
        return framebuffer;
    }

    private static int compile(int type, String name) {
        String source;
        try (InputStream in = GlBackend.class.getResourceAsStream(SHADER_ROOT + name)) {
            if (in == null) {
                throw new IllegalStateException("Missing shader " + SHADER_ROOT + name);
            }
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read shader " + name, e);
        }
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
            throw new IllegalStateException("Shader " + name + " does not compile: " + glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static int link(int vertex, int fragment) {
        int program = glCreateProgram();
        glAttachShader(program, vertex);
        glAttachShader(program, fragment);
        glLinkProgram(program);
        glDeleteShader(fragment);
        if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
            throw new IllegalStateException("Shader program does not link: " + glGetProgramInfoLog(program));
        }
        return program;
    }
}

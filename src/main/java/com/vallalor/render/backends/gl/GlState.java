/*
 * Saves a fixed set of OpenGL state into a Snapshot with push and writes it back with pop, on the
 * thread that owns the context. Enable flags and single integer values are read in table order
 * into parallel arrays. Viewport, scissor box, clear colour, colour mask, element buffer, uniform
 * binding point 0 and the texture and sampler on unit 0 are kept in their own fields. pop looks
 * each integer up by its enum through Snapshot.value, so any value pop restores must be listed in
 * INTEGERS.
 */
package com.vallalor.render.backends.gl;

import static org.lwjgl.opengl.GL33C.*;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Saves and restores the OpenGL state that the mod's 2D pass changes (NanoVG, the blur passes and the clip
 * layers), so the game's own state tracking stays true after it. Render thread only.
 */
@Environment(EnvType.CLIENT)
public final class GlState {
    /**
     * Index i of Snapshot.enabled holds the flag for CAPABILITIES[i], so the two orders must stay
     * in step.
     */
    private static final int[] CAPABILITIES = {GL_BLEND, GL_DEPTH_TEST, GL_CULL_FACE, GL_SCISSOR_TEST, GL_STENCIL_TEST};
    /**
     * Each name's value lands at the same index in Snapshot.values; a name listed twice is
     * harmless, since value returns the first match.
     */
    private static final int[] INTEGERS = {
            GL_CURRENT_PROGRAM, GL_VERTEX_ARRAY_BINDING, GL_ARRAY_BUFFER_BINDING, GL_UNIFORM_BUFFER_BINDING,
            GL_DRAW_FRAMEBUFFER_BINDING, GL_READ_FRAMEBUFFER_BINDING, GL_RENDERBUFFER_BINDING, GL_ACTIVE_TEXTURE,
            GL_BLEND_SRC_RGB, GL_BLEND_DST_RGB, GL_BLEND_SRC_ALPHA, GL_BLEND_DST_ALPHA,
            GL_BLEND_EQUATION_RGB, GL_BLEND_EQUATION_ALPHA, GL_DEPTH_WRITEMASK, GL_CULL_FACE_MODE, GL_FRONT_FACE,
            GL_STENCIL_FUNC, GL_STENCIL_REF, GL_STENCIL_VALUE_MASK, GL_STENCIL_WRITEMASK,
            GL_STENCIL_FAIL, GL_STENCIL_PASS_DEPTH_FAIL, GL_STENCIL_PASS_DEPTH_PASS, GL_STENCIL_CLEAR_VALUE,
            GL_UNPACK_ALIGNMENT, GL_UNPACK_ROW_LENGTH, GL_UNPACK_SKIP_PIXELS, GL_UNPACK_SKIP_ROWS
    };

    private GlState() {
    }

    /** What {@link #push()} read; handed back to {@link #pop(Snapshot)}. */
    public static final class Snapshot {
        private final boolean[] enabled = new boolean[CAPABILITIES.length];
        private final int[] values = new int[INTEGERS.length];
        private final int[] viewport = new int[4];
        private final int[] scissorBox = new int[4];
        private final boolean[] colorMask = new boolean[4];
        private final float[] clearColor = new float[4];
        private int texture0;
        private int sampler0;
        private int elementBuffer;
        private int uniformBuffer0;
        private long uniformBuffer0Start;
        private long uniformBuffer0Size;

        private Snapshot() {
        }

        /**
         * A linear scan over the table; asking for a name not listed, such as GL_VIEWPORT, throws
         * rather than restoring a wrong value.
         */
        private int value(int name) {
            for (int i = 0; i < INTEGERS.length; i++) {
                if (INTEGERS[i] == name) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("not saved: " + name);
        }
    }

    /**
     * The returned snapshot is independent of earlier ones, so nested push/pop pairs work as long
     * as they are popped in reverse order.
     */
    public static Snapshot push() {
        Snapshot s = new Snapshot();
        for (int i = 0; i < CAPABILITIES.length; i++) {
            s.enabled[i] = glIsEnabled(CAPABILITIES[i]);
        }
        for (int i = 0; i < INTEGERS.length; i++) {
            s.values[i] = glGetInteger(INTEGERS[i]);
        }
        glGetIntegerv(GL_VIEWPORT, s.viewport);
        glGetIntegerv(GL_SCISSOR_BOX, s.scissorBox);
        glGetFloatv(GL_COLOR_CLEAR_VALUE, s.clearColor);
        // GL reports the colour write mask as integers, and glColorMask in pop needs booleans, so
        // nonzero maps to true.
        int[] mask = new int[4];
        glGetIntegerv(GL_COLOR_WRITEMASK, mask);
        for (int i = 0; i < 4; i++) {
            s.colorMask[i] = mask[i] != 0;
        }
        s.elementBuffer = glGetInteger(GL_ELEMENT_ARRAY_BUFFER_BINDING);
        // Indexed binding point 0 is separate from the generic GL_UNIFORM_BUFFER binding saved in
        // INTEGERS, and both are kept.
        s.uniformBuffer0 = glGetIntegeri(GL_UNIFORM_BUFFER_BINDING, 0);
        s.uniformBuffer0Start = glGetInteger64i(GL_UNIFORM_BUFFER_START, 0);
        s.uniformBuffer0Size = glGetInteger64i(GL_UNIFORM_BUFFER_SIZE, 0);
        // Texture and sampler queries read the active unit, so unit 0 is selected briefly. The
        // INTEGERS loop has already saved the previous unit, and restoring it here leaves push
        // with no visible effect.
        glActiveTexture(GL_TEXTURE0);
        s.texture0 = glGetInteger(GL_TEXTURE_BINDING_2D);
        s.sampler0 = glGetInteger(GL_SAMPLER_BINDING);
        glActiveTexture(s.value(GL_ACTIVE_TEXTURE));
        return s;
    }

    public static void pop(Snapshot s) {
        // A null snapshot makes pop a no-op.
        if (s == null) {
            return;
        }
        for (int i = 0; i < CAPABILITIES.length; i++) {
            if (s.enabled[i]) {
                glEnable(CAPABILITIES[i]);
            } else {
                glDisable(CAPABILITIES[i]);
            }
        }
        glUseProgram(s.value(GL_CURRENT_PROGRAM));
        glBindVertexArray(s.value(GL_VERTEX_ARRAY_BINDING));
        // The element buffer belongs to the vertex array bound just above.
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, s.elementBuffer);
        glBindBuffer(GL_ARRAY_BUFFER, s.value(GL_ARRAY_BUFFER_BINDING));
        // A buffer bound with glBindBufferBase reports size 0, and glBindBufferRange rejects size
        // 0. The base form is therefore used for that case and binds the whole buffer.
        if (s.uniformBuffer0Size > 0L) {
            glBindBufferRange(GL_UNIFORM_BUFFER, 0, s.uniformBuffer0, s.uniformBuffer0Start, s.uniformBuffer0Size);
        } else {
            glBindBufferBase(GL_UNIFORM_BUFFER, 0, s.uniformBuffer0);
        }
        // Indexed binds also overwrite the generic uniform buffer binding, so it has to be
        // restored after them.
        glBindBuffer(GL_UNIFORM_BUFFER, s.value(GL_UNIFORM_BUFFER_BINDING));
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, s.value(GL_DRAW_FRAMEBUFFER_BINDING));
        glBindFramebuffer(GL_READ_FRAMEBUFFER, s.value(GL_READ_FRAMEBUFFER_BINDING));
        glBindRenderbuffer(GL_RENDERBUFFER, s.value(GL_RENDERBUFFER_BINDING));
        // The same unit-0 switch as in push. The saved active unit is set back last, so later
        // texture calls hit the caller's unit.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, s.texture0);
        glBindSampler(0, s.sampler0);
        glActiveTexture(s.value(GL_ACTIVE_TEXTURE));
        glBlendFuncSeparate(s.value(GL_BLEND_SRC_RGB), s.value(GL_BLEND_DST_RGB),
                s.value(GL_BLEND_SRC_ALPHA), s.value(GL_BLEND_DST_ALPHA));
        glBlendEquationSeparate(s.value(GL_BLEND_EQUATION_RGB), s.value(GL_BLEND_EQUATION_ALPHA));
        // GL_DEPTH_WRITEMASK was read as an integer, so nonzero stands for GL_TRUE.
        glDepthMask(s.value(GL_DEPTH_WRITEMASK) != 0);
        glCullFace(s.value(GL_CULL_FACE_MODE));
        glFrontFace(s.value(GL_FRONT_FACE));
        glStencilFunc(s.value(GL_STENCIL_FUNC), s.value(GL_STENCIL_REF), s.value(GL_STENCIL_VALUE_MASK));
        glStencilMask(s.value(GL_STENCIL_WRITEMASK));
        glStencilOp(s.value(GL_STENCIL_FAIL), s.value(GL_STENCIL_PASS_DEPTH_FAIL), s.value(GL_STENCIL_PASS_DEPTH_PASS));
        glClearStencil(s.value(GL_STENCIL_CLEAR_VALUE));
        glColorMask(s.colorMask[0], s.colorMask[1], s.colorMask[2], s.colorMask[3]);
        glClearColor(s.clearColor[0], s.clearColor[1], s.clearColor[2], s.clearColor[3]);
        glViewport(s.viewport[0], s.viewport[1], s.viewport[2], s.viewport[3]);
        // The scissor box is written back even when the scissor test was off, because a later
        // glEnable would use it.
        glScissor(s.scissorBox[0], s.scissorBox[1], s.scissorBox[2], s.scissorBox[3]);
        glPixelStorei(GL_UNPACK_ALIGNMENT, s.value(GL_UNPACK_ALIGNMENT));
        glPixelStorei(GL_UNPACK_ROW_LENGTH, s.value(GL_UNPACK_ROW_LENGTH));
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, s.value(GL_UNPACK_SKIP_PIXELS));
        glPixelStorei(GL_UNPACK_SKIP_ROWS, s.value(GL_UNPACK_SKIP_ROWS));
    }
}

package com.vallalor.render.core;

import static org.lwjgl.nanovg.NanoVG.*;
import static org.lwjgl.opengl.GL33C.*;

import com.vallalor.render.backends.gl.GlBackend;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.TextRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.nanovg.NVGColor;
import org.lwjgl.nanovg.NVGPaint;
import org.lwjgl.system.MemoryUtil;

/**
 * Immediate-mode 2D renderer on NanoVG, in framebuffer pixels with the origin at the top left. Colours are ARGB
 * ints; text y is the baseline. Primitives queue between {@link #begin} and {@link #end} and are drawn on
 * {@link #flush}, {@link #end} and before anything that reads the framebuffer.
 * <p>
 * Three stacks shape what is drawn: alpha (each push multiplies), transform (each push applies before the
 * current one, as a matrix stack does) and clip (each push intersects, in the coordinates current at the push).
 * A rounded clip draws its contents into an off-screen layer that is masked onto the target when it is popped.
 * The blur calls blur a copy of what the framebuffer holds and draw it back inside rounded rectangles.
 */
@Environment(EnvType.CLIENT)
public final class Renderer2D {
    private static final float[] IDENTITY = {1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};

    private final GlBackend backend;
    private final long nvg;
    private final TextRenderer textRenderer = new TextRenderer();
    private final NVGColor innerColor = NVGColor.malloc();
    private final NVGColor outerColor = NVGColor.malloc();
    private final NVGPaint paint = NVGPaint.malloc();
    private final GlBackend.BlurTarget screenBlur = new GlBackend.BlurTarget();
    private final GlBackend.BlurTarget regionBlur = new GlBackend.BlurTarget();
    /** 2×2 images for four-colour gradients; each gradient queued in one NanoVG frame needs its own. */
    private final List<Integer> gradientImages = new ArrayList<>();
    private final ByteBuffer gradientPixels = MemoryUtil.memAlloc(16);
    private int gradientImagesUsed;

    private int viewportWidth;
    private int viewportHeight;
    private int baseFramebuffer;
    private boolean frameActive;
    private boolean stateDirty = true;

    private float alpha = 1.0f;
    private final Deque<Float> alphaStack = new ArrayDeque<>();
    private float[] transform = IDENTITY.clone();
    private final Deque<float[]> transformStack = new ArrayDeque<>();
    private final Deque<Clip> clipStack = new ArrayDeque<>();

    private boolean screenBlurValid;
    private float screenBlurStrength;

    /**
     * One clip: its bounds on screen (intersected with the enclosing clips) and, for a rounded clip, the layer its
     * contents go to, its own rectangle on screen and its corner radii (top-left, top-right, bottom-right, bottom-left).
     */
    private record Clip(float[] bounds, GlBackend.Layer layer, float[] rect, float[] radii) {
    }

    public Renderer2D(GlBackend backend) {
        this.backend = backend;
        this.nvg = backend.nvg();
    }

    // ---------------------------------------------------------------- frame

    /** Starts a frame on a viewportWidth × viewportHeight canvas drawn into the framebuffer bound now. */
    public void begin(int viewportWidth, int viewportHeight) {
        if (frameActive) {
            end();
        }
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        baseFramebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        resetStacks();
        screenBlurValid = false;
        glViewport(0, 0, viewportWidth, viewportHeight);
        // NanoVG's textures carry their own filtering, and its concave fills expect a zeroed stencil.
        glBindSampler(0, 0);
        glDisable(GL_SCISSOR_TEST);
        glStencilMask(0xFF);
        glClearStencil(0);
        glClear(GL_STENCIL_BUFFER_BIT);
        frameActive = true;
        startNvgFrame();
    }

    /** Draws what is queued and ends the frame; clips left open are closed. */
    public void end() {
        if (!frameActive) {
            return;
        }
        while (!clipStack.isEmpty()) {
            popClipRect();
        }
        finishNvgFrame();
        frameActive = false;
        resetStacks();
    }

    /** Draws everything queued so far without ending the frame. */
    public void flush() {
        if (frameActive) {
            finishNvgFrame();
            startNvgFrame();
        }
    }

    // ---------------------------------------------------------------- shapes

    public void rect(float x, float y, float w, float h, int color) {
        rect(x, y, w, h, 0.0f, 0.0f, 0.0f, 0.0f, color);
    }

    public void rect(float x, float y, float w, float h, float radius, int color) {
        rect(x, y, w, h, radius, radius, radius, radius, color);
    }

    /** A filled rectangle with its own radius at each corner: top-left, top-right, bottom-right, bottom-left. */
    public void rect(float x, float y, float w, float h,
                     float rTopLeft, float rTopRight, float rBottomRight, float rBottomLeft, int color) {
        if (!canDraw(color) || w <= 0.0f || h <= 0.0f) {
            return;
        }
        applyState();
        nvgBeginPath(nvg);
        roundedRect(x, y, w, h, rTopLeft, rTopRight, rBottomRight, rBottomLeft);
        nvgFillColor(nvg, color(innerColor, color));
        nvgFill(nvg);
    }

    /** An outline of the given thickness lying inside the box. */
    public void rectOutline(float x, float y, float w, float h, float radius, int color, float thickness) {
        if (!canDraw(color) || w <= 0.0f || h <= 0.0f || thickness <= 0.0f) {
            return;
        }
        float t = Math.min(thickness, Math.min(w, h) * 0.5f);
        float half = t * 0.5f;
        float inner = Math.max(0.0f, radius - half);
        applyState();
        nvgBeginPath(nvg);
        roundedRect(x + half, y + half, w - t, h - t, inner, inner, inner, inner);
        nvgStrokeWidth(nvg, t);
        nvgStrokeColor(nvg, color(innerColor, color));
        nvgStroke(nvg);
    }

    public void gradient(float x, float y, float w, float h, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        gradient(x, y, w, h, 0.0f, topLeft, topRight, bottomRight, bottomLeft);
    }

    /** A rounded rectangle whose colour blends bilinearly between its four corner colours. */
    public void gradient(float x, float y, float w, float h, float radius,
                         int topLeft, int topRight, int bottomRight, int bottomLeft) {
        if (!frameActive || w <= 0.0f || h <= 0.0f || ((topLeft | topRight | bottomRight | bottomLeft) >>> 24) == 0) {
            return;
        }
        // A 2×2 image stretched so that its texel centres sit on the corners: bilinear filtering does the blend.
        gradientPixels.clear();
        putPremultiplied(topLeft);
        putPremultiplied(topRight);
        putPremultiplied(bottomLeft);
        putPremultiplied(bottomRight);
        gradientPixels.flip();
        int image;
        if (gradientImagesUsed < gradientImages.size()) {
            image = gradientImages.get(gradientImagesUsed);
            nvgUpdateImage(nvg, image, gradientPixels);
        } else {
            image = nvgCreateImageRGBA(nvg, 2, 2, NVG_IMAGE_PREMULTIPLIED, gradientPixels);
            gradientImages.add(image);
        }
        gradientImagesUsed++;
        applyState();
        nvgImagePattern(nvg, x - w * 0.5f, y - h * 0.5f, w * 2.0f, h * 2.0f, 0.0f, image, 1.0f, paint);
        nvgBeginPath(nvg);
        roundedRect(x, y, w, h, radius, radius, radius, radius);
        nvgFillPaint(nvg, paint);
        nvgFill(nvg);
    }

    /**
     * A soft shadow around a rounded box, not under it: the box grown by spread, with an edge that fades over
     * blurStrength pixels on either side.
     */
    public void shadow(float x, float y, float w, float h, float radius, float blurStrength, float spread, int color) {
        float blur = Math.max(0.0f, blurStrength);
        float grow = Math.max(0.0f, spread);
        if (!canDraw(color) || w <= 0.0f || h <= 0.0f || (blur <= 0.0f && grow <= 0.0f)) {
            return;
        }
        float sx = x - grow;
        float sy = y - grow;
        float sw = w + grow * 2.0f;
        float sh = h + grow * 2.0f;
        float shadowRadius = clampRadius(radius + grow, Math.min(sw, sh) * 0.5f);
        applyState();
        nvgBoxGradient(nvg, sx, sy, sw, sh, shadowRadius, Math.max(0.01f, blur * 2.0f),
                color(innerColor, color), color(outerColor, color & 0x00FFFFFF), paint);
        nvgBeginPath(nvg);
        nvgRect(nvg, sx - blur, sy - blur, sw + blur * 2.0f, sh + blur * 2.0f);
        roundedRect(x, y, w, h, radius, radius, radius, radius);
        nvgPathWinding(nvg, NVG_HOLE);
        nvgFillPaint(nvg, paint);
        nvgFill(nvg);
    }

    /**
     * A filled disc, or the pie slice from start to end, fractions of a full turn (0..1) clockwise from the top.
     */
    public void circle(float centerX, float centerY, float radius, float start, float end, int color) {
        float from = clamp01(Math.min(start, end));
        float to = clamp01(Math.max(start, end));
        if (!canDraw(color) || radius <= 0.0f || to <= from) {
            return;
        }
        applyState();
        nvgBeginPath(nvg);
        if (to - from >= 1.0f) {
            nvgCircle(nvg, centerX, centerY, radius);
        } else {
            float top = (float) (-Math.PI / 2.0);
            float turn = (float) (Math.PI * 2.0);
            nvgMoveTo(nvg, centerX, centerY);
            nvgArc(nvg, centerX, centerY, radius, top + from * turn, top + to * turn, NVG_CW);
            nvgClosePath(nvg);
        }
        nvgFillColor(nvg, color(innerColor, color));
        nvgFill(nvg);
    }

    // ---------------------------------------------------------------- text

    public void text(FontObject font, float x, float baselineY, float size, String text, int color) {
        text(font, x, baselineY, size, text, color, "l");
    }

    /** Text with its baseline at baselineY; x is its left edge, centre or right edge for align "l", "c" or "r". */
    public void text(FontObject font, float x, float baselineY, float size, String text, int color, String align) {
        if (!canDraw(color) || font == null || text == null || text.isEmpty() || size <= 0.0f) {
            return;
        }
        applyState();
        nvgFillColor(nvg, color(innerColor, color));
        textRenderer.draw(nvg, font, x, baselineY, size, text, align);
    }

    /** The advance width of text and the font's line height (ascender to descender) at size. */
    public TextRenderer.TextMetrics measureText(FontObject font, String text, float size) {
        return textRenderer.measure(font, text, size);
    }

    // ---------------------------------------------------------------- alpha stack

    public void pushAlpha(float alpha) {
        alphaStack.push(this.alpha);
        this.alpha *= clamp01(alpha);
        stateDirty = true;
    }

    public void popAlpha() {
        if (!alphaStack.isEmpty()) {
            alpha = alphaStack.pop();
            stateDirty = true;
        }
    }

    // ---------------------------------------------------------------- clip stack

    /** Clips to a rectangle given in the current coordinates (its bounding box on screen when rotated). */
    public void pushClipRect(float x, float y, float width, float height) {
        clipStack.push(new Clip(intersectWithClip(transformedBounds(x, y, width, height)), null, null, null));
        stateDirty = true;
    }

    /** Clips to a rounded rectangle given in the current coordinates. */
    public void pushRoundedClipRect(float x, float y, float w, float h,
                                    float rTopLeft, float rTopRight, float rBottomRight, float rBottomLeft) {
        if (!frameActive) {
            pushClipRect(x, y, w, h);
            return;
        }
        float[] rect = transformedBounds(x, y, w, h);
        float scale = (float) Math.sqrt(Math.abs(transform[0] * transform[3] - transform[2] * transform[1]));
        float max = Math.max(0.0f, Math.min(w, h) * 0.5f);
        float[] radii = {clampRadius(rTopLeft, max) * scale, clampRadius(rTopRight, max) * scale,
                clampRadius(rBottomRight, max) * scale, clampRadius(rBottomLeft, max) * scale};
        float[] bounds = intersectWithClip(rect.clone());
        finishNvgFrame();
        int[] box = glBox(bounds);
        GlBackend.Layer layer = backend.acquireLayer(viewportWidth, viewportHeight, box[0], box[1], box[2], box[3]);
        clipStack.push(new Clip(bounds, layer, rect, radii));
        startNvgFrame();
    }

    /** Pops the innermost clip, rectangular or rounded. */
    public void popClipRect() {
        Clip clip = clipStack.poll();
        if (clip == null) {
            return;
        }
        stateDirty = true;
        if (clip.layer() == null) {
            return;
        }
        finishNvgFrame();
        bindTarget();
        float[] rect = clip.rect();
        int[] box = glBox(clip.bounds());
        backend.compositeLayer(clip.layer(), rect[0], viewportHeight - rect[3], rect[2] - rect[0], rect[3] - rect[1],
                clip.radii(), box[0], box[1], box[2], box[3]);
        startNvgFrame();
    }

    // ---------------------------------------------------------------- transform stack

    public void pushTranslation(float dx, float dy) {
        pushTransform(new float[] {1.0f, 0.0f, 0.0f, 1.0f, dx, dy});
    }

    public void pushScale(float scale, float pivotX, float pivotY) {
        pushScale(scale, scale, pivotX, pivotY);
    }

    /** Scales about the pivot (px, py), which stays where it is. */
    public void pushScale(float scaleX, float scaleY, float pivotX, float pivotY) {
        pushTransform(new float[] {scaleX, 0.0f, 0.0f, scaleY, pivotX - scaleX * pivotX, pivotY - scaleY * pivotY});
    }

    /** Rotates clockwise on screen by degrees about the current origin. */
    public void pushRotation(float degrees) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        pushTransform(new float[] {cos, sin, -sin, cos, 0.0f, 0.0f});
    }

    /** Pops the last transform pushed, whatever its kind (as do popScale and popRotation). */
    public void popTransform() {
        if (!transformStack.isEmpty()) {
            transform = transformStack.pop();
            stateDirty = true;
        }
    }

    public void popScale() {
        popTransform();
    }

    public void popRotation() {
        popTransform();
    }

    // ---------------------------------------------------------------- backdrop blur

    /**
     * Blurs a copy of the whole framebuffer as it stands, unless one of this strength was already made this frame
     * and not invalidated since.
     */
    public void prepareBlur(float strength) {
        if (!frameActive || strength <= 0.0f || (screenBlurValid && screenBlurStrength == strength)) {
            return;
        }
        runBlur(screenBlur, 0, 0, viewportWidth, viewportHeight, strength);
        screenBlurValid = true;
        screenBlurStrength = strength;
    }

    /** Draws the part of the screen blur under the rounded rectangle; the last one made, if none was this frame. */
    public void blur(float x, float y, float w, float h, float radius, float alpha) {
        drawBlurred(screenBlur, x, y, w, h, radius, alpha);
    }

    /** Blurs a copy of the framebuffer under one rectangle (in current coordinates). */
    public void prepareBlurRegion(float x, float y, float w, float h, float strength) {
        if (!frameActive || strength <= 0.0f || w <= 0.0f || h <= 0.0f) {
            return;
        }
        float[] b = transformedBounds(x, y, w, h);
        float reach = GlBackend.blurReach(strength) + 1.0f;
        int left = clamp((int) Math.floor(b[0] - reach), 0, viewportWidth);
        int top = clamp((int) Math.floor(b[1] - reach), 0, viewportHeight);
        int right = clamp((int) Math.ceil(b[2] + reach), 0, viewportWidth);
        int bottom = clamp((int) Math.ceil(b[3] + reach), 0, viewportHeight);
        if (right > left && bottom > top) {
            runBlur(regionBlur, left, viewportHeight - bottom, right - left, bottom - top, strength);
        }
    }

    /** Draws (part of) the last prepared region blur under the rounded rectangle. */
    public void blurRegion(float x, float y, float w, float h, float radius, float alpha) {
        drawBlurred(regionBlur, x, y, w, h, radius, alpha);
    }

    /** Drops the screen blur of this frame, so the next prepareBlur captures again. */
    public void invalidateScreenBlur() {
        screenBlurValid = false;
    }

    private void runBlur(GlBackend.BlurTarget target, int x, int y, int w, int h, float strength) {
        finishNvgFrame();
        backend.blur(target, baseFramebuffer, viewportWidth, viewportHeight, x, y, w, h, strength);
        bindTarget();
        startNvgFrame();
    }

    private void drawBlurred(GlBackend.BlurTarget target, float x, float y, float w, float h, float radius, float alpha) {
        float det = transform[0] * transform[3] - transform[2] * transform[1];
        if (!frameActive || target.image() == 0 || w <= 0.0f || h <= 0.0f || alpha <= 0.0f || Math.abs(det) < 1.0e-6f) {
            return;
        }
        applyState();
        nvgImagePattern(nvg, 0.0f, 0.0f, viewportWidth, viewportHeight, 0.0f, target.image(), clamp01(alpha), paint);
        // The copy lies in screen pixels: undo the current transform, which NanoVG applies to the pattern.
        float[] m = transform;
        float[] inverse = {m[3] / det, -m[1] / det, -m[2] / det, m[0] / det,
                (m[2] * m[5] - m[3] * m[4]) / det, (m[1] * m[4] - m[0] * m[5]) / det};
        for (int i = 0; i < 6; i++) {
            paint.xform(i, inverse[i]);
        }
        nvgBeginPath(nvg);
        roundedRect(x, y, w, h, radius, radius, radius, radius);
        nvgFillPaint(nvg, paint);
        nvgFill(nvg);
    }

    // ---------------------------------------------------------------- internals

    private boolean canDraw(int color) {
        return frameActive && (color >>> 24) != 0;
    }

    private void startNvgFrame() {
        nvgBeginFrame(nvg, viewportWidth, viewportHeight, 1.0f);
        stateDirty = true;
    }

    private void finishNvgFrame() {
        nvgEndFrame(nvg);
        gradientImagesUsed = 0;
    }

    /** Hands the current transform, clip and alpha to NanoVG (its state starts afresh with each NanoVG frame). */
    private void applyState() {
        if (!stateDirty) {
            return;
        }
        nvgResetTransform(nvg);
        Clip clip = clipStack.peek();
        if (clip == null) {
            nvgResetScissor(nvg);
        } else {
            float[] b = clip.bounds();
            nvgScissor(nvg, b[0], b[1], Math.max(0.0f, b[2] - b[0]), Math.max(0.0f, b[3] - b[1]));
        }
        float[] m = transform;
        nvgTransform(nvg, m[0], m[1], m[2], m[3], m[4], m[5]);
        nvgGlobalAlpha(nvg, alpha);
        stateDirty = false;
    }

    /** Binds the framebuffer drawing goes to now: the innermost rounded clip's layer, else the frame's own. */
    private void bindTarget() {
        int target = baseFramebuffer;
        for (Clip clip : clipStack) {
            if (clip.layer() != null) {
                target = clip.layer().framebuffer();
                break;
            }
        }
        glBindFramebuffer(GL_FRAMEBUFFER, target);
        glViewport(0, 0, viewportWidth, viewportHeight);
    }

    private void resetStacks() {
        alpha = 1.0f;
        alphaStack.clear();
        transform = IDENTITY.clone();
        transformStack.clear();
        clipStack.clear();
        stateDirty = true;
    }

    private void pushTransform(float[] local) {
        transformStack.push(transform);
        transform = compose(local, transform);
        stateDirty = true;
    }

    /** The affine map that applies first, then then (NanoVG's layout: x' = a·x + c·y + e, y' = b·x + d·y + f). */
    private static float[] compose(float[] first, float[] then) {
        return new float[] {
                first[0] * then[0] + first[1] * then[2],
                first[0] * then[1] + first[1] * then[3],
                first[2] * then[0] + first[3] * then[2],
                first[2] * then[1] + first[3] * then[3],
                first[4] * then[0] + first[5] * then[2] + then[4],
                first[4] * then[1] + first[5] * then[3] + then[5]};
    }

    /** The screen bounding box (minX, minY, maxX, maxY) of a rectangle in the current coordinates. */
    private float[] transformedBounds(float x, float y, float w, float h) {
        float[] m = transform;
        float[] xs = {x, x + w, x, x + w};
        float[] ys = {y, y, y + h, y + h};
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < 4; i++) {
            float sx = m[0] * xs[i] + m[2] * ys[i] + m[4];
            float sy = m[1] * xs[i] + m[3] * ys[i] + m[5];
            b[0] = Math.min(b[0], sx);
            b[1] = Math.min(b[1], sy);
            b[2] = Math.max(b[2], sx);
            b[3] = Math.max(b[3], sy);
        }
        return b;
    }

    private float[] intersectWithClip(float[] b) {
        Clip parent = clipStack.peek();
        if (parent != null) {
            float[] p = parent.bounds();
            b[0] = Math.max(b[0], p[0]);
            b[1] = Math.max(b[1], p[1]);
            b[2] = Math.min(b[2], p[2]);
            b[3] = Math.min(b[3], p[3]);
        }
        return b;
    }

    /** Whole framebuffer pixels covering screen bounds, as a GL box (x, y from the bottom, width, height). */
    private int[] glBox(float[] bounds) {
        int left = clamp((int) Math.floor(bounds[0]), 0, viewportWidth);
        int top = clamp((int) Math.floor(bounds[1]), 0, viewportHeight);
        int right = clamp((int) Math.ceil(bounds[2]), left, viewportWidth);
        int bottom = clamp((int) Math.ceil(bounds[3]), top, viewportHeight);
        return new int[] {left, viewportHeight - bottom, right - left, bottom - top};
    }

    private void roundedRect(float x, float y, float w, float h, float tl, float tr, float br, float bl) {
        float max = Math.max(0.0f, Math.min(w, h) * 0.5f);
        nvgRoundedRectVarying(nvg, x, y, w, h,
                clampRadius(tl, max), clampRadius(tr, max), clampRadius(br, max), clampRadius(bl, max));
    }

    private void putPremultiplied(int argb) {
        int a = argb >>> 24;
        gradientPixels.put((byte) (((argb >> 16) & 0xFF) * a / 255))
                .put((byte) (((argb >> 8) & 0xFF) * a / 255))
                .put((byte) ((argb & 0xFF) * a / 255))
                .put((byte) a);
    }

    private static NVGColor color(NVGColor target, int argb) {
        return target.r(((argb >> 16) & 0xFF) / 255.0f)
                .g(((argb >> 8) & 0xFF) / 255.0f)
                .b((argb & 0xFF) / 255.0f)
                .a((argb >>> 24) / 255.0f);
    }

    private static float clampRadius(float radius, float max) {
        return Math.max(0.0f, Math.min(radius, max));
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}

/*
 * Renders single frames with Renderer2D into a hidden 200 by 120 class_1041 window and reads the
 * framebuffer back to check pixels. openWindow creates the window first and then the GlBackend,
 * Renderer2D and FontRegistry. frame clears to black, brackets begin, draw and end inside a
 * GlState push and pop, and converts GL's bottom-up rows into a top-down array of 0xRRGGBB ints.
 * red and anyLit index that array as y * WIDTH + x.
 */
package com.vallalor.render.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL33C.*;

import com.vallalor.render.backends.gl.GlBackend;
import com.vallalor.render.backends.gl.GlState;
import com.vallalor.render.text.FontRegistry;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.minecraft.class_1041;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;

/** The 2D renderer drawing into a hidden stand-in window, set up as Anoma does on its first frame. */
class Renderer2DTest {
    private static final int WIDTH = 200;
    private static final int HEIGHT = 120;

    private static class_1041 window;
    private static Renderer2D renderer;

    @BeforeAll
    static void openWindow() {
        // The window is created before any other GL work in this class.
        window = new class_1041(WIDTH, HEIGHT, "renderer test", false);
        GlBackend backend = new GlBackend();
        renderer = new Renderer2D(backend);
        FontRegistry.initialize(backend, renderer);
    }

    @AfterAll
    static void closeWindow() {
        window.close();
    }

    /** Clears to black, draws one frame inside the GL state guard and reads the framebuffer back (top row first). */
    private static int[] frame(Consumer<Renderer2D> draw) {
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT);
        // The snapshot is popped in finally, so a draw that throws still restores GL state for the
        // next frame.
        GlState.Snapshot snapshot = GlState.push();
        try {
            renderer.begin(WIDTH, HEIGHT);
            draw.accept(renderer);
            renderer.end();
        } finally {
            GlState.pop(snapshot);
        }
        ByteBuffer pixels = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        glReadPixels(0, 0, WIDTH, HEIGHT, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        int[] rgb = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // GL rows start at the bottom, so screen row y is read from row HEIGHT - 1 - y;
                // for example, y = 0 reads row 119.
                int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
                // The alpha byte is dropped, so an untouched pixel is 0 and anyLit treats any
                // non-zero value as drawn.
                rgb[y * WIDTH + x] = (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | (pixels.get(i + 2) & 0xFF);
            }
        }
        return rgb;
    }

    private static int red(int[] frame, int x, int y) {
        return frame[y * WIDTH + x] >> 16 & 0xFF;
    }

    /**
     * The box is half-open: x runs from x0 to x1 - 1 and y from y0 to y1 - 1.
     */
    private static boolean anyLit(int[] frame, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (frame[y * WIDTH + x] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void rectAndTextChangeThePixelsInsideTheirBoxOnly() {
        // The rect covers x 20 to 59 and y 30 to 49. Samples near its top-left and bottom-right
        // corners must be red, and pixels at row 29 and column 61 must stay black.
        int[] rect = frame(r -> r.rect(20, 30, 40, 20, 0xFFFF0000));
        assertEquals(255, red(rect, 21, 31));
        assertEquals(255, red(rect, 58, 48));
        assertEquals(0, rect[29 * WIDTH + 40]);
        assertEquals(0, rect[40 * WIDTH + 61]);
        // Nothing may be lit in rows 0 to 28 or 51 to 119.
        assertTrue(!anyLit(rect, 0, 0, WIDTH, 29) && !anyLit(rect, 0, 51, WIDTH, HEIGHT));

        // Text 20 px high with its baseline at y = 70: its ink lies within the measured box above the baseline.
        float width = renderer.measureText(FontRegistry.INTER_SEMIBOLD, "Anoma", 20.0f).width;
        int[] text = frame(r -> r.text(FontRegistry.INTER_SEMIBOLD, 30, 70, 20.0f, "Anoma", 0xFFFFFFFF));
        // Ink is searched from row 50, which is 20 px above the baseline, down to row 70, across
        // the measured width from x 30.
        assertTrue(anyLit(text, 30, 50, 30 + (int) width, 71));
        // Allows a couple of pixels of slack: nothing above row 48 or from row 76 down.
        assertTrue(!anyLit(text, 0, 0, WIDTH, 48) && !anyLit(text, 0, 76, WIDTH, HEIGHT));
        // Nothing left of column 29, and nothing from two pixels past the measured width onward.
        assertTrue(!anyLit(text, 0, 0, 29, HEIGHT) && !anyLit(text, 32 + (int) width, 0, WIDTH, HEIGHT));
    }

    @Test
    void alphaStackMultipliesAndUnwinds() {
        int[] frame = frame(r -> {
            r.pushAlpha(0.5f);
            r.pushAlpha(0.5f);
            r.rect(0, 0, 20, 20, 0xFFFFFFFF);
            r.popAlpha();
            r.rect(40, 0, 20, 20, 0xFFFFFFFF);
            r.popAlpha();
            r.popAlpha(); // one pop too many is ignored
            r.rect(80, 0, 20, 20, 0xFFFFFFFF);
        });
        // Nested alphas multiply: 0.5 * 0.5 * 255 gives about 64, and one pop leaves 0.5, about
        // 128. The tolerance of 2 covers rounding, and the full 255 of the third rect shows that
        // the extra pop left alpha at 1.
        assertEquals(64, red(frame, 10, 10), 2);
        assertEquals(128, red(frame, 50, 10), 2);
        assertEquals(255, red(frame, 90, 10));
    }

    @Test
    void clipStackIntersectsNestedClipsInTheirCoordinatesAndUnwinds() {
        int[] frame = frame(r -> {
            r.pushRoundedClipRect(10, 10, 100, 60, 20, 20, 20, 20);
            r.pushTranslation(50, 0);
            r.pushClipRect(0, 0, 100, 100); // x 50..150 on screen, cut to 50..110 by the rounded clip
            r.rect(0, 0, 200, 200, 0xFF00FF00);
            r.popClipRect();
            r.popTransform();
            r.rect(0, 0, 40, 200, 0xFFFF0000);
            r.popClipRect();
            r.rect(150, 100, 10, 10, 0xFF0000FF);
        });
        // (80, 40) lies inside both clips and is green. (112, 40) lies past the rounded clip's
        // right edge at 110, and (45, 40) lies left of the translated clip's edge at 50 and right
        // of the red fill.
        assertEquals(0xFF00, frame[40 * WIDTH + 80]);
        assertEquals(0, frame[40 * WIDTH + 112]);
        assertEquals(0, frame[40 * WIDTH + 45]);
        // The red fill spans x 0 to 39 and shows only inside the rounded clip, so (20, 40) is red.
        assertEquals(0xFF0000, frame[40 * WIDTH + 20]);
        // The rounded corner cuts the red fill at the clip's top-left corner.
        assertEquals(0, frame[11 * WIDTH + 11]);
        // (20, 5) lies above the rounded clip's top at y 10.
        assertEquals(0, frame[5 * WIDTH + 20]);
        // The blue rect is drawn after every clip was popped, so it lands unclipped at 150 to 159,
        // 100 to 109.
        assertEquals(0xFF, frame[105 * WIDTH + 155]);
    }

    @Test
    void aWiderStringMeasuresWider() {
        float narrow = renderer.measureText(FontRegistry.INTER_MEDIUM, "iii", 14.0f).width;
        float wide = renderer.measureText(FontRegistry.INTER_MEDIUM, "WWW", 14.0f).width;
        // Strings of different shapes give the same height at one size, so the measured height
        // does not depend on the characters.
        assertTrue(narrow > 0.0f && wide > narrow, narrow + " vs " + wide);
        assertEquals(renderer.measureText(FontRegistry.INTER_MEDIUM, "Ag", 14.0f).height,
                renderer.measureText(FontRegistry.INTER_MEDIUM, "--", 14.0f).height);
    }
}

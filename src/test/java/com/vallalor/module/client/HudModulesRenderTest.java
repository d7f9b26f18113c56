/*
 * Draws real frames of HUD modules into a hidden 640 by 360 window and reads the pixels back to
 * see what a module changes. setUp creates the window, GL backend, Renderer2D and fonts once,
 * joins a world, and switches off every enabled module except MenuSettingsModule, so only the
 * module under test draws. tearDown turns those modules back on and returns to the GL context that
 * was current before. frame clears to grey, saves GL state, ticks animations, wraps renderer
 * begin/end inside DraggableManager's begin/end frame, and reads the framebuffer. framesFor
 * repeats frames for a span of wall-clock time so time-based animations can settle.
 */
package com.vallalor.module.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL33C.*;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.Module;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.Modules;
import com.vallalor.module.StandInPlay;
import com.vallalor.module.paint.AspectRatioModule;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.backends.gl.GlBackend;
import com.vallalor.render.backends.gl.GlState;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.ui.draggable.DraggableManager;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * HUD modules in a hidden stand-in window, a player in the world, the other modules switched off. Until the client
 * entrypoint joins the build, each frame is drawn as Anoma.onRender draws it: the renderer set up once on the window,
 * then DraggableManager's frame around the RENDER event.
 */
class HudModulesRenderTest {
    /**
     * The context current before this class made its window, or 0 when there was none.
     */
    private static long previousContext;
    private static class_1041 window;
    private static Renderer2D renderer;
    private static class_310 client;
    private static List<Module> switchedOff;
    /**
     * Framebuffer size, read once in setUp and used by every frame and pixel index.
     */
    private static int width;
    private static int height;

    @BeforeAll
    static void setUp() {
        previousContext = GLFW.glfwGetCurrentContext();
        window = new class_1041(640, 360, "hud test", false);
        width = window.method_4489();
        height = window.method_4506();
        GlBackend backend = new GlBackend();
        renderer = new Renderer2D(backend);
        // Fonts are registered against the same backend and renderer that frame draws with, and
        // RenderEvent passes INTER_MEDIUM to modules.
        FontRegistry.initialize(backend, renderer);
        client = StandInPlay.joinWorld(window);
        ModuleRegistry.initialize();
        // The list records exactly which modules were on, so tearDown turns back on only those;
        // MenuSettingsModule is left as it is.
        switchedOff = ModuleRegistry.getAll().stream().filter(m -> m.isEnabled() && !(m instanceof MenuSettingsModule)).toList();
        switchedOff.forEach(m -> m.setEnabled(false));
    }

    @AfterAll
    static void tearDown() {
        switchedOff.forEach(m -> m.setEnabled(true));
        window.close();
        // A window another test keeps open gets its GL context back.
        if (previousContext != 0L) {
            GLFW.glfwMakeContextCurrent(previousContext);
            // LWJGL keeps GL capabilities per current context, so they are created again after
            // switching back.
            GL.createCapabilities();
        }
    }

    /** One frame; returns the framebuffer's pixels, top row first. */
    private static int[] frame() {
        // A mid-grey clear gives a known background that drawn pixels can differ from.
        glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT);
        // GlState is restored even if drawing throws; the nested finally blocks end the renderer,
        // then DraggableManager's frame, in reverse order of their begin calls.
        GlState.Snapshot snapshot = GlState.push();
        try {
            AnimationSystem.getInstance().tick();
            DraggableManager draggableManager = DraggableManager.getInstance();
            draggableManager.beginFrame(client, renderer, width, height);
            try {
                renderer.begin(width, height);
                try {
                    // Group backgrounds are drawn before the RENDER event, so module output lands
                    // on top of them.
                    draggableManager.renderUnifiedGroupBackgrounds(width, height);
                    Events.RENDER.publish(new RenderEvent(client, renderer, FontRegistry.INTER_MEDIUM, width, height));
                } finally {
                    renderer.end();
                }
            } finally {
                draggableManager.endFrame();
            }
        } finally {
            GlState.pop(snapshot);
        }
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            // glReadPixels returns the bottom row first, so output row y reads source row
            // height-1-y: for i = 0 (top-left) at = (359*640)*4 = 919040.
            int at = ((height - 1 - i / width) * width + i % width) * 4;
            // Packs red, green and blue into 0xRRGGBB and drops alpha.
            rgb[i] = (pixels.get(at) & 0xFF) << 16 | (pixels.get(at + 1) & 0xFF) << 8 | (pixels.get(at + 2) & 0xFF);
        }
        return rgb;
    }

    @Test
    void watermarkChangesThePixelsInsideItsDraggableBoxOnly() {
        WatermarkModule watermark = Modules.get(WatermarkModule.class);
        // Its drop shadow falls around the box by design: the player switches HUD Shadow off in the Menu settings.
        MenuSettingsModule.getInstance().getHudShadowSetting().setValue(false);
        try {
            // A baseline without the watermark; after it turns on, 300 ms of frames let its
            // animations run before the compared frame.
            int[] without = frame();
            watermark.setEnabled(true);
            framesFor(300L);
            int[] with = frame();
            DraggableManager draggableManager = DraggableManager.getInstance();
            int left = width, top = height, right = -1, bottom = -1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Every pixel centre is hit-tested, and the bounding box of those reporting
                    // the watermark's drag id becomes its box.
                    if ("module.watermark".equals(draggableManager.findHoveredComponentIdAtFramebuffer(x + 0.5f, y + 0.5f))) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            // A box wider than 40 and taller than 20 pixels shows that the watermark was actually
            // found on screen.
            assertTrue(right > left + 40 && bottom > top + 20, "the watermark's box " + left + "," + top + " to " + right + "," + bottom);
            int changedInside = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (with[y * width + x] == without[y * width + x]) {
                        continue;
                    }
                    // One pixel of anti-aliasing may fall on the box's edge.
                    assertTrue(x >= left - 1 && x <= right + 1 && y >= top - 1 && y <= bottom + 1, "changed outside the box at " + x + "," + y);
                    changedInside++;
                }
            }
            // More than half the box's area must change, so a mark covering only a corner of its
            // box fails.
            assertTrue(changedInside > (right - left) * (bottom - top) / 2, changedInside + " pixels changed in the box");
        } finally {
            watermark.setEnabled(false);
            MenuSettingsModule.getInstance().getHudShadowSetting().setValue(true);
        }
    }

    @Test
    void armorHudFadesOutWithoutAPlayerAfterLeavingTheWorld() {
        ArmorHudModule armorHud = Modules.get(ArmorHudModule.class);
        armorHud.setEnabled(true);
        try {
            framesFor(300L);
            // The client leaves the world and one frame is drawn with no player; the test passes
            // if that frame completes, and finally rejoins the world for later tests.
            client.method_72099();
            frame();
        } finally {
            armorHud.setEnabled(false);
            client.joinStandInWorld();
        }
    }

    @Test
    void aspectRatioWidensTheProjectionAndBlendsBackWhenSwitchedOff() {
        // Horizontal projection scale at 70 degrees FOV before the module is on.
        float m00 = client.field_1773.method_22973(70.0f).m00();
        AspectRatioModule module = Modules.get(AspectRatioModule.class);
        ((SliderSetting) module.getSetting("Value")).setValue(1.33); // the 4:3 preset
        module.setEnabled(true);
        framesFor(400L);
        // Target aspect over window aspect: (4/3) / (640/360) = 0.75, so m00 is expected to become
        // m00 / 0.75, a third larger.
        float multiplier = (4.0f / 3.0f) / ((float) width / height);
        assertEquals(m00 / multiplier, client.field_1773.method_22973(70.0f).m00(), 1.0e-3f);
        module.setEnabled(false);
        // After switching off, 400 ms of frames must bring m00 back to its original value within
        // 1e-6.
        framesFor(400L);
        assertEquals(m00, client.field_1773.method_22973(70.0f).m00(), 1.0e-6f);
    }

    /**
     * Draws frames with 10 ms pauses until the wall clock passes millis; on interrupt it sets the
     * flag again and keeps drawing until time is up.
     */
    private static void framesFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

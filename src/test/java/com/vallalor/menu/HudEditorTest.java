/*
 * Checks the HUD editor and the chat colour picker, using the watermark element, through
 * MenuHarness. The drag uses java.awt.Robot, offset by the window's screen position, while
 * scrolling and right clicks go through the client's mouse handler. watermarkBounds finds the
 * element again after each change by sampling DraggableManager's hit test, so no assertion depends
 * on where the element started.
 */
package com.vallalor.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.module.Modules;
import com.vallalor.module.client.WatermarkModule;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.ui.draggable.DraggableManager;

import java.awt.Robot;
import java.awt.event.InputEvent;

import net.minecraft.class_11910;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The HUD editor opened from the menu's HUD layout button, with the watermark (on by default) as the element: the
 * real pointer drags it (the editor polls the window's mouse button), the wheel scales it; and the colour picker
 * opened from chat with a right click on it.
 */
class HudEditorTest {
    private static final String WATERMARK = "module.watermark";
    private final DraggableManager hud = DraggableManager.getInstance();

    /** The watermark's bounds in window pixels {left, top, width, height}, found by probing the editor's hit test. */
    private int[] watermarkBounds() {
        // Scans a 3 px grid for the first hit, then walks one pixel at a time left, right and down
        // from it. The top is the scanned row that hit, so it can sit up to 2 px below the true
        // edge.
        for (int y = 0; y < MenuHarness.HEIGHT; y += 3) {
            for (int x = 0; x < MenuHarness.WIDTH; x += 3) {
                if (WATERMARK.equals(hud.findHoveredComponentIdAtFramebuffer(x, y))) {
                    int left = x;
                    while (left > 0 && WATERMARK.equals(hud.findHoveredComponentIdAtFramebuffer(left - 1, y))) {
                        left--;
                    }
                    int right = x;
                    while (WATERMARK.equals(hud.findHoveredComponentIdAtFramebuffer(right + 1, y))) {
                        right++;
                    }
                    int bottom = y;
                    while (WATERMARK.equals(hud.findHoveredComponentIdAtFramebuffer(x, bottom + 1))) {
                        bottom++;
                    }
                    return new int[] {left, y, right - left + 1, bottom - y + 1};
                }
            }
        }
        throw new AssertionError("the watermark is not drawn");
    }

    @Test
    void hudElementsAreDraggedSnappedScaledWithTheWheelAndTheirLayoutSaved() throws Exception {
        MenuHarness game = new MenuHarness();
        game.openMenu();
        game.rootTab(0);
        game.click(1129.0, 167.0);
        assertTrue(hud.isHudEditMode(), "the HUD layout button opens the editor");
        game.settle();

        int[] before = watermarkBounds();
        // Grabs 4 px inside the top-left corner, so the press lands on the element whatever its
        // size.
        int grabX = before[0] + 4;
        int grabY = before[1] + 4;
        // Its left edge lands 3 px off the centred position, inside the 5 px screen snap.
        int dropX = grabX + (MenuHarness.WIDTH / 2 - before[2] / 2 + 3 - before[0]);
        // dropX moves the left edge by the target minus the current left. For a 100 px wide
        // element at left 10 that is 640 - 50 + 3 - 10 = 583 px right. dropY moves it 150 px down.
        int dropY = grabY + 150;
        int[] windowX = new int[1];
        int[] windowY = new int[1];
        // Robot works in screen coordinates, so the window's screen position is added to every
        // window point.
        GLFW.glfwGetWindowPos(game.handle(), windowX, windowY);
        Robot robot = new Robot();
        robot.mouseMove(windowX[0] + grabX, windowY[0] + grabY);
        // Frames between the move, the press and each step let the editor see the hover, then the
        // held button, then the pointer's path.
        game.frames(2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        game.frames(2);
        // Ten even steps. Because the last step multiplies by 10 and divides by 10, it lands
        // exactly on the drop point.
        for (int step = 1; step <= 10; step++) {
            robot.mouseMove(windowX[0] + grabX + (dropX - grabX) * step / 10, windowY[0] + grabY + (dropY - grabY) * step / 10);
            game.frame();
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        game.settle();

        int[] after = watermarkBounds();
        // The 3 px offset can only be undone by snapping, so a centre within 1 px of 640 shows
        // that the snap was applied.
        assertEquals(MenuHarness.WIDTH / 2.0, after[0] + after[2] / 2.0, 1.0, "snapped to the centre line");
        assertEquals(before[1] + 150, after[1], 2);
        DraggableManager.PersistedLayout dropped = hud.snapshotPersistedLayouts().get(WATERMARK);
        assertNotNull(dropped, "the drop is kept");

        // Places the pointer inside the moved element, so the wheel event below is aimed at it.
        game.pointAt(after[0] + 4, after[1] + 4);
        // This is the same wheel call that MenuHarness.scroll makes, one notch up (vertical 1.0).
        // The expected scale is the dropped scale plus 0.05.
        game.client.field_1729.method_1598(game.handle(), 0.0, 1.0);
        assertEquals(dropped.scale() + 0.05F, hud.snapshotPersistedLayouts().get(WATERMARK).scale(), 0.001F, "a wheel notch scales it");

        // savedConfig stops the client, so this check has to come last.
        assertTrue(game.savedConfig().getAsJsonObject("draggables").has(WATERMARK), "saved with the active config");
    }

    @Test
    void rightClickOnAHudElementInChatOpensItsColourPicker() {
        MenuHarness game = new MenuHarness();
        // T opens chat, where the picker is opened with a right click on the element.
        game.key(GLFW.GLFW_KEY_T);
        game.settle();
        int[] bounds = watermarkBounds();
        // Kept so the picker's effect can be asserted and the colour reset in the finally block.
        ColorSetting color = Modules.get(WatermarkModule.class).resolveChatPickerSetting(0.0F, 0.0F);
        try {
            game.pointAt(bounds[0] + 4, bounds[1] + 4);
            // Sends only a press of the right button; the two frames that follow let the picker
            // appear.
            game.client.field_1729.method_1601(game.handle(), new class_11910(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0), GLFW.GLFW_PRESS);
            game.frames(2);
            // The picker opens at the pointer; its 248 x 150 square starts 14 px in.
            game.pointAt(bounds[0] + 4 + 14 + 124, bounds[1] + 4 + 14 + 75);
            game.client.field_1729.method_1601(game.handle(), new class_11910(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
            game.frame();
            // 124 and 75 are half of 248 and 150, so the press hits the square's centre, which
            // gives a saturation and brightness of about 0.5.
            assertEquals(0.5F, color.getValue().saturation(), 0.02F);
            assertEquals(0.5F, color.getValue().brightness(), 0.02F);
        } finally {
            // Runs even if an assertion fails, so the colour and the open chat do not carry over.
            color.reset();
            game.key(GLFW.GLFW_KEY_ESCAPE);
        }
    }
}

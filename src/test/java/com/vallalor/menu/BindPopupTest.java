/*
 * Drives the bind popup through MenuHarness clicks and keys at offsets from the popup's top-left
 * corner. A module card is bound to a Hold key, used in game, then cleared. A switch setting is
 * bound to a mouse button that applies its opposite value. Bindings are kept by the singletons
 * BindPopupController and BindingManager, and probes are added to ModuleRegistry. Each test undoes
 * these in finally, so nothing stays for other tests.
 */
package com.vallalor.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.menu.bind.BindPopupController;
import com.vallalor.module.Module;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.bind.BindingManager;
import com.vallalor.module.bind.BindingMode;
import com.vallalor.module.bind.SettingBinding;
import com.vallalor.module.setting.SwitchSetting;

import net.minecraft.class_11910;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The bind popup, opened with the middle button at the click point (its top-left corner 12 px below and right of
 * it): key field at +80, Toggle/Hold at +140, and Save, Clear, Cancel along its bottom.
 */
class BindPopupTest {

    @Test
    void middleClickOnACardBindsTheModuleToAHoldKeyThatWorksInGameAndClearRemovesIt() {
        MenuHarness game = new MenuHarness();
        Module probe = MenuHarness.probe("Qx Bind Probe");
        try {
            game.openMenu();
            game.search("Qx Bind");
            double[] card = MenuHarness.card(0);
            game.click(card[0], card[1], GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            assertTrue(BindPopupController.getInstance().isBlockingInteractions());
            // The popup's corner is 12 px right of and below the middle-click point.
            double x = card[0] + 12.0;
            double y = card[1] + 12.0;
            // Clicking the key field (+80 row) starts capture, so the next key, K, becomes the
            // binding.
            game.click(x + 200.0, y + 104.0);
            game.key(GLFW.GLFW_KEY_K);
            // This click is in the Toggle/Hold row at +140; x+292.5 is the Hold button, as the
            // HOLD assertion shows.
            game.click(x + 292.5, y + 160.0);
            // x+77 along the bottom is Save, the first of Save, Clear and Cancel.
            game.click(x + 77.0, y + 247.0);
            assertEquals(GLFW.GLFW_KEY_K, probe.getKeyBinding().getKeyCode());
            assertEquals(BindingMode.HOLD, probe.getKeyBinding().getMode());
            assertFalse(BindPopupController.getInstance().isBlockingInteractions(), "Save closes the popup");
            // The menu is still open, so the captured K was not handled as a menu key.
            assertTrue(MenuManager.isMenuOpen(), "the captured key did not reach the menu or the binds");

            // Escape closes the menu, so K is handled in game as the bind.
            game.key(GLFW.GLFW_KEY_ESCAPE);
            game.keyDown(GLFW.GLFW_KEY_K);
            assertTrue(probe.isEnabled(), "held");
            game.keyUp(GLFW.GLFW_KEY_K);
            assertFalse(probe.isEnabled(), "released");

            game.openMenu();
            game.click(card[0], card[1], GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            // x+200 along the same bottom row is Clear. It resets the key code to
            // GLFW_KEY_UNKNOWN.
            game.click(x + 200.0, y + 247.0);
            assertEquals(GLFW.GLFW_KEY_UNKNOWN, probe.getKeyBinding().getKeyCode());
        } finally {
            ModuleRegistry.unregister(probe);
        }
    }

    @Test
    void middleClickOnASwitchBindsItsOppositeValueToAMouseButtonAndEscapeCancels() {
        MenuHarness game = new MenuHarness();
        SwitchSetting flag = new SwitchSetting("Flag", false);
        Module probe = MenuHarness.probe("Qx Setting Bind Probe", flag);
        try {
            game.openMenu();
            game.openSettings(probe);
            // (640, WIDGET_TOP + 29) is the switch's row in the settings panel; the popup corner
            // is 12 px past it.
            double x = 640.0 + 12.0;
            double y = MenuHarness.WIDGET_TOP + 29.0 + 12.0;
            game.click(640.0, MenuHarness.WIDGET_TOP + 29.0, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            // The first popup is opened and cancelled with Escape before the one that binds.
            game.key(GLFW.GLFW_KEY_ESCAPE);
            assertFalse(BindPopupController.getInstance().isBlockingInteractions());
            assertTrue(MenuManager.isMenuOpen(), "Escape closed only the popup");

            game.click(640.0, MenuHarness.WIDGET_TOP + 29.0, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            game.click(x + 200.0, y + 104.0);
            // A mouse button pressed while the key field is capturing is taken as the binding,
            // just as a key is.
            game.click(x, y, GLFW.GLFW_MOUSE_BUTTON_4);
            // With the switch as the target editor (58 high) the popup is 376 high: buttons at +314.
            game.click(x + 77.0, y + 335.0);
            SettingBinding binding = BindingManager.getInstance().getSettingBinding(probe.getName(), "Flag");
            assertEquals(GLFW.GLFW_MOUSE_BUTTON_4, binding.getKeyCode());
            assertFalse(flag.getValue(), "binding does not change the setting");

            game.key(GLFW.GLFW_KEY_ESCAPE);
            game.key(GLFW.GLFW_KEY_ESCAPE);
            // Button 4 is fed straight to the mouse callback with the harness window handle, as
            // the game would receive it.
            game.client.field_1729.method_1601(game.handle(), new class_11910(GLFW.GLFW_MOUSE_BUTTON_4, 0), GLFW.GLFW_PRESS);
            assertTrue(flag.getValue(), "the bound button applies the target, the opposite of the default");
        } finally {
            // The setting binding is stored in the BindingManager singleton, so it must be removed
            // here or it outlives the test.
            BindingManager.getInstance().removeSettingBinding(probe.getName(), "Flag");
            ModuleRegistry.unregister(probe);
        }
    }
}

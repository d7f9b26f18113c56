/*
 * Tests the click menu through MenuHarness key presses and clicks. The Menu module's key opens it,
 * which frees the cursor and releases held movement keys. Escape or the same key closes it. Search
 * and category tabs decide which module cards are shown, and a left click on a card toggles its
 * module. A right click opens a module's settings, whose header also toggles it. Each probe module
 * is unregistered in finally.
 */
package com.vallalor.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.module.Module;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.ModuleRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The click menu opened by the Menu module's key: cursor and movement keys, tabs, search and module cards. */
class ClickMenuTest {

    @Test
    void menuKeyOpensItFreeingTheCursorAndReleasingMovementEscOrTheKeyCloseIt() {
        MenuHarness game = new MenuHarness();
        // W is held before the menu opens, so the test can see the menu release it.
        game.keyDown(GLFW.GLFW_KEY_W);
        assertTrue(game.client.field_1690.field_1894.method_1434(), "walking forward");
        assertTrue(game.client.field_1729.method_1613(), "the cursor is locked in game");

        // Right Shift is the key that opens and closes the menu in this test.
        game.key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        assertTrue(MenuManager.isMenuOpen());
        assertFalse(game.client.field_1729.method_1613(), "the cursor is freed");
        assertFalse(game.client.field_1690.field_1894.method_1434(), "the forward key is released");

        game.key(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(MenuManager.isMenuOpen());
        game.key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        assertTrue(MenuManager.isMenuOpen());
        game.key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        assertFalse(MenuManager.isMenuOpen());
        // Releasing W keeps the held-key state from reaching later tests.
        game.keyUp(GLFW.GLFW_KEY_W);
    }

    @Test
    void searchAndCategoryTabsChooseTheCardsAndALeftClickTogglesTheModule() {
        MenuHarness game = new MenuHarness();
        Module probe = MenuHarness.probe("Qx Card Probe");
        try {
            game.openMenu();
            // The search leaves only the probe's card, so card(0) is the probe.
            game.search("Qx Card");
            double[] card = MenuHarness.card(0);
            game.click(card[0], card[1]);
            assertTrue(probe.isEnabled(), "the only card left by the search is the probe's");

            // The tab row is clicked at y=167. settle() runs before the card click, so the cards
            // shown are those of the new tab.
            game.click(game.categoryTabCenterX(ModuleCategory.PLAYER), 167.0);
            game.settle();
            game.click(card[0], card[1]);
            // The Player tab has no probe card at that spot, so the click leaves the probe as it
            // was.
            assertTrue(probe.isEnabled(), "a Misc module has no card under Player");

            // Back on Misc the probe's card is first again, and the click turns it off.
            game.click(game.categoryTabCenterX(ModuleCategory.MISC), 167.0);
            game.settle();
            game.click(card[0], card[1]);
            assertFalse(probe.isEnabled());
        } finally {
            ModuleRegistry.unregister(probe);
        }
    }

    @Test
    void rightClickOpensTheSettingsWhoseHeaderTogglesAndBackspaceReturnsToTheCards() {
        MenuHarness game = new MenuHarness();
        Module probe = MenuHarness.probe("Qx Header Probe");
        try {
            game.openMenu();
            game.openSettings(probe);
            // (1037, 165) is the Enabled/Disabled button in the settings header.
            game.click(1037.0, 165.0);
            assertTrue(probe.isEnabled(), "the Enabled/Disabled button of the settings header");

            // Backspace leaves the settings for the cards, and settle() runs before the next
            // click.
            game.key(GLFW.GLFW_KEY_BACKSPACE);
            game.settle();
            double[] card = MenuHarness.card(0);
            game.click(card[0], card[1]);
            assertFalse(probe.isEnabled(), "back on the cards, a left click toggles again");
        } finally {
            ModuleRegistry.unregister(probe);
        }
    }
}

/*
 * Tests the Macros tab through MenuHarness against MacroManager: drafting macros in the editor,
 * editing, switching off and deleting rows, refusing bad drafts, and firing saved macros by key in
 * game. The game folder starts with a macro file that cannot be parsed, so the first test also
 * checks that this file is kept as a .bak beside the new one. Each test starts with no macros and
 * deletes every macro when it is done.
 */
package com.vallalor.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.macro.MacroDefinition;
import com.vallalor.macro.MacroManager;
import com.vallalor.macro.MacroModifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The Macros tab: the list on the left (rows 90 apart from y 402 with ON/OFF, Edit and Del buttons), the editor on
 * the right (name, text and bind fields, Save and Clear).
 */
class MacroWorkspaceTest {
    /**
     * Button line of the first list row, 37 below that row's top at 402.
     */
    private static final double ROW_BUTTONS_Y = 439.0;
    /**
     * JSON cut off after its array opens, so it cannot be parsed; the first test expects it
     * unchanged in global.json.bak.
     */
    private static final String DAMAGED_MACRO_FILE = "{\"macros\": [";
    @TempDir
    static Path folder;
    private final MacroManager macros = MacroManager.getInstance();
    private MenuHarness game;

    /** A game folder whose macro file can't be read, set before MacroManager fixes its path (each test class has a JVM of its own). */
    @BeforeAll
    static void gameFolderWithADamagedMacroFile() throws IOException {
        Path gameDir = folder.resolve("game");
        Files.writeString(Files.createDirectories(gameDir.resolve("config/anoma_macros")).resolve("global.json"), DAMAGED_MACRO_FILE);
        System.setProperty("fabric.gameDir", gameDir.toString());
    }

    @BeforeEach
    void openMacrosTab() {
        game = new MenuHarness();
        // Deletes before the menu opens, so the list is drawn with no rows left over from earlier
        // tests.
        deleteAll();
        game.openMenu();
        game.rootTab(3);
        game.click(155.0, 358.0);
    }

    @AfterEach
    void deleteAll() {
        macros.getMacros().forEach(macro -> macros.deleteMacro(macro.getId()));
    }

    /**
     * Fills the name, text and bind fields in turn, then presses Save. The bind field takes the
     * next key pressed, so key() is used for it instead of type().
     */
    private void draft(String name, String text, int key) {
        game.click(886.0, 290.0);
        game.type(name);
        game.click(886.0, 392.0);
        game.type(text);
        game.click(886.0, 494.0);
        game.key(key);
        game.click(1025.0, 674.0);
    }

    private List<String> names() {
        return macros.getMacros().stream().map(MacroDefinition::getName).toList();
    }

    @Test
    void createdMacrosAreSavedAndSendTheirTextOrCommandWhenTheirKeyIsPressedInGame() throws Exception {
        draft("Greet", "hello there", GLFW.GLFW_KEY_J);
        game.click(155.0, 358.0);
        draft("Home", "/home base", GLFW.GLFW_KEY_H);
        assertEquals(List.of("Greet", "Home"), names());
        // Saving writes global.json in the config folder, while the damaged starting file survives
        // next to it as global.json.bak.
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("anoma_macros/global.json")).contains("\"Greet\""));
        assertEquals(DAMAGED_MACRO_FILE, Files.readString(FabricLoader.getInstance().getConfigDir().resolve("anoma_macros/global.json.bak")),
                "the unreadable file the game started with is kept");

        // Escape closes the menu so the key presses below reach the game rather than the editor.
        game.key(GLFW.GLFW_KEY_ESCAPE);
        game.keyDown(GLFW.GLFW_KEY_J);
        // A client tick between each press and release lets the key be seen as held. J sends plain
        // text, while the leading slash of /home base makes it the command home base.
        game.client.method_1574();
        game.keyUp(GLFW.GLFW_KEY_J);
        game.keyDown(GLFW.GLFW_KEY_H);
        game.client.method_1574();
        game.keyUp(GLFW.GLFW_KEY_H);
        assertTrue(game.client.field_1724.field_3944.sent().containsAll(List.of("chat:hello there", "command:home base")));
    }

    @Test
    void aRowIsEditedSwitchedOffAndDeleted() {
        // Saved through the manager rather than the editor; two frames then draw the new row
        // before its buttons are clicked.
        macros.saveMacro(new MacroDefinition(UUID.randomUUID(), "Greet", true, "hi", GLFW.GLFW_KEY_J, false, MacroModifier.NONE, 1L));
        game.frames(2);
        // x 429 is the row's Edit button; 365 and 490 below are ON/OFF and Del, all on the first
        // row's button line.
        game.click(429.0, ROW_BUTTONS_Y);
        game.click(886.0, 290.0);
        // Typed text is added after the loaded name, which gives Greet all.
        game.type(" all");
        game.click(1025.0, 674.0);
        assertEquals(List.of("Greet all"), names());

        game.click(365.0, ROW_BUTTONS_Y);
        assertFalse(macros.getMacros().getFirst().isEnabled());

        game.click(490.0, ROW_BUTTONS_Y);
        // Checks after about a second of frames; the next test shows the macro is already gone
        // right after the click.
        game.settle();
        game.settle();
        assertEquals(List.of(), names(), "deleted once its row has faded out");
    }

    @Test
    void aMacroIsDeletedBeforeItsRowHasFadedOut() {
        macros.saveMacro(new MacroDefinition(UUID.randomUUID(), "Greet", true, "hi", GLFW.GLFW_KEY_J, false, MacroModifier.NONE, 1L));
        game.frames(2);
        game.click(490.0, ROW_BUTTONS_Y);
        assertEquals(List.of(), names(), "the game may quit or the tab close before the fade ends");
    }

    @Test
    void aMacroWithoutNameOrWithATakenKeyIsRefused() {
        draft("", "hi", GLFW.GLFW_KEY_K);
        assertEquals(List.of(), names(), "Name is required");

        // K is now taken by a macro saved through the manager, so a second draft bound to K is
        // refused and only First remains.
        macros.saveMacro(new MacroDefinition(UUID.randomUUID(), "First", true, "hi", GLFW.GLFW_KEY_K, false, MacroModifier.NONE, 1L));
        game.click(155.0, 358.0);
        draft("Second", "hey", GLFW.GLFW_KEY_K);
        assertEquals(List.of("First"), names(), "the key combination is already used");
    }
}

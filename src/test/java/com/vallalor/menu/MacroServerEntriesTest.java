package com.vallalor.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.macro.MacroManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A macro file with a server-scoped entry beside a global one, as the game finds it when it starts. */
class MacroServerEntriesTest {
    @TempDir
    static Path folder;
    private static Path file;

    /** Set before MacroManager fixes its path (each test class has a JVM of its own). */
    @BeforeAll
    static void gameFolderWithAServerScopedMacro() throws IOException {
        Path gameDir = folder.resolve("game");
        file = Files.createDirectories(gameDir.resolve("config/anoma_macros")).resolve("global.json");
        Files.writeString(file, """
                {"version": 2, "macros": [
                  {"id": "11111111-1111-1111-1111-111111111111", "name": "Greet", "messageText": "hi", "keyCode": 74},
                  {"id": "22222222-2222-2222-2222-222222222222", "scope": "SERVER", "name": "Lobby", "messageText": "/lobby", "keyCode": 76}]}""");
        System.setProperty("fabric.gameDir", gameDir.toString());
    }

    @Test
    void switchingAGlobalMacroOffKeepsTheServerScopedOneInTheFile() throws IOException {
        MenuHarness game = new MenuHarness();
        game.openMenu();
        game.rootTab(3);
        game.frames(2);
        game.click(365.0, 439.0);
        assertFalse(MacroManager.getInstance().getMacros().getFirst().isEnabled());
        assertTrue(Files.readString(file).contains("\"Lobby\""), Files.readString(file));
    }
}

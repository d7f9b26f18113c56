/*
 * Runs the `.` chat commands the way a player would, then checks what they changed. Each test gets
 * a ChatPlayer from join in @BeforeEach, and reset in @AfterEach puts screens and every setting
 * back, so tests can change modules and configs freely. Answers are read from chat(), which lists
 * lines newest first. Effects are read from modules, config files and the clipboard, and sent() is
 * checked to be empty. The suggestion tests read a rendered frame and pick drawn texts by colour:
 * the selected suggestion, the grey completion suffix, the typed input and the other listed
 * suggestions.
 */
package com.vallalor.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.config.ConfigManager;
import com.vallalor.module.Module;
import com.vallalor.module.Modules;
import com.vallalor.module.misc.HidePasswordModule;
import com.vallalor.module.misc.SafeLeaveModule;
import com.vallalor.module.misc.SearchHelperModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The `.` commands and their suggestions, typed in the stand-in chat screen: answered in chat, never sent. */
class ChatCommandsTest {
    private ChatPlayer player;

    @BeforeEach
    void join() {
        player = ChatPlayer.join();
    }

    @AfterEach
    void leave() {
        player.reset();
    }

    @Test
    void bindAddListAndRemoveTakeEffectOnTheNextKeyPress() {
        Module module = Modules.get(HidePasswordModule.class);
        // Starting disabled lets a K press show up as enabled.
        module.setEnabled(false);

        // The module name may contain a space, and the reply gives the mode in capitals.
        player.say(".bind add Hide Password toggle K");
        assertEquals("Module 'Hide Password' bound to K (TOGGLE)", player.lastChat());
        player.press(GLFW.GLFW_KEY_K);
        assertTrue(module.isEnabled());

        // ".b" and ".keybind" reach the same command as ".bind". Each list entry reads "name ->
        // Module -> MODE -> key".
        player.say(".b list");
        assertTrue(player.chat().contains("Hide Password -> Module -> TOGGLE -> K"), player.chat().toString());

        player.say(".keybind remove Hide Password");
        assertEquals("Module 'Hide Password' unbound", player.lastChat());
        // With the binding removed, K no longer toggles the module, so it stays enabled.
        player.press(GLFW.GLFW_KEY_K);
        assertTrue(module.isEnabled());
        assertEquals(List.of(), player.sent());
    }

    @Test
    void configCommandsChangeTheConfigFilesAndDirCopiesTheFolder() {
        ConfigManager configs = ConfigManager.getInstance();
        Path folder = configs.getConfigDirectory();
        // System.nanoTime varies the name between runs, so a file left in the folder earlier is
        // not reused. The % 1_000_000 keeps it to at most six digits, for example "Chat123456".
        String name = "Chat" + System.nanoTime() % 1_000_000;
        Module module = Modules.get(SafeLeaveModule.class);
        module.setEnabled(false);

        // Creating a config also makes it the active one.
        player.say(".cfg create " + name);
        assertTrue(Files.exists(folder.resolve(name + ".json")));
        assertEquals(name, configs.getActiveConfigName());

        // The module is enabled before save and disabled before load. It ending up enabled proves
        // that save wrote the current state and load applied it. The aliases ".c" and ".cgf" are
        // used on the way.
        module.setEnabled(true);
        player.say(".c save");
        module.setEnabled(false);
        player.say(".cgf load " + name);
        assertTrue(module.isEnabled());

        player.say(".config list");
        assertTrue(player.lastChat().startsWith("Available configs: ") && player.lastChat().contains(name), player.lastChat());

        // Reset leaves Safe Leave disabled, even though the loaded config had it on.
        player.say(".c reset");
        assertFalse(module.isEnabled());
        player.say(".fig remove " + name);
        assertFalse(Files.exists(folder.resolve(name + ".json")));

        // Creating the config again makes it active, so this remove covers deleting the active
        // config. After that the active name falls back to "Default".
        player.say(".cfg create " + name);
        player.say(".config remove " + name);
        assertFalse(Files.exists(folder.resolve(name + ".json")), "the active config is removed too");
        assertFalse(configs.getConfigNames().contains(name));
        assertEquals("Default", configs.getActiveConfigName());

        // dir puts the folder's absolute, normalised path on the clipboard, read here through GLFW
        // for the player's window.
        player.say(".cfg dir");
        assertEquals(folder.toAbsolutePath().normalize().toString(), GLFW.glfwGetClipboardString(player.window()));
        assertEquals(List.of(), player.sent());
    }

    @Test
    void searchHelperSuggestsTheHeldItemAfterItsSearchCommand() {
        SearchHelperModule searchHelper = Modules.get(SearchHelperModule.class);
        // The expected suggestion is read back from the item placed in slot 0, not written out, so
        // the test holds whatever that item's display name is.
        player.client.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8288));
        String itemName = player.client.field_1724.method_6047().method_7964().getString();
        searchHelper.setEnabled(true);
        // finally turns the module off even when an assertion fails partway.
        try {
            player.openChat();
            player.type("/ah search ");
            // After "/ah search " the only grey text in the frame is the held item's name, offered
            // as the completion.
            assertEquals(List.of(itemName), player.drawnTexts(player.frame(), 0xFF808080));
            // Tab accepts the completion and Enter sends it. Unlike the `.` commands, this one
            // reaches sent(), recorded as "command:" plus the line without its slash.
            player.press(GLFW.GLFW_KEY_TAB);
            player.press(GLFW.GLFW_KEY_ENTER);
            assertEquals(List.of("command:ah search " + itemName), player.sent());
        } finally {
            searchHelper.setEnabled(false);
        }
    }

    @Test
    void suggestionsListCompleteAndMoveWithTabShiftTabUpAndDown() {
        player.openChat();
        // For ".cf" the selected suggestion is ".cfg", and the grey suffix "g " completes it
        // including the trailing space.
        player.type(".cf");
        class_332 frame = player.frame();
        assertTrue(player.drawnTexts(frame, 0xFFFFFF00).contains(".cfg"), "the selected suggestion");
        assertEquals(List.of("g "), player.drawnTexts(frame, 0xFF808080), "grey completion suffix");

        // Tab gives ".cfg " and "l" makes ".cfg l". That matches load and list: load is selected,
        // with suffix "oad ", and list is drawn among the other suggestions.
        player.press(GLFW.GLFW_KEY_TAB);
        player.type("l");
        frame = player.frame();
        assertEquals(List.of(".cfg l"), player.drawnTexts(frame, 0xFFE0E0E0));
        assertEquals(List.of("oad "), player.drawnTexts(frame, 0xFF808080));
        assertTrue(player.drawnTexts(frame, 0xFFAAAAAA).contains("list"), "the other suggestion is listed");

        // With only load and list matching, Down, Up and Shift+Tab each move the selection to the
        // other entry, shown by the suffix switching between "ist" and "oad ".
        player.press(GLFW.GLFW_KEY_DOWN);
        assertEquals(List.of("ist"), player.drawnTexts(player.frame(), 0xFF808080));
        player.press(GLFW.GLFW_KEY_UP);
        assertEquals(List.of("oad "), player.drawnTexts(player.frame(), 0xFF808080));
        player.press(GLFW.GLFW_KEY_TAB, GLFW.GLFW_MOD_SHIFT);
        assertEquals(List.of("ist"), player.drawnTexts(player.frame(), 0xFF808080));

        // Tab accepts the selected list, and Enter runs it as a command whose answer appears in
        // chat.
        player.press(GLFW.GLFW_KEY_TAB);
        assertEquals(List.of(".cfg list"), player.drawnTexts(player.frame(), 0xFFE0E0E0));
        player.press(GLFW.GLFW_KEY_ENTER);
        assertTrue(player.lastChat().startsWith("Available configs: "), player.lastChat());
    }

    @Test
    void mistakenCommandsAnswerWithTheirUsageAndChangeNothing() {
        Module module = Modules.get(HidePasswordModule.class);
        int key = module.getKeyBinding().getKeyCode();
        List<String> configNames = ConfigManager.getInstance().getConfigNames();
        // Each row holds the typed line, the error message and the usage line. Since chat() is
        // newest first, subList(0, 2) equal to [usage, error] means the error is printed first and
        // the usage right after it.
        String[][] mistakes = {
                {".bind frob", "Unknown subcommand. Use add/remove/list", "Usage: .bind <add/remove/list>"},
                {".b add Nosuch K", "Unknown module 'Nosuch'", "Usage: .bind <add/remove/list>"},
                {".bind add Hide Password NOKEY", "Unknown key 'NOKEY'", "Usage: .bind <add/remove/list>"},
                {".cfg frob", "Unknown command. Use create/save/remove/load/list/reset/dir",
                        "Usage: .cfg <create/save/remove/load/list/reset/dir>"},
                {".c load", "Specify config name to load", "Usage: .cfg <create/save/remove/load/list/reset/dir>"},
        };
        for (String[] mistake : mistakes) {
            player.say(mistake[0]);
            assertEquals(List.of(mistake[2], mistake[1]), player.chat().subList(0, 2), mistake[0]);
        }
        // A misspelt command name is answered with the name as typed and the list of known
        // commands.
        player.say(".bnid add Hide Password K");
        assertEquals("Unknown command '.bnid'. Commands: .bind, .config, .musicinfo", player.lastChat());

        // None of the mistakes changed the binding or the config list, and nothing was sent.
        assertEquals(key, module.getKeyBinding().getKeyCode());
        assertEquals(configNames, ConfigManager.getInstance().getConfigNames());
        assertEquals(List.of(), player.sent());
    }
}

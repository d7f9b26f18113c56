/*
 * Tests the mod's chat-screen hooks through the same ChatPlayer life cycle as the command tests. A
 * message holding bracketed coordinates is clicked to open a popup, whose buttons copy the
 * coordinates or add a waypoint. The popup is waited on to fade between uses. A line scrolled out
 * of view is shown to open nothing. A boss bar named "PvP mode" makes /hub, /lobby and /spawn wait
 * on a class_410 screen. For /login and /register, the opaque black fill is measured against font
 * widths to show it covers exactly the secret.
 */
package com.vallalor.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.module.Modules;
import com.vallalor.module.misc.HidePasswordModule;
import com.vallalor.module.misc.SafeLeaveModule;
import com.vallalor.waypoint.ChatCoordinatePopupController;
import com.vallalor.waypoint.WaypointDefinition;
import com.vallalor.waypoint.WaypointManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_408;
import net.minecraft.class_410;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The mod's other hooks in the chat screen: coordinate popup, Safe Leave and Hide Password. */
class ChatScreenHooksTest {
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
    void clickingCoordinatesInChatOpensThePopupThatCopiesOrAddsAWaypoint() throws InterruptedException {
        ChatCoordinatePopupController popup = ChatCoordinatePopupController.getInstance();
        player.client.field_1705.method_1743().method_1812(class_2561.method_43470("Boss at [-120 64 300.5], hurry"));
        class_1041 window = player.client.method_22683();
        // The newest chat line sits just above the input line; the popup's buttons are centred in the window.
        double lineY = window.method_4502() - 45;
        // lineY is in the GUI-scaled units that click takes. buttonY and the button x values are
        // window pixels for clickWindow, hence the different height getters.
        double buttonY = window.method_4507() / 2.0 + 75;

        player.openChat();
        player.click(10, lineY);
        assertTrue(popup.isVisible());
        // A frame is rendered before each button click, so the popup has been drawn once before it
        // is clicked.
        player.frame();
        // The button 82 pixels left of centre copies the coordinates, and the one 82 pixels right
        // of centre adds a waypoint.
        player.clickWindow(window.method_4480() / 2.0 - 82, buttonY);
        // The clipboard gets the coordinates as written in the message, without brackets: "[-120
        // 64 300.5]" becomes "-120 64 300.5".
        assertEquals("-120 64 300.5", GLFW.glfwGetClipboardString(player.window()));

        // The popup must be gone before the line is clicked again, so the second click opens it
        // anew.
        waitUntilClosed(popup);
        // The count is taken first, so the check holds whatever waypoints already exist.
        int waypoints = WaypointManager.getInstance().getWaypoints().size();
        player.click(10, lineY);
        player.frame();
        player.clickWindow(window.method_4480() / 2.0 + 82, buttonY);
        List<WaypointDefinition> saved = WaypointManager.getInstance().getWaypoints();
        assertEquals(waypoints + 1, saved.size());
        WaypointDefinition added = saved.getLast();
        // The negative x and the fractional z are kept as written.
        assertEquals(List.of(-120.0, 64.0, 300.5), List.of(added.getX(), added.getY(), added.getZ()));
        waitUntilClosed(popup);

        // Ten newer lines push it above the chat box, out of sight: a click where it would stand opens nothing.
        for (int i = 0; i < 10; i++) {
            player.client.field_1705.method_1743().method_1812(class_2561.method_43470("line " + i));
        }
        player.click(10, lineY - 10 * 9);
        assertFalse(popup.isVisible());
    }

    /**
     * Renders a frame every 10 ms while the popup is visible and gives up after 10 s. The final
     * assertion fails if it never closed.
     */
    private void waitUntilClosed(ChatCoordinatePopupController popup) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (popup.isVisible() && System.currentTimeMillis() < deadline) {
            player.frame();
            Thread.sleep(10);
        }
        assertFalse(popup.isVisible(), "the popup fades out");
    }

    @Test
    void safeLeaveConfirmsHubLobbyAndSpawnDuringAPvpBossBar() {
        Modules.get(SafeLeaveModule.class).setEnabled(true);
        // The bar's name carries "PvP mode", and progress 1.0 is the full bar.
        player.client.field_1705.bossBarHud().addBossBar(new class_345(UUID.randomUUID(), class_2561.method_43470("PvP mode: 15 s"), 1.0F));

        for (String command : List.of("/hub", "/lobby", "/spawn")) {
            player.say(command);
            // The command opens a class_410 screen instead of being sent, so sent() is still
            // empty.
            assertInstanceOf(class_410.class, player.client.field_1755, command);
            assertEquals(List.of(), player.sent());
            ((class_410) player.client.field_1755).answer(true);
            // Answering yes sends exactly that command, recorded without its slash. Clearing the
            // list lets the next command be checked alone.
            assertEquals(List.of("command:" + command.substring(1)), player.sent());
            player.sent().clear();
        }

        player.say("/hub");
        ((class_410) player.client.field_1755).answer(false);
        // Answering no sends nothing and returns to the class_408 chat screen, which Escape then
        // closes.
        assertInstanceOf(class_408.class, player.client.field_1755, "No goes back to the chat");
        player.press(GLFW.GLFW_KEY_ESCAPE);
        // /home is not one of the confirmed commands, so it is sent straight away while the boss
        // bar is still shown.
        player.say("/home");
        assertEquals(List.of("command:home"), player.sent());
    }

    @Test
    void hidePasswordCoversLoginAndRegisterArguments() {
        Modules.get(HidePasswordModule.class).setEnabled(true);
        class_327 font = player.client.field_1772;
        // Each row holds the command with its trailing space and the secret. /register's secret is
        // two words.
        for (String[] line : new String[][] {{"/login ", "hunter2"}, {"/register ", "hunter2 hunter2"}}) {
            player.openChat();
            player.type(line[0] + line[1]);
            class_332 frame = player.frame();
            // The whole input line is drawn as one text, and the mask is the first opaque black
            // fill in the frame.
            class_332.Drawn text = frame.drawn().stream().filter(d -> d.what().equals(line[0] + line[1])).findFirst().orElseThrow();
            class_332.Drawn mask = frame.drawn().stream()
                    .filter(d -> d.kind().equals("fill") && d.color() == 0xFF000000).findFirst().orElseThrow();
            // secretX is where the secret starts: the text's x plus the width of the command
            // including its space.
            int secretX = text.x() + font.method_1727(line[0]);
            // The mask starts after the command word, trimmed of its space, and no later than the
            // secret, so it may cover the space between them.
            assertTrue(mask.x() <= secretX && mask.x() > text.x() + font.method_1727(line[0].trim()), "the command stays visible");
            // The mask's right edge reaches at least the end of the secret.
            assertTrue(mask.x() + mask.width() >= secretX + font.method_1727(line[1]), "the whole secret is covered");
            player.press(GLFW.GLFW_KEY_ESCAPE);
        }

        player.openChat();
        // The same secret after /msg draws no black fill at all.
        player.type("/msg Steve hunter2");
        assertTrue(player.frame().drawn().stream().noneMatch(d -> d.kind().equals("fill") && d.color() == 0xFF000000),
                "other commands are not masked");
    }
}

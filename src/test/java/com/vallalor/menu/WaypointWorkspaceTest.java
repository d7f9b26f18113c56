/*
 * Tests the Waypoints tab through MenuHarness against WaypointManager, and checks in-world drawing
 * by reading back frames. A waypoint created with only a name set takes the player's position and
 * dimension. It is then edited, switched off and deleted from its row, and drafts with a missing
 * name or a non-numeric coordinate are refused. Every waypoint is deleted before the menu opens
 * and after each test.
 */
package com.vallalor.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.waypoint.WaypointDefinition;
import com.vallalor.waypoint.WaypointManager;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * The Waypoints tab: the list on the left (rows 84 apart from y 386 with ON/OFF and Del), the editor on the right
 * (name, X/Y/Z, dimension, "Use My Position", Create/Save).
 */
class WaypointWorkspaceTest {
    /**
     * Centre line of the first row's buttons, 37 below that row's top at 386.
     */
    private static final double ROW_Y = 423.0;
    private final WaypointManager waypoints = WaypointManager.getInstance();
    private MenuHarness game;

    @BeforeEach
    void openWaypointsTab() {
        game = new MenuHarness();
        deleteAll();
        game.openMenu();
        game.rootTab(1);
        game.click(167.0, 345.0);
    }

    @AfterEach
    void deleteAll() {
        waypoints.getWaypoints().forEach(waypoint -> waypoints.deleteWaypoint(waypoint.getId()));
    }

    /**
     * Twenty backspaces clear up to twenty characters before typing, so the field holds only the
     * new name.
     */
    private void setName(String name) {
        game.click(886.0, 303.0);
        game.tap(GLFW.GLFW_KEY_BACKSPACE, 20);
        game.type(name);
    }

    @Test
    void aWaypointIsAddedAtThePlayerEditedSwitchedOffDrawnAsALabelAndRemoved() throws Exception {
        setName("Base");
        // Create with only a name set; the coordinates come from the player at 0, 64, 0 in the
        // overworld.
        game.click(1025.0, 674.0);
        WaypointDefinition base = waypoints.getWaypoints().getFirst();
        assertEquals(List.of("Base", "0, 64, 0", "minecraft:overworld"), List.of(base.getName(), WaypointManager.formatCoordinates(base), base.getDimensionId()));
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("anoma_waypoints/global.json")).contains("\"Base\""));

        // Selecting the row loads it into the editor. 1094, 397 is then the Z field, which is
        // cleared with four backspaces and set to 12.
        game.click(200.0, ROW_Y);
        game.click(1094.0, 397.0);
        game.tap(GLFW.GLFW_KEY_BACKSPACE, 4);
        game.type("12");
        game.click(1025.0, 674.0);
        assertEquals(12.0, waypoints.getWaypoint(base.getId()).getZ());

        // With the menu closed, the frames below show the world, where the label is drawn.
        game.closeMenu();
        waypoints.setWaypointEnabled(base.getId(), false);
        game.frame();
        // Reads frames with the waypoint off, on, then off again. A pixel counts as label only if
        // both off frames match and the on frame differs, which leaves out anything that changes
        // from frame to frame.
        int[] before = pixels();
        waypoints.setWaypointEnabled(base.getId(), true);
        game.frame();
        int[] shown = pixels();
        waypoints.setWaypointEnabled(base.getId(), false);
        game.frame();
        int[] after = pixels();
        int labelPixels = 0;
        for (int i = 0; i < shown.length; i++) {
            if (before[i] == after[i] && shown[i] != before[i]) {
                labelPixels++;
            }
        }
        assertTrue(labelPixels > 200, "the label is drawn only while the waypoint is on: " + labelPixels);
        // Switched back on so the ON/OFF click below has an enabled waypoint to switch off.
        waypoints.setWaypointEnabled(base.getId(), true);

        game.openMenu();
        // x 429 is ON/OFF and 490 is Del, both on the first row's line.
        game.click(429.0, ROW_Y);
        assertFalse(waypoints.getWaypoint(base.getId()).isEnabled(), "ON/OFF switches it off");
        game.click(490.0, ROW_Y);
        assertEquals(List.of(), waypoints.getWaypoints());
    }

    @Test
    void aWaypointWithoutNameOrWithAWordForACoordinateIsRefused() {
        setName("");
        game.click(1025.0, 674.0);
        assertEquals(List.of(), waypoints.getWaypoints(), "Name is required");

        setName("Mine");
        // 679, 397 is the X field. Typing east replaces its value, so Create is refused.
        game.click(679.0, 397.0);
        game.tap(GLFW.GLFW_KEY_BACKSPACE, 4);
        game.type("east");
        game.click(1025.0, 674.0);
        assertEquals(List.of(), waypoints.getWaypoints(), "X, Y and Z must be numbers");

        // Use My Position rewrites X, Y and Z from the player, replacing east.
        game.click(1042.0, 491.0);
        game.click(1025.0, 674.0);
        assertNotEquals(List.of(), waypoints.getWaypoints(), "Use My Position fills the coordinates again");
    }

    /** The frame just drawn, read back from the window. */
    private static int[] pixels() {
        // Reads RGBA bytes starting from the bottom-left. Each int packs one pixel, and only
        // equality between frames is compared, so the byte order does not matter.
        ByteBuffer buffer = BufferUtils.createByteBuffer(MenuHarness.WIDTH * MenuHarness.HEIGHT * 4);
        GL11.glReadPixels(0, 0, MenuHarness.WIDTH, MenuHarness.HEIGHT, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        int[] result = new int[MenuHarness.WIDTH * MenuHarness.HEIGHT];
        buffer.asIntBuffer().get(result);
        return result;
    }
}

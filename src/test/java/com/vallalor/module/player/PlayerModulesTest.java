/*
 * Tests for the player modules, using the StandInPlay helpers to join a world, switch a module on
 * and send keys or ticks. Each test switches its module off in a finally block. The item scroller
 * is driven with mouse events in window coordinates over a real chest screen. The trajectory
 * preview is measured by the line vertices one frame adds, and the fake player is found by
 * scanning the world's entities.
 */
package com.vallalor.module.player;

import static com.vallalor.module.StandInPlay.enableByKey;
import static com.vallalor.module.StandInPlay.joinWorld;
import static com.vallalor.module.StandInPlay.key;
import static com.vallalor.module.StandInPlay.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.vallalor.module.StandInPlay;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.render.world.WorldRenderLayers;

import java.util.UUID;

import net.minecraft.class_1041;
import net.minecraft.class_11910;
import net.minecraft.class_1268;
import net.minecraft.class_1277;
import net.minecraft.class_1297;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_418;
import net.minecraft.class_476;
import net.minecraft.class_745;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Containers, death, throws and a fake player in the stand-in game. */
class PlayerModulesTest {
    @Test
    void shiftDragOverChestSlotsQuickMovesEachOne() {
        class_310 client = joinWorld(StandInPlay.window());
        ItemScrollerModule module = enableByKey(client, ItemScrollerModule.class);
        ((SliderSetting) module.getSetting("Delay")).setValue(0.0D);
        class_1277 chest = new class_1277(27);
        for (int slot = 0; slot < 3; slot++) {
            chest.method_5447(slot, new class_1799(class_1802.field_8634, 16));
        }
        // A 27-slot chest of 3 rows, set as the player's open container field_7512 and shown by
        // the chest screen opened just after.
        class_1707 handler = new class_1707(1, client.field_1724.method_31548(), chest, 3);
        client.field_1724.field_7512 = handler;
        client.method_1507(new class_476(handler, client.field_1724.method_31548(), class_2561.method_43470("Chest")));
        try {
            // Shift is held on the keyboard while the click also carries GLFW_MOD_SHIFT. The
            // button goes down over slot 0, the cursor passes slots 1 and 2, and then the button
            // is released.
            key(client, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_PRESS);
            moveToChestSlot(client, 0);
            client.field_1729.method_1601(0L, new class_11910(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_MOD_SHIFT), GLFW.GLFW_PRESS);
            moveToChestSlot(client, 1);
            moveToChestSlot(client, 2);
            client.field_1729.method_1601(0L, new class_11910(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_MOD_SHIFT), GLFW.GLFW_RELEASE);
        } finally {
            key(client, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_RELEASE);
            module.setEnabled(false);
        }
        // Checked after the finally block, so the module is already off when the chest is read.
        for (int slot = 0; slot < 3; slot++) {
            assertTrue(chest.method_5438(slot).method_7960(), "chest slot " + slot + " was moved out");
        }
    }

    /** Puts the cursor on the centre of a chest slot of the open 3-row chest screen (window coordinates). */
    private static void moveToChestSlot(class_310 client, int slot) {
        class_1041 window = client.method_22683();
        // Window pixels per GUI unit, used to turn GUI positions into cursor positions.
        double scale = (double) window.method_4480() / window.method_4486();
        double left = (window.method_4486() - 176) / 2;
        // The 3-row chest screen is 114 + 3 * 18 = 168 units tall.
        double top = (window.method_4502() - (114 + 3 * 18)) / 2;
        // Slot column offsets are 8 + slot * 18, plus 8 for the middle, so slot 2 lies 52 units
        // right of left. The first row's middle is 18 + 8 units below top.
        client.field_1729.method_1600(0L, (left + 8 + slot * 18 + 8) * scale, (top + 18 + 8) * scale);
    }

    @Test
    void quickRespawnSkipsTheDeathScreenButNotAHardcoreOne() {
        class_310 client = joinWorld(null);
        QuickRespawnModule module = enableByKey(client, QuickRespawnModule.class);
        try {
            // Health goes to 0 and one tick runs; no screen may be open afterwards, and health
            // must be back at 20.
            client.field_1724.method_6033(0.0F);
            ticks(client, 1);
            assertNull(client.field_1755);
            assertEquals(20.0F, client.field_1724.method_6032());
            ticks(client, 1);

            // A class_418 screen is opened with true as its second argument. After two ticks it
            // must still be open and the player must still report method_29504 as true.
            client.method_1507(new class_418(null, true, client.field_1724));
            client.field_1724.method_6033(0.0F);
            ticks(client, 2);
            assertInstanceOf(class_418.class, client.field_1755);
            assertTrue(client.field_1724.method_29504());
        } finally {
            module.setEnabled(false);
        }
    }

    @Test
    void trajectoryIsDrawnForASnowballAndForABowOnlyWhileDrawn() {
        class_310 client = joinWorld(null);
        TrajectoryPreviewModule module = enableByKey(client, TrajectoryPreviewModule.class);
        try {
            client.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8543, 16));
            // More than two line vertices means the path has more than one segment.
            assertTrue(lineVerticesInFrame(client) > 2);

            client.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8102));
            assertEquals(0, lineVerticesInFrame(client), "a bow at rest shows nothing");
            // Using the bow and running 20 ticks keeps it in use, and the path must appear again.
            client.field_1724.method_6019(class_1268.field_5808);
            ticks(client, 20);
            assertTrue(lineVerticesInFrame(client) > 2);
        } finally {
            // The item is released before the module is switched off, even if an assertion fails.
            client.field_1724.method_6021();
            module.setEnabled(false);
        }
    }

    private static int lineVerticesInFrame(class_310 client) {
        // drawnLayers keeps earlier frames' recordings, so only the difference across one frame
        // counts.
        int before = lineVertices(client);
        client.method_1523(true);
        return lineVertices(client) - before;
    }

    private static int lineVertices(class_310 client) {
        return client.method_22940().method_23000().drawnLayers().stream()
                .filter(layer -> layer.layer() == WorldRenderLayers.getLines(2.0F, true))
                .mapToInt(layer -> layer.vertices().size()).sum();
    }

    @Test
    void fakePlayerStandsInTheWorldWithoutBeingCollidedWith() {
        class_310 client = joinWorld(null);
        FakePlayerModule module = enableByKey(client, FakePlayerModule.class);
        class_1297 fake = null;
        // Every entity is scanned and the last one flagged as fake is kept.
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (FakePlayerModule.isFakePlayerEntity(entity)) {
                fake = entity;
            }
        }
        assertNotNull(fake);
        assertEquals(client.field_1724.method_73189(), fake.method_73189());

        class_745 other = new class_745(client.field_1687, new GameProfile(UUID.randomUUID(), "Other"));
        // A second player is placed at (0.5, 64, 0.5); after one tick it must report a touching
        // entity, while the fake player reports none.
        other.method_5814(0.5, 64.0, 0.5);
        client.field_1687.method_53875(other);
        ticks(client, 1);
        assertNotNull(other.touchedBy(), "players next to each other collide");
        assertNull(fake.touchedBy(), "nobody collides with the fake player");

        module.setEnabled(false);
        // Switching the module off must remove the entity from the world and drop its fake-player
        // flag.
        assertTrue(fake.method_31481());
        assertFalse(FakePlayerModule.isFakePlayerEntity(fake));
    }
}

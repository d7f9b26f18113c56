/*
 * Tests for the movement modules, using the StandInPlay helpers. joinWorld(null) gives a
 * windowless client, enableByKey switches a module on, key sends keyboard events and ticks runs
 * client ticks. Each test reads the game's key bindings to see which keys count as held, and
 * switches its module off in a finally block so a failed assertion does not leave it on.
 */
package com.vallalor.module.movement;

import static com.vallalor.module.StandInPlay.attack;
import static com.vallalor.module.StandInPlay.enableByKey;
import static com.vallalor.module.StandInPlay.joinWorld;
import static com.vallalor.module.StandInPlay.key;
import static com.vallalor.module.StandInPlay.playerAhead;
import static com.vallalor.module.StandInPlay.ticks;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_315;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Movement keys held through the stand-in keyboard, as the game's key bindings see them. */
class MovementModulesTest {
    @Test
    void autoSprintHoldsSprintWhileWalkingForward() {
        class_310 client = joinWorld(null);
        AutoSprintModule module = enableByKey(client, AutoSprintModule.class);
        class_315 options = client.field_1690;
        try {
            // Holding W and running one tick must put the sprint binding field_1867 down;
            // releasing W and ticking again must let it go.
            key(client, GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS);
            ticks(client, 1);
            assertTrue(options.field_1867.method_1434());
            key(client, GLFW.GLFW_KEY_W, GLFW.GLFW_RELEASE);
            ticks(client, 1);
            assertFalse(options.field_1867.method_1434());
        } finally {
            module.setEnabled(false);
        }
    }

    @Test
    void snapTapLetsTheLastPressedStrafeKeyWinAndHandsBackOnRelease() {
        class_310 client = joinWorld(null);
        SnapTapModule module = enableByKey(client, SnapTapModule.class);
        class_315 options = client.field_1690;
        try {
            // Both strafe keys are held, but only the last one pressed (D, binding field_1849)
            // counts, so field_1913 reads as up. No tick is run, so the change must already show
            // right after the key events.
            key(client, GLFW.GLFW_KEY_A, GLFW.GLFW_PRESS);
            key(client, GLFW.GLFW_KEY_D, GLFW.GLFW_PRESS);
            assertFalse(options.field_1913.method_1434(), "left gives way to right");
            assertTrue(options.field_1849.method_1434());
            key(client, GLFW.GLFW_KEY_D, GLFW.GLFW_RELEASE);
            assertTrue(options.field_1913.method_1434(), "left, still held, counts again");
            assertFalse(options.field_1849.method_1434());
        } finally {
            module.setEnabled(false);
            // A is still held from the start of the test, so it is released here after the module
            // is switched off.
            key(client, GLFW.GLFW_KEY_A, GLFW.GLFW_RELEASE);
        }
    }

    @Test
    void shiftTapSneaksForItsDurationAfterAHit() {
        class_310 client = joinWorld(null);
        // An "Enemy" player is placed ahead of the client player so that attack has something to
        // hit.
        playerAhead(client, "Enemy");
        ShiftTapModule module = enableByKey(client, ShiftTapModule.class);
        class_315 options = client.field_1690;
        try {
            attack(client);
            // The sneak binding field_1832 must be down straight after the hit, before any tick,
            // and up again two ticks later.
            assertTrue(options.field_1832.method_1434());
            ticks(client, 2);
            assertFalse(options.field_1832.method_1434(), "released after the default two ticks");
        } finally {
            module.setEnabled(false);
        }
    }
}

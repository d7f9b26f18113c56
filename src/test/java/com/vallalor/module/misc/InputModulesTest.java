/*
 * Sends raw key, character and mouse-button events to the client's handlers and checks what input
 * modules make of them. The results read are sent packets, the field of view, played sounds, the
 * attack key's state or a module-list suffix. Each test joins a world and enables one module
 * through MiscModuleTestSupport.
 */
package com.vallalor.module.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_1113;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Keys, typed characters, mouse buttons and ticks through the stand-in keyboard, mouse and client. */
class InputModulesTest extends MiscModuleTestSupport {
    private void key(int key, int action) {
        // Delivers the key straight to the keyboard handler, the way the window callback would.
        client.field_1774.method_1466(0L, action, new class_11908(key, 0, 0));
    }

    private void mouse(int button, int action) {
        // Sends the button with the given action straight to the mouse handler.
        client.field_1729.method_1601(0L, new class_11910(button, 0), action);
    }

    @Test
    void noCapsLockMakesTypedLettersFollowShiftOnly() {
        joinWorld();
        enable(NoCapsLockModule.class);
        // T opens chat, so the characters below are typed into it.
        key(GLFW.GLFW_KEY_T, GLFW.GLFW_PRESS);
        // With Caps Lock on the window types capitals without Shift and small letters with it.
        client.field_1774.method_1457(0L, new class_11905('H', 0));
        client.field_1774.method_1457(0L, new class_11905('I', 0));
        client.field_1774.method_1457(0L, new class_11905('x', GLFW.GLFW_MOD_SHIFT));
        key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS);
        assertEquals(List.of("chat:hiX"), client.method_1562().sent());
    }

    @Test
    void zoomNarrowsTheFieldOfViewWhileItsKeyIsHeld() {
        joinWorld();
        enable(ZoomModule.class);
        float normal = client.field_1773.method_3196(client.field_1773.method_19418(), 1.0f, true);
        key(GLFW.GLFW_KEY_C, GLFW.GLFW_PRESS);
        // Holding C divides the field of view by 4, and releasing gives back exactly the old
        // value.
        assertEquals(normal / 4.0f, client.field_1773.method_3196(client.field_1773.method_19418(), 1.0f, true));
        key(GLFW.GLFW_KEY_C, GLFW.GLFW_RELEASE);
        assertEquals(normal, client.field_1773.method_3196(client.field_1773.method_19418(), 1.0f, true));
    }

    @Test
    void mouseSoundsClicksOnEveryPress() {
        joinWorld();
        enable(MouseSoundsModule.class);
        // Two presses and one release give two clicks, so only presses make a sound, whichever
        // button it is.
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
        mouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS);
        assertEquals(List.of("minecraft:ui.button.click", "minecraft:ui.button.click"),
                client.method_1483().played().stream().map(class_1113::method_4775).map(Object::toString).toList());
    }

    @Test
    void tapeMouseHoldsAttackWhileNoScreenIsOpen() {
        joinWorld();
        TapeMouseModule module = enable(TapeMouseModule.class);
        // A tick with no screen open holds the attack key down.
        client.method_1574();
        assertTrue(client.field_1690.field_1886.method_1434());
        key(GLFW.GLFW_KEY_T, GLFW.GLFW_PRESS);
        client.method_1574();
        assertFalse(client.field_1690.field_1886.method_1434(), "released while the chat is open");
        // Escape closes the chat. The module is then switched off, and that must release the key.
        key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS);
        client.method_1574();
        module.setEnabled(false);
        assertFalse(client.field_1690.field_1886.method_1434(), "released when switched off");
    }

    @Test
    void trapTimerCountsDownAfterUsingATrapka() {
        joinWorld();
        TrapTimerModule module = enable(TrapTimerModule.class);
        client.method_1574();
        // There is no suffix before any trap has been used.
        assertNull(module.getModuleListSuffix());
        client.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_22021));
        // A right-click with the item in hotbar slot 0 starts a 15-second countdown, shown as
        // 0:15.
        mouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS);
        client.method_1574();
        assertEquals("0:15", module.getModuleListSuffix());
    }
}

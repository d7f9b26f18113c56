/*
 * Checks that KeyNameResolver.resolve maps names to GLFW codes ignoring case. The names cover
 * letters, function keys, L/R-prefixed modifiers, named keys, NONE, and MOUSE1 to MOUSE8 for the
 * mouse buttons.
 */
package com.vallalor.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vallalor.commands.bind.KeyNameResolver;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeyNameResolverTest {
    @Test
    void namesResolveToGlfwCodesIgnoringCase() {
        assertEquals(GLFW.GLFW_KEY_V, KeyNameResolver.resolve("V"));
        assertEquals(GLFW.GLFW_KEY_K, KeyNameResolver.resolve("k"));
        assertEquals(GLFW.GLFW_KEY_F1, KeyNameResolver.resolve("F1"));
        assertEquals(GLFW.GLFW_KEY_F12, KeyNameResolver.resolve("f12"));
        assertEquals(GLFW.GLFW_KEY_LEFT_ALT, KeyNameResolver.resolve("LALT"));
        assertEquals(GLFW.GLFW_KEY_RIGHT_SHIFT, KeyNameResolver.resolve("RShift"));
        assertEquals(GLFW.GLFW_KEY_TAB, KeyNameResolver.resolve("TAB"));
        assertEquals(GLFW.GLFW_KEY_DELETE, KeyNameResolver.resolve("DELETE"));
        // NONE gives GLFW_KEY_UNKNOWN rather than null, so "no key" stays apart from an
        // unrecognised name.
        assertEquals(GLFW.GLFW_KEY_UNKNOWN, KeyNameResolver.resolve("NONE"));
        assertEquals(GLFW.GLFW_KEY_UNKNOWN, KeyNameResolver.resolve("None"));
        assertEquals(GLFW.GLFW_MOUSE_BUTTON_1, KeyNameResolver.resolve("MOUSE1"));
        assertEquals(GLFW.GLFW_MOUSE_BUTTON_8, KeyNameResolver.resolve("mouse8"));
        // GLFW defines mouse buttons 1 to 8 only, so MOUSE9 is unknown, as are an unlisted name
        // and the empty string.
        assertNull(KeyNameResolver.resolve("MOUSE9"));
        assertNull(KeyNameResolver.resolve("NOKEY"));
        assertNull(KeyNameResolver.resolve(""));
    }
}

/*
 * Lists the modifier keys a macro can require, each with a label used when bindings are described.
 * isPressed checks both the left and right key through GLFW on the given window, so either side
 * counts. NONE adds no condition at all.
 */
package com.vallalor.macro;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public enum MacroModifier {
    NONE("None"),
    SHIFT("Shift"),
    CONTROL("Ctrl"),
    ALT("Alt");

    private final String displayName;

    MacroModifier(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public boolean isPressed(long windowHandle) {
        return switch (this) {
            // NONE does not require other modifiers to be released, so with both a NONE and a
            // SHIFT macro on the same key, pressing Shift and that key fires both.
            case NONE -> true;
            case SHIFT -> GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
            case CONTROL -> GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
            case ALT -> GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
        };
    }
}

package com.vallalor.module;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_MENU;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_1;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_8;

import com.vallalor.config.ConfigManager;
import com.vallalor.module.bind.BindingMode;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Hotkey assigned to a module. Accepts GLFW keyboard keys, GLFW mouse buttons, or
 * {@code GLFW_KEY_UNKNOWN} for an unbound key.
 */
@Environment(EnvType.CLIENT)
public final class KeyBinding {

    /**
     * The defaults are fixed when the binding is built and never change afterwards. resetToDefault
     * restores exactly these values.
     */
    private final int defaultKeyCode;
    private final BindingMode defaultMode;
    private int keyCode;
    private BindingMode mode;

    public KeyBinding() {
        this(GLFW_KEY_UNKNOWN, BindingMode.TOGGLE);
    }

    public KeyBinding(int keyCode) {
        this(keyCode, BindingMode.TOGGLE);
    }

    public KeyBinding(int keyCode, BindingMode mode) {
        // A null mode falls back to TOGGLE here and in setMode, so mode is never null.
        BindingMode resolvedMode = mode == null ? BindingMode.TOGGLE : mode;
        // The code is validated before any field is assigned. An invalid code throws and no
        // binding is created.
        int validatedKeyCode = validateKeyCode(keyCode);

        this.defaultMode = resolvedMode;
        this.defaultKeyCode = validatedKeyCode;
        this.mode = resolvedMode;
        this.keyCode = validatedKeyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        int validated = validateKeyCode(keyCode);

        // An unchanged value returns early, so assigning the current code never reports a config
        // change.
        if (this.keyCode == validated) {
            return;
        }

        this.keyCode = validated;
        ConfigManager.getInstance().notifyConfigChanged();
    }

    public BindingMode getMode() {
        return mode;
    }

    public void setMode(BindingMode mode) {
        BindingMode resolved = mode == null ? BindingMode.TOGGLE : mode;

        if (resolved == this.mode) {
            return;
        }

        this.mode = resolved;
        ConfigManager.getInstance().notifyConfigChanged();
    }

    /**
     * Restores the key code and mode this binding was constructed with.
     */
    public void resetToDefault() {
        // Each setter notifies on its own. A reset can therefore report zero, one or two config
        // changes, depending on which fields differ from their defaults.
        setMode(defaultMode);
        setKeyCode(defaultKeyCode);
    }

    /**
     * Returns true when {@code keyCode} identifies a binding from the keyboard.
     *
     * <p>This range covers printable keys, function keys, modifiers, arrows, numpad keys, and the
     * other standard GLFW keyboard codes while excluding {@code GLFW_KEY_UNKNOWN}.
     */
    public static boolean isKeyboardKeyCode(int keyCode) {
        // Both bounds are inclusive. Mouse button codes and GLFW_KEY_UNKNOWN sit below
        // GLFW_KEY_SPACE, so they never fall in this range.
        return keyCode >= GLFW_KEY_SPACE && keyCode <= GLFW_KEY_MENU;
    }

    /**
     * Returns true when {@code keyCode} is one of the GLFW mouse buttons 1 through 8.
     */
    public static boolean isMouseButtonCode(int keyCode) {
        return keyCode >= GLFW_MOUSE_BUTTON_1 && keyCode <= GLFW_MOUSE_BUTTON_8;
    }

    public static boolean isValidKeyCode(int keyCode) {
        // GLFW_KEY_UNKNOWN is accepted here and means the binding is unbound.
        return keyCode == GLFW_KEY_UNKNOWN
                || isKeyboardKeyCode(keyCode)
                || isMouseButtonCode(keyCode);
    }

    private static int validateKeyCode(int keyCode) {
        if (!isValidKeyCode(keyCode)) {
            throw new IllegalArgumentException(
                    "keyCode must be GLFW key, GLFW mouse button, or GLFW.GLFW_KEY_UNKNOWN, got " + keyCode);
        }

        return keyCode;
    }
}

package com.vallalor.commands.bind;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

/**
 * Turns the key names a user types (and that {@code BindingManager.formatKeyName} prints) into GLFW codes.
 *
 * <p>Names are matched case-insensitively. {@code NONE} means no key and resolves to
 * {@link GLFW#GLFW_KEY_UNKNOWN}; {@code MOUSE1}..{@code MOUSE8} resolve to the GLFW mouse buttons 0..7.</p>
 */
@Environment(EnvType.CLIENT)
public final class KeyNameResolver {
    private static final Map<String, Integer> KEYS = new LinkedHashMap<>();

    static {
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            KEYS.put(String.valueOf(letter), GLFW.GLFW_KEY_A + (letter - 'A'));
        }
        for (int digit = 0; digit <= 9; digit++) {
            KEYS.put(String.valueOf(digit), GLFW.GLFW_KEY_0 + digit);
        }
        for (int n = 1; n <= 12; n++) {
            KEYS.put("F" + n, GLFW.GLFW_KEY_F1 + n - 1);
        }
        for (int digit = 0; digit <= 9; digit++) {
            KEYS.put("NUM" + digit, GLFW.GLFW_KEY_KP_0 + digit);
        }
        KEYS.put("NUM.", GLFW.GLFW_KEY_KP_DECIMAL);
        KEYS.put("NUM/", GLFW.GLFW_KEY_KP_DIVIDE);
        KEYS.put("NUM*", GLFW.GLFW_KEY_KP_MULTIPLY);
        KEYS.put("NUM-", GLFW.GLFW_KEY_KP_SUBTRACT);
        KEYS.put("NUM+", GLFW.GLFW_KEY_KP_ADD);
        KEYS.put("NUMENTER", GLFW.GLFW_KEY_KP_ENTER);
        KEYS.put("LSHIFT", GLFW.GLFW_KEY_LEFT_SHIFT);
        KEYS.put("LCTRL", GLFW.GLFW_KEY_LEFT_CONTROL);
        KEYS.put("LALT", GLFW.GLFW_KEY_LEFT_ALT);
        KEYS.put("LSUPER", GLFW.GLFW_KEY_LEFT_SUPER);
        KEYS.put("RSHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT);
        KEYS.put("RCTRL", GLFW.GLFW_KEY_RIGHT_CONTROL);
        KEYS.put("RALT", GLFW.GLFW_KEY_RIGHT_ALT);
        KEYS.put("RSUPER", GLFW.GLFW_KEY_RIGHT_SUPER);
        KEYS.put("SPACE", GLFW.GLFW_KEY_SPACE);
        KEYS.put("ESC", GLFW.GLFW_KEY_ESCAPE);
        KEYS.put("ENTER", GLFW.GLFW_KEY_ENTER);
        KEYS.put("TAB", GLFW.GLFW_KEY_TAB);
        KEYS.put("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);
        KEYS.put("DELETE", GLFW.GLFW_KEY_DELETE);
        KEYS.put("UP", GLFW.GLFW_KEY_UP);
        KEYS.put("DOWN", GLFW.GLFW_KEY_DOWN);
        KEYS.put("LEFT", GLFW.GLFW_KEY_LEFT);
        KEYS.put("RIGHT", GLFW.GLFW_KEY_RIGHT);
        KEYS.put("'", GLFW.GLFW_KEY_APOSTROPHE);
        KEYS.put(",", GLFW.GLFW_KEY_COMMA);
        KEYS.put("-", GLFW.GLFW_KEY_MINUS);
        KEYS.put(".", GLFW.GLFW_KEY_PERIOD);
        KEYS.put("/", GLFW.GLFW_KEY_SLASH);
        KEYS.put(";", GLFW.GLFW_KEY_SEMICOLON);
        KEYS.put("=", GLFW.GLFW_KEY_EQUAL);
        KEYS.put("[", GLFW.GLFW_KEY_LEFT_BRACKET);
        KEYS.put("\\", GLFW.GLFW_KEY_BACKSLASH);
        KEYS.put("]", GLFW.GLFW_KEY_RIGHT_BRACKET);
        KEYS.put("`", GLFW.GLFW_KEY_GRAVE_ACCENT);
        for (int n = 1; n <= 8; n++) {
            KEYS.put("MOUSE" + n, GLFW.GLFW_MOUSE_BUTTON_1 + n - 1);
        }
        KEYS.put("NONE", GLFW.GLFW_KEY_UNKNOWN);
    }

    private static final List<String> KEY_NAMES = List.copyOf(KEYS.keySet());

    private KeyNameResolver() {
    }

    /**
     * Resolves a key name.
     *
     * @param name the key name, e.g. {@code "LALT"}, {@code "f5"} or {@code "MOUSE4"}
     * @return the GLFW key or mouse button code, {@link GLFW#GLFW_KEY_UNKNOWN} for {@code NONE}, or null for an unknown name
     */
    public static Integer resolve(String name) {
        if (name == null) {
            return null;
        }
        return KEYS.get(name.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * @return every key name {@link #resolve} accepts, in their upper-case spelling
     */
    public static List<String> getKeyNames() {
        return KEY_NAMES;
    }
}

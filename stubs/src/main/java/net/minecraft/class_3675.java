// Part of the stand-in host: stands in for Minecraft InputUtil: key state of the window and key identities.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

public final class class_3675 {
    /** Keys the window reported held through the stand-in Keyboard (a hidden test window gets no real key presses). */
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private class_3675() { }

    public static boolean method_15987(class_1041 window, int key) {
        return HELD.contains(key) || (window != null && GLFW.glfwGetKey(window.method_4490(), key) == GLFW.GLFW_PRESS);
    }

    /** Called by the stand-in Keyboard for every key event. */
    public static void setHeld(int key, boolean held) {
        if (held) HELD.add(key); else HELD.remove(key);
    }

    public static class_306 method_15985(class_11908 input) { return class_307.field_1668.method_1447(input.comp_4795()); }

    /** Type: keyboard key, scancode or mouse button. */
    public enum class_307 {
        field_1668, field_1671, field_1672;

        public class_306 method_1447(int code) { return new class_306(this, code); }
    }

    /** Key: one key or mouse button. */
    public record class_306(class_307 type, int code) {
        public int method_1444() { return code; }

        public class_2561 method_27445() {
            if (type == class_307.field_1672) return class_2561.method_43470("Button " + (code + 1));
            String name = GLFW.glfwGetKeyName(code, 0);
            return class_2561.method_43470(name != null ? name.toUpperCase(java.util.Locale.ROOT) : "Key " + code);
        }
    }
}

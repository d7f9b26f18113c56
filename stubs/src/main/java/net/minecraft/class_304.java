// Part of the stand-in host: stands in for Minecraft KeyBinding: a game key (movement, attack, use, drop) and whether it is held.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code) {
        this.translationKey = translationKey;
        this.boundKey = type.method_1447(code);
        ALL.add(this);
    }

    public String method_1431() { return translationKey; }
    public boolean method_1434() { return pressed; }
    public void method_23481(boolean pressed) { this.pressed = pressed; }

    /** Consumes one press since the last call. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1417(class_11908 input) {
        return boundKey.type() == class_3675.class_307.field_1668 && boundKey.code() == input.comp_4795();
    }

    /** The window reported this key or button held or released. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 binding : ALL) if (binding.boundKey.equals(key)) binding.method_23481(pressed);
    }

    /** The window reported this key or button pressed: one more press to consume. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : ALL) if (binding.boundKey.equals(key)) binding.timesPressed++;
    }

    /** Keyboard bindings take the window's held state again. */
    public static void method_1424() {
        class_310 client = class_310.method_1551();
        for (class_304 binding : ALL) {
            if (binding.boundKey.type() == class_3675.class_307.field_1668) {
                binding.pressed = class_3675.method_15987(client == null ? null : client.method_22683(), binding.boundKey.code());
            }
        }
    }

    public static void method_1437() {
        for (class_304 binding : ALL) {
            binding.pressed = false;
            binding.timesPressed = 0;
        }
    }
}

// Part of the stand-in host: stands in for Minecraft Keyboard: key and character input from the window.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private final class_310 client;
    /** The character of the key that just opened chat is not typed into it (the window sends it right after the key). */
    private int skipNextChar = -1;

    public class_309(class_310 client) { this.client = client; }

    /** A key event: a screen gets presses and repeats; without one, T and / open chat and Esc the pause menu. */
    public void method_1466(long window, int action, class_11908 input) {
        class_3675.setHeld(input.comp_4795(), action != GLFW.GLFW_RELEASE);
        if (client.field_1755 == null) {
            class_304.method_1416(class_3675.method_15985(input), action != GLFW.GLFW_RELEASE);
            if (action == GLFW.GLFW_PRESS) class_304.method_1420(class_3675.method_15985(input));
        }
        if (action == GLFW.GLFW_RELEASE) return;
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25404(input);
            return;
        }
        if (action != GLFW.GLFW_PRESS || client.field_1687 == null) return;
        switch (input.comp_4795()) {
            case GLFW.GLFW_KEY_T -> { client.method_1507(new class_408("", false)); skipNextChar = 't'; }
            case GLFW.GLFW_KEY_SLASH -> { client.method_1507(new class_408("/", false)); skipNextChar = '/'; }
            case GLFW.GLFW_KEY_ESCAPE -> client.method_1507(new class_433(true));
            default -> { }
        }
    }

    public void method_1457(long window, class_11905 input) {
        int skipped = skipNextChar;
        skipNextChar = -1;
        if (Character.toLowerCase(input.comp_4793()) == skipped) {
            return;
        }
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25400(input);
    }

    public void method_1455(String text) {
        if (client.method_22683() != null) GLFW.glfwSetClipboardString(client.method_22683().method_4490(), text);
    }

    public String method_1460() {
        if (client.method_22683() == null) return "";
        String text = GLFW.glfwGetClipboardString(client.method_22683().method_4490());
        return text == null ? "" : text;
    }
}

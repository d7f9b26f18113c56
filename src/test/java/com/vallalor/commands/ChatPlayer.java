package com.vallalor.commands;

import com.vallalor.Anoma;
import com.vallalor.config.ConfigException;
import com.vallalor.config.ConfigManager;
import com.vallalor.menu.MenuManager;
import com.vallalor.mixin.ChatHudAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_1041;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/** A player in the stand-in game with the mod started, in a hidden window, using the keyboard, the mouse and the chat. */
final class ChatPlayer {
    private static class_1041 window;
    private static boolean modStarted;

    final class_310 client;

    private ChatPlayer(class_310 client) {
        this.client = client;
    }

    /** A new client in a stand-in world; the mod starts once, as the game starts it. */
    static ChatPlayer join() {
        if (window == null) {
            window = new class_1041(854, 480, "Anoma chat", false);
        }
        class_310 client = new class_310(window, class_310.standInSession("Tester"));
        if (!modStarted) {
            new Anoma().onInitializeClient();
            modStarted = true;
        }
        client.joinStandInWorld();
        ChatPlayer player = new ChatPlayer(client);
        player.reset();
        return player;
    }

    /** Closes the click menu and any screen, and puts every setting back to its default (another test may have changed them). */
    void reset() {
        for (int i = 0; i < 5 && MenuManager.isMenuOpen(); i++) {
            press(GLFW.GLFW_KEY_ESCAPE);
        }
        client.method_1507(null);
        try {
            ConfigManager.getInstance().resetToFactoryDefaults();
        } catch (ConfigException ex) {
            throw new AssertionError(ex);
        }
    }

    long window() {
        return window.method_4490();
    }

    void press(int key) {
        press(key, 0);
    }

    void press(int key, int modifiers) {
        client.field_1774.method_1466(window(), GLFW.GLFW_PRESS, new class_11908(key, 0, modifiers));
        client.field_1774.method_1466(window(), GLFW.GLFW_RELEASE, new class_11908(key, 0, modifiers));
    }

    /** Types the text; capitals are typed with Shift held. */
    void type(String text) {
        text.codePoints().forEach(c -> client.field_1774.method_1457(window(),
                new class_11905(c, Character.isUpperCase(c) ? GLFW.GLFW_MOD_SHIFT : 0)));
    }

    void openChat() {
        press(GLFW.GLFW_KEY_T);
    }

    /** Opens the chat, types the line and presses Enter. */
    void say(String line) {
        openChat();
        type(line);
        press(GLFW.GLFW_KEY_ENTER);
    }

    /** Left-clicks at a point in GUI-scaled screen coordinates. */
    void click(double guiX, double guiY) {
        clickWindow(guiX * window.method_4480() / window.method_4486(), guiY * window.method_4507() / window.method_4502());
    }

    /** Left-clicks at a point in window pixels. */
    void clickWindow(double x, double y) {
        client.field_1729.method_1600(window(), x, y);
        client.field_1729.method_1601(window(), new class_11910(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        client.field_1729.method_1601(window(), new class_11910(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
    }

    class_332 frame() {
        return client.method_1523(true);
    }

    /** The texts drawn in a frame, in drawing order. */
    List<String> drawnTexts(class_332 frame, int color) {
        return frame.drawn().stream().filter(d -> d.kind().equals("text") && d.color() == color).map(class_332.Drawn::what).toList();
    }

    /** The visible chat lines, newest first. */
    List<String> chat() {
        List<String> lines = new ArrayList<>();
        for (class_303.class_7590 line : ((ChatHudAccessor) client.field_1705.method_1743()).anoma$getVisibleMessages()) {
            StringBuilder text = new StringBuilder();
            line.comp_896().accept((index, style, codePoint) -> {
                text.appendCodePoint(codePoint);
                return true;
            });
            lines.add(text.toString());
        }
        return lines;
    }

    String lastChat() {
        return chat().getFirst();
    }

    /** What the client sent to the server. */
    List<Object> sent() {
        return client.method_1562().sent();
    }
}

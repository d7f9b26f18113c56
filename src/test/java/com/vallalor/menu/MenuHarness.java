package com.vallalor.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallalor.Anoma;
import com.vallalor.config.ConfigManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.Module;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.setting.Setting;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.text.TextRenderer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Drives the stand-in game with the mod as a player would: one shared 1280x800 window (the mod's renderer is made
 * once, in the first window's GL context), key and character events through the stand-in Keyboard, clicks and the
 * wheel through the stand-in Mouse, and frames through the client.
 * <p>
 * Click positions are given in the menu's layout coordinates (before the menu's scale about the window centre) and
 * follow from PanelComponent's layout for this window size: the shell is (46, 118, 1188 x 618).
 */
final class MenuHarness {
    static final int WIDTH = 1280;
    static final int HEIGHT = 800;
    static final double SHELL_X = 46.0;
    static final double SHELL_Y = 118.0;
    /** Top of the first setting widget and the left edge and width of the settings column. */
    static final double WIDGET_TOP = 288.0;
    static final double COLUMN_X = 320.0;
    static final double COLUMN_WIDTH = 640.0;

    private static class_1041 window;
    private static boolean modInitialized;

    final class_310 client;

    MenuHarness() {
        if (window == null) {
            window = new class_1041(WIDTH, HEIGHT, "menu test", true);
        }
        client = new class_310(window, class_310.standInSession("Tester"));
        client.joinStandInWorld();
        if (!modInitialized) {
            new Anoma().onInitializeClient();
            modInitialized = true;
        }
        frames(2);
        closeMenu();
    }

    long handle() {
        return window.method_4490();
    }

    void frame() {
        GLFW.glfwPollEvents();
        client.method_1523(true);
        try {
            Thread.sleep(12L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Frames for about half a second, so springs (tab and popup transitions, hover) settle. */
    void settle() {
        long end = System.currentTimeMillis() + 500L;
        while (System.currentTimeMillis() < end) {
            frame();
        }
    }

    void keyDown(int key) {
        client.field_1774.method_1466(handle(), GLFW.GLFW_PRESS, new class_11908(key, 0, 0));
    }

    void keyUp(int key) {
        client.field_1774.method_1466(handle(), GLFW.GLFW_RELEASE, new class_11908(key, 0, 0));
    }

    void key(int key) {
        keyDown(key);
        keyUp(key);
        frame();
    }

    /** Presses and releases a key count times without drawing in between. */
    void tap(int key, int count) {
        for (int i = 0; i < count; i++) {
            keyDown(key);
            keyUp(key);
        }
    }

    void type(String text) {
        text.codePoints().forEach(codePoint -> client.field_1774.method_1457(handle(), new class_11905(codePoint, 0)));
        frame();
    }

    /** Window coordinates of a layout point: the menu scales its layout about the window centre. */
    double[] toWindow(double layoutX, double layoutY) {
        double scale = MenuManager.getCurrentLayoutScale();
        return new double[] {WIDTH * 0.5 + (layoutX - WIDTH * 0.5) * scale, HEIGHT * 0.5 + (layoutY - HEIGHT * 0.5) * scale};
    }

    void moveTo(double layoutX, double layoutY) {
        double[] position = toWindow(layoutX, layoutY);
        client.field_1729.method_1600(handle(), position[0], position[1]);
    }

    void click(double layoutX, double layoutY, int button) {
        moveTo(layoutX, layoutY);
        client.field_1729.method_1601(handle(), new class_11910(button, 0), GLFW.GLFW_PRESS);
        client.field_1729.method_1601(handle(), new class_11910(button, 0), GLFW.GLFW_RELEASE);
        frames(2);
    }

    void click(double layoutX, double layoutY) {
        click(layoutX, layoutY, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    void scroll(double layoutX, double layoutY, double vertical) {
        moveTo(layoutX, layoutY);
        client.field_1729.method_1598(handle(), 0.0, vertical);
        frames(2);
    }

    void openMenu() {
        if (!MenuManager.isMenuOpen()) {
            key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        }
        settle();
    }

    /** Closes the menu with Escape (a settings view or popup first) and draws until it has faded out. */
    void closeMenu() {
        for (int i = 0; i < 4 && MenuManager.isMenuOpen(); i++) {
            key(GLFW.GLFW_KEY_ESCAPE);
        }
        long end = System.currentTimeMillis() + 3000L;
        while (MenuManager.shouldRender() && System.currentTimeMillis() < end) {
            frame();
        }
    }

    /** Root tabs: 0 Modules, 1 Waypoints, 2 Friends, 3 Macros. */
    void rootTab(int index) {
        click(316.0 + 216.0 * index, 68.0);
        settle();
    }

    /** The centre of a category tab, measured as PanelComponent lays the tabs out. */
    double categoryTabCenterX(ModuleCategory category) {
        TextRenderer text = new TextRenderer();
        double x = SHELL_X + 26.0;
        for (ModuleCategory each : ModuleCategory.values()) {
            double width = Math.max(78.0, text.measure(FontRegistry.INTER_MEDIUM, each.getDisplayName(), 16.5F).width + 36.0);
            if (each == category) {
                return x + width * 0.5;
            }
            x += width + 10.0;
        }
        throw new IllegalArgumentException(category.name());
    }

    /** Types a query into the module search field of the Modules tab, replacing what was there. */
    void search(String query) {
        rootTab(0);
        click(640.0, 233.0);
        tap(GLFW.GLFW_KEY_BACKSPACE, 48);
        type(query);
        settle();
    }

    /** The centre of the module card at index (three columns of 360 x 92, 20 apart). */
    static double[] card(int index) {
        return new double[] {80.0 + index % 3 * 380.0 + 180.0, 292.0 + index / 3 * 112.0 + 46.0};
    }

    /** Finds the module alone by its name and opens its settings with a right click on its card. */
    void openSettings(Module module) {
        search(module.getName());
        double[] card = card(0);
        click(card[0], card[1], GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        settle();
    }

    /** Puts the real pointer and the stand-in mouse at a window point (the window is 1:1 with its framebuffer). */
    void pointAt(double x, double y) {
        GLFW.glfwSetCursorPos(handle(), x, y);
        client.field_1729.method_1600(handle(), x, y);
        frame();
    }

    /** Stops the client, which saves the active config, and returns the saved config's data. */
    JsonObject savedConfig() throws IOException {
        client.method_1490();
        ConfigManager configs = ConfigManager.getInstance();
        Path file = configs.getConfigDirectory().resolve(configs.getActiveConfigName() + ".json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("data");
    }

    /** The saved value of a module's setting in the active config. */
    JsonElement savedSetting(Module module, String setting) throws IOException {
        return savedConfig().getAsJsonObject("modules").getAsJsonObject(module.getName())
                .getAsJsonObject("settings").getAsJsonObject(setting).get("value");
    }

    /** A module with the given settings, registered until the test unregisters it. */
    static Module probe(String name, Setting<?>... settings) {
        Module module = new Module(name, "anomatweaks:icons/module/probe", "Menu test probe", ModuleCategory.MISC, new KeyBinding()) {
            {
                for (Setting<?> setting : settings) {
                    addSetting(setting);
                }
            }
        };
        ModuleRegistry.register(module);
        return module;
    }
}

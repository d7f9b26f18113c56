package com.vallalor.module;

import com.mojang.authlib.GameProfile;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.bind.BindingManager;
import com.vallalor.module.bind.BindingMode;

import java.util.UUID;

import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_745;

import org.lwjgl.glfw.GLFW;

/** A player at the stand-in game: joins a world, binds and presses keys, clicks, lets ticks pass. */
public final class StandInPlay {
    private static class_1041 window;

    private StandInPlay() {
    }

    /**
     * One hidden window for every test here that needs one, made current on each call. It is never closed: the
     * mod's renderer keeps the GL objects of the context it first drew in.
     */
    public static class_1041 window() {
        if (window == null) {
            window = new class_1041(854, 480, "module tests", false);
        }
        GLFW.glfwMakeContextCurrent(window.method_4490());
        return window;
    }

    /** A client in the stand-in world, the click menu closed; the player stands at (0.5, 64, 0.5) looking south (+z). */
    public static class_310 joinWorld(class_1041 window) {
        class_310 client = new class_310(window, class_310.standInSession("Tester"));
        client.joinStandInWorld();
        if (MenuManager.isMenuOpen()) {
            key(client, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS);
            key(client, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_RELEASE);
        }
        return client;
    }

    /** Turns a bundled module on as a player does: binds it to K in the menu, then presses K. */
    public static <T extends Module> T enableByKey(class_310 client, Class<T> type) {
        ModuleRegistry.initialize();
        BindingManager.getInstance().initialize();
        T module = Modules.get(type);
        if (!module.isEnabled()) {
            BindingManager.getInstance().updateModuleBinding(module, GLFW.GLFW_KEY_K, BindingMode.TOGGLE);
            key(client, GLFW.GLFW_KEY_K, GLFW.GLFW_PRESS);
            key(client, GLFW.GLFW_KEY_K, GLFW.GLFW_RELEASE);
            BindingManager.getInstance().updateModuleBinding(module, GLFW.GLFW_KEY_UNKNOWN, BindingMode.TOGGLE);
        }
        if (!module.isEnabled()) {
            throw new AssertionError(type.getSimpleName() + " did not turn on by its key");
        }
        return module;
    }

    public static void key(class_310 client, int key, int action) {
        client.field_1774.method_1466(0L, action, new class_11908(key, 0, 0));
    }

    public static void mouse(class_310 client, int button, int action) {
        client.field_1729.method_1601(0L, new class_11910(button, 0), action);
    }

    /** A left click as the attack key sees it: pressed for one tick, then released. */
    public static void attack(class_310 client) {
        mouse(client, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
        ticks(client, 1);
        mouse(client, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
    }

    public static void ticks(class_310 client, int count) {
        for (int i = 0; i < count; i++) {
            client.method_1574();
        }
    }

    /** Another player standing right in front of the local one, under the crosshair after the next tick. */
    public static class_745 playerAhead(class_310 client, String name) {
        class_745 other = new class_745(client.field_1687, new GameProfile(UUID.randomUUID(), name));
        other.method_5814(0.5, 64.0, 2.0);
        client.field_1687.method_53875(other);
        ticks(client, 1);
        return other;
    }
}

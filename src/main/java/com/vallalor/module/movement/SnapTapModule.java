package com.vallalor.module.movement;

import com.vallalor.event.Events;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

import org.lwjgl.glfw.GLFW;

/**
 * Last input wins between opposite movement keys: while left and right (or forward and back) are both held, only
 * the one pressed last moves you; releasing it hands over to the other at once.
 */
@Environment(EnvType.CLIENT)
public final class SnapTapModule extends com.vallalor.module.Module {
    private final KeyPair strafe = new KeyPair();
    private final KeyPair walk = new KeyPair();
    private AutoCloseable keySubscription;

    public SnapTapModule() {
        super(
                "Snap Tap",
                "anomatweaks:icons/module/freelook",
                "The movement key pressed last wins over the opposite one.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        onDisable();
        keySubscription = Events.KEY_INPUT.subscribe(this::onKey);
    }

    /** In the game, every forced key goes back to what is physically held. */
    @Override
    protected void onDisable() {
        class_310 client = class_310.method_1551();
        boolean inGame = client != null && client.field_1755 == null && !MenuManager.isMenuOpen();
        strafe.restore(inGame);
        walk.restore(inGame);
        if (keySubscription == null) {
            return;
        }
        try {
            keySubscription.close();
        } catch (Exception ignored) {
        }
        keySubscription = null;
    }

    private void onKey(KeyInputEvent event) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        class_315 options = client.field_1690;
        class_11908 input = new class_11908(event.key(), event.scancode(), event.modifiers());
        // Held keys are followed even in screens, but keys are only forced in the game itself.
        boolean active = client.field_1755 == null && !MenuManager.isMenuOpen();
        strafe.update(options.field_1913, options.field_1849, input, event, active);
        walk.update(options.field_1894, options.field_1881, input, event, active);
    }

    @Environment(EnvType.CLIENT)
    private static final class KeyPair {
        private class_304 first;
        private class_304 second;
        private boolean firstHeld;
        private boolean secondHeld;
        private class_304 lastPressed;

        void update(class_304 first, class_304 second, class_11908 input, KeyInputEvent event, boolean active) {
            this.first = first;
            this.second = second;
            boolean down = event.action() != GLFW.GLFW_RELEASE;
            class_304 key;
            if (first.method_1417(input)) {
                key = first;
                firstHeld = down;
            } else if (second.method_1417(input)) {
                key = second;
                secondHeld = down;
            } else {
                return;
            }
            if (event.action() == GLFW.GLFW_PRESS) {
                lastPressed = key;
            }
            if (!active) {
                return;
            }
            if (firstHeld && secondHeld) {
                class_304 loser = lastPressed == first ? second : first;
                loser.method_23481(false);
                // A key repeat of the losing key would press it again in the game's own handling.
                if (key == loser) {
                    event.cancel();
                }
            } else if (!down) {
                // The released key is let go by the game; the other one, still held, counts again.
                if (firstHeld) {
                    first.method_23481(true);
                }
                if (secondHeld) {
                    second.method_23481(true);
                }
            }
        }

        void restore(boolean apply) {
            if (apply && firstHeld && secondHeld) {
                first.method_23481(true);
                second.method_23481(true);
            }
            firstHeld = false;
            secondHeld = false;
            lastPressed = null;
        }
    }
}

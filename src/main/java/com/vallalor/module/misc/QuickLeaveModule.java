/*
 * Leaves the current world when a configurable key or mouse button is pressed, optionally after a
 * yes/no confirmation screen. Enabling subscribes to key, mouse-button and client-tick events. The
 * input handlers only set the pendingConfirmation or pendingLeave flag, and the next client tick
 * acts on it, either opening the confirmation screen or calling client.method_72099. When a
 * SafeLeaveModule exists, the leave runs through its executeWithoutGuard, so its shouldPrompt
 * returns false while the leave runs. Disabling clears both flags and drops all three
 * subscriptions.
 */
package com.vallalor.module.misc;

import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.module.bind.BindingManager;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SwitchSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_473;
import net.minecraft.class_7743;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class QuickLeaveModule extends com.vallalor.module.Module {
    /**
     * The key is stored as a name, and the validator accepts only names that KeyNameResolver can
     * resolve. isConfiguredKey resolves the name again on each press, so edits apply without
     * re-subscribing.
     */
    private final InputSetting leaveKey = addSetting(new InputSetting(
            "Leave Key",
            "DELETE",
            value -> KeyNameResolver.resolve(value) != null
    ));
    /**
     * When on, a press schedules the confirmation screen instead of leaving straight away.
     */
    private final SwitchSetting confirm = addSetting(new SwitchSetting("Confirm", false));

    private EventBus.EventSubscription keySubscription;
    private EventBus.EventSubscription mouseSubscription;
    private EventBus.EventSubscription tickSubscription;
    /**
     * requestLeave sets exactly one of these two flags, and handleClientTick clears it when it
     * acts.
     */
    private boolean pendingConfirmation;
    private boolean pendingLeave;

    public QuickLeaveModule() {
        super(
                "Quick Leave",
                "anomatweaks:icons/module/tab_detector",
                "Leaves the current world immediately when the module bind is pressed.",
                ModuleCategory.MISC,
                new KeyBinding(-1)
        );
    }

    @Override
    public boolean isVisibleInModuleList() {
        return false;
    }

    @Override
    protected void onEnable() {
        // The null checks keep a single subscription per event even if onEnable runs more than
        // once.
        if (keySubscription == null) {
            keySubscription = Events.KEY_INPUT.subscribe(this::handleKeyInput);
        }
        if (mouseSubscription == null) {
            mouseSubscription = Events.MOUSE_BUTTON.subscribe(this::handleMouseButton);
        }
        if (tickSubscription == null) {
            tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
        }
    }

    @Override
    protected void onDisable() {
        // The flags are cleared so that a press recorded before disabling is not acted on after
        // re-enabling.
        pendingConfirmation = false;
        pendingLeave = false;
        if (keySubscription != null) {
            keySubscription.unsubscribe();
            keySubscription = null;
        }
        if (mouseSubscription != null) {
            mouseSubscription.unsubscribe();
            mouseSubscription = null;
        }
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
    }

    private void handleKeyInput(KeyInputEvent event) {
        if (event == null || event.action() != GLFW.GLFW_PRESS) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        // Presses are ignored while a class_7743 or class_473 screen is open, or while
        // BindingManager reports active text input, so the key typed as text is not treated as a
        // leave request.
        if (client.field_1755 instanceof class_7743 || client.field_1755 instanceof class_473 || BindingManager.getInstance().isTextInputActive()) {
            return;
        }

        if (!isConfiguredKey(event.key())) {
            return;
        }

        // Cancellation follows requestLeave's result, so a declined request leaves the event
        // untouched.
        if (requestLeave()) {
            event.cancel();
        }
    }

    /**
     * Mouse presses skip the screen and text-input checks that the key path makes; only
     * requestLeave's own checks apply. The button code is compared against the same resolved value
     * as keys.
     */
    private void handleMouseButton(MouseButtonEvent event) {
        if (event == null || event.action() != GLFW.GLFW_PRESS) {
            return;
        }
        if (!isConfiguredKey(event.button())) {
            return;
        }

        if (requestLeave()) {
            event.cancel();
        }
    }

    private boolean requestLeave() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return false;
        }
        // No request is recorded while the current screen is a class_408.
        if (client.field_1755 instanceof class_408) {
            return false;
        }
        // Boolean.TRUE.equals treats a null setting value as false, so a null confirm value leads
        // to leaving directly.
        pendingConfirmation = Boolean.TRUE.equals(confirm.getValue());
        pendingLeave = !pendingConfirmation;
        return true;
    }

    /**
     * The work is deferred from the input callback to the tick. If the world or the player is gone
     * by then, the module switches itself off instead of leaving.
     */
    private void handleClientTick(ClientTickEvent event) {
        if (!pendingConfirmation && !pendingLeave) {
            return;
        }

        class_310 client = event.client();
        if (client.field_1687 == null || client.field_1724 == null) {
            setEnabled(false);
            return;
        }

        // Confirmation takes priority, and pendingLeave is only cleared and acted on when no
        // confirmation is pending.
        if (pendingConfirmation) {
            pendingConfirmation = false;
            showConfirmation(client);
            return;
        }

        pendingLeave = false;
        performQuickLeave(client);
    }

    /**
     * Remembers the screen that was open before the prompt so that choosing no restores it.
     * Choosing yes leaves through performQuickLeave.
     */
    private void showConfirmation(class_310 client) {
        class_437 previousScreen = client.field_1755;
        client.method_1507(new class_410(result -> {
            if (result) {
                performQuickLeave(client);
            } else {
                client.method_1507(previousScreen);
            }
        }, class_2561.method_43470("Quick Leave"), class_2561.method_43470("Leave the current world?"),
                class_2561.method_43471("gui.yes"), class_2561.method_43471("gui.no")));
    }

    private void performQuickLeave(class_310 client) {
        Runnable action = () -> client.method_72099();
        // Without a SafeLeaveModule, the action runs directly.
        SafeLeaveModule safeLeaveModule = Modules.optional(SafeLeaveModule.class).orElse(null);
        if (safeLeaveModule != null) {
            safeLeaveModule.executeWithoutGuard(action);
        } else {
            action.run();
        }
    }

    /**
     * Returns false when the stored name no longer resolves. The Integer is only unboxed for the
     * comparison after the null check passes.
     */
    private boolean isConfiguredKey(int keyCode) {
        Integer resolved = KeyNameResolver.resolve(leaveKey.getValue());
        return resolved != null && resolved == keyCode;
    }
}

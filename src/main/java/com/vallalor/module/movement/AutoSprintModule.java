/*
 * On each client tick, presses the sprint key while the forward key is held and no screen or menu
 * is open, and lets it go otherwise. The holding flag records that this module set the key, so
 * only that press is ever released. onEnable first runs onDisable, so enabling twice never leaves
 * two tick subscriptions.
 */
package com.vallalor.module.movement;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_315;

/**
 * Holds the sprint key down while you walk forward, so the game's own sprint rules still decide.
 */
@Environment(EnvType.CLIENT)
public final class AutoSprintModule extends com.vallalor.module.Module {
    /**
     * Subscription handle, closed in onDisable and null while not subscribed.
     */
    private AutoCloseable tickSubscription;
    private boolean holdingSprint;

    public AutoSprintModule() {
        super(
                "Auto Sprint",
                "anomatweaks:icons/module/freelook",
                "Sprints whenever you walk forward.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        onDisable();
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
    }

    @Override
    protected void onDisable() {
        // Released before the null check, so the key is let go even when there is no subscription
        // to close.
        releaseSprint(class_310.method_1551());
        if (tickSubscription == null) {
            return;
        }
        try {
            // A failure on close is swallowed, and the handle is still cleared after it.
            tickSubscription.close();
        } catch (Exception ignored) {
        }
        tickSubscription = null;
    }

    private void onTick(ClientTickEvent event) {
        class_310 client = event.client();
        class_315 options = client.field_1690;
        if (client.field_1755 == null && !MenuManager.isMenuOpen() && options.field_1894.method_1434()) {
            options.field_1867.method_23481(true);
            holdingSprint = true;
        } else {
            // Runs both when a screen or menu opens and when forward is let go.
            releaseSprint(client);
        }
    }

    private void releaseSprint(class_310 client) {
        if (holdingSprint && client != null) {
            // Only a press this module made is undone, so a sprint key the player holds is left
            // alone.
            client.field_1690.field_1867.method_23481(false);
        }
        holdingSprint = false;
    }
}

/*
 * Subscribes to client ticks while enabled. On each tick, if the local player is dead and the open
 * screen is a death screen that is not hardcore, it requests a respawn and closes the screen. This
 * happens at most once until the player is seen alive or absent again.
 */
package com.vallalor.module.player;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.mixin.DeathScreenAccessor;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_418;
import net.minecraft.class_746;

/**
 * Respawns at once when you die, skipping the death screen; a hardcore death screen is left alone.
 */
@Environment(EnvType.CLIENT)
public final class QuickRespawnModule extends com.vallalor.module.Module {
    private AutoCloseable tickSubscription;
    private boolean respawnRequested;

    public QuickRespawnModule() {
        super(
                "Quick Respawn",
                "anomatweaks:icons/module/quick_respawn",
                "Respawns you right away instead of showing the death screen.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Dropping any earlier subscription first keeps a repeated enable from ticking twice.
        onDisable();
        respawnRequested = false;
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription == null) {
            return;
        }
        try {
            tickSubscription.close();
        } catch (Exception ignored) {
        }
        tickSubscription = null;
    }

    private void onTick(ClientTickEvent event) {
        class_310 client = event.client();
        class_746 player = client.field_1724;
        if (player == null || !player.method_29504()) {
            // Clearing the flag here arms the request for the next death.
            respawnRequested = false;
            return;
        }
        // One request per death.
        if (!respawnRequested && client.field_1755 instanceof class_418 deathScreen
                && !((DeathScreenAccessor) deathScreen).anoma$isHardcore()) {
            respawnRequested = true;
            player.method_7331();
            // A null screen closes the death screen in the same tick as the request.
            client.method_1507(null);
        }
    }
}

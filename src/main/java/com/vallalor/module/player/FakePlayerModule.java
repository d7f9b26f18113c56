/*
 * Keeps at most one client-side player entity, held in a shared static field that other code
 * checks through isFakePlayerEntity. Enabling clears any earlier copy, spawns one at the local
 * player's position and facing, and subscribes to client ticks. Each tick respawns the copy when
 * it is gone or belongs to a world other than the client's current one. Disabling ends the
 * subscription and removes the copy from its world.
 */
package com.vallalor.module.player;

import com.mojang.authlib.GameProfile;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_745;

/**
 * Puts a client-side copy of you into the world where you stand, to try visuals on; you do not collide with it.
 */
@Environment(EnvType.CLIENT)
public final class FakePlayerModule extends com.vallalor.module.Module {
    /** Negative ids are never given out by a server. */
    private static final int FAKE_PLAYER_ENTITY_ID = -1_000_001;

    private static volatile class_745 fakePlayer;

    private AutoCloseable tickSubscription;

    public FakePlayerModule() {
        super(
                "Fake Player",
                "anomatweaks:icons/module/handview",
                "Spawns a client-side copy of you to test visuals on.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    public static boolean isFakePlayerEntity(class_1297 entity) {
        return entity != null && entity == fakePlayer;
    }

    @Override
    protected void onEnable() {
        // Clearing first means enabling twice never leaves two subscriptions or two copies.
        onDisable();
        spawn(class_310.method_1551());
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription != null) {
            try {
                tickSubscription.close();
            } catch (Exception ignored) {
            }
            tickSubscription = null;
        }
        // The field is cleared before the entity is removed, so isFakePlayerEntity stops matching
        // it at once.
        class_745 copy = fakePlayer;
        fakePlayer = null;
        if (copy != null && copy.method_73183() instanceof class_638 world) {
            world.method_2945(copy.method_5628(), class_1297.class_5529.field_26999);
        }
    }

    /** A copy left in a world the player has left goes with it; a new one appears where the player is now. */
    private void onTick(ClientTickEvent event) {
        class_745 copy = fakePlayer;
        // Also covers a failed spawn: while no world or player exists the field stays null, and a
        // spawn is tried again every tick.
        if (copy == null || copy.method_73183() != event.client().field_1687) {
            fakePlayer = null;
            spawn(event.client());
        }
    }

    private static void spawn(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        class_745 copy = new class_745(client.field_1687, new GameProfile(UUID.randomUUID(), "FakePlayer"));
        // The removal in onDisable looks the entity up by this id.
        copy.method_5838(FAKE_PLAYER_ENTITY_ID);
        copy.method_5719(client.field_1724);
        // Head and body yaw both take the player's yaw, so the copy faces the same way.
        copy.method_5847(client.field_1724.method_36454());
        copy.method_5636(client.field_1724.method_36454());
        client.field_1687.method_53875(copy);
        fakePlayer = copy;
    }
}

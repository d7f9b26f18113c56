/*
 * Compares the player's active effects on each client tick with the snapshot from the tick before.
 * It posts HUD notifications for effects that are new or at a higher level, for effects down to
 * their last 100 ticks, and for effects that disappeared. The snapshot is keyed by effect type and
 * replaced as a whole every tick. The tick subscription lasts from onEnable to onDisable, and
 * disabling also drops the snapshot.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.util.ClientLanguage;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_6880;
import net.minecraft.class_746;

/**
 * Notifies when a status effect starts or gets stronger, when it is about to run out, and when it has ended.
 */
@Environment(EnvType.CLIENT)
public final class EffectNotifyModule extends com.vallalor.module.Module {
    /** Five seconds at 20 ticks a second. */
    private static final int ENDING_WARNING_TICKS = 100;
    /**
     * How long each notification stays on screen, in milliseconds.
     */
    private static final long NOTIFICATION_MS = 2500L;

    /**
     * The effects seen on the previous tick, each with its level, whether the ending warning was
     * shown, and the name to use once it ends.
     */
    private Map<class_6880<class_1291>, Tracked> snapshot = new HashMap<>();
    /**
     * Compared by identity with the current player to spot a new player object.
     */
    private class_746 trackedPlayer;
    private AutoCloseable tickSubscription;

    public EffectNotifyModule() {
        super(
                "Effect Notify",
                "anomatweaks:icons/module/effects",
                "Notifies when an effect starts, is about to run out or has ended.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        closeSubscription();
        // Clearing it makes the first tick after enabling a seeding tick, so effects already
        // running are not announced.
        trackedPlayer = null;
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
    }

    @Override
    protected void onDisable() {
        closeSubscription();
        snapshot = new HashMap<>();
        trackedPlayer = null;
    }

    private void onTick(ClientTickEvent event) {
        class_746 player = event.client().field_1724;
        // With no player the snapshot is left as it is, but the next player found is treated as
        // new and reseeds it.
        if (player == null) {
            trackedPlayer = null;
            return;
        }
        // A new player (first tick, respawn or another world) is taken as it is, without notifications.
        boolean seeding = player != trackedPlayer;
        trackedPlayer = player;

        Map<class_6880<class_1291>, Tracked> current = new HashMap<>();
        for (class_1293 effect : player.method_6026()) {
            class_6880<class_1291> type = effect.method_5579();
            // While seeding, every effect counts as gained, but the started message is held back
            // below.
            Tracked previous = seeding ? null : snapshot.get(type);
            String name = EffectsModule.formatName(effect);
            // An effect for which method_48559 is true never warns. The others warn once 100 ticks
            // or fewer remain.
            boolean ending = !effect.method_48559() && effect.method_5584() <= ENDING_WARNING_TICKS;
            boolean gained = previous == null || effect.method_5578() > previous.amplifier();
            // Only a higher amplifier resets the warning. A renewed duration at the same level
            // keeps the old flag, so the effect does not warn a second time. An effect gained
            // while already ending is marked warned without any warning message.
            boolean warned = gained ? ending : previous.warned();
            if (gained && !seeding) {
                publish(type, name + ClientLanguage.choose(" started", " получен"), HudNotificationCenter.Level.INFO);
            } else if (ending && !warned) {
                publish(type, name + ClientLanguage.choose(" ends in 5 s", " закончится через 5 с"), HudNotificationCenter.Level.WARNING);
                warned = true;
            }
            current.put(type, new Tracked(effect.method_5578(), warned, name));
        }
        // Ended messages are skipped on a seeding tick, because the old snapshot belongs to
        // another player or to none.
        if (!seeding) {
            snapshot.forEach((type, tracked) -> {
                if (!current.containsKey(type)) {
                    publish(type, tracked.name() + ClientLanguage.choose(" ended", " закончился"), HudNotificationCenter.Level.INFO);
                }
            });
        }
        // The snapshot is replaced rather than merged, so an ended effect drops out and is
        // announced only once.
        snapshot = current;
    }

    /** One notification per effect at a time: a newer one replaces the older. */
    private static void publish(class_6880<class_1291> type, String message, HudNotificationCenter.Level level) {
        // The id is built from a string of the effect type, so every message about that type
        // shares one id.
        HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of(
                ClientLanguage.choose("Effect", "Эффект"),
                message,
                level,
                "effect_notify_" + type.comp_349().method_5560().getString(),
                NOTIFICATION_MS
        ));
    }

    private void closeSubscription() {
        if (tickSubscription == null) {
            return;
        }
        // A failure to close is ignored and the field is cleared anyway, so the next enable starts
        // without a subscription.
        try {
            tickSubscription.close();
        } catch (Exception ignored) {
        }
        tickSubscription = null;
    }

    @Environment(EnvType.CLIENT)
    private record Tracked(int amplifier, boolean warned, String name) {
    }
}

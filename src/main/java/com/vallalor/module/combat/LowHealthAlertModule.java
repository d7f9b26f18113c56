/*
 * Each client tick reads health plus absorption and, on the first tick at or below the threshold,
 * publishes a warning notification and plays a low note. alerted then blocks further alerts until
 * health exceeds the threshold plus REARM_MARGIN. Dead, creative and spectator players are
 * skipped, and skipping leaves alerted as it is. onEnable clears alerted before subscribing.
 */
package com.vallalor.module.combat;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.HudNotificationCenter;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.util.ClientLanguage;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

/**
 * Warns once, with a notification and a sound, when health and absorption fall to the threshold; it warns again
 * only after health has risen clearly above it.
 */
@Environment(EnvType.CLIENT)
public final class LowHealthAlertModule extends com.vallalor.module.Module {
    /** Health must climb this far above the threshold before another alert, as the armour warnings re-arm. */
    private static final float REARM_MARGIN = 2.0F;

    /**
     * From 1 to 19 HP in half steps, with 6 as the default.
     */
    private final SliderSetting threshold = addSetting(new SliderSetting("Threshold", 1.0D, 19.0D, 6.0D, 0.5D,
            value -> String.format(Locale.US, "%.1f HP", value)));

    private AutoCloseable tickSubscription;
    private boolean alerted;

    public LowHealthAlertModule() {
        super(
                "Low Health Alert",
                "anomatweaks:icons/module/effects",
                "Warns you with a notification and a sound when your health gets low.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Any earlier subscription is closed first, so a repeated enable leaves only one.
        onDisable();
        alerted = false;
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
        class_746 player = event.client().field_1724;
        if (player == null || player.method_29504() || player.method_7337() || player.method_7325()) {
            return;
        }
        float health = player.method_6032() + player.method_6067();
        float limit = threshold.getValue().floatValue();
        // With a threshold of 6, reaching 6.0 alerts once; dropping to 5 stays silent, 7.5 does
        // not re-arm, and anything above 8 does.
        if (!alerted && health <= limit) {
            alerted = true;
            // The title is chosen between English and Russian by ClientLanguage; the notification
            // carries the key "low_health_alert" and a 3000 ms duration.
            HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of(
                    ClientLanguage.choose("Low health", "Мало здоровья"),
                    String.format(Locale.US, "%.1f HP", health),
                    HudNotificationCenter.Level.WARNING,
                    "low_health_alert",
                    3000L
            ));
            // Pitch 0.6 and full volume, by the shared helper's order of arguments.
            HitSoundModule.playSound(event.client(), "block.note_block.bass", 0.6F, 1.0F);
        } else if (alerted && health > limit + REARM_MARGIN) {
            alerted = false;
        }
    }
}

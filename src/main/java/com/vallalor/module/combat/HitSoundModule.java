/*
 * Each client tick compares the attack key with its state on the previous tick, and on a new press
 * plays the chosen sound if the crosshair rests on a living entity that is alive and not the
 * player. lastAttackKeyPressed carries the key state from tick to tick, and onEnable resets it
 * before subscribing. playSound is also used by LowHealthAlertModule.
 */
package com.vallalor.module.combat;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SliderSetting;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3966;

/**
 * Plays a sound when you hit a living entity: the attack key goes down while the crosshair is on it.
 */
@Environment(EnvType.CLIENT)
public final class HitSoundModule extends com.vallalor.module.Module {
    private final ComboSetting sound = addSetting(new ComboSetting("Sound", List.of("Ding", "Bell", "Orb"), "Ding"));
    /**
     * Volume from 0.1 to 1.0, passed straight to playSound.
     */
    private final SliderSetting volume = addSetting(new SliderSetting("Volume", 0.1D, 1.0D, 0.8D, 0.05D));

    private AutoCloseable tickSubscription;
    private boolean lastAttackKeyPressed;

    public HitSoundModule() {
        super(
                "Hit Sound",
                "anomatweaks:icons/module/hitcolor",
                "Plays a sound each time you hit an entity.",
                ModuleCategory.PLAYER,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        onDisable();
        // Starting from "not pressed" means a key already held at enable counts as a new press on
        // the first tick.
        lastAttackKeyPressed = false;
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
        boolean attackKeyPressed = client.field_1690.field_1886.method_1434();
        // Only the press edge counts, so holding the key plays one sound, not one per tick.
        if (attackKeyPressed && !lastAttackKeyPressed && isLivingTargetUnderCrosshair(client)) {
            playSound(client, switch (sound.getValue()) {
                case "Bell" -> "block.note_block.bell";
                case "Orb" -> "entity.experience_orb.pickup";
                // "Ding" and any other value fall through to this sound.
                default -> "entity.arrow.hit_player";
            }, 1.0F, volume.getValue().floatValue());
        }
        // Updated on every tick, hit or not, so the next press is recognised.
        lastAttackKeyPressed = attackKeyPressed;
    }

    private static boolean isLivingTargetUnderCrosshair(class_310 client) {
        class_239 result = client.field_1765;
        // Only entity hits count; a block hit or a miss returns false.
        if (!(result instanceof class_3966 entityHit) || result.method_17783() != class_239.class_240.field_1331) {
            return false;
        }
        class_1297 entity = entityHit.method_17782();
        // The entity must be living, must not be the local player and must still be alive.
        return entity instanceof class_1309 && entity != client.field_1724 && entity.method_5805();
    }

    /** Plays a vanilla sound (by its id) for the local player only. */
    static void playSound(class_310 client, String soundId, float pitch, float volume) {
        // The sound is played through the client's sound manager by its vanilla id; the sound
        // instance takes pitch before volume.
        client.method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(class_2960.method_60656(soundId)), pitch, volume));
    }
}

/*
 * Hooks class_310 twice: after each method_1574 run it publishes a client tick through
 * Events.publishClientTick, and at the start of method_1490 it asks ConfigManager to save. Ticks
 * are published only while method_1493 is false and both field_1724 and field_1687 are non-null,
 * so tick subscribers always see a player and a world present.
 */
package com.vallalor.mixin;

import com.vallalor.config.ConfigManager;
import com.vallalor.event.Events;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftClientMixin {

    @Inject(method = "method_1574()V", at = @At("TAIL"))
    private void publishClientTick(CallbackInfo ci) {
        class_310 client = (class_310) (Object) this;
        // A true method_1493 suppresses the tick event for that tick.
        if (client.method_1493()) {
            return;
        }

        class_746 player = client.field_1724;
        class_638 world = client.field_1687;
        if (player == null || world == null) {
            return;
        }

        Events.publishClientTick(client);
    }

    @Inject(method = "method_1490()V", at = @At("HEAD"))
    private void anoma$saveConfigOnStop(CallbackInfo ci) {
        // Running at HEAD makes the save happen before the original method body.
        ConfigManager.getInstance().saveOnShutdown();
    }
}

/*
 * Hands each class_2775 packet to ItemPickupLoggerModule.handlePickupAnimation.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.ItemPickupLoggerModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2775;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerItemPickupLoggerMixin {
    /**
     * Injected at HEAD of method_11150, so the module sees the packet before the handler's own
     * processing runs.
     */
    @Inject(method = "method_11150(Lnet/minecraft/class_2775;)V", at = @At("HEAD"))
    private void anoma$logPickedUpItem(class_2775 packet, CallbackInfo ci) {
        ItemPickupLoggerModule.handlePickupAnimation(packet);
    }
}

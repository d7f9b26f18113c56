/*
 * Passes two incoming packet events on to AutoWaypointModule once the network handler's own
 * processing has finished.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.AutoWaypointModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2678;
import net.minecraft.class_634;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerAutoWaypointMixin {
    /**
     * The join packet (class_2678) goes to handleServerJoin after the handler's method_11120
     * completes.
     */
    @Inject(method = "method_11120(Lnet/minecraft/class_2678;)V", at = @At("TAIL"))
    private void anoma$clearAutoWaypointOnJoin(class_2678 packet, CallbackInfo ci) {
        AutoWaypointModule.handleServerJoin(packet);
    }

    /**
     * Each class_7439 message packet goes to handleServerMessage after method_43596 has run.
     */
    @Inject(method = "method_43596(Lnet/minecraft/class_7439;)V", at = @At("TAIL"))
    private void anoma$handleAutoWaypointMessage(class_7439 packet, CallbackInfo ci) {
        AutoWaypointModule.handleServerMessage(packet);
    }
}

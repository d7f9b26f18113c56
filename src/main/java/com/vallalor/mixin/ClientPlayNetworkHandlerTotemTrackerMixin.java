/*
 * Forwards every entity status packet to TotemTrackerModule after the client has handled it,
 * leaving all filtering to the module.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.TotemTrackerModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2663;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerTotemTrackerMixin {
    @Inject(method = "method_11148(Lnet/minecraft/class_2663;)V", at = @At("TAIL"))
    private void anoma$trackTotemPop(class_2663 packet, CallbackInfo ci) {
        TotemTrackerModule.handleEntityStatus(packet);
    }
}

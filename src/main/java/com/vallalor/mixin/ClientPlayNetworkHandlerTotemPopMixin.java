/*
 * Forwards a totem pop by another player to TotemAngelModule after the client has handled the
 * entity status packet.
 */
package com.vallalor.mixin;

import com.vallalor.module.paint.TotemAngelModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Status 35 is a totem pop: another player's pop raises a Totem Pop ghost (the local player's comes through showFloatingItem). */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerTotemPopMixin {
    /**
     * TAIL, so the game has already applied the status before the module sees it.
     */
    @Inject(method = "method_11148(Lnet/minecraft/class_2663;)V", at = @At("TAIL"))
    private void anoma$showOtherPlayersTotemPop(class_2663 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Checking the status first skips the entity lookup for other packets; without a world the
        // entity cannot be resolved, and the local player's own pop is left out.
        if (packet.method_11470() == 35 && client.field_1687 != null
                && packet.method_11469(client.field_1687) instanceof class_1657 player && player != client.field_1724) {
            TotemAngelModule.handleTotemPop(player);
        }
    }
}

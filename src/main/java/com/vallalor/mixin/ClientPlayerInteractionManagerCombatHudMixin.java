package com.vallalor.mixin;

import com.vallalor.module.client.CombatHudTracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts the local player's attacks for the Combo and Reach HUDs where the player really attacks
 * (a spectator's attack packet is sent without one).
 */
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public abstract class ClientPlayerInteractionManagerCombatHudMixin {
    @Inject(
        method = "method_2918(Lnet/minecraft/class_1657;Lnet/minecraft/class_1297;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1657;method_7324(Lnet/minecraft/class_1297;)V")
    )
    private void anoma$recordAttack(class_1657 player, class_1297 target, CallbackInfo ci) {
        CombatHudTracker.recordAttack(player, target);
    }
}

/*
 * Cancels method_7341 on class_1657 at its start whenever FakePlayerModule.isFakePlayerEntity
 * accepts the entity argument, so that call does nothing for such entities; for any other entity
 * the original body runs unchanged.
 */
package com.vallalor.mixin;

import com.vallalor.module.player.FakePlayerModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side entity collision bypass for fake player entities.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1657.class)
public abstract class PlayerEntityFakePlayerCollisionMixin {

    @Inject(method = "method_7341(Lnet/minecraft/class_1297;)V", at = @At("HEAD"), cancellable = true)
    private void anoma$ignoreFakePlayerCollisionCallback(class_1297 entity, CallbackInfo ci) {
        // Cancelled only on a match; a false result leaves the call untouched.
        if (FakePlayerModule.isFakePlayerEntity(entity)) {
            ci.cancel();
        }
    }
}

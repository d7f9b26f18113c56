/*
 * Passes each item given to method_3189 on class_757 to TotemAngelModule.handleLocalTotemAnimation
 * before the target's body runs.
 */
package com.vallalor.mixin;

import com.vallalor.module.paint.TotemAngelModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererTotemPopMixin {

    /**
     * Not cancellable, so the original method always runs after the handler returns.
     */
    @Inject(method = "method_3189", at = @At("HEAD"))
    private void anoma$showTotemPopEffect(class_1799 floatingItem, CallbackInfo ci) {
        TotemAngelModule.handleLocalTotemAnimation(floatingItem);
    }
}

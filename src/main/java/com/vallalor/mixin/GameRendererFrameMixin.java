package com.vallalor.mixin;

import com.vallalor.Anoma;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the mod's frame once per game frame, after the game's own HUD, screens and overlay are drawn.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererFrameMixin {
    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("TAIL"))
    private void anoma$renderFrame(class_9779 tickCounter, boolean tick, CallbackInfo ci) {
        Anoma.onRender();
    }
}

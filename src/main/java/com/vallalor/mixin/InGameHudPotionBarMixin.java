/*
 * Adds two hooks to class_329, declared with the lowest possible mixin priority. While
 * EffectsModule exists and is enabled, method_1765 is cancelled at its head. Separately,
 * OverlayRenderer.renderAll is called whenever method_1753 returns.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.client.EffectsModule;
import com.vallalor.render.utils.OverlayRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_329.class, priority = Integer.MIN_VALUE)
public class InGameHudPotionBarMixin
{
    @Inject(method = "method_1765(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("HEAD"), cancellable = true)
    private void anoma$hideVanillaStatusEffects(class_332 context, class_9779 tickCounter, CallbackInfo ci)
    {
        EffectsModule effectsModule = Modules.get(EffectsModule.class);
        // A missing or disabled module lets the original method run.
        if (effectsModule == null || !effectsModule.isEnabled()) return;

        // Hide the vanilla status effect visuals
        ci.cancel();
    }

    /**
     * There is no module check at this level, and the call is added at each return point of
     * method_1753.
     */
    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("RETURN"))
    private void anoma$renderOverlays(class_332 context, class_9779 tickCounter, CallbackInfo ci)
    {
        // Render all enabled overlay modules
        OverlayRenderer.renderAll(context);
    }
}

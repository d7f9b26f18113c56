/*
 * Hooks the start of the HUD's crosshair draw so that CrosshairModule can replace it.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.CrosshairModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While the Crosshair module is on, its pixel crosshair is drawn instead of vanilla's. */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudCrosshairMixin {
    @Inject(method = "method_1736(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("HEAD"), cancellable = true)
    private void anoma$renderCustomCrosshair(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        CrosshairModule module = Modules.get(CrosshairModule.class);
        // With no module, or one not overriding, the method returns and vanilla draws as usual.
        if (module == null || !module.shouldOverrideVanillaCrosshair()) {
            return;
        }
        // Draws the module's crosshair first, then cancels so vanilla's is skipped for this call.
        module.renderCrosshair(context);
        ci.cancel();
    }
}

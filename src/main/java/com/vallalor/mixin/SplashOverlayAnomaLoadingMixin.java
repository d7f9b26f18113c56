/*
 * Keeps the AnomaLoadingOverlay singleton in step with class_425. Its state is reset when each
 * instance finishes construction, and after each method_25394 call the overlay receives the
 * shadowed field_17770 together with the result of field_17767.method_18787(). Because the
 * constructor hook runs first, each new instance resets the overlay before its updates arrive.
 */
package com.vallalor.mixin;

import com.vallalor.loading.AnomaLoadingOverlay;

import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_425.class)
public class SplashOverlayAnomaLoadingMixin {

    @Shadow
    @Final
    private class_4011 field_17767;

    @Shadow
    private float field_17770;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void anomaTweaks$resetLoading(
        class_310 client,
        class_4011 reload,
        Consumer<Optional<Throwable>> exceptionHandler,
        boolean reloading,
        CallbackInfo ci
    ) {
        // Passes the constructor's reloading flag straight to reset.
        AnomaLoadingOverlay.getInstance().reset(reloading);
    }

    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void anomaTweaks$syncLoadingProgress(class_332 context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
        // TAIL injection reads both values as they stand once the target's body has finished for
        // that frame.
        AnomaLoadingOverlay.getInstance().updateFromSplash(field_17770, field_17767.method_18787());
    }
}

package com.vallalor.mixin;

import com.vallalor.module.misc.ZoomModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererZoomMixin {
    /**
     * Applied to the result, so everything that projects through this method (waypoint and marker labels) stays
     * aligned with the zoomed view.
     */
    @Inject(method = "method_3196(Lnet/minecraft/class_4184;FZ)F", at = @At("RETURN"), cancellable = true)
    private void anoma$applyZoom(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(ZoomModule.applyZoom(cir.getReturnValueF()));
    }
}

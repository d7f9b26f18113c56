/*
 * Runs after class_757's method_22973 builds its matrix. It divides m00 by the
 * AspectRatioController multiplier, changing only the horizontal scale. The matrix is changed in
 * place, so the caller receives the altered one.
 */
package com.vallalor.mixin;

import com.vallalor.render.camera.AspectRatioController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererAspectRatioMixin
{
    @Inject(method = "method_22973(F)Lorg/joml/Matrix4f;", at = @At("RETURN"))
    private void anoma$applyAspectRatio(float fovDegrees, CallbackInfoReturnable<Matrix4f> cir)
    {
        Matrix4f matrix = cir.getReturnValue();
        if (matrix == null)
            return;

        AspectRatioController controller = AspectRatioController.getInstance();
        if (controller.isApproximatelyDefault())
            return;

        float multiplier = controller.getMultiplier();
        // Zero would divide by zero, and a negative value would mirror the image. Both are
        // skipped.
        if (multiplier <= 0.0f)
            return;

        float original = matrix.m00();
        // For example, m00 1.2 with multiplier 1.5 becomes 0.8, which squeezes the scene
        // horizontally. A multiplier below 1 widens it instead.
        matrix.m00(original / multiplier);
    }
}

/*
 * Replaces the first float parameter of method_3313 on class_765 with GammaManager.getGamma(),
 * ignoring the value the caller passed, before the method body reads it.
 */
package com.vallalor.mixin;

import com.vallalor.util.GammaManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_765.class)
public class MixinLightmapTextureManager {

    @ModifyVariable(method = "method_3313(F)V", at = @At("HEAD"), ordinal = 0)
    private float modifyGamma(float originalGamma) {
        // The cast narrows GammaManager's double value to the float the parameter expects.
        return (float) GammaManager.getGamma();
    }
}

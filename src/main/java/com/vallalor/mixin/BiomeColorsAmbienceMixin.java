/*
 * Replaces the int results of three static color lookups on class_1163 (method_4961, method_4966
 * and method_4962, each taking a class_1920 and a class_2338) with fixed colors from
 * AmbienceModule. Each hook runs at the head of its target and looks the module up again on every
 * call. It overrides the result only when the module exists and its matching custom-color flag is
 * on; otherwise the original method runs unchanged.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.AmbienceModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1163;
import net.minecraft.class_1920;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1163.class)
public class BiomeColorsAmbienceMixin {
    @Inject(method = "method_4961(Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;)I", at = @At("HEAD"), cancellable = true)
    private static void onGetWaterColor(class_1920 world, class_2338 pos, CallbackInfoReturnable<Integer> cir) {
        // The world and position arguments are ignored, so an override gives every position the
        // same color, and setting the return value at head skips the original computation.
        AmbienceModule ambience = Modules.get(AmbienceModule.class);
        if (ambience != null && ambience.customWaterColor()) {
            cir.setReturnValue(ambience.getWaterColor());
        }
    }

    @Inject(method = "method_4966(Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;)I", at = @At("HEAD"), cancellable = true)
    private static void onGetFoliageColor(class_1920 world, class_2338 pos, CallbackInfoReturnable<Integer> cir) {
        AmbienceModule ambience = Modules.get(AmbienceModule.class);
        if (ambience != null && ambience.customFoliageColor()) {
            cir.setReturnValue(ambience.getFoliageColor());
        }
    }

    @Inject(method = "method_4962(Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;)I", at = @At("HEAD"), cancellable = true)
    private static void onGetGrassColor(class_1920 world, class_2338 pos, CallbackInfoReturnable<Integer> cir) {
        AmbienceModule ambience = Modules.get(AmbienceModule.class);
        if (ambience != null && ambience.customGrassColor()) {
            cir.setReturnValue(ambience.getGrassColor());
        }
    }
}

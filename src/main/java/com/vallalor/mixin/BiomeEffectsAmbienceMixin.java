/*
 * Overrides the int returned by comp_5169 on class_4763 with AmbienceModule's water color when the
 * module exists and its custom water flag is on. It uses the same check and value as the
 * method_4961 hook in BiomeColorsAmbienceMixin.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.AmbienceModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4763;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_4763.class)
public abstract class BiomeEffectsAmbienceMixin {
    @Inject(method = "comp_5169()I", at = @At("HEAD"), cancellable = true)
    private void anoma$getWaterColor(CallbackInfoReturnable<Integer> cir) {
        AmbienceModule ambience = Modules.get(AmbienceModule.class);
        if (ambience != null && ambience.customWaterColor()) {
            // Setting a value here cancels the original getter, so its own result is not used.
            cir.setReturnValue(ambience.getWaterColor());
        }
    }
}

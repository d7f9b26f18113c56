/*
 * At the start of each method_1508 call on class_310, looks up the module registered under the
 * name "Freelook", casts it to FreelookModule and checks whether it is enabled.
 */
package com.vallalor.mixin;

import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.misc.FreelookModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MinecraftMixin {

    @Inject(method = "method_1508()V", at = @At("HEAD"))
    private void onHandleInputEvents(CallbackInfo ci) {
        // A null lookup passes through the cast, but a registered module of another type would
        // throw ClassCastException here.
        FreelookModule module = (FreelookModule) ModuleRegistry.getByName("Freelook");
        if (module != null && module.isEnabled()) {
        }
    }
}

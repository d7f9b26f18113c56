/*
 * Feeds DamageIndicatorModule.trackEntityTick with each class_1309 whose method_5670 runs, but
 * only when method_73183 returns a non-null value whose method_8608 is true. The injection is not
 * cancellable, so the original method continues in every case.
 */
package com.vallalor.mixin;

import com.vallalor.module.client.DamageIndicatorModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class LivingEntityDamageIndicatorMixin {

    @Inject(method = "method_5670()V", at = @At("HEAD"))
    private void anoma$trackDamageIndicator(CallbackInfo ci) {
        class_1309 entity = (class_1309) (Object) this;
        // The null test must come first because method_73183 is called a second time on the same
        // line; a null result or a false method_8608 skips tracking.
        if (entity.method_73183() == null || !entity.method_73183().method_8608()) {
            return;
        }

        if (entity instanceof class_746 clientPlayer && clientPlayer.method_7340()) {
            DamageIndicatorModule.trackEntityTick(entity);
            return;
        }

        DamageIndicatorModule.trackEntityTick(entity);
    }
}

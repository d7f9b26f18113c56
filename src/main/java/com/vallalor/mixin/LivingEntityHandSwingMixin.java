/*
 * Overrides the int returned by method_6028 on class_1309, but only for the client's own
 * field_1724 entity. It applies only when SwingAnimationModule is enabled and
 * HandSwingAnimationTransformer.shouldApply accepts that player's method_6068 value. Every other
 * entity, and every call while the module is missing or disabled, keeps the original result.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.HandSwingAnimationTransformer;
import com.vallalor.module.paint.SwingAnimationModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class LivingEntityHandSwingMixin {

    @Inject(method = "method_6028()I", at = @At("HEAD"), cancellable = true)
    private void anoma$modifyHandSwingDuration(CallbackInfoReturnable<Integer> cir) {
        SwingAnimationModule module = Modules.get(SwingAnimationModule.class);
        if (module == null || !module.isEnabled()) {
            return;
        }

        class_310 client = class_310.method_1551();
        // The identity comparison limits the override to the client's own field_1724 instance, so
        // other living entities return early.
        if ((Object) this != client.field_1724) {
            return;
        }
        if (client.field_1724 == null) {
            return;
        }

        boolean inMainHand = HandSwingAnimationTransformer.shouldApply(module, client.field_1724.method_6068());
        if (!inMainHand) {
            return;
        }

        // Scales a base of 6 by the module's multiplier and rounds. For example, 0.5 gives 3 and
        // 1.5 gives 9, while 0.05 gives 0.3, which rounds to 0 and is lifted to 1 by Math.max, so
        // the result never drops below 1.
        int baseDuration = 6;
        int duration = Math.max(1, Math.round(baseDuration * module.getSwingDurationMultiplier()));
        cir.setReturnValue(duration);
        cir.cancel();
    }
}

/*
 * Lets PotionFixModule replace the int that method_7914 returns for any class_1799 on the client;
 * the hook runs before the original body and changes the result only when the module supplies a
 * value.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.PotionFixModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1799.class)
public abstract class ItemStackPotionFixMixin {

    @Inject(method = "method_7914()I", at = @At("HEAD"), cancellable = true)
    private void anoma$overridePotionStackMaxCount(CallbackInfoReturnable<Integer> cir) {
        // resolveMaxCount is consulted for every stack; a positive result becomes the return value
        // and skips the original body, while zero or a negative value leaves the original
        // computation running.
        int override = PotionFixModule.resolveMaxCount((class_1799) (Object) this);
        if (override > 0) {
            cir.setReturnValue(override);
        }
    }
}

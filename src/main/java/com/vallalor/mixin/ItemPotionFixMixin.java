/*
 * At the head of class_1792.method_7882, asks PotionFixModule.resolveMaxCount about this item. Any
 * positive result becomes the return value and the original body is skipped. Zero or a negative
 * result lets the original method compute the value.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.PotionFixModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1792.class)
public abstract class ItemPotionFixMixin
{
    @Inject(method = "method_7882()I", at = @At("HEAD"), cancellable = true)
    private void anoma$overridePotionMaxCount(CallbackInfoReturnable<Integer> cir)
    {
        int override = PotionFixModule.resolveMaxCount((class_1792) (Object) this);
        if (override > 0) cir.setReturnValue(override);
    }
}

/*
 * Replaces the int literal 60 inside class_9919.method_61937 with the instance's own field_52732.
 * Every use of that literal in the method then yields the stored field value instead.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_9919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Environment(EnvType.CLIENT)
@Mixin(class_9919.class)
public abstract class InactivityFpsLimiterMixin
{
    @Shadow private int field_52732;

    @ModifyConstant(method = "method_61937()I", constant = @Constant(intValue = 60))
    private int replaceMenuFps(int original)
    {
        return field_52732;
    }
}

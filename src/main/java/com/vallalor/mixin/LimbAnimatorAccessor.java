/*
 * Exposes two float fields of class_8080, field_42111 and field_42110, as generated read-only
 * getters.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_8080;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_8080.class)
public interface LimbAnimatorAccessor {
    @Accessor("field_42111")
    float anoma$getAnimationProgress();

    @Accessor("field_42110")
    float anoma$getSpeed();
}

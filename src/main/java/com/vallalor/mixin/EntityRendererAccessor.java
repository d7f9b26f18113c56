package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor mixin for EntityRenderer to access protected shadowRadius field.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public interface EntityRendererAccessor {
    /**
     * Accessor to set shadow radius.
     * Setting to 0 removes shadow (useful for 2D items mode).
     */
    @Accessor("field_4673")
    void anoma$setShadowRadius(float shadowRadius);
}

/*
 * Exposes the death screen's private hardcore flag through the generated getter anoma$isHardcore.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_418;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_418.class)
public interface DeathScreenAccessor
{
    @Accessor("field_18974")
    boolean anoma$isHardcore();
}

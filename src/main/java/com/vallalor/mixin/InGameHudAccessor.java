/*
 * Exposes the private field_2030 of class_329, typed as class_337, so other code can read it
 * through this interface.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public interface InGameHudAccessor
{
    @Accessor("field_2030") class_337 anoma$getBossBarHud();
}

/*
 * Exposes two private members of class_757: an invoker for method_3196, which takes a camera, a
 * tick delta and a boolean and returns a float, and a getter for its class_9920 field field_53066.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9920;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface GameRendererAccessor
{
    @Invoker("method_3196")
    float anoma$getFov(class_4184 camera, float tickDelta, boolean changingFov);

    @Accessor("field_53066")
    class_9920 anoma$getPool();
}

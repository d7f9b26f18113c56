/*
 * Exposes the boolean field_3480 of class_591 as anoma$isThinArms through a Mixin Accessor, so
 * other code can read it without reflection.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public interface PlayerEntityModelAccessor {

    @Accessor("field_3480")
    boolean anoma$isThinArms();
}

/*
 * Exposes the boolean field_1783 of class_312 as anoma$getCursorLocked through a Mixin Accessor,
 * so other code can read it without reflection.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public interface MouseAccessor {

    @Accessor("field_1783")
    boolean anoma$getCursorLocked();
}

/*
 * Exposes two private fields of class_1796 for reading. field_8024 is returned as a map keyed by
 * class_2960, with values typed only as Object, and field_8025 as an int.
 */
package com.vallalor.mixin;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1796;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_1796.class)
public interface ItemCooldownManagerAccessor
{
    @Accessor("field_8024")
    Map<class_2960, Object> anoma$getEntries();

    @Accessor("field_8025")
    int anoma$getTick();
}

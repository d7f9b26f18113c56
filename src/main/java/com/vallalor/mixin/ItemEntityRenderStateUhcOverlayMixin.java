/*
 * Adds a per-instance float to each class_10039 through ItemEntityScaleDuck, starting at 1.0. The
 * setter stores any value as given, with no range check, and the getter returns it unchanged.
 */
package com.vallalor.mixin;

import com.vallalor.duck.ItemEntityScaleDuck;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10039;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Environment(EnvType.CLIENT)
@Mixin(class_10039.class)
public abstract class ItemEntityRenderStateUhcOverlayMixin implements ItemEntityScaleDuck
{
    @Unique private float anoma$droppedItemScale = 1.0f;

    @Override
    public float anoma$getDroppedItemScale()
    {
        return anoma$droppedItemScale;
    }

    @Override
    public void anoma$setDroppedItemScale(float scale)
    {
        anoma$droppedItemScale = scale;
    }
}

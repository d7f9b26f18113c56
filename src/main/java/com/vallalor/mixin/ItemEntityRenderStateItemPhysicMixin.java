/*
 * Adds a per-instance boolean to each class_10039 through ItemEntityPhysicsDuck. Callers cast an
 * instance to that interface to set or read it. It starts false, and only the setter changes it.
 */
package com.vallalor.mixin;

import com.vallalor.duck.ItemEntityPhysicsDuck;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10039;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Environment(EnvType.CLIENT)
@Mixin(class_10039.class)
public abstract class ItemEntityRenderStateItemPhysicMixin implements ItemEntityPhysicsDuck
{
    @Unique private boolean anoma$itemPhysicOnGround;

    @Override
    public boolean anoma$isItemPhysicOnGround()
    {
        return anoma$itemPhysicOnGround;
    }

    @Override
    public void anoma$setItemPhysicOnGround(boolean onGround)
    {
        anoma$itemPhysicOnGround = onGround;
    }
}

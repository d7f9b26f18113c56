/*
 * Overrides the boolean returned by class_757's method_3202. It is forced to false when
 * BlockOverlayModule's shouldSuppressVanillaOutline says so for the client instance field_4015.
 * Otherwise vanilla's answer passes through.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.BlockOverlayModule;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererBlockOverlayMixin
{
    @Shadow
    @Final
    private class_310 field_4015;

    @ModifyReturnValue(method = "method_3202()Z", at = @At("RETURN"))
    private boolean anoma$replaceVanillaBlockOutline(boolean original)
    {
        BlockOverlayModule module = Modules.get(BlockOverlayModule.class);
        if (module == null)
            return original;

        // This can only turn true into false. A vanilla false is never raised to true.
        return module.shouldSuppressVanillaOutline(field_4015) ? false : original;
    }
}

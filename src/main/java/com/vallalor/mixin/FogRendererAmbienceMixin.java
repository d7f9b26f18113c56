/*
 * Replaces the fog color and, for selected fog kinds, pushes fog distances out to the largest
 * float. The head hook on method_62185 returns a color from AmbienceModule: the water fog color
 * when the camera's method_19334 value is class_5636.field_27886 and custom water fog is on,
 * otherwise the general custom fog color, otherwise nothing, so vanilla computes it. The wrap
 * around each modifier's method_42591 call lets vanilla fill fogData first. NoRenderModule's
 * per-type switches then decide whether that data is overwritten.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.AmbienceModule;
import com.vallalor.module.paint.NoRenderModule;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11398;
import net.minecraft.class_11400;
import net.minecraft.class_11401;
import net.minecraft.class_11402;
import net.minecraft.class_11403;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_7285;
import net.minecraft.class_758;
import net.minecraft.class_9779;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_758.class)
public abstract class FogRendererAmbienceMixin
{
    @Inject(method = "method_62185(Lnet/minecraft/class_4184;FLnet/minecraft/class_638;IF)Lorg/joml/Vector4f;", at = @At("HEAD"), cancellable = true)
    private void anoma$overrideFogColor(class_4184 camera, float tickDelta, class_638 world, int viewDistance, float skyDarkness, CallbackInfoReturnable<Vector4f> cir)
    {
        // A missing module leaves vanilla untouched. Past this point only customWaterFogColor and
        // customFogColor decide; no isEnabled check is made here.
        AmbienceModule ambience = Modules.get(AmbienceModule.class);
        if (ambience == null)
            return;

        // The water case is tested first, so it wins when both custom colors are on. A null camera
        // skips straight to the general color.
        if (camera != null && camera.method_19334() == class_5636.field_27886 && ambience.customWaterFogColor())
        {
            cir.setReturnValue(toVector(ambience.getWaterFogColor()));
            return;
        }

        if (ambience.customFogColor())
            cir.setReturnValue(toVector(ambience.getFogColor()));
    }

    @WrapOperation(method = "method_3211(Lnet/minecraft/class_4184;ILnet/minecraft/class_9779;FLnet/minecraft/class_638;)Lorg/joml/Vector4f;", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11400;method_42591(Lnet/minecraft/class_7285;Lnet/minecraft/class_4184;Lnet/minecraft/class_638;FLnet/minecraft/class_9779;)V"))
    private void anoma$softDisableSelectedFog(class_11400 modifier, class_7285 fogData, class_4184 camera, class_638 world, float viewDistance, class_9779 tickCounter, Operation<Void> original)
    {
        // The original call runs first, so neutralizeFog overwrites vanilla's values instead of
        // being overwritten by them.
        original.call(modifier, fogData, camera, world, viewDistance, tickCounter);

        NoRenderModule noRender = Modules.get(NoRenderModule.class);
        if (noRender == null || !noRender.isEnabled())
            return;

        // The modifier's class chooses which NoRender switch applies. A modifier of none of these
        // four classes keeps vanilla's data.
        if (modifier instanceof class_11398 && noRender.noFog())
            neutralizeFog(fogData);
        else if (modifier instanceof class_11403 && noRender.noWaterFog())
            neutralizeFog(fogData);
        else if (modifier instanceof class_11401 && noRender.noLavaFog())
            neutralizeFog(fogData);
        else if (modifier instanceof class_11402 && noRender.noPowderSnowFog())
            neutralizeFog(fogData);
    }

    /**
     * Sets all four fields to Float.MAX_VALUE, moving whatever distances they hold beyond any
     * reachable value.
     */
    private static void neutralizeFog(class_7285 fogData)
    {
        fogData.field_60582 = Float.MAX_VALUE;
        fogData.field_60584 = Float.MAX_VALUE;
        fogData.field_60099 = Float.MAX_VALUE;
        fogData.field_60100 = Float.MAX_VALUE;
    }

    /**
     * Reads an int with alpha in the top byte and red, green and blue below it, scaling each byte
     * to 0..1. For example, 0x80FF0000 gives red 1, green 0, blue 0 and alpha 128/255, about
     * 0.502. The Vector4f is built in RGBA order.
     */
    private static Vector4f toVector(int rgba)
    {
        float alpha = ((rgba >>> 24) & 0xFF) / 255f;
        float red = ((rgba >> 16) & 0xFF) / 255f;
        float green = ((rgba >> 8) & 0xFF) / 255f;
        float blue = (rgba & 0xFF) / 255f;
        return new Vector4f(red, green, blue, alpha);
    }
}

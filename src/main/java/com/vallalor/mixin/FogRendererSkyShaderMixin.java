/*
 * When SkyTweaksModule is registered and shouldRenderSkyShader() is true, replaces the Vector4f
 * returned by method_62185 on class_758 with the module's sky-shader clear color, so the original
 * computation is skipped. Each RGB channel is scaled from 0–255 to 0–1, and alpha is fixed at 1.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.SkyTweaksModule;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_758.class)
public abstract class FogRendererSkyShaderMixin {

    /**
     * HEAD injection with cancellable lets setReturnValue end the target early; when the module is
     * absent or off, nothing is set and the original method runs unchanged.
     */
    @Inject(method = "method_62185(Lnet/minecraft/class_4184;FLnet/minecraft/class_638;IF)Lorg/joml/Vector4f;", at = @At("HEAD"), cancellable = true)
    private void anoma$modifyFogColor(
        class_4184 camera,
        float tickProgress,
        class_638 world,
        int viewDistance,
        float skyDarkness,
        CallbackInfoReturnable<Vector4f> cir
    ) {
        SkyTweaksModule module = Modules.get(SkyTweaksModule.class);
        if (module != null && module.shouldRenderSkyShader()) {
            Color color = module.getSkyShaderClearColor();
            // Example: a red of 128 becomes 128/255f ≈ 0.502, and alpha 1.0 keeps the color
            // opaque.
            cir.setReturnValue(new Vector4f(
                color.getRed() / 255f,
                color.getGreen() / 255f,
                color.getBlue() / 255f,
                1.0f
            ));
        }
    }
}

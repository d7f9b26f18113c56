/*
 * After method_3172 on class_757 returns, draws HandShaderModule's overlay through its renderer,
 * but only when the module is registered and reports that it should render.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.HandShaderModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererHandShaderMixin {

    /**
     * RETURN injection runs after the target's own work in that call; renderHand is not checked,
     * so the overlay depends only on the module.
     */
    @Inject(method = "method_3172(FZLorg/joml/Matrix4f;)V", at = @At("RETURN"))
    private void anoma$renderHandShader(float tickDelta, boolean renderHand, Matrix4f viewMatrix, CallbackInfo ci) {
        HandShaderModule module = Modules.get(HandShaderModule.class);
        // Modules.get can return null, so the module is checked before shouldRender is called.
        if (module == null || !module.shouldRender()) return;

        // Post-render shader overlay.
        module.getRenderer().render();
    }
}

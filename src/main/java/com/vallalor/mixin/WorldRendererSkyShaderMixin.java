/*
 * When SkyTweaksModule wants its sky shader, replaces the original body of method_62200 on
 * class_761. In its place it adds a frame pass named anomatweaks_sky_shader to the builder and
 * then cancels the original. The pass is linked to field_53081.field_53091 through method_61933,
 * and the handle it returns is stored back into that field. Drawing is deferred: the lambda given
 * to method_61929 later calls renderSkyShader with the framebuffer taken from that handle and a
 * model-view matrix captured now.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.SkyTweaksModule;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9909;
import net.minecraft.class_9916;
import net.minecraft.class_9925;
import net.minecraft.class_9960;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class WorldRendererSkyShaderMixin {

    @Shadow @Final
    private class_9960 field_53081;

    @Inject(method = "method_62200", at = @At("HEAD"), cancellable = true)
    private void anoma$renderSky(class_9909 frameGraphBuilder, class_4184 camera, float tickProgress, GpuBufferSlice fogBuffer, CallbackInfo ci) {
        SkyTweaksModule module = Modules.get(SkyTweaksModule.class);
        if (module == null || !module.shouldRenderSkyShader()) return;

            class_9916 framePass = frameGraphBuilder.method_61911("anomatweaks_sky_shader");
            // mainFramebuffer is read after this write, so the lambda uses the handle returned
            // here, not the previous one.
            field_53081.field_53091 = framePass.method_61933(field_53081.field_53091);
            final class_9925<class_276> mainFramebuffer = field_53081.field_53091;
            // The lambda runs later, so the current model-view matrix is copied here to fix its
            // values at this moment.
            final Matrix4f skyModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        framePass.method_61929(() -> module.renderSkyShader(mainFramebuffer.get(), skyModelView));

        // Cancelling keeps the original body of method_62200 from running in this call.
        ci.cancel();
    }
}

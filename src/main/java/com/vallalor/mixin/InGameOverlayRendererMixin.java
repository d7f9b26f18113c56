/*
 * Changes two static methods of class_4603. method_23070 is cancelled when NoFireOverlayModule is
 * enabled in HIDE or SHRINK mode. In SHRINK mode it also draws two replacement quads, using a
 * sprite looked up through class_310 and texture coordinates derived from that sprite's centre.
 * method_23069 is cancelled whenever NoRenderModule.noLiquidOverlay returns true. A missing
 * module, a disabled fire module or any other mode leaves the original method running.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.NoFireOverlayModule;
import com.vallalor.module.paint.NoRenderModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1088;
import net.minecraft.class_12249;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4603;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4603.class)
public class InGameOverlayRendererMixin
{
    @Inject(method = "method_23070(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;Lnet/minecraft/class_1058;)V", at = @At("HEAD"), cancellable = true)
    private static void modifyFireOverlay(
        class_4587 matrices,
        class_4597 vertexConsumers,
        class_1058 overlaySprite,
        CallbackInfo ci
    )
    {
        NoFireOverlayModule module = Modules.get(NoFireOverlayModule.class);

        if (module == null || !module.isEnabled()) return;

        NoFireOverlayModule.OverlayMode mode = module.getMode();

        if (mode == NoFireOverlayModule.OverlayMode.HIDE)
        {
            // HIDE skips the original and draws nothing in its place.
            ci.cancel();
            return;
        }

        if (mode == NoFireOverlayModule.OverlayMode.SHRINK)
        {
            // Cancelling only marks the callback, so the drawing below still runs; the original
            // body is skipped once this handler returns.
            ci.cancel();

            // The sprite comes from the class_1088.field_5370 lookup, not from the overlaySprite
            // parameter.
            class_1058 sprite = class_310
                .method_1551()
                .method_72703()
                .method_73030(class_1088.field_5370);

            class_4588 vertexConsumer = vertexConsumers.method_73477(class_12249.method_75943(sprite.method_45852()));

            float minU = sprite.method_4594();
            float maxU = sprite.method_4577();
            // Midpoints of the sprite's range; for example, minU 0.2 and maxU 0.4 give midU 0.3.
            float midU = (minU + maxU) / 2.0F;

            float minV = sprite.method_4593();
            float maxV = sprite.method_4575();
            float midV = (minV + maxV) / 2.0F;

            float zero = 0.0F;

            // Each texture edge is passed to method_16439 together with its centre value and 0 as
            // the first argument.
            float u0 = class_3532.method_16439(zero, minU, midU);
            float u1 = class_3532.method_16439(zero, maxU, midU);

            float v0 = class_3532.method_16439(zero, minV, midV);
            float v1 = class_3532.method_16439(zero, maxV, midV);

            float bottom = -0.5F;
            // Quads run from y = -0.5 up to this value rather than a fixed top.
            float top = class_3532.method_16439(0.65F, bottom, 0.5F);

            // side * 2 - 1 is -1 for side 0 and +1 for side 1. Side 0 is offset by x = +0.24 and
            // turned -10 degrees; side 1 by x = -0.24 and +10 degrees. Both are offset by y =
            // -0.3.
            for (int side = 0; side < 2; side++)
            {
                matrices.method_22903();

                matrices.method_46416(-((side * 2 - 1) * 0.24F), -0.3F, 0.0F);
                matrices.method_22907(class_7833.field_40716.rotationDegrees((side * 2 - 1) * 10.0F));

                // The matrix is read after that pass's offset and rotation, so each quad's
                // vertices include them.
                Matrix4f matrix4f = matrices.method_23760().method_23761();

                // Vertices go bottom-left, bottom-right, top-right, top-left at z = -0.5, in white
                // at 0.9 alpha. u1 is on the x = -0.5 side and u0 on the x = 0.5 side.
                vertexConsumer
                    .method_22918(matrix4f, -0.5F, bottom, -0.5F)
                    .method_22913(u1, v1)
                    .method_22915(1.0F, 1.0F, 1.0F, 0.9F);

                vertexConsumer
                    .method_22918(matrix4f, 0.5F, bottom, -0.5F)
                    .method_22913(u0, v1)
                    .method_22915(1.0F, 1.0F, 1.0F, 0.9F);

                vertexConsumer
                    .method_22918(matrix4f, 0.5F, top, -0.5F)
                    .method_22913(u0, v0)
                    .method_22915(1.0F, 1.0F, 1.0F, 0.9F);

                vertexConsumer
                    .method_22918(matrix4f, -0.5F, top, -0.5F)
                    .method_22913(u1, v0)
                    .method_22915(1.0F, 1.0F, 1.0F, 0.9F);

                matrices.method_22909();
            }
        }
    }

    @Inject(method = "method_23069(Lnet/minecraft/class_310;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;)V", at = @At("HEAD"), cancellable = true)
    private static void onRenderUnderwaterOverlay(
        class_310 client,
        class_4587 matrices,
        class_4597 vertexConsumers,
        CallbackInfo ci
    )
    {
        NoRenderModule noRender = Modules.get(NoRenderModule.class);

        // A missing module, or noLiquidOverlay returning false, lets the original run.
        if (noRender != null && noRender.noLiquidOverlay())
        {
            ci.cancel();
        }
    }
}

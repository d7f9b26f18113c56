/*
 * Takes over class_757's method_3198 when NoHurtCamModule is enabled. It redraws its tilts with
 * angles multiplied by a strength clamped to 0..1. At strength 0 the whole method is cancelled.
 * Otherwise the death tilt and the hurt roll are applied here and vanilla is cancelled so it
 * cannot add its own.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.paint.NoHurtCamModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererHurtCamMixin
{
    @Shadow
    @Final
    private class_310 field_4015;

    /**
     * Replaces vanilla with the same tilt, each tilt angle (not the axis yaw) scaled by strength. A missing or disabled
     * module, or a non-living camera entity, lets vanilla run unchanged.
     */
    @Inject(method = "method_3198(Lnet/minecraft/class_4587;F)V", at = @At("HEAD"), cancellable = true)
    private void anoma$disableHurtCam(class_4587 matrices, float tickProgress, CallbackInfo ci)
    {
        NoHurtCamModule module = Modules.get(NoHurtCamModule.class);
        if (module == null || !module.isEnabled())
            return;

        // The strength is clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        float strength = class_3532.method_15363(module.getStrength(), 0f, 1f);
        // Cancelling here removes both the death tilt and the hurt roll, not just a zero-degree
        // rotation.
        if (strength <= 0f)
        {
            ci.cancel();
            return;
        }

        class_1297 cameraEntity = field_4015.method_1560();
        // Returns without cancelling, so vanilla handles non-living camera entities.
        if (!(cameraEntity instanceof class_1309 livingEntity))
            return;

        float hurtProgress = livingEntity.field_6235 - tickProgress;
        // The death tilt is applied before the hurt check below, so a dying entity still tilts
        // when no hurt time is left. With field_6213 + tick capped at 20, the angle is 40 -
        // 8000/220, about 3.64 degrees times strength; at 0 it is 0.
        if (livingEntity.method_29504())
        {
            float deathProgress = Math.min(livingEntity.field_6213 + tickProgress, 20f);
            matrices.method_22907(class_7833.field_40718.rotationDegrees((40f - 8000f / (deathProgress + 200f)) * strength));
        }

        // A negative value means no hurt time remains. Any death tilt is kept, and vanilla is
        // cancelled.
        if (hurtProgress < 0f)
        {
            ci.cancel();
            return;
        }

        hurtProgress /= livingEntity.field_6254;
        // The time is divided by field_6254 and raised to the fourth power, then multiplied by pi
        // before the sine. A ratio of 1 gives sin(pi) = 0. A ratio near 0.84 gives x^4 ≈ 0.5, and
        // sin(pi/2) = 1, the peak.
        hurtProgress = class_3532.method_15374(hurtProgress * hurtProgress * hurtProgress * hurtProgress * 3.1415927f);

        float yaw = livingEntity.method_48157();
        // The matrix is rotated by -yaw, rolled, then rotated back by yaw, so the roll axis is
        // turned by the entity's yaw.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-yaw));

        // The roll is 14 degrees times the option value from field_1690, times the eased progress
        // and the strength.
        float roll = (float) (-hurtProgress * 14.0 * field_4015.field_1690.method_48974().method_41753()) * strength;
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));

        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));

        // Cancelling keeps vanilla from applying its own tilt on top of this one.
        ci.cancel();
    }
}

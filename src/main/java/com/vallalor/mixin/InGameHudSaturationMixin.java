/*
 * Once method_58477 finishes, draws up to ten saturation icons 10 pixels above its top argument,
 * using class_329's own shadowed textures. It requires SaturationHUDModule to exist and be
 * enabled. The shown value is the smaller of method_7589 and method_7586, and each icon stands for
 * 2 units. Which texture set is used depends on whether the player has the class_1294.field_5903
 * effect.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.client.SaturationHUDModule;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_1702;
import net.minecraft.class_2960;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudSaturationMixin
{
    @Shadow
    private static class_2960 field_45324;

    @Shadow
    private static class_2960 field_45326;

    @Shadow
    private static class_2960 field_45328;

    @Shadow
    private static class_2960 field_45325;

    @Shadow
    private static class_2960 field_45327;

    @Shadow
    private static class_2960 field_45298;

    /**
     * Negative, so the row sits 10 pixels above the top coordinate passed to method_58477.
     */
    private static final int SATURATION_OVERLAY_Y_OFFSET = -10;

    @Inject(
        method = "method_58477(Lnet/minecraft/class_332;Lnet/minecraft/class_1657;II)V",
        at = @At("TAIL")
    )
    private void anoma$renderSaturationOverlay(class_332 context, class_1657 player, int top, int right, CallbackInfo ci)
    {
        SaturationHUDModule module = Modules.get(SaturationHUDModule.class);
        if (module == null || !module.isEnabled() || player == null) return;

        class_1702 hungerManager = player.method_7344();
        // Taking the minimum means the overlay never shows more than either of the two values.
        float saturation = Math.min(hungerManager.method_7589(), hungerManager.method_7586());
        // Values of 0.05 or less draw nothing at all.
        if (saturation <= 0.05f) return;

        RenderPipeline pipeline = class_10799.field_56883;
        // When method_6059 reports field_5903, the first texture of each pair is used; otherwise
        // the second.
        class_2960 emptyTexture = player.method_6059(class_1294.field_5903) ? field_45324 : field_45327;
        class_2960 halfTexture = player.method_6059(class_1294.field_5903) ? field_45325 : field_45328;
        class_2960 fullTexture = player.method_6059(class_1294.field_5903) ? field_45326 : field_45298;

        float alpha = module.getOpacity();

        // Icon n covers the range 2n to 2n + 2. Above 2n + 1 it is full, above 2n it is half,
        // otherwise it is skipped. For saturation 5.5 the first three icons are full and the rest
        // are skipped; for 5.0 the third icon is half, since 5.0 is not above 5.
        for (int slot = 0; slot < 10; slot++)
        {
            float slotStart = slot * 2.0f;
            class_2960 overlayTexture = null;

            if (saturation > slotStart + 1.0f) overlayTexture = fullTexture;
            else if (saturation > slotStart) overlayTexture = halfTexture;

            if (overlayTexture == null) continue;

            // Slot 0 sits at right - 9 and each later slot 8 further left, so the 9-wide icons
            // overlap by one pixel.
            int x = right - slot * 8 - 9;

            // The empty background is drawn first with its alpha raised by 0.25 and capped at 1,
            // so opacity 0.5 gives 0.75. The filled icon is then drawn over it at the module
            // opacity.
            context.method_71501(pipeline, emptyTexture, x, top + SATURATION_OVERLAY_Y_OFFSET, 9, 9, Math.min(1.0f, alpha + 0.25f));
            context.method_71501(pipeline, overlayTexture, x, top + SATURATION_OVERLAY_Y_OFFSET, 9, 9, alpha);
        }
    }
}

/*
 * Rewrites the 16 by 16 image behind field_21013 of class_4608, once after construction and again
 * on each onOverlayReload call reached through the OverlayReloadEvent registration. The first
 * argument of method_61941 is the column j and the second is the row i. Rows 0 to 7 get the hit
 * tint, taken from HitColorModule's RGBA when the module is enabled or from a fixed default
 * otherwise. Rows 8 to 15 get white whose alpha fades across the columns. method_4524 is then
 * called on the texture.
 */
package com.vallalor.mixin;

import com.vallalor.event.OverlayReloadEvent;
import com.vallalor.module.Modules;
import com.vallalor.module.paint.HitColorModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4608.class)
public abstract class OverlayTextureMixin implements OverlayReloadEvent {

    @Shadow
    @Final
    private class_1043 field_21013;

    @Inject(method = "<init>()V", at = @At("TAIL"))
    public void anoma$init(CallbackInfo ci) {
        // The image is painted before registering, so it is filled even if no reload ever arrives.
        anoma$reloadOverlay();
        OverlayReloadEvent.register(this);
    }

    @Override
    public void onOverlayReload() {
        anoma$reloadOverlay();
    }

    @Unique
    private static int anoma$getColorInt(int red, int green, int blue, int alpha) {
        // Only alpha is clamped to 0..255; the colour channels are not masked, so red, green and
        // blue must already lie in 0..255 or they spill into neighbouring bytes.
        int clampedAlpha = Math.max(0, Math.min(255, alpha));
        return (clampedAlpha << 24) | (red << 16) | (green << 8) | blue;
    }

    @Unique
    private static int anoma$getHitColorInt(int red, int green, int blue, int alpha) {
        // Inverts the clamped alpha: 255 from the module is stored as 0 and 0 as 255; for example,
        // 76 becomes 179.
        int correctedAlpha = 255 - Math.max(0, Math.min(255, alpha));
        return (correctedAlpha << 24) | (red << 16) | (green << 8) | blue;
    }

    @Unique
    public void anoma$reloadOverlay() {
        // A null image leaves the texture as it is and skips method_4524.
        class_1011 nativeImage = field_21013.method_4525();
        if (nativeImage == null) {
            return;
        }

        HitColorModule hitColor = Modules.get(HitColorModule.class);
        boolean useCustomColor = hitColor != null && hitColor.isEnabled();

        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                if (i < 8) {
                    if (useCustomColor) {
                        // The array is read for every pixel in the top rows and must hold at least
                        // four entries in red, green, blue, alpha order.
                        int[] rgba = hitColor.getHitColorRGBA();
                        nativeImage.method_61941(j, i, anoma$getHitColorInt(rgba[0], rgba[1], rgba[2], rgba[3]));
                    } else {
                        // Default red hit tint (ARGB 0xB2FF0000)
                        nativeImage.method_61941(j, i, -1291911168);
                    }
                } else {
                    // Alpha falls linearly across the columns: j = 0 gives 255, and j = 15 gives
                    // (1 - 0.75) * 255 = 63.75, which is truncated to 63.
                    int vanillaAlpha = (int) ((1.0f - (j / 15.0f) * 0.75f) * 255.0f);
                    nativeImage.method_61941(j, i, anoma$getColorInt(255, 255, 255, vanillaAlpha));
                }
            }
        }

        field_21013.method_4524();
    }
}

/*
 * Hooks the game's factory that turns tooltip data into a tooltip component, so
 * ShulkerPreviewTooltipData gets a ShulkerPreviewTooltipComponent and every other kind of data
 * still goes through the game's own mapping.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.ShulkerPreviewTooltipComponent;
import com.vallalor.module.misc.ShulkerPreviewTooltipData;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5632;
import net.minecraft.class_5684;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_5684.class)
public interface TooltipComponentShulkerPreviewMixin {
    /** The game turns only its own tooltip data into components; the shulker preview data gets its grid here. */
    @Inject(method = "method_32663(Lnet/minecraft/class_5632;)Lnet/minecraft/class_5684;", at = @At("HEAD"), cancellable = true)
    private static void anoma$createShulkerPreview(class_5632 data, CallbackInfoReturnable<class_5684> cir) {
        // With a cancellable injection, setting the return value also skips the rest of the
        // original method. Data of any other type leaves the callback untouched and falls through
        // to the original code.
        if (data instanceof ShulkerPreviewTooltipData previewData) {
            cir.setReturnValue(new ShulkerPreviewTooltipComponent(previewData));
        }
    }
}

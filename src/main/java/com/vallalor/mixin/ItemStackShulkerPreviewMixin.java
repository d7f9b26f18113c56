/*
 * Replaces the Optional<class_5632> returned by method_32347 on a class_1799 with a
 * ShulkerPreviewTooltipData whenever ShulkerPreviewModule.shouldRenderPreview accepts the stack;
 * for any other stack the original method runs unchanged. The data pairs the stack's method_7972
 * result with the stacks getPreviewStacks reports for it.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.ShulkerPreviewModule;
import com.vallalor.module.misc.ShulkerPreviewTooltipData;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_5632;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1799.class)
public abstract class ItemStackShulkerPreviewMixin {

    @Inject(method = "method_32347()Ljava/util/Optional;", at = @At("HEAD"), cancellable = true)
    private void anoma$getShulkerPreviewTooltipData(
            CallbackInfoReturnable<Optional<class_5632>> cir
    ) {
        class_1799 stack = (class_1799) (Object) this;
        // Returning without touching cir lets the original method produce its own result.
        if (!ShulkerPreviewModule.shouldRenderPreview(stack)) {
            return;
        }

        // Setting the return value on this cancellable HEAD injection ends the call here, so the
        // original body never runs for accepted stacks.
        cir.setReturnValue(Optional.of(new ShulkerPreviewTooltipData(
                stack.method_7972(),
                ShulkerPreviewModule.getPreviewStacks(stack)
        )));
    }
}

/*
 * Cuts the tooltip built for an item stack down to its first line whenever
 * ShulkerPreviewModule.shouldRenderPreview accepts the stack. Other stacks keep their full
 * tooltip.
 */
package com.vallalor.mixin;

import com.vallalor.module.misc.ShulkerPreviewModule;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public abstract class ScreenShulkerPreviewMixin {
	@Inject(method = "method_25408(Lnet/minecraft/class_310;Lnet/minecraft/class_1799;)Ljava/util/List;", at = @At("RETURN"), cancellable = true)
	private static void anoma$trimShulkerTooltip(class_310 client, class_1799 stack, CallbackInfoReturnable<List<class_2561>> cir) {
		// The check runs after the tooltip is built, so the full list is still computed and then
		// replaced.
		if (!ShulkerPreviewModule.shouldRenderPreview(stack)) return;

		List<class_2561> tooltip = cir.getReturnValue();
		// A null or empty list is returned unchanged, since there is no first line to keep.
		if (tooltip == null || tooltip.isEmpty()) return;

		// Keep only the first tooltip line.
		cir.setReturnValue(List.of(tooltip.getFirst()));
	}
}

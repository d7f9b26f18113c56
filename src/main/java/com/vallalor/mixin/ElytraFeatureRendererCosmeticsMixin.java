/*
 * Skips the vanilla elytra render for any render state that CosmeticsFeatureRenderer says should
 * be hidden.
 */
package com.vallalor.mixin;

import com.vallalor.cosmetics.CosmeticsFeatureRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_979.class)
public abstract class ElytraFeatureRendererCosmeticsMixin {
	/**
	 * Cancelling at HEAD draws nothing of the elytra for that state; otherwise the render runs
	 * unchanged.
	 */
	@Inject(method = "method_4199(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10034;FF)V", at = @At("HEAD"), cancellable = true)
	private void anoma$hideElytraUnderWings(class_4587 matrices, class_11659 queue, int light, class_10034 state, float limbAngle, float limbDistance, CallbackInfo ci) {
		if (CosmeticsFeatureRenderer.shouldHideVanillaElytra(state)) {
			ci.cancel();
		}
	}
}

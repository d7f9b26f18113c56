/*
 * Adds a CosmeticsFeatureRenderer as one more feature of each renderer of this class, once its
 * constructor has finished, so cosmetics are drawn with the other layers of that renderer.
 */
package com.vallalor.mixin;

import com.vallalor.cosmetics.CosmeticsFeatureRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererCosmeticsMixin extends class_922<class_742, class_10055, class_591> {
	/**
	 * This constructor exists only so the mixin compiles while extending the superclass; Mixin
	 * does not merge it into the target, and it is never called.
	 */
	private PlayerEntityRendererCosmeticsMixin(class_5617.class_5618 context, class_591 model, float shadowRadius) {
		super(context, model, shadowRadius);
	}

	/**
	 * The injection runs at the TAIL of the two-argument constructor, after the superclass and the
	 * target's own setup, so the feature is added to a fully built renderer. The boolean argument
	 * is not read.
	 */
	@Inject(method = "<init>(Lnet/minecraft/class_5617$class_5618;Z)V", at = @At("TAIL"))
	private void anoma$addCosmeticsFeature(class_5617.class_5618 context, boolean slim, CallbackInfo ci) {
		this.method_4046(new CosmeticsFeatureRenderer(this));
	}
}

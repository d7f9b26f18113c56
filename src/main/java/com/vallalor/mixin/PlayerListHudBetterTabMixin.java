/*
 * Changes the player list HUD in three ways. Visibility changes are reported to BetterTabModule.
 * The entry list is passed through BetterTabModule.sliceEntries before it is returned. When
 * numerical ping is enabled, each entry's latency is drawn as right-aligned coloured digits
 * instead of the normal latency drawing. The colour comes from resolvePingColor, which blends
 * between fixed ARGB stops with lerpColor.
 */
package com.vallalor.mixin;

import com.vallalor.module.client.BetterTabModule;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public abstract class PlayerListHudBetterTabMixin {
	@Shadow
	@Final
	private class_310 field_2155;

	@Inject(method = "method_1921(Z)V", at = @At("TAIL"))
	private void anoma$trackBetterTabVisibility(boolean visible, CallbackInfo ci) {
		BetterTabModule.setPlayerListVisible(visible);
	}

	@Inject(method = "method_48213()Ljava/util/List;", at = @At("RETURN"), cancellable = true)
	private void anoma$applyBetterTabPage(CallbackInfoReturnable<List<class_640>> cir) {
		// Each call replaces the returned list, so the HUD only ever receives the sliced page.
		cir.setReturnValue(BetterTabModule.sliceEntries(cir.getReturnValue()));
	}

	/**
	 * If any guard fails, the original drawing runs unchanged. Otherwise the method is cancelled
	 * after the text is drawn.
	 */
	@Inject(method = "method_1923(Lnet/minecraft/class_332;IIILnet/minecraft/class_640;)V", at = @At("HEAD"), cancellable = true)
	private void anoma$renderNumericalPing(class_332 context, int width, int x, int y, class_640 entry, CallbackInfo ci) {
		if (!BetterTabModule.shouldShowNumericalPing() || field_2155 == null || field_2155.field_1772 == null || entry == null) return;
		int latency = entry.method_2959();
		String text = latency < 0 ? "?" : Integer.toString(latency);
		int textWidth = field_2155.field_1772.method_1727(text);
		// The text is right-aligned with a one-pixel margin. For example, x=100, width=30 and text
		// measuring 11 give textX = 100 + 30 - 11 - 1 = 118.
		int textX = x + width - textWidth - 1;
		int color = resolvePingColor(latency);
		context.method_25303(field_2155.field_1772, text, textX, y, color);
		ci.cancel();
	}

	/**
	 * Colours are picked piecewise. From 0 to 120, the delta runs 0 to 1 between the first two
	 * stops; the bands 120–220, 220–350 and 350–600 work the same way with the next stops. Above
	 * 600 the colour is fixed, and negative latency has its own fixed colour. For example, 170
	 * gives (170 - 120) / 100 = 0.5, halfway between -2490486 and -7558.
	 */
	private static int resolvePingColor(int latency) {
		if (latency < 0) return -6511697;
		if (latency <= 120) return lerpColor(-8585294, -2490486, latency / 120.0f);
		if (latency <= 220) return lerpColor(-2490486, -7558, (latency - 120.0f) / 100.0f);
		if (latency <= 350) return lerpColor(-7558, -20388, (latency - 220.0f) / 130.0f);
		if (latency <= 600) return lerpColor(-20388, -34182, (latency - 350.0f) / 250.0f);
		return -40350;
	}

	private static int lerpColor(int from, int to, float delta) {
		// Delta is clamped to 0–1, so every blended channel stays within the two end channels and
		// inside 0–255.
		float t = Math.max(0.0f, Math.min(1.0f, delta));
		int fromA = (from >>> 24) & 0xFF;
		int fromR = (from >>> 16) & 0xFF;
		int fromG = (from >>> 8) & 0xFF;
		int fromB = from & 0xFF;
		int toA = (to >>> 24) & 0xFF;
		int toR = (to >>> 16) & 0xFF;
		int toG = (to >>> 8) & 0xFF;
		int toB = to & 0xFF;
		// Each channel is interpolated and rounded separately. For example, fromR 200, toR 100 and
		// t 0.25 give round(200 - 25) = 175.
		int a = Math.round(fromA + ((toA - fromA) * t));
		int r = Math.round(fromR + ((toR - fromR) * t));
		int g = Math.round(fromG + ((toG - fromG) * t));
		int b = Math.round(fromB + ((toB - fromB) * t));
		// The channels are reassembled as ARGB. An alpha above 127 makes the int negative, which
		// matches how the colour constants are written.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}

/*
 * Runs a two-pass fullscreen post-processing chain over the client's framebuffer while
 * ColorCorrectionModule is enabled and not neutral. renderWorldOnlyIfEnabled returns false without
 * drawing when the module, client state or processor is missing, and true after running the chain.
 * ensureProcessor builds the chain from the current slider values and framebuffer size and caches
 * those inputs, so it rebuilds only when they change. A failed build is cached the same way, so it
 * is not retried every frame. The single INSTANCE owns the processor and closes the old one before
 * each rebuild.
 */
package com.vallalor.module.paint;

import com.vallalor.mixin.GameRendererAccessor;
import com.vallalor.module.Modules;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10151;
import net.minecraft.class_11278;
import net.minecraft.class_11287;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9922;
import net.minecraft.class_9960;
import net.minecraft.class_9962;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public final class ColorCorrectionPass {
	private static final Logger LOGGER = LogManager.getLogger("AnomaColorCorrection");
	private static final class_2960 PIPELINE_ID = class_2960.method_60655("anomatweaks", "color_correction");
	private static final class_2960 SWAP_TARGET_ID = class_2960.method_60655("anomatweaks", "color_correction_swap");
	private static final class_2960 COLOR_CORRECTION_SHADER_ID = class_2960.method_60655("anomatweaks", "post/color_correction");
	private static final class_2960 BLIT_SHADER_ID = class_2960.method_60656("post/blit");
	private static final String COLOR_CORRECTION_CONFIG = "ColorCorrectionConfig";
	private static final String BLIT_CONFIG = "BlitConfig";
	private static final Vector4f WHITE = new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
	private static final ColorCorrectionPass INSTANCE = new ColorCorrectionPass();

	private final class_11278 projectionMatrix = new class_11278("anoma_color_correction", 0.1F, 1000.0F, false);
	private class_279 processor;
	/**
	 * NaN compares unequal to everything and -1 matches no real size, so the first ensureProcessor
	 * call never counts as having the same inputs.
	 */
	private float cachedBrightness = Float.NaN;
	private float cachedContrast = Float.NaN;
	private float cachedSaturation = Float.NaN;
	private int cachedWidth = -1;
	private int cachedHeight = -1;
	/**
	 * Set together with the cached inputs when a build throws, so the failure is remembered per
	 * input set.
	 */
	private boolean rebuildFailed;

	private ColorCorrectionPass() {
	}

	/**
	 * The result tells the caller whether the pass ran: false for a missing, disabled or neutral
	 * module, missing client state, or no processor.
	 */
	public static boolean renderWorldOnlyIfEnabled() {
		return INSTANCE.renderInternal();
	}

	private boolean renderInternal() {
		var module = Modules.get(ColorCorrectionModule.class);

		if (module == null || !module.isEnabled() || module.isIdentity()) {
			return false;
		}

		var client = class_310.method_1551();

		if (client == null || client.method_22683() == null || client.field_1687 == null || client.field_1724 == null || client.method_1522() == null || client.method_62887() == null) {
			return false;
		}

		this.ensureProcessor(client, module);

		if (this.processor == null) {
			return false;
		}

		// Prefer the game renderer's resource pool; fall back to unpooled allocation.
		class_9922 resourcePool = class_9922.field_52741;

		if (client.field_1773 instanceof GameRendererAccessor accessor) {
			resourcePool = accessor.anoma$getPool();
		}

		this.processor.method_1258(client.method_1522(), resourcePool);

		return true;
	}

	private void ensureProcessor(class_310 client, ColorCorrectionModule module) {
		float brightness = module.getBrightness();
		float contrast = module.getContrast();
		float saturation = module.getSaturation();
		int framebufferWidth = client.method_1522().field_1482;
		int framebufferHeight = client.method_1522().field_1481;
		// Values compare within 0.0001 and sizes compare exactly, so any slider step or
		// framebuffer resize forces a rebuild.
		boolean samePipelineInputs = isApproximatelyEqual(brightness, this.cachedBrightness)
			&& isApproximatelyEqual(contrast, this.cachedContrast)
			&& isApproximatelyEqual(saturation, this.cachedSaturation)
			&& framebufferWidth == this.cachedWidth
			&& framebufferHeight == this.cachedHeight;

		if (this.processor != null && samePipelineInputs) {
			return;
		}

		// Don't retry a failed build until the inputs change.
		if (this.processor == null && this.rebuildFailed && samePipelineInputs) {
			return;
		}

		// The old processor is closed before building, so a build that throws leaves processor
		// null rather than stale.
		this.closeProcessor();

		try {
			client.method_62887();
			// The first pass reads "In" from field_53083 into the swap target with brightness,
			// contrast and saturation in that order under ColorCorrectionConfig. The second blits
			// the swap target back to field_53083 with a white BlitConfig color.
			class_9962 config = new class_9962(
				Map.of(
					SWAP_TARGET_ID,
					new class_9962.class_9966(Optional.empty(), Optional.empty(), false, 0)
				),
				List.of(
					new class_9962.class_9967(
						BLIT_SHADER_ID,
						COLOR_CORRECTION_SHADER_ID,
						List.of(new class_9962.class_9968("In", class_9960.field_53083, false, false)),
						SWAP_TARGET_ID,
						Map.of(
							COLOR_CORRECTION_CONFIG,
							List.of(
								new class_11287.class_11288(brightness),
								new class_11287.class_11288(contrast),
								new class_11287.class_11288(saturation)
							)
						)
					),
					new class_9962.class_9967(
						BLIT_SHADER_ID,
						BLIT_SHADER_ID,
						List.of(new class_9962.class_9968("In", SWAP_TARGET_ID, false, false)),
						class_9960.field_53083,
						Map.of(
							BLIT_CONFIG,
							List.of(new class_11287.class_11295(new Vector4f(WHITE)))
						)
					)
				)
			);
			this.processor = class_279.method_1256(config, client.method_1531(), class_9960.field_53902, PIPELINE_ID, this.projectionMatrix);

			this.cachedBrightness = brightness;
			this.cachedContrast = contrast;
			this.cachedSaturation = saturation;
			this.cachedWidth = framebufferWidth;
			this.cachedHeight = framebufferHeight;
			this.rebuildFailed = false;
		} catch (class_10151.class_10152 | RuntimeException exception) {
			LOGGER.error("Failed to rebuild Color Correction pipeline", exception);
			this.processor = null;
			this.cachedBrightness = brightness;
			this.cachedContrast = contrast;
			this.cachedSaturation = saturation;
			this.cachedWidth = framebufferWidth;
			this.cachedHeight = framebufferHeight;
			this.rebuildFailed = true;
		}
	}

	private void closeProcessor() {
		if (this.processor != null) {
			this.processor.close();
			this.processor = null;
		}
	}

	/**
	 * 0.0001 is far below the 0.05 slider step, so only float noise is ignored.
	 */
	private static boolean isApproximatelyEqual(float left, float right) {
		return Math.abs(left - right) <= 0.0001F;
	}
}
